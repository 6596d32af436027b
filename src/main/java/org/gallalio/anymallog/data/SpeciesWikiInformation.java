/*
 * Holds a species' uid, common name, scientific name and Wikipedia URL as given to the
 * constructor, with plain getters and setters for each.
 */
package org.gallalio.anymallog.data;

public class SpeciesWikiInformation
{
    private String speciesUid = null;
    private String speciesName = null;
    private String speciesScientificName = null;
    
    /**
     * Like the other fields it starts null; the constructor assigns every field without checks, so
     * nulls passed in are kept.
     */
    private String wikipediaUrl = null;


    public SpeciesWikiInformation(String speciesUid, String speciesName, String speciesScientificName, String wikipediaUrl)
    {
        this.speciesUid = speciesUid;
        this.speciesName = speciesName;
        this.speciesScientificName = speciesScientificName;
        this.wikipediaUrl = wikipediaUrl;
    }


    public String getSpeciesUid()
    {
        return speciesUid;
    }


    public void setSpeciesUid(String speciesUid)
    {
        this.speciesUid = speciesUid;
    }


    public String getSpeciesName()
    {
        return speciesName;
    }


    public void setSpeciesName(String speciesName)
    {
        this.speciesName = speciesName;
    }


    public String getSpeciesScientificName()
    {
        return speciesScientificName;
    }


    public void setSpeciesScientificName(String speciesScientificName)
    {
        this.speciesScientificName = speciesScientificName;
    }


    public String getWikipediaUrl()
    {
        return wikipediaUrl;
    }


    public void setWikipediaUrl(String wikipediaUrl)
    {
        this.wikipediaUrl = wikipediaUrl;
    }


}
