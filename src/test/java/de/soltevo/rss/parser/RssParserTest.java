/*
 * Feeds one RSS 2.0 document from a string through RssParser and checks the parsed channel, its
 * dates as epoch milliseconds, and both items in order.
 */
package de.soltevo.rss.parser;

import static org.junit.Assert.assertEquals;

import de.soltevo.rss.data.Channel;
import de.soltevo.rss.data.Rss;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;

public class RssParserTest {
	/**
	 * The second item has an enclosure but no pubDate, and the channel also carries an image
	 * block; the test checks neither, only that both items still come through.
	 */
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
			+ "<title>News</title><link>http://example.org/news</link><description>All news</description>"
			+ "<lastBuildDate>Fri, 01 Jun 2012 14:03:22 +0000</lastBuildDate>"
			+ "<image><url>http://example.org/logo.png</url><title>Logo</title><link>http://example.org/</link></image>"
			+ "<item><title>First</title><description>One</description><pubDate>Thu, 31 May 2012 08:00:00 +0000</pubDate></item>"
			+ "<item><title>Second</title><description>Two</description>"
			+ "<enclosure url=\"http://example.org/a.mp3\" length=\"12\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	@Test
	public void readsChannelWithBothItems() {
		RssParser parser = new RssParser();
		parser.parseRssFeed(new StringReader(FEED));
		List<Rss> feeds = parser.getResult();

		assertEquals(1, feeds.size());
		Channel channel = feeds.get(0).getChannels().get(0);
		assertEquals("News", channel.getTitle());
		assertEquals("http://example.org/news", channel.getLink());
		// The expected value is the lastBuildDate of FEED, read with its +0000 offset, in
		// milliseconds since the epoch, so the parser must keep the time zone.
		assertEquals(1338559402000L, channel.getLastBuildDate().getTimeInMillis());
		assertEquals(2, channel.getItems().size());
		assertEquals("First", channel.getItems().get(0).getTitle());
		assertEquals(1338451200000L, channel.getItems().get(0).getPublicationDate().getTimeInMillis());
		assertEquals("Two", channel.getItems().get(1).getDescription());
	}
}
