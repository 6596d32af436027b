/*
 * Generic envelope pairing message metadata (id, version, client, type) with a typed payload and a
 * ContentType tag for that payload.
 */
package org.gallalio.anymallog.data;

/**
 * Communication container, contains the communication data
 */
public class Communication<T> {
	private String id = null;
	private String version = "0.0";
	private String client = null;
	private Type type = null;
	private ContentType contentType = ContentType.None;
	private T content = null;
	
	/**
	 * Reached only through the public constructor; the "0.0" version default is replaced even by a
	 * null argument.
	 */
	private Communication(String id, String version, String client, Type type) {
		this.id = id;
		this.version = version;
		this.client = client;
		this.type = type;
	}
	
	public Communication(String id, String version, String client, Type type, ContentType contentType, T content) {
		this(id, version, client, type);
		this.contentType = contentType;
		this.content = content;
	}
	
	public String getId() {
		return id;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getClient() {
		return client;
	}
	
	public Type getType() {
		return type;
	}
	
	public ContentType getContentType() {
		// A null content type given at construction becomes None on first read, so callers never
		// see null here.
		if (contentType == null) {
			contentType = ContentType.None;
		}
		return contentType;
	}
	
	public T getContent() {
		return content;
	}
}
