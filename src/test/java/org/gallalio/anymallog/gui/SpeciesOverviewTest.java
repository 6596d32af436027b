/*
 * Drives the species overview and the species browser it opens, checking rows, filters, favorites,
 * search and guide downloads against the data the portal serves. overview starts the app and opens
 * the overview; row finds a laid-out row by its title; open clicks that row and, through next,
 * builds the browser the click started; names and assertNames read the browser's adapter. Loading
 * happens on background threads, so every check waits through until or through row's retry loop
 * before it asserts, and tearDown shuts the app down after each test.
 */
package org.gallalio.anymallog.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import de.soltevo.services.ServiceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.gallalio.anymallog.AppDriver;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.ShadowManagedDialogActivity;
import org.gallalio.anymallog.StartActivity;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.LocalizedConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.gui.adapter.LocalWikipediaLinkAvailableCache;
import org.gallalio.anymallog.persistence.PictureWorker;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start menu's species overview and what it leads to: stored lists and portal guides, guide and
 * position downloads, the species browser with its filters, favorites, embedded search and start
 * dialog, and offline pages. A tall screen keeps the overview's rows laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", shadows = ShadowManagedDialogActivity.class)
public class SpeciesOverviewTest {

	private StartActivity start;

	@After
	public void tearDown() {
		AppDriver.shutdown();
	}

	/** Runs the app until the condition holds while its background threads work. */
	private static void until(BooleanSupplier condition) {
		AppDriver.until(condition);
		AppDriver.settle(20);
	}

	/** Starts the app with the portal stand-in and opens the species overview from the start menu. */
	private ExpandableListView overview() {
		start = AppDriver.startToMenu();
		return AppDriver.open(start, R.id.linearLayoutBDBListView, SelectSpeciesListOrGuideActivity.class)
				.findViewById(android.R.id.list);
	}

	/** The screen that the given one starts next, created as the app starts it. */
	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** The overview's row with the given title, once the overview shows it. */
	private static View row(ExpandableListView list, String title) {
		// Retries up to 500 times, settling between passes, because rows appear as background
		// loads finish. Only laid-out children are searched, and the AssertionError names the
		// missing title.
		for (int n = 0; n < 500; n++, AppDriver.settle(20)) {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView titleView = list.getChildAt(i).findViewById(R.id.textViewTitle);
				if (titleView != null && title.contentEquals(titleView.getText())) {
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Clicks the overview's row and returns the species browser it opens. */
	private static BiodiversityBrowser open(ExpandableListView list, String title) {
		row(list, title).performClick();
		return next((Activity) list.getContext(), BiodiversityBrowser.class);
	}

	/** The species names the browser lists. */
	private static List<String> names(Activity browser) {
		Adapter rows = ((ListView) browser.findViewById(R.id.ListViewSpecies)).getAdapter();
		List<String> names = new ArrayList<String>();
		// Reads adapter items until the first null item and collects each SpeciesInformation's
		// displayed name in adapter order.
		for (int i = 0; rows.getItem(i) != null; i++) {
			names.add(((SpeciesInformation) rows.getItem(i)).getDisplayedName());
		}
		return names;
	}

	private static void assertNames(Activity browser, String... expected) {
		// Waits for the exact names in this order, then asserts them, so a timeout reports both
		// lists.
		until(() -> names(browser).equals(Arrays.asList(expected)));
		assertEquals(Arrays.asList(expected), names(browser));
	}

	private static AnymalLogConfigurationService configuration() {
		return ServiceProvider.getServiceProvider().getService(AnymalLogConfigurationService.class);
	}

	@Test
	public void overviewListsStoredListsAndPortalGuides() {
		ExpandableListView list = overview();
		// Group 2 holds the portal guides; its three children include the two rows looked up
		// below.
		until(() -> list.getExpandableListAdapter().getChildrenCount(2) == 3);
		list.expandGroup(2);
		row(list, "Garden birds");
		row(list, "Mammals of Germany");
		assertNames(open(list, "Garden wildlife"), "Blackbird", "Hedgehog", "Peacock butterfly", "Red fox", "Robin");
	}

	@Test
	public void downloadingGuideStoresSpeciesWithPicturesAndOpensBrowser() {
		ExpandableListView list = overview();
		list.expandGroup(2);
		BiodiversityBrowser browser = open(list, "Mammals of Germany");
		// Opening a portal guide downloads it: the browser lists its species, the configuration
		// takes the guide's name, and the species pictures are stored, 10002.png among them.
		assertNames(browser, "European badger", "Hedgehog", "Red fox");
		assertEquals("Mammals of Germany", configuration().getConfigurationName());
		assertTrue(new File(PictureWorker.getPathToPictures(), "10002.png").exists());
	}

	@Test
	public void listForPositionHoldsPortalSpeciesNearIt() {
		ExpandableListView list = overview();
		// Before a position is known, the overview shows the no-location row; once located, the
		// load-for-location row opens a list of portal species near that position.
		row(list, start.getString(R.string.noLocationAvailable));
		AppDriver.locate(start, 48.14, 11.57, 0);
		BiodiversityBrowser browser = open(list, start.getString(R.string.loadListForCurrentLocation));
		assertNames(browser, "Blackbird", "House sparrow", "Red fox");
		assertTrue(configuration().getCurrentSpeciesConfiguration().isPositionConfiguration());
	}

	@Test
	public void nameAndTaxonFiltersNarrowBrowserRows() {
		BiodiversityBrowser browser = open(overview(), "Garden wildlife");
		assertNames(browser, "Blackbird", "Hedgehog", "Peacock butterfly", "Red fox", "Robin");
		((TextView) browser.findViewById(R.id.textViewSearchSpecies)).setText("ro");
		// Typing ro leaves two rows; clearing the text and picking the Aves taxon leaves the two
		// birds.
		assertNames(browser, "Hedgehog", "Robin");
		((TextView) browser.findViewById(R.id.textViewSearchSpecies)).setText("");
		browser.findViewById(R.id.radioAves).performClick();
		assertNames(browser, "Blackbird", "Robin");
	}

	@Test
	public void starMarksFavoriteThatFavoritesListShows() {
		ExpandableListView list = overview();
		BiodiversityBrowser browser = open(list, "Garden wildlife");
		assertNames(browser, "Blackbird", "Hedgehog", "Peacock butterfly", "Red fox", "Robin");
		((ListView) browser.findViewById(R.id.ListViewSpecies)).getChildAt(3).findViewById(R.id.imageViewFavourite)
				.performClick();
		shadowOf((Activity) list.getContext()).receiveResult(browser.getIntent(), Activity.RESULT_CANCELED, null);
		AppDriver.settle(100);
		View favorites = row(list, start.getString(R.string.myFavorites));
		assertEquals("1 ", ((TextView) favorites.findViewById(R.id.textViewNumberOfSpecies)).getText().toString());
		assertNames(open(list, start.getString(R.string.myFavorites)), "Red fox");
	}

	@Test
	public void embeddedSearchAddsPortalSpeciesToCurrentList() {
		BiodiversityBrowser browser = open(overview(), "Garden wildlife");
		browser.openOptionsMenu();
		browser.findViewById(R.id.linearLayoutAdvancedSearchButton).performClick();
		((TextView) browser.findViewById(R.id.multiAutoCompleteTextViewSearchPattern)).setText("badger");
		ListView results = browser.findViewById(R.id.listView);
		until(() -> results.getChildCount() == 1);
		// the only row offers the online search, whose first row is then the portal's badger
		results.performItemClick(results.getChildAt(0), 0, 0);
		until(() -> results.getChildCount() == 2);
		results.performItemClick(results.getChildAt(0), 0, 0);
		browser.findViewById(R.id.buttonAddToCurrentList).performClick();
		until(() -> names(browser).size() == 6);
		assertTrue(names(browser).contains("European badger"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void startDialogLoadsPortalGuideWhoseOfflinePagesAreStored() {
		start = AppDriver.startToMenu();
		// Expert mode and offline content loading are switched on, and a connected WiFi network is
		// reported, before the browser opens.
		configuration().setExpertMode(true);
		configuration().setIsLoadingOfflineContent(true);
		shadowOf((ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		BiodiversityBrowser browser = open(AppDriver.open(start, R.id.linearLayoutBDBListView,
				SelectSpeciesListOrGuideActivity.class).findViewById(android.R.id.list), "Garden wildlife");
		// the stored list's pages come first, its own species being the peacock butterfly
		LocalWikipediaLinkAvailableCache links = LocalWikipediaLinkAvailableCache.getInstance();
		// Waits until the stored list's English offline page for 10007 is cached; by then the
		// start dialog is the latest alert.
		until(() -> links.isLocalWikipediaLinkAvailable("10007", "en"));
		AlertDialog howToStart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(start.getString(R.string.howToStart), shadowOf(howToStart).getTitle());
		// Item 2 of the start dialog opens the list of portal guides.
		shadowOf(howToStart).clickOnItem(2);
		AlertDialog guides = ShadowAlertDialog.getLatestAlertDialog();
		AppDriver.settle(100);
		AppDriver.screenshot(browser, "guide-chooser");
		// a guide's title is drawn in a colour that its row's background doesn't have
		TextView title = guides.getListView().getChildAt(0).findViewById(R.id.textViewTitle);
		View window = guides.getWindow().getDecorView();
		// Draws the guide dialog into a bitmap and reads the pixel one step inside the title's
		// top-left corner; that pixel must differ from the title's text colour.
		Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(drawn));
		int[] at = new int[2];
		title.getLocationInWindow(at);
		assertNotEquals(title.getCurrentTextColor(), drawn.getPixel(at[0] + 1, at[1] + 1));
		Adapter items = guides.getListView().getAdapter();
		// Clicks every item whose order is Garden birds; the browser then lists that guide's three
		// species.
		for (int i = 0; i < items.getCount(); i++) {
			LocalizedConfiguration guide = (LocalizedConfiguration) items.getItem(i);
			if ("Garden birds".equals(guide.getOrder())) {
				shadowOf(guides).clickOnItem(i);
			}
		}
		assertNames(browser, "Blackbird", "House sparrow", "Robin");
		// then the guide's, its own species being the sparrow
		File pages = new File(Environment.getExternalStorageDirectory(), "anymallog/.offlinecontent/en/10006");
		until(() -> links.isLocalWikipediaLinkAvailable("10006", "en"));
		// The guide's offline pages end up in a non-empty folder for each language and species
		// uid.
		assertTrue(links.isLocalWikipediaLinkAvailable("10006", "en") && pages.list().length > 0);
	}
}
