/*
 * Keeps the last publication time for each feed URL in the app's private shared preferences,
 * stored as epoch milliseconds and returned as a UTC calendar.
 */
package de.soltevo.rss.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class RssPreferences {
	private final static String RSS_PREFERENCES = "RSS_PREFERENCES";
	private final static String LAST_PUBLICATION_DATE = "LAST_PUBLICATION_DATE";
	private SharedPreferences sharedPreferences = null;
	// TODO GMT oder UTC falls ich da einen Unterschied kenne
	private static TimeZone UTC = TimeZone.getTimeZone("UTC");

	public RssPreferences(Context context) {
		sharedPreferences = context.getSharedPreferences(RSS_PREFERENCES, Context.MODE_PRIVATE);
	}

	public GregorianCalendar getLastPublicationDate(String url) {
		// The key is the URL, an underscore and a space, then the constant, and the setter must
		// build it the same way. A key that was never set reads as 0, the start of the epoch.
		long dateLong = sharedPreferences.getLong(url + "_ " + LAST_PUBLICATION_DATE, 0);
		GregorianCalendar gregorianCalendar = new GregorianCalendar(UTC);
		gregorianCalendar.setTimeInMillis(dateLong);
		return gregorianCalendar;
	}

	public boolean setLastPublicationDate(String url, GregorianCalendar date) {
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putLong(url + "_ " + LAST_PUBLICATION_DATE, date.getTimeInMillis());
		// commit writes synchronously and returns whether the write succeeded.
		return edit.commit();
	}
}
