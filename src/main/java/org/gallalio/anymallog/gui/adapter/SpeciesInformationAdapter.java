package org.gallalio.anymallog.gui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import de.soltevo.services.ServiceProvider;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.common.SpeciesDisplayStateChangedListener;
import org.gallalio.anymallog.concurrent.SingleWaitExecutor;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.gui.FavoriteSpeciesHandler;
import org.gallalio.anymallog.gui.QuickLogHandler;
import org.gallalio.anymallog.gui.SpeciesPictureRow;
import org.gallalio.anymallog.services.PersistenceService;

/**
 * Rows come from a cursor of species row ids. One empty trailing row always follows them, and a
 * switch-search row comes before it when the name filter is not empty.
 */
public class SpeciesInformationAdapter extends BaseAdapter implements Filterable, GenericFilterClient<AdapterCursorWrapper>,
		SpeciesDisplayStateChangedListener {
	// ************************************ Inner classes ****************************************//

	private class SpeciesInformationCache {
		private HashMap<Long, SoftReference<SpeciesInformation>> speciesInfoCache;

		private SpeciesInformationCache() {
			speciesInfoCache = new HashMap<Long, SoftReference<SpeciesInformation>>();
			// Assigns the enclosing adapter's persistenceService field; this cache holds no
			// service of its own.
			persistenceService = ServiceProvider.getServiceProvider().getService(PersistenceService.class);
		}

		public SpeciesInformation getSpeciesInformation(Long itemId, String language) {
			SpeciesInformation information = null;

			// first try from cache
			SoftReference<SpeciesInformation> informationRef = speciesInfoCache.get(itemId);
			if (informationRef != null) {
				information = informationRef.get();
			}

			if (information == null) {
				information = persistenceService.getSpeciesInformation(itemId, language);
				// A null result is cached too, but its reference yields null, so the next call
				// queries again.
				speciesInfoCache.put(itemId, new SoftReference<SpeciesInformation>(information));
			}
			return information;
		}

	}

	/**
	 * Copies the filters when created, so later filter changes do not alter a query already
	 * queued. The cursor goes to the main thread as message 18.
	 */
	private class InitializeCursorRunnable implements Runnable {
		private String initialNameFilter = null;
		private String initialTaxonFiler = null;

		public InitializeCursorRunnable(String initialNameFilter, String initialTaxonFiler) {
			super();
			this.initialNameFilter = initialNameFilter;
			this.initialTaxonFiler = initialTaxonFiler;
		}

		@Override
		public void run() {
			Cursor cursor = getCursorForCurrentDisplayMode(this.initialNameFilter, this.initialTaxonFiler);
			Message message = new Message();
			// 18 must match the case in the message handler and the code used in changeElements.
			message.what = 18;
			// pass cursor to main thread
			message.obj = cursor;
			SpeciesInformationAdapter.this.messageHandler.sendMessage(message);
		}
	}

	// ************************************ Static variables ****************************************//

	private static final String TAG = SpeciesInformationAdapter.class.getName();

	// ************************************ Member variables ****************************************//

	/**
	 * internal cache for containing the information POJOs. soft references are
	 * used to ensure that entries which are no longer needed are freed by GC.
	 */
	private SpeciesInformationCache informationCache;

	/**
	 * uid cursor
	 */
	private AdapterCursorWrapper rowIdCursor;

	/**
	 * Message handler for processing messages in gui thread
	 */
	private Handler messageHandler;

	/**
	 * Handler to inject messages to activity
	 */
	private Handler activityMessageHandler;

	private SingleWaitExecutor executor;

	// *
	// protected variables
	// *************************************************************************************//

	/**
	 * Context for displaying gui elements
	 */
	protected Context context;

	/**
	 * Configuration service of app
	 */
	protected AnymalLogConfigurationService configurationService;

	/**
	 * Persistence service for retrieving species data from db.
	 */
	protected PersistenceService persistenceService;

	/**
	 * Species image cache
	 */
	protected SpeciesImageCache imageCache;

	protected LocalWikipediaLinkAvailableCache wikipediaAvailabilityCache;

	/**
	 * Handler for processing quick log actions.
	 */
	protected QuickLogHandler quickLogHandler;

	/**
	 * Handler for processing favorite actions.
	 */
	protected FavoriteSpeciesHandler favoriteHandler;

	protected GenericFilter<AdapterCursorWrapper> nameFilter;

	protected String taxonFilter;

	protected String nameFilterAsString;

	protected View lastIndexView;

	protected View additionalSearchView;

	private AdapterDisplayMode displayMode = AdapterDisplayMode.Configuration;

	// ************************************ Constructor ****************************************//
	/**
	 * Creates a new species information adapter for the given context
	 * 
	 * @param context
	 *            user interface context for showing elements
	 * @param configurationService
	 *            Configuration service instance for accessing configurations.
	 * @param persistenceService
	 *            PersistenceService for this app.
	 * @param taxonFilter
	 *            Taxon group filter.
	 */
	public SpeciesInformationAdapter(Context context, AnymalLogConfigurationService configurationService,
			PersistenceService persistenceService, String taxonFilter, Handler activityMessageHandler) {
		this(context, configurationService, persistenceService, taxonFilter, activityMessageHandler,
				AdapterDisplayMode.Configuration);
	}

	/**
	 * Creates a new species information adapter for the given context
	 * 
	 * @param context
	 *            user interface context for showing elements
	 * @param configurationService
	 *            Configuration service instance for accessing configurations.
	 * @param persistenceService
	 *            PersistenceService for this app.
	 * @param taxonFilter
	 *            Taxon group filter.
	 * @param displayMode
	 *            Mode for the adapter which controls whether information is
	 *            loaded via persistence service from either favorite or
	 *            configured species
	 */
	public SpeciesInformationAdapter(Context context, AnymalLogConfigurationService configurationService,
			PersistenceService persistenceService, String taxonFilter, Handler activityMessageHandler,
			AdapterDisplayMode displayMode) {
		super();

		// the cache looks up the persistence service itself; the given one replaces it below
		this.informationCache = new SpeciesInformationCache();

		// initialize always null members
		this.rowIdCursor = null;
		this.messageHandler = null;
		this.activityMessageHandler = null;
		this.executor = null;

		this.context = context;
		this.configurationService = configurationService;
		this.persistenceService = persistenceService;
		this.activityMessageHandler = activityMessageHandler;
		this.imageCache = SpeciesImageCache.getInstance();
		this.displayMode = displayMode;
		this.wikipediaAvailabilityCache = LocalWikipediaLinkAvailableCache.getInstance();
		this.nameFilter = new GenericFilter<AdapterCursorWrapper>(this);

		// The handler must exist before the loader is queued below, because the loader posts its
		// result to it.
		initializeMessageHandler();
		this.configurationService.addSpeciesDisplayStateChangedListener(this);
		this.rowIdCursor = new AdapterCursorWrapper();
		this.executor = new SingleWaitExecutor();

		this.taxonFilter = taxonFilter;

		// create inital cursor
		InitializeCursorRunnable dataLoader = new InitializeCursorRunnable(this.nameFilterAsString, this.taxonFilter);
		this.executor.addRunnable(dataLoader);
	}

	// ************************************ Public API ****************************************//

	public void shutdown() {
		if (this.rowIdCursor != null) {
			this.rowIdCursor.close();
		}
		this.executor.shutdown();
		this.configurationService.removeSpeciesDisplayStateChangedListener(this);
	}

	public void checkAndRestore() {
		// If activity lost focus for too long underlying cursor might have been
		// closed.
		// Check current cursor and restore it of needed
		if (this.rowIdCursor != null && this.rowIdCursor.isNullOrClosed()) {
			// force update to fill cursor with new and representative content
			this.rowIdCursor.updateCursor(null);
			// The wrapper is emptied first so the closed cursor is not used while the reload runs
			// in the background.
			updateCursor();
		}
	}

	private void initializeMessageHandler() {
		this.messageHandler = new AnymalLogMessageHandler(this.context) {

			@Override
			public void handleMessage(Message message) {
				// These codes all reload with the current filters. 18 carries a ready cursor. All
				// others, including NameFilterChangedMessage sent from onNameFilterChanged, go to the base handler.
				switch (message.what) {
				case AdapterResettedMessage:
				case ConfigurationLoadedMessage:
				case NewSpeciesConfigurationMessage:
				case DeleteEntryMessage:
				case AdapterUpdatedMessage:
				case TaxonFilterChangedMessage:
					updateCursor();
					break;

				case 18: {
					Cursor newCursor = (Cursor) message.obj;
					updateCursor(newCursor);
				}
					break;

				default:
					super.handleMessage(message);
					break;
				}
			}
		};
	}

	private void updateCursor() {
		InitializeCursorRunnable dataLoader = new InitializeCursorRunnable(this.nameFilterAsString, this.taxonFilter);
		this.executor.addRunnable(dataLoader);
	}

	/**
	 * Runs on the main thread via message 18, so the swap and notify happen on the thread the list
	 * reads from.
	 */
	private void updateCursor(Cursor newCursor) {
		this.rowIdCursor.updateCursor(newCursor);

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// include last index view and possible switch view
		int addtionalItems = 1;
		if (this.nameFilterAsString != null && this.nameFilterAsString.length() > 0) {
			addtionalItems++;
		}
		// Example: 10 rows gives 11 without a name filter and 12 with one.
		return this.rowIdCursor.size() + addtionalItems;
	}

	@Override
	public Object getItem(int position) {
		SpeciesInformation information = null;

		// Positions at or past the cursor size are the extra rows and yield null.
		if (position < this.rowIdCursor.size()) {
			this.rowIdCursor.moveToPosition(position);
			Long itemIdAsLong = this.rowIdCursor.getLong(0);

			if (itemIdAsLong != null) {
				// we can simply ignore null values and return null
				information = this.informationCache.getSpeciesInformation(itemIdAsLong, this.configurationService
						.getCurrentSpeciesConfiguration().getLanguage());
			} else {
				Log.e(TAG, "No row id for position: " + position);
			}
		}

		return information;
	}

	@Override
	public long getItemId(int position) {
		// 0 is returned for the extra rows and for rows without an id.
		long itemId = 0;

		if (position < this.rowIdCursor.size()) {
			// find correct row id in cursor
			this.rowIdCursor.moveToPosition(position);
			Long itemIdAsLong = this.rowIdCursor.getLong(0);
			if (itemIdAsLong != null) {
				itemId = itemIdAsLong;
			}
		}
		return itemId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		View rowView = null;

		if (position < this.rowIdCursor.size()) {
			SpeciesPictureRow pictureRow = null;
			// get id of species information
			this.rowIdCursor.moveToPosition(position);
			Long itemIdAsLong = this.rowIdCursor.getLong(0);

			// retrieve information for this given row
			SpeciesInformation info = this.informationCache.getSpeciesInformation(itemIdAsLong,
					this.configurationService.getCurrentSpeciesConfiguration().getLanguage());

			if (info != null) {
				// Only SpeciesPictureRow views are recycled. The spacer and switch views fall
				// through to a new row.
				if (convertView != null && convertView instanceof SpeciesPictureRow) {
					pictureRow = ((SpeciesPictureRow) convertView);
					pictureRow.update(info);
				} else {
					// create new species picture row
					if (this.quickLogHandler == null) {
						this.quickLogHandler = new QuickLogHandler(this.context, this.activityMessageHandler);
					}

					if (this.favoriteHandler == null) {
						this.favoriteHandler = new FavoriteSpeciesHandler(this.persistenceService, this.messageHandler,
								this.displayMode);
					}

					pictureRow = new SpeciesPictureRow(this.context, this.configurationService, info, this.imageCache,
							this.wikipediaAvailabilityCache, this.quickLogHandler, this.favoriteHandler, false, true);
				}

				rowView = pictureRow;
			} else {
				// Missing species information is shown with the same empty view used as the
				// trailing spacer.
				Log.e(TAG, "No species information received for id " + itemIdAsLong + "- returning empty view!");
				if (this.lastIndexView == null) {
					this.lastIndexView = new View(this.context);
					this.lastIndexView.setMinimumHeight(this.context.getResources().getDimensionPixelSize(
							R.dimen.lastIndexRowHeight));
				}
				rowView = this.lastIndexView;
			}
		} else {
			boolean hasAdditionalSearchView = this.nameFilterAsString != null && this.nameFilterAsString.length() > 0;
			// The switch row sits directly after the last species row and is tagged
			// "SWITCH_ADAPTER".
			if (hasAdditionalSearchView && position == this.rowIdCursor.size()) {
				if (this.additionalSearchView == null) {
					LayoutInflater inflater = LayoutInflater.from(this.context);
					this.additionalSearchView = inflater.inflate(R.layout.switchsearchrow, null);
					this.additionalSearchView.setTag("SWITCH_ADAPTER");
				}

				rowView = this.additionalSearchView;
			} else {
				if (this.lastIndexView == null) {
					this.lastIndexView = new View(this.context);
					this.lastIndexView.setMinimumHeight(this.context.getResources().getDimensionPixelSize(
							R.dimen.lastIndexRowHeight));
				}
				rowView = this.lastIndexView;
			}
		}

		return rowView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// The trailing spacer row is not selectable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean isEnabled;

		boolean hasAdditionalSearchView = this.nameFilterAsString != null && this.nameFilterAsString.length() > 0;
		if (hasAdditionalSearchView) {
			// Example with 10 rows: positions 0 to 10, including the switch row, are enabled and
			// 11 is not.
			isEnabled = position <= this.rowIdCursor.size();
		} else {
			isEnabled = position < this.rowIdCursor.size();
		}
		return isEnabled;
	}

	@Override
	public Filter getFilter() {
		return this.nameFilter;
	}

	@Override
	public AdapterCursorWrapper filterOnBackgroundThread(CharSequence filter) {
		// Runs on the filter's background thread and reads the taxon filter current at that
		// moment.
		return new AdapterCursorWrapper(getCursorForCurrentDisplayMode(filter.toString(), this.taxonFilter));
	}

	private Cursor getCursorForCurrentDisplayMode(String currentNameFilter, String currrentTaxonFilter) {
		Cursor cursor = null;
		switch (this.displayMode) {
		case Configuration:
			cursor = this.persistenceService.getSpeciesInformationCursor(
					this.configurationService.getCurrentSpeciesConfiguration(), currentNameFilter, currrentTaxonFilter,
					this.configurationService.getSearchForNameConstraint());
			break;

		case Favorite:
			cursor = this.persistenceService.getFavoriteSpeciesInformationCursor(
					this.configurationService.getConfigurationLanguage(), currentNameFilter, currrentTaxonFilter,
					this.configurationService.getSearchForNameConstraint());
			break;

		case AllSpecies:
			cursor = this.persistenceService.getAllSpeciesInformationCursor(
					this.configurationService.getConfigurationLanguage(), currentNameFilter, currrentTaxonFilter,
					this.configurationService.getSearchForNameConstraint());
			break;

		// No other mode yields a cursor, so null is returned.
		default:
			break;
		}
		return cursor;
	}

	@Override
	public AdapterCursorWrapper getElements() {
		return this.rowIdCursor;
	}

	@Override
	public void changeElements(AdapterCursorWrapper elements) {
		// the new elements do not contain content but only a cursor. For
		// updating
		// the adapter the
		// cursor has to be passed to the users thread. Otherwise
		// concurrency problems coukd occure.

		Message newElementsMessage = new Message();
		newElementsMessage.what = 18;
		newElementsMessage.obj = elements.getWrappedCursor();
		// The filter's result is delivered as message 18, the same path the initial load uses.
		this.messageHandler.sendMessage(newElementsMessage);
	}

	@Override
	public void newSpeciesSetAvailable() {
		this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.NewSpeciesConfigurationMessage);
	}

	@Override
	public void resetContent() {
		this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterResettedMessage);
	}

	@Override
	public boolean isChangeStateAllowed(int speciesKey, boolean changedState) {
		return false;
	}

	@Override
	public boolean onSpeciesDisplayStateChanged(Integer speciesKey, boolean isDisplayed) {
		return false;
	}

	@Override
	public void speciesInformationAdded(SpeciesInformation newInformation) {
		// do nothing
	}

	public String getNameFilter() {
		return this.nameFilterAsString;
	}

	public void speciesSetUpdated() {
		// another species set has been activated
		this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.AdapterUpdatedMessage);
	}

	public void onNameFilterChanged(String newFilter) {
		// Stored before filtering so getCount and getView already reflect whether the switch row
		// exists.
		this.nameFilterAsString = newFilter;

		// Update adapter
		if (this.configurationService.isLoadingSpeciesList()) {
			// adapter is currently updated due to concurrent work in configuration service. 
			// Force reset of this adapter
			this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.NameFilterChangedMessage);
		} else {
			getFilter().filter(newFilter);
		}

	}

	public void onTaxonFilterChanged(String newFilter) {
		this.taxonFilter = newFilter;

		// Message TaxonFilterChangedMessage reloads with the new taxon filter and the current name filter.
		this.messageHandler.sendEmptyMessage(AnymalLogMessageHandler.TaxonFilterChangedMessage);
	}
}
