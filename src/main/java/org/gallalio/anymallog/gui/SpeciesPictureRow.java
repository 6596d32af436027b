package org.gallalio.anymallog.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.adapter.LocalWikipediaLinkAvailableCache;
import org.gallalio.anymallog.gui.adapter.SpeciesImageCache;
import org.gallalio.anymallog.util.OnCheckedChangeListener;
import org.gallalio.anymallog.util.WikipediaLink;

/**
 * A special compound widget containing a picture and name view, as well as additional buttons.
 */
public class SpeciesPictureRow extends RelativeLayout implements CheckChangeProvider {
	/**
	 * Shared by every row and loaded only once, in the private constructor; both logos come from
	 * the application context rather than the row's own context.
	 */
	private static Drawable defaultWikiImage 				= null;
	private static Drawable availableWikiImage 				= null;
	private AnymalLogConfigurationService configurationService = null;
	private OnOffIndicatorView	onOffIndicator			= null;
	private ImageView 			speciesPictureView 		= null;
	private TextView 			commonNameView 			= null;
	private TextView 			scientificNameView 		= null;
	private ImageView 			wikipediaView 			= null;
	private ImageView 			moreOptionsView 		= null;
	private ImageView 			quickLogView 			= null;
	private ImageView 			isFavoriteView 			= null;
	private ImageView 			quickLogWithPictureView = null;
	private ArrayList<OnCheckedChangeListener> listeners = new ArrayList<OnCheckedChangeListener>();	
	private WikipediaLink		wikiLinkHandler 		= null;
	private OnPictureClickedListener pictureClickHandler = null;
	// unique ID
	private int 				id 						= 0;
	private SpeciesImageCache 	imageCache 				= null;
	private LocalWikipediaLinkAvailableCache localWikiCache = null;
	// whether the local site of Wikipedia is available in the currently selected country or not
	private boolean				isLocalWikiSiteAvailable= false;
	
	
	/**
	 * Private Ctor.
	 * @param context The context.
	 */
	private SpeciesPictureRow(Context context) {
		super(context);
		
		// Lazy one-time load: later rows reuse the static drawables instead of loading them again.
		if(defaultWikiImage == null) {
			defaultWikiImage = context.getApplicationContext().getResources().getDrawable(R.drawable.small_wikipedia);
		}
		if(availableWikiImage == null) {
			availableWikiImage = context.getApplicationContext().getResources().getDrawable(R.drawable.small_wikigreen);
		}
	}

	/**
	 * Default Ctor.
	 * @param context The context.
	 * @param configurationService the configuration service.
	 * @param displayInfo the object containing the data to display.
	 * @param imageCache Container for thumbnail pictures.
	 * @param localWikiCache Cache holding the availability of a local Wikipedia link for the given species.
	 * @param quickLogHandler The click listener for both quick log buttons.
	 * @param favoriteHandler The click listener for the "is-favorite" button.
	 * @param onOffIndicatorIsVisible Option to make the on off indicator invisible. If false, we have a quick 
	 * log button instead.
	 * @param favoriteIndicatorVisible if true, we display the favorite indicator.
	 */
	public SpeciesPictureRow(Context context, AnymalLogConfigurationService configurationService, 
			SpeciesInformation displayInfo, SpeciesImageCache imageCache, LocalWikipediaLinkAvailableCache localWikiCache, 
			QuickLogHandler quickLogHandler, FavoriteSpeciesHandler favoriteHandler,
			boolean onOffIndicatorIsVisible, boolean favoriteIndicatorVisible) {
		// Runs the private constructor first, so the shared logos exist before update() may assign
		// them.
		this(context);
		
		this.imageCache = imageCache;
		this.localWikiCache = localWikiCache;
		LayoutInflater inflater = LayoutInflater.from(context);
		this.configurationService = configurationService;
		// attachToRoot is true, so the returned view is this row, and the lookups below search its
		// children.
		View v = inflater.inflate(R.layout.speciespicturerow, this, true);
		// make sure, the views are completely inflated
		super.onFinishInflate();
		speciesPictureView 	= (ImageView)v.findViewById(R.id.imageViewSpeciesPicture);
		commonNameView 		= (TextView)v.findViewById(R.id.textViewName);
		scientificNameView 	= (TextView)v.findViewById(R.id.textViewScientificName);
		onOffIndicator 		= (OnOffIndicatorView)v.findViewById(R.id.onOffIndicatorView);
		wikipediaView 		= (ImageView)v.findViewById(R.id.imageViewWikipedia);
		moreOptionsView		= (ImageView)v.findViewById(R.id.imageViewMoreInfo);
		quickLogView 		= (ImageView)v.findViewById(R.id.imageViewQuickLog);
		quickLogWithPictureView 		= (ImageView)v.findViewById(R.id.imageViewQuickLogWithPicture);
		isFavoriteView 		= (ImageView)v.findViewById(R.id.imageViewFavourite);
		// set listener for quick log button
		quickLogView.setOnClickListener(quickLogHandler);
		quickLogWithPictureView.setOnClickListener(quickLogHandler);
		// check, whether we have to display the yes-no indicator or the quick-log button
		onOffIndicator.setVisibility(onOffIndicatorIsVisible ? View.VISIBLE : View.INVISIBLE);
		quickLogView.setVisibility(onOffIndicatorIsVisible ? View.INVISIBLE : View.VISIBLE);
		isFavoriteView.setVisibility(favoriteIndicatorVisible ? View.VISIBLE : View.INVISIBLE);
		isFavoriteView.setOnClickListener(favoriteHandler);
		// update the data
		update(null, displayInfo);
	}
	
	/**
	 * Public Ctor.
	 * @param context The context.
	 * @param toggleGroup The toggle group holding the list of species 
	 * @param configurationService the global configuration service.
	 * @param displayInfo the object containing the data to display.
	 * @param imageCache Container for thumbnail pictures.
	 * @param localWikiCache Cache holding the availability of a local Wikipedia link for the given species.
	 * @param quickLogHandler The click listener for the quick log button.
	 */
	public SpeciesPictureRow(Context context, RowToggleGroup toggleGroup, AnymalLogConfigurationService configurationService, 
			SpeciesInformation displayInfo, SpeciesImageCache imageCache, 
			LocalWikipediaLinkAvailableCache localWikiCache, QuickLogHandler quickLogHandler, FavoriteSpeciesHandler favoriteHandler) {
		// The row shows the on-off indicator and hides the favorite star. The delegated
		// constructor already ran update() without a group, so this second call sets the checked
		// state and registers the row.
		this(context, configurationService, displayInfo, imageCache, localWikiCache, quickLogHandler, favoriteHandler, true, false);
		// update the view
		update(toggleGroup, displayInfo);
	}
	
	/**
	 * Update the display to match the given SpeciesInformation.
	 * @param displayInfo
	 */
	public void update(SpeciesInformation displayInfo) {
		update(null, displayInfo);
	}
	
	
	/**
	 * Update the display to match the given SpeciesInformation.
	 * @param toggleGroup the toggle group maintaining the list of all buttons.
	 * @param displayInfo
	 */
	public void update(RowToggleGroup toggleGroup, SpeciesInformation displayInfo) {
		// getId() returns this value, so the row's id is the species id, and the toggle group
		// compares against it below.
		this.id = displayInfo.getId();
		int pictureSize = configurationService.getSpeciesRowPictureSize();
		BitmapDrawable d = imageCache.getThumbnail(displayInfo);
		// Without a thumbnail, the image is cleared and the minimum size is reset to 0, so a
		// reused row does not keep a blank area of the old size.
		if(d != null) {
			// set the minimum size according to our preferences
			speciesPictureView.setMinimumWidth(pictureSize);
			speciesPictureView.setMinimumHeight(pictureSize);
			speciesPictureView.setImageDrawable(d);
			// The picture listener is created once and then only retargeted, so reusing a row for
			// another species keeps one listener.
			if(pictureClickHandler == null) {
				pictureClickHandler = new OnPictureClickedListener(getContext(), displayInfo, imageCache);
				speciesPictureView.setOnClickListener(pictureClickHandler);
			} else {
				pictureClickHandler.update(displayInfo);
			}
		} else {
			speciesPictureView.setImageDrawable(null);
			speciesPictureView.setMinimumWidth(0);
			speciesPictureView.setMinimumHeight(0);
		}
		String displayedName = displayInfo.getDisplayedName();
		commonNameView.setText(displayedName);
		scientificNameView.setText(displayInfo.getSpeciesAlternativeName());
		String speciesUid = displayInfo.getSpeciesUid();
		// update the quick log button
		Object tag = quickLogView.getTag();
		// Reuses the tag container when the row is updated. The plain quick log button always gets
		// takePicture false.
		if(tag != null && tag instanceof QuickLogHandler.InfoContainer) {
			QuickLogHandler.InfoContainer container = (QuickLogHandler.InfoContainer)tag;
			container.setSpeciesUid(speciesUid);
			container.setSpeciesName(displayedName);
			container.setPathToPicture(displayInfo.getPathToPicture());
			container.setTakePicture(false);
		} else {
			QuickLogHandler.InfoContainer container = new QuickLogHandler.InfoContainer(speciesUid, displayedName, false, displayInfo.getPathToPicture());
			quickLogView.setTag(container);
		}
		// update the quick log with picture button
		tag = quickLogWithPictureView.getTag();
		// Same as above, except that this button always gets takePicture true.
		if(tag != null && tag instanceof QuickLogHandler.InfoContainer) {
			QuickLogHandler.InfoContainer container = (QuickLogHandler.InfoContainer)tag;
			container.setSpeciesUid(speciesUid);
			container.setSpeciesName(displayedName);
			container.setPathToPicture(displayInfo.getPathToPicture());
			container.setTakePicture(true);
		} else {
			QuickLogHandler.InfoContainer container = new QuickLogHandler.InfoContainer(speciesUid, displayedName, true, displayInfo.getPathToPicture());
			quickLogWithPictureView.setTag(container);
		}
		// check, whether we have a local Wikipedia link for the given species or not. If yes, we 
		// draw a green Wikipedia logo, a default wikipedia logo otherwise (do this only if the availability
		// of the site has changed)
		if(localWikiCache.isLocalWikipediaLinkAvailable(speciesUid, configurationService.getConfigurationLanguage())) {
			if(isLocalWikiSiteAvailable == false) {
				wikipediaView.setImageDrawable(availableWikiImage.getConstantState().newDrawable());
				isLocalWikiSiteAvailable = true;
			}
		} else {
			if(isLocalWikiSiteAvailable == true) {
				wikipediaView.setImageDrawable(defaultWikiImage.getConstantState().newDrawable());
				isLocalWikiSiteAvailable = false;
			}
		}
		int starId = displayInfo.isFavorite() ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off;
		isFavoriteView.setImageResource(starId);
		// The favorite handler gets the species from this tag, so the tag must be refreshed on
		// every update.
		isFavoriteView.setTag(displayInfo);
		updateOnClickHandlers(displayInfo);
		if(toggleGroup != null) {
			// Checked only if the group's checked id matches this species id; the row registers
			// with the group on every update that has one.
			onOffIndicator.setChecked(toggleGroup.getCheckedId() == displayInfo.getId());
			toggleGroup.registerView(this);
		}
	}
	

	/**
	 * Update the on-click handler of the wikipedia link and the more info link.
	 * @param displayInfo The data source.
	 */
	private void updateOnClickHandlers(SpeciesInformation displayInfo) {

		// An empty or null alternative name falls back to the species name for the Wikipedia
		// query.
		String queryName = displayInfo.getSpeciesAlternativeName();
		if(queryName == null || queryName.length() == 0) {
			queryName = displayInfo.getSpeciesName();
		}
		if(wikiLinkHandler == null) {
			wikiLinkHandler = new WikipediaLink(queryName, displayInfo.getSpeciesUid(), configurationService);
			wikipediaView.setOnClickListener(wikiLinkHandler);
		} else {
			wikiLinkHandler.setSearchParameter(queryName, displayInfo.getSpeciesUid());
		}
		// A new listener is installed on every update. The dialog inflates a fixed layout and uses
		// nothing from displayInfo.
		moreOptionsView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// create builder
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				View alertView = LayoutInflater.from(v.getContext()).inflate(R.layout.morespeciesinfoview, null);
				builder.setView(alertView);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
	
	@Override
	public boolean isChecked() {
		return onOffIndicator.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		onOffIndicator.setChecked(checked);
		// Listeners get the state read back from the indicator and are called even if the value
		// did not change.
		fireCheckChanged(onOffIndicator.isChecked());
	}

	@Override
	public void toggle() {
		onOffIndicator.toggle();
		fireCheckChanged(onOffIndicator.isChecked());
	}

	@Override
	public int getId() {
		return this.id;
	}

	
	/**
	 * Call all registered listeners with the current checked state.
	 * @param isChecked The checked flag.
	 */
	private void fireCheckChanged(boolean isChecked) {
		for(OnCheckedChangeListener listener : listeners) {
			listener.onCheckedChanged(this, isChecked);
		}
	}
	
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		// A listener already in the list is ignored, so it is notified once per change; nothing
		// here removes listeners.
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
}
