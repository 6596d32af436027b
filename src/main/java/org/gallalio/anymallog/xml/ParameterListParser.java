/*
 * Collects typed parameters from XML. Each "parameter" element's name, type and info attributes
 * are captured at its start tag, and its text becomes the raw value. At its end tag the value is
 * converted according to the type and appended to resultList. The four per-parameter fields are
 * state shared between these callbacks. They are cleared after every end tag and before each new
 * parse, so one parse call replaces any earlier result. Callers read a copy of the collected list
 * through getParameters.
 */
package org.gallalio.anymallog.xml;

import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;

import org.gallalio.anymallog.data.Parameter;
import org.xmlpull.v1.XmlPullParser;

public class ParameterListParser extends AbstractXmlParser 
		implements XmlDefinitions {

	/* ==================================================================================== 
	 * Variables	
	 * ==================================================================================== */
	protected ArrayList<Parameter<?>> resultList = new ArrayList<Parameter<?>> ();
	
	// Info for the current parameter...
	private String name = null;
	/**
	 * Chosen by Parameter.ValueType.parse from the "type" attribute; it selects the conversion
	 * applied to value in processEndElement.
	 */
	private Parameter.ValueType type = null;
	private String info = null;
	/**
	 * Raw text of the current parameter element, still unconverted.
	 */
	private String value = null;
	
	
	/* ==================================================================================== 
	 * Default Methods
	 * ==================================================================================== */	
	
	@Override
	protected void parseFromParser (XmlPullParser parser) {
		// Cleared first so state left from a previous parse cannot leak into the first parameter
		// of this one.
		resetParser ();
		resultList.clear ();
		super.parseFromParser (parser);
	}
	
	
	@Override
	protected void parse (Reader xmlReader) {
		resetParser ();
		resultList.clear ();
		super.parse (xmlReader);
	}
	
	
	/* ==================================================================================== 
	 * Public Methods
	 * ==================================================================================== */
	
	public ArrayList<Parameter<?>> getParameters () {
		// A copy is returned, so a later parse, which clears resultList, does not change a list
		// already handed out.
		return new ArrayList<Parameter<?>> (resultList);
	}

	
	/* ==================================================================================== 
	 * Protected Methods
	 * ==================================================================================== */
	
	@Override
	protected void processStartElement (XmlPullParser parser) {
		super.processStartElement (parser);
		
		if ("parameter".equals (currentStartTag)) {
			name = parser.getAttributeValue ("", "name");
			String typeAsString = parser.getAttributeValue ("", "type");
			type = Parameter.ValueType.parse (typeAsString);
			info = parser.getAttributeValue ("", "info");
			
		} 
	}

	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected void processEndElement (XmlPullParser parser) {
		super.processEndElement (parser);
		
		if ("parameter".equals (currentEndTag)) {			
			// Example: type Long with text "42" adds a Parameter holding the Long 42, while type
			// Boolean with text "yes" gives false, since Boolean.valueOf is true only for "true"
			// in any case. Types outside the four cases add nothing.
			switch (type) {
				case Boolean: {
					resultList.add (new Parameter (name, Boolean.valueOf (value), type, info));
					break;
				} 
				case Double: {
					resultList.add (new Parameter (name, Double.valueOf (value), type, info));
					break;
				} 
				case Long: {
					resultList.add (new Parameter (name, Long.valueOf (value), type, info));
					break;
				}
				// String values are stored exactly as read; if the element had no text, value is
				// still null here.
				case String: {
					resultList.add (new Parameter (name, value, type, info));
					break;
				}
				default:
					break;
			}
			
		} 
		// reset all parsed data
		resetParser ();
	}

	
	@Override
	protected void processText (XmlPullParser parser) throws ParseException {
		// Text is captured only while the current start tag is "parameter"; text of any other
		// element is ignored.
		if ("parameter".equals (currentStartTag)) {
			value = parser.getText ();
		}
	}
	
	
	/* ==================================================================================== 
	 * Private Methods
	 * ==================================================================================== */

	private void resetParser () {
		// Runs after every end tag as well as before each parse, so a field the next parameter
		// does not set stays null rather than keeping the previous parameter's value.
		name = null;
		type = null;
		info = null;
		value = null;
	}
	
}
