package org.gallalio.anymallog.xml;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The starting point of all XML parsing classes, provides basic identifiers and
 * methods.
 * 
 */
public abstract class AbstractXmlParser {

	/**
	 * The parsers logging interface.
	 */
	private static Logger log = Logger.getLogger(AbstractXmlParser.class
			.getName());

	/**
	 * An indicator that the parser should be parse exactly a single element.
	 */
	protected boolean parseExact = false;

	/**
	 * A counter which indicates the current position in the stream.
	 */
	protected int currentPosition = 0;

	/**
	 * The start tag currently parsed.
	 */
	protected String currentStartTag = null;

	/**
	 * The end tag currently parsed.
	 */
	protected String currentEndTag = null;

	/**
	 * An indicator that the end tag which is the target of the parser was
	 * already reached.
	 */
	protected boolean finalTagFound = false;
	
	/**
	 * In this mode parsing stops at the end tag at the starting depth. finalTagFound is then reset
	 * so a later call on the same parser can go on.
	 */
	protected boolean parseSingleElement = false;

	/**
	 * An indicator that the next call of the parser should be skipped.
	 */
	protected boolean skipNextCall = false;

	/**
	 * An indicator how deep we are currently parsing, used where the root
	 * element is missing.
	 */
	protected int parsingDepth = 0;

	/**
	 * Indicator that the reader resource should be closed automatically after
	 * the parsing has finished.
	 */
	protected boolean closeStreamAfterParse = true;

	public void setParseSingleElement(boolean parseSingleElement) {
		this.parseSingleElement = parseSingleElement;
	}

	/**
	 * Parsing from the current xml pull parser position.
	 * 
	 * @param xmlParser
	 *            the parser with which the file is parsed
	 */
	protected void parseFromParser(XmlPullParser xmlParser) {
		// The depth is taken from the parser's current position, so parsing stops once that
		// element, or its parent, closes. The parser is not closed here.
		parseExact = true;
		parsingDepth = xmlParser.getDepth();
		parse(xmlParser);
	}

	/**
	 * Parsing the base file with the index information.
	 * 
	 * @param xmlReader
	 *            the file reader used to get the input
	 */
	protected void parse(Reader xmlReader) {
		try {
			XmlPullParser xmlParser = XmlPullParserFactory.newInstance()
					.newPullParser();
			// Failures are logged, not thrown, so callers only see whatever the subclass collected
			// before the error. The reader is closed unless closeStreamAfterParse is false.
			xmlParser.setInput(xmlReader);
			parse(xmlParser);

		} catch (XmlPullParserException xppexc) {
			log.severe("Failed create pull parser: " + xppexc);
		} catch (NullPointerException npexc) {
			log.severe("Failed to parse, invalid content: " + npexc);
		} finally {
			// close the reader if not otherwise specified
			if (closeStreamAfterParse && xmlReader != null) {
				try {
					xmlReader.close();
				} catch (IOException ioexc) {
					log.severe("Failed to close file reader: " + ioexc);
				}
			}
		}
	}

	/**
	 * Processing abilities for parsers on start tags.
	 * 
	 * @param parser
	 *            the xml pull parser with which the contents are read
	 */
	protected void processStartElement(XmlPullParser parser) {
		// Only one of currentStartTag and currentEndTag is non-null at a time, so subclasses can
		// tell which event they are in.
		currentStartTag = parser.getName();
		currentEndTag = null;
	}

	/**
	 * Processing abilities for parsers on end tags.
	 * 
	 * @param parser
	 *            the xml pull parser with which the contents are read
	 */
	protected void processEndElement(XmlPullParser parser) {
		currentStartTag = null;
		currentEndTag = parser.getName();
		// handling of parsing exceptions where the entry is inside the base
		// tag
		if (parser.getDepth() < parsingDepth || (parseSingleElement && parser.getDepth() == parsingDepth)) {
			// For example, starting at depth 2, an end tag at depth 1 always stops parsing. An end
			// tag at depth 2 stops it only in single-element mode.
			finalTagFound = true;
		}
	}

	/**
	 * A method which signals if the file header or footer should be parsed.
	 * 
	 * @param parser
	 *            the xml pull parser with which the contents are read
	 * @return true if the current element is an unparsed part of the document
	 */
	protected boolean isOnBaseLevel(XmlPullParser parser) {
		return (parser.getDepth() == parsingDepth);
	}

	/**
	 * Method for parsing the xml tree.
	 * 
	 * @param xmlParser
	 *            the parser with which the file is parsed
	 */
	private void parse(XmlPullParser xmlParser) {
		// The position counter restarts at 1 on every parse call.
		currentPosition = 1;
		try {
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

				// This check runs after the current event is dispatched, so the closing tag is
				// processed before returning and the parser stays positioned on it.
				if ((parseExact && finalTagFound) || (parseSingleElement && finalTagFound)) {
					if (parseSingleElement) finalTagFound = false;
					return;
				}

				// When a subclass has already moved the parser, the current event is dispatched
				// again instead of being passed over by next().
				if (skipNextCall) {
					eventType = xmlParser.getEventType();
					skipNextCall = false;
				} else {
					eventType = xmlParser.next();
				}
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (IOException ioexc) {
			// Every exception is logged and swallowed, so the method returns normally with partial
			// results.
			log.severe("Failed to read: " + ioexc);
		} catch (XmlPullParserException xppexc) {
			log.severe("Failed create pull parser: " + xppexc);
		} catch (ParseException pexc) {
			log.severe("Failed to parse: " + pexc);
		} catch (NullPointerException npexc) {
			log.severe("Failed to parse, invalid content: " + npexc);
		}
	}

	/**
	 * Text processing on the passed value.
	 * 
	 * @param parser
	 *            the xml pull parser with which the contents are read
	 * @throws ParseException
	 */
	protected abstract void processText(XmlPullParser parser)
			throws ParseException;

}
