package org.gallalio.anymallog.gui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import de.soltevo.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.common.SpeciesDisplayStateChangedListener;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.gui.FavoriteSpeciesHandler;
import org.gallalio.anymallog.gui.QuickLogHandler;
import org.gallalio.anymallog.gui.SpeciesPictureRow;
import org.gallalio.anymallog.services.PersistenceService;

/**
 * Adapter for species information.
 */
public class SpeciesInformationAdapterBase extends BaseAdapter 
										   implements SpeciesDisplayStateChangedListener,
										              Filterable,
										              GenericFilterClient<List<SpeciesInformation>> {
	
	private static final String TAG = SpeciesInformationAdapterBase.class.getName();
	
	/**
	 * The list with the available species.
	 */
	private ArrayList<SpeciesInformation> speciesInformationList = new ArrayList<SpeciesInformation>();
	
	/**
	 * A map for the faster lookup of the already displayed species.
	 */
	private HashSet<String> displayedSpeciesUids = new HashSet<String>();
	
	/**
	 * A handler for thread safe updates of the adapter.
	 */
	protected Handler messageHandler = null;
	
	/**
	 * The handler of the activity to be called when an external method call is placed in the species adapter handler.
	 */
	protected Handler activityMessageHandler = null;
	
	/**
	 * The AnyMaLog GUI context.
	 */
	protected Context context = null;
	
	/**
	 * The AnyMaLog configuration service.
	 */
	protected AnymalLogConfigurationService configurationService = null;
	/**
	 * The AnyMaLog data persistence service.
	 */
	protected PersistenceService persistenceService = null;
	
	/**
	 * The cache for the species images.
	 */
	protected SpeciesImageCache imageCache = null;
	
	/**
	 * The cache for the local Wikipedia link availability.
	 */
	protected LocalWikipediaLinkAvailableCache wikipediaAvailabilityCache = null;
	
	/**
	 * The handler for quick logging.
	 */
	protected QuickLogHandler quickLogHandler = null;
	
	/**
	 * The handler for favorite species.
	 */
	protected FavoriteSpeciesHandler favoriteHandler = null;
	
	/**
	 * The filter for changing the displayed species on a name filter change.
	 */
	protected ListFilter<SpeciesInformation> nameFilter = null;
	
	/**
	 * The current taxon filter.
	 */
	protected String taxonFilter = null;
	
	/**
	 * The current name filter.
	 */
	protected String nameFilterAsString = null;
	
	/**
	 * An empty view at the end of the list.
	 */
	protected View lastIndexView = null;
	
	/**
	 * The view for switching the search, shown while a name filter is set.
	 */
	protected View additionalSearchView = null;
	
	/**
	 * The display mode of the adapter, passed to the handler for favorite species.
	 */
	protected AdapterDisplayMode displayMode = AdapterDisplayMode.Configuration;
	
	/**
	 * Constructor for the configuration list view.
	 * @param context The AnyMaLog GUI context.
	 * @param configurationService The AnyMaLog configuration service.
	 * @param persistenceService The AnyMaLog data persistence service.
	 */
	public SpeciesInformationAdapterBase(Context context,
										 AnymalLogConfigurationService configurationService,
										 PersistenceService persistenceService) {
		// The configuration service is used right away below, so it has to be set before the
		// population and listener registration.
		this.context = context;
		this.configurationService = configurationService;
		this.persistenceService = persistenceService;
		this.imageCache = SpeciesImageCache.getInstance();
		this.wikipediaAvailabilityCache = LocalWikipediaLinkAvailableCache.getInstance();
		this.nameFilter = new ListFilter<SpeciesInformation>(this);
		
		// Fills the list only if the configuration already holds species. Passing false means an
		// empty configuration does not trigger a reload here.
		if (!this.configurationService.getSpeciesInformation().isEmpty()) {
			this.popuplateInformationMap(false);
		}
		
		// From here on, display state changes, new species sets, resets and added species reach
		// this adapter as posted messages.
		this.configurationService.addSpeciesDisplayStateChangedListener(this);
		
		this.initializeMessageHandler();
	}
	
	/**
	 * Constructor with a fixed set of species.
	 * @param staticInformation The static species list.
	 * @param context The AnyMaLog GUI context.
	 * @param configurationService The AnyMaLog configuration service.
	 * @param activityMessageHandler The message handler of the current activity
	 */
	public SpeciesInformationAdapterBase(ArrayList<SpeciesInformation> staticInformation,
										 Context context, 
										 AnymalLogConfigurationService configurationService,
										 Handler activityMessageHandler) {
		// This adapter is not registered as a listener and has no persistence service, so its list
		// changes only through filtering and the posted updates.
		this.speciesInformationList.addAll(staticInformation);
		this.context = context;
		this.configurationService = configurationService;
		this.activityMessageHandler = activityMessageHandler;
		this.imageCache = SpeciesImageCache.getInstance();
		this.wikipediaAvailabilityCache = LocalWikipediaLinkAvailableCache.getInstance();
		this.nameFilter = new ListFilter<SpeciesInformation>(this);
		
		this.initializeMessageHandler();
	}
	
	/**
	 * Initializes the message handler for this class. The message handler is used for thread safe dataset editing.
	 */
	private void initializeMessageHandler() {
		// Every change to speciesInformationList and displayedSpeciesUids runs in this handler.
		// That keeps the list and the uid set in step and calls notifyDataSetChanged on the
		// handler's thread.
		this.messageHandler = new AnymalLogMessageHandler(this.context) {
			
			@Override
			public void handleMessage(Message message) {
				// These codes must match the ones posted by the listener methods and
				// changeElements below.
				switch (message.what) {
				case DeleteEntryMessage:
					deleteEntry((String) message.obj);
					break;
				case NewSpeciesConfigurationMessage:
					popuplateInformationMap(true);
					break;
				case AdapterResettedMessage:
					clearAdapter();
					break;
				case AdapterUpdatedMessage:
					notifyDataSetChanged();
					break;
				case NewSpeciesInformationAddedMessage:
					addSpeciesInformation((SpeciesInformation) message.obj);
					break;
				case NameFilterChangedMessage:
					updateOnNameFilterChange();
					break;
				case TaxonFilterChangedMessage:
					repopulateSpeciesList();
					break;
				case 18:
					updateWithFilteredInformation((List<SpeciesInformation>) message.obj);
					break;
				default:
					// Any other code is left to AnymalLogMessageHandler.
					super.handleMessage(message);
				}
			}
		};
	}
	
	@Override
	public int getCount() {
		// One spacer row always follows the species, plus a search switch row while a name filter
		// is set. With 5 species and the filter "ab" this is 7 rows; with no filter it is 6.
		int addtionalItems = 1;
		
		if (this.nameFilterAsString != null && 
		    this.nameFilterAsString.length() > 0) {
			addtionalItems++;
		}
		
		return this.speciesInformationList.size() + addtionalItems;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		
		// The extra rows at the end have no item, so they return null.
		if (position < this.speciesInformationList.size()) {
			item = this.speciesInformationList.get(position);
		}
			
		return item;
	}

	@Override
	/**
	 * Returns the species id of a SpeciesInformationView.
	 * @param position The position of the species information view.
	 * @return The id of the species.
	 */
	public long getItemId(int position) {
		// The extra rows have no species id, so they return -1.
		long id = -1;
		
		if (position < this.speciesInformationList.size()) {
			id = this.speciesInformationList.get(position).getId();
		}
		
		return id;
	}

	@Override
	/**
	 * Returns a SpeciesInformationView for the provided position.
	 * @param position The position of the species information view.
	 * @param convertView The old convert view to be reused if possible.
	 * @param parent The parent of this view.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		
		if (position < this.speciesInformationList.size()) {
			SpeciesInformation info = this.speciesInformationList.get(position);
			
			// Only species rows are reused. The spacer and switch rows are other view types and
			// are rebuilt as new SpeciesPictureRow instances.
			if (convertView != null &&
				convertView instanceof SpeciesPictureRow) {
				rowView = (SpeciesPictureRow) convertView;
				((SpeciesPictureRow) rowView).update(info);
			} else {
				// Both handlers are created lazily once and shared by all rows.
				if (this.quickLogHandler == null) {
					this.quickLogHandler = new QuickLogHandler(this.context, this.activityMessageHandler);
				}
				
				if (this.favoriteHandler == null) {
					this.favoriteHandler = new FavoriteSpeciesHandler(this.persistenceService,
																	  this.messageHandler,
																	  this.displayMode);
				}
				
				rowView = new SpeciesPictureRow(this.context,
												this.configurationService, 
												info, 
												this.imageCache, 
												this.wikipediaAvailabilityCache, 
												this.quickLogHandler,
												this.favoriteHandler,
												false,
												true);
			}
		} else {
			boolean hasAdditionalSearchView = false;
			
			if (this.nameFilterAsString !=  null && 
			     this.nameFilterAsString.length() > 0) {
			     hasAdditionalSearchView = true;
			}
				
			// The switch row sits at index size(), right after the last species. The spacer always
			// comes last.
			if (hasAdditionalSearchView && 
				position == this.speciesInformationList.size()) {
				// The same cached view instance is returned for every request of this row.
				if (this.additionalSearchView == null) {
					this.additionalSearchView = LayoutInflater.from(this.context).inflate(R.layout.switchsearchrow, null);
					// The tag tells this row apart from species rows; the cursor adapter uses the
					// same value.
					this.additionalSearchView.setTag("SWITCH_ADAPTER");
				}
				
				rowView = this.additionalSearchView;
			} else {
				if (this.lastIndexView == null) {
					this.lastIndexView = new View(this.context);
					this.lastIndexView.setMinimumHeight(this.context.getResources()
																	.getDimensionPixelSize(R.dimen.lastIndexRowHeight));
				}
				
				rowView = this.lastIndexView;
			}
		}
		
		return rowView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Not all rows are enabled, because the trailing spacer never is.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean isEnabled = false;
		
		boolean hasAdditionalSearchView = false;
		
		if (this.nameFilterAsString !=  null && 
		     this.nameFilterAsString.length() > 0) {
		     hasAdditionalSearchView = true;
		}
			
		// With a name filter set, positions 0 to size() are enabled, which includes the switch
		// row. Without a filter, only species rows are enabled.
		if (hasAdditionalSearchView) {
			if (position <= this.speciesInformationList.size()) {
				isEnabled = true;
			}
		} else if (position < this.speciesInformationList.size()) {
			isEnabled = true;
		}
		
		return isEnabled;
	}

	@Override
	public boolean isChangeStateAllowed(int speciesId, boolean isEnabled) {
		// Always allows the change here.
		return true;
	}
	
	@Override
	public boolean onSpeciesDisplayStateChanged(Integer speciesId, boolean isEnabled) {
		boolean wasPerformed = false;
		
		if (this.isChangeStateAllowed(speciesId, isEnabled)) {
			if (!isEnabled) {
				// Finds the displayed species and posts its removal with its uid.
				for (int i = 0; i < this.speciesInformationList.size(); i++) {
					SpeciesInformation info = this.speciesInformationList.get(i);
					
					if (info.getId() == speciesId) {
						Message message = new Message();
						message.what = AnymalLogMessageHandler.DeleteEntryMessage;
						message.obj = info.getSpeciesUid();
						wasPerformed = this.messageHandler.sendMessage(message);
						// If the species is not displayed, nothing is posted and false is
						// returned.
						break;
					}
				}
			} else {
				// Enabling a species rebuilds the whole list, and allows a reload if the
				// configuration is empty.
				wasPerformed = this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.NewSpeciesConfigurationMessage);
			}
		}
		
		return wasPerformed;
	}
	
	@Override
	/**
	 * Updates the species set on a selection of a new species set in the configuration.
	 */
	public void newSpeciesSetAvailable() {
		this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.NewSpeciesConfigurationMessage);
	}
	
	@Override
	/**
	 * Resets the content of this adapter on a reset event of the dataset.
	 */
	public void resetContent() {
		this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterResettedMessage);
	}
	
	@Override
	public void speciesInformationAdded(SpeciesInformation newInformation) {
		Message message = new Message();
		message.what = AnymalLogMessageHandler.NewSpeciesInformationAddedMessage;
		message.obj = newInformation;
		this.messageHandler.sendMessage(message);
	}
	
	@Override
	/**
	 * Returns the name filter of this adapter.
	 */
	public Filter getFilter() {
		return this.nameFilter;
	}

	@Override
	/**
	 * Filters the species information of the configuration by the provided name filter and the current taxon filter.
	 */
	public List<SpeciesInformation> filterOnBackgroundThread(CharSequence filter) {
		// Runs on the filter's worker thread. It builds a new list from the configuration and
		// leaves the displayed list alone; changeElements applies the result.
		List<SpeciesInformation> resultSet = new ArrayList<SpeciesInformation>();
		
		for (SpeciesInformation information : this.configurationService.getSpeciesInformation()) {
			if (this.isInformationVisible(information, filter.toString())) {
				resultSet.add(information);
			}
		}
		
		return resultSet;
	}

	@Override
	/**
	 * Returns the currently available elements.
	 */
	public List<SpeciesInformation> getElements() {
		// Returns the live list, not a copy.
		return this.speciesInformationList;
	}

	@Override
	/**
	 * Replaces the current elements in a thread safe manner.
	 * @param elements The elements used to update the last available filtered information.
	 */
	public void changeElements(List<SpeciesInformation> elements) {
		// Posts the filter result so that the replacement happens on the handler's thread.
		Message newElementsMessage = new Message();
		newElementsMessage.what = 18;
		newElementsMessage.obj = elements;
		this.messageHandler.sendMessage(newElementsMessage);
	}
	
	/**
	 * The last used name filter.
	 * @return The last used name filter.
	 */
	public String getNameFilter() {
		return this.nameFilterAsString;
	}
	
	/**
	 * Sets the current name filter and triggers an update of the displayed species.
	 * @param newFilter The new name filter.
	 */
	public void onNameFilterChanged(String newFilter) {
		this.nameFilterAsString = newFilter;
		
		// While species are still loading, only the shown entries are pruned, and species arriving
		// later are checked on arrival. Otherwise the full configuration list is filtered.
		if (this.configurationService.isLoadingSpeciesList()) {
			this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.NameFilterChangedMessage);
		} else {
			this.getFilter().filter(newFilter);
		}
	}
	
	/**
	 * Sets the taxon filter and repopulates the species list.
	 * @param newFilter The new taxon filter.
	 */
	public void onTaxonFilterChanged(String newFilter) {
		this.taxonFilter = newFilter;
		this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.TaxonFilterChangedMessage);
	}
	
	/**
	 * Provides species information entries by their position.
	 * @param position The position of the species information entry.
	 * @return The species information entry to the position.
	 */
	public SpeciesInformation getEntry(int position) {
		// Throws for the extra rows at positions of size() and above.
		return this.speciesInformationList.get(position);
	}
	
	/**
	 * Forces an update of the dataset.
	 */
	public void speciesSetUpdated() {
		this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterUpdatedMessage);
	}
	
	/**
	 * Deregisters the adapter as SpeciesDisplayStateChangedListener from the configuration service.
	 */
	public void deregister() {
		this.configurationService.removeSpeciesDisplayStateChangedListener(this);
	}
	
	/**
	 * While loading, only entries that no longer match are removed. Otherwise the list is rebuilt
	 * from the configuration.
	 */
	private void repopulateSpeciesList() {
		if (this.configurationService.isLoadingSpeciesList()) {
			// Walks backwards so that removing by index does not shift entries that are still to
			// be checked.
			for (int i = this.speciesInformationList.size() - 1; i >= 0; i--) {
				SpeciesInformation information = this.speciesInformationList.get(i);
				if (!this.isInformationVisible(information, this.nameFilterAsString)) {
					this.speciesInformationList.remove(i);
					this.displayedSpeciesUids.remove(information.getSpeciesUid());
				}
			}
		} else {
			this.speciesInformationList.clear();
			this.displayedSpeciesUids.clear();
			
			for (SpeciesInformation information : this.configurationService.getSpeciesInformation()) {
				if (this.isInformationVisible(information, this.nameFilterAsString)) {
					this.speciesInformationList.add(information);
					this.displayedSpeciesUids.add(information.getSpeciesUid());
				}
			}
		}
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * Checks the visibility flag, the name filter against the displayed and alternative name, and the taxon filter.
	 */
	private boolean isInformationVisible(SpeciesInformation infoToCheck, String filter) {
		boolean isVisible = false;
		
		// The name filter may match either the displayed or the alternative name. The taxon filter
		// is checked only after a name match.
		if (infoToCheck.isVisible() &&
			(StringUtil.match(infoToCheck.getDisplayedName(), filter, true) ||
			 StringUtil.match(infoToCheck.getSpeciesAlternativeName(), filter, true))) {
			isVisible = this.checkTaxonFilter(infoToCheck);
		}
		
		return isVisible;
	}
	
	private void addSpeciesInformation(SpeciesInformation information) {
		if (this.isInformationVisible(information, this.nameFilterAsString)) {
			// The uid set keeps the same species from being added twice while loading.
			if (!this.displayedSpeciesUids.contains(information.getSpeciesUid())) {
				this.speciesInformationList.add(information);
				this.displayedSpeciesUids.add(information.getSpeciesUid());
				this.notifyDataSetChanged();
			} else {
				Log.d(TAG, "Ignoring already displayed species: " + information.getSpeciesName());
			}
		} else {
			Log.d(TAG, "Ignoring invisible parsed species in gui: " + information.getSpeciesName());
		}
	}
	
	/**
	 * Replaces the displayed species completely and rebuilds the uid set to match.
	 */
	private void updateWithFilteredInformation(List<SpeciesInformation> newInformation) {
		this.speciesInformationList.clear();
		this.displayedSpeciesUids.clear();
		
		for (SpeciesInformation information : newInformation) {
			this.speciesInformationList.add(information);
			this.displayedSpeciesUids.add(information.getSpeciesUid());
		}
		
		this.notifyDataSetChanged();
	}
	
	private void updateOnNameFilterChange() {
		for (int i = this.speciesInformationList.size() - 1; i >= 0; i--) {
			SpeciesInformation information = this.speciesInformationList.get(i);
			if (!this.isInformationVisible(information, this.nameFilterAsString)) {
				this.speciesInformationList.remove(i);
				this.displayedSpeciesUids.remove(information.getSpeciesUid());
			}
		}
		
		this.notifyDataSetChanged();
	}
	
	private boolean checkTaxonFilter(SpeciesInformation infoToCheck) {
		boolean taxonMatched = false;
		
		// A null or empty taxon filter lets every species through. Otherwise the filter is matched
		// against the species nuid.
		if (this.taxonFilter == null || 
			this.taxonFilter.length() == 0) {
			taxonMatched = true;
		} else if (StringUtil.match(infoToCheck.getSpeciesNuid(), this.taxonFilter, true)) {
			taxonMatched = true;
		}
		
		return taxonMatched;
	}
	
	private void clearAdapter() {
		this.speciesInformationList.clear();
		this.displayedSpeciesUids.clear();
		
		this.notifyDataSetChanged();
	}
	
	private void deleteEntry(String key) {
		// The key identifies both the displayed entry and the uid to remove.
		for (int i = 0; i < this.speciesInformationList.size(); i++) {
			String uid = this.speciesInformationList.get(i).getSpeciesUid();
			
			if (key == null ? uid == null : key.equals(uid)) {
				this.speciesInformationList.remove(i);
				break;
			}
		}
		this.displayedSpeciesUids.remove(key);
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * Clears first, then adds every visible species with a uid not already added. If the
	 * configuration is empty and updateIfEmpty is set, the configuration is asked to update its
	 * species information.
	 */
	private void popuplateInformationMap(boolean updateIfEmpty) {
		Log.i(TAG, "Populating species information map.");
		
		this.speciesInformationList.clear();
		this.displayedSpeciesUids.clear();
		
		ArrayList<SpeciesInformation> informationList = this.configurationService.getSpeciesInformation();
		
		// A null list from the configuration counts as empty.
		if (informationList != null && !informationList.isEmpty()) {
			for (int i = 0; i < informationList.size(); i++) {
				SpeciesInformation info = informationList.get(i);
			
				if (this.isInformationVisible(info, this.nameFilterAsString)) {
					if (!this.displayedSpeciesUids.contains(info.getSpeciesUid())) {
						this.speciesInformationList.add(info);
						this.displayedSpeciesUids.add(info.getSpeciesUid());
					} else {
						Log.d(TAG, "Ignoring already displayed species: " + info.getSpeciesName());
					}
				}
			}
		} else if (updateIfEmpty) {
			this.configurationService.updateSpeciesInformation(true);
		}
		
		this.notifyDataSetChanged();
	}

}
