/*
 * Declares the locale contract: an adapter of selectable locales for a given Context, switching
 * the application locale, and checking or converting language names and ISO codes.
 */
package org.gallalio.anymallog.services;

import android.content.Context;
import android.widget.ArrayAdapter;

import de.soltevo.services.ServiceProvider;

import java.util.Locale;

public interface LocalizationService extends ServiceProvider.ServiceBase {

    ArrayAdapter<String> getLocalesArrayAdapter(Context context);

    void updateApplicationLocale(Locale locale);

    boolean isValidLanguage(String language);

    String getLanguageString(String iso);

    String checkAndGetLanguageCode(String language);

}
