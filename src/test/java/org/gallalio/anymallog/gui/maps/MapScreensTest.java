/*
 * Walks the map screens from the start menu through AppDriver and checks what they show. The
 * overview map loads lists for a located user and counts markers. The sightings map shows stored
 * sightings, and the location picker writes a chosen point into the settings and back into the
 * position dialog. Tests share app state only through services that ServiceProvider hands out,
 * chiefly the configuration and persistence services, and tearDown shuts them down between tests.
 * The helpers count positions, find the species overlay, send touches, locate rows by title and
 * build the screens Robolectric records as started.
 */
package org.gallalio.anymallog.gui.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import de.soltevo.services.ServiceProvider;

import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.gallalio.anymallog.AppDriver;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.StartActivity;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Certainty;
import org.gallalio.anymallog.data.Position;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.BiodiversityBrowser;
import org.gallalio.anymallog.gui.SelectSpeciesListOrGuideActivity;
import org.gallalio.anymallog.gui.SightingListViewActivity;
import org.gallalio.anymallog.services.BackgroundExecutor;
import org.gallalio.anymallog.services.PersistenceService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The map screens as a user reaches them from the start menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreensTest {

	/**
	 * Resets the services started by startToMenu after each test, so configuration changes such as
	 * expert mode do not carry over.
	 */
	@After
	public void tearDown() {
		AppDriver.shutdown();
	}

	@Test
	public void overviewShowsAMarkerPerSpeciesOfTheListAndATapListsIt() throws Exception {
		StartActivity start = AppDriver.startToMenu();
		AnymalLogConfigurationService settings = settings();
		settings.setExpertMode(true);
		// Gives the app a location fix before any map opens, so lists can be loaded for the
		// current position.
		locate(start, 48.137, 11.575);
		BiodiversityBrowserMapActivity map = AppDriver.open(start, R.id.linearLayoutBDBMapView, BiodiversityBrowserMapActivity.class);
		// bottom menu: load a list for the current position from the portal
		map.openOptionsMenu();
		map.findViewById(R.id.linearLayoutSelectNewListButton).performClick();
		// Picks the entry that loads a list for the current position; the download itself runs on
		// BackgroundExecutor.
		map.findViewById(R.id.linearLayouLoadWithCurrent).performClick();
		// the download runs in the background queue: a task queued after it ends after it
		ServiceProvider.getServiceProvider().getService(BackgroundExecutor.class).enqueRequest(() -> null).get(20, TimeUnit.SECONDS);
		// Lets results posted to the main thread by the finished download reach the map before
		// markers are counted.
		AppDriver.settle(500);
		AppDriver.screenshot(map, "map-overview");
		// The loaded list's species live at 3 distinct places, and the map shows one marker per
		// place.
		assertEquals(3, positions(settings));
		assertEquals(3, species(map).size());

		// GeoPoint takes microdegrees, so 48140000 and 11580000 are 48.14 and 11.58 degrees. The
		// projection turns that point into the screen pixel to tap.
		Point blackbird = map.mapView.getProjection().toPixels(new GeoPoint(48140000, 11580000), null);
		press(map.mapView, blackbird.x, blackbird.y, 0);
		AppDriver.screenshot(map, "map-overview-tap");
		// A tap on a marker opens a dialog listing the species at that place; its first item is
		// checked by displayed name.
		ListAdapter listed = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		assertEquals("Common blackbird", ((SpeciesInformation) listed.getItem(0)).getDisplayedName());

		// another stored list from the bottom menu takes the markers of this one away
		ShadowDialog.getLatestDialog().dismiss();
		map.findViewById(R.id.linearLayoutSelectNewListButton).performClick();
		map.findViewById(R.id.linearLayoutSelectSpeciesList).performClick();
		// Lets the screen listing the stored lists lay out its rows before they are searched by
		// title.
		AppDriver.settle(300);
		ListView stored = map.findViewById(android.R.id.list);
		stored.performItemClick(row(stored, "Garden wildlife"), 0, 0);
		// Waits until the chosen list's species have loaded, then settles again so the map redraws
		// its markers.
		AppDriver.until(() -> settings.getSpeciesInformation().size() >= 5);
		AppDriver.settle(300);
		assertEquals("Garden wildlife", settings.getConfigurationName());
		// its blackbird and fox were seen near here, its others nowhere
		assertEquals(2, positions(settings));
		assertEquals(2, species(map).size());

		// so does a guide downloaded from the bottom menu
		map.findViewById(R.id.linearLayoutSelectNewListButton).performClick();
		map.findViewById(R.id.linearLayoutSelectSpeciesGuide).performClick();
		ListView guides = map.findViewById(android.R.id.list);
		// Guide rows come from a download, so the list is polled until more than one row is laid
		// out.
		AppDriver.until(() -> guides.getChildCount() > 1);
		guides.performItemClick(row(guides, "Mammals of Germany [English]"), 0, 0);
		// Both the new name and exactly 3 species must be in place before waiting on the queue.
		// Otherwise the barrier task could run ahead of the guide's own background work.
		AppDriver.until(() -> "Mammals of Germany".equals(settings.getConfigurationName()) && settings.getSpeciesInformation().size() == 3);
		// Same barrier as before: the no-op task finishes only after the tasks queued before it,
		// so the guide's position download is done.
		ServiceProvider.getServiceProvider().getService(BackgroundExecutor.class).enqueRequest(() -> null).get(20, TimeUnit.SECONDS);
		AppDriver.settle(500);
		// The guide adds places, so 5 distinct places and 5 markers are expected.
		assertEquals(5, positions(settings));
		assertEquals(5, species(map).size());
	}

	@Test
	public void sightingsMapShowsAMarkerPerStoredSighting() {
		StartActivity start = AppDriver.startToMenu();
		locate(start, 48.137, 11.575);
		// two stored sightings of the bundled list's species, near the user
		PersistenceService persistence = ServiceProvider.getServiceProvider().getService(PersistenceService.class);
		// Longitude comes first here, matching the coordinates given to locate. The strings are
		// species uids, and the first Certainty constant is used.
		persistence.storeSighting(new Sighting(11.575, 48.137, 10, new GregorianCalendar(), "10004", (short) 1, Certainty.values()[0]));
		persistence.storeSighting(new Sighting(11.56, 48.15, 10, new GregorianCalendar(), "10001", (short) 2, Certainty.values()[0]));
		SightingListViewActivity list = AppDriver.open(start, R.id.linearLayoutSightings, SightingListViewActivity.class);
		list.openOptionsMenu();
		// The map mode entry sits in the list screen's options menu, so that menu is opened first.
		SpeciesMapActivity map = AppDriver.open(list, R.id.linearLayoutMapModeButton, SpeciesMapActivity.class);
		// A longer settle lets the map load the stored sightings before the overlay is drawn.
		AppDriver.settle(1000);
		AppDriver.screenshot(map, "map-sightings");
		// Two stored sightings at different places give two markers.
		assertEquals(2, species(map).size());
	}

	@Test
	public void pickingAPositionReturnsItToThePositionDialog() {
		StartActivity start = AppDriver.startToMenu();
		AnymalLogConfigurationService settings = settings();
		settings.setExpertMode(true);
		locate(start, 48.137, 11.575);
		SelectSpeciesListOrGuideActivity overview = AppDriver.open(start, R.id.linearLayoutBDBListView, SelectSpeciesListOrGuideActivity.class);
		AppDriver.settle(1000);
		ListView lists = overview.findViewById(android.R.id.list);
		// Opens the browser for the stored list whose row shows that title.
		BiodiversityBrowser browser = open(row(lists, "Garden wildlife"), overview, BiodiversityBrowser.class);
		browser.openOptionsMenu();
		browser.findViewById(R.id.linearLayoutSelectNewListButton).performClick();
		// Opens the position dialog; its button then starts the map on which a location is picked.
		browser.findViewById(R.id.linearLayouLoadWithFake).performClick();
		AppDriver.settle(300);
		SelectLocationMapActivity pick = open(ShadowDialog.getLatestDialog().findViewById(R.id.buttonSelectLocationFromMap),
				browser, SelectLocationMapActivity.class);
		MapView map = pick.mapView;
		// A point a third of the way into the map keeps clear of the edges. Its GeoPoint is read
		// before the press, from the same projection the press uses.
		int x = map.getWidth() / 3;
		int y = map.getHeight() / 3;
		GeoPoint chosen = map.getProjection().fromPixels(x, y);
		// A hold of 1100 ms makes this a long press, which marks the location.
		press(map, x, y, 1100);
		AppDriver.screenshot(pick, "map-pick");
		// A tap 10 pixels higher must bring up a dialog, since the positive button is clicked
		// right after.
		press(map, x, y - 10, 0);
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertTrue(pick.isFinishing());
		// Dividing microdegrees by 1E6 gives degrees, and the tolerance of 1E-6 allows at most one
		// microdegree of error.
		assertEquals(chosen.getLatitudeE6() / 1E6, settings.getSearchByPositionLatitude(), 1E-6);
		assertEquals(chosen.getLongitudeE6() / 1E6, settings.getSearchByPositionLongitude(), 1E-6);
		// Also checks that the picked latitude lies within 0.02 degrees of 48.14.
		assertEquals(48.14, settings.getSearchByPositionLatitude(), 0.02);
		// Robolectric does not hand the picker's result back on its own, so the browser receives
		// it explicitly.
		shadowOf(browser).receiveResult(pick.getIntent(), Activity.RESULT_OK, null);
		AppDriver.settle(300);
		EditText latitude = ShadowDialog.getLatestDialog().findViewById(R.id.editTextLatitude);
		// The dialog must show the stored latitude exactly as Double.toString prints it.
		assertEquals(Double.toString(settings.getSearchByPositionLatitude()), latitude.getText().toString());
	}

	private static AnymalLogConfigurationService settings() {
		return ServiceProvider.getServiceProvider().getService(AnymalLogConfigurationService.class);
	}

	/** The number of places where species of the current list live. */
	private static int positions(AnymalLogConfigurationService settings) {
		// The set merges places that several species share, which relies on Position's equals and
		// hashCode; the result is the distinct count.
		HashSet<Position> positions = new HashSet<Position>();
		for (SpeciesInformation info : settings.getSpeciesInformation()) {
			positions.addAll(info.getPositions());
		}
		return positions.size();
	}

	/** The overlay of the species markers, as a drawn frame of the map shows them. */
	private static ItemizedOverlay<?> species(SpeciesMapActivity map) {
		MapView view = map.mapView;
		// Draws one frame into an offscreen bitmap the size of the view, so the overlays reflect a
		// drawn map. createBitmap throws if the view has zero width or height.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		for (Object overlay : map.mapView.getOverlays()) {
			// Matches the overlay whose class is nested in SpeciesItemOverlayAdapter and returns
			// the first one found.
			if (overlay.getClass().getEnclosingClass() == SpeciesItemOverlayAdapter.class) {
				return (ItemizedOverlay<?>) overlay;
			}
		}
		throw new AssertionError("no species markers");
	}

	private static void locate(Context context, double latitude, double longitude) {
		// Settles afterwards so listeners waiting for the fix run before the caller goes on.
		AppDriver.locate(context, latitude, longitude, 10);
		AppDriver.settle(100);
	}

	/** Touches the map at a pixel and holds it for the given time (a long press) or taps it. */
	private static void press(MapView map, int x, int y, long hold) {
		// All three events carry the same down time as the start of one gesture; only their event
		// times move forward.
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// With a hold, time passes while the finger is down. A move to the same pixel then reports
		// the press as still going before the lift; a hold of 0 gives a plain tap.
		if (hold > 0) {
			AppDriver.settle(hold);
			map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.settle(100);
	}

	/** The row of the list that shows the given title. */
	private static View row(ListView list, String title) {
		// Only rows that are currently laid out are searched, so a row scrolled out of view is not
		// found.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView view = list.getChildAt(i).findViewById(R.id.textViewTitle);
			// List rows carry a title view and guide rows a guide name view, so the second id is
			// tried when the first is missing.
			view = view != null ? view : list.getChildAt(i).findViewById(R.id.textViewGuideName);
			// contentEquals compares with any CharSequence, such as the spannable text a TextView
			// may hold.
			if (view != null && title.contentEquals(view.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Clicks a view and opens the screen that the click starts. */
	private static <T extends Activity> T open(View view, Activity from, Class<T> screen) {
		view.performClick();
		AppDriver.settle(100);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails at once if the click opened a different screen than expected.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the screen is built and set up from it
		// by hand.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		AppDriver.settle(100);
		return activity;
	}
}
