/*
 * Feeds a list view with species results from an online name search, followed by extra rows: a
 * progress row while a search runs and a last row that switches back to local search. The
 * OnlineSpeciesNameFilter built in the constructor gets a reference to this adapter.
 * startFiltering and filteringComplete show and hide the progress row, and updateItems replaces
 * the results. The two filtering calls go through a Handler, so the isFiltering flag and the
 * redraw change on the thread that created the adapter. Check state is kept as species uids apart
 * from the result list, so it survives new results.
 */
package org.gallalio.anymallog.gui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import de.soltevo.services.ConnectivityService;

import java.util.ArrayList;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.communication.OnlineSpeciesNameFilter;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.gui.GenericWikiLinkView;
import org.gallalio.anymallog.gui.QuickLogHandler;

public class SpeciesNameOnlineAdapter extends BaseAdapter implements SpeciesNameAdapter {
    
    /**
     * Current search results. Positions below its size are species rows, and the positions after
     * them are the extra rows.
     */
    private ArrayList<SpeciesInformation> speciesList = new ArrayList<SpeciesInformation>();
    
    /**
     * Created once in the constructor with a reference to this adapter. It is returned by
     * getFilter and also receives the search language.
     */
    private OnlineSpeciesNameFilter       filter      = null;
    
    /**
     * Switch row view, inflated on the first request for the last position and then returned for
     * every later request.
     */
    private View                          changeAdapterRow    = null;
    
    private Context                       context             = null;
    /**
     * Created lazily with the first new species row and shared as the click listener of the quick
     * log icons of all rows.
     */
    private QuickLogHandler               quickLogHandler     = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that runs the constructor.
     * Messages sent from any thread are handled there.
     */
    private Handler                       messageHandler      = null;
    private AnymalLogMessageHandler       parentMessageHandler = null;
    
    private AnymalLogConfigurationService configurationService = null;
    
    private static final int StartFilteringMessage = 1;
    private static final int FilteringCompleteMessage = 2;
    
    /**
     * Uids of checked species, kept apart from speciesList so checks outlive a result update. It
     * may hold uids that are not in the current results.
     */
    private ArrayList<String>             checkStateIds       = new ArrayList<String>();
    
    /**
     * When true, at most one uid is kept checked and checkAll is refused.
     */
    private boolean singleCheckMode = false;
    
    public SpeciesNameOnlineAdapter(Context context, AnymalLogMessageHandler parentMessageHandler, AnymalLogConfigurationService configurationService, ConnectivityService connectivityService, boolean singleCheckMode) {
        this.context = context;
        this.configurationService = configurationService;
        
        // Initialize filter:
        this.filter = new OnlineSpeciesNameFilter(this, this.configurationService, connectivityService);
        this.parentMessageHandler = parentMessageHandler;
        
        this.singleCheckMode = singleCheckMode;
        
        messageHandler = new Handler() {
            /*
             * (non-Javadoc)
             * @see android.os.Handler#handleMessage(android.os.Message)
             */
            @Override
            public void handleMessage(Message message) {
                // Both messages only flip isFiltering and redraw, which adds or removes the
                // progress row counted in getCount.
                switch (message.what) {
                case StartFilteringMessage:
                    isFiltering = true;
                    notifyDataSetChanged();
                    break;
                case FilteringCompleteMessage:
                    isFiltering = false;
                    notifyDataSetChanged();
                    break;
                }
            }
        };
    }
    
    /**
     * Written only on the handler's thread. True adds the progress row.
     */
    boolean isFiltering = false;
    
    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // One extra row for the switch row, which is always present. Example: 3 results while
        // filtering give 3 + 2 = 5 rows: 0 to 2 are species, 3 is progress and 4 is switch. When
        // not filtering the count is 4 and row 3 is the switch row.
        int additionalCount = 1;
        
        if (this.isFiltering) {
            additionalCount++;
        }
        
        return this.speciesList.size() + additionalCount;
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // The progress and switch rows have no item, so null is returned for them.
        Object item = null;
        
        if (position < this.speciesList.size()) {
            item = this.speciesList.get(position);
        }
        
        return item;
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids are not stable across result updates.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        
        if (position >= this.speciesList.size()) {
            // The last position is tested first, so with no search running the row at
            // speciesList.size() is the switch row and not a progress row.
            if (position == getCount() - 1) {
                if (changeAdapterRow == null) {
                    LayoutInflater inflater = LayoutInflater.from(this.context);
                    changeAdapterRow = inflater.inflate(R.layout.switchsearchrow, null);
                    // The tag marks this view as the switch row.
                    changeAdapterRow.setTag("SWITCH_ADAPTER");
                    
                    TextView textViewTitle = (TextView) changeAdapterRow.findViewById(R.id.textViewSwitchSearchTitle);
                    View viewDescription = changeAdapterRow.findViewById(R.id.textViewDescriptionDetails);
                    
                    ImageView imageView = (ImageView) changeAdapterRow.findViewById(R.id.imageViewSearchIcon);
                    imageView.setImageResource(R.drawable.bdb_menu_search);
                    
                    // INVISIBLE rather than GONE keeps the description's space in the row layout.
                    viewDescription.setVisibility(View.INVISIBLE);
                    
                    textViewTitle.setText(R.string.clickForReturnToLocal);
                }
                
                view = changeAdapterRow;
            } else if (position == this.speciesList.size()) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                // The progress row is inflated fresh on each request, and convertView is not
                // reused for it.
                view = inflater.inflate(R.layout.searching_progressrow, null);
            }
        } else {
            GenericWikiLinkView<String> genericView = null;
            
            View quickLogView = null;
            View quickLogWithPictureView = null;
            
            // Only a GenericWikiLinkView can be reused. Anything else, such as a recycled switch
            // or progress row, gets a new checkable row.
            if (convertView == null || !(convertView instanceof GenericWikiLinkView<?>)) {
                genericView = new GenericWikiLinkView<String>(this.context, null, R.layout.checkablerow);
                
                quickLogView = genericView.findViewById(R.id.imageViewQuickLog);
                quickLogWithPictureView = genericView.findViewById(R.id.imageViewQuickLogWithPicture);
                
                view = genericView;
                
                if (quickLogHandler == null) {
                    quickLogHandler = new QuickLogHandler(this.context, parentMessageHandler);
                }
                
                // Listeners are attached only when a row is created, since recycled rows already
                // carry the shared handler. The tags set below tell the handler which species a
                // click is for.
                quickLogView.setOnClickListener(quickLogHandler);
                quickLogWithPictureView.setOnClickListener(quickLogHandler);
            } else {
                genericView = (GenericWikiLinkView<String>) convertView;
                
                quickLogView = genericView.findViewById(R.id.imageViewQuickLog);
                quickLogWithPictureView = genericView.findViewById(R.id.imageViewQuickLogWithPicture);
                
                view = convertView;
            }
            
            TextView speciesNameView = (TextView) view.findViewById(R.id.checkableRowTitle);
            TextView speciesScientificNameView = (TextView) view.findViewById(R.id.checkableRowCaption);
            
            SpeciesInformation info = this.speciesList.get(position);
            
            // Check state is read from checkStateIds on each bind, so a recycled row never keeps
            // the previous species' state.
            genericView.setChecked(checkStateIds.contains(info.getSpeciesUid()));
            genericView.setDataId(info.getSpeciesUid());
            
            // Both icons carry the same uid and name. The boolean is false for the plain quick log
            // icon and true for the picture one.
            QuickLogHandler.InfoContainer quickLogInfo = new QuickLogHandler.InfoContainer(info.getSpeciesUid(), info.getDisplayedName(), false);
            quickLogView.setTag(quickLogInfo);
            
            QuickLogHandler.InfoContainer pictureLogInfo = new QuickLogHandler.InfoContainer(info.getSpeciesUid(), info.getDisplayedName(), true);
            quickLogWithPictureView.setTag(pictureLogInfo);
            
            speciesNameView.setText(info.getDisplayedName());            
            speciesScientificNameView.setText(info.getSpeciesAlternativeName());
            genericView.updateWikiLinkHandler(info.getSpeciesUid(), info.getSpeciesAlternativeName(), this.configurationService);
            
        }
        
        return view;
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.ListAdapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Every row, including the progress and switch rows, reports as enabled.
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.Filterable#getFilter()
     */
    @Override
    public Filter getFilter() {
        return this.filter;
    }
    
    /**
     * Clears the adapter entries.
     */
    public void clear() {
        // Only the results are dropped; checked uids remain.
        this.speciesList.clear();
        
        notifyDataSetChanged();
    }
    
    public void startFiltering() {
        // Posts a message instead of changing state directly, so it can be called from a worker
        // thread. The change happens later on the handler's thread.
        messageHandler.sendEmptyMessage(StartFilteringMessage);
    }
    
    public void filteringComplete() {
        messageHandler.sendEmptyMessage(FilteringCompleteMessage);
    }
    
    /**
     * Can be called when new species data has become available.
     * 
     * @param information
     *            the collection of new species entries.
     */
    public void updateItems(ArrayList<SpeciesInformation> information) {
        // Replaces the results wholesale, and a null argument leaves the list empty. Check state
        // is kept.
        this.speciesList.clear();
        if (information != null) {
            this.speciesList.addAll(information);
        }
        notifyDataSetChanged();
    }
    
    @Override
    public ArrayList<String> getCheckedIds() {
        // Returns only uids that are both checked and in the current results, in result order.
        // Checked uids from earlier searches are left out.
        ArrayList<String> checkedIds = new ArrayList<String>();
        
        for (SpeciesInformation information : this.speciesList) {
            String speciesUid = information.getSpeciesUid();
            
            if (checkStateIds.contains(speciesUid)) {
                checkedIds.add(speciesUid);
            }
        }
        
        return checkedIds;
    }
    
    @Override
    public void toggleCheckState(String id, boolean checked) {
        // In single mode the new uid replaces any other, and all rows redraw to clear the old
        // check mark. In multi mode the uid is added once, without a redraw.
        if (checked) {
            if (this.singleCheckMode) {
                this.checkStateIds.clear();
                this.checkStateIds.add(id);
                this.notifyDataSetChanged();
            } else if (!this.checkStateIds.contains(id)) {
                this.checkStateIds.add(id);
            }
        } else {
            // Removes the uid if it is present. No redraw follows.
            this.checkStateIds.remove(id);
        }
    }
    
    @Override
    public void check(String id) {
        // Same as toggleCheckState with checked set to true.
        if (this.singleCheckMode) {
            this.checkStateIds.clear();
            this.checkStateIds.add(id);
            this.notifyDataSetChanged();
        } else if (!this.checkStateIds.contains(id)) {
            this.checkStateIds.add(id);
        }
    }
    
    @Override
    public void checkAll(boolean checked) {
        // Clears all checks, including uids outside the current results. Then, if checked is true,
        // it checks each uid of the current results.
        if (!this.singleCheckMode) {
            checkStateIds.clear();
            
            if (checked) {
                for (SpeciesInformation info : speciesList) {
                    checkStateIds.add(info.getSpeciesUid());
                }
            }
            
            this.notifyDataSetChanged();
        } else {
            // Single check mode cannot hold several uids, so the call fails.
            throw new IllegalArgumentException("Adapter is in single check mode, check all not allowed!");
        }
    }
    
    @Override
    public void setSearchLanguage(String language) {
        // Passed through to the filter unchanged.
        this.filter.setSearchLanguage(language);
    }
}
