package de.soltevo.rss.data;

import java.util.GregorianCalendar;

/**
 * One item (news entry) of an RSS channel.
 */
public class Item {
	/**
	 * The media object attached to an item.
	 */
	public static class Enclosure {
		private final String url;
		private final long length;
		private final String type;

		/**
		 * @param length The length in bytes.
		 * @param type The MIME type.
		 */
		public Enclosure(String url, long length, String type) {
			this.url = url;
			this.length = length;
			this.type = type;
		}
	}

	private final String title;
	private final String link;
	private final String description;
	private final String author;
	private final GregorianCalendar publicationDate;
	private final String guid;
	private final Enclosure enclosure;

	public Item(String title, String link, String description, String author, GregorianCalendar publicationDate,
			String guid, Enclosure enclosure) {
		this.title = title;
		this.link = link;
		this.description = description;
		this.author = author;
		this.publicationDate = publicationDate;
		this.guid = guid;
		this.enclosure = enclosure;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return The date of the item's pubDate element, or null if it had none.
	 */
	public GregorianCalendar getPublicationDate() {
		return publicationDate;
	}
}
