/*
 * Holds the tag and attribute names, the shared date format and the title, link and description
 * fields common to the rss, channel and item parsers. Text events fill these fields according to
 * the most recent start tag; subclasses check their own tags first and fall back to this class.
 * reset clears the fields once a subclass has built its result object.
 */
package de.soltevo.rss.parser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public abstract class RssParserBase<T> extends AbstractXmlParser {
	protected static final String NONAMESPACE = "";

	protected static final String RSS_TAG = "rss";
	protected static final String CHANNEL_TAG = "channel";
	protected static final String ITEM_TAG = "item";
	protected static final String TITLE_TAG = "title";
	protected static final String LINK_TAG = "link";
	protected static final String DESCRIPTION_TAG = "description";
	protected static final String LANGUAGE_TAG = "language";
	protected static final String COPYRIGHT_TAG = "copyright";
	protected static final String LAST_BUILD_DATE_TAG = "lastBuildDate";
	protected static final String PUB_DATE_TAG = "pubDate";
	protected static final String AUTHOR_TAG = "author";
	protected static final String GUID_TAG = "guid";
	protected static final String ENCLOSURE_TAG = "enclosure";
		
	protected static final String VERSION_ATTRIBUTE = "version";
	protected static final String URL_ATTRIBUTE = "url";
	protected static final String LENGTH_ATTRIBUTE = "length";
	protected static final String TYPE_ATTRIBUTE = "type";
				
	/**
	 * Parses dates as English day and month abbreviations followed by day, month, year, time and a
	 * time zone; this one static instance serves both the channel and the item parser.
	 */
	protected static final DateFormat GALLALIO_RSS_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

	
	// all kinds of data ..
	protected String title = null;
	protected String link = null;
	protected String description = null;

	
	public void reset() {
		title = null;
		link = null;
		description = null;
	}
	
	/**
	 * Gets the parsing result.
	 * 
	 * @return The parsing result.
	 */
	public abstract List<T> getResult();
	
	@Override
	protected void processStartElement(final XmlPullParser parser) {
		super.processStartElement(parser);
	}

	@Override
	protected void processEndElement(XmlPullParser parser) {
		super.processEndElement(parser);
	}

	@Override
	protected void processText(final XmlPullParser parser) throws ParseException {		
		// currentStartTag is cleared at every end tag, so whitespace between elements does not
		// overwrite a field; text under any other tag is ignored.
		if (TITLE_TAG.equals(currentStartTag)) {
			title = parser.getText();
			
		} else if (LINK_TAG.equals(currentStartTag)) {
			link = parser.getText();
			
		} else if (DESCRIPTION_TAG.equals(currentStartTag)) {
			description = parser.getText();			
		}
	}
}
