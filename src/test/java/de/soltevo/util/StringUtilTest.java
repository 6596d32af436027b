/*
 * Tests StringUtil's location helpers: the pattern that guards typed positions, and the texts
 * built from decimal degrees.
 */
package de.soltevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

	/** The position dialog shows the preference as Double.toString and stores what LocationPattern lets through. */
	@Test
	public void storedPositionPassesThePatternAndReadsBackTheSame() {
		for (double value : new double[] { 48.137154, -11.576124, 0.0001, -180.0 }) {
			String written = Double.toString(value);
			assertTrue(written, StringUtil.LocationPattern.matcher(written).matches());
			assertEquals(value, Double.parseDouble(written), 0.0);
		}
		// A comma as decimal separator and non-numeric text must fail, so the dialog stores
		// nothing for them.
		assertFalse(StringUtil.LocationPattern.matcher("48,1").matches());
		assertFalse(StringUtil.LocationPattern.matcher("abc").matches());
	}

	@Test
	public void locationTextsNameTheHemispheres() {
		// The first value prints with W and the second with S, as degrees and decimal minutes:
		// 0.576124 × 60 gives 34.56744.
		assertEquals("11\u00b034.56744' W 48\u00b008.22924' S", StringUtil.createNormalizedLocationString(-11.576124, -48.137154));
		assertEquals("11\u00b034.56744' E", StringUtil.normalizeLocationString("11:34,56744", true));
		assertTrue(StringUtil.createLocationConfigurationName("List", 48.137154, 11.576124).endsWith("@ 11\u00b034.567' E 48\u00b008.229' N"));
	}
}
