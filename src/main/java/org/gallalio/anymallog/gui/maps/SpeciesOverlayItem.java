package org.gallalio.anymallog.gui.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashSet;

import org.gallalio.anymallog.data.SpeciesInformation;

/**
 * Map item that groups several species infos at one point. The set drops infos that are equal.
 */
public class SpeciesOverlayItem extends OverlayItem
{
	private HashSet<SpeciesInformation> information = new HashSet<SpeciesInformation>();

	/**
	 * The given set is copied, so later changes to it do not reach the item.
	 */
	public SpeciesOverlayItem(GeoPoint point, HashSet<SpeciesInformation> information, Drawable marker) 
	{
		// We need initialize the current item differently, since we do not exactly know, what 
		// species name we should show
		super(point, "", "");
		super.setMarker(marker);
		
		// Set the item information
		this.information.addAll(information);
	}
	
	public SpeciesOverlayItem(GeoPoint point, SpeciesInformation information, Drawable marker) 
	{
		super(point, information.getDisplayedName(), information.getSpeciesAlternativeName());
		super.setMarker(marker);
		
		// Set the item information
		this.information.add(information);
	}
	
	public ArrayList<SpeciesInformation> getItemInformation()
	{
		// Returns a copy in HashSet order, so callers cannot change the item's set.
		return new ArrayList<SpeciesInformation>(this.information);
	}

	public void addItemInformation(SpeciesInformation info) 
	{
		this.information.add(info);
	}
}
