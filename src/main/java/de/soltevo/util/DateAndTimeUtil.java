/*
 * Central date and time patterns and millisecond constants. Each formatter is a single static
 * SimpleDateFormat shared by every caller. Only the sighting formatter is forced to UTC, and the
 * others use the JVM default time zone.
 */
package de.soltevo.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DateAndTimeUtil {

	public static final String DateOnlyFormatString = "yyyy-MM-dd";
	public static final SimpleDateFormat DateOnlyFormat = new SimpleDateFormat(DateOnlyFormatString);
	public static final SimpleDateFormat TimeOnlyFormat = new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat DateAndTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat SightingDateAndTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	public static final SimpleDateFormat FileDateAndTimeFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	public static final TimeZone UTC_Time = TimeZone.getTimeZone("UTC");
	
    /**
     * Sets UTC again on every call before handing out the shared instance, so a zone changed by an
     * earlier caller does not persist. The pattern puts a literal T between date and time.
     */
    public static SimpleDateFormat SightingDateAndTimeFormat() {
    	SightingDateAndTimeFormat.setTimeZone(UTC_Time);
    	return SightingDateAndTimeFormat;
    }
    
    /**
     * 1000 × 60 × 60 = 3,600,000 ms, which fits easily in an int.
     */
    public static final int OneHourInMillis = (1000*60*60);
    public static final int OneMinuteInMillis = (60000);
}
