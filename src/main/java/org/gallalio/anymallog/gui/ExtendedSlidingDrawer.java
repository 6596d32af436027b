/*
 * A SlidingDrawer that swaps its handle image between an opened and a closed drawable, forwards
 * scroll start and end to any number of registered listeners, and can move the handle to the left,
 * center or right edge. initialize reads orientation and offsets from android attributes plus
 * custom styleable attributes, then registers the drawer as its own open, close and scroll
 * listener. onMeasure sizes the content to the space left after the handle and top offset.
 * onLayout lets the base class lay out first, then moves only the handle when it is not centered
 * and the drawer is not moving.
 */
package org.gallalio.anymallog.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SlidingDrawer;

import java.util.ArrayList;
import java.util.Iterator;

import org.gallalio.anymallog.R;

public class ExtendedSlidingDrawer extends SlidingDrawer implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerScrollListener {

	/**
	 * Namespace passed to getAttributeIntValue for the orientation and offset lookups in
	 * initialize.
	 */
	private static final String NameSpaceAndroid = "android";
	
	// values we need to read from the attributes because there are no getter
	private static final String Orientation = "orientation";
	private static final String TopOffset   = "topOffset";
	private static final String BottomOffset= "bottomOffset";
	
	/**
	 * Set in initialize; chooses which axis onMeasure shrinks and along which axis onLayout places
	 * the handle.
	 */
	private boolean isVertical = false;
	/**
	 * Read with getAttributeIntValue, defaulting to 0 when the attribute is absent.
	 */
	private int topOffset      = 0;
	private int bottomOffset   = 0;
	
	/**
	 * Defaults that stay in effect unless the custom drawableOpened or drawableClosed attributes
	 * override them.
	 */
	private int drawableOpened = R.drawable.sliding_drawer_minimize;
	private int drawableClosed = R.drawable.sliding_drawer_maximize;
	
	/**
	 * Holds no duplicates, because addExtendedScrollListener checks contains before adding.
	 */
	private ArrayList<OnExtendedDrawerScrollListener> listenerList = new ArrayList<OnExtendedDrawerScrollListener>();
	
	private HandlePosition handlePosition = HandlePosition.center;
	
	private enum HandlePosition {
		left,
		center,
		right;
		
		/**
		 * Maps 0, 1 and 2 to the constants in declaration order; any other value, such as 5, falls
		 * back to center.
		 */
		public static HandlePosition fromOrdinal(int ordinal) {
			HandlePosition result;
			switch (ordinal) {
				case 0:
					result = left;
					break;
				
				case 1:
					result = center;
					break;
					
				case 2: 
					result = right;
					break;
				
				default:
					result = center;
					break;
				}
			return result;
		}
	}
	
	// Constructors
	public ExtendedSlidingDrawer(Context context, AttributeSet attributSet, int defStyle) {
		super(context, attributSet, defStyle);
		// The base constructor must run first; initialize then reads the same attribute set.
		initialize(context, attributSet);
	}
	
	public ExtendedSlidingDrawer(Context context, AttributeSet attributSet) {
		this(context, attributSet, 0);
	}
	
	public ExtendedSlidingDrawer(Context context) {
		this(context, null);
	}
	
	// Callback and handling functions
	@Override
	public void onDrawerClosed() {
		// change the handle image
		ImageView image = (ImageView) getHandle();
		// The handle view is cast to ImageView, so the layout must supply an ImageView as the
		// handle.
		image.setImageResource(drawableClosed);
	}

	@Override
	public void onDrawerOpened() {
		ImageView image = (ImageView) getHandle();
		image.setImageResource(drawableOpened);
	}

	@Override
	public void onScrollEnded() {
		// Each registered listener is notified in registration order and receives this drawer.
		Iterator<OnExtendedDrawerScrollListener> iterator = listenerList.iterator();
		while (iterator.hasNext()) {
			OnExtendedDrawerScrollListener listener = iterator.next();
			listener.onScrollEnded(this);
		}
	}

	@Override
	public void onScrollStarted() {
		Iterator<OnExtendedDrawerScrollListener> iterator = listenerList.iterator();
		while (iterator.hasNext()) {
			OnExtendedDrawerScrollListener listener = iterator.next();
			listener.onScrollStarted(this);
		}
	}
	
	public void addExtendedScrollListener(OnExtendedDrawerScrollListener listener) {
		if (!listenerList.contains(listener)) {
			listenerList.add(listener);
		}
	}
	
	public void removeExtendedScrollListener(OnExtendedDrawerScrollListener listener) {
		listenerList.remove(listener);
	}
	
	// Layout callbacks
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width          = 0;
		int height         = 0;
		
		int widthSpecMode  = View.MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize  = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
		
		// Both axes need a bound, because the content is measured from the parent size minus the
		// handle.
		if (widthSpecMode == View.MeasureSpec.UNSPECIFIED || heightSpecMode == View.MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException("ExtendedSlidingDrawer cannot have UNSPECIFIED dimensions");
		}
		
		View handle = getHandle();
		View content = getContent();
		this.measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		
		
		// get the max dimension
		if (isVertical) {
			// Example: heightSpecSize 800, handle height 60 and topOffset 20 give the content 720
			// in the same spec mode; the reported height is then 60 + 20 + the content's measured
			// height, and the width is the larger of the content and handle widths.
			height = heightSpecSize - handle.getMeasuredHeight() - topOffset;
			
			content.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, heightSpecMode));
			
			height = handle.getMeasuredHeight() + topOffset + content.getMeasuredHeight();
			width  = content.getMeasuredWidth();
			if (handle.getMeasuredWidth() > width) {
				width = handle.getMeasuredWidth();
			}
		}
		else {
			// Horizontal case mirrors the vertical one along the width, still subtracting
			// topOffset.
			width = widthSpecSize - handle.getMeasuredWidth() - topOffset;
			this.getContent().measure(View.MeasureSpec.makeMeasureSpec(width, widthSpecMode), heightMeasureSpec);
			width  = handle.getMeasuredWidth() + topOffset + content.getMeasuredWidth();
			height = content.getMeasuredHeight();
			if (handle.getMeasuredHeight() > height) {
				height = handle.getMeasuredHeight();
			}
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		super.onLayout(changed, l, t, r, b);
		
		// While the drawer animates, or when the handle is centered, the handle position from
		// super.onLayout is kept.
		if (isMoving() || HandlePosition.center == handlePosition) {
			// we don't need to change anything
			return;
		}
		
		View handle = getHandle();
		
		int width    = r - l;
		int height   = b - t;
	
		int cWidth   = handle.getMeasuredWidth();
		int cHeight  = handle.getMeasuredHeight();
		
		int thisL;
		int thisT;
		
		boolean isOpen = isOpened();
		
		if (isVertical)
		{
			thisL = getCustomChildPosition(l, r, cWidth);
			
			if (isOpen) {
				thisT = topOffset;
			}
			else {
				// Closed vertical handle sits at the bottom: height 800, handle 60, bottomOffset 0
				// gives a top of 740.
				thisT = height - cHeight + bottomOffset;
			}
		}
		else
		{
			if (isOpen) {
				thisL = topOffset;
			}
			else {
				thisL = width - cWidth + bottomOffset;
			}
			thisT = getCustomChildPosition(t, b, cHeight);
		}
		
		// Replaces the handle bounds that super.onLayout set.
		handle.layout(thisL, thisT, thisL + cWidth, thisT + cHeight);
	}
	
	/**
	 * Returns an offset from parentStart, not an absolute coordinate: with start 0, finish 480 and
	 * a child of 80, center gives 200 and right gives 400.
	 */
	private int getCustomChildPosition(int parentStart,int parentFinish,int childMeasuredLength)
	{
	    int position = 0;
	    switch(handlePosition)
	    {
	    case left:
	        position = 0;
	        break;
	    case center:
	        position = (parentFinish - parentStart - childMeasuredLength) / 2;
	        break;
	    case right:
	        //right or bottom
	        position = parentFinish - parentStart - childMeasuredLength;
	        break;
	        default:
	        	break;
	    }
	    return position;
	}
	
	// Helper functions
	private void initialize(Context context, AttributeSet attributeSet) {
		// Serves as both the attribute default and the vertical test, so a missing orientation
		// attribute yields a vertical drawer.
		final int DefaultOrientation = 0x1;
		
        int orientation = attributeSet.getAttributeIntValue(NameSpaceAndroid, Orientation, DefaultOrientation);
        
       	topOffset       = attributeSet.getAttributeIntValue(NameSpaceAndroid, TopOffset, 0);
        bottomOffset    = attributeSet.getAttributeIntValue(NameSpaceAndroid, BottomOffset, 0);
	    
        isVertical = orientation == DefaultOrientation;
        
        final TypedArray customAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.ExtendedSlidingDrawer);
        // The array is recycled after the last read.
        handlePosition = HandlePosition.fromOrdinal(customAttributes.getInt(R.styleable.ExtendedSlidingDrawer_handlePosition, HandlePosition.center.ordinal()));
        drawableOpened = customAttributes.getResourceId(R.styleable.ExtendedSlidingDrawer_drawableOpened, R.drawable.sliding_drawer_minimize);
        drawableClosed = customAttributes.getResourceId(R.styleable.ExtendedSlidingDrawer_drawableClosed, R.drawable.sliding_drawer_maximize);
        // The typed array is released only after all three custom values are read.
        customAttributes.recycle();
        
        // SlidingDrawer keeps one listener of each kind, so a later setOnDrawer...Listener call
        // from other code would replace these and stop the image swap and forwarding.
        super.setOnDrawerCloseListener(this);
        super.setOnDrawerOpenListener(this);
        super.setOnDrawerScrollListener(this);
    }

    // Local interface definition for used listeners
    public interface OnExtendedDrawerScrollListener {
        /**
         * Called from onScrollStarted and onScrollEnded with the drawer that scrolled.
         */
        void onScrollStarted(ExtendedSlidingDrawer drawer);
        void onScrollEnded(ExtendedSlidingDrawer drawer);
    }
}
