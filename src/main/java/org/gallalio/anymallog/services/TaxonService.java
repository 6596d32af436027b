/*
 * Maps the taxon filter keys, which are strings loaded from resources, to radio-button ids and
 * drawable ids for the taxon picker. Lookups by key walk the maps and fall back to a fixed default
 * when nothing matches; each lookup has its own default. getMultiFilterForKey widens the pisces
 * key into a comma-separated list of codes.
 */
package org.gallalio.anymallog.services;

import android.content.Context;

import de.soltevo.services.ServiceProvider;

import java.util.HashMap;
import java.util.Map;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;

/**
 * Class for helping with mapping names from resources to programmatic id's, etc.
 */
public class TaxonService implements ServiceProvider.ServiceBase {

    /**
     * Both maps hold the same eight keys, which are the resolved resource strings rather than
     * resource ids. If two resource strings were equal, the later put would replace the earlier
     * entry.
     */
    private HashMap<String, Integer> keyToButtonIdMap = new HashMap<>();
    private HashMap<String, Integer> keyToImageIdMap = new HashMap<>();
    private String keyAnything = null;
    private String keyAnimalia = null;
    private String keyArthropoda = null;
    private String keyAves = null;
    private String keyChordata = null;
    private String keyMammalia = null;
    private String keyPisces = null;
    private String keyPlantae = null;

    /**
     * Five comma-separated codes that getMultiFilterForKey returns in place of the pisces key.
     */
    private final static String PiscesSearchFilter = "001007001,001007008,001007009,00100700b,00100700d";
    private AnymalLogConfigurationService configurationService = null;

    public TaxonService(Context context, AnymalLogConfigurationService configurationService) {

        this.configurationService = configurationService;

        keyAnything = context.getString(R.string.keyAnything);
        keyAnimalia = context.getString(R.string.keyAnimalia);
        keyArthropoda = context.getString(R.string.keyArthropoda);
        keyAves = context.getString(R.string.keyAves);
        keyChordata = context.getString(R.string.keyChordata);
        keyMammalia = context.getString(R.string.keyMammalia);
        keyPisces = context.getString(R.string.keyPisces);
        keyPlantae = context.getString(R.string.keyPlantae);

        keyToButtonIdMap.put(keyAnything, R.id.radioAnything);
        keyToButtonIdMap.put(keyAnimalia, R.id.radioAnimalia);
        keyToButtonIdMap.put(keyArthropoda, R.id.radioArthropoda);
        keyToButtonIdMap.put(keyAves, R.id.radioAves);
        keyToButtonIdMap.put(keyChordata, R.id.radioChordata);
        keyToButtonIdMap.put(keyMammalia, R.id.radioMammalia);
        keyToButtonIdMap.put(keyPisces, R.id.radioPisces);
        keyToButtonIdMap.put(keyPlantae, R.id.radioPlantae);

        keyToImageIdMap.put(keyAnything, R.drawable.taxon_all);
        keyToImageIdMap.put(keyAnimalia, R.drawable.taxon_animals);
        keyToImageIdMap.put(keyArthropoda, R.drawable.taxon_arthropods);
        keyToImageIdMap.put(keyAves, R.drawable.taxon_birds);
        keyToImageIdMap.put(keyChordata, R.drawable.taxon_vertebrates);
        keyToImageIdMap.put(keyMammalia, R.drawable.taxon_mammals);
        keyToImageIdMap.put(keyPisces, R.drawable.taxon_fish);
        keyToImageIdMap.put(keyPlantae, R.drawable.taxon_plants);
    }

    @Override
    public void postInitialize() {
    }

    /**
     * Matches the filter stored in the configuration service against the keys. If the stored
     * filter is null or unknown, equals never matches and the Chordata button is returned.
     */
    public int getCheckedTaxonButton() {
        int resultKey = R.id.radioChordata;
        String currentFilter = configurationService.getGbifSearchFilter();
        for (Map.Entry<String, Integer> entry : keyToButtonIdMap.entrySet()) {
            if (entry.getKey().equals(currentFilter)) {
                resultKey = entry.getValue();
                break;
            }
        }
        return resultKey;
    }

    /**
     * Falls back to the Anything button, so a null or unknown filter selects that button.
     */
    public int getTaxonButtonForFilter(String filter) {
        int resultKey = R.id.radioAnything;
        for (Map.Entry<String, Integer> entry : keyToButtonIdMap.entrySet()) {
            if (entry.getKey().equals(filter)) {
                resultKey = entry.getValue();
                break;
            }
        }
        return resultKey;

    }

    /**
     * Reverse lookup from button id to key. getValue() is unboxed to int before ==, so ids are
     * compared by value; an unknown id yields an empty string.
     */
    public String getFilterForButton(int checkedButton) {
        String resultFilter = "";
        for (Map.Entry<String, Integer> entry : keyToButtonIdMap.entrySet()) {
            if (entry.getValue() == checkedButton) {
                resultFilter = entry.getKey();
                break;
            }
        }
        return resultFilter;
    }

    /**
     * Falls back to taxon_all when no key matches.
     */
    public int getTaxonPictureForFilter(String filter) {
        int resultKey = R.drawable.taxon_all;
        for (Map.Entry<String, Integer> entry : keyToImageIdMap.entrySet()) {
            if (entry.getKey().equals(filter)) {
                resultKey = entry.getValue();
                break;
            }
        }
        return resultKey;
    }


    /**
     * Unlike getTaxonPictureForFilter, this has no fallback: an unknown key makes get return null,
     * and unboxing that to int throws a NullPointerException.
     */
    public int getTaxonPictureForKey(String key) {
        return keyToImageIdMap.get(key);
    }

    /**
     * The comparison ignores case. A key equal to the pisces string returns the five-code list;
     * any other key, including null, is returned unchanged.
     */
    public String getMultiFilterForKey(String key) {
        String multiFilter = key;
        if (keyPisces.equalsIgnoreCase(key)) {
            multiFilter = PiscesSearchFilter;
        }
        return multiFilter;
    }

    /**
     * This is the same string that getTaxonButtonForFilter and getTaxonPictureForFilter map to the
     * Anything button and the all-taxa picture.
     */
    public String getAnythingFilter() {
        return keyAnything;
    }

    @Override
    public void shutdown() {
    }
}
