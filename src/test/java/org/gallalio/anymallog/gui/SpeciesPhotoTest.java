/*
 * Drives a photo upload end to end against a PortalStub listening on port 9044. The test writes a
 * noise PNG to external storage and registers it with MediaStoreStandIn. It hands the picker's
 * result back to the start screen and builds the species screen from the intent that result
 * starts. On that screen it switches to the portal's species list and uploads, then asks the stub
 * which photos arrived under the configured client id.
 */
package org.gallalio.anymallog.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import de.soltevo.services.ServiceProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.gallalio.anymallog.AppDriver;
import org.gallalio.anymallog.MediaStoreStandIn;
import org.gallalio.anymallog.R;
import org.gallalio.anymallog.StartActivity;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.portalstub.PortalStub;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A gallery photo uploaded for a species, from the start menu's select-picture entry. */
@RunWith(RobolectricTestRunner.class)
public class SpeciesPhotoTest {

	/**
	 * Runs after every test, including failed ones, so services started by startToMenu do not leak
	 * into the next test.
	 */
	@After
	public void tearDown() {
		AppDriver.shutdown();
	}

	@Test
	public void galleryPhotoReachesPortalWithSpeciesUid() throws Exception {
		// The stub is started before the app, and the finally block below stops it even when an
		// assertion fails.
		PortalStub portal = PortalStub.start(9044);
		try {
			StartActivity start = AppDriver.startToMenu();
			// The picture lives under the DCIM folder of the emulated external storage, and its
			// parent folders may not exist yet.
			File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/badger.png");
			picture.getParentFile().mkdirs();
			BufferedImage photo = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			// A fixed seed makes the noise the same on every run. Random pixels barely compress,
			// so the PNG is large and the size check below shows that a shrunk copy was sent.
			Random random = new Random(1);
			for (int i = 0; i < 320 * 240; i++) {
				// Index i walks the image row by row: x is i % 320 and y is i / 320, so i = 321
				// sets pixel (1, 1).
				photo.setRGB(i % 320, i / 320, random.nextInt());
			}
			ImageIO.write(photo, "png", picture);
			// Registers the written file before the picker result arrives, so the screen can find
			// a picture behind the returned content URI.
			MediaStoreStandIn.install(picture);

			start.findViewById(R.id.linearLayoutSelectPicture).performClick();
			// The click only starts the chooser. Robolectric does not run it, so the test delivers
			// its result as if the user had picked the first gallery item.
			shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media/external/images/media/1")));
			// Robolectric records but does not launch the activity the start screen opens next, so
			// the test builds and sets it up from that intent.
			SelectSpeciesForMediaActivity screen = Robolectric.buildActivity(SelectSpeciesForMediaActivity.class,
					shadowOf(start).getNextStartedActivity()).setup().get();
			((TextView) screen.findViewById(R.id.multiAutoCompleteTextViewSearchPattern)).setText("badger");
			// Gives the search for the typed pattern time to fill the list before rows are read.
			AppDriver.settle(500);
			ListView rows = (ListView) screen.findViewById(R.id.listView);
			// the last row switches to the portal's species
			rows.performItemClick(rows.getChildAt(rows.getCount() - 1), rows.getCount() - 1, 0);
			// Waits for the reloaded list, whose first row must be a GenericIdView carrying data
			// id 10002, before clicking it.
			AppDriver.until(() -> rows.getChildAt(0) instanceof GenericIdView
					&& "10002".equals(((GenericIdView<?>) rows.getChildAt(0)).getDataId()));
			rows.performItemClick(rows.getChildAt(0), 0, 0);
			// Starts the upload; the screen finishing is the signal that the task has run.
			screen.findViewById(R.id.buttonUpload).performClick();
			AppDriver.until(() -> screen.isFinishing());
			// the upload task ends the screen before it posts its message
			AppDriver.settle(100);

			// The toast shown last must be the completion message, not an error.
			assertEquals(screen.getString(R.string.transmissionComplete), ShadowToast.getTextOfLatestToast());
			Map<String, byte[]> photos = portal.photosOf(ServiceProvider.getServiceProvider()
					.getService(AnymalLogConfigurationService.class).getClientID());
			// Exactly one species received photos, and it is the one chosen above.
			assertEquals("[10002]", photos.keySet().toString());
			// an unregistered device sends a shrunk copy and keeps the picture
			assertTrue(photos.get("10002").length <= 102400);
			assertTrue(picture.exists());
		} finally {
			// Frees port 9044 for later tests whatever the outcome.
			portal.stop();
		}
	}
}
