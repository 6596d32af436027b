package de.soltevo.util;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String constants and helpers: charsets, number formats, location texts, separated lists, HTML
 * escaping, filtering and comparing.
 */
public class StringUtil {

	public static final Charset UTF8Charset = Charset.forName("UTF-8");

	/**
	 * Writes a latitude or longitude in decimal degrees for documents, with six decimals and a
	 * point whatever the default locale is, so that Double.parseDouble reads it back, e.g.
	 * "48.137154". Shared instance, not thread-safe.
	 */
	public static final DecimalFormat LocationFormatter = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.US));

	/**
	 * Reads version numbers like "2.0" with a point and without grouping. Shared instance, not
	 * thread-safe.
	 */
	public static final NumberFormat VersionFormatter = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));

	/**
	 * A latitude or longitude in decimal degrees as Double.toString writes it and
	 * Double.parseDouble reads it, e.g. "48.137154", "-11", "1.0E-4"; no comma, no units.
	 */
	public static final Pattern LocationPattern = Pattern.compile("\\s*[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?\\s*");

	/**
	 * File names of HTML pages (".html" or ".htm", any case).
	 */
	public static final String HTML_FILE_REGEX = "(?i).*\\.html?";

	/**
	 * Separates the name from the location in names of position configurations.
	 */
	private static final String LOCATION_NAME_SEPARATOR = " @ ";

	/**
	 * Unit signs of the colon separated parts of a location: degrees, minutes, seconds.
	 */
	private static final String[] LOCATION_UNITS = { "\u00b0", "'", "\"" };

	private static final Pattern HTML_ENTITY_PATTERN = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

	/**
	 * Turns a location in the form of android.location.Location.convert ("-11:34.56744", also
	 * "-11.576124" or "-11:34:34.05", with a point or a comma) into a text with units and
	 * hemisphere, e.g. "11\u00b034.56744' W". Minutes and seconds get two integer digits.
	 *
	 * @param location The converted longitude or latitude.
	 * @param isLongitude true for a longitude (E/W), false for a latitude (N/S).
	 */
	public static String normalizeLocationString(String location, boolean isLongitude) {
		String value = location.trim();
		final boolean isNegative = value.startsWith("-");
		if (isNegative) {
			value = value.substring(1);
		}

		final String[] parts = value.replace(',', '.').split(":");
		final StringBuilder result = new StringBuilder();
		for (int index = 0; index < parts.length && index < LOCATION_UNITS.length; index++) {
			String part = parts[index];
			if (part.startsWith(".")) {
				part = "0" + part;
			}
			final int integerDigits = (part.indexOf('.') < 0) ? part.length() : part.indexOf('.');
			if (index > 0 && integerDigits < 2) {
				part = "0" + part;
			}
			result.append(part).append(LOCATION_UNITS[index]);
		}

		result.append(' ');
		if (isLongitude) {
			result.append(isNegative ? 'W' : 'E');
		} else {
			result.append(isNegative ? 'S' : 'N');
		}
		return result.toString();
	}

	/**
	 * Longitude, then latitude, in degrees and minutes with five decimals, e.g.
	 * "11\u00b034.56744' E 48\u00b008.22924' N".
	 */
	public static String createNormalizedLocationString(double longitude, double latitude) {
		return createLocationString(longitude, latitude, 5);
	}

	/**
	 * Like {@link #createNormalizedLocationString(double, double)} with three decimals of minutes,
	 * e.g. "11\u00b034.567' E 48\u00b008.229' N".
	 */
	public static String createShortNormalizedLocationString(double longitude, double latitude) {
		return createLocationString(longitude, latitude, 3);
	}

	/**
	 * Name of a configuration loaded for a position: the name, " @ " and the short location, e.g.
	 * "Local list @ 11\u00b034.567' E 48\u00b008.229' N".
	 */
	public static String createLocationConfigurationName(String name, double latitude, double longitude) {
		return name + LOCATION_NAME_SEPARATOR + createShortNormalizedLocationString(longitude, latitude);
	}

	/**
	 * E.g. {true, false} gives "true,false".
	 */
	public static String createCommaSeperatedString(Boolean[] values) {
		return createSeperatedString(Arrays.asList(values), ",");
	}

	/**
	 * E.g. ["a", "b"] and "|" give "a|b"; an empty list gives "".
	 */
	public static String createSeperatedString(List<?> values, String separator) {
		final StringBuilder result = new StringBuilder();
		for (Object value : values) {
			if (result.length() > 0) {
				result.append(separator);
			}
			result.append(value);
		}
		return result.toString();
	}

	/**
	 * Replaces the characters &amp; &lt; &gt; &quot; and ' by HTML entities.
	 */
	public static String escapeHTML(String text) {
		if (text == null) {
			return null;
		}
		final StringBuilder result = new StringBuilder(text.length());
		for (int index = 0; index < text.length(); index++) {
			final char current = text.charAt(index);
			switch (current) {
			case '&':
				result.append("&amp;");
				break;
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '"':
				result.append("&quot;");
				break;
			case '\'':
				result.append("&#39;");
				break;
			default:
				result.append(current);
			}
		}
		return result.toString();
	}

	/**
	 * Replaces the entities &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; &amp;nbsp; and
	 * numeric entities by their characters, e.g. "&amp;lt;b&amp;gt;" gives "&lt;b&gt;". Other
	 * entities stay as they are.
	 */
	public static String unescapeHTML(String text) {
		if (text == null) {
			return null;
		}
		final Matcher matcher = HTML_ENTITY_PATTERN.matcher(text);
		final StringBuffer result = new StringBuffer(text.length());
		while (matcher.find()) {
			final String entity = matcher.group(1);
			String replacement = null;
			if (entity.startsWith("#x") || entity.startsWith("#X")) {
				replacement = toCharacters(entity.substring(2), 16, matcher.group());
			} else if (entity.startsWith("#")) {
				replacement = toCharacters(entity.substring(1), 10, matcher.group());
			} else if ("amp".equals(entity)) {
				replacement = "&";
			} else if ("lt".equals(entity)) {
				replacement = "<";
			} else if ("gt".equals(entity)) {
				replacement = ">";
			} else if ("quot".equals(entity)) {
				replacement = "\"";
			} else if ("apos".equals(entity)) {
				replacement = "'";
			} else if ("nbsp".equals(entity)) {
				replacement = "\u00a0";
			} else {
				replacement = matcher.group();
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Checks whether the text contains the filter, where '*' in the filter stands for any
	 * characters, e.g. "fo*s" matches "Red fox, Vulpes". A null or empty filter matches
	 * everything, a null text nothing else.
	 */
	public static boolean match(String text, String filter, boolean ignoreCase) {
		if (filter == null || filter.length() == 0) {
			return true;
		}
		if (text == null) {
			return false;
		}
		final StringBuilder regex = new StringBuilder();
		for (String part : filter.split("\\*", -1)) {
			if (regex.length() > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(part));
		}
		final int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
		return Pattern.compile(regex.toString(), flags).matcher(text).find();
	}

	/**
	 * Compares ignoring case first, then by case, so that only equal strings give 0. null sorts
	 * after every string, two nulls are equal.
	 */
	public static int compareStrings(String left, String right) {
		if (left == null || right == null) {
			return (left == right) ? 0 : ((left == null) ? 1 : -1);
		}
		final int result = left.compareToIgnoreCase(right);
		return (result != 0) ? result : left.compareTo(right);
	}

	private static String toCharacters(String digits, int radix, String fallback) {
		try {
			return new String(Character.toChars(Integer.parseInt(digits, radix)));
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	private static String createLocationString(double longitude, double latitude, int minuteDecimals) {
		return normalizeLocationString(convertToMinutes(longitude, minuteDecimals), true) + " "
				+ normalizeLocationString(convertToMinutes(latitude, minuteDecimals), false);
	}

	/**
	 * Like Location.convert with FORMAT_MINUTES, e.g. -11.576124 gives "-11:34.56744", but always
	 * with a point and rounded before splitting, so that minutes never show as 60.
	 */
	private static String convertToMinutes(double coordinate, int minuteDecimals) {
		final long factor = (long) Math.pow(10, minuteDecimals);
		final long scaledMinutes = Math.round(Math.abs(coordinate) * 60 * factor);
		final long degrees = scaledMinutes / (60 * factor);
		final long remainder = scaledMinutes - degrees * 60 * factor;

		final StringBuilder fraction = new StringBuilder(Long.toString(remainder % factor));
		while (fraction.length() < minuteDecimals) {
			fraction.insert(0, '0');
		}
		return ((coordinate < 0) ? "-" : "") + degrees + ":" + (remainder / factor) + "." + fraction;
	}
}
