/*
 * Pairs a file name with a path to its content; both fields are mutable and may be null, as
 * nothing checks them.
 */
package org.gallalio.anymallog.data;

/**
 * Content holder for all additional files
 */
public class Filecontent {
	private String filename = null;
	private String pathToContent = null;
	
	public Filecontent(final String filename, final String pathToContent) {
		this.filename = filename;
		this.pathToContent = pathToContent;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public String getPathToContent() {
		return pathToContent;
	}
	
	public void setPathToContent(final String pathToContent) {
		this.pathToContent = pathToContent;
	}
}
