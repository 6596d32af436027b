/*
 * Holds the element and attribute names of the nature-guide XML as shared constants; the parser
 * and the serializer both implement this interface, so each refers to these names unqualified and
 * reads back exactly the element names the other writes.
 */
package org.gallalio.natureguides.xml;

public interface OpenNatureguidesXmlDefinitions{
  
  public static final String ON_NAMESPACE = "";
  public static final String ENCODING_UTF8 = "UTF-8";
  
  public static final String ATTRIBUTE_NAMESPACE = "namespace";
  public static final String ATTRIBUTE_NAME = "name";
  
  public static final String ATTRIBUTE_TIMESTAMP = "timestamp";
  public static final String ATTRIBUTE_BASE_URL = "BaseURL";
  public static final String ATTRIBUTE_MEDIA_URL = "MediaURL";
  public static final String ATTRIBUTE_SCRIPT_URL = "ScriptURL";
  
  /**
   * Of these four container elements the parser reacts only to Template, which starts a new
   * identification key; the other three are matched but change nothing.
   */
  public static final String TAG_MEDIAWIKI_INDEXER = "MediawikiTemplateIndexer";
  public static final String TAG_WIKI = "Wiki";
  public static final String TAG_PAGE = "Page";
  public static final String TAG_TEMPLATE = "Template";
  
  public static final String TAG_TITLE = "Title";
  public static final String TAG_DESCRIPTION = "Description";
  public static final String TAG_CREATORS = "Creators";
  public static final String TAG_RATING = "Rating";
  public static final String TAG_DERIVED_FROM = "Derived_From";
  public static final String TAG_BEST_QUALITY_URI = "Best_Quality_URI";
  public static final String TAG_ICON_URL = "IconURL";
  public static final String TAG_LOCAL_ICON_URL = "LocalIconURL";
  
  public static final String TAG_AUDIENCE = "Audience";
  public static final String TAG_CATEGORY = "Category";
  /**
   * Geoscope is carried in an element with this name, both when parsing and when serializing.
   */
  public static final String TAG_GEOSCOPE = "Deutschland";
  public static final String TAG_RECOMMENDATION_GROUP = "Recommendation_Group";
  public static final String TAG_LANGUAGE = "Language";
  public static final String TAG_CREATION_TIME = "Creation_Time";
  
  public static final String ATTRIBUTE_modified = "modified";
  
}
