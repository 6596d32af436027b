/*
 * Exercises the AdvancedSearchActivity opened from the start menu's Find species entry. The tests
 * cover local and online name search with search options, adding online results to the current
 * list, quick logs with and without a camera photo, and the Wikipedia link with its stored offline
 * copies. The helper search starts the app to the menu, follows the recorded intent into a new
 * activity and types a name. row measures and lays out the list at 480 by 800 before reading a
 * child, so that getChildAt has views to return. Results are checked through toasts, dialogs,
 * started intents and the PersistenceService.
 */
package org.gallalio.anymallog.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.soltevo.services.ServiceProvider;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.gallalio.anymallog.AppDriver;
import org.gallalio.anymallog.MediaStoreStandIn;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.StartActivity;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.LogForm;
import org.gallalio.anymallog.data.LogformInfo;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.enums.SearchSpeciesNameConstraint;
import org.gallalio.anymallog.gui.data.CheckboxComponent;
import org.gallalio.anymallog.gui.dialog.CustomProgressDialog;
import org.gallalio.anymallog.gui.dialog.QuicklogSightingDialog;
import org.gallalio.anymallog.services.PersistenceService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start menu's "Find species" screen: searching, quick logs with and without a photo, and the
 * Wikipedia link of a species row.
 */
@RunWith(RobolectricTestRunner.class)
public class FindSpeciesTest {

	/**
	 * Kept from search because gpsFix sends its location to the start activity.
	 */
	private StartActivity start;

	@After
	public void tearDown() {
		AppDriver.shutdown();
	}

	/** Starts the app (with the portal stand-in), opens "Find species" from the start menu and types the name. */
	private AdvancedSearchActivity search(String name) {
		start = AppDriver.startToMenu();
		start.findViewById(R.id.linearLayoutFindSpecies).performClick();
		// Robolectric records the intent of the click instead of starting it, so the activity is
		// then built from that intent.
		Intent intent = shadowOf(start).getNextStartedActivity();
		AdvancedSearchActivity activity = Robolectric.buildActivity(AdvancedSearchActivity.class, intent).setup().get();
		((TextView) activity.findViewById(R.id.multiAutoCompleteTextViewSearchPattern)).setText(name);
		// Gives the search filter time to fill the list after the text changes.
		AppDriver.settle(300);
		return activity;
	}

	/** The row at the given position of the search list, as the list lays it out. */
	private static View row(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.listView);
		// Fixed sizes of 480 by 800 with EXACTLY make the list lay out a known set of child rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	private void gpsFix() {
		// Latitude 48.1, longitude 11.5, accuracy 8; the quick log dialog later shows this as
		// 11°30' E 48°06' N, because 0.1 degree is 6 minutes.
		AppDriver.locate(start, 48.1, 11.5, 8);
		AppDriver.settle(100);
	}

	private static PersistenceService persistence() {
		return ServiceProvider.getServiceProvider().getService(PersistenceService.class);
	}

	private static String names(Activity activity) {
		ListView list = activity.findViewById(R.id.listView);
		StringBuilder names = new StringBuilder();
		// The adapter's last item is left out, so a list with no species rows yields an empty
		// string, while tapping position 0 still works in the tests below.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			names.append(((TextView) row(activity, i).findViewById(R.id.checkableRowTitle)).getText()).append(';');
		}
		return names.toString();
	}

	private static void back(Activity activity) {
		// Both the down and the up event go through dispatchKeyEvent, as a real key press delivers
		// them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppDriver.settle(300);
	}

	/** Clicks a row of the search list as a user taps it and waits for the list the click leads to. */
	private static void tap(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.listView);
		list.performItemClick(row(activity, position), position, position);
		AppDriver.settle(100);
		// Waits until the list holds at least two items, so a click counts as done only once a new
		// list with at least one more row has arrived.
		AppDriver.until(() -> list.getAdapter().getCount() >= 2);
	}

	@Test
	public void typingShowsMatchingLocalSpeciesAndOnlineSearchThePortals() {
		AdvancedSearchActivity activity = search("erithacus");
		// The scientific name erithacus finds the local species shown as Robin.
		assertEquals("Robin;", names(activity));

		activity.findViewById(R.id.imageViewSwitchToSearchOptions).performClick();
		ViewFlipper flipper = activity.findViewById(R.id.viewFlipperAdvancedSearch);
		// The search options sit on the flipper's second child, at index 1.
		assertEquals(1, flipper.getDisplayedChild());
		((RadioButton) activity.findViewById(R.id.radioSearchScienticNames)).performClick();
		((TextView) activity.findViewById(R.id.AutoCompleteTextViewLanguage)).setText("German");
		// Back from the options page returns to child 0 and applies the chosen options.
		back(activity);
		assertEquals(0, flipper.getDisplayedChild());
		// The language chosen as German is shown as DE.
		assertEquals("DE", ((TextView) activity.findViewById(R.id.textViewLanguage)).getText().toString());
		assertEquals(SearchSpeciesNameConstraint.ScientificNames, ServiceProvider.getServiceProvider()
				.getService(AnymalLogConfigurationService.class).getSearchForNameConstraint());
		// With these options no local species row is left, only the trailing item.
		assertEquals("", names(activity));

		tap(activity, 0);
		// Tapping the trailing item searches online and lists the German name.
		assertEquals("Rotkehlchen;", names(activity));
		back(activity);
		assertEquals("", names(activity));
		// The first Back returned from the online list to the local one; this second Back finishes
		// the activity.
		back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void addingCheckedOnlineSpeciesStoresThem() {
		AdvancedSearchActivity activity = search("sparrow");
		tap(activity, 0);
		assertEquals("House sparrow;", names(activity));
		activity.findViewById(R.id.buttonSelectAll).performClick();
		// Select all checks the single online row; deselect all then clears it, so Add can only
		// show the noSpeciesSelected toast.
		assertEquals(1, activity.getCurrentAdapter().getCheckedIds().size());
		activity.findViewById(R.id.buttonDeselectAll).performClick();
		activity.findViewById(R.id.buttonAddToCurrentList).performClick();
		AppDriver.settle(100);
		assertEquals(activity.getString(R.string.noSpeciesSelected), ShadowToast.getTextOfLatestToast());

		// Tapping the row before Add leads to a progress dialog in place of the toast.
		tap(activity, 0);
		activity.findViewById(R.id.buttonAddToCurrentList).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
		// (the app removes the progress dialog when the download is stored)
		AppDriver.until(() -> shadowOf(activity).getDialogById(GallalioActivityInterface.ID_PROGRESS_DIALOG) == null);
		// Back returns to the local list, which now holds the added species.
		back(activity);
		assertEquals("House sparrow;", names(activity));
	}

	@Test
	public void quickLogStoresSightingWithCountAndLogFormValuesOnlyWithLocation() {
		AdvancedSearchActivity activity = search("robin");
		// Form id 7 with one checkbox of id 71; the final check expects these as 7/71.
		LogForm form = new LogForm(7, "Weather", "en", 2, true);
		CheckboxComponent rain = new CheckboxComponent();
		rain.setId(71);
		rain.setLabel("Rain");
		rain.setType("checkbox");
		form.getComponents().add(rain);
		// The form is stored before the quick log, so the dialog lists it.
		assertTrue(persistence().insertLogForm(form));

		View quickLog = row(activity, 0).findViewById(R.id.imageViewQuickLog);
		quickLog.performClick();
		AppDriver.settle(100);
		assertEquals(activity.getString(R.string.noGpsFix), ShadowToast.getTextOfLatestToast());
		// Without a location, the quick log shows a toast and opens no dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof QuicklogSightingDialog);

		gpsFix();
		quickLog.performClick();
		AppDriver.settle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Robin", ((TextView) dialog.findViewById(R.id.textViewSightingSpecies)).getText().toString());
		assertEquals("11°30' E 48°06' N", ((TextView) dialog.findViewById(R.id.textViewSightingPosition)).getText().toString());
		ExpandableListView forms = dialog.findViewById(android.R.id.list);
		forms.expandGroup(0);
		// measure(0, 0) leaves both sizes unspecified, and the tall layout gives the expanded
		// children views that findViewsWithText can search.
		forms.measure(0, 0);
		forms.layout(0, 0, 480, 1600);
		ArrayList<View> found = new ArrayList<View>();
		forms.findViewsWithText(found, "Rain", View.FIND_VIEWS_WITH_TEXT);
		// Checks the Rain box of the expanded form.
		found.get(0).performClick();
		// The count picker's "+" button
		((ViewGroup) dialog.findViewById(R.id.numberPickerSpeciesCount)).getChildAt(2).performClick();
		dialog.findViewById(R.id.buttonOk).performClick();
		AppDriver.settle(100);

		ArrayList<Sighting> sightings = persistence().loadSightings();
		assertEquals(1, sightings.size());
		Sighting sighting = sightings.get(0);
		LogformInfo value = sighting.getLogformInfo().get(0);
		// Count 2 is the starting 1 plus one press of +, latitude 48.1 comes from gpsFix, and form
		// 7 with field 71 is stored as true.
		assertEquals("2 48.1 7/71=true", sighting.getNumber() + " " + sighting.getLatitude() + " "
				+ value.getFormId() + "/" + value.getFieldId() + "=" + value.getValue());
	}

	@Test
	public void quickLogWithPhotoStoresSightingWithCopiedPicture() throws Exception {
		AdvancedSearchActivity activity = search("robin");
		gpsFix();
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/robin.jpg");
		MediaStoreStandIn.install(photo);
		row(activity, 0).findViewById(R.id.imageViewQuickLogWithPicture).performClick();
		AppDriver.settle(100);
		// The photo quick log starts the camera through an intent that Robolectric records.
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		assertTrue(output.toString().startsWith("content://media/"));

		photo.getParentFile().mkdirs();
		// The file is written at the expected path before the result arrives, as a camera would
		// leave it.
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		// Delivers RESULT_OK for the recorded camera intent, which opens the quick log dialog.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		AppDriver.settle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		AppDriver.settle(100);

		ArrayList<Sighting> sightings = persistence().loadSightings();
		assertEquals(1, sightings.size());
		// The sighting keeps only the file name, while the picture itself is copied into
		// anymallog/usermedia.
		assertEquals("robin.jpg", sightings.get(0).getCustomPicture());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "anymallog/usermedia/robin.jpg").isFile());
	}

	@Test
	public void wikipediaIconOpensWebViewOnSpeciesPageOrItsOfflineCopy() throws Exception {
		AdvancedSearchActivity activity = search("robin");
		// The row is cast to read its data id, which forms part of the offline copy's folder.
		GenericWikiLinkView<?> robin = (GenericWikiLinkView<?>) row(activity, 0);
		View wikipedia = robin.findViewById(R.id.imageViewWikipedia);
		wikipedia.performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		WebView webView = Robolectric.buildActivity(WebViewActivity.class, page).setup().get().findViewById(R.id.webView);
		// With no offline copy stored, the mobile Wikipedia search for the scientific name opens,
		// with the space encoded as %20.
		assertEquals("http://en.m.wikipedia.org/wiki/Special:Search?search=Erithacus%20rubecula",
				shadowOf(webView).getLastLoadedUrl());

		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The %s receives a day in yyyy-MM-dd form, so each day's copy sits in its own folder.
		String folder = "anymallog/.offlinecontent/en/" + robin.getDataId() + "/%s/en.m.wikipedia.org/wiki/European_robin.html";
		File copy = new File(Environment.getExternalStorageDirectory(), String.format(folder, day.format(new Date())));
		// a copy stored the day before is older, so the newest one opens
		File older = new File(Environment.getExternalStorageDirectory(),
				String.format(folder, day.format(new Date(System.currentTimeMillis() - 86400000L))));
		for (File stored : new File[] { older, copy }) {
			stored.getParentFile().mkdirs();
			Files.write(stored.toPath(), "<html/>".getBytes());
		}
		wikipedia.performClick();
		assertEquals("file://" + copy.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("URL_PARAMETER"));
	}
}
