/*
 * Serializable record of one species as shown to a user: identifiers, localized and alternative
 * names, an optional user-chosen name, visibility and favorite flags, a picture path, a Wikipedia
 * URL, the last sighting date and a set of positions. The constructors chain, each adding fields
 * to the one before, so every path runs the six-argument constructor first. getDisplayedName picks
 * the custom name over the species name. getPositions creates the position set on first use and
 * hands out the live set, so callers add positions through it.
 */
package org.gallalio.anymallog.data;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.HashSet;

public class SpeciesInformation implements Serializable, GenericLocalizedSpecies, SpeciesWithPicture
{
    /**
     * A fixed serialVersionUID keeps deserialization from failing on a recomputed default ID after
     * compatible changes to the class.
     */
    private static final long serialVersionUID = 313467251913521600L;
 
    private int id = 0;
    
    private String speciesUid = null;
    private String speciesNuid = null;
    private String speciesCustomName = null;
    private boolean isVisible = true;

    /**
     * Stays null until getPositions or the eleven-argument constructor creates it, so read it
     * through getPositions rather than directly.
     */
    private HashSet<Position> positions = null;
    private GregorianCalendar lastSightingDate = null;
    /**
     * Protected so subclasses can assign these directly; the two names have no setters here.
     */
    protected String speciesName = null;
    protected String speciesAlternativeName = null;
    protected String pathToPicture = null;
    private PictureInformation pictureInformation = null;

    private String wikipediaUrl = null;
    private boolean isFavorite = false;

    
    /**
     * Base constructor; fields it doesn't set keep their defaults: visible, not favorite, and no
     * custom name, picture path, URL or positions.
     */
    public SpeciesInformation(int Id, String speciesUid, String speciesNuid, String SpeciesName, String SpeciesAlternativeName, GregorianCalendar lastSightingDate)
    {
    	this.id = Id;
        this.speciesUid = speciesUid;
        this.speciesNuid = speciesNuid;
        this.speciesName = SpeciesName;
        this.speciesAlternativeName = SpeciesAlternativeName;
        this.lastSightingDate = lastSightingDate;
    }
    
    
    /**
     * Adds the picture path and Wikipedia URL on top of the base constructor.
     */
    public SpeciesInformation(int Id, String speciesUid, String speciesNuid, String SpeciesName, String SpeciesAlternativeName, GregorianCalendar lastSightingDate, String pathToPicture, String wikipediaUrl)
    {
    	this(Id, speciesUid, speciesNuid, SpeciesName, SpeciesAlternativeName, lastSightingDate);
        this.pathToPicture = pathToPicture;
        this.wikipediaUrl = wikipediaUrl;
    }


    public SpeciesInformation(int Id, String speciesUid, String speciesNuid, String SpeciesName, String SpeciesAlternativeName, GregorianCalendar lastSightingDate, String pathToPicture, String wikipediaUrl, String speciesCustomName, boolean isVisible)
    {
        // Chains to the eight-argument constructor and then adds the custom name and visibility.
        this(Id, speciesUid, speciesNuid, SpeciesName, SpeciesAlternativeName, lastSightingDate, pathToPicture, wikipediaUrl);
        this.setSpeciesCustomName(speciesCustomName);
        this.isVisible = isVisible;
    }


    public SpeciesInformation(int Id, String speciesUid, String speciesNuid, String SpeciesName, String SpeciesAlternativeName, GregorianCalendar lastSightingDate, String pathToPicture, String wikipediaUrl, String speciesCustomName, boolean isVisible, Position gpsPosition)
    {
        // Same as the ten-argument constructor, except that it also creates the position set.
        this(Id, speciesUid, speciesNuid, SpeciesName, SpeciesAlternativeName, lastSightingDate, pathToPicture, wikipediaUrl);
        this.setSpeciesCustomName(speciesCustomName);
        this.isVisible = isVisible;
        this.positions = new HashSet<Position>();
        // The set starts with exactly this one element; a null gpsPosition is stored as a null
        // element, which HashSet allows.
        this.positions.add(gpsPosition);
    }


    public int getId()
    {
        return id;
    }


    public void setId(int id)
    {
        this.id = id;
    }
    

    @Override
    public String getSpeciesUid()
    {
        return speciesUid;
    }


    @Override
    public String getSpeciesNuid()
    {
        return speciesNuid;
    }


    @Override
    public String getSpeciesName()
    {
        return speciesName;
    }


    @Override
    public String getSpeciesAlternativeName()
    {
        return speciesAlternativeName;
    }


    public void setSpeciesCustomName(String speciesCustomName)
    {
        this.speciesCustomName = speciesCustomName;
    }


    public String getSpeciesCustomName()
    {
        return speciesCustomName;
    }


    /**
     * Falls back only when the custom name is null or empty, so a custom name of " " is still
     * used; for custom name "" and species name "Robin" the result is "Robin". The result is null
     * when both are absent.
     */
    public String getDisplayedName()
    {
        String displayedName = speciesCustomName;
        if(displayedName == null || displayedName.length() == 0)
        {
            displayedName = speciesName;
        }
        return displayedName;
    }


    public boolean isVisible()
    {
        return isVisible;
    }


    public void setVisible(boolean isVisible)
    {
        this.isVisible = isVisible;
    }  

    
    public void setPathToPicture(String PathToPicture)
    {
        this.pathToPicture = PathToPicture;
    }
    

    public String getPathToPicture()
    {
    	return pathToPicture;
    }


    public HashSet<Position> getPositions()
    {
        // Lazy creation means an instance never returns null here; repeated calls return the same
        // set object.
        if(this.positions == null)
            this.positions = new HashSet<Position>();
        return positions;
    }


    public GregorianCalendar getLastSightingDate()
    {
        return lastSightingDate;
    }


    public void setLastSightingDate(GregorianCalendar lastSightingDate)
    {
        this.lastSightingDate = lastSightingDate;
    }
    

    public void setPictureInformation(PictureInformation pictureInformation)
    {
        this.pictureInformation = pictureInformation;
    }


    @Override
    public PictureInformation getPictureInformation()
    {
        return pictureInformation;
    }


    public void setWikipediaUrl(String wikipediaUrl)
    {
        this.wikipediaUrl = wikipediaUrl;
    }


    @Override
    public String getWikipediaUrl()
    {
        return wikipediaUrl;
    }


    public boolean isFavorite()
    {
        return isFavorite;
    }


    public void setFavorite(boolean isFavorite)
    {
        this.isFavorite = isFavorite;
    }


    /**
     * Returns the same field as getPathToPicture; pictureInformation is not consulted.
     */
    @Override
    public String getPrefferedPathToPicture()
    {
        return pathToPicture;
    }
}
