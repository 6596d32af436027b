package org.gallalio.anymallog.data;

/**
 * The status the server answers a request with: a {@link StatusCode} and a text describing it.
 */
public class Status {
	private StatusCode statusCode = null;
	private String statusText = null;

	/**
	 * The code may be null when the answer carried none.
	 */
	public Status(final StatusCode statusCode, final String statusText) {
		this.statusCode = statusCode;
		this.statusText = statusText;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}
}
