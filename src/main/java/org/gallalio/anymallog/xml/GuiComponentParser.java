/*
 * Parses guicomponent elements into GuiComponent objects, including nested children, on top of
 * ParameterListParser. An element on the base level in exact mode has its id, label, type and
 * order number read into this parser's fields. Any other guicomponent start is handed, with the
 * same pull parser, to a new GuiComponentParser, which keeps reading from the current position.
 * That sub-parser's result either replaces this parser's list or becomes the children of the
 * current component. When a guicomponent ends, the collected fields and parameters become one
 * component in resultList, and the fields return to their defaults.
 */
package org.gallalio.anymallog.xml;

import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;

import org.gallalio.anymallog.data.GuiComponent;
import org.xmlpull.v1.XmlPullParser;

public class GuiComponentParser extends ParameterListParser {

	
	/**
	 * Hides a superclass field with the same name; the inherited one can only be reached through
	 * super.
	 */
	protected ArrayList<GuiComponent> resultList = new ArrayList<GuiComponent>();
	/**
	 * Children of the component currently being built; null until a nested parse assigns a list.
	 */
	protected ArrayList<GuiComponent> subcomponents = null;
	
	/**
	 * Defaults used when an attribute is absent: id -1 and ordernumber Integer.MAX_VALUE.
	 */
	private int 	id = -1;
	private String 	label = null;
	private String 	type = null;
	private int 	ordernumber = Integer.MAX_VALUE;
	
	@Override
	protected void parseFromParser(XmlPullParser parser)
	{
		// Cleared before each run so a reused parser starts with an empty result.
		resultList.clear();
		super.parseFromParser(parser);
		
	}
	
	@Override
	protected void parse(Reader xmlReader)
	{
		resultList.clear();
		super.parse(xmlReader);
	}
	
	public ArrayList<GuiComponent> getResult()
	{
		// A shallow copy, so the lists the parent takes from a sub-parser do not change if that
		// sub-parser is reused.
		return new ArrayList<GuiComponent>((this.resultList));
	}
	
	@Override
	protected void processStartElement(XmlPullParser parser)
	{
		super.processStartElement(parser);
		if("guicomponent".equals(currentStartTag))
		{
			if(parseExact && isOnBaseLevel(parser))
			{
				//get all stuff from this tag and add it to the fields of this parser 
				
				
				String idAsString = parser.getAttributeValue("", "id");
				if(idAsString != null)
				{
					// A non-numeric id throws a NumberFormatException here, which is not caught in
					// this method.
					this.id = Integer.parseInt(idAsString);
				}
				this.label = parser.getAttributeValue("", "label");
				this.type = parser.getAttributeValue("", "type");
				
				String ordernumberAsString = parser.getAttributeValue("", "ordernumber");
				if(ordernumberAsString != null)
				{
					this.ordernumber = Integer.parseInt(ordernumberAsString);
				}
			}
			else
			{
				//create a new parser for that and add its result list to the subcomponents
				GuiComponentParser subComponentParser = new GuiComponentParser();
				subComponentParser.parseFromParser(parser);
				
				if(!parseExact)
				{
					// In non-exact mode the sub-parser's list replaces this parser's list, and any
					// components added before are dropped.
					this.resultList = subComponentParser.getResult();
				}
				else
				{
					// Each nested run replaces the earlier children list instead of adding to it.
					this.subcomponents = subComponentParser.getResult();
				}
			}
		}
	}
	
	@Override
	protected void processEndElement(XmlPullParser parser)
	{
		super.processEndElement(parser);
		if("guicomponent".equals(currentEndTag))
		{
			GuiComponent component = new GuiComponent();
			component.setId(this.id);
			component.setLabel(this.label);
			component.setOrdernumber(this.ordernumber);
			component.setType(this.type);
			// The parameters come from the inherited ParameterListParser state as it stands when
			// the element closes.
			component.getParameters().addAll(getParameters());
			
			// Children are attached only when there is at least one; an empty or null list leaves
			// the component without children.
			if(this.subcomponents != null && !this.subcomponents.isEmpty())
			{
				component.getGuiComponents().addAll(this.subcomponents);		
			}
			
			this.resultList.add(component);
			
			//reset this parser for the next component
			resetParser();
			// Clears the superclass's list as well, so the next guicomponent does not start with
			// entries left over from this one.
			super.resultList.clear();
		}
	}
	
	@Override
	protected void processText(XmlPullParser parser) throws ParseException
	{
		super.processText(parser);
	}
	
	/**
	 * Restores the same defaults as the field initialisers and drops the children; resultList is
	 * left as it is.
	 */
	private void resetParser()
	{
		this.id = -1;
		this.label = null;
		this.ordernumber = Integer.MAX_VALUE;
		this.type = null;
		
		this.subcomponents = null;
	}
}
