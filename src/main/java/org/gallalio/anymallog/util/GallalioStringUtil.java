/*
 * Holds shared string constants, a two-decimal number formatter and a helper building SQL LIKE
 * patterns.
 */
package org.gallalio.anymallog.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GallalioStringUtil {

   public static final String         HttpProtocolOnly  = "http:";
   public static final DecimalFormat  AccuracyFormatter = new DecimalFormat("#.00", new DecimalFormatSymbols( Locale.US ));

   /** Createa general database search string form the input string */
   public static String createGeneralDatabaseSearchString (String input) {
      // Each * becomes the % wildcard and the whole is wrapped in %, so ab*c gives %ab%c%.
      return "%"+input.replaceAll("\\*", "%") + "%";
   }
}
