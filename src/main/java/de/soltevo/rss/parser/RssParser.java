package de.soltevo.rss.parser;

import de.soltevo.rss.data.Channel;
import de.soltevo.rss.data.Rss;

import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * This is a parser for RSS feeds. It does not add any additional information but only the one provided by the RSS
 * (e.g. no processing of content or tags done).
 */
public class RssParser extends RssParserBase<Rss> {
	private List<Channel> channels = null;
	private double version = 0D;
	
	/**
	 * Grows with every parsed rss element and is not cleared by reset, so repeated calls
	 * accumulate feeds.
	 */
	private ArrayList<Rss> rssFeeds = new ArrayList<Rss>();
	

	/**
	 * Parses a server response and adds the contained rss reference to {@link RssParser#rssFeeds}.
	 *  
	 * @param xmlReader The stream to read from.
	 */
	public void parseRssFeed(final Reader xmlReader) {
		// Closes the reader afterwards by default.
		super.parse(xmlReader);
	}
	
	
	@Override
	public List<Rss> getResult() {
		return rssFeeds;
	}
		
	@Override
	public void reset() {
		super.reset();
		
		version = 0D;
		channels = null;
	}

	@Override
	protected void processStartElement(final XmlPullParser parser) {
		super.processStartElement(parser);

		if (RSS_TAG.equals(currentStartTag)) {
			// check for version
			if (parser.getAttributeCount() > 0) {
				final String versionAttribute = parser.getAttributeValue(NONAMESPACE, VERSION_ATTRIBUTE);
				if (versionAttribute != null && versionAttribute.length() > 0) {
					try {
						version = Double.parseDouble(versionAttribute);
					} catch (NumberFormatException e) {
						version = 0D;
					}
				}
			}
			
		} else if (CHANNEL_TAG.equals(currentStartTag)) {
			// new channel
			final RssChannelParser channelParser = new RssChannelParser();
			channelParser.parseFromParser(parser);
			// The pull parser is now on the rss end tag. skipNextCall makes processEndElement see
			// that tag here as well.
			channels = channelParser.getResult();
			skipNextCall = true;
		}	
	}

	@Override
	protected void processEndElement(XmlPullParser parser) {
		super.processEndElement(parser);
		
		if (RSS_TAG.equals(currentEndTag)) {
			rssFeeds.add(new Rss(version, channels));
			reset();
		}	
	}
	
	@Override
	protected void processText(XmlPullParser parser) throws ParseException {
		// nothing to do
	}
}
