/*
 * Applies the language stored in the app configuration to the Android resources and the default
 * Locale. The public methods differ in which context's resources they change, application or base
 * context, and in whether they force the update even when the locale already matches. All of them
 * end in the private setLanguage, which acts only when the configured language is non-null.
 */
package org.gallalio.anymallog.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import org.gallalio.anymallog.config.AnymallogConfiguration;

public class LanguageUtil {

	public static void setLanguageByConfiguration (Activity activityContext, AnymallogConfiguration configuration, Locale oldLocale) {
		Context context = activityContext.getApplicationContext();
		Locale currentLocale = context.getResources().getConfiguration().locale;
		// Acts only when both locales are known and their display languages differ, such as after
		// the system switched the resources to another language; the configured language is then
		// forced back.
		if (currentLocale != null && oldLocale != null && !currentLocale.getDisplayLanguage().equals(oldLocale.getDisplayLanguage())) {
			LanguageUtil.setLanguage(activityContext, context, currentLocale, configuration, true, false);
		}
	}

	public static void setLanguage (Activity activityContext, AnymallogConfiguration configuration) {
		Context context = activityContext.getApplicationContext();
		Locale currentLocale = context.getResources().getConfiguration().locale;
		setLanguage(activityContext, context, currentLocale, configuration, true, false);
	}

	/**Change the application context to the new locale (set in the configuration) and
	 *  return the locale which is active afterwards*/
	public static Locale setLanguageByConfiguration (Activity activityContext, AnymallogConfiguration configuration, boolean forceRestart) {
		// Works on the Activity's base context and skips the update when the locale already
		// matches, returning the locale that is in effect afterwards.
		Context context = activityContext.getBaseContext();
		Locale currentLocale = context.getResources().getConfiguration().locale;
		return setLanguage(activityContext, context, currentLocale, configuration, false, forceRestart);
	}


	/*   ##################################################################   */
	/*   ##	INTERNAL METHODS TO CHANGE THE LOCALE TO THE NEW LOCALE		##   */
	/*   ##################################################################	 */

	private static Locale setLanguage (Activity activityContext,
			Context baseContext, Locale currentLocale, AnymallogConfiguration configuration, boolean resetContext, boolean forceRestart) {

		String language = configuration.getLanguage();
		Locale locale = null;
		// A null language leaves everything unchanged and returns null.
		if (language != null) {
			locale = new Locale(language);

			//Change the language and reset the context if required
			if (resetContext || !currentLocale.equals(locale)) {
				Locale.setDefault(locale);
				Resources resources = baseContext.getResources();
				Configuration appConfiguration = new Configuration();
				appConfiguration.locale = locale;
				// updateFrom copies the locale set on the fresh Configuration into the resources'
				// configuration, then updateConfiguration applies it so later string lookups use
				// the new language.
				resources.getConfiguration().updateFrom(appConfiguration);
				resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
			} else {
				//Return currentLocale as same as new locale
				locale = currentLocale;
			}
		}
		return locale;
	}
}
