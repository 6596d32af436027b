/*
 * Process-wide singleton that remembers, per species uid and language, what OfflineContentWorker
 * reports about a local Wikipedia link. Values sit behind SoftReferences, so the garbage collector
 * may drop them under memory pressure, and the next lookup then asks the worker again. Both public
 * methods lock on the singleton, so a lookup's check-and-fill cannot interleave with an update.
 */
package org.gallalio.anymallog.gui.adapter;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.gallalio.anymallog.persistence.OfflineContentWorker;

/**
 * This class provides cached access to the information if a species has a link
 * to the local wikipedia available. It uses the offline content worker to check
 * for that.
 * 
 * 
 */
public class LocalWikipediaLinkAvailableCache {
	private static LocalWikipediaLinkAvailableCache instance = new LocalWikipediaLinkAvailableCache();
	/**
	 * Keys come from generateKey and are never removed, only overwritten or cleared by the
	 * collector.
	 */
	private HashMap<String, SoftReference<Boolean>> availabilityCache = new HashMap<String, SoftReference<Boolean>>();

	private LocalWikipediaLinkAvailableCache() {

	}

	public static LocalWikipediaLinkAvailableCache getInstance() {
		return instance;
	}

	public void updateCacheToAvailable(String speciesUid, String language) {
		String speciesUidWithLanguage = generateKey(speciesUid, language);

		// Locking on the shared instance rather than the map gives both methods the same monitor.
		synchronized (instance) {
			availabilityCache.put(speciesUidWithLanguage, new SoftReference<Boolean>(true));
		}
	}

	public boolean isLocalWikipediaLinkAvailable(String speciesUid, String language) {
		String speciesUidWithLanguage = generateKey(speciesUid, language);
		Boolean isAvailable = null;

		synchronized (instance) {
			SoftReference<Boolean> availabilityRef = availabilityCache.get(speciesUidWithLanguage);

			if (availabilityRef != null) {
				isAvailable = availabilityRef.get();
			}

			// This is null either when no entry exists or when the soft reference was cleared. In
			// both cases the worker is asked and its answer is stored, whether it is true or
			// false.
			if (isAvailable == null) {
				// The worker call runs while the lock is held, so concurrent lookups wait for it.
				isAvailable = OfflineContentWorker.hasLinkToLocalWikipediaContent(speciesUid, language);
				availabilityCache.put(speciesUidWithLanguage, new SoftReference<Boolean>(isAvailable));
			}
		}

		return isAvailable.booleanValue();
	}

	/**
	 * For example, uid "abc" and language "de" give the key "abc_de".
	 */
	private String generateKey(String speciesUid, String language) {
		return speciesUid + "_" + language;
	}

}
