package org.gallalio.identificationkeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.gallalio.anymallog.AppDriver;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.StartActivity;
import org.gallalio.identificationkeys.communication.IdentificationKeyCommunication;
import org.gallalio.identificationkeys.gui.IdentificationKeyUtil;
import org.gallalio.identificationkeys.gui.IdentificationKeyWebViewActivity;
import org.gallalio.identificationkeys.gui.SelectIdentificationKeyListActivity;
import org.gallalio.natureguides.data.Exchange;
import org.gallalio.natureguides.data.IdentificationKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** The identification key list from the start menu, downloading keys and opening a stored one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdentificationKeyListTest {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The key host's paths are served by the portal stand-in that AppDriver starts. */
	@After
	public void tearDown() {
		AppDriver.shutdown();
	}

	/** Clicks the start menu's identify entry and starts the list it asks for. */
	private static SelectIdentificationKeyListActivity openList() {
		StartActivity start = AppDriver.startToMenu();
		AppDriver.closeWhatsNew();
		start.findViewById(R.id.linearLayoutIdentifySpeciesView).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		SelectIdentificationKeyListActivity list = Robolectric.buildActivity(SelectIdentificationKeyListActivity.class, intent)
				.setup().get();
		ListView view = list.findViewById(android.R.id.list);
		AppDriver.until(() -> view.getAdapter().getCount() >= 3);
		return list;
	}

	private static IdentificationKey key(String title, String zipUri) {
		IdentificationKey key = new IdentificationKey();
		key.setTitle(title);
		key.setCreationTime(1338552000000L);
		Exchange exchange = new Exchange(1);
		exchange.setUri(zipUri);
		key.getExchanges().add(exchange);
		return key;
	}

	private static String title(ListView view, int position) {
		return ((TextView) view.getChildAt(position).findViewById(R.id.textViewTitle)).getText().toString();
	}

	@Test
	public void hostKeysAreListedAndADownloadedKeyIsStoredWithItsMetainfo() {
		SelectIdentificationKeyListActivity list = openList();
		ListView view = list.findViewById(android.R.id.list);
		AppDriver.screenshot(list, "keys-online");
		assertEquals(4, view.getAdapter().getCount());
		assertEquals("Gartenvögel bestimmen", title(view, 2));
		assertEquals("Mammals at night", title(view, 3));

		view.getChildAt(3).findViewById(R.id.linearLayoutOnlineOfflineStatus).performClick();
		AppDriver.until(() -> view.getAdapter().getItem(1) instanceof IdentificationKey);
		IdentificationKey stored = IdentificationKeyUtil.loadLocalIdentificationKeys().get(0);
		assertEquals("Mammals at night", stored.getTitle());
		assertEquals("Which mammal crossed the garden at night?", stored.getDescription());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, list.getRequestedOrientation());
		File folder = new File(stored.getLocalPath());
		assertEquals("night-mammals-key", folder.getName());
		assertTrue(new File(folder, "index.html").exists());
		assertTrue(new File(folder, IdentificationKeyUtil.ICON_FILE).exists());
		AppDriver.screenshot(list, "keys-downloaded");
		assertEquals("Mammals at night", title(view, 1));
		assertEquals("Gartenvögel bestimmen", title(view, 3));

		// a second download from the same list starts too
		view.getChildAt(3).findViewById(R.id.linearLayoutOnlineOfflineStatus).performClick();
		AppDriver.until(() -> IdentificationKeyUtil.loadLocalIdentificationKeys().size() == 2);
		assertEquals(2, IdentificationKeyUtil.loadLocalIdentificationKeys().size());
	}

	@Test
	public void storedKeyOpensWebViewOnItsIndexAndEndsOnAppCommand() throws IOException {
		File folder = new File(IdentificationKeyUtil.getDestinationDirectoryForIdentificationKey(), "stored");
		folder.mkdirs();
		Files.write(new File(folder, "index.html").toPath(), "<html>key</html>".getBytes(StandardCharsets.UTF_8));
		assertTrue(IdentificationKeyUtil.storeMetaInfo(folder, key("Stored key", "http://example.org/k.zip")));

		SelectIdentificationKeyListActivity list = openList();
		AppDriver.screenshot(list, "keys-stored");
		ListView view = list.findViewById(android.R.id.list);
		view.getChildAt(1).performClick();
		AppDriver.settle(100);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals("file://" + folder.getAbsolutePath() + "/index.html", intent.getStringExtra("URL_PARAMETER"));

		IdentificationKeyWebViewActivity web = Robolectric.buildActivity(IdentificationKeyWebViewActivity.class, intent).setup().get();
		WebView webView = web.findViewById(R.id.webView);
		assertEquals(intent.getStringExtra("URL_PARAMETER"), shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///x/occurrence.html");
		assertFalse(web.isFinishing());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///x/index.html?appcmd-return&species=10004");
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals("10004", shadowOf(web).getResultIntent().getStringExtra("species"));
	}

	/** A key archive with an empty first entry and a second entry of one byte. */
	private static File zip(String first, String second) throws IOException {
		File zip = File.createTempFile("key", ".zip");
		zip.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(first));
			out.putNextEntry(new ZipEntry(second));
			out.write(1);
		}
		return zip;
	}

	@Test
	public void zipEntryLeadingOutsideTheFolderIsNotWritten() throws IOException {
		File zip = zip("evil/index.html", "../escaped.txt");
		File keys = IdentificationKeyUtil.getDestinationDirectoryForIdentificationKey();

		assertFalse(new IdentificationKeyCommunication().downloadIdentificationKey(key("Evil", zip.toURI().toString())));
		assertFalse(new File(keys.getParentFile(), "escaped.txt").exists());
		assertFalse(new File(keys, "evil").exists());
	}

	@Test
	public void keyThatCannotBeWrittenWholeIsNotReportedStored() throws IOException {
		File zip = zip("broken/page", "broken/page/index.html");
		assertFalse(new IdentificationKeyCommunication().downloadIdentificationKey(key("Broken", zip.toURI().toString())));

		File folder = new File(IdentificationKeyUtil.getDestinationDirectoryForIdentificationKey(), "stored");
		folder.mkdirs();
		assertFalse(IdentificationKeyUtil.storeMetaInfo(folder, key("Stored \u0001 key", "http://example.org/k.zip")));
	}
}
