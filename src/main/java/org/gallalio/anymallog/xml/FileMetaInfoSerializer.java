/*
 * Writes one fileinfo element describing a file into a Writer supplied by the caller. Species,
 * client id, an optional checksum, a file type and an extension go into attributes, and any
 * parameters are written inside the element. The shorter overloads fill the missing hash or
 * parameter list with null and call the full version. The writer is not closed here, and anything
 * written before a failure stays in it.
 */
package org.gallalio.anymallog.xml;

import java.io.Writer;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.enums.FileType;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class describes the metainfo xml which describes a file that belongs to a sighting
 */
public class FileMetaInfoSerializer extends AbstractXmlSerializer {

	
	private static Logger log = Logger.getLogger(FileMetaInfoSerializer.class.getName());
	
	
	public FileMetaInfoSerializer()
	{

	}

	
	/**
	 * Delegates with both fileHash and parameterList set to null.
	 */
	public void serializeMetaInfo(Writer writer, String clientId, String species, FileType type, String extension)
	{
		serializeMetaInfo(writer, clientId, species, type, extension, null, null);
	}
	

	
	public void serializeMetaInfo(Writer writer, String clientId, String species, FileType type, String extension, String fileHash)
	{
		serializeMetaInfo(writer, clientId, species, type, extension, fileHash, null);
	}
	
	
	
	public void serializeMetaInfo(Writer writer, String clientId, String species, FileType type, String extension, ArrayList<Parameter<?>> parameterList)
	{
		serializeMetaInfo(writer, clientId, species, type, extension, null, parameterList);
	}
	
	
	/**
	 * A failure at any step is logged and swallowed, so the caller cannot tell from this method
	 * whether the output is complete.
	 */
	public void serializeMetaInfo(Writer writer, String clientId, String species, FileType type, String extension, String fileHash, ArrayList<Parameter<?>> parameterList)
	{
		try {
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			//open all tags and write their parameters
			serializer.startTag("http://www.wildlog.example/ns", "fileinfo");
			
			serializer.attribute("", "species", species);
			serializer.attribute("", "clientid", clientId);
			
			// The checksum attribute is added only for a non-empty hash; both null and "" omit it.
			if(fileHash != null && fileHash.length() > 0)
				serializer.attribute("", "checksum", fileHash);
			
			//add the file type
			switch(type)
			{
				// Only Image and Sound produce a type attribute; any other FileType leaves it out,
				// and a null type throws inside the switch and is caught below.
				case Image:
				{
					serializer.attribute("", "type" , "image");
				}break;
				case Sound:
				{
					serializer.attribute("", "type" , "sound");
				}break;
				default:
					break;
			}
			serializer.attribute("", "extension", extension);
			
			// Called even when two of the overloads pass a null parameter list; what that produces
			// depends on writeParameters.
			writeParameters(serializer, "http://www.wildlog.example/ns", parameterList);
			
			
			//closebasic tag
			serializer.endTag("http://www.wildlog.example/ns", "fileinfo");
			
			//close document
			serializer.endDocument();
			serializer.flush();
		}
		catch(Throwable exc)
		{
			log.severe("Failed to get xml serializer: "+exc);
		}
	}
	
}
