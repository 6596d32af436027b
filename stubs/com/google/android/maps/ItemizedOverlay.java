/*
 * Stand-in for the Maps API v1 class of the same name, which no package registry serves: an
 * overlay of items, each drawn as a marker at its point. A tap on a marker goes to onTap(int).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	/** The items as read by the last populate(). */
	private ArrayList<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(final Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so that the drawable is centered on its point. */
	protected static Drawable boundCenter(final Drawable drawable) {
		final int width = drawable.getIntrinsicWidth();
		final int height = drawable.getIntrinsicHeight();
		drawable.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return drawable;
	}

	/** Sets the bounds so that the drawable's bottom center sits on its point. */
	protected static Drawable boundCenterBottom(final Drawable drawable) {
		final int width = drawable.getIntrinsicWidth();
		drawable.setBounds(-width / 2, -drawable.getIntrinsicHeight(), width - width / 2, 0);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads all items through size() and createItem(int); must follow every change of them. */
	protected final void populate() {
		final ArrayList<Item> read = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			read.add(createItem(i));
		}
		items = read;
	}

	protected void setLastFocusedIndex(final int index) {
		lastFocusedIndex = index;
	}

	/** Handles a tap on the item with the given index; true if handled. */
	protected boolean onTap(final int index) {
		return false;
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		if (shadow) {
			return;
		}
		final Point point = new Point();
		for (final Item item : items) {
			if (item == null) {
				continue;
			}
			final Drawable marker = markerOf(item);
			mapView.getProjection().toPixels(item.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(final GeoPoint p, final MapView mapView) {
		final Projection projection = mapView.getProjection();
		final Point tap = projection.toPixels(p, null);
		final Point point = new Point();
		// The item drawn last lies on top, so it is hit first.
		for (int index = items.size() - 1; index >= 0; index--) {
			final Item item = items.get(index);
			if (item == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), point);
			final Rect bounds = markerOf(item).getBounds();
			if (bounds.contains(tap.x - point.x, tap.y - point.y)) {
				lastFocusedIndex = index;
				return onTap(index);
			}
		}
		return false;
	}

	private Drawable markerOf(final Item item) {
		final Drawable marker = item.marker != null ? item.marker : defaultMarker;
		if (marker.getBounds().isEmpty()) {
			boundCenterBottom(marker);
		}
		return marker;
	}
}
