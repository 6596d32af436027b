/*
 * Builds a list of DetailedSighting objects while the inherited SightingParser walks the XML. For
 * each detailedsighting element it collects species texts, picture attributes and a Base64-decoded
 * picture into per-sighting fields. When the element closes it combines those fields with the base
 * parser's position, date, species, number and certainty values into a result object. It then
 * reports progress and clears the per-sighting fields. The result list lives for the whole parser
 * instance and is never cleared, so repeated parses append to it.
 */
package org.gallalio.anymallog.xml;

import de.soltevo.util.Base64;
import de.soltevo.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.gallalio.anymallog.data.DetailedSighting;
import org.gallalio.anymallog.data.PictureInformation;
import org.xmlpull.v1.XmlPullParser;

public class DetailedSightingParser extends SightingParser {

	
	private static Logger log = Logger.getLogger(DetailedSightingParser.class.getName());
	
	private String tempFilePath = null;
	
	/**
	 * Per-sighting text values filled by processText and cleared by resetParser; they remain null
	 * when their element is absent.
	 */
	private String speciesName = null;
	private String speciesAlternativeName = null;
	private String speciesNuid = null;
	private String currentSpeciesWikipediaLink = null;
	
	
	private String picturePath = null;
	
	/**
	 * Taken from the attributes of the picture start tag; any attribute that is missing stays
	 * null.
	 */
	private String pictureAuthor = null;
	private String pictureAuthorLink = null;
	private String pictureSourceUrl = null;
	private String pictureLicense = null;
	private String pictureLicenseLink = null;
	
	
	//attributes for decoding the picture
	private byte[] decodedPicture = null;
	
	
	private static final String PictureExtension = ".png";
	
	/**
	 * Created once in the constructor and only appended to, so it holds the sightings from every
	 * parse this instance has run.
	 */
	private ArrayList<DetailedSighting> sightings = null;

	
	public DetailedSightingParser()
	{
		this.sightings = new ArrayList<DetailedSighting>();
	}
	
	
	/**
	 * Writes the counter inherited from SightingParser; this parser only increments
	 * parsedSightings and never reads the total.
	 */
	public void setNumberOfSightings(int numberOfSightings)
	{
		this.numberOfSightings = numberOfSightings;
	}
	
	
	/**
	 * The per-sighting fields are cleared first so that values left by an unfinished earlier run
	 * cannot leak into the first sighting; the result list is kept.
	 */
	@Override
	protected void parseFromParser(XmlPullParser xmlParser)
	{
		//may be called several times with several parsers
		resetParser();
		super.parseFromParser(xmlParser);
	}
	
	
	/**
	 * Returns the live list rather than a copy, so later parses on this instance keep growing what
	 * the caller holds.
	 */
	public ArrayList<DetailedSighting> getDetailedResult()
	{
		
		return this.sightings;
	}
	
	
	/**
	 * Both paths are canonicalised so that ".." segments cannot escape the folder. The base always
	 * gets a trailing separator, so a folder "/tmp/a" does not accept "/tmp/ab/x.png" but does
	 * accept "/tmp/a/x.png". The folder itself returns false, and so does any IOException.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch(IOException ioexc)
		{
			return false;
		}
	}
	
	
	/**
	 * Resets only this class's fields; the inherited sighting fields and the accumulated result
	 * list are left untouched.
	 */
	private void resetParser()
	{
		//reset all sighting based fields
		this.speciesName = null;
		this.speciesAlternativeName = null;
		this.speciesNuid = null;
		this.currentSpeciesWikipediaLink = null;
		
		this.picturePath = null;
		
		this.pictureAuthor = null;
		this.pictureAuthorLink = null;
		this.pictureSourceUrl = null;
		this.pictureLicense = null;
		this.pictureLicenseLink = null;
		
		this.decodedPicture = null;
	}


	
	@Override
	protected void processStartElement(XmlPullParser parser)
	{
		// The superclass handles the element first, and the check then compares currentStartTag
		// against "picture".
		super.processStartElement(parser);
		if("picture".equals(currentStartTag))
		{
			// The attributes are read only when the tag has at least one; otherwise the values
			// from resetParser, which are null, remain.
			if(parser.getAttributeCount() > 0)
			{
				this.pictureAuthor = parser.getAttributeValue("", "author");
				this.pictureAuthorLink = parser.getAttributeValue("", "authorlink");
				this.pictureSourceUrl = parser.getAttributeValue("", "sourceurl");
				this.pictureLicense = parser.getAttributeValue("", "license");
				this.pictureLicenseLink = parser.getAttributeValue("", "licenselink");
			}
		}
	}
	
	//this is called at the end of an element
	@Override
	protected void processEndElement(XmlPullParser parser)
	{
		super.processEndElement(parser);
		if("detailedsighting".equals(currentEndTag))
		{
			//find the foto path
			if(tempFilePath != null && decodedPicture != null)
			{
				//the default image
				String pathToPicture = tempFilePath + File.separator + this.species + PictureExtension;
				if(isInsideFolder(new File(tempFilePath + File.separator), new File(pathToPicture)))
				{
					FileUtil.saveFileContent(pathToPicture, decodedPicture, false);
				}
				else
				{
					log.warning("Picture path is outside of the temp folder: "+pathToPicture);
				}
			}
			else if(this.picturePath != null)
			{
				//TODO find out how to get the pciture for the species
				
				//use the picturePath to find any picture to the species
				File picture = new File(this.picturePath + File.separator + this.species + DetailedSightingParser.PictureExtension);
				if(picture.exists())
				{
					picture.getAbsolutePath();
				}
			}
			//add the sighting to the result list
			DetailedSighting currentSighting = new DetailedSighting(
					super.longitude,
					super.latitude,
					super.accuracy,
					super.date,
					super.species,
					speciesName,
					speciesAlternativeName, 
					speciesNuid,
					super.number,
					super.certainty);			
			// The object built just above combines inherited base fields (position, date, species,
			// number, certainty) with this parser's species name, alternative name and nuid.
			currentSighting.setWikipediaUrl(this.currentSpeciesWikipediaLink);
			
			currentSighting.setLatitude(super.latitude);
			currentSighting.setLongitude(super.longitude);
			currentSighting.setPositionAccuracy(super.accuracy);
			
			
			//PictureInformation
			PictureInformation pictureInformation = new PictureInformation(
					this.pictureSourceUrl, 
					this.pictureAuthor, 
					this.pictureAuthorLink, 
					this.pictureLicense, 
					this.pictureLicenseLink);
			// A PictureInformation is attached to every sighting, even without a picture tag; in
			// that case all five of its values are null.
			currentSighting.setPictureInformation(pictureInformation);
			
			this.sightings.add(currentSighting);
			
			// The counter rises only after the sighting is in the list, so the progress event
			// below already includes it.
			this.parsedSightings++;
			
			fireProgress();
			
			//clear the per-sighting fields before the next detailedsighting
			resetParser();
		}
	}
	
	
	@Override
	protected void processText(XmlPullParser parser) throws ParseException
	{
		//set the fields for the species belonging objects if its set
		if("speciesname".equals(currentStartTag))
		{
			speciesName = parser.getText();
		}
		else if("speciesalternativename".equals(currentStartTag))
		{
			speciesAlternativeName = parser.getText();
		}
		else if("speciesnuid".equals(currentStartTag))
		{
			speciesNuid = parser.getText();
		}
		else if("wikipedialink".equals(currentStartTag))
		{
			currentSpeciesWikipediaLink = parser.getText();
		}
		else if("picture".equals(currentStartTag))
		{
			try
			{
				// If decoding throws, decodedPicture keeps its previous value, which is null after
				// a reset, and parsing carries on.
				decodedPicture = Base64.decode(parser.getText());
			}
			catch(IOException ioexc)
			{
				log.severe("Failed to parse the picture properly: "+ioexc);
			}
			//for now we just decode - the picture is written to disk
			//when the sighting element ends
		}
		else
		{
			super.processText(parser);
		}
	}
	
	
}
