package org.gallalio.anymallog.data;

import java.io.Serializable;

/**
 * Source, author and licence of a species picture. {@link Serializable} because it travels with
 * {@link SpeciesInformation} in intents and saved instance state.
 */
public class PictureInformation implements Serializable {
	private static final long serialVersionUID = 2671309540722164138L;

	private String source = null;
	private String author = null;
	private String authorLink = null;
	private String license = null;
	private String licenseLink = null;

	public PictureInformation(final String source, final String author, final String authorLink, final String license,
			final String licenseLink) {
		this.source = source;
		this.author = author;
		this.authorLink = authorLink;
		this.license = license;
		this.licenseLink = licenseLink;
	}

	public String getSource() {
		return source;
	}

	public String getAuthor() {
		return author;
	}

	public String getAuthorLink() {
		return authorLink;
	}

	public String getLicense() {
		return license;
	}

	public String getLicenseLink() {
		return licenseLink;
	}
}
