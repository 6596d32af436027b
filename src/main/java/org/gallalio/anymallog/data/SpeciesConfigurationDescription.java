/*
 * Plain mutable holder describing one species configuration by uid, name, locale, numeric version
 * and rating, with a getter and setter for each.
 */
package org.gallalio.anymallog.data;

public class SpeciesConfigurationDescription
{
    /**
     * The empty-string and zero defaults are always overwritten by the only constructor, so a null
     * argument is stored as null.
     */
    private String locale = "";
    private String configurationName = "";
    private String configurationUid = "";
    private double version = 0;
    private float rating = 0;


    public SpeciesConfigurationDescription(String uid, String name, String locale, double version, float rating)
    {
        this.configurationUid = uid;
        this.configurationName = name;
        this.locale = locale;
        this.version = version;
        // Rating goes through setRating, which just assigns, so it ends up the same as a direct
        // field write.
        this.setRating(rating);
    }


    public String getLocale()
    {
        return locale;
    }


    public void setLocale(String locale)
    {
        this.locale = locale;
    }


    public String getConfigurationName()
    {
        return configurationName;
    }


    public void setConfigurationName(String configurationName)
    {
        this.configurationName = configurationName;
    }


    public String getConfigurationUid()
    {
        return configurationUid;
    }


    public void setConfigurationUid(String configurationUid)
    {
        this.configurationUid = configurationUid;
    }


    public double getVersion()
    {
        return version;
    }


    public void setVersion(double version)
    {
        this.version = version;
    }


    public float getRating()
    {
        return rating;
    }


    public void setRating(float rating)
    {
        this.rating = rating;
    }

}
