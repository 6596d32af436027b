/*
 * Holds shared constant values: identifiers and a separator for request parameters, an upload size
 * limit, species image and count bounds, a thumbnail size, and the portal base URL from which the
 * feed URL is derived.
 */
package org.gallalio.anymallog;

/**
 * Interface with the constants for the AnymalLog application
 */
public interface AnymalLogConstants {
  
  public static final String AdditionalRequestIdentifier = "request";
  public static final String FileMetaInfoIdentifier = "filemetainfo";
  public static final String FileContentIdentifier = "filecontent";
  
  public static final String ParameterSeperator = "|";
  
  public static final String ParameterSpeciesUid = "speciesuid";
  public static final String ParameterLanguage = "language";

  /**
   * 100*1024 gives 102400 bytes.
   */
  public static final int MaximumUnregisteredUploadSize = 100*1024;
  
  public static final String ImageFormat = "png";
  
  public static final int MinimumSpeciesImageWidth = 72;
  public static final int MinimumSpeciesImageHeight = 72;
  
  public static final int MinimumSpeciesCount = 1;
  public static final int MaximumSpeciesCount = 999;
  
  public static final int MinimumDialogImageWidth = 36;
  
  public static final int ThumbnailSize = 64;
  
  public static final String GALLALIO_CONNECT_URL = "http://species-portal.example";

  // RSS feed of the portal
  public static final String GALLALIO_RSS_URL = GALLALIO_CONNECT_URL+"/weblog/feeds/";
    
}
