package de.soltevo.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.soltevo.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Helper Acivity to display webpages.
 * 
 */
public class WebViewActivityBase extends Activity {

	/**
	 * Default tag
	 */
	private static final String TAG = WebViewActivityBase.class.getName();

	/**
	 * Constants
	 */
	public static final String URL_PARAMETER = "URL_PARAMETER";
	public static final String TITLE_PARAMETER = "TITLE_PARAMETER";
	public static final String SINGLE_URI_MODE_PARAMETER = "SINGLE_URI_MODE_PARAMETER";
	public static final String RETURN_TO_APPLICATION_ON_BACK_PARAMETER = "RETURN_TO_APPLICATION_ON_BACK_PARAMETER";
	public static final String LOCAL_URI_IDENTIFIER_LIST_PARAMETER = "LOCAL_URI_IDENTIFIER_LIST_PARAMETER";
	private static final String KEY_CURRENT_URL = "CURRENT_URL";
	private static final String PROTOCOL_IDENTIFIER = "://";
	private static final String WWW_IDENTIFIER = "www.";

	/**
	 * URL to display
	 */
	protected String urlToDisplay = null;

	/**
	 * The {@link WebView} layout element loaded
	 */
	protected WebView webView = null;

	/**
	 * If true, URLs that are not the same as {@link #urlToDisplay} are handed to another application by an
	 * {@link Intent}.
	 */
	protected boolean singleUriMode = false;

	/**
	 * Host suffixes of URLs that are loaded inside this {@link WebView} instead of being handed to another application.
	 */
	protected ArrayList<String> localUriIdentifierList = null;

	/**
	 * Resource id of the layout to load for the {@link WebView}
	 */
	protected int webViewLayout = 0;

	/**
	 * If true the back key is not used to navigate back inside the {@link WebView}.
	 */
	private boolean returnToApplicationOnBack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		// scan the intent the activity was called with
		urlToDisplay = this.getIntent().getStringExtra(URL_PARAMETER);
		String title = this.getIntent().getStringExtra(TITLE_PARAMETER);
		if (title != null) {
			super.setTitle(title);
		}
		singleUriMode = this.getIntent().getBooleanExtra(SINGLE_URI_MODE_PARAMETER, false);
		returnToApplicationOnBack = this.getIntent().getBooleanExtra(RETURN_TO_APPLICATION_ON_BACK_PARAMETER, false);
		localUriIdentifierList = this.getIntent().getStringArrayListExtra(LOCAL_URI_IDENTIFIER_LIST_PARAMETER);

		// A subclass sets webViewLayout before calling super.onCreate. That layout must contain a
		// WebView with the id webView.
		if (webViewLayout == 0) {
			webView = new WebView(this);
			this.setContentView(webView);
		} else {
			this.setContentView(webViewLayout);
			webView = (WebView) this.findViewById(R.id.webView);
		}

		webView.setBackgroundResource(R.color.white);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebChromeClient reports 0 to 100, but Activity.setProgress expects 0 to 10000.
				// For example, 45 becomes 4500.
				WebViewActivityBase.this.setProgress(progress * 100);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means the WebView does not load the URL by itself;
				// handleOverrideUrlLoading decides instead.
				return handleOverrideUrlLoading(view, url);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// don't reload the page again if some internal navigation inside the WebView happened
		if (webView.getUrl() == null) {
			webView.loadUrl(urlToDisplay);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The saved URL replaces urlToDisplay on restore, so singleUriMode compares against the
		// page that was shown last.
		outState.putString(KEY_CURRENT_URL, webView.getUrl());
		// store the state of the webView
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String currentUrl = savedInstanceState.getString(KEY_CURRENT_URL);
			if (currentUrl != null) {
				urlToDisplay = currentUrl;
			}
			// The WebView history must be restored here, before onResume checks getUrl.
			webView.restoreState(savedInstanceState);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;

		// Back steps through the WebView history only while there is history and
		// returnToApplicationOnBack is false. Otherwise the activity handles the key as usual.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (returnToApplicationOnBack == false) && webView.canGoBack()) {
			webView.goBack();
			consumed = true;
		} else {
			// default
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	/**
	 * Handling the loading of other pages inside the WebView. Hands the URL to another application by an {@link Intent}
	 * in case it shall not be loaded inside this {@link WebView}.
	 * 
	 * @param view
	 *          {@link WebView} that received the signal
	 * @param url
	 *          URL to load
	 * @return Always true, the loading is handled here.
	 */
	protected boolean handleOverrideUrlLoading(WebView view, String url) {
		boolean userSignaledToAction = false;
		// singleUriMode takes precedence over localUriIdentifierList. If a URL is null or cannot
		// be parsed, isSameUrl returns false, so the URL goes to another application.
		if (singleUriMode && !isSameUrl(url, urlToDisplay)) {
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(url));
			startActivity(myIntent);
			userSignaledToAction = true;
		} else if (shallLoadByNewIntent(url)) {
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(url));
			startActivity(myIntent);
			userSignaledToAction = true;
		} else {
			// All three branches return true, so the WebView never loads the URL on its own.
			view.loadUrl(url);
			userSignaledToAction = true;
		}
		return userSignaledToAction;
	}

	/**
	 * Helper method that checks if two strings are the same URL. Protocol, host and the remaining part are compared
	 * ignoring case; a leading 'www.' of the host is ignored.
	 * 
	 * @param firstUrlString
	 *          URL to check against #secondUrlString. Should start with a protocol, e.g. http.
	 * @param secondUrlString
	 *          URL to check against #firstUrlString. Should start with a protocol, e.g. http.
	 * @return True in case both URLs are the same, false otherwise or if a URL could not be parsed.
	 */
	private static boolean isSameUrl(String firstUrlString, String secondUrlString) {
		boolean sameUrl = false;
		try {
			URL firstUrl = new URL(firstUrlString);
			URL secondUrl = new URL(secondUrlString);
			if (firstUrl.getProtocol().equalsIgnoreCase(secondUrl.getProtocol())) {
				// compare only hosts while ignoring the 'www'-prefix
				String firstUrlHost = normalizeHost(firstUrl.getHost());
				String secondUrlHost = normalizeHost(secondUrl.getHost());
				if (firstUrlHost.equalsIgnoreCase(secondUrlHost)) {
					// finally compare the remaining portion of the URLs
					int fixedProtocolLength = PROTOCOL_IDENTIFIER.length();
					String comparablePartFirstUrl = firstUrlString.substring(firstUrl.getProtocol().length() + fixedProtocolLength
					    + firstUrl.getHost().length());
					String comparablePartSecondUrl = secondUrlString.substring(secondUrl.getProtocol().length() + fixedProtocolLength
					    + secondUrl.getHost().length());
					sameUrl = comparablePartFirstUrl.equalsIgnoreCase(comparablePartSecondUrl);
				}
			}
		} catch (MalformedURLException mexc) {
			Log.e(TAG, "Invalid URL passed for check: " + mexc);
		} catch (NullPointerException npe) {
			Log.e(TAG, "URL contained null values: " + npe);
		}
		return sameUrl;
	}

	/**
	 * Strips out the leading 'www.' from a host. If not present the original host is returned.
	 * 
	 * @param hostToTransform
	 *          host to examine and transform.
	 * @return Transformed host.
	 */
	private static String normalizeHost(String hostToTransform) {
		String newHost = hostToTransform;
		if (newHost.startsWith(WWW_IDENTIFIER)) {
			newHost = newHost.substring(WWW_IDENTIFIER.length());
		}
		return newHost;
	}

	/**
	 * Checks if a new activity with an intent should be created for this URL. Local files and URLs whose host ends with
	 * an entry of {@link #localUriIdentifierList} are loaded directly.
	 * 
	 * @param urlToCheck
	 *          URL to check.
	 * @return True in case the URL shall be loaded by a new {@link Intent}.
	 */
	private boolean shallLoadByNewIntent(String urlToCheck) {
		// Defaults to true, so URLs that cannot be parsed go to another application. This includes
		// schemes that java.net.URL does not know.
		boolean loadByNewIntent = true;
		try {
			URL baseUrl = new URL(urlToCheck);
			boolean localFileUrl = "file".equals(baseUrl.getProtocol());
			if (localFileUrl) {
				// load local files directly
				loadByNewIntent = false;
			} else {
				String currentHost = baseUrl.getHost().toLowerCase();
				if (localUriIdentifierList != null) {
					for (String localUri : localUriIdentifierList) {
						// The host must equal the entry or end with it after a dot. An entry "example.com"
						// matches "example.com" and "sub.example.com" but not "myexample.com".
						String localHost = localUri.toLowerCase();
						if (currentHost.equals(localHost)
						    || currentHost.endsWith(localHost.startsWith(".") ? localHost : "." + localHost)) {
							loadByNewIntent = false;
							break;
						}
					}
				}
			}
		} catch (MalformedURLException murlexc) {
			// log as an error
			Log.e(TAG, "Failed to parse URL '" + urlToCheck + "' with exception: " + murlexc);
		}
		return loadByNewIntent;
	}

}
