package de.soltevo.rss.parser;

import de.soltevo.rss.data.Channel;
import de.soltevo.rss.data.Item;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class RssChannelParser extends RssParserBase<Channel> {
	private String language = null;
	private String copyright = null;
	private List<Item> items = null;
	private GregorianCalendar lastBuildDate = null;
	private boolean inImage = false;
	
	private ArrayList<Channel> channels = new ArrayList<Channel>();
	

	@Override
	public List<Channel> getResult() {
		return channels;
	}
		
	@Override
	public void reset() {
		super.reset();
		
		language = null;
		copyright = null;
		lastBuildDate = null;
		items = null;
	}

	@Override
	protected void processStartElement(final XmlPullParser parser) {
		super.processStartElement(parser);
		if ("image".equals(currentStartTag)) {
			inImage = true;
		}

		// The item parser starts at this depth and reads on until a tag closes above it, the
		// channel end tag, so it collects every following item; skipNextCall makes this loop still
		// handle that channel end tag.
		if (ITEM_TAG.equals(currentStartTag)) {
			// new item
			final RssItemParser itemParser = new RssItemParser();
			itemParser.parseFromParser(parser);
			items = itemParser.getResult();
			skipNextCall = true;
		}	
	}

	@Override
	protected void processEndElement(XmlPullParser parser) {
		super.processEndElement(parser);
		if ("image".equals(currentEndTag)) {
			inImage = false;
		}
		
		if (CHANNEL_TAG.equals(currentEndTag)) {
			channels.add(new Channel(title, link, description, language, copyright, lastBuildDate, items));
			reset();
		}	
	}

	@Override
	protected void processText(final XmlPullParser parser) throws ParseException {
		if (LANGUAGE_TAG.equals(currentStartTag)) {
			language = parser.getText();
			
		} else if (COPYRIGHT_TAG.equals(currentStartTag)) {
			copyright = parser.getText();	
			
		} else if (LAST_BUILD_DATE_TAG.equals(currentStartTag)) {
			String lastBuildDateAsString = parser.getText();
			
			// Missing or empty text leaves the date null; an unparsable value throws
			// ParseException, which ends this parser's loop, where it is logged.
			if (lastBuildDateAsString != null && lastBuildDateAsString.length() > 0) {
				final Date parsed = GALLALIO_RSS_DATE_FORMAT.parse(lastBuildDateAsString);
				lastBuildDate = new GregorianCalendar();
				lastBuildDate.setTime(parsed);
			}	
			
		} else if (!inImage) {
			super.processText(parser);
		}
	}
}
