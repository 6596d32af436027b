package org.gallalio.anymallog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** About, connect device and news, from the start menu. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	@After
	public void tearDown() {
		AppDriver.shutdown();
	}

	@Test
	public void aboutDialogShowsVersion() throws Exception {
		StartActivity activity = AppDriver.startToMenu();
		activity.findViewById(R.id.linearLayoutLegal).performClick();
		AppDriver.settle(100);
		Dialog about = ShadowDialog.getLatestDialog();
		TabHost tabs = (TabHost) ((ViewGroup) about.findViewById(R.id.linearLayoutContent)).getChildAt(0);
		tabs.setCurrentTab(1);
		String page = shadowOf((WebView) tabs.getCurrentView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		assertTrue(page, page.contains(activity.getString(R.string.versionLabel) + version));

		tabs.setCurrentTab(2);
		tabs.getCurrentView().findViewById(R.id.buttonRate).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
