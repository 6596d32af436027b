/*
 * Checks that ToggleGroup makes its ToggleButton children act as a radio group. Clicking one
 * unchecks the others, and the listener reports each newly checked id. Clicking the checked button
 * keeps it on, check(id) selects by id, and reset() leaves none checked, with getCheckedId
 * returning 0.
 */
package org.gallalio.anymallog.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.gallalio.anymallog.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToggleGroupTest {

	@Test
	public void certaintyGroupKeepsOneButtonChecked() {
		final Context context = RuntimeEnvironment.getApplication();
		final ToggleGroup group = new ToggleGroup(context);
		// Gives the group the certainty group id from the app's layouts.
		group.setId(R.id.toggleGroupCertainty);
		final ToggleButton certain = button(context, group, R.id.toggleButtonCertain);
		final ToggleButton possible = button(context, group, R.id.toggleButtonPossible);
		final List<Integer> reported = new ArrayList<Integer>();
		// Records every id the group reports, in order, for the array check below.
		group.setOnCheckedChangeListener((g, checkedId) -> reported.add(checkedId));

		certain.performClick();
		possible.performClick();
		assertTrue(possible.isChecked());
		assertFalse(certain.isChecked());
		assertEquals(R.id.toggleButtonPossible, group.getCheckedId());
		// Two clicks give exactly two reports, one per newly checked button; unchecking the
		// certain button is not reported.
		assertArrayEquals(new Object[] { R.id.toggleButtonCertain, R.id.toggleButtonPossible }, reported.toArray());

		// Tapping the checked button again leaves it checked.
		possible.performClick();
		assertTrue(possible.isChecked());

		// Checking another button by id unchecks the one checked before.
		group.check(R.id.toggleButtonCertain);
		assertTrue(certain.isChecked());
		assertFalse(possible.isChecked());

		group.reset();
		assertFalse(possible.isChecked());
		assertFalse(certain.isChecked());
		// 0 is what getCheckedId returns when no button is checked.
		assertEquals(0, group.getCheckedId());
	}

	/**
	 * Creates a button with the given id and adds it through addView, so the group can track it;
	 * the button is returned for clicks and checks.
	 */
	private static ToggleButton button(final Context context, final ToggleGroup group, final int id) {
		final ToggleButton button = new ToggleButton(context);
		button.setId(id);
		group.addView(button);
		return button;
	}
}
