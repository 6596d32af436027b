package org.gallalio.identificationkeys;

import java.util.Comparator;

import org.gallalio.natureguides.data.IdentificationKey;

/**
 * This comparator sorts the Identification key by their rating in descending
 * order and, in case of equal rating, by their title.
 * 
 */
public class IdentificationKeyComparator implements Comparator<IdentificationKey> {

	@Override
	public int compare(IdentificationKey keySource, IdentificationKey keyDestination) {
		int result;
		// Null keys sort after all non-null keys.
		if (keySource == null && keyDestination == null) {
			result = 0;
		} else if (keySource == null) {
			result = 1;
		} else if (keyDestination == null) {
			result = -1;
		}
		// Swapped values to get descending order
		else {
			// The descending order comes from subtracting in reverse. For ratings 5 and 3, 3 - 5 =
			// -2, so the 5-rated key comes first.
			result = keyDestination.getRating() - keySource.getRating();
			// In the case of equal rating, the order uses the title value
			if (result == 0) {
				// Among equal ratings, null titles sort after non-null titles.
				if (keySource.getTitle() != null && keyDestination.getTitle() == null) {
					result = -1;
				} else if (keySource.getTitle() == null && keyDestination.getTitle() != null) {
					result = 1;
				} else if (keySource.getTitle() == null && keyDestination.getTitle() == null) {
					result = 0;
				} else {
					result = keySource.getTitle().compareTo(keyDestination.getTitle());
				}
			}
		}
		return result;
	}
}
