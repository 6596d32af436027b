/*
 * Caches marker bitmaps of one drawable resource for each pixel size, held through soft references
 * so the garbage collector can drop them under memory pressure. getMarker rescales the resource
 * again when an entry is missing or has been cleared.
 */
package de.soltevo.gui.maps;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import de.soltevo.services.ServiceProvider;
import de.soltevo.util.PictureWorkerBase;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class MarkerCache implements ServiceProvider.ServiceBase {
	
	/**
	 * Keyed by marker size in pixels.
	 */
	private HashMap<Integer, SoftReference<BitmapDrawable>> drawableCache
			= new HashMap<Integer, SoftReference<BitmapDrawable>>();
	
	private int resourceId = -1;
	
	private Context context;
	
	public MarkerCache(final Context context, final int logoResource) {
		super();
		
		this.context = context;
		
		this.resourceId = logoResource;
	}
	
	public void putMarker(final Integer size, final BitmapDrawable drawable) {
		drawableCache.put(size, new SoftReference<BitmapDrawable>(drawable));
	}
	
	public BitmapDrawable getMarker(final Integer size) {
		
		final SoftReference<BitmapDrawable> ref = drawableCache.get(size);
		BitmapDrawable drawable = (ref != null) ? ref.get() : null;
		
		if (drawable == null) {
			drawable = PictureWorkerBase.resizeBitmapToDrawable(context.getResources(), resourceId, size);
			
			putMarker(size, drawable);
		}
		return drawable;
	}
	
	@Override
	public void postInitialize() {
		// Not needed
	}
	
	@Override
	public void shutdown() {
		// Dropping all entries lets the bitmaps be collected; later calls rescale the resource
		// again.
		drawableCache.clear();
	}
}
