package de.soltevo.rss.data;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * One channel of an RSS feed.
 */
public class Channel {
	private final String title;
	private final String link;
	private final String description;
	private final String language;
	private final String copyright;
	private final GregorianCalendar lastBuildDate;
	private final List<Item> items;

	/**
	 * @param items The items in document order, null for a channel without items.
	 */
	public Channel(String title, String link, String description, String language, String copyright,
			GregorianCalendar lastBuildDate, List<Item> items) {
		this.title = title;
		this.link = link;
		this.description = description;
		this.language = language;
		this.copyright = copyright;
		this.lastBuildDate = lastBuildDate;
		this.items = items;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	/**
	 * @return The date of the channel's lastBuildDate element, or null if it had none.
	 */
	public GregorianCalendar getLastBuildDate() {
		return lastBuildDate;
	}

	/**
	 * @return The items in document order, or null if the channel had none.
	 */
	public List<Item> getItems() {
		return items;
	}
}
