/*
 * Holds one shared formatter for year-month-day hour:minute:second timestamps on a 24-hour clock.
 */
package de.soltevo.rss.util;

import java.text.SimpleDateFormat;

public class DateAndTimeUtil {
	public final static SimpleDateFormat DateAndTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
