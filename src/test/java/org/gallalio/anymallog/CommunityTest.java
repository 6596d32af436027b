package org.gallalio.anymallog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import de.soltevo.rss.RssService;
import de.soltevo.rss.data.Item;
import de.soltevo.rss.gui.NewsReaderActivity;
import de.soltevo.services.ServiceProvider;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import org.gallalio.anymallog.communication.CommunicationWorker;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.gui.WebViewActivity;
import org.gallalio.portalstub.PortalStub;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** About, connect device and news, from the start menu, with the portal stand-in. */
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
		// The about dialog's content holds a TabHost as its first child; tab 1 loads HTML as data,
		// which must contain the version label followed by the package's versionName.
		TabHost tabs = (TabHost) ((ViewGroup) about.findViewById(R.id.linearLayoutContent)).getChildAt(0);
		tabs.setCurrentTab(1);
		String page = shadowOf((WebView) tabs.getCurrentView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		assertTrue(page, page.contains(activity.getString(R.string.versionLabel) + version));

		tabs.setCurrentTab(2);
		tabs.getCurrentView().findViewById(R.id.buttonRate).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void deviceIsRegisteredOnlyAfterPageWasSubmitted() throws Exception {
		ActivityController<StartActivity> controller = toMenu();
		StartActivity activity = controller.get();
		AnymalLogConfigurationService configuration = ServiceProvider.getServiceProvider()
				.getService(AnymalLogConfigurationService.class);

		// Only opening the page must not register the device: the URL carries the configuration's
		// client ID and the locale, and the flag stays false.
		String page = connect(activity, false);
		assertEquals("http://wildlog.example/mobile/" + configuration.getClientID() + "/?locale=en", page);
		assertFalse(configuration.isDeviceRegistered());

		connect(activity, true);
		assertTrue(configuration.isDeviceRegistered());
		// Pause and resume let the start menu redraw, and the connect entry must then read the
		// community label.
		controller.pause().resume();
		assertEquals(activity.getString(R.string.anymalscommunity),
				((TextView) activity.findViewById(R.id.textViewConnectDevice)).getText().toString());
	}

	/** A first start to the start menu, as AppDriver.startToMenu, keeping the screen's controller. */
	private static ActivityController<StartActivity> toMenu() {
		ActivityController<StartActivity> controller = AppDriver.launch();
		// Three positive clicks answer the licence, the language hint and the mobile traffic
		// question, as AppDriver.startToMenu does.
		for (int i = 0; i < 3; i++) {
			AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		}
		AppDriver.closeWhatsNew();
		return controller;
	}

	/** Opens the registration page from the start menu, submits its form if asked, and goes back. */
	private static String connect(StartActivity activity, boolean submit) throws Exception {
		activity.findViewById(R.id.linearLayoutConnectDevice).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		String page = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		if (submit) {
			HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
			form.setDoOutput(true);
			try (OutputStream out = form.getOutputStream()) {
				out.write("user=tester&connect=Connect".getBytes("UTF-8"));
			}
			assertEquals(200, form.getResponseCode());
		}
		web.findViewById(R.id.linearLayoutBackButton).performClick();
		// Hands a cancelled result back to the start screen, then drains the static executor named
		// CheckIfRegisteredThreadpool, so any registration check queued on the return has finished
		// before the caller reads the flag.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		await(CommunicationWorker.class, null, "CheckIfRegisteredThreadpool");
		return page;
	}

	/** Waits until the tasks queued on the app's executor in the given field have run. */
	private static void await(Class<?> owner, Object instance, String field) throws Exception {
		Field executor = owner.getDeclaredField(field);
		executor.setAccessible(true);
		((ExecutorService) executor.get(instance)).submit(() -> { }).get();
	}

	@Test
	public void newsScreenListsFeedItems() {
		StartActivity activity = AppDriver.startToMenu();
		NewsReaderActivity news = AppDriver.open(activity, R.id.linearLayoutNews, NewsReaderActivity.class);
		ExpandableListView items = (ExpandableListView) news.findViewById(R.id.itemlist);
		// The feed loads in the background, so the adapter is polled until it is set.
		AppDriver.until(() -> items.getExpandableListAdapter() != null);
		assertEquals(2, items.getExpandableListAdapter().getGroupCount());
		assertEquals("New guide: garden birds", ((Item) items.getExpandableListAdapter().getGroup(0)).getTitle());
	}

	@Test
	public void newerFeedPostsOneNotification() throws Exception {
		PortalStub portal = PortalStub.start(9044);
		try {
			ActivityController<StartActivity> controller = toMenu();
			ServiceProvider services = ServiceProvider.getServiceProvider();
			services.getService(AnymalLogConfigurationService.class).setExpertMode(true);
			ShadowNotificationManager notifications = shadowOf((NotificationManager) controller.get()
					.getSystemService(Context.NOTIFICATION_SERVICE));
			portal.publishNews("Nest boxes", "Report the nest boxes you find.");

			// The stop and restart cycle makes the app check the feed again, and awaiting
			// RssService's update executor lets that check finish before the notifications are
			// counted.
			controller.pause().stop().restart().start().resume();
			await(RssService.class, services.getService(RssService.class), "updateExecutor");
			assertEquals(1, notifications.size());
			Intent open = shadowOf(notifications.getNotification(RssService.RSS_NOTIFICATION_SERVICE_ID).contentIntent)
					.getSavedIntent();
			NewsReaderActivity news = Robolectric.buildActivity(NewsReaderActivity.class, open).setup().get();
			// The notification's intent opens three items, the two earlier ones and the published
			// one, and the notification is gone afterwards.
			assertEquals(3, ((ExpandableListView) news.findViewById(R.id.itemlist)).getExpandableListAdapter().getGroupCount());
			assertEquals(0, notifications.size());

			controller.pause().stop().restart().start().resume();
			await(RssService.class, services.getService(RssService.class), "updateExecutor");
			// A second cycle with no newer news must post nothing.
			assertEquals(0, notifications.size());
		} finally {
			portal.stop();
		}
	}
}
