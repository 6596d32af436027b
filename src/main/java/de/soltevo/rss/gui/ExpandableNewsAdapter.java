/*
 * Adapts a list of news items for an expandable list view: each group row inflates the newsrow
 * layout with the item's formatted publication date and title, and each group has one child, a
 * TextView that renders the item's description as HTML with tappable links. The adapter keeps the
 * list passed to its constructor and reads it on every call, so group count and content follow
 * that list.
 */
package de.soltevo.rss.gui;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.soltevo.R;
import de.soltevo.rss.data.Item;
import de.soltevo.rss.util.DateAndTimeUtil;

import java.util.List;

/**
 * Expandable listview adapter to show all news in {@link android.widget.ExpandableListView}
 */
public class ExpandableNewsAdapter extends BaseExpandableListAdapter {
	
	private List<Item>  newsItems = null;
	private Context context = null; 
	private LayoutInflater inflater = null;

	
	public ExpandableNewsAdapter(Context context, List<Item> newsItems) {
		super();
		
		this.context = context;
		this.newsItems = newsItems;
		this.inflater = LayoutInflater.from(context);		
    
	}

	@Override
	public boolean hasStableIds() {		
		// Ids are plain positions, which change if the list changes, so they are not declared
		// stable.
		return false;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The child position is ignored because every group has exactly one child, the description
		// String that getChildView casts back.
		return newsItems.get(groupPosition).getDescription();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View row = null;
		
		// acquire view
		if (convertView == null) {
			// A recycled view is reused only if it is a TextView; any other view type gets a fresh
			// TextView so the later cast holds.
			row = new TextView(context);
		} else if (convertView instanceof TextView) {
			row = convertView;
		} else {
			row = new TextView(context);
		}
		
		TextView realView = (TextView) row;
		// retrieve data
		String currentItem = (String) getChild(groupPosition, childPosition); 		
		
		// set text
		realView.setText(Html.fromHtml(currentItem));
		// only react if HREF is clicked
		realView.setClickable(false);
		// The row itself ignores clicks, while LinkMovementMethod makes the links inside the HTML
		// text respond to taps.
		realView.setLongClickable(false);
		realView.setMovementMethod(LinkMovementMethod.getInstance());
		realView.setLinksClickable(true);

		return row;
		
	}

	@Override
	public int getChildrenCount(int position) {
		// One child per group, which matches getChild ignoring childPosition.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return newsItems.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return newsItems.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		Item currentItem = (Item) getGroup(groupPosition);
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.newsrow, null);		
		} else if (convertView.getId() != R.layout.newsrow) {
			//it is some other layout, find the right one
			convertView = inflater.inflate(R.layout.newsrow, null);
		}
		
		//get all subviews 
		TextView publicationDate =  (TextView) convertView.findViewById(R.id.textViewDate);
		TextView title = (TextView) convertView.findViewById(R.id.textViewTitle);

		//add relevant data to subviews
		publicationDate.setText(DateAndTimeUtil.DateAndTimeFormat.format(currentItem.getPublicationDate().getTime()));
		title.setText(currentItem.getTitle());
				
		return convertView;	
	}

	/**
	 * Children cannot be selected; link taps are still handled by the movement method.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// we only have non-selectable elements
		return false;
	}

}

/* EOF */
