package org.gallalio.anymallog.xml;

import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.FileUtil;
import de.soltevo.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.gallalio.anymallog.config.AnymallogConfiguration;
import org.gallalio.anymallog.data.LogformInfo;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.util.GallalioStringUtil;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 *	SightingSerializer serializes sightings to xml
 */
public class SightingSerializer extends AbstractXmlSerializer {

	/* ==================================================================================== 
	 * Variables	
	 * ==================================================================================== */	
	private static Logger log = Logger.getLogger (SightingSerializer.class.getName ());
	
	
	/* ==================================================================================== 
	 * Public Methods
	 * ==================================================================================== */
	
	
	/**
	 * Serializes a list of sightings, including the start and end tags for
	 * communication and writes the data to a String.
	 *  
	 * @param sightings is the list of sightings that gets serialized.
	 * @param configuration is the Configuration for the current AnymalLog.
	 * @param internal is true if the serialization is for internal processing and false is for external processing.
	 * The difference lies in the data that is serialized to xml (e.g. for internal the 'transmitted to server' flag is serialized).
	 * @return the serialization of the given sightings as xml string.
	 */
	public String serializeToCommunication (ArrayList<Sighting> sightings, 
		   	AnymallogConfiguration configuration, boolean internal) {		
		StringWriter writer = null;
		String communicationAsXml = null;
		try {
			writer = new StringWriter ();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance ();
			XmlSerializer xmlSerializer = factory.newSerializer ();
			xmlSerializer.setOutput (writer);
			// Writes an XML declaration naming UTF-8 and standalone="yes". The result is still a
			// Java String.
			xmlSerializer.startDocument ("UTF-8", true);
			
			writeCommunicationStartTag (xmlSerializer, configuration, "");
			// An empty list still yields the communication start and end tags.
			for (Sighting sighting : sightings) {
				writeSighting (xmlSerializer, "", sighting, internal);
			}
			writeCommunicationEndTag (xmlSerializer, "");
			
			xmlSerializer.endDocument ();
			communicationAsXml = writer.toString ();
			
		} catch (Throwable t) {		
			log.severe ("Failed to get xml serializer: " + t);
		} finally {
			FileUtil.close (writer);
		}
		
		return communicationAsXml;
	}
	
	
	/**
	 * Serializes the given list of sightings to xml and writes it on the
	 * given XmlSerializer.
	 * 
	 * @param xmlSerializer is the XmlSerializer which the sightings should
	 * be written to.
	 * @param namespace is the defined namespace. Can be null for no namespace.
	 * @param sightings is the list of sightings that should be serialized.
	 * @return the serializer on which the sightings have been written.
	 */
	public XmlSerializer writeSightings (XmlSerializer xmlSerializer, String namespace, ArrayList<Sighting> sightings) {
		
		// A failing sighting is logged, and the rest are still written. internal is always false
		// here, so transmittedToServer is never written.
		for (Sighting sighting : sightings) {
			try {
				writeSighting (xmlSerializer, namespace, sighting, false);
			} catch (IOException e) {
				log.severe ("Failed to serialize sighting: " + e);
			}
		}
		
		return xmlSerializer;
	}
	
	
	/**
	 * Serializes one sighting and returns the serialized sighting as xml string.
	 * 
	 * @param sighting is the sighting that gets serialized.
	 * @param internal is true if the serialization is for internal processing and false is for external processing.
	 * The difference lies in the data that is serialized to xml (e.g. for internal the 'transmitted to server' flag is serialized).
	 * @return the serialized sighting
	 */
	public String serializeSighting (Sighting sighting, boolean internal) {
		StringWriter writer = null;
		String sightingAsXml = null;
		try {
			// No startDocument call, so the output is a bare sighting element without an XML
			// declaration.
			XmlSerializer xmlSerializer = XmlPullParserFactory.newInstance ().newSerializer ();
			writer = new StringWriter ();
			xmlSerializer.setOutput (writer);

			writeSighting (xmlSerializer, "", sighting, internal);
			// endDocument closes open tags and flushes the serializer into the writer before the
			// writer is read.
			xmlSerializer.endDocument ();
			
			sightingAsXml = writer.toString ();
		} catch (Throwable t) {		
			log.severe ("Failed to get xml serializer: " + t);
		} finally {
			// Closing a StringWriter has no effect; the string has already been read.
			if (writer != null) {
				try {
					writer.close ();
				} catch (IOException e) {
					log.severe ("Failed to close writer: " + e);
				}
			}
		}
		
		return sightingAsXml;
	}
	
	
	/* ==================================================================================== 
	 * Private Methods
	 * ==================================================================================== */
	
	
	/**
	 * Serializes the given sighting and writes it on the given XmlSerializer.
	 * 
	 * @param serializer is the XmlSerializer on which the sightings should ne written.
	 * @param namespace is the defined namespace. Can be null or empty for no namespace.
	 * @param sighting is the sighting that should be written on the serializer.
	 * @param isInternal is true if the 'transmitted to server' flag should be written.
	 * 		
	 * @return the serializer on which the sighting has been serialized
	 * @throws IOException in case something goes wrong with the XmlSerializer
	 */
	private XmlSerializer writeSighting (XmlSerializer serializer, String namespace, Sighting sighting,
			boolean isInternal) throws IOException {
		// Children are written in this order: gpsposition, date, species, number, certainty, then
		// one logforminfo for each entry. SightingParser matches elements by name, not by
		// position.
		serializer.startTag (namespace, "sighting");
		
		// XmlSerializer only accepts attributes right after startTag, so this must stay before the
		// first child element.
		if (isInternal) {
			serializer.attribute (namespace, "transmittedToServer", 
					Boolean.toString (sighting.getTransmittedToServer ()));
		}
		
		writeGPSPosition (serializer, namespace, sighting);
		writeDate (serializer, namespace, sighting);
		writeSpecies (serializer, namespace, sighting);
		writeNumber (serializer, namespace, sighting);
		writeCertainty (serializer, namespace, sighting);
		
		for (LogformInfo info : sighting.getLogformInfo ()) {
			writeLogformInfo (serializer, namespace, info);
		}
		
		serializer.endTag (namespace, "sighting");
		
		return serializer;
	}
	
	
	/**
	 * Serializes the GPS position from the given sighting and writes it on the 
	 * given XmlSerializer.
	 * 
	 * @param serializer is the XmlSerializer on which the GPS position should ne written.
	 * @param namespace is the defined namespace. Can be null or empty for no namespace.
	 * @param sighting is the sighting for which the GPS positon should be written on the serializer.
	 * 		  
	 * @return the serializer on which the GPS position has been serialized
	 * @throws IOException in case something goes wrong with the XmlSerializer
	 */
	private XmlSerializer writeGPSPosition (XmlSerializer serializer, String namespace, Sighting sighting) throws IOException {
		serializer.startTag (namespace, "gpsposition");

		// Write the attributes...
		serializer.attribute (namespace, "latitude", StringUtil.LocationFormatter.format (sighting.getLatitude ()));
		serializer.attribute (namespace, "longitude", StringUtil.LocationFormatter.format (sighting.getLongitude ()));
		serializer.attribute (namespace, "accuracy", GallalioStringUtil.AccuracyFormatter.format (sighting.getPositionAccuracy ()));
		
		// Close the tag...
		serializer.endTag (namespace, "gpsposition");
		
		return serializer;
	}
	
	
	/**
	 * Serializes the species from the given sighting and writes it on the 
	 * given XmlSerializer.
	 * 
	 * @param serializer is the XmlSerializer on which the species should ne written.
	 * @param namespace is the defined namespace. Can be null or empty for no namespace.
	 * @param sighting is the sighting for which the species should be written on the serializer.
	 *		  
	 * @return the serializer on which the species has been serialized
	 * @throws IOException in case something goes wrong with the XmlSerializer
	 */
	private XmlSerializer writeSpecies (XmlSerializer serializer, String namespace, Sighting sighting) throws IOException {
		serializer.startTag (namespace, "species");
		serializer.text (sighting.getSpeciesUid ().toString ());
		serializer.endTag (namespace, "species");
		
		return serializer;
	}
	
	
	/**
	 * Serializes the date and time from the given sighting and writes it on the 
	 * given XmlSerializer.
	 * 
	 * @param serializer is the XmlSerializer on which the date/time should ne written.
	 * @param namespace is the defined namespace. Can be null or empty for no namespace.
	 * @param sighting is the sighting for which the date/time schould be written on the serializer.
	 *		  
	 * @return the serializer on which the date/time has been serialized
	 * @throws IOException in case something goes wrong with the XmlSerializer
	 */
	private XmlSerializer writeDate (XmlSerializer serializer, String namespace, Sighting sighting) throws IOException {
		serializer.startTag (namespace, "date");
		// Uses the same SightingDateAndTimeFormat that SightingParser reads with, so a written
		// date parses back.
		serializer.text (DateAndTimeUtil.SightingDateAndTimeFormat ().format (sighting.getDate ().getTime ()));
		serializer.endTag (namespace, "date");
		
		return serializer;
	}
	
	
	/**
	 * Serializes the certainty from the given sighting and writes it on the 
	 * given XmlSerializer.
	 * 
	 * @param serializer is the XmlSerializer on which the certainty should ne written.
	 * @param namespace is the defined namespace. Can be null or empty for no namespace.
	 * @param sighting is the sighting for which the certainty should be written on the serializer.
	 *		  
	 * @return the serializer on which the certainty has been serialized
	 * @throws IOException in case something goes wrong with the XmlSerializer
	 */
	private XmlSerializer writeCertainty (XmlSerializer serializer, String namespace, Sighting sighting) throws IOException {
		serializer.startTag (namespace, "certainty");
		// SightingParser reads this with Certainty.valueOf, so the round trip only works while
		// toString yields the constant name.
		serializer.text (sighting.getCertainty ().toString ());
		serializer.endTag (namespace, "certainty");
		
		return serializer;
	}
	
	
	/**
	 * Serializes the number from the given sighting and writes it on the 
	 * given XmlSerializer.
	 * 
	 * @param serializer is the XmlSerializer on which the number should ne written.
	 * @param namespace is the defined namespace. Can be null or empty for no namespace.
	 * @param sighting is the sighting for which the number should be written on the serializer.
	 *		  
	 * @return the serializer on which the number has been serialized
	 * @throws IOException in case something goes wrong with the XmlSerializer
	 */
	private XmlSerializer writeNumber (XmlSerializer serializer, String namespace, Sighting sighting) throws IOException {
		serializer.startTag (namespace, "number");
		// Written as a decimal number; SightingParser reads it back as a short.
		serializer.text (String.valueOf (sighting.getNumber ()));
		serializer.endTag (namespace, "number");
		
		return serializer;
	}
	
	
	/*
	 * Writes one logform info entry with its form id, field id and version as attributes.
	 */
	private XmlSerializer writeLogformInfo (XmlSerializer serializer, String namespace, LogformInfo info) throws IOException {
		serializer.startTag (namespace, "logforminfo");
		
		// Write the attributes...
		serializer.attribute (namespace, "formid", Integer.toString (info.getFormId ()));
		serializer.attribute (namespace, "fieldid", Integer.toString (info.getFieldId ()));
		serializer.attribute (namespace, "version", Integer.toString (info.getVersion ()));
		
		serializer.text (info.getValue ());
		
		// Close the tag...
		serializer.endTag (namespace, "logforminfo");
		
		return serializer;
	}
	
}
