/*
 * Turns a stream of XML into a list of IdentificationKey objects, one per Template element. The
 * base parser drives the callbacks: processStartElement opens a new key when a Template starts,
 * processText copies each child element's text into the matching field of that key, and
 * processEndElement files the finished key into the result list. Numbered exchange elements are
 * gathered per template in indexToExchange and are attached to the key only when its Template
 * closes. Results accumulate across parse calls until reset is called.
 */
package org.gallalio.natureguides.xml;

import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gallalio.anymallog.xml.AbstractXmlParser;
import org.gallalio.natureguides.data.Exchange;
import org.gallalio.natureguides.data.IdentificationKey;
import org.xmlpull.v1.XmlPullParser;

public class OpenNatureguidesXmlParser extends AbstractXmlParser implements OpenNatureguidesXmlDefinitions{
  
  private static final String TAG_EXCHANGE_URI_PATTERN = "Exchange_(\\d+)_URI";
  private Pattern exchangeUriPattern = Pattern.compile(TAG_EXCHANGE_URI_PATTERN);
  private static final String TAG_EXCHANGE_FORMAT_PATTERN = "Exchange_(\\d+)_Format";
  private Pattern exchangeFormatPattern = Pattern.compile(TAG_EXCHANGE_FORMAT_PATTERN);
  private static final String TAG_FILESIZE_PATTERN = "File_(\\d+)_Size";
  private Pattern fileisizePattern = Pattern.compile(TAG_FILESIZE_PATTERN);
  
  /**
   * Maps the number taken from an exchange or file-size tag to the Exchange it fills, so the URI,
   * format and size with one number land in one object; it is emptied at each Template end so
   * numbers never carry over into the next key.
   */
  private HashMap<Integer, Exchange> indexToExchange = new HashMap<Integer, Exchange>();
  
  private IdentificationKey currentGuide = null;
  
  private ArrayList<IdentificationKey> natureGuides = new ArrayList<IdentificationKey>();
  
  public OpenNatureguidesXmlParser(){
  }
  
  @Override
  public void parse(Reader input){
    super.parse(input);
  }
  
  /**
   * Empties only the result list; because getResult hands out that same list object, a list
   * obtained earlier is emptied as well.
   */
  public void reset(){
    this.natureGuides.clear();
  }
  
  public ArrayList<IdentificationKey> getResult(){
    return this.natureGuides;
  }
  
  
  @Override
  protected void processStartElement(XmlPullParser parser){
    super.processStartElement(parser);
    if (TAG_MEDIAWIKI_INDEXER.equals(currentStartTag)){
      if (parser.getAttributeCount() > 0){
      }
    }else if (TAG_WIKI.equals(currentStartTag)){
      if (parser.getAttributeCount() > 0){
      }
    }else if (TAG_PAGE.equals(currentStartTag)){
      if (parser.getAttributeCount() > 0){
      }
    }else if (TAG_TEMPLATE.equals(currentStartTag)){
      if (parser.getAttributeCount() > 0){
      }
      // Every field set in processText goes into this object, so text elements are expected to
      // appear inside a Template.
      currentGuide = new IdentificationKey();
    }
  }
  

  @Override
  protected void processText(XmlPullParser parser) throws ParseException{
    if (TAG_TITLE.equals(currentStartTag)){
      currentGuide.setTitle(parser.getText());
    }else if (TAG_DESCRIPTION.equals(currentStartTag)){
      currentGuide.setDescription(parser.getText());
    }else if (TAG_CREATORS.equals(currentStartTag)){
      currentGuide.setCreators(parser.getText());
    }else if (TAG_RATING.equals(currentStartTag)){
      // Non-numeric rating text makes Integer.parseInt throw NumberFormatException, which ends the
      // parse; the same holds for Creation_Time below.
      int rating = Integer.parseInt(parser.getText());
      currentGuide.setRating(rating);
    }else if (TAG_DERIVED_FROM.equals(currentStartTag)){
      currentGuide.setDerivedFrom(parser.getText());
    }else if (TAG_BEST_QUALITY_URI.equals(currentStartTag)){
      currentGuide.setBestQualityUri(parser.getText());
    }else if (TAG_ICON_URL.equals(currentStartTag)){
      currentGuide.setIconUrl(parser.getText());
    }else if (TAG_LOCAL_ICON_URL.equals(currentStartTag)){
      currentGuide.setLocalIconUrl(parser.getText());
    }else if (TAG_AUDIENCE.equals(currentStartTag)){
      currentGuide.setAudience(parser.getText());
    }else if (TAG_CATEGORY.equals(currentStartTag)){
      currentGuide.setCategory(parser.getText());
    }else if (TAG_GEOSCOPE.equals(currentStartTag)){
      currentGuide.setGeoscope(parser.getText());
    }else if (TAG_RECOMMENDATION_GROUP.equals(currentStartTag)){
      currentGuide.setRecommendationGroup(parser.getText());
    }else if (TAG_LANGUAGE.equals(currentStartTag)){
      currentGuide.setLanguage(parser.getText());
    }else if (TAG_CREATION_TIME.equals(currentStartTag)){
      long creationTime = Long.parseLong(parser.getText());
      currentGuide.setCreationTime(creationTime);
    }else if (currentStartTag != null){
      if (Pattern.matches(TAG_EXCHANGE_FORMAT_PATTERN, currentStartTag)){
        Matcher matcher = this.exchangeFormatPattern.matcher(currentStartTag);
        Exchange exchangeFormat = parseExchangeTag(matcher);
        if (exchangeFormat != null){
          exchangeFormat.setFormat(parser.getText());
        }
      }else if (Pattern.matches(TAG_EXCHANGE_URI_PATTERN, currentStartTag)){
        Matcher matcher = this.exchangeUriPattern.matcher(currentStartTag);
        Exchange exchangeUri = parseExchangeTag(matcher);
        if (exchangeUri != null){
          exchangeUri.setUri(parser.getText());
        }
      }else if (Pattern.matches(TAG_FILESIZE_PATTERN, currentStartTag)){
        Matcher matcher = this.fileisizePattern.matcher(currentStartTag);
        Exchange exchangeFilesize = parseExchangeTag(matcher);
        if (exchangeFilesize != null){
          exchangeFilesize.setFilesize(parser.getText());
        }
      }
    }
      
  }
  
  /**
   * Returns the Exchange for the number in the tag, creating and registering it the first time
   * that number appears; for example Exchange_2_URI and a later File_2_Size both yield the
   * Exchange built with index 2. Returns null when the matcher does not match.
   */
  private Exchange parseExchangeTag(Matcher matcher){
    Exchange exchangeObject = null;
    if (matcher.matches() && matcher.groupCount() == 1){
      Integer index = Integer.valueOf(matcher.group(1));
      exchangeObject = indexToExchange.get(index);
      if (exchangeObject == null){
        exchangeObject = new Exchange(index);
        indexToExchange.put(index, exchangeObject);
      }
    }
    return exchangeObject;
  }
  
  @Override
  protected void processEndElement(XmlPullParser parser){
    super.processEndElement(parser);
    if (TAG_TEMPLATE.equals(currentEndTag)){
      // Exchanges are added in the HashMap's iteration order, which is not guaranteed to follow
      // their numbers.
      currentGuide.getExchanges().addAll(this.indexToExchange.values());
      natureGuides.add(currentGuide);
      indexToExchange.clear();
      currentGuide = null;
    }
  }

}
