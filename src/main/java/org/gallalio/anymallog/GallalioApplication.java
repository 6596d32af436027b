/*
 * Application subclass holding process-wide static state: the device locale taken when the class
 * loads, a mutable map for transient info, and a host list filled once by a static block; onCreate
 * only logs the instance locale.
 */
package org.gallalio.anymallog;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Specialized application class.
 *
 */
public class GallalioApplication extends Application {

  /** logging tag */
  private static final String TAG = GallalioApplication.class.getName();


  /** the locale of the device. */
  public static final Locale DeviceLocale = Locale.getDefault();

  public static final HashMap<String, String> TransienApplicationInfo = new HashMap<java.lang.String, java.lang.String>();
  public static final ArrayList<String> GallalioUrls = new ArrayList<String>();

  static {
    GallalioUrls.add("wikipedia.org");
    // Stripping the scheme leaves species-portal.example, the same bare host form as the
    // wikipedia.org entry.
    GallalioUrls.add(AnymalLogConstants.GALLALIO_CONNECT_URL.replace("http://", ""));
  }


  private Locale locale = Locale.getDefault();

  @Override
  public void onCreate() {
    super.onCreate();

    Log.d(TAG, "Application startup locale set to " + locale.getDisplayLanguage());
  }
}
