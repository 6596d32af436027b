/*
 * Feeds an expandable list with one group per title, whose children come from the
 * ChildDataContainer at the same index. Group rows are built here with an optional right-hand icon
 * scaled to the title's text height. Child rows are only prepared, either from an inflated layout
 * or as an empty LinearLayout, and are then filled by the UpdateViewCallback. The group count
 * follows the titles array, which setTitles can replace later.
 */
package org.gallalio.anymallog.gui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.soltevo.gui.adapter.UpdateViewCallback;

import java.util.ArrayList;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.data.ChildDataContainer;

/**
 * This adapter is a simple standard adapter for the LogForm that takes a list of children data
 * containers to generate its list of groups.
 * 
 * 
 */
public class SimpleExpandableLogFormAdapter<T extends ChildDataContainer<C>, C>
		extends BaseExpandableListAdapter {
	private Context context = null;
	private LayoutInflater inflater = null;
	private ArrayList<T> elements = null;
	private String[] titles = null;
	/**
	 * These are optional and indexed like titles; an entry of 0 means that group has no icon.
	 */
	private int titleIcons[] = null;
	/**
	 * The value -1 means no child layout was given, so each child gets a fresh LinearLayout.
	 */
	private int elementLayout = -1;
	private int titleLayout = R.layout.simpleexpandabletitlelayout;
	private UpdateViewCallback updateCallback = null;

	/**
	 * titleIcons must have at least as many entries as titles, because it is indexed by group
	 * position.
	 */
	public SimpleExpandableLogFormAdapter(Context context, ArrayList<T> elements, int elementLayout,
			String[] titles, int[] titleIcons, UpdateViewCallback updateCallback) {
		this(context, elements, elementLayout, titles, updateCallback);
		this.titleIcons = titleIcons;
	}

	public SimpleExpandableLogFormAdapter(Context context, ArrayList<T> elements, String[] titles,
			UpdateViewCallback updateCallback) {
		// Elements and titles must match one-to-one; for example, 3 containers with 2 titles
		// throws.
		if (elements.size() != titles.length) {
			throw new IllegalArgumentException(
					"All passed arrays must have the same length!");
		}

		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// The adapter works on a copy, so later changes to the caller's list do not affect it.
		this.elements = new ArrayList<T>(elements);
		this.titles = titles;
		this.updateCallback = updateCallback;
	}

	public SimpleExpandableLogFormAdapter(Context context, ArrayList<T> elements, int elementLayout,
			String[] titles, UpdateViewCallback updateCallback) {
		this(context, elements, titles, updateCallback);
		this.elementLayout = elementLayout;
	}

	public ArrayList<T> getElements() {
		return elements;
	}

	@SuppressWarnings("unchecked")
	public Object getChild(int groupPosition, int childPosition) {
		// This delegates to the group's container, and positions out of range throw rather than
		// returning null.
		return elements.get(groupPosition).getChild(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The group goes in the upper 32 bits and the child in the lower bits; for example, group
		// 2 and child 5 give 0x0000000200000005.
		long id = ((long) groupPosition) << 32;
		id |= childPosition;

		return id;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View resultView = convertView;

		if (elementLayout != -1) {
			// convertView is reused only when its view id equals elementLayout; otherwise a new
			// view is inflated.
			if ((resultView == null) || (resultView.getId() != elementLayout)) {
				resultView = inflater.inflate(elementLayout, null);
			}
		} else {
			// Without a layout, convertView is ignored and every call creates a new LinearLayout
			// with the list-entry background.
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setBackgroundResource(R.drawable.shape_list_entry);
			resultView = linearLayout;
		}

		// The view returned by the callback, not resultView itself, is what the list displays.
		return updateCallback.updateView(groupPosition,
				resultView, getChild(groupPosition, childPosition), isLastChild);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int childCount = 0;

		// Groups beyond the elements report zero children, which can happen if setTitles installs
		// more titles than there are containers.
		if (elements.size() > groupPosition) {
			childCount = elements.get(groupPosition).size();
		}

		return childCount;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return titles[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return titles.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// This uses the same upper-32-bit packing as getChildId, with the low bits left at zero.
		return ((long) groupPosition) << 32;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		View resultView = convertView;

		// This uses the same reuse rule as the child views, comparing the view id with
		// titleLayout.
		if ((resultView == null) || (resultView.getId() != titleLayout)) {
			resultView = inflater.inflate(titleLayout, null);
		}

		TextView titleView = (TextView) resultView.findViewById(R.id.textViewRowTitle);
		titleView.setText(titles[groupPosition]);

		// An icon is drawn only when an icons array was given and that group's entry is nonzero.
		if (titleIcons != null && titleIcons[groupPosition] != 0) {
			Drawable iconDrawable = context.getResources().getDrawable(titleIcons[groupPosition]);

			// Scale the icon to the text height of the title
			titleView.measure(0, 0);
			// measure(0, 0) uses an unspecified spec to get the natural height, and removing the
			// compound paddings leaves the text area. For example, a height of 60 with paddings of
			// 10 and 10 gives a 40×40 icon.
			int maxHeight = titleView.getMeasuredHeight() - titleView.getCompoundPaddingTop()
					- titleView.getCompoundPaddingBottom();
			iconDrawable.setBounds(0, 0, maxHeight, maxHeight);

			// setCompoundDrawables uses the bounds set above, and the third argument places the
			// icon at the right end.
			titleView.setCompoundDrawables(null, null, iconDrawable, null);
		}

		return resultView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are derived from positions rather than content, so they are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * The titles are replaced without a length check or a notification, so the list updates only
	 * once the adapter is notified.
	 */
	public void setTitles(String[] titles) {
		this.titles = titles;
	}
}
