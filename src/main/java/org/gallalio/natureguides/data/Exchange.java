package org.gallalio.natureguides.data;

/**
 * One exchange file of an identification key: its number N from the Exchange_N tags, format, file size and URI.
 */
public class Exchange{
  
  private int index = 0;
  private String format = null;
  private String filesize = null;
  private String uri = null;
  
  public Exchange(int index){
    this.index = index;
  }
  
  public int getIndex(){
    return index;
  }
  
  public String getFormat(){
    return format;
  }
  
  public void setFormat(String format){
    this.format = format;
  }
  
  /**
   * The size as the key list writes it, shown as is.
   */
  public String getFilesize(){
    return filesize;
  }
  
  public void setFilesize(String filesize){
    this.filesize = filesize;
  }
  
  public String getUri(){
    return uri;
  }
  
  public void setUri(String uri){
    this.uri = uri;
  }
}
