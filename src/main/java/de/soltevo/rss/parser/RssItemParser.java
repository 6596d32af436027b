/*
 * Collects item fields while the pull parser walks item elements, reading author, publication
 * date, guid and enclosure itself and leaving title, link and description to the base class. Each
 * item end tag appends one Item built from the gathered fields and clears them, so one instance
 * gathers every item until its loop stops at the enclosing end tag.
 */
package de.soltevo.rss.parser;

import de.soltevo.rss.data.Item;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class RssItemParser extends RssParserBase<Item> {
	private String author = null;
	private GregorianCalendar publicationDate = null;
	private String guid = null;
	private Item.Enclosure enclosure = null;
	
	private ArrayList<Item> items = new ArrayList<Item>();
	

	@Override
	public List<Item> getResult() {
		return items;
	}
		
	@Override
	public void reset() {
		super.reset();
		
		author = null;
		publicationDate = null;
		guid = null;
		enclosure = null;
	}

	@Override
	protected void processStartElement(final XmlPullParser parser) {
		super.processStartElement(parser);

		if (ENCLOSURE_TAG.equals(currentStartTag)) {
			// An enclosure is recorded only when the tag carries exactly three attributes;
			// otherwise it stays null. A length of "2048" becomes 2048, while a missing, empty or
			// non-numeric length gives 0.
			if (parser.getAttributeCount() == 3) {
				// collect data
				final String url = parser.getAttributeValue(NONAMESPACE, URL_ATTRIBUTE);
				
				long length = 0;
				final String lengthAsString = parser.getAttributeValue(NONAMESPACE, LENGTH_ATTRIBUTE);
				if (lengthAsString != null && lengthAsString.length() > 0) {
					try {
						length = Long.parseLong(lengthAsString);
					} catch (NumberFormatException e) {
						length = 0;
					}
				}
				
				final String type = parser.getAttributeValue(NONAMESPACE, TYPE_ATTRIBUTE);
				enclosure = new Item.Enclosure(url, length, type);
			}
		}	
	}

	@Override
	protected void processEndElement(XmlPullParser parser) {
		super.processEndElement(parser);
		
		if (ITEM_TAG.equals(currentEndTag)) {
			items.add(new Item(title, link, description, author, publicationDate, guid, enclosure));
			reset();
		}	
	}

	@Override
	protected void processText(final XmlPullParser parser) throws ParseException {
		if (AUTHOR_TAG.equals(currentStartTag)) {
			author = parser.getText();
			
		} else if (PUB_DATE_TAG.equals(currentStartTag)) {
			String publicationDateAsString = parser.getText();
			
			// Missing or empty text leaves the date null; text not matching the shared date
			// pattern throws ParseException out of this parser's loop, where it is logged.
			if (publicationDateAsString != null && publicationDateAsString.length() > 0) {
				final Date parsed = GALLALIO_RSS_DATE_FORMAT.parse(publicationDateAsString);
				publicationDate = new GregorianCalendar();
				publicationDate.setTime(parsed);
			}
			
		} else if (GUID_TAG.equals(currentStartTag)) {
			guid = parser.getText();
			
		} else {
			// default processing ..
			super.processText(parser);
		}
	}
}
