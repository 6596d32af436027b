/*
 * Feeds an Android ExpandableListView from parallel arrays. Each index is one group: its header
 * shows a title string resource, with an optional icon, and its children are the entries of that
 * index's list. Header views are inflated and filled here. Child views are inflated from the
 * group's layout and handed to the UpdateViewCallback to fill. The three arrays passed to the
 * constructor must share one length, and the adapter keeps the caller's arrays and lists rather
 * than copies.
 */
package de.soltevo.gui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.soltevo.R;

import java.util.ArrayList;

public class ExpandableArrayAdapter extends BaseExpandableListAdapter {
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// ATTRIBUTES
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	private Context context = null;
	
	private LayoutInflater inflater = null;
	
	/**
	 * One list of children per group; getChildrenCount treats a null entry as zero children.
	 */
	private ArrayList<?>[] elements = null;
	
	/**
	 * Layout resource id per group, used to inflate that group's child rows.
	 */
	private int[] elementLayout = null;
	
	/**
	 * String resource id per group, shown in the group header; its length sets the group count.
	 */
	private int[] titles = null;
	
	/**
	 * Optional drawable resource id per group; null means no icons, and a 0 entry leaves that
	 * group without one.
	 */
	private int[] titleIcons = null;
	
	private int titleLayout = R.layout.simpleexpandabletitlelayout;
	
	private UpdateViewCallback updateCallback = null;
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	public ExpandableArrayAdapter(final Context context, final ArrayList<?>[] elements,
			final int[] elementLayout, final int[] titles, final UpdateViewCallback updateCallback) {
		
		super();
		
		// titleIcons is not checked here, so when given it needs at least as many entries as
		// titles, since getGroupView indexes it by group position.
		if ((elements.length != elementLayout.length) || (elements.length != titles.length)) {
			throw new IllegalArgumentException("All passed arrays must have the same length!");
		}
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.elements = elements;
		this.elementLayout = elementLayout;
		this.titles = titles;
		this.updateCallback = updateCallback;
	}
	
	public ExpandableArrayAdapter(final Context context, final ArrayList<?>[] elements,
			final int[] elementLayout, final int[] titles, final int[] titleIcons,
			final UpdateViewCallback updateCallback) {
		
		this(context, elements, elementLayout, titles, updateCallback);
		
		this.titleIcons = titleIcons;
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// OVERRIDDEN METHODS
	// ///////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		return this.elements[groupPosition].get(childPosition);
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		// Packs the group into the high 32 bits and the child into the low 32 bits, e.g. group 2,
		// child 5 gives 8589934592 + 5 = 8589934597.
		return (((long) groupPosition) << 32) | childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
			View convertView, final ViewGroup parent) {
		
		final int viewResource = this.elementLayout[groupPosition];
		// A recycled view is reused only when its id equals this group's layout id; otherwise a
		// fresh row is inflated.
		if ((convertView == null) || (convertView.getId() != viewResource)) {
			convertView = this.inflater.inflate(viewResource, null);
		}
		
		// The callback receives the group index and the child object, and its returned view is
		// what the list shows.
		return this.updateCallback.updateView(groupPosition,
				convertView, this.getChild(groupPosition, childPosition), isLastChild);
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		
		int size = 0;
		if (this.elements[groupPosition] != null) {
			size = this.elements[groupPosition].size();
		}
		return size;
	}

	@Override
	public Object getGroup(final int groupPosition) {
		// Returns the boxed string resource id, not the resolved text.
		return this.titles[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return this.titles.length;
	}

	@Override
	public long getGroupId(final int groupPosition) {
		// Uses the same high-bits encoding as getChildId, with the low 32 bits left at zero.
		return ((long) groupPosition) << 32;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
			final ViewGroup parent) {
		
		if ((convertView == null) || (convertView.getId() != this.titleLayout)) {
			convertView = this.inflater.inflate(this.titleLayout, null);
		}
		
		final TextView titleView = ((TextView) convertView.findViewById(R.id.textViewRowTitle));
		titleView.setText(this.titles[groupPosition]);
		
		if ((this.titleIcons != null) && (this.titleIcons[groupPosition] != 0)) {
			
			// set image
			final Drawable imgResource = this.context.getResources().getDrawable(this.titleIcons[groupPosition]);
			
			// set height depending on the text size
			titleView.measure(0, 0);
			// After measuring with unconstrained specs, the icon side is the text height minus the
			// top and bottom compound padding, and the bounds below make it a square of that side.
			final int maxHeight = titleView.getMeasuredHeight() - titleView.getCompoundPaddingTop()
					- titleView.getCompoundPaddingBottom();
			imgResource.setBounds(0, 0, maxHeight, maxHeight);
			
			// add image on the right hand side
			titleView.setCompoundDrawables(null, null, imgResource, null);
		}
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}
}
