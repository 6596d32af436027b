package org.gallalio.anymallog.xml;

import de.soltevo.util.Base64;
import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.FileUtil;
import de.soltevo.util.StringUtil;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

import org.gallalio.anymallog.data.PictureInformation;
import org.gallalio.anymallog.data.Position;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implements the specifics of serialization of a species configuration.
 * 
 */
public class SpeciesConfigurationSerializer extends AbstractXmlSerializer {

	/**
	 * The logger used for all log messages in this class.
	 */
	private static Logger log = Logger.getLogger(SpeciesConfigurationSerializer.class
			.getName());
	
	/**
	 * Serializes the species configuration to the provided XmlSerializer.
	 * the serializer must be opened and the end of the processing of the XML
	 * document should be done after calling this method.
	 * 
	 * @param serializer
	 *            used to write the XML document.
	 * @param speciesConfiguration
	 *            configuration to serialize.
	 * @throws IOException
	 *             forwarded if there was an exception during XML document
	 *             processing.
	 */
	public void serializeSpeciesConfiguration(XmlSerializer serializer,
			SpeciesConfiguration speciesConfiguration) throws IOException {
		// Writes only the element, so the caller must start and end the document. The empty
		// namespace matches the parser, which reads attributes with namespace "".
		this.writeSpeciesConfiguration(serializer, speciesConfiguration, "");
	}
	
	/**
	 * Serializes the species configuration to the provided writer.
	 * 
	 * @param writer
	 *            used to write data.
	 * @param speciesConfiguration
	 *            configuration to serialize.
	 */
	public void serializeSpeciesConfiguration(Writer writer, SpeciesConfiguration speciesConfiguration) {
		XmlSerializer xmlSerializer;
		try {
			xmlSerializer = XmlPullParserFactory.newInstance().newSerializer();
			xmlSerializer.setOutput(writer);
			// Declares UTF-8 and standalone. The writer must actually encode UTF-8 for the
			// declaration to hold, and parseConfiguration reads files as UTF-8.
			xmlSerializer.startDocument("UTF-8", Boolean.TRUE);
			this.writeSpeciesConfiguration(xmlSerializer, speciesConfiguration, "");
			xmlSerializer.endDocument();
			// Flushing pushes buffered output to the writer. The writer is left open for the
			// caller.
			xmlSerializer.flush();
		} catch (Throwable thr) {
			log.severe("Failed to get xml serializer: "
					+ thr);
		}
	}

	/**
	 * Serializes the species configuration and its content to the provided serializer.
	 * 
	 * @param serializer
	 *            used to write the XML document.
	 * @param configuration
	 *            configuration to serialize
	 * @throws IOException
	 *             forwarded if there was an exception during XML document
	 *             processing.
	 */
	private XmlSerializer writeSpeciesConfiguration(XmlSerializer serializer,
			SpeciesConfiguration configuration, String namespace)
			throws IOException {
		serializer.startTag(namespace, "speciesconfiguration");
		// configurationuid and version are always written, which meets the parser's minimum of two
		// attributes. numberOfSpecies, rating and nearbyName are not written, so reparsing this
		// output on a new parser yields 0, 0 and null for them.
		serializer.attribute(namespace, "configurationuid",
				configuration.getConfigurationUid());
		serializer.attribute(namespace, "version", Double.toString(configuration.getVersion()));
		
		if (configuration.getConfiguration() != null
				&& configuration.getConfiguration().length() > 0) {
			serializer.attribute(namespace, "configuration",
					configuration.getConfiguration());
		}
		
		if (configuration.getLanguage() != null
				&& configuration.getLanguage().length() > 0) {
			serializer.attribute(namespace, "language",
					configuration.getLanguage());
		}

		// Species come before datasources. The parser accepts either order, since it collects both
		// until the end tag.
		for (Iterator<SpeciesInformation> speciesIterator = configuration.getSpeciesList()
				.iterator(); speciesIterator.hasNext();) {
			SpeciesInformation species = speciesIterator.next();
			this.writeSpeciesInformation(serializer, species, namespace);
		}
		
		for(Iterator<String> sourceIterator = configuration.getDataSource().iterator();
			sourceIterator.hasNext(); ) {
			String datasource = sourceIterator.next();
			this.writeDatasource(serializer, datasource, namespace);
		}
		
		serializer.endTag(namespace, "speciesconfiguration");
		return serializer;
	}

	/**
	 * Serializes a species information to the provided serializer.
	 * 
	 * @param serializer
	 *            used to write XML document with information about species.
	 * @param species
	 *            species to serialize.
	 * @throws IOException
	 *             forwarded if there was an exception during processing of XML
	 *             document.
	 */
	private XmlSerializer writeSpeciesInformation(XmlSerializer serializer,
			SpeciesInformation species, String namespace) throws IOException {
		serializer.startTag(namespace, "species");
		// speciesuid is the only species attribute; everything else goes into child elements.
		serializer.attribute(namespace, "speciesuid",
				species.getSpeciesUid());
		
		// name is always written, while the optional children below are left out when null.
		serializer.startTag(namespace, "name");
		serializer.text(species.getSpeciesName());
		serializer.endTag(namespace, "name");
		
		if (species.getSpeciesAlternativeName() != null) {
			serializer.startTag(namespace, "alternativename");
			serializer.text(species.getSpeciesAlternativeName());
			serializer.endTag(namespace, "alternativename");
		}
		
		// The picture bytes are embedded as Base64 text rather than referenced by path.
		this.writePictureTag(serializer, species.getPictureInformation(), 
				species.getPathToPicture(), namespace);
		
		if(species.getLastSightingDate() != null) {
			serializer.startTag(namespace, "lastsighting");
			serializer.text(
					DateAndTimeUtil.SightingDateAndTimeFormat().format(
							species.getLastSightingDate().getTime()));
			serializer.endTag(namespace, "lastsighting");
		}
		
		if(species.getWikipediaUrl() != null) {
			serializer.startTag(namespace, "wikipedialink");
			serializer.text(species.getWikipediaUrl());
			serializer.endTag(namespace, "wikipedialink");
		}

		this.writeGpsPositions(serializer, species.getPositions(), namespace);

		serializer.endTag(namespace, "species");
		return serializer;
	}
	
	/**
	 * If property <code>pathToPicture</code> is not <code>null</code> then the
	 * picture with the specified path is stored in the configuration. If
	 * information about the picture was available then it it stored to the
	 * picture tag.
	 * 
	 * @param serializer
	 *            needed to write XML document.
	 * @param pictureInfo
	 *            information about the picture to store.
	 * @param pathToPicture
	 *            path to the picture that should be stored.
	 * @throws IOException
	 *             forwarded if a problem occurs during xml processing.
	 */
	private XmlSerializer writePictureTag(XmlSerializer serializer,
			PictureInformation pictureInfo, String pathToPicture,
			String namespace) throws IOException {
		if (pathToPicture != null) {
			serializer.startTag(namespace, "picture");
			if (pictureInfo != null) {
				if (pictureInfo.getLicenseLink() != null) {
					serializer.attribute(namespace, "licenselink",
							pictureInfo.getLicenseLink());
				}
				if (pictureInfo.getLicense() != null) {
					serializer.attribute(namespace, "license",
							pictureInfo.getLicense());
				}
				if (pictureInfo.getSource() != null) {
					serializer.attribute(namespace, "sourceurl",
							pictureInfo.getSource());
				}
				if (pictureInfo.getAuthorLink() != null) {
					serializer.attribute(namespace, "authorlink",
							pictureInfo.getAuthorLink());
				}
				if (pictureInfo.getAuthor() != null) {
					serializer.attribute(namespace, "author",
							pictureInfo.getAuthor());
				}
			}

			final byte[] content = FileUtil.loadFileContent(pathToPicture);
			// A missing or empty picture file still yields a picture element, carrying only its
			// license attributes.
			if (content != null && content.length > 0) {
				serializer.text(Base64.encodeBytes(content));
			}

			serializer.endTag(namespace, "picture");
		}

		return serializer;
	}

	/**
	 * Writes the given positions to the xml document.
	 * 
	 * @param serializer
	 *            used to write document.
	 * @param positions
	 *            list of positions to write.
	 * @throws IOException
	 *             forwarded if a problem occurs during xml processing.
	 */
	private XmlSerializer writeGpsPositions(XmlSerializer serializer,
			HashSet<Position> positions, String namespace) throws IOException {
		if (positions != null) {
			final DecimalFormat formatter = StringUtil.LocationFormatter;
			// positions is a HashSet, so the order of gpsposition elements is unspecified.
			for (Position position : positions) {
				serializer.startTag(namespace, "gpsposition");
				serializer.attribute(namespace,
						"longitude", formatter
								.format(position.getLongitude()));
				serializer.attribute(namespace,
						"latitude", formatter
								.format(position.getLatitude()));
				serializer.endTag(namespace, "gpsposition");
			}
		}

		return serializer;
	}
	
	private XmlSerializer writeDatasource(XmlSerializer serializer, String datasource,
			String namespace) throws IOException {
		serializer.startTag(namespace, "datasource");
		serializer.text(datasource);
		serializer.endTag(namespace, "datasource");
		return serializer;
	}
}
