/*
 * Opens a species' Wikipedia page in the app's WebViewActivity on click or long click.
 * openWikipediaLinkInBrowser prefers offline content for the configured language and otherwise
 * falls back to a mobile Wikipedia search URL. getUrlForSpecies builds the same search URL without
 * the offline check. setSearchParameter lets one listener be reused for another species.
 */
package org.gallalio.anymallog.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

import org.gallalio.anymallog.GallalioApplication;
import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.data.SpeciesWikiInformation;
import org.gallalio.anymallog.gui.WebViewActivity;
import org.gallalio.anymallog.persistence.OfflineContentWorker;

public class WikipediaLink implements View.OnLongClickListener,
		View.OnClickListener {

	private static final String WikipiaSearchUrl = ".m.wikipedia.org/wiki/Special:Search?search=";

	private String searchParameter = null;
	private AnymalLogConfigurationService configurationService = null;
	private String speciesUid = null;

	public WikipediaLink(String searchParameter, String speciesUid,
			AnymalLogConfigurationService configurationService) {
		this.searchParameter = searchParameter;
		this.configurationService = configurationService;
		this.speciesUid = speciesUid;
	}

	public static String getUrlForSpecies(SpeciesWikiInformation info, String language) {
		String searchParameter = info.getSpeciesScientificName();
		// The scientific name is preferred, and the common name is used when it is null or empty.
		// Uri.encode escapes spaces, so "Vulpes vulpes" becomes "Vulpes%20vulpes".
		if (searchParameter == null || searchParameter.length() == 0)
			searchParameter = info.getSpeciesName();

        return "http://" + language
                + WikipiaSearchUrl + Uri.encode(searchParameter);
	}
	
	public void setSearchParameter(String searchParameter, String speciesUid) {
		this.searchParameter = searchParameter;
		this.speciesUid = speciesUid;
	}

	@Override
	public void onClick(View parentView) {
		openWikipediaLinkInBrowser(parentView.getContext());
	}

	@Override
	public boolean onLongClick(View parentView) {
		openWikipediaLinkInBrowser(parentView.getContext());
		// We handled the event with this method -> so return true
		return true;
	}

	private void openWikipediaLinkInBrowser(Context context) {
		// Wrapping the configured language in a Locale normalizes it, for example lower-casing
		// "DE" to "de", before it is used for the offline lookup and the URL.
		Locale targetLocale = new Locale(configurationService
				.getConfigurationLanguage());
		String searchUrl = OfflineContentWorker
				.getLinkToLocalWikipediaContent(speciesUid,
						targetLocale.getLanguage());
		if (searchUrl == null)
			searchUrl = "http://" + targetLocale.getLanguage()
					+ WikipiaSearchUrl + Uri.encode(searchParameter);
		else
			searchUrl = "file://" + searchUrl;

		Intent toStart = new Intent(context, WebViewActivity.class);
		Bundle extras = new Bundle();
		extras.putString("URL_PARAMETER", searchUrl);
		extras.putStringArrayList(
				"LOCAL_URI_IDENTIFIER_LIST_PARAMETER",
				GallalioApplication.GallalioUrls);
		toStart.putExtras(extras);
		// REORDER_TO_FRONT brings an already running WebViewActivity forward instead of stacking a
		// new instance.
		toStart.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(toStart);
	}

}
