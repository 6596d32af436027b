/*
 * Checks the sightings list's portal actions and the automatic publisher against the portal the
 * tests run with. setUp broadcasts a connected network before it starts the app, then keeps the
 * shared persistence and configuration services. store writes sightings straight into storage; row
 * and sent read the list; clickAndWait and menu click, then wait until the upload or load dialog
 * closes. portalSightings asks the portal for this client's sightings the way the app asks, so the
 * asserts compare what the app marks as transmitted with what the portal actually holds.
 */
package org.gallalio.anymallog.gui;

import static android.net.NetworkInfo.DetailedState.CONNECTED;
import static android.net.NetworkInfo.DetailedState.DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.soltevo.services.ConnectivityService;
import de.soltevo.services.ServiceProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.gallalio.anymallog.AppDriver;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.StartActivity;
import org.gallalio.anymallog.communication.ServerCommunication;
import org.gallalio.anymallog.communication.ServerCommunicationFactory;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.Certainty;
import org.gallalio.anymallog.data.Communication;
import org.gallalio.anymallog.data.ContentType;
import org.gallalio.anymallog.data.DetailedSighting;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.SightingSet;
import org.gallalio.anymallog.data.Type;
import org.gallalio.anymallog.enums.AnymalLogParameter;
import org.gallalio.anymallog.enums.CommunicationType;
import org.gallalio.anymallog.persistence.PictureWorker;
import org.gallalio.anymallog.services.PersistenceService;
import org.gallalio.anymallog.xml.CommunicationSerializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The sightings list's portal jobs and the automatic publishing, from the start menu, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SightingPortalTest {

	private StartActivity start;
	private PersistenceService persistence;
	private AnymalLogConfigurationService configuration;

	@Before
	public void setUp() throws Exception {
		// a connected device: the platform's sticky connectivity broadcast
		RuntimeEnvironment.getApplication().sendStickyBroadcast(connectivity(true));
		start = AppDriver.startToMenu();
		persistence = ServiceProvider.getServiceProvider().getService(PersistenceService.class);
		configuration = ServiceProvider.getServiceProvider().getService(AnymalLogConfigurationService.class);
	}

	@After
	public void tearDown() {
		AppDriver.shutdown();
	}

	/**
	 * No-connectivity is set to the opposite of up, and the network info describes a mobile
	 * network that is connected or disconnected to match.
	 */
	private static Intent connectivity(boolean up) {
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up)
			.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(up ? CONNECTED : DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, up));
	}

	private void store(int day, boolean transmitted, String picture) {
		// a quick log keeps the milliseconds of its time
		GregorianCalendar time = new GregorianCalendar(2012, 5, day, 10, 0);
		time.set(Calendar.MILLISECOND, 250);
		assertTrue(persistence.storeSighting(new Sighting(11.58, 48.14, 5, time, "10004", (short) day, Certainty.definite,
			transmitted, picture, null)));
	}

	/** A noisy PNG photo: more than 100 KB at 300 pixels, a few KB at 30. */
	private static File photo(File file, int size) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		// Seeding with the size gives the same pixels for a given size on every run. Index i sets
		// pixel (i % size, i / size), so with size 30, index 31 is pixel (1, 1).
		Random noise = new Random(size);
		for (int i = 0; i < size * size; i++) {
			image.setRGB(i % size, i / size, noise.nextInt());
		}
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
		return file;
	}

	/** A photo in the device's gallery (media store). */
	private static Uri galleryPhoto(Activity activity, String name, int size) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		// Inserting only a display name creates the media row; a photo is then written to the file
		// path the media store reports for that row, so the app can read it back through the URI.
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor media = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		media.moveToFirst();
		photo(new File(media.getString(0)), size);
		return uri;
	}

	private SightingListViewActivity openList() {
		return AppDriver.open(start, R.id.linearLayoutSightings, SightingListViewActivity.class);
	}

	private static View row(SightingListViewActivity list, int position) {
		AppDriver.settle(100);
		return ((ListView) list.findViewById(android.R.id.list)).getChildAt(position);
	}

	private static boolean sent(SightingListViewActivity list, int position) {
		return list.getString(R.string.yesText).equals(
			((TextView) row(list, position).findViewById(R.id.textViewSightingTransmittedState)).getText().toString());
	}

	/** Clicks a view of the list and waits until the dialog it opened (upload or load) has closed. */
	private static void clickAndWait(SightingListViewActivity list, View view) {
		view.performClick();
		// Returns at once if no dialog has been shown; otherwise waits until the latest dialog is
		// closed, which marks the end of an upload or load.
		AppDriver.until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		AppDriver.settle(100);
	}

	private static void menu(SightingListViewActivity list, int entry) {
		list.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		list.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AppDriver.settle(100);
		clickAndWait(list, list.findViewById(entry));
	}

	/** Picks the gallery picture for the row's sighting and confirms it. */
	private static void attach(SightingListViewActivity list, int position, Uri picture) {
		// The select-picture icon starts a picker activity; the test answers it with the gallery
		// URI, then confirms the dialog the app shows next.
		row(list, position).findViewById(R.id.imageViewSelectPicture).performClick();
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
	}

	private ServerCommunication communication() {
		// Built from the same configuration and connectivity service the app uses, so requests
		// carry this client's identity.
		return ServerCommunicationFactory.createServerCommunication(configuration,
			ServiceProvider.getServiceProvider().getService(ConnectivityService.class));
	}

	/** The sightings the portal holds for this client, asked for as the app asks. */
	private List<DetailedSighting> portalSightings() {
		ServerCommunication communication = communication();
		communication.sendRequest(new CommunicationSerializer().createRequestWithParameters(CommunicationType.SightingsRequest,
			configuration, new ArrayList<Parameter<?>>(Arrays.asList(new Parameter<String>(
				AnymalLogParameter.CONFIGURATION_LANGUAGE.toString(), "en", Parameter.ValueType.String)))));
		// The response content is cast to SightingSet, so a reply of any other kind fails with a
		// ClassCastException.
		return ((SightingSet) communication.getResponse().getContent()).getDetailedSightings();
	}

	private void awaitPortal(int sightings) {
		// the publisher sends from its own threads
		AppDriver.until(() -> portalSightings().size() >= sightings);
		assertEquals(sightings, portalSightings().size());
	}

	@Test
	public void uploadingOneMarksItTransmittedAndThePortalHoldsIt() {
		store(3, false, null);
		store(4, false, null);
		SightingListViewActivity list = openList();
		assertEquals(false, sent(list, 1));
		// Row 1 is the older day-3 sighting, so the portal then holds one sighting with count 3.
		clickAndWait(list, row(list, 1).findViewById(R.id.imageViewUploadSighting));
		assertTrue(sent(list, 1));
		assertEquals(list.getString(R.string.transmissionComplete), ShadowToast.getTextOfLatestToast());
		List<DetailedSighting> held = portalSightings();
		assertEquals(1, held.size());
		assertEquals("10004", held.get(0).getSpeciesUid());
		assertEquals(3, held.get(0).getNumber());

		// a second upload from the same screen reports its own result
		ShadowToast.reset();
		clickAndWait(list, row(list, 0).findViewById(R.id.imageViewUploadSighting));
		assertTrue(sent(list, 0));
		assertEquals(list.getString(R.string.transmissionComplete), ShadowToast.getTextOfLatestToast());
		assertEquals(2, portalSightings().size());
	}

	@Test
	public void sendAllSendsOnlyThePendingSightings() {
		store(3, false, null);
		store(4, true, null);
		store(5, false, null);
		SightingListViewActivity list = openList();
		// Only days 3 and 5 are pending; the portal gets those two, whose counts add to 3 + 5 = 8,
		// and day 4 is not sent again.
		menu(list, R.id.linearLayoutSendAllButton);
		assertTrue(sent(list, 0) && sent(list, 1));
		List<DetailedSighting> held = portalSightings();
		assertEquals(2, held.size());
		assertEquals(8, held.get(0).getNumber() + held.get(1).getNumber());
		assertTrue(persistence.getAllSightingsToPublish().isEmpty());
		// the portal's copies of the sent sightings are the stored ones
		menu(list, R.id.linearLayoutLoadMySightings);
		// Three rows rather than five, because loading back does not duplicate the two sightings
		// that were sent.
		assertEquals(3, ((ListView) list.findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void loadMySightingsStoresThePortalsSightingsOfThisClientOnce() {
		// a badger seen from this device and sent before, as the app uploads it; the app does not know badgers
		communication().sendRequest(new Communication<ArrayList<Sighting>>(configuration.getClientID(),
			configuration.getClientVersion(), configuration.getClientPlatform(), new Type(CommunicationType.UploadRequest),
			ContentType.Sighting, new ArrayList<Sighting>(Arrays.asList(new Sighting(13.39, 52.51, 8,
				new GregorianCalendar(2012, 5, 2, 21, 30), "10002", (short) 2, Certainty.probable)))));
		SightingListViewActivity list = openList();
		menu(list, R.id.linearLayoutLoadMySightings);
		// Loading twice still leaves one row, because the second load finds the sighting already
		// stored. The row shows the species name, is marked transmitted, and the species picture
		// is stored with it.
		menu(list, R.id.linearLayoutLoadMySightings);
		assertEquals(1, ((ListView) list.findViewById(android.R.id.list)).getCount());
		assertEquals("European badger", ((TextView) row(list, 0).findViewById(R.id.textViewSightingSpecies)).getText().toString());
		assertTrue(sent(list, 0));
		assertTrue(new File(PictureWorker.getPathToPictures(), "10002.png").exists());
	}

	@Test
	public void aNewPhotoRemovesTheFormerOnceNoSightingShowsIt() throws Exception {
		store(3, false, null);
		store(4, false, null);
		SightingListViewActivity list = openList();
		Uri shared = galleryPhoto(list, "shared.png", 30);
		// Both rows now point at one photo copied into the user media folder.
		attach(list, 0, shared);
		attach(list, 1, shared);
		File former = new File(Environment.getExternalStorageDirectory(),
			"anymallog/usermedia/" + persistence.loadSightings().get(0).getCustomPicture());
		Uri other = galleryPhoto(list, "other.png", 30);
		// Row 1 still shows the former photo, so replacing it on row 0 keeps the file; once row 1
		// changes as well, no sighting shows it and the file is deleted.
		attach(list, 0, other);
		assertTrue(former.exists());
		attach(list, 1, other);
		assertFalse(former.exists());
		assertTrue(new File(former.getParentFile(), persistence.loadSightings().get(1).getCustomPicture()).exists());
	}

	@Test
	@Config(qualifiers = "h720dp")
	public void aSightingWithAPhotoUploadsThePhotoWithItsMetadata() throws Exception {
		store(3, false, null);
		store(4, false, null);
		store(5, false, null);
		SightingListViewActivity list = openList();
		// The 300-pixel photo goes to rows 0 and 1, and a 30-pixel photo goes to row 2.
		Uri big = galleryPhoto(list, "blackbird.png", 300);
		attach(list, 0, big);
		attach(list, 1, big);
		attach(list, 2, galleryPhoto(list, "small.png", 30));

		// an unregistered device sends a shrunk copy, which the portal takes once only; a small photo goes as it is
		clickAndWait(list, row(list, 0).findViewById(R.id.imageViewSendPicture));
		assertEquals(list.getString(R.string.transmissionComplete), ShadowToast.getTextOfLatestToast());
		clickAndWait(list, row(list, 1).findViewById(R.id.imageViewSendPicture));
		clickAndWait(list, row(list, 2).findViewById(R.id.imageViewSendPicture));
		assertEquals(2, portalSightings().size());
		assertTrue(sent(list, 0) && !sent(list, 1) && sent(list, 2));

		// once registered on the portal's page (reached as the app's web view reaches it), the device sends the photo itself
		HttpURLConnection page = (HttpURLConnection) new URL("http://wildlog.example/mobile/" + configuration.getClientID() + "/")
			.openConnection();
		page.setDoOutput(true);
		page.getOutputStream().write("user=tester&connect=Connect".getBytes("UTF-8"));
		assertEquals(200, page.getResponseCode());
		clickAndWait(list, row(list, 1).findViewById(R.id.imageViewSendPicture));
		assertEquals(3, portalSightings().size());
		assertTrue(sent(list, 1));
	}

	/**
	 * Scans the laid-out species rows for the first one with the text Blackbird and clicks its
	 * quick log icon; with auto publish checked, OK stores the sighting. If no row matches,
	 * nothing is clicked and the latest dialog is whatever was shown last.
	 */
	private void quickLogBlackbird(Activity search) {
		ListView species = (ListView) search.findViewById(R.id.listView);
		for (int i = 0; i < species.getChildCount(); i++) {
			ArrayList<View> found = new ArrayList<View>();
			species.getChildAt(i).findViewsWithText(found, "Blackbird", View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				species.getChildAt(i).findViewById(R.id.imageViewQuickLog).performClick();
				break;
			}
		}
		AppDriver.settle(100);
		Dialog quickLog = ShadowDialog.getLatestDialog();
		((CheckBox) quickLog.findViewById(R.id.checkBoxAutoPublish)).setChecked(true);
		quickLog.findViewById(R.id.buttonOk).performClick();
	}

	@Test
	public void withAutoPublishOnAQuickLoggedSightingReachesThePortalWithoutAClick() throws Exception {
		AppDriver.locate(start, 48.14, 11.58, 0);
		Activity search = AppDriver.open(start, R.id.linearLayoutFindSpecies, AdvancedSearchActivity.class);
		((TextView) search.findViewById(R.id.multiAutoCompleteTextViewSearchPattern)).setText("blackbird");
		// Gives the search time to fill its result rows before they are scanned.
		AppDriver.settle(300);

		quickLogBlackbird(search);
		awaitPortal(1);
		// a sighting with a photo logged while the network is down goes by the publisher's timer when it comes back
		start.sendBroadcast(connectivity(false));
		// This sighting is stored untransmitted, with a photo file name, while the network is
		// reported down.
		store(3, false, photo(new File(Environment.getExternalStorageDirectory(), "anymallog/usermedia/offline.png"), 30).getName());
		start.sendBroadcast(connectivity(true));
		awaitPortal(2);
		// the portal keeps a sighting sent twice once, and the first quick log may lie within the same second: log it elsewhere
		AppDriver.locate(start, 48.15, 11.59, 0);
		quickLogBlackbird(search);
		awaitPortal(3);
		// All three sightings are on the portal, and nothing is left to publish.
		assertTrue(persistence.getAllSightingsToPublish().isEmpty());
	}
}
