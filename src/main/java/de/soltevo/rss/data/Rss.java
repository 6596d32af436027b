package de.soltevo.rss.data;

import java.util.List;

/**
 * One RSS feed: the version of its rss element and its channels.
 */
public class Rss {
	private final double version;
	private final List<Channel> channels;

	public Rss(double version, List<Channel> channels) {
		this.version = version;
		this.channels = channels;
	}

	/**
	 * @return The channels in document order, or null if the feed had none.
	 */
	public List<Channel> getChannels() {
		return channels;
	}
}
