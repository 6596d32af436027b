/*
 * Drives the log form list that the start menu's options menu opens and checks it against the
 * forms PersistenceService stores. setUp reaches the menu, clicks the log-forms item, builds the
 * activity that click records and waits for four rows; download clicks the online breeding bird
 * survey row and waits until a form is stored. Titles are read by child position, so the row order
 * after setUp and after download is part of what is checked, and tearDown shuts the app down after
 * each test.
 */
package org.gallalio.anymallog.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.soltevo.interfaces.LocationResolverService;
import de.soltevo.services.ServiceProvider;

import java.util.ArrayList;

import org.gallalio.anymallog.AppDriver;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.StartActivity;
import org.gallalio.anymallog.communication.AutomaticSightingPublisher;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.GuiComponent;
import org.gallalio.anymallog.data.LogForm;
import org.gallalio.anymallog.gui.dialog.QuicklogSightingDialog;
import org.gallalio.anymallog.services.PersistenceService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The log forms from the start menu's options menu, with the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogFormListTest {

	private SelectLogFormListViewActivity list;
	private ExpandableListView view;

	@Before
	public void setUp() {
		StartActivity start = AppDriver.startToMenu();
		AppDriver.closeWhatsNew();
		// The click only records the intent; the list activity is then built from that intent, so
		// it starts as the app would start it.
		shadowOf(start).clickMenuItem(R.id.itemLogForms);
		list = Robolectric.buildActivity(SelectLogFormListViewActivity.class, shadowOf(start).getNextStartedActivity())
				.setup().get();
		view = list.findViewById(android.R.id.list);
		// The list fills in from the portal in the background; four rows means the online forms
		// have arrived, and the titles read at positions 2 and 3 depend on that.
		waitFor(4);
	}

	@After
	public void tearDown() {
		AppDriver.shutdown();
	}

	/**
	 * Polls until the adapter holds the wanted number of rows, then settles and asserts the count
	 * again, so a count that changes while settling still fails.
	 */
	private void waitFor(int rows) {
		AppDriver.until(() -> view.getAdapter().getCount() == rows);
		AppDriver.settle(100);
		assertEquals(rows, view.getAdapter().getCount());
	}

	/**
	 * Reads the laid-out child at that index, not an adapter item, so only rows currently on
	 * screen can be read.
	 */
	private String title(int position) {
		return ((TextView) view.getChildAt(position).findViewById(R.id.textViewTitle)).getText().toString();
	}

	private static PersistenceService persistence() {
		return ServiceProvider.getServiceProvider().getService(PersistenceService.class);
	}

	/** Downloads the breeding bird survey by clicking its online row. */
	private void download() {
		view.getChildAt(2).performClick();
		// Waits for the stored form rather than for the row count, because the count is four both
		// before and after the download.
		AppDriver.until(() -> !persistence().loadLogForms("en", false, false).isEmpty());
		waitFor(4);
	}

	@Test
	public void portalFormsAreListedAndADownloadedFormIsStoredWithItsFields() {
		AppDriver.screenshot(list, "logforms-online");
		assertEquals("Breeding bird survey", title(2));
		assertEquals("Road casualty", title(3));
		// Previewing an online form shows its fields in a dialog, three for this one, and stores
		// nothing.
		view.getChildAt(3).findViewById(R.id.imageViewPreviewLogForm).performClick();
		AppDriver.until(() -> ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).getChildCount());
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(persistence().loadLogForms("en", false, false).isEmpty());

		download();
		AppDriver.screenshot(list, "logforms-downloaded");
		// After the download the survey appears at position 1 as a stored form, while the online
		// road casualty row stays at 3.
		assertEquals("Breeding bird survey", title(1));
		assertEquals("Road casualty", title(3));
		ArrayList<LogForm> stored = persistence().loadLogForms("en", true, false);
		assertEquals(1, stored.size());
		StringBuilder fields = new StringBuilder();
		// Each label is followed by ';', so three fields give "Weather;Nest found;Fledglings;".
		for (GuiComponent field : stored.get(0).getComponents()) {
			fields.append(field.getLabel()).append(';');
		}
		assertEquals("Weather;Nest found;Fledglings;", fields.toString());
	}

	@Test
	public void storedFormIsDisabledPreviewedAndDeleted() {
		download();
		View row = view.getChildAt(1);
		// Unchecking the active box disables the stored form, so a query with the third flag set
		// returns nothing.
		row.findViewById(R.id.checkBoxLogFormActive).performClick();
		assertTrue(persistence().loadLogForms("en", true, true).isEmpty());
		ServiceProvider services = ServiceProvider.getServiceProvider();
		// A quick log dialog built directly with the app's services; zero groups shows that the
		// disabled form offers no fields there.
		Dialog quickLog = new QuicklogSightingDialog(list, services.getService(AnymalLogConfigurationService.class),
				services.getService(LocationResolverService.class), persistence(),
				services.getService(AutomaticSightingPublisher.class), null,
				new QuickLogHandler.InfoContainer("10004", "Common blackbird", false), false);
		quickLog.show();
		assertEquals(0, ((ExpandableListView) quickLog.findViewById(android.R.id.list)).getExpandableListAdapter().getGroupCount());
		quickLog.dismiss();

		row.findViewById(R.id.imageViewPreviewLogForm).performClick();
		AppDriver.settle(200);
		AppDriver.screenshot(list, "logforms-preview");
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview.isShowing());
		ViewGroup fields = preview.findViewById(android.R.id.list);
		assertEquals(4, fields.getChildCount());
		preview.dismiss();

		// Deleting the stored row leaves three rows and removes the form from storage.
		row.findViewById(R.id.imageViewDeleteLogForm).performClick();
		waitFor(3);
		assertTrue(persistence().loadLogForms("en", false, false).isEmpty());
	}
}
