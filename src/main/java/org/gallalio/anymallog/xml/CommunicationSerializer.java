/*
 * Each public method builds one complete request document in memory and returns it as a string, or
 * returns null if anything fails. Every method follows the same sequence: open a fresh
 * StringWriter and XmlSerializer, write the XML declaration, then write the communication start
 * tag and the type element through inherited helpers. Some methods then write a payload such as a
 * species configuration, parameters or sightings. Each method then writes the end tag, flushes and
 * reads the writer. Each call creates its own writer and serializer, so concurrent or repeated
 * calls share only the static logger and whatever state the inherited SightingSerializer holds.
 */
package org.gallalio.anymallog.xml;

import de.soltevo.util.FileUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.gallalio.anymallog.config.AnymallogConfiguration;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.enums.CommunicationType;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class CommunicationSerializer extends SightingSerializer {


	/**
	 * Shared by all instances; each failed build is reported here at SEVERE level, and the method
	 * that failed returns null.
	 */
	private static Logger log = Logger.getLogger(CommunicationSerializer.class.getName());
	
	public CommunicationSerializer()
	{

	}

	
	/**
	 * Produces a request that carries only the communication wrapper and the type string taken
	 * from requestType. A null requestType fails with a NullPointerException, which the handler
	 * catches and turns into a null result.
	 */
	public String createSimpleRequest(CommunicationType requestType, AnymallogConfiguration configuration)
	{
		String communicationAsXml = null;
		StringWriter writer = null;
		try{
			writer = new StringWriter();
			// A new factory and serializer per call keeps successive documents from mixing output
			// in one serializer.
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(writer);
			// Writes the XML declaration with UTF-8 and standalone set to true before any element
			// is opened.
			serializer.startDocument("UTF-8", true);
			writeCommunicationStartTag(serializer, configuration, "");
			writeTypeElement(serializer,"", requestType.getTypeAsString());
			writeCommunicationEndTag(serializer, "");
			// The serializer may buffer its output, so flushing must come before reading the
			// StringWriter, or the returned text could be cut short.
			serializer.flush();
			communicationAsXml = writer.toString();
		}
		catch(Throwable exc)
		{
			// Throwable also catches Errors and runtime exceptions from the helpers; in every case
			// communicationAsXml stays null.
			log.severe("Failed to get xml serializer: "+exc);
		}
		finally
		{
			// Runs on success and on failure; the writer is still null only if constructing it
			// threw.
			FileUtil.close(writer);
		}
		return communicationAsXml;
	}
	
	
	public String createSpeciesListRequest(AnymallogConfiguration configuration)
	{
		String communicationAsXml = null;
		StringWriter writer = null;
		try{
			writer = new StringWriter();
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			writeCommunicationStartTag(serializer, configuration, "");
			writeTypeElement(serializer, "", CommunicationType.SpecieslistRequest.getTypeAsString());
			writeCommunicationEndTag(serializer, "");
			serializer.flush();
			communicationAsXml = writer.toString();
		}
		catch(Throwable exc)
		{
			log.severe("Failed to get xml serializer: "+exc);
		}
		finally
		{
			FileUtil.close(writer);
		}
		return communicationAsXml;
	}
	
	
	public String createSpeciesConfigurationRequest(SpeciesConfiguration configurationToLoad, AnymallogConfiguration configuration, ArrayList<Parameter<?>> parameterList)
	{
		String communicationAsXml = null;
		StringWriter writer = null;
		try{
			writer = new StringWriter();
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			writeCommunicationStartTag(serializer, configuration, "");
			writeTypeElement(serializer, "", CommunicationType.SpeciesconfigurationRequest.getTypeAsString());
			//write speciesconfiguration
			SpeciesConfigurationSerializer speciesConfigurationSerializer = new SpeciesConfigurationSerializer();
			// The species configuration is written inside the communication element, after the
			// type element and before any parameters, which fixes their order in the document.
			speciesConfigurationSerializer.serializeSpeciesConfiguration(serializer, configurationToLoad);
			// Parameters are written only when the list is non-null and has at least one entry;
			// otherwise no parameter output is produced.
			if(parameterList != null && !parameterList.isEmpty())
			{
				writeParameters(serializer, "", parameterList);
			}
			writeCommunicationEndTag(serializer, "");
			serializer.flush();
			communicationAsXml = writer.toString();
		}
		catch(Throwable exc)
		{
			log.severe("Failed to get xml serializer: "+exc);
		}
		finally
		{
			FileUtil.close(writer);
		}
		return communicationAsXml;
	}
	
	
	public String createRequestWithParameters(CommunicationType requestType, AnymallogConfiguration configuration, ArrayList<Parameter<?>> parameterList)
	{
		String communicationAsXml = null;
		StringWriter writer = null;
		try{
			writer = new StringWriter();
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			writeCommunicationStartTag(serializer, configuration, "");
			writeTypeElement(serializer, "", requestType.getTypeAsString());
			//additional parameters specified by the user
			if(parameterList != null){
				writeParameters(serializer, "", parameterList);
			}
			writeCommunicationEndTag(serializer, "");
			serializer.flush();
			communicationAsXml = writer.toString();
		}
		catch(Throwable exc)
		{
			log.severe("Failed to get xml serializer: "+exc);
		}
		finally
		{
			FileUtil.close(writer);
		}
		return communicationAsXml;
	}
	
	public String serializeSightingCommunication(AnymallogConfiguration configuration, ArrayList<Sighting> sightings)
	{
		String communicationAsXml = null;
		StringWriter writer = null;
		try{
			writer = new StringWriter();
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			writeCommunicationStartTag(serializer, configuration, "");
			writeTypeElement(serializer, "", CommunicationType.UploadRequest.getTypeAsString());
			// The sightings list is passed on unchecked; any exception raised by writeSightings is
			// caught below and yields a null result.
			writeSightings(serializer, "", sightings);
			writeCommunicationEndTag(serializer, "");
			serializer.flush();
			communicationAsXml = writer.toString();
		}
		catch(Throwable exc)
		{
			log.severe("Failed to get xml serializer: "+exc);
		}
		finally
		{
			FileUtil.close(writer);
		}
		return communicationAsXml;
	}
	
	
	public String createPrepareOfflineWebsiteRequest(AnymallogConfiguration configuration, ArrayList<Parameter<?>> parameterList)
	{
		String communicationAsXml = null;
		StringWriter writer = null;
		try{
			writer = new StringWriter();
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			writeCommunicationStartTag(serializer, configuration, "");
			writeTypeElement(serializer, "", CommunicationType.PrepareOfflineContentRequest.getTypeAsString());
			if(parameterList != null && !parameterList.isEmpty())
			{
				writeParameters(serializer, "", parameterList);
			}
			writeCommunicationEndTag(serializer, "");
			serializer.flush();
			communicationAsXml = writer.toString();
		}
		catch(Throwable exc)
		{
			log.severe("Failed to get xml serializer: "+exc);
		}
		finally
		{
			FileUtil.close(writer);
		}
		return communicationAsXml;
	}
	
	public String createOfflineWebsiteRequest(AnymallogConfiguration configuration, ArrayList<Parameter<?>> parameterList)
	{
		String communicationAsXml = null;
		StringWriter writer = null;
		try{
			writer = new StringWriter();
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			writeCommunicationStartTag(serializer, configuration, "");
			writeTypeElement(serializer, "", CommunicationType.OfflineContentRequest.getTypeAsString());
			if(parameterList != null && !parameterList.isEmpty())
			{
				writeParameters(serializer, "", parameterList);
			}
			writeCommunicationEndTag(serializer, "");
			serializer.flush();
			communicationAsXml = writer.toString();
		}
		catch(Throwable exc)
		{
			log.severe("Failed to get xml serializer: "+exc);
		}
		finally
		{
			FileUtil.close(writer);
		}
		return communicationAsXml;
	}
	
	
	public String serialize(Communication<?> communication)
	{
		String communicationAsXml = null;
		StringWriter writer = null;
		try{
			writer = new StringWriter();
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			// This variant takes id, version and client from the communication itself rather than
			// from an AnymallogConfiguration.
			writeCommunicationStartTag(serializer, "", communication.getId(), communication.getVersion(), communication.getClient());
			
			writeTypeElement(serializer, "",communication.getType());
			// Only the Sighting content type writes a payload; every other content type yields a
			// document with just the wrapper and type element. A null content type throws inside
			// the switch, which is caught and gives null.
			switch(communication.getContentType())
			{
				case Sighting:
				{
					// The cast is unchecked; content of another type causes a ClassCastException
					// here or inside writeSightings, and the handler turns that into a null
					// result.
					writeSightings(serializer, "", (ArrayList<Sighting>)communication.getContent());
				}break;
				default:
					break;
			}
			writeCommunicationEndTag(serializer, "");
			serializer.flush();
			communicationAsXml = writer.toString();
		}
		catch(Throwable exc)
		{
			log.severe("Failed to get xml serializer: "+exc);
		}
		finally
		{
			FileUtil.close(writer);
		}
		return communicationAsXml;
	}
	
}
