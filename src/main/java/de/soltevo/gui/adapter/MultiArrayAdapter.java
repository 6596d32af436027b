/*
 * Flattens several lists into one ListView. Each section may start with a title row, when its
 * title resource id is non-zero, followed by the section's elements. updateTotalCount records the
 * cumulative end position of every section in endIndex, getArrayIndex maps a list position to a
 * section, and getItemForArrayIndex maps it to a title or an element. Title rows are inflated here
 * and are disabled; element rows use the section's layout and are filled by the
 * UpdateViewCallback. After changing any list, callers must call notifyDataSetChanged or
 * notifyDataSetInvalidated so the counts are rebuilt.
 */
package de.soltevo.gui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.soltevo.R;
import de.soltevo.data.KeyValuePair;

import java.util.ArrayList;

public class MultiArrayAdapter extends BaseAdapter {
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// ATTRIBUTES
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	private Context context = null;
	
	private LayoutInflater inflater = null;
	
	private ArrayList<?>[] elements = null;
	
	private int[] elementLayout = null;
	
	/**
	 * String resource id per section; 0 means the section has no title row.
	 */
	private int[] titles = null;
	
	private int[] titleIcons = null;
	
	private int titleLayout = R.layout.simpletitlelayout;
	
	private UpdateViewCallback updateCallback = null;
	
	/**
	 * The total number of rows (elements and titles) managed by this adapter implementation.
	 */
	private int totalCount = 0;
	
	/**
	 * The last used index of each ArrayList, used to distinguish the different ArrayList instances and optionally their
	 * title.
	 */
	private int[] endIndex;
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	public MultiArrayAdapter(final Context context, final ArrayList<?>[] elements,
			final int[] elementLayout, final int[] titles, final UpdateViewCallback updateCallback) {
		
		super();
		
		if ((elements.length != elementLayout.length) || (elements.length != titles.length)) {
			throw new IllegalArgumentException("All passed arrays must have the same length!");
		}
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.elements = elements;
		this.elementLayout = elementLayout;
		this.titles = titles;
		this.updateCallback = updateCallback;
		// Must be allocated before updateTotalCount fills it.
		this.endIndex = new int[elements.length];
		this.updateTotalCount();
	}
	
	public MultiArrayAdapter(final Context context, final ArrayList<?>[] elements,
			final int[] elementLayout, final int[] titles, final int[] titleIcons,
			final UpdateViewCallback updateCallback) {
		
		this(context, elements, elementLayout, titles, updateCallback);
		
		this.titleIcons = titleIcons;
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// UTILITY METHODS
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	private void updateTotalCount() {
		// Each section adds one row for a non-zero title plus its element count, and endIndex
		// stores the running total, one past the section's last position. E.g. titles {t, 0} with
		// 2 and 3 elements give endIndex {3, 6} and totalCount 6. Every list must be non-null
		// here.
		this.totalCount = 0;
		int index = 0;
		for (final int title : this.titles) {
			
			if (title != 0) {
				++totalCount;
			}
			
			this.totalCount += this.elements[index].size();
			this.endIndex[index] = this.totalCount;
			
			++index;
		}
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// OVERRIDDEN METHODS
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public int getCount() {
		return this.totalCount;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Title rows are disabled, so the list view has to ask isEnabled for each position.
		return false;
	}

	@Override
	public boolean isEnabled(final int position) {
		
		boolean enabled = true;
		final int arrayIndex = this.getArrayIndex(position);
		final KeyValuePair<Object, Boolean> itemAndTitleFlag = this.getItemForArrayIndex(position, arrayIndex);
		
		if (itemAndTitleFlag != null) {
			// The identity comparison holds because getItemForArrayIndex only ever sets
			// Boolean.TRUE or Boolean.FALSE, so title rows are the only disabled rows.
			enabled = (itemAndTitleFlag.getValue() == Boolean.FALSE) ? true : false;
		}
		return enabled;
	}

	@Override
	public Object getItem(final int position) {
		
		final int arrayIndex = this.getArrayIndex(position);
		// The key is the title's resource id for a title row, or null when the position lies past
		// the section's elements.
		return this.getItemForArrayIndex(position, arrayIndex).getKey();
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		// Counts are rebuilt before the base class notifies observers, so they read the new
		// getCount.
		this.updateTotalCount();
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		this.updateTotalCount();
		super.notifyDataSetInvalidated();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		// determine the ArrayList index
		final int arrayIndex = this.getArrayIndex(position);
		
		// find the item to return
		final KeyValuePair<Object, Boolean> itemAndIsTitle = this.getItemForArrayIndex(position, arrayIndex);
		
		// Only title rows take this branch; element rows, including the first row of an untitled
		// section, take the other.
		if (itemAndIsTitle.getValue() == Boolean.TRUE) {
			
			// A recycled view is reused only when its id matches the title layout id; otherwise a
			// fresh one is inflated.
			if ((convertView == null) || (convertView.getId() != this.titleLayout)) {
				convertView = this.inflater.inflate(this.titleLayout, null);
			}
			
			final TextView titleView = ((TextView) convertView.findViewById(R.id.textViewRowTitle));
			titleView.setText(this.titles[arrayIndex]);
			
			if ((this.titleIcons != null) && (this.titleIcons[arrayIndex] != 0)) {
				
				// set image
				final Drawable imgResource = this.context.getResources().getDrawable(this.titleIcons[arrayIndex]);
				
				// set height depending on the text size
				titleView.measure(0, 0);
				final int maxHeight = titleView.getMeasuredHeight() - titleView.getCompoundPaddingTop()
						- titleView.getCompoundPaddingBottom();
				imgResource.setBounds(0, 0, maxHeight, maxHeight);
				
				// add image on the left hand side
				titleView.setCompoundDrawables(imgResource, null, null, null);
			}
			
		} else {
			
			final int viewResource = this.elementLayout[arrayIndex];
			if ((convertView == null) || (convertView.getId() != viewResource)) {
				convertView = this.inflater.inflate(viewResource, null);
			}
			
			// The callback gets the section index as its group position and may return a different
			// view, which is then shown.
			convertView = this.updateCallback.updateView(arrayIndex, convertView, itemAndIsTitle.getKey(),
					this.isLastElement(arrayIndex, position));
		}
		
		return convertView;
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE HELPER METHODS
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	private boolean isLastElement(final int arrayIndex, final int position) {
		
		// A section starts at the previous section's end position, or at 0 for the first section.
		int startPosition = 0;
		if (arrayIndex > 0) {
			startPosition = this.endIndex[arrayIndex - 1];
		}
		
		final boolean isLastElement;
		// The first row is the title when the section has one, so it is the last element only in
		// an untitled section with a single element.
		if (position == startPosition) {
			if ((this.titles[arrayIndex] == 0) && (this.elements[arrayIndex].size() == 1)) {
				isLastElement = true;
				
			} else {
				isLastElement = false;
			}
			
		} else {
			final int titleOffset = (this.titles[arrayIndex] != 0) ? 1 : 0;
			// Turns the position into a one-based element number and compares it with the size.
			// E.g. with endIndex {3, 6} and a titled first section of 2, position 2 gives 2 - 0 -
			// 1 + 1 = 2, the last element.
			if (this.elements[arrayIndex].size() == (position - startPosition - titleOffset + 1)) {
				isLastElement = true;
				
			} else {
				isLastElement = false;
			}
		}
		
		return isLastElement;
	}
	
	private int getArrayIndex(final int position) {
		
		int startPosition = 0;
		int arrayIndex = 0;
		// Scans linearly for the first section whose start-inclusive, end-exclusive range holds
		// the position. Empty untitled sections have start equal to end and are skipped, and a
		// position past all sections yields elements.length.
		for (final int lastPosition : this.endIndex) {
			if ((position >= startPosition) && (position < lastPosition)) {
				break;
			}
			
			startPosition = lastPosition;
			++arrayIndex;
		}
		
		return arrayIndex;
	}
	
	private KeyValuePair<Object, Boolean> getItemForArrayIndex(final int position, final int arrayIndex) {
		
		Object o = null;
		int startPosition = 0;
		Boolean isTitle = Boolean.FALSE;
		
		if (arrayIndex > 0) {
			startPosition = this.endIndex[arrayIndex - 1];
		}
		
		// A section's first row is its title if it has one, otherwise its element 0.
		if (position == startPosition) {
			if (this.titles[arrayIndex] != 0) {
				o = this.titles[arrayIndex];
				isTitle = Boolean.TRUE;
				
			} else {
				o = this.elements[arrayIndex].get(0);
			}
			
		} else {
			
			// Subtracts one for the title row, e.g. position 4 in an untitled section starting at
			// 3 gives element 1.
			final int itemIndex = (position - startPosition) - ((this.titles[arrayIndex] != 0) ? 1 : 0);
			// Positions past the section's elements leave the item null instead of throwing.
			if (this.elements[arrayIndex].size() > itemIndex) {
				o = this.elements[arrayIndex].get(itemIndex);
			}
		}
		
		return new KeyValuePair<Object, Boolean>(o, isTitle);
	}
}
