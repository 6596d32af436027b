package org.gallalio.anymallog.gui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.enums.SearchSpeciesNameConstraint;
import org.gallalio.anymallog.gui.GenericIdView;
import org.gallalio.anymallog.gui.GenericWikiLinkView;
import org.gallalio.anymallog.gui.QuickLogHandler;

/**
 * Cursor adapter for species names.
 */
public class SpeciesNameCursorAdapter extends CursorAdapter
 				 					  implements SpeciesNameAdapter,
 				 					             Closeable {
	
	/**
	 * The index of the species name.
	 */
	private static final int INDEX_SPECIES_NAME = 0;
	
	/**
	 * The index of the alternative species name.
	 */
	private static final int INDEX_ALTERNATIVE_NAME = 1;
	
 	/**
 	 * The layout to be inflated.
 	 */
 	private int layout = 0;
 	
 	/**
 	 * The cursor wrapper.
 	 */
 	private SimpleCursorWrapper cursorWrapper = null;
 	
	/**
	 * The handler for a quick log.
	 */
	private QuickLogHandler quickLogHandler = null;
	
	/**
	 * The search language.
	 */
	private String searchLanguage = null; 
	
	/**
	 * The context of AnyMaLog.
	 */
	private Context context;
	
	/**
	 * The configuration service for the requested AnyMaLog profile.
	 */
	private AnymalLogConfigurationService configurationService;
	
	/**
	 * The message handler of the current activity.
	 */
	private Handler activityMessageHandler = null;
	
	/**
	 * The names of the columns to be bound.
	 */
	private String[] from;
	
	/**
	 * The resource identifiers for display the from columns.
	 */
	private int[] to;
	
	/**
	 * The name of the id column.
	 */
	private String dataIdColumn;
 	
 	/**
 	 * The view for searching online.
 	 */
 	private View changeAdapterRow = null;
 	
 	/**
 	 * The ordered list of check state uids.
 	 */
 	private ArrayList<String> checkStateIds = new ArrayList<String>();
 	
 	/**
 	 * A flag indicating, if the cursor adapter is in single check mode.
 	 */
 	private boolean singleCheckMode = false;

 	/**
 	 * Constructor for the <code>SpeciesNameCursorAdapter</code>.
 	 * @param context The context of AnyMaLog.
 	 * @param cursorWrapper The cursor wrapper storing the query object allowing for a requery operation.
 	 * @param layout The layout to be used for the views retrieved from this adapter.
 	 * @param configurationService The configuration service of the current AnyMaLog profile.
 	 * @param from The column names to be displayed from.
 	 * @param to The views, where the column content should be displayed in.
 	 * @param dataIdColumn The name of the id column in the cursor. 
 	 * @param singleCheckMode <code>True</code>, if only a single check should be allowed at one time.
 	 * @param activityMessageHandler The message handler of the current activity.
 	 */
 	public SpeciesNameCursorAdapter(Context context,
 									SimpleCursorWrapper cursorWrapper, 
 									int layout, 
 									AnymalLogConfigurationService configurationService, 
 									String[] from, 
 									int[] to, 
 									String dataIdColumn, 
 									boolean singleCheckMode,
 									Handler activityMessageHandler) {
 		// Wraps the wrapper's current cursor with auto-requery off. Filtering swaps in cursors
 		// from runQueryOnBackgroundThread.
 		super(context, cursorWrapper.getCursor(), false);
 		
 		this.context = context;
 		this.configurationService = configurationService;
 		this.cursorWrapper = cursorWrapper;
 		this.layout = layout;
 		this.dataIdColumn = dataIdColumn;
 		this.from = from;
 		this.to = to;
 		this.searchLanguage = this.configurationService.getConfigurationLanguage();
 		this.singleCheckMode = singleCheckMode;
 		this.activityMessageHandler = activityMessageHandler;
 	}
 	
	@Override
	public int getCount() {
		// One extra row at the end switches to the online search.
		return super.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		
		// The online search row has no cursor item, so it returns null.
		if (position < super.getCount()) {
			item = super.getItem(position);
		}
		
		return item;
	}
 	
 	
	/**
	 * Loads the filtered information in the background.
	 * Uses the filter query provider if set, otherwise requeries the cursor wrapper depending on the configured name search constraint.
	 * @param constraint The constraint, to which the possible values are filtered.
	 * @return The cursor for the filtered values.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor cursor = null;
		
		// A filter query provider, when set, takes precedence over the wrapper's requery.
		if (this.getFilterQueryProvider() != null) {
			cursor = this.getFilterQueryProvider().runQuery(constraint);
		} else {
			int queryPosition = 0;
			
			SearchSpeciesNameConstraint searchInConstraint = this.configurationService.getSearchForNameConstraint();
			String[] parameters = null;
			
			// All passes the language and the constraint twice, using query 0. LocalizedNames and
			// ScientificNames pass the constraint once and pick the query by the constraint's id.
			switch (searchInConstraint) {
			case All:
				parameters = new String[] { this.searchLanguage, constraint.toString(), constraint.toString()};
				break;
			case LocalizedNames:
			case ScientificNames:
				parameters = new String[] { this.searchLanguage, constraint.toString() }; 
				queryPosition = searchInConstraint.getId();
				break;
			}
			
			cursor = this.cursorWrapper.requery(parameters, queryPosition);
		}
		
		return cursor;
	}
	
 	@Override
 	public boolean areAllItemsEnabled() {
 		// Every row is enabled, including the online search row, so it can be clicked.
 		return true;
 	}

 	@Override
 	public View getView(int position, View convertView, ViewGroup parent) {
 		View view = null;
 		
 		// The last position is the online search row. It is built once with its own text and icon
 		// and then cached.
 		if (position >= super.getCount()) {
 			if (this.changeAdapterRow == null) {
 				this.changeAdapterRow = LayoutInflater.from(this.context)
													  .inflate(R.layout.switchsearchrow, null);
 				this.changeAdapterRow.setTag("SWITCH_ADAPTER");
 				
 				TextView textView = (TextView) this.changeAdapterRow.findViewById(R.id.textViewDescriptionDetails);
 				textView.setText(R.string.clickForOnlineSearch);
 				
 				ImageView icon = (ImageView) this.changeAdapterRow.findViewById(R.id.imageViewSearchIcon);
 				icon.setImageResource(R.drawable.icon_online_search);
 			}
 			
 			view = this.changeAdapterRow;
 		} else {
 			// Only GenericIdView instances are handed on for reuse, so the cached search row is
 			// never rebound as a species row.
 			view = super.getView(position, 
 													  (convertView instanceof GenericIdView) ? convertView : null,
 													  parent);
 		}
 		
 		return view;
 	}

	@Override
	public void bindView(View view, Context currentContext, Cursor cursor) {
		// Only species rows are rebound; any other view is left unchanged.
		if (view instanceof GenericWikiLinkView<?>) {
	  		View quickLogView = view.findViewById(R.id.imageViewQuickLog);
			View quickLogWithPictureView = view.findViewById(R.id.imageViewQuickLogWithPicture);
			
			this.updateRowWithInformation(cursor, (GenericWikiLinkView<String>) view, quickLogView, quickLogWithPictureView);
		} 
	}

	@Override
	public View newView(Context currentContext, Cursor cursor, ViewGroup viewGroup) {
		GenericWikiLinkView<String> genericView = new GenericWikiLinkView<String>(currentContext, null, this.layout);
		
		// One quick log handler is shared by all rows. Click listeners are set once per new view,
		// while binding only updates the tags.
		if (this.quickLogHandler == null) {
			this.quickLogHandler = new QuickLogHandler(currentContext, this.activityMessageHandler);
		}
		
		View quickLogView = genericView.findViewById(R.id.imageViewQuickLog);
		View quickLogWithPictureView = genericView.findViewById(R.id.imageViewQuickLogWithPicture);
		
		quickLogView.setOnClickListener(this.quickLogHandler);
		quickLogWithPictureView.setOnClickListener(this.quickLogHandler);
		
		this.updateRowWithInformation(cursor, genericView, quickLogView, quickLogWithPictureView);
		
		return genericView;
	}

	@Override
	public ArrayList<String> getCheckedIds() {
		ArrayList<String> checkedIds = new ArrayList<String>();
		
		// Only species still in the current cursor are returned, in cursor order, even if other
		// uids are marked as checked.
		for (int i = 0; i < super.getCount(); i++) {
			Cursor itemCursor = (Cursor) this.getItem(i);
			
			if (itemCursor != null) {
				String speciesUid = itemCursor.getString(itemCursor.getColumnIndex(this.dataIdColumn));
				
				if (this.checkStateIds.contains(speciesUid)) {
					checkedIds.add(speciesUid);
				}
			}
		}
		
		return checkedIds;
	}

 	private void updateRowWithInformation(Cursor cursor, GenericWikiLinkView<String> view, View quickLogView, View quickLogWithPictureView) {
		// The check state is looked up by the id column, so it survives requeries and reordering.
		String dataId = cursor.getString(cursor.getColumnIndex(this.dataIdColumn));
		view.setDataId(dataId);
		view.setChecked(this.checkStateIds.contains(dataId));
		
		String value = null;

		// from and to are parallel arrays: from[0] is the species name and from[1] the alternative
		// name. The tags and wiki link below depend on that order.
		for (int i = 0; i < this.from.length; i++) {
			value = cursor.getString(cursor.getColumnIndex(this.from[i]));
			TextView textView = (TextView) view.findViewById(this.to[i]);
			textView.setText(value);
			
			if (i == INDEX_SPECIES_NAME) {
				quickLogView.setTag(new QuickLogHandler.InfoContainer(dataId, value, false));
				quickLogWithPictureView.setTag(new QuickLogHandler.InfoContainer(dataId, value, true));
			} else if (i == INDEX_ALTERNATIVE_NAME) {
				view.updateWikiLinkHandler(dataId, value, this.configurationService);
			}
		}
	}
	
	@Override
	public void close() throws IOException {
		// Closing is left to the wrapper.
		if (this.cursorWrapper != null) {
			this.cursorWrapper.close();
		}
	}

	@Override
	/**
	 * Checks the species with the provided parameters and adds the species data id to the list of checked species in the adapter, if necessary.
	 * If the adapter is set to single check mode all checks id are cleared on a check. 
	 * @param uid The species uid to check uncheck for.
	 * @param isChecked <code>True</code>, if the items should be checked.
	 */
	public void toggleCheckState(String uid, boolean isChecked) {
		// In single check mode, any earlier check is dropped and all rows are redrawn to show
		// that. In multi check mode, no refresh is triggered.
		if (isChecked) {
			if (this.singleCheckMode) {
				this.checkStateIds.clear();
				this.checkStateIds.add(uid);
				this.notifyDataSetChanged();
			} else if (!this.checkStateIds.contains(uid)) {
				this.checkStateIds.add(uid);
			}
		} else {
			this.checkStateIds.remove(uid);
		}
	}
	
	@Override
	/**
	 * Checks the species presented by the adapter entry with the provided id. If the adapter is in single check mode, all other checked entries are unchecked automatically.
	 * @param uid The species uid to check. 
	 */
	public void check(String uid) {
		if (this.singleCheckMode) {
			this.checkStateIds.clear();
			this.checkStateIds.add(uid);
			this.notifyDataSetChanged();
		} else if (!this.checkStateIds.contains(uid)) {
			this.checkStateIds.add(uid);
		}
	}
	
	@Override
	/**
	 * Checks or unchecks all species presented by the adapter.
	 * @param isChecked <code>True</code>, if all species should be checked, otherwise all are unchecked.
	 */
	public void checkAll(boolean isChecked) {
		if (this.singleCheckMode) {
			// Checking all contradicts single check mode, so it is rejected with an exception.
			throw new IllegalArgumentException("Adapter is in single check mode, check all not allowed!");
		} else {
			// The check state is reset first. Checking all then marks only the species in the
			// current cursor.
			this.checkStateIds.clear();
			
			if (isChecked) {
				for (int i = 0; i < super.getCount(); i++) {
					Cursor itemCursor = (Cursor) this.getItem(i);
					
					if (itemCursor != null) {
						String speciesUid = itemCursor.getString(itemCursor.getColumnIndex(this.dataIdColumn));
						this.checkStateIds.add(speciesUid);
					}
				}
			}
				 
			this.notifyDataSetChanged();
		}
	}

	@Override
	public void setSearchLanguage(String languageId) {
		// Takes effect with the next query; the initial value is the configuration language.
		this.searchLanguage = languageId;
	}
}
