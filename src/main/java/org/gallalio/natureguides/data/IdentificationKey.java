package org.gallalio.natureguides.data;

import de.soltevo.util.StringUtil;

import java.util.ArrayList;

/**
 * Plain data holder for one identification key. Every String field stays null until set, and the
 * serializer leaves null fields out, so a key read back from its own XML has the same fields null.
 */
public class IdentificationKey{
  
  private String title = null;
  private String description = null;
  private String creators = null;
  private int rating = 0;
  private String derivedFrom = null;
  private String bestQualityUri = null;
  private String iconUrl = null;
  private ArrayList<Exchange> exchanges = null; 
  
  private String audience = null;
  private String category = null;
  private String geoscope = null;
  private String recommendationGroup = null;
  private String language = null;
  
  /**
   * 0 until set. It is always serialized, so an unset key is written and read back as 0.
   */
  private long creationTime = 0; 
   
  /**
   * The serializer never writes this field, so it is not kept across a write and read.
   */
  private String localPath = null;
  private String localIconUrl = null;
  
  /**
   * @return the title
   */
  public String getTitle(){
    return title;
  }
  
  /**
   * @param title the title to set
   */
  public void setTitle(String title){
    this.title = title;
  }
  
  /**
   * @return the description
   */
  public String getDescription(){
    return description;
  }
  
  /**
   * @param description the description to set
   */
  public void setDescription(String description){
    this.description = description;
  }
  
  /**
   * @return the creators
   */
  public String getCreators(){
    return creators;
  }
  
  /**
   * @param creators the creators to set
   */
  public void setCreators(String creators){
    this.creators = creators;
  }
  
  /**
   * @return the rating
   */
  public int getRating(){
    return rating;
  }
  
  /**
   * @param rating the rating to set
   */
  public void setRating(int rating){
    this.rating = rating;
  }
  
  /**
   * @return the derivedFrom
   */
  public String getDerivedFrom(){
    return derivedFrom;
  }
  
  /**
   * @param derivedFrom the derivedFrom to set
   */
  public void setDerivedFrom(String derivedFrom){
    this.derivedFrom = derivedFrom;
  }
  
  /**
   * @return the bestQualityUri
   */
  public String getBestQualityUri(){
    return bestQualityUri;
  }
  
  /**
   * @param bestQualityUri the bestQualityUri to set
   */
  public void setBestQualityUri(String bestQualityUri){
    this.bestQualityUri = bestQualityUri;
  }

  /**
   * @return the iconUrl
   */
  public String getIconUrl(){
    return iconUrl;
  }

  /**
   * @param iconUrl the iconUrl to set
   */
  public void setIconUrl(String iconUrl){
    this.iconUrl = iconUrl;
  }

  /**
   * @return the audience
   */
  public String getAudience(){
    return audience;
  }

  /**
   * @param audience the audience to set
   */
  public void setAudience(String audience){
    this.audience = audience;
  }

  /**
   * @return the category
   */
  public String getCategory(){
    return category;
  }

  /**
   * @param category the category to set
   */
  public void setCategory(String category){
    this.category = category;
  }

  /**
   * @return the geoscope
   */
  public String getGeoscope(){
    return geoscope;
  }

  /**
   * @param geoscope the geoscope to set
   */
  public void setGeoscope(String geoscope){
    this.geoscope = geoscope;
  }

  /**
   * @return the recommendationGroup
   */
  public String getRecommendationGroup(){
    return recommendationGroup;
  }

  /**
   * @param recommendationGroup the recommendationGroup to set
   */
  public void setRecommendationGroup(String recommendationGroup){
    this.recommendationGroup = recommendationGroup;
  }

  /**
   * @return the language
   */
  public String getLanguage(){
    return language;
  }

  /**
   * @param language the language to set
   */
  public void setLanguage(String language){
    this.language = language;
  }

  /**
   * @return the creationTime
   */
  public long getCreationTime(){
    return creationTime;
  }

  /**
   * @param creationTime the creationTime to set
   */
  public void setCreationTime(long creationTime){
    this.creationTime = creationTime;
  }

  /**
   * @return the exchanges
   */
  public ArrayList<Exchange> getExchanges(){
    // Created on first access, so callers never get null. The live list is returned, and the
    // parser fills it by adding to it directly.
    if (exchanges == null){
      exchanges = new ArrayList<Exchange>();
    }
    
    return exchanges;
  }

  /**
   * @return the localPath
   */
  public String getLocalPath(){
    return localPath;
  }

  /**
   * @param localPath the localPath to set
   */
  public void setLocalPath(String localPath){
    this.localPath = localPath;
  }
  
  /**
   * @return the localIconUrl
   */
  public String getLocalIconUrl(){
    return localIconUrl;
  }
  
  /**
   * @param localIconUrl the localIconUrl to set
   */
  public void setLocalIconUrl(String localIconUrl){
    this.localIconUrl = localIconUrl;
  }
  
  public boolean equals(Object objToCompare){
    boolean result = false;
    if (objToCompare != null && objToCompare instanceof IdentificationKey){
      IdentificationKey toCompare = (IdentificationKey) objToCompare;
      int compare = 1;
      
      if (this.creationTime == toCompare.getCreationTime()){
        compare = StringUtil.compareStrings(this.getTitle(), toCompare.getTitle());
        if (compare == 0){
          compare = StringUtil.compareStrings(this.getBestQualityUri(), toCompare.getBestQualityUri());
        }
      }
      
      result = (compare == 0);
    }
    
    return result;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode(){
    // The cast keeps only the low 32 bits of the time.
    int hashCode = (int) this.creationTime;
    if (this.getTitle() != null){
      hashCode |= this.getTitle().hashCode();
    }
    if (this.getBestQualityUri() != null){
      hashCode |= this.getBestQualityUri().hashCode();
    }
    return hashCode;
  }
}
