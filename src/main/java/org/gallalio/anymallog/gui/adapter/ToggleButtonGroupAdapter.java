/*
 * Shows species as picture rows tied to a shared RowToggleGroup, using base class fields for the
 * context, handlers and caches. Species rows are built as SpeciesPictureRow views or refreshed in
 * place, while positions without an item fall back to the base class rows. The toggle group holds
 * the checked id, which this adapter reads and sets and also uses to forbid hiding the checked
 * species.
 */
package org.gallalio.anymallog.gui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.FavoriteSpeciesHandler;
import org.gallalio.anymallog.gui.QuickLogHandler;
import org.gallalio.anymallog.gui.RowToggleGroup;
import org.gallalio.anymallog.gui.SpeciesPictureRow;
import org.gallalio.anymallog.services.PersistenceService;

public class ToggleButtonGroupAdapter extends SpeciesInformationAdapterBase {
	
	private RowToggleGroup toggleGroup = null;
	
	public ToggleButtonGroupAdapter(Context context, RowToggleGroup toggleGroup,
			AnymalLogConfigurationService configurationService,
			PersistenceService persistenceService) {
		super(context, configurationService, persistenceService);
		
		this.toggleGroup = toggleGroup;
	}
	
	@Override
	public boolean isChangeStateAllowed(int speciesKey, boolean isDisplayed) {
		// Only hiding (isDisplayed false) the species whose key equals the group's checked id is
		// refused. Showing it, or changing any other species, is allowed. Example: checked id 7,
		// speciesKey 7 and isDisplayed false give false.
		boolean isAllowed = true;
		
		if (!isDisplayed && speciesKey == toggleGroup.getCheckedId()) {
			isAllowed = false;
		}
		
		return isAllowed;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		
		// The spacer and switch rows after the species are the base class's rows.
		if (getItem(position) == null) {
			return super.getView(position, convertView, parent);
		}
		
		SpeciesInformation info = super.getEntry(position);
		
		// Rows that are not SpeciesPictureRow views are not reused. Both handlers are created
		// lazily and then shared by all rows.
		if (convertView == null || !(convertView instanceof SpeciesPictureRow)) {
			if (quickLogHandler == null) {
				quickLogHandler = new QuickLogHandler(context, activityMessageHandler);
			}
			
			if (favoriteHandler == null) {
				favoriteHandler = new FavoriteSpeciesHandler(persistenceService, messageHandler, displayMode);
			}
			
			rowView = new SpeciesPictureRow(context, toggleGroup, configurationService, info, imageCache, wikipediaAvailabilityCache, quickLogHandler, favoriteHandler);
		} else {
			SpeciesPictureRow speciesPictureRow = (SpeciesPictureRow) convertView;
			// A recycled row is rebound to the new species instead of being rebuilt.
			speciesPictureRow.update(toggleGroup, info);
			
			rowView = convertView;
		}
		
		return rowView;
	}
	
	/**
	 * Gets the id of the checked button.
	 * @return the id of the checked button.
	 */
	public int getCheckedButtonId() {
		return toggleGroup.getCheckedId();
	}
	
	/**
	 * Sets the checked button of this adapter.
	 * @param id The id of the button to check.
	 */
	public void setCheckedButton(int id) {
		toggleGroup.check(id);
	}
}
