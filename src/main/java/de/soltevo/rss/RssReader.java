package de.soltevo.rss;

import android.util.Log;

import de.soltevo.rss.data.Rss;
import de.soltevo.rss.parser.RssParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/*
 * Short helper to read a single rss feed.
 */
public class RssReader {
	/**
	 * The fully qualified class name is used as the log tag.
	 */
	private static final String TAG = RssReader.class.getName();

	/**
	 * Read rss feed by supplying url. 
	 * @param urlAsStringToRssFeed Url to rss feed.
	 * @return {@link Rss} instance parsed. If error occurred while reading/parsing, <code>null</code> returned.
	 */
	public Rss readSingleRssFeed(String urlAsStringToRssFeed) {
		Rss feed = null;
		try {
			// A malformed URL is logged and yields null instead of an exception.
			feed = readSingleRssFeed(new URL(urlAsStringToRssFeed));
		} catch (MalformedURLException urlexc) {
			Log.e(TAG, "Failed to read rss feed, invalid url: " + urlexc);
		}
		return feed;
	}

	/**
	 * Read rss feed by supplying url. 
	 * @param urlToRssFeed Url to rss feed.
	 * @return {@link Rss} instance parsed. If error occurred while reading/parsing, <code>null</code> returned.
	 */
	public Rss readSingleRssFeed(URL urlToRssFeed) {
		Rss feed = null;
		try {
			RssParser parser = new RssParser();

			//open stream on url
			Reader inputStream = new InputStreamReader(urlToRssFeed.openStream());

			//start parsing rss feed
			parser.parseRssFeed(inputStream);

			//get feeds read
			List<Rss> feeds = parser.getResult();

			//check for valid read
			if (feeds != null && !feeds.isEmpty()) {
				// Only the first feed is used; any further feeds are logged and dropped.
				if (feeds.size() > 1) {
					Log.w(TAG, "More than one rss feed found at URL: " + urlToRssFeed);
				}

				//get first feed in list
				feed = feeds.get(0);
			} else {
				Log.w(TAG, "No rss feeds in response. Queried URL: " + urlToRssFeed);
			}
		} catch (Exception e) {
			// Any failure while opening, reading or parsing ends here, so callers get null and
			// must check for it.
			Log.e(TAG, "Failed to read rss feed: " + e);
		}

		return feed;
	}
}
