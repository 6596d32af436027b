/*
 * Writes a single IdentificationKey as a UTF-8 XML document whose root is a Template element
 * holding one child element per field. Every value goes through writeTag, which leaves out any
 * element whose value is null, so only rating and creation time are always present. Exchanges are
 * written as numbered triples that the parser groups back together by number. Any failure is
 * logged and rethrown as an IOException, and the output stream is handed to FileUtil.close whether
 * writing succeeds or not.
 */
package org.gallalio.natureguides.xml;

import de.soltevo.util.FileUtil;
import de.soltevo.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.gallalio.natureguides.data.Exchange;
import org.gallalio.natureguides.data.IdentificationKey;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class OpenNatureguidesXmlSerializer implements OpenNatureguidesXmlDefinitions{
  
  private static final String TAG_EXCHANGE_URI_PATTERN = "Exchange_%d_URI";
  private static final String TAG_EXCHANGE_FORMAT_PATTERN = "Exchange_%d_Format";
  /**
   * Printf forms of the tag names the parser recognises by regular expression; %d takes the
   * exchange's 1-based position.
   */
  private static final String TAG_FILESIZE_PATTERN = "File_%d_Size";
  
  private static Logger log = Logger.getLogger(OpenNatureguidesXmlSerializer.class.getName());
  
  /**
   * @throws IOException if the document could not be written whole.
   */
  public void serializeIdentificatioKey(IdentificationKey toSerialize, OutputStream output) throws IOException{
    
    OutputStreamWriter writer = null;
    try{
      writer = new OutputStreamWriter(output, StringUtil.UTF8Charset);
      
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      
      XmlSerializer xmlSerializer = factory.newSerializer();
      xmlSerializer.setOutput(writer);
      xmlSerializer.startDocument(ENCODING_UTF8, Boolean.TRUE);
      
      xmlSerializer.startTag(ON_NAMESPACE, TAG_TEMPLATE);
      
      writeTag(xmlSerializer, ON_NAMESPACE, TAG_TITLE, toSerialize.getTitle());
      writeTag(xmlSerializer, ON_NAMESPACE, TAG_DESCRIPTION, toSerialize.getDescription());
      writeTag(xmlSerializer, ON_NAMESPACE, TAG_CREATORS, toSerialize.getCreators());
      writeTag(xmlSerializer, ON_NAMESPACE, TAG_RATING, Integer.toString(toSerialize.getRating()));
      writeTag(xmlSerializer, ON_NAMESPACE, TAG_DERIVED_FROM, toSerialize.getDerivedFrom());
      writeTag(xmlSerializer, ON_NAMESPACE, TAG_BEST_QUALITY_URI, toSerialize.getBestQualityUri());
      ArrayList<Exchange> exchanges = toSerialize.getExchanges();
      // Numbers come from list position, not from the index each Exchange was built with: the
      // third exchange in the list is written as Exchange_3_URI, Exchange_3_Format and
      // File_3_Size.
      int xmlIndex = 1;
      for (Exchange exchange : exchanges){
        writeTag(xmlSerializer, ON_NAMESPACE, String.format(TAG_EXCHANGE_URI_PATTERN, xmlIndex), exchange.getUri());
        writeTag(xmlSerializer, ON_NAMESPACE, String.format(TAG_EXCHANGE_FORMAT_PATTERN, xmlIndex), exchange.getFormat());
        writeTag(xmlSerializer, ON_NAMESPACE, String.format(TAG_FILESIZE_PATTERN, xmlIndex), exchange.getFilesize());
        xmlIndex++;
      }
      writeTag(xmlSerializer, ON_NAMESPACE, TAG_ICON_URL, toSerialize.getIconUrl());
      if (toSerialize.getLocalIconUrl() != null){
        writeTag(xmlSerializer, ON_NAMESPACE, TAG_LOCAL_ICON_URL, toSerialize.getLocalIconUrl());
      }
      
      writeTag(xmlSerializer, ON_NAMESPACE, TAG_AUDIENCE, toSerialize.getAudience());
      writeTag(xmlSerializer, ON_NAMESPACE, TAG_CATEGORY, toSerialize.getCategory());
      writeTag(xmlSerializer, ON_NAMESPACE, TAG_GEOSCOPE, toSerialize.getGeoscope());
      writeTag(xmlSerializer, ON_NAMESPACE, TAG_RECOMMENDATION_GROUP, toSerialize.getRecommendationGroup());
      writeTag(xmlSerializer, ON_NAMESPACE, TAG_LANGUAGE, toSerialize.getLanguage());
      writeTag(xmlSerializer, ON_NAMESPACE, TAG_CREATION_TIME, Long.toString(toSerialize.getCreationTime()));
      
      
      xmlSerializer.endTag(ON_NAMESPACE, TAG_TEMPLATE);
      
      xmlSerializer.endDocument();
      xmlSerializer.flush();
      // Pushes characters still buffered in the OutputStreamWriter's encoder into output before
      // the finally block passes output on.
      writer.flush();
    }catch (Throwable error){
      log.severe("Failed to get xml serializer: " +error);
      throw new IOException("Failed to serialize the identification key", error);
    }finally{
      FileUtil.close(output);
    }
    
  }
  
  private void writeTag(XmlSerializer xmlSerializer, String namespace, String tag, String value)
    throws IllegalArgumentException, IllegalStateException, IOException{
    // A null value writes nothing at all rather than an empty element, so on parsing that field
    // stays at its default.
    if (value != null){
      xmlSerializer.startTag(namespace, tag);
      xmlSerializer.text(value);
      xmlSerializer.endTag(namespace, tag);
    }
  }
}
