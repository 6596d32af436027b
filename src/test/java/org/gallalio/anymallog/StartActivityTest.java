package org.gallalio.anymallog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivityTest {

	@After
	public void tearDown() {
		AppDriver.shutdown();
	}

	@Test
	public void firstStartShowsLicenceThenStartMenu() {
		StartActivity activity = AppDriver.launch().get();
		AppDriver.screenshot(activity, "1-licence");
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.licenceTitle), org.robolectric.Shadows.shadowOf(licence).getTitle());
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		AppDriver.screenshot(activity, "2-language");
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		AppDriver.screenshot(activity, "3-traffic");
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		AppDriver.screenshot(activity, "4-startmenu");
		assertNotNull(activity.findViewById(R.id.linearLayoutFindSpecies));
	}
}
