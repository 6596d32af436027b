/*
 * Builds the app's dialogs: tabbed about and help dialogs, a what's-new dialog, a form preview, a
 * license alert and a toast message. The tabbed dialogs pass an array of tab tags to
 * createAndAddTabs, which gives every tab the same GallalioTabContentFactory. That factory maps
 * each tag back to one of the private create...View methods, which fill web views from HTML assets
 * or from HTML assembled out of configuration values. Closing goes through RemoveDialogHandler or
 * a cancel listener, which call Activity.removeDialog when a frame id other than -1 is given, so a
 * managed dialog is rebuilt on its next show; -1 marks an unmanaged dialog.
 */
package org.gallalio.anymallog.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import de.soltevo.gui.adapter.UpdateViewCallback;
import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.StringUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.GuiComponent;
import org.gallalio.anymallog.data.LogForm;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.gui.AnymalLogMessageHandler;
import org.gallalio.anymallog.gui.adapter.SimpleExpandableLogFormAdapter;
import org.gallalio.anymallog.gui.data.PersistentGuiComponent;

public class DialogUtil {
	/**
	 * Tab tags; createAndAddTabs and the content factory both compare against these same
	 * constants, so a new tab needs a branch in both places.
	 */
	private static final String TAB_WHATS_NEW = "TAB_WHATS_NEW";
	private static final String TAB_LEGAL = "TAB_LEGAL";
	private static final String TAB_ABOUT = "TAB_ABOUT";
	private static final String TAB_HELP = "TAB_HELP";

	/**
	 * Opening wrapper for pages built in code; HTMLEnd closes the body and html elements opened
	 * here, and the declared UTF-8 charset matches the encoding passed to loadDataWithBaseURL.
	 */
	private static final String HTMLStart = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4."
			+ "01 Transitional//EN\"><html>" + "<head>"
			+ "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">"
			+ "</head><body>";

	private static final String HTMLEnd = "</body></html>";
	private static final String GALLALIO_URL_HTTP = "<a href=\"http://www.project.example\">http://www.project.example</a>";
	/**
	 * The two placeholders take the label and then the value, joined with nothing between them
	 * inside a no-wrap element and followed by a line break; label Build and value 42 give the
	 * text Build42 on one unbroken line.
	 */
	private static final String ABOUT_ROW_PATTERN = "<nobr>%s%s</nobr><br>";
	/**
	 * Heading of the about page, an asset icon beside the coloured project name.
	 */
	private static final String ABOUT_PAGE_TITLE = "<h2>"
			+ "<img src=\"file:///android_asset/html/icons/taxon_all.png\"/>"
			+ "<span style=\"color: #8C9E31\">" + "Gallalio&plants"
			+ "</span></h2>";

	private static final String MIMETYPE_TEXTHTML = "text/html";

	/**
	 * Builds a title-less dialog whose body holds a TabHost with help, about and what's-new tabs,
	 * opening on help; a dialogFrameId of -1 means the Activity does not manage it, so the OK
	 * button only dismisses it and no cancel listener is set.
	 */
	public static Dialog createAboutDialog (Activity context, AnymalLogConfigurationService configurationService, int dialogFrameId) {
		Dialog dialog = new Dialog(context);
		// requestWindowFeature must come before setContentView, because window features cannot be
		// requested once content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.genericdialog_layout, null);
		Button button = (Button)view.findViewById(R.id.buttonOk);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new RemoveDialogHandler(context, dialog, dialogFrameId));

		//Initialize the contents of the dialog
		TabHost tabHost = (TabHost)inflater.inflate(R.layout.generictabview, null);
		LinearLayout content = (LinearLayout)view.findViewById(R.id.linearLayoutContent);
		content.addView(tabHost);
		// setup must run before createAndAddTabs adds specs, because the TabHost has to bind its
		// tab widget and content frame first.
		tabHost.setup();

		TabHost.TabContentFactory contentFactory = new GallalioTabContentFactory(context, configurationService);
		String[] tabIds = {TAB_HELP, TAB_ABOUT, TAB_WHATS_NEW};
		createAndAddTabs(tabIds, inflater, contentFactory, tabHost);

		// Selected by tag rather than index, so reordering tabIds does not change the opening tab.
		tabHost.setCurrentTabByTag(TAB_HELP);

		dialog.setContentView(view);
		dialog.setCancelable(true);

		// With a managed id, cancelling, for example with the back key, also calls removeDialog so
		// the Activity forgets this instance and builds a fresh one the next time it is shown.
		if (dialogFrameId != -1) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					context.removeDialog(dialogFrameId);
				}
			});
		}

		return dialog;
	}

	/** Creates a dialog displaying the what`s new information of the anymallog device */
	public static Dialog createWhatsNewDialog (Activity context, int dialogFrameId) {
		// Unlike the tabbed dialogs this one keeps its window title, set to the what's-new string,
		// and its close button lives in the what's-new layout itself.
		Dialog dialog = new Dialog(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = createWhatsNewView(context, inflater);

		Button closeButton = (Button)layout.findViewById(R.id.buttonClose);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(new RemoveDialogHandler(context, dialog, dialogFrameId));

		dialog.setTitle(R.string.whatsnew);
		dialog.setContentView(layout);
		dialog.setCancelable(true);

		if (dialogFrameId != -1) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					context.removeDialog(dialogFrameId);
				}
			});
		}

		return dialog;
	}


	/**Creates the help dialog, optional the {@link Activity} and the dialog id can be
	 *  set */
	public static Dialog createHelpDialog (Activity context,
			AnymalLogConfigurationService configurationService, int dialogFrameId) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(context);
		View rootView = inflater.inflate(R.layout.genericdialog_layout, null);
		Button button = (Button)rootView.findViewById(R.id.buttonOk);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new RemoveDialogHandler(context, dialog, dialogFrameId));

		//Initialize the contents of the dialog
		TabHost tabHost = (TabHost)inflater.inflate(R.layout.generictabview, null);
		tabHost.setup();
		TabHost.TabContentFactory contentFactory = new GallalioTabContentFactory(context, configurationService);
		// Only help and legal tabs here; setCurrentTab(0) below therefore opens help, the first
		// entry.
		String[] tabIds = {TAB_HELP, TAB_LEGAL};
		createAndAddTabs(tabIds, inflater, contentFactory, tabHost);

		tabHost.setCurrentTab(0);

		LinearLayout content = (LinearLayout)rootView.findViewById(R.id.linearLayoutContent);
		content.addView(tabHost);
		rootView.invalidate();

		dialog.setContentView(rootView);
		dialog.setCancelable(true);

		if (dialogFrameId != -1) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					context.removeDialog(dialogFrameId);
				}
			});
		}
		return dialog;
	}


	/**Create the preview/display dialog for a logForm. */
	public static Dialog createDisplayLogFormDialog (final Activity context, final int dialogFrameId, LogForm logForm) {
		// Shows one log form as an expandable list with a single group.
		Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.preview);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.expandablelistview, null);
		ExpandableListView listView = (ExpandableListView)view.findViewById(android.R.id.list);

		//Default values for the adapter
		String[] groupNames = {logForm.getName()};
		ArrayList<LogForm> elements = new ArrayList<LogForm>();
		elements.add(logForm);

		//Create the logform components
		for (GuiComponent component : logForm.getComponents()) {
			LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundResource(R.drawable.shape_list_entry);
			((PersistentGuiComponent<?>)component).addToLayout(context, layout);
		}

		SimpleExpandableLogFormAdapter<LogForm, GuiComponent> adapter =
				new SimpleExpandableLogFormAdapter<LogForm, GuiComponent>(context, elements, groupNames, new UpdateViewCallback() {
					@Override
					public View updateView(int position, View oldView, Object element, boolean isChild) {
						// Rebuilds a row by clearing the recycled layout and letting the component
						// add its views again, so each element must be a PersistentGuiComponent
						// and oldView a LinearLayout, otherwise these casts throw
						// ClassCastException.
						PersistentGuiComponent<?> persistence = (PersistentGuiComponent<?>)element;
						LinearLayout layout = (LinearLayout)oldView;
						layout.removeAllViews();
						persistence.addToLayout(context, layout);
						return layout;
					}
				});
		listView.setAdapter(adapter);
		listView.expandGroup(0);//Expand the form group

		dialog.setContentView(view);
		dialog.setCancelable(true);

		// Attached regardless of the id, so cancelling always calls removeDialog with
		// dialogFrameId.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				context.removeDialog(dialogFrameId);
			}
		});

		return dialog;
	}

	/**
	 * Shows the help dialog with its help and legal tabs as unmanaged: id -1 makes the OK button
	 * dismiss it directly and sets no cancel listener.
	 */
	public static void displayLegalInformation (Activity context, AnymalLogConfigurationService configurationService) {
		Dialog dialog = createHelpDialog(context, configurationService, -1);
		dialog.show();
	}

    public static void displayLicenseInformation (Context context) {
        // Plain alert with title, license text and an OK button whose null listener just closes
        // it; back also cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.licenceTitle))
            .setMessage(context.getString(R.string.licenceString)).setPositiveButton(
                context.getString(R.string.ok), null).setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

	/**Create a message to display an extended toast message */
	public static Message createShowToastMessage (int stringResourceId) {
		Message message = new Message();
		// The receiving handler must treat what == AnymalLogMessageHandler.ShowToastMessage as a toast request, with arg1 holding the
		// string resource id.
		message.what = AnymalLogMessageHandler.ShowToastMessage;
		message.arg1 = stringResourceId;

		return message;
	}

	// ###################################################
	// ### 	CREATE THE VIEWS FOR THE TAB-CONTENT	###
	// ###################################################

	private static View createAboutView (Context context, LayoutInflater inflater, AnymalLogConfigurationService configurationService) {
		//Display anymallog build version information
		StringBuilder aboutPageBuffer = new StringBuilder();
		// The about page is one HTML string: wrapper, heading, then one row each for version name,
		// build version, build number, build time and the project link.
		aboutPageBuffer.append(HTMLStart);
		aboutPageBuffer.append(ABOUT_PAGE_TITLE);
		aboutPageBuffer.append(String.format(ABOUT_ROW_PATTERN,
				context.getString(R.string.versionLabel),
				context.getString(R.string.anymallogVersionName)));
		aboutPageBuffer.append(String.format(ABOUT_ROW_PATTERN,
				context.getString(R.string.buildVersionLabel),
				Integer.toString(configurationService.getBuildVersion())));
		aboutPageBuffer.append(String.format(ABOUT_ROW_PATTERN,
				context.getString(R.string.buildNumberTitle),
				Integer.toString(configurationService.getBuildNumber())));
		aboutPageBuffer.append(String.format(ABOUT_ROW_PATTERN,
				context.getString(R.string.buildTimeLabel),
				DateAndTimeUtil.DateAndTimeFormat.format(configurationService.getBuildTime().getTime())));
		aboutPageBuffer.append(String.format(ABOUT_ROW_PATTERN,
				context.getString(R.string.urlTitle),
				GALLALIO_URL_HTTP));
		aboutPageBuffer.append(HTMLEnd);
		aboutPageBuffer.trimToSize();

		//Create a new view containing only the web-view.
		View view = inflater.inflate(R.layout.webviewlayout, null);
		WebView webView = (WebView)view.findViewById(R.id.webView);
		// The page is loaded as data, with the urlGallalio string as its base URL, so relative
		// links resolve against that URL.
		webView.loadDataWithBaseURL(context.getString(R.string.urlGallalio), aboutPageBuffer.toString(), MIMETYPE_TEXTHTML, "UTF8", null);

		return view;
	}

	/** Creates the what's new view and registers the rate button */
	private static View createWhatsNewView (final Context context, LayoutInflater inflater) {
		// The page text comes from a bundled asset; the rate button sends an ACTION_VIEW intent
		// for the app's listing URL, started from the given context, so whichever app handles that
		// URL opens it.
		View layout = inflater.inflate(R.layout.whatsnew_layout, null);
		WebView webView = (WebView)layout.findViewById(R.id.webViewWhatsNew);
		webView.loadUrl("file:///android_asset/html/whatsnew.html");
		Button buttonRate = (Button)layout.findViewById(R.id.buttonRate);
		buttonRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=org.gallalio.anymallog"));
				context.startActivity(browserIntent);
			}
		});
		return layout;
	}

	private static View createHelpView (LayoutInflater inflater, AnymalLogConfigurationService configurationService) {
		View view = inflater.inflate(R.layout.webviewlayout, null);

		// new Locale lowercases the code, so the German help page is chosen only when the
		// configured language is de with no country, matching Locale.GERMAN; every other language
		// gets the default help page.
		Locale selectedLocale = new Locale(configurationService.getLanguage());
		WebView webview = (WebView)view.findViewById(R.id.webView);

		if (Locale.GERMAN.equals(selectedLocale)) {
			webview.loadUrl("file:///android_asset/html/gallalio_help-de.html");
		} else {
			webview.loadUrl("file:///android_asset/html/gallalio_help.html");
		}

		return view;
	}

	private static View createLegalInfoView (Context context, LayoutInflater inflater, AnymalLogConfigurationService configurationService) {
		// Unescapes each non-null data-source string and concatenates them in list order inside
		// the HTML wrapper; an empty list yields a page with an empty body.
		SpeciesConfiguration speciesConfiguration = configurationService.getCurrentSpeciesConfiguration();

		//We need to display the legal information
		StringBuilder legalInformationString = new StringBuilder();
		legalInformationString.append(HTMLStart);
		for (String dataSource : speciesConfiguration.getDataSource()) {
			if (dataSource != null) {
				legalInformationString.append(StringUtil.unescapeHTML(dataSource));
			}
		}
		legalInformationString.append(HTMLEnd);
		legalInformationString.trimToSize();

		View view = inflater.inflate(R.layout.webviewlayout, null);
		WebView webView = (WebView)view.findViewById(R.id.webView);
		// Uses the same base URL as the about page, so relative links in the data-source text
		// resolve against it.
		webView.loadDataWithBaseURL(context.getString(R.string.urlGallalio), legalInformationString.toString(),
				MIMETYPE_TEXTHTML, "UTF8", null);

		return view;
	}

	/** Generic helper method to add a tab for each of the given ids to the
	 * 	current tabhost*/
	private static void createAndAddTabs (String[] tabIds, LayoutInflater inflater, TabHost.TabContentFactory contentFactory, TabHost tabHost) {
		//Initialize the tabhost components
		for (int i = 0; i < tabIds.length; i++) {
			//Set the tab header
			String tabId = tabIds[i];
			TextView tabTitle = (TextView)inflater.inflate(R.layout.tabhosttitleview, null);

			// Each spec is tagged with its id, which the factory later receives to pick the
			// content; an id not matched below keeps whatever text the title layout defines.
			TabHost.TabSpec spec = tabHost.newTabSpec(tabId);
			if (TAB_HELP.equals(tabId)) {
				tabTitle.setText(R.string.help);
			} else if (TAB_ABOUT.equals(tabId)) {
				tabTitle.setText(R.string.aboutPageTitle);
			} else if (TAB_LEGAL.equals(tabId)) {
				tabTitle.setText(R.string.legalInformationTitle);
			} else if (TAB_WHATS_NEW.equals(tabId))  {
				tabTitle.setText(R.string.whatsnew);
			}
			spec.setIndicator(tabTitle);
			// All tabs share one factory instance, which dispatches on the tag.
			spec.setContent(contentFactory);
			tabHost.addTab(spec);
		}
	}

	/**
	 * Turns a tab tag into its content view when TabHost calls createTabContent with the tag given
	 * to newTabSpec; the inflater is created once from the context, and an unknown tag yields
	 * null.
	 */
	private static class GallalioTabContentFactory implements TabHost.TabContentFactory {
		private Context context;
		private AnymalLogConfigurationService configurationService;
		private LayoutInflater inflater = null;

		public GallalioTabContentFactory (Context context, AnymalLogConfigurationService configurationService) {
			this.context = context;
			this.configurationService = configurationService;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View createTabContent (String id) {
			View contentView = null;
			if (TAB_HELP.equals(id)) {
				contentView = createHelpView(inflater, configurationService);
			} else if	(TAB_ABOUT.equals(id)) {
				contentView = createAboutView(context, inflater, configurationService);
			} else if (TAB_LEGAL.equals(id)) {
				contentView = createLegalInfoView(context, inflater, configurationService);
			} else if (TAB_WHATS_NEW.equals(id)) {
				contentView = createWhatsNewView(context, inflater);
			}
			return contentView;
		}
	}

	/**
	 * Click handler for dialog buttons: a managed dialog, with an Activity present and an id other
	 * than -1, is closed through removeDialog, which dismisses it and also drops the Activity's
	 * cached instance; otherwise the dialog is only dismissed.
	 */
	private static class RemoveDialogHandler implements View.OnClickListener {
		private Activity context = null;
		private Dialog dialog = null;
		private int dialogId = -1;

		public RemoveDialogHandler (Activity context, Dialog dialog, int dialogId) {
			this.context = context;
			this.dialog = dialog;
			this.dialogId = dialogId;
		}

		@Override
		public void onClick (View v) {
			if (context != null && dialogId != -1) {
				context.removeDialog(dialogId);
			} else if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
