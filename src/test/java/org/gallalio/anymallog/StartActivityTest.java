/*
 * Drives StartActivity through AppDriver under Robolectric. It checks the first-start chain of
 * licence, language hint, mobile traffic and what's new, and that declining the licence finishes
 * the activity. It also checks that a later start goes straight to the menu and asks before
 * quitting on Back. Each step reads the newest alert dialog's title, then clicks one of its
 * buttons to bring up the next dialog. AppDriver is shut down after every test, so each launch
 * begins from a fresh app.
 */
package org.gallalio.anymallog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivityTest {

	/**
	 * The ids of the eleven start menu entries. The first-start test expects every one of them in
	 * the finished menu, so a menu entry that must be checked belongs in this array.
	 */
	private static final int[] START_MENU_ENTRIES = { R.id.linearLayoutFindSpecies, R.id.linearLayoutBDBListView,
			R.id.linearLayoutBDBMapView, R.id.linearLayoutIdentifySpeciesView, R.id.linearLayoutSightings,
			R.id.linearLayoutSettings, R.id.linearLayoutNews, R.id.linearLayoutLegal, R.id.linearLayoutConnectDevice,
			R.id.linearLayoutTakePicture, R.id.linearLayoutSelectPicture };

	@After
	public void tearDown() {
		// Runs after every test, even one that stopped on a failed assertion, so AppDriver state
		// never carries into the next test.
		AppDriver.shutdown();
	}

	private static String title() {
		// Reads whichever AlertDialog was shown last, which is the dialog the preceding click
		// brought up.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void firstStartShowsLicenceThenQuestionsThenStandardStartMenu() {
		StartActivity activity = AppDriver.launch().get();
		AppDriver.screenshot(activity, "1-licence");
		assertEquals(activity.getString(R.string.licenceTitle), title());
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		AppDriver.screenshot(activity, "2-languagehint");
		assertEquals(activity.getString(R.string.languageHintTitle), title());
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		AppDriver.screenshot(activity, "3-mobiletraffic");
		assertEquals(activity.getString(R.string.allowMobileCommunicationTitle), title());
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		AppDriver.screenshot(activity, "4-whatsnew");
		// Unlike the dialogs before it, the what's new screen is closed through AppDriver and not
		// through a positive button.
		AppDriver.closeWhatsNew();
		AppDriver.screenshot(activity, "5-startmenu");
		for (int entry : START_MENU_ENTRIES) {
			assertNotNull(activity.findViewById(entry));
		}
		// standard mode: the grid of the standard layout
		assertNotNull(activity.findViewById(R.id.tableRowFirstRow));
	}

	@Test
	public void decliningTheLicenceEndsTheApp() {
		StartActivity activity = AppDriver.launch().get();
		// The licence is the first dialog, so its negative button is the first and only answer
		// given.
		AppDriver.click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertNull(activity.findViewById(R.id.linearLayoutFindSpecies));
	}

	@Test
	public void secondStartGoesStraightToStartMenuAndBackAsksBeforeQuitting() {
		// Runs a complete first start to the menu and finishes it, so the second launch sees the
		// state that a finished first start leaves behind.
		AppDriver.startToMenu().finish();
		AppDriver.shutdown();
		// Clears Robolectric's record of shown dialogs, so the null check below sees only dialogs
		// from the second launch.
		ShadowDialog.reset();
		StartActivity activity = AppDriver.launch().get();
		assertNotNull(activity.findViewById(R.id.linearLayoutFindSpecies));
		assertNull(ShadowDialog.getLatestDialog());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Gives the quit question time to appear before its message is read.
		AppDriver.settle(100);
		assertEquals(activity.getString(R.string.quitQuestion),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The activity keeps running until the question is answered with the positive button.
		assertFalse(activity.isFinishing());
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
