/*
 * Stand-in for the Maps API v1 class of the same name, which no package registry serves. It
 * renders no map tiles: a plain surface with a labelled grid of latitudes and longitudes, in a
 * Mercator projection around the center and zoom level set through its MapController, drawing
 * its overlays above it and passing touches and taps to them. Overlays may be added from any
 * thread. The android:apiKey attribute of layouts is ignored.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {

	private static final int TILE_SIZE = 256;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 1;
	/** A span asked for before the view had a size, applied once it has one. */
	private int[] pendingSpan = null;
	private ZoomControls zoomControls = null;
	private float downX;
	private float downY;

	public MapView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
		gridPaint.setColor(Color.rgb(0x70, 0x6C, 0x60));
		gridPaint.setTextSize(10 * getResources().getDisplayMetrics().density);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/** Shows or hides zoom buttons at the bottom of the map. */
	public void setBuiltInZoomControls(final boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					setZoom(zoomLevel + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					setZoom(zoomLevel - 1);
				}
			});
			addView(zoomControls);
		} else if (!on && zoomControls != null) {
			removeView(zoomControls);
			zoomControls = null;
		}
	}

	void setCenter(final GeoPoint point) {
		center = point;
		invalidate();
	}

	void zoomToSpan(final int latSpanE6, final int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			pendingSpan = new int[] { latSpanE6, lonSpanE6 };
			return;
		}
		// The spans in pixels at zoom level 0, doubling with each level.
		final double spanX = Math.abs(lonSpanE6) / 360E6 * TILE_SIZE;
		final double spanY = Math.abs(worldY(center.getLatitudeE6() - latSpanE6 / 2, 0)
				- worldY(center.getLatitudeE6() + latSpanE6 / 2, 0));
		int zoom = MAX_ZOOM;
		while (zoom > 1 && (spanX * (1 << zoom) > getWidth() || spanY * (1 << zoom) > getHeight())) {
			zoom--;
		}
		setZoom(zoom);
	}

	private void setZoom(final int zoom) {
		zoomLevel = Math.max(1, Math.min(MAX_ZOOM, zoom));
		invalidate();
	}

	/** Pixel x of a longitude on the whole world map at the given zoom. */
	private static double worldX(final int longitudeE6, final int zoom) {
		return (longitudeE6 / 1E6 + 180) / 360 * TILE_SIZE * (1 << zoom);
	}

	/** Pixel y of a latitude on the whole world map at the given zoom. */
	private static double worldY(final int latitudeE6, final int zoom) {
		final double sin = Math.sin(Math.toRadians(latitudeE6 / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE * (1 << zoom);
	}

	private class MercatorProjection implements Projection {

		@Override
		public GeoPoint fromPixels(final int x, final int y) {
			final double size = TILE_SIZE * (double) (1 << zoomLevel);
			final double mapX = worldX(center.getLongitudeE6(), zoomLevel) + x - getWidth() / 2;
			final double mapY = worldY(center.getLatitudeE6(), zoomLevel) + y - getHeight() / 2;
			final double longitude = mapX / size * 360 - 180;
			final double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mapY / size))));
			return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
		}

		@Override
		public Point toPixels(final GeoPoint in, final Point out) {
			final Point point = out != null ? out : new Point();
			point.x = (int) Math.round(worldX(in.getLongitudeE6(), zoomLevel)
					- worldX(center.getLongitudeE6(), zoomLevel)) + getWidth() / 2;
			point.y = (int) Math.round(worldY(in.getLatitudeE6(), zoomLevel)
					- worldY(center.getLatitudeE6(), zoomLevel)) + getHeight() / 2;
			return point;
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		if (zoomControls != null) {
			final int width = zoomControls.getMeasuredWidth();
			final int height = zoomControls.getMeasuredHeight();
			final int left = (r - l - width) / 2;
			zoomControls.layout(left, b - t - height, left + width, b - t);
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingSpan != null && w > 0 && h > 0) {
			final int[] span = pendingSpan;
			pendingSpan = null;
			zoomToSpan(span[0], span[1]);
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		drawGrid(canvas);
		for (final Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	/** Draws lines of latitude and longitude, up to five across the width, with their degrees. */
	private void drawGrid(final Canvas canvas) {
		final GeoPoint topLeft = projection.fromPixels(0, 0);
		final GeoPoint bottomRight = projection.fromPixels(getWidth(), getHeight());
		final double raw = (bottomRight.getLongitudeE6() - topLeft.getLongitudeE6()) / 1E6 / 5;
		if (raw <= 0) {
			return;
		}
		// The step is 1, 2 or 5 times a power of ten.
		double step = Math.pow(10, Math.floor(Math.log10(raw)));
		step *= step * 2 >= raw ? 2 : step * 5 >= raw ? 5 : 10;
		final String format = "%." + Math.max(0, (int) -Math.floor(Math.log10(step))) + "f";
		final Point point = new Point();
		for (double lon = Math.ceil(topLeft.getLongitudeE6() / 1E6 / step) * step; lon < bottomRight.getLongitudeE6() / 1E6; lon += step) {
			projection.toPixels(new GeoPoint(0, (int) Math.round(lon * 1E6)), point);
			canvas.drawLine(point.x, 0, point.x, getHeight(), gridPaint);
			canvas.drawText(String.format(Locale.US, format, lon), point.x + 2, gridPaint.getTextSize(), gridPaint);
		}
		for (double lat = Math.ceil(bottomRight.getLatitudeE6() / 1E6 / step) * step; lat < topLeft.getLatitudeE6() / 1E6; lat += step) {
			projection.toPixels(new GeoPoint((int) Math.round(lat * 1E6), 0), point);
			canvas.drawLine(0, point.y, getWidth(), point.y, gridPaint);
			canvas.drawText(String.format(Locale.US, format, lat), 2, point.y - 2, gridPaint);
		}
	}

	/**
	 * Offers the event to the overlays, topmost first, until one consumes it. A short press
	 * that does not move is a tap, offered the same way with its map position.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final List<Overlay> current = new ArrayList<Overlay>(overlays);
		boolean consumed = false;
		for (int i = current.size() - 1; i >= 0 && !consumed; i--) {
			consumed = current.get(i).onTouchEvent(event, this);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (!consumed && event.getAction() == MotionEvent.ACTION_UP) {
			final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop
					&& event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
				final GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = current.size() - 1; i >= 0; i--) {
					if (current.get(i).onTap(point, this)) {
						break;
					}
				}
			}
		}
		invalidate();
		return true;
	}
}
