package de.soltevo.rss.parser;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Event loop shared by the RSS parsers. Subclasses react to start tags, end tags and text, and may
 * hand the same pull parser to a nested parser.
 */
public abstract class AbstractXmlParser {
	private static Logger log = Logger.getLogger(AbstractXmlParser.class.getName());
	
	/**
	 * Indicates whether to parse just a single fragment or a whole element tree.
	 */
	protected boolean parseExact = false;

	/**
	 * Indicate current parsing position.
	 */
	protected int currentPosition = 0;

	/**
	 * Current processed element tag (start tag)
	 */
	protected String currentStartTag = null;

	/**
	 * Current processed element tag (end tag)
	 */
	protected String currentEndTag = null;

	/**
	 * Indicate that we reached the end of this fragment.
	 */
	protected boolean finalTagFound = false;
	
	/**
	 * Indicates whether we parse here just one single element and only this.
	 */
	protected boolean parseSingleElement = false;
	
	/**
	 * Indicates whether we next call to {@link XmlPullParser#next()} should be skipped. skipNextCall == true results
	 * in that the current element is processed once more. This is necessary if we call from within a parsing method
	 * to another one and this one parses to tags until it returns. In such cases we have to stay on the same XML
	 * tag for the next call.
	 */
	protected boolean skipNextCall = false;
	
	/**
	 * The element depth we started parsing at.
	 */
	protected int parsingDepth = 0;
	
	/**
	 * Indicates whether to close input stream after parsing or not.
	 */
	protected boolean closeStreamAfterParse = true;
	
	
	/**
	 * Parsing continues from a start tag the parser is already on. The depth recorded here is that
	 * element's own, so parsing stops at its parent's end tag, not its own. A nested item parser
	 * therefore reads all following siblings.
	 */
	protected void parseFromParser(final XmlPullParser xmlParser) {
		parseExact = true;
		parsingDepth = xmlParser.getDepth();
		
		parse(xmlParser);
	}
	
	
	/**
	 * The reader is closed afterwards, even after a failure, unless closeStreamAfterParse is
	 * false.
	 */
	protected void parse(final Reader xmlReader) {
		try {
			final XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlParser.setInput(xmlReader);
			parse(xmlParser);		
			
		} catch (XmlPullParserException xppexc) {
			log.severe("Failed create pull parser: " + xppexc);
			
		} catch (NullPointerException npexc) {
			//  something when somehow wrong ..
			log.severe("Failed to parse, invalid content: " + npexc);
			
		} finally {
			if (closeStreamAfterParse && xmlReader != null) {
				try {
					xmlReader.close();
				} catch (IOException ioexc) {
					log.severe("Failed to close file reader: " + ioexc);
				}
			}	
		}
	}
		
	protected void processStartElement(final XmlPullParser parser) {
		currentStartTag = parser.getName();
		currentEndTag = null;
	}

	protected void processEndElement(XmlPullParser parser) {
		// Cleared so whitespace text between elements is not stored into the element that just
		// closed.
		currentStartTag = null;
		currentEndTag = parser.getName();
		
		int currentDepth = parser.getDepth();
		// On an end tag, getDepth equals that of its start tag. So only a shallower end tag ends
		// the parse, unless parseSingleElement stops at the element itself. At the top-level depth
		// of 0 this never fires.
		if (currentDepth < parsingDepth || (parseSingleElement && currentDepth == parsingDepth)) {
			finalTagFound = true;
		}
	}


	protected abstract void processText(XmlPullParser parser) throws ParseException;
	
	
	/**
	 * Any read, syntax or date error ends the whole loop. It is logged, and whatever was already
	 * collected stays in the result.
	 */
	private void parse(final XmlPullParser xmlParser) {
		try {
			currentPosition = 1;
			int eventType = xmlParser.getEventType();
			
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					if (log.isLoggable(Level.FINE)) {
						log.fine("Start document");
					}
					
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					if (log.isLoggable(Level.FINE)) {
						log.fine("End document");
					}
					
				} else if (eventType == XmlPullParser.START_TAG) {
					processStartElement(xmlParser);

				} else if (eventType == XmlPullParser.END_TAG) {
					processEndElement(xmlParser);

				} else if (eventType == XmlPullParser.TEXT) {
					processText(xmlParser);
				}
				
				if ((parseExact && finalTagFound) || (parseSingleElement && finalTagFound)) {
					if (parseSingleElement) {
						// Cleared so a single-element parser can run again. After a parseExact
						// stop the flag stays set, so callers create a fresh nested parser each
						// time.
						finalTagFound = false;
					}
					
					return;
				}
				
				// The nested parser stopped on an end tag that its caller still has to handle.
				// Reading the current event instead of advancing lets this parser see that same
				// end tag, e.g. the channel end after its items.
				if (skipNextCall) {
					eventType = xmlParser.getEventType();
					skipNextCall = false;
					
				} else {
					eventType = xmlParser.next();
				}
				
			} while (eventType != XmlPullParser.END_DOCUMENT);	
			
		} catch (IOException ioexc) {
			log.severe("Failed to read: " + ioexc);
			
		} catch (XmlPullParserException xppexc) {
			log.severe("Failed create pull parser: " + xppexc);
			
		} catch (ParseException pexc) {
			log.severe("Failed to parse: " + pexc);
			
		} catch (NullPointerException npexc) {
			//  something when somehow wrong ..
			log.severe("Failed to parse, invalid content: " + npexc);
		}			
	}
}
