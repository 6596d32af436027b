package org.gallalio.anymallog.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.soltevo.gui.adapter.UpdateViewCallback;
import de.soltevo.util.DateAndTimeUtil;

import java.util.ArrayList;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.data.LogFormDisplayInfo;
import org.gallalio.anymallog.data.LogFormFieldDisplayInfo;
import org.gallalio.anymallog.data.SightingDisplayInformation;
import org.gallalio.anymallog.gui.adapter.SimpleExpandableLogFormAdapter;
import org.gallalio.anymallog.gui.layout.LayoutFactory;

/**
 * Common functions for visual elements in activities that display species information and "more info" data  
 *
 */
public class SpeciesInfoViewWorker {

	private Context context = null;
	private View mainView = null;
	private DisplayMoreInfoClickListener moreInfoClickListener = null;
	private ViewFlipper flipper = null;
	
	/**
	 * mainView must contain the flipper, the close image and the more-info list. All of them are
	 * looked up and wired here.
	 */
	public SpeciesInfoViewWorker(Context context, View mainView)
	{
		this.context = context;
		this.mainView = mainView;
		this.flipper = (ViewFlipper) mainView.findViewById(R.id.viewFlipperSightingsView);
		this.moreInfoClickListener = new DisplayMoreInfoClickListener(this.flipper);
		initializeOnClickListeners();
	}
	
	private void initializeOnClickListeners() 
	{
		View closeMoreInfoView = mainView.findViewById(R.id.imageViewCloseMoreInfo);
		closeMoreInfoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes back one child, from the more-info view to the list.
				SpeciesInfoViewWorker.this.flipper.showPrevious();
			}
		});
	}
	
	/**
	 * Configures the more info link in the item
	 * @param convertView The item view to configure
	 * @param information The info to display
	 */
	public void configureMoreInfoClickListener(View convertView, SightingDisplayInformation information) 
	{
		View moreInfoView = convertView.findViewById(R.id.imageViewMoreInfo);
		// The sighting travels as the view tag. This lets one shared listener instance serve every
		// item and read the data back on click.
		moreInfoView.setTag(information);
		moreInfoView.setOnClickListener(this.moreInfoClickListener);
	}	
	
	/**
	 * Does the current view handle the back key? Switches to another moreInfo view if possible, returns false if not possible to handle it anymore
	 * @return true if the current view handles it, false if the action couldn't be handled directly
	 */
	public boolean handleBackKeyOnFlipper()
	{
		boolean handled = false;
		// Child 0 is the list. Only a deeper child is handled, by stepping back one.
		if(this.flipper.getDisplayedChild() > 0)
		{
			this.flipper.showPrevious();
			handled = true;
		}
		return handled;
	}
	
	private class DisplayMoreInfoClickListener implements View.OnClickListener, UpdateViewCallback
	{
		private ViewFlipper viewFlipper = null;
		private ExpandableListView expandableListView = null;
		private TextView textViewSpeciesName = null;
		private TextView textViewSpeciesAlternativeName = null;
		private TextView textViewSightingTime = null;
		
		private SimpleExpandableLogFormAdapter<LogFormDisplayInfo, LogFormFieldDisplayInfo> adapter = null;
						
		/**
		 * Creates the instance
		 * @param viewFlipper The flipper switching between the list and the "more info" view
		 */
		public DisplayMoreInfoClickListener(ViewFlipper viewFlipper)
		{
			this.viewFlipper = viewFlipper;
			
			this.expandableListView = (ExpandableListView) mainView.findViewById(R.id.sightingsViewMoreInfoView);

			// setup additional views for the "more info" elements
			View headerView = LayoutInflater.from(context).inflate(R.layout.addspeciesinfoview, null);
			// The header is added once, before updateInformationView sets any adapter on this
			// list.
			expandableListView.addHeaderView(headerView);
			
			this.textViewSightingTime = (TextView)headerView.findViewById(R.id.textViewSightingTime);
			this.textViewSpeciesName = (TextView)headerView.findViewById(R.id.textViewSpeciesName);			
			this.textViewSpeciesAlternativeName = (TextView)headerView.findViewById(R.id.textViewSpeciesAlternativeName);
		}
		
		/**
		 * Updates information in the view
		 * @param information The sighting to display
		 */
		public void updateInformationView(SightingDisplayInformation information)
		{
			textViewSightingTime.setText(DateAndTimeUtil.DateAndTimeFormat.format(information.getDate().getTime()));
			textViewSpeciesName.setText(information.getSpeciesName());
			// The alternative name is always cleared, never filled.
			textViewSpeciesAlternativeName.setText("");						
			ArrayList<LogFormDisplayInfo> displayInfo = information.getLogFormDisplayInfo();
			// titles[i] is the name of displayInfo group i. Both stay in the same order.
			String[] titles = new String[displayInfo.size()];
			for (int i = 0; i < displayInfo.size(); i++) {
				titles[i] = displayInfo.get(i).getName();
			}
			
			// The adapter is created on the first display only. Later calls refill its element
			// list in place and notify it, so the list keeps the same adapter.
			if(adapter == null)
			{
				adapter = new SimpleExpandableLogFormAdapter<LogFormDisplayInfo, LogFormFieldDisplayInfo>(context, displayInfo, titles, this);
				expandableListView.setAdapter(adapter);
			}
			else
			{
				adapter.setTitles(titles);
				adapter.getElements().clear();
				adapter.getElements().addAll(displayInfo);
				adapter.notifyDataSetChanged();
			}
			
			// Every group is expanded after each update. Group positions run from 0 to size-1, and
			// the header view is not counted among them.
			for (int i = 0; i < displayInfo.size(); i++) {
				expandableListView.expandGroup(i);
			}			
		}
		
		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		public void onClick(View clickedView)
		{
			// The tag is the SightingDisplayInformation set by configureMoreInfoClickListener.
			SightingDisplayInformation information = (SightingDisplayInformation) clickedView.getTag();
			updateInformationView(information);
			viewFlipper.showNext();						
		}
		/* (non-Javadoc)
		 * @see de.soltevo.gui.adapter.UpdateViewCallback#updateView(int, android.view.View, java.lang.Object, boolean)
		 */
		public View updateView(int position, View convertView, Object data, boolean lastElement) {
			LogFormFieldDisplayInfo fieldDisplayInfo = (LogFormFieldDisplayInfo)data;
			LinearLayout layoutView = (LinearLayout)convertView;
			// Rows are expected to be LinearLayouts. Children are removed so a recycled row does
			// not keep the previous field's components.
			layoutView.removeAllViews();
			LayoutFactory.createGuiComponent(layoutView, context, fieldDisplayInfo);
			return  layoutView;
		}			
	}					
}
