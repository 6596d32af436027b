package org.gallalio.anymallog.gui;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.adapter.AdapterDisplayMode;
import org.gallalio.anymallog.services.PersistenceService;

/**
 * This class handles the state of favorite species. It reacts to  the user
 * clicks on the image view and changes states. Furthermore it will also
 * persist the changed state with the specified persistence service
 *
 */
public class FavoriteSpeciesHandler implements View.OnClickListener {
	
	// persistence service
	private PersistenceService persistenceService = null;
	// message handler
	private Handler messageHandler = null;
	
	private AdapterDisplayMode adapterDisplayMode;
	
	/**
	 * Construct a favorite species handler
	 * @param persistenceService persistence service
	 * @param messageHandler message handler
	 * @param adapterDisplayMode adapter display mode
	 */
	public FavoriteSpeciesHandler(PersistenceService persistenceService,
			Handler messageHandler,
			AdapterDisplayMode adapterDisplayMode) {
		super();
		this.persistenceService = persistenceService;
		this.messageHandler = messageHandler;
		this.adapterDisplayMode = adapterDisplayMode;
	}

	/**
	 * The clicked view must be an ImageView tagged with its SpeciesInformation. An untagged view
	 * is ignored. The model and the star change only if the database update returns true, so a
	 * failed update leaves both untouched.
	 */
	@Override
	public void onClick(View v) {
		
		// The species information instance is set as tag for the image view object
		SpeciesInformation informationInstance = (SpeciesInformation) v.getTag();
		if (informationInstance != null) {
			
			// toggle the favorite state
			boolean newState = !informationInstance.isFavorite();
			// update the state in the database
			if (this.persistenceService.updateSpeciesFavoriteState(informationInstance.getSpeciesUid(), newState)) {
				// Update internal state
				informationInstance.setFavorite(newState);

				int imageResource = newState ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off;
				
				// upon success, update the image view
				ImageView favoriteView = (ImageView) v;
				favoriteView.setImageResource(imageResource);
				
				// Message AdapterUpdatedMessage is sent only in Favorite display mode.
				if (AdapterDisplayMode.Favorite == this.adapterDisplayMode) {
					// send message - updated display mode favorties
					this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterUpdatedMessage);
				}
			}
		}
	}
}
