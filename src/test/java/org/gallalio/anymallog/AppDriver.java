package org.gallalio.anymallog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import de.soltevo.services.ServiceProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.gallalio.anymallog.gui.adapter.SpeciesImageCache;
import org.gallalio.anymallog.persistence.PictureWorker;
import org.gallalio.portalstub.PortalStub;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * * Drives the app as a user does: starts the portal stand-in, launches StartActivity, waits for the splash screen and answers
 * the first-start dialogs (the licence among them) by clicking their buttons.
 */
public final class AppDriver {

	private static final int PORTAL_PORT = 9044;

	/** The portal stand-in that this driver started, on the port build.properties names. */
	private static PortalStub portal;

	private AppDriver() {
	}

	/**
	 * Starts the portal stand-in unless it already runs, and points the hosts that the code names
	 * in its own URLs at it through the proxy settings.
	 */
	public static void startPortal() {
		try {
			portal = PortalStub.start(PORTAL_PORT);
		} catch (BindException e) {
			// a test or the README's command runs it already
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(PORTAL_PORT));
	}

	/** Launches StartActivity and runs the splash screen until a dialog or the start menu shows. */
	public static ActivityController<StartActivity> launch() {
		startPortal();
		// a device's storage, where the app keeps its files, is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a device keeps its storage where it is, while each test has its own: the image cache reads it once per run
		ReflectionHelpers.setStaticField(SpeciesImageCache.class, "thumbNailDirectory", PictureWorker.getThumbnailPath());
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		until(() -> ShadowDialog.getLatestDialog() != null || controller.get().findViewById(R.id.linearLayoutFindSpecies) != null);
		return controller;
	}

	/** Runs the app, as settle does, until the condition holds or twenty seconds have passed. */
	public static void until(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !condition.getAsBoolean();) {
			settle(100);
		}
	}

	/** Runs the main looper for the given time while background tasks go on. */
	public static void settle(long millis) {
		try {
			Thread.sleep(Math.min(millis, 50));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Clicks an entry of a screen and opens the screen that the click starts. */
	public static <T extends Activity> T open(Activity from, int entryId, Class<T> screen) {
		from.findViewById(entryId).performClick();
		T opened = Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
		settle(100);
		return opened;
	}

	/** The device's GPS reports a fix at the given position (an accuracy of 0 leaves it unset). */
	public static void locate(Context context, double latitude, double longitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		if (accuracy > 0) {
			location.setAccuracy(accuracy);
		}
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Clicks a button of the dialog shown last and lets the app handle it. */
	public static void click(int whichButton) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(whichButton).performClick();
		settle(100);
	}

	/** A first start: accepts the licence, the language hint and the mobile traffic question. */
	public static StartActivity startToMenu() {
		StartActivity activity = launch().get();
		click(AlertDialog.BUTTON_POSITIVE);
		click(AlertDialog.BUTTON_POSITIVE);
		click(AlertDialog.BUTTON_POSITIVE);
		closeWhatsNew();
		return activity;
	}

	/** Closes the what's new dialog, which a start after an update shows. */
	public static void closeWhatsNew() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.buttonClose) != null) {
			dialog.findViewById(R.id.buttonClose).performClick();
			settle(100);
		}
	}

	/**
	 * Saves what the window shows as target/screens/NAME.png (with the dialog shown last on top)
	 * when the run was started with -Dscreens, as the README's start command does.
	 */
	public static void screenshot(Activity activity, String name) {
		if (System.getProperty("screens") == null) {
			return;
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
				: activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screens"), name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Ends the services the start created, as the app does when it quits. */
	public static void shutdown() {
		ServiceProvider.getServiceProvider().shutdown();
		if (portal != null) {
			portal.stop();
			portal = null;
		}
	}
}
