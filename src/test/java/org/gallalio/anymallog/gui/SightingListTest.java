/*
 * Exercises the sightings list opened from the start menu: its rows, the per-row delete, the
 * context menu's export and change entries, and the bottom menu's delete-all. Each test first
 * stores sightings directly through PersistenceService, then opens the list, so the list shows
 * what is already stored. The list puts the newest sighting at the top, while loadSightings here
 * returns the day-3 sighting first, so a row index and a loadSightings index can point at
 * different sightings.
 */
package org.gallalio.anymallog.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ase.widget.NumberPicker;

import de.soltevo.services.ServiceProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.GregorianCalendar;

import org.gallalio.anymallog.AppDriver;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.StartActivity;
import org.gallalio.anymallog.data.Certainty;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.gui.dialog.ChangeSightingDialog;
import org.gallalio.anymallog.services.PersistenceService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The sightings list from the start menu: rows, row actions, bottom menu and context menu. */
@RunWith(RobolectricTestRunner.class)
public class SightingListTest {

	private StartActivity start;
	private PersistenceService persistence;

	@Before
	public void setUp() {
		start = AppDriver.startToMenu();
		persistence = ServiceProvider.getServiceProvider().getService(PersistenceService.class);
	}

	@After
	public void tearDown() {
		AppDriver.shutdown();
	}

	/** Stores a sighting of a bundled species as the quick log does. */
	private Sighting store(String species, int day, boolean transmitted) {
		Sighting sighting = new Sighting(11.57, 48.14, 5, new GregorianCalendar(2012, 5, day), species, (short) day,
			Certainty.definite, transmitted);
		assertTrue(persistence.storeSighting(sighting));
		return sighting;
	}

	private SightingListViewActivity openList() {
		return AppDriver.open(start, R.id.linearLayoutSightings, SightingListViewActivity.class);
	}

	/**
	 * Settles first, so the list has laid out its children before getChildAt is used.
	 */
	private static ListView rows(SightingListViewActivity list) {
		AppDriver.settle(100);
		return (ListView) list.findViewById(android.R.id.list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsStoredSightingsAndExportsOne() {
		store("10004", 3, false);
		store("10005", 4, true);
		SightingListViewActivity list = openList();
		ListView view = rows(list);
		assertEquals(2, view.getCount());
		// The day-4 sighting, which has the later date, is the top row.
		View newest = view.getChildAt(0);
		assertEquals("4", text(newest, R.id.textViewSightingCount));
		assertEquals(list.getString(R.string.yesText), text(newest, R.id.textViewSightingTransmittedState));
		assertEquals(list.getString(R.string.noText), text(view.getChildAt(1), R.id.textViewSightingTransmittedState));

		// the context menu: export writes the sighting file, change opens the change dialog
		view.getChildAt(1).performLongClick();
		// Item 1 of the row's context menu is export; it must leave exactly one file ending in
		// _sightings.xml in the app's folder on external storage.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File[] exported = new File(Environment.getExternalStorageDirectory(), "anymallog")
			.listFiles((dir, name) -> name.endsWith("_sightings.xml"));
		assertEquals(1, exported.length);
		view.getChildAt(1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Dialog change = ShadowDialog.getLatestDialog();
		assertTrue(change instanceof ChangeSightingDialog);

		// change: the count page starts at the sighting's count, and save stores the count picked
		change.findViewById(R.id.buttonChangeCount).performClick();
		NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.numberPickerSpeciesCount);
		// The picker starts at 3 because row 1 is the day-3 sighting.
		assertEquals(3, picker.getCurrent());
		picker.setCurrent(12);
		// Confirms the dialog on top, here the count page; the change dialog then shows 12 before
		// anything is saved.
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("12", text(change.getWindow().getDecorView(), R.id.textViewSightingCount));
		// the certainty page opens on the certainty picked before, so OK keeps it
		change.findViewById(R.id.buttonChangeCertainty).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.toggleButtonPossible).performClick();
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		change.findViewById(R.id.buttonChangeCertainty).performClick();
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		// Saving writes the day-3 sighting, which loadSightings returns first, and its list row
		// refreshes to 12.
		change.findViewById(R.id.buttonSave).performClick();
		assertEquals(12, persistence.loadSightings().get(0).getNumber());
		assertEquals(Certainty.possible, persistence.loadSightings().get(0).getCertainty());
		assertEquals("12", text(rows(list).getChildAt(1), R.id.textViewSightingCount));

		// change on another row shows that row's sighting; no list is loaded yet, so its species is
		// not among the picker's rows, and the picker opens all the same
		view.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		change = ShadowDialog.getLatestDialog();
		assertEquals("4", text(change.getWindow().getDecorView(), R.id.textViewSightingCount));
		change.findViewById(R.id.buttonChangeSpecies).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AppDriver.click(AlertDialog.BUTTON_NEGATIVE);
		// Only this row's sighting changes: the day-3 sighting keeps 12 and the day-4 sighting
		// becomes 9.
		change.findViewById(R.id.buttonChangeCount).performClick();
		((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPickerSpeciesCount)).setCurrent(9);
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		change.findViewById(R.id.buttonSave).performClick();
		assertEquals(12, persistence.loadSightings().get(0).getNumber());
		assertEquals(9, persistence.loadSightings().get(1).getNumber());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aRowWithItsOwnPhotoShowsItAsThumbnail() throws Exception {
		// Writes a 200 by 200 pure red PNG into the user media folder. Native graphics mode makes
		// bitmaps hold real pixels, so the thumbnail's pixel at (10, 10) can be compared with red.
		File photo = new File(Environment.getExternalStorageDirectory(), "anymallog/usermedia/red.png");
		photo.getParentFile().mkdirs();
		Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Sighting sighting = store("10004", 3, false);
		// Only the file name is recorded, so the list has to find the photo in the user media
		// folder.
		persistence.updateSightingWithCustomPicture(sighting, photo.getName());
		ImageView thumbnail = (ImageView) rows(openList()).getChildAt(0).findViewById(R.id.imageViewSpecies);
		assertEquals(Color.RED, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(10, 10));
	}

	@Test
	public void deleteAndDeleteAllRemoveSightings() {
		store("10004", 3, false);
		store("10005", 4, false);
		store("10003", 5, false);
		SightingListViewActivity list = openList();
		// Deleting the top row removes the day-5 sighting, so the day-4 sighting with count 4
		// moves to the top.
		rows(list).getChildAt(0).findViewById(R.id.imageViewDeleteSighting).performClick();
		assertEquals(2, rows(list).getCount());
		assertEquals("4", text(rows(list).getChildAt(0), R.id.textViewSightingCount));

		// A menu key press, down then up, opens the list's bottom menu; its delete-all entry must
		// be visible before it is clicked.
		list.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		list.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AppDriver.settle(100);
		View deleteAll = list.findViewById(R.id.linearLayoutDeleteButton);
		assertTrue(deleteAll.isShown());
		deleteAll.performClick();
		AppDriver.settle(100);
		assertEquals(0, rows(list).getCount());
		assertTrue(persistence.loadSightings().isEmpty());
	}
}
