package org.gallalio.anymallog.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.gui.adapter.LocalWikipediaLinkAvailableCache;
import org.gallalio.anymallog.util.WikipediaLink;

/**
 * This generic view inherits from the id view and provides it a wiki link
 * holding capability. It handles the wiki link click and the actual display
 * of the wikipedia page.
 * 
 * @param <T> elements type
 */
public class GenericWikiLinkView<T> extends GenericIdView<T> {

	/**
	 * Shared by all instances, loaded once through the application context, and reused for every
	 * row.
	 */
	private static Drawable defaultWikiImage = null;
	private static Drawable availableWikiImage = null;
	
	// wiki link instance
	private WikipediaLink wikiLinkHandler = null;
	// image view
	private ImageView wikiView = null;
	
	// wikipedia link cache
	private LocalWikipediaLinkAvailableCache localWikiCache = null;
	// real wiki display state
	private boolean isLocalWikiSiteAvailable = false;
	
	/**
	 * The layout must contain an ImageView with id imageViewWikipedia.
	 */
	public GenericWikiLinkView(Context context, AttributeSet attrs, int layoutResource) {
		super(context, attrs, layoutResource);

		this.localWikiCache = LocalWikipediaLinkAvailableCache.getInstance();
		
		this.wikiView = (ImageView) this.findViewById(R.id.imageViewWikipedia);
		this.wikiView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Clicks before the first updateWikiLinkHandler call do nothing.
				if (wikiLinkHandler != null) {
					wikiLinkHandler.onClick(GenericWikiLinkView.this);
				}
			}
		});
		
		if (defaultWikiImage == null) {
			defaultWikiImage = context.getApplicationContext().getResources().getDrawable(R.drawable.small_wikipedia);
		}
		
		if (availableWikiImage == null) {
			availableWikiImage = context.getApplicationContext().getResources().getDrawable(R.drawable.small_wikigreen);
		}
	}

	/**
	 * This method will update the displayed state and wikipedia link handler
	 * 
	 * @param uid species unique id
	 * @param genusName generus name of the species
	 * @param configurationService configuration service
	 */
	public void updateWikiLinkHandler(String uid, String genusName, AnymalLogConfigurationService configurationService) {
		
		// One WikipediaLink per view, updated in place when the view is reused for another
		// species.
		if (this.wikiLinkHandler == null) {
			this.wikiLinkHandler = new WikipediaLink(genusName, uid, configurationService);
		}
		else {
			// Update parameters
			this.wikiLinkHandler.setSearchParameter(genusName, uid);
		}
		
		// update display image depending on the wikipedia state
		if (this.localWikiCache.isLocalWikipediaLinkAvailable(uid, configurationService.getConfigurationLanguage())) {
			// isLocalWikiSiteAvailable records which image is shown, so the drawable is set only
			// on a change. It starts false, which assumes the layout shows the default image.
			if (!this.isLocalWikiSiteAvailable) {
				// change image
				this.wikiView.setImageDrawable(availableWikiImage.getConstantState().newDrawable());
				this.isLocalWikiSiteAvailable = true;
			}
		}
		else {
			if (this.isLocalWikiSiteAvailable) {
				// change image
				this.wikiView.setImageDrawable(defaultWikiImage.getConstantState().newDrawable());
				this.isLocalWikiSiteAvailable = false;
			}
		}
	}
}
