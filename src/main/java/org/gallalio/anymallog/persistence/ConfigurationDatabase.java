/*
 * Stores and queries species guides (configurations), species, their per-language names and GPS
 * positions in an SQLite database reached through the inherited database helper. Read methods run
 * raw SQL built from the string constants below, optionally add name and taxon filters, and turn
 * cursor rows into SpeciesConfiguration and SpeciesInformation objects through shared transform
 * helpers. Write methods open a transaction on the writable database and insert or update rows,
 * mostly through compiled statements. They commit only when their local success flag is still true
 * in the finally block, and otherwise end the transaction without committing. Constructing the
 * class seeds the database with the bundled guides when the CONFIGURATION table is empty, so later
 * calls work on those rows.
 */
package org.gallalio.anymallog.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.soltevo.interfaces.ProgressListener;
import de.soltevo.interfaces.SimpleCallbackListener;
import de.soltevo.util.DateAndTimeUtil;
import de.soltevo.util.MathUtil;
import de.soltevo.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.data.DetailedSighting;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.PictureInformation;
import org.gallalio.anymallog.data.Position;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesConfigurationDescription;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.gallalio.anymallog.data.SpeciesWikiInformation;
import org.gallalio.anymallog.enums.SearchSpeciesNameConstraint;
import org.gallalio.anymallog.gui.adapter.SimpleCursorWrapper;
import org.gallalio.anymallog.util.GallalioStringUtil;

/**
 * Uses the inherited database helper and context. Cursors returned by the methods that hand out a
 * CursorWrapper or SimpleCursorWrapper stay open and belong to the caller. The other read methods
 * close their cursors in a finally block before returning.
 */
public class ConfigurationDatabase extends AnymalLogDatabase {
	private static final String TAG = ConfigurationDatabase.class.getName();

	private static final String AS = " AS ";

	private static final String COUNT = "COUNT";

	private static final String CONFIGURATION_TABLE_SELECT = "CONFIGURATION.";

	private static final String TAXON_TABLE_SELECT = "TAXON.";

	private static final String CONFIGURATION_TO_SPECIES_TABLE_SELECT = "CONFIGURATION_TO_SPECIES.";

	/**
	 * Bind order is UID, locale, version; deleteConfiguration passes the parts of its "::" key in
	 * exactly that order.
	 */
	private static final String GET_CONFIGURATION_ID = "SELECT ID FROM CONFIGURATION WHERE CONFIGURATION_UID = ? AND UPPER(LOCALE) = UPPER(?) AND VERSION = ?";

	/**
	 * OR ABORT makes a conflicting insert fail with SQLiteConstraintException; the insert helpers
	 * catch that per row, so one rejected mapping does not end the surrounding batch.
	 */
	public static final String INSERT_OR_ABORT_SPECIES_MAPPING = "INSERT OR ABORT INTO CONFIGURATION_TO_SPECIES(CONFIGURATION_ID, SPECIES_ID) VALUES(?, ?)";

	/**
	 * Same match as GET_CONFIGURATION_ID but without the version, so it returns every stored
	 * version of one guide in one language.
	 */
	private static final String GET_CONFIGURATION_IDS = "SELECT ID FROM CONFIGURATION WHERE CONFIGURATION_UID = ? AND UPPER(LOCALE) = UPPER(?)";

	/**
	 * The version is bound as the text produced by Double.toString, so 1.5 is passed as "1.5".
	 */
	private static final String EXISTS_CONFIGURATION = "SELECT COUNT(*) FROM CONFIGURATION WHERE CONFIGURATION_UID = ? AND UPPER(LOCALE) = UPPER(?) AND VERSION = ?";

	/**
	 * Only used to decide whether the constructor has to seed the bundled guides.
	 */
	private static final String EXISTS_ANY_CONFIGURATION = "SELECT COUNT(*) FROM CONFIGURATION";

	/**
	 * Six placeholders, bound by both insertSpeciesLocale overloads in this order: species row id,
	 * name, alternative name, custom name, Wikipedia link, upper-cased locale.
	 */
	public static final String INSERT_OR_ABORT_SPECIES_LOCALE = "INSERT OR ABORT INTO SPECIES_LOCALE(SPECIES_ID, NAME, ALTNAME, CUSTOMNAME, WIKIPEDIALINK, LOCALE) VALUES(?, ?, ?, ?, ?, ?)";

	/**
	 * Placeholders are species row id, latitude, longitude; note latitude comes before longitude
	 * here, while the read queries select LONGITUDE first.
	 */
	public static final String INSERT_OR_ABORT_GPSPOSITION = "INSERT OR ABORT INTO GPSPOSITION(SPECIES_ID, LATITUDE, LONGITUDE) VALUES(?,?,?)";

	/**
	 * The first placeholder receives the new NUID and the second the species UID, matching the
	 * binding order in updateSpeciesWithNuid.
	 */
	private static final String UPDATE_WITH_NUID = "UPDATE SPECIES SET NUID = ? WHERE SPECIESNAME_UID = ?";

	/**
	 * DISTINCT runs over the UID and alternative name together, so a species whose locale rows
	 * carry different ALTNAME values yields one row per distinct alternative name.
	 */
	private static final String SELECT_UID_AND_ALTNAME = "SELECT DISTINCT SPECIES.SPECIESNAME_UID, SPECIES_LOCALE.ALTNAME FROM SPECIES JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID) WHERE SPECIES.NUID is NULL";

	/**
	 * Looks positions up by the internal SPECIES.ID, whereas LIST_GPSPOSITION_FOR_SPECIES below
	 * reaches them through SPECIESNAME_UID.
	 */
	private static final String SELECT_GPSPOSITIONS = "SELECT GPSPOSITION.LONGITUDE AS LONGITUDE, GPSPOSITION.LATITUDE AS LATITUDE FROM GPSPOSITION WHERE GPSPOSITION.SPECIES_ID = ?";

	public static final String SELECT_TAXON_IDS_FOR_SPECIES = "SELECT TAXON.ID, TAXON.TAXON_UID FROM TAXON JOIN TAXON_TO_SPECIES ON (TAXON.ID = TAXON_TO_SPECIES.TAXON_ID) WHERE TAXON_TO_SPECIES.SPECIES_ID = ?";

	public static final String SELECT_TAXON_CLASS = "SELECT TAXON_CLASS.ID, TAXON_CLASS.NAME FROM TAXON_CLASS";

	/**
	 * COUNT(DISTINCT SPECIES.ID) keeps a species with several locale rows in the same language
	 * from being counted more than once.
	 */
	private static final String COUNT_SPECIES_FOR_LANGUAGE = "SELECT COUNT(DISTINCT SPECIES.ID) AS COUNT FROM SPECIES JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID) WHERE UPPER(SPECIES_LOCALE.LOCALE) = UPPER(?)";

	/**
	 * Same count as COUNT_SPECIES_FOR_LANGUAGE restricted to rows whose FAVORITE column equals 1,
	 * the value updateSpeciesFavoriteState writes for true.
	 */
	private static final String COUNT_FAVORITE_SPECIES = "SELECT COUNT(DISTINCT SPECIES.ID) AS COUNT FROM SPECIES JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID) WHERE UPPER(SPECIES_LOCALE.LOCALE) = UPPER(?) AND FAVORITE = 1";

	private static final String LIST_GPSPOSITION_FOR_SPECIES = "SELECT GPSPOSITION.LONGITUDE AS LONGITUDE, GPSPOSITION.LATITUDE AS LATITUDE FROM SPECIES JOIN GPSPOSITION ON (SPECIES.ID = GPSPOSITION.SPECIES_ID) WHERE SPECIES.SPECIESNAME_UID = ?";

	/**
	 * Exposing the UID under the alias _id satisfies the column name that Android's CursorAdapter
	 * requires.
	 */
	private static final String SELECT_LOCAL_CONFIGURATIONS = "SELECT CONFIGURATION_UID AS _id, NAME, LOCALE FROM CONFIGURATION";

	/**
	 * Unlike most queries here it compares LOCALE without UPPER, so the argument must match the
	 * stored form, which saveConfiguration writes upper-cased.
	 */
	private static final String SELECT_LOCAL_CONFIGURATIONS_WITH_LOCALE = "SELECT CONFIGURATION_UID AS _id, NAME, LOCALE FROM CONFIGURATION WHERE LOCALE = ?";

	/**
	 * Reads only configuration columns with no join, so a guide with no species still matches;
	 * placeholders are locale first, then UID.
	 */
	private static final String LIST_CONFIGURATIONS_NO_INFO = "SELECT CONFIGURATION.ID AS CONFIGURATION_ID, CONFIGURATION.CONFIGURATION_UID, CONFIGURATION.NAME AS CONFIGURATION_NAME, CONFIGURATION.LOCALE, CONFIGURATION.VERSION, CONFIGURATION.DATASOURCE, CONFIGURATION.LONGITUDE AS CONFIGURATION_LONGITUDE, CONFIGURATION.LATITUDE AS CONFIGURATION_LATITUDE, CONFIGURATION.ISLOCATIONCONFIGURATION, CONFIGURATION.RATING FROM CONFIGURATION WHERE UPPER(CONFIGURATION.LOCALE) = UPPER(?) AND CONFIGURATION.CONFIGURATION_UID = ?";

	/**
	 * The trailing space after the locale test lets suffixes that begin with "AND" be appended
	 * directly. The first placeholder is always the locale, and the aliases are the names
	 * transformToSpeciesInformation reads.
	 */
	private static final String LIST_SPECIES_BASE = "SELECT SPECIES.ID AS SPECIES_ID, "
			+ "SPECIES.SPECIESNAME_UID AS SPECIESNAME_UID, "
			+ "SPECIES.PICTUREPATH AS PICTUREPATH, "
			+ "SPECIES.AUTHOR AS AUTHOR, "
			+ "SPECIES.AUTHORLINK AS AUTHORLINK, "
			+ "SPECIES.LICENSE AS LICENSE, "
			+ "SPECIES.LICENSELINK AS LICENSELINK, "
			+ "SPECIES.PICTURESOURCE AS PICTURESOURCE, "
			+ "SPECIES.LASTSIGHTINGTIME AS LASTSIGHTINGTIME, "
			+ "SPECIES.FAVORITE AS FAVORITE, "
			+ "SPECIES.NUID AS NUID, "
			+ "SPECIES_LOCALE.NAME AS NAME, "
			+ "SPECIES_LOCALE.ALTNAME AS ALTNAME, "
			+ "SPECIES_LOCALE.CUSTOMNAME AS CUSTOMNAME, "
			+ "SPECIES_LOCALE.IS_DISPLAYED AS IS_DISPLAYED, "
			+ "SPECIES_LOCALE.WIKIPEDIALINK AS WIKIPEDIALINK "
			+ "FROM SPECIES "
			+ "JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID) "
			+ "WHERE UPPER(SPECIES_LOCALE.LOCALE) = UPPER(?) ";

	/**
	 * Unlike LIST_SPECIES_BASE this ends without a space, which is why the three suffixes built
	 * from it start with one.
	 */
	private static final String LIST_SPECIESNAMES_BASE = "SELECT SPECIES.SPECIESNAME_UID AS _id, "
			+ "SPECIES.NUID AS NUID, "
			+ "SPECIES_LOCALE.NAME AS NAME, "
			+ "SPECIES_LOCALE.ALTNAME AS ALTNAME, "
			+ "SPECIES_LOCALE.CUSTOMNAME AS CUSTOMNAME "
			+ "FROM SPECIES "
			+ "JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID) "
			+ "WHERE UPPER(SPECIES_LOCALE.LOCALE) = UPPER(?)";

	/**
	 * Ends with "in " so callers append a parenthesised list, either placeholders from
	 * createPlaceholders such as "(?,?)" or, for the ID variant, a literal id.
	 */
	private static final String LIST_SPECIES_FOR_SPECIESUIDS = LIST_SPECIES_BASE
			+ "AND SPECIES.SPECIESNAME_UID in ";

	private static final String LIST_SPECIES_FOR_SPECIESIDS = LIST_SPECIES_BASE
			+ "AND SPECIES.ID in ";

	/**
	 * Two LIKE placeholders follow the locale, so arguments are locale, pattern, pattern; GROUP BY
	 * collapses a species with several matching locale rows into one entry.
	 */
	private static final String LIST_ALL_SPECIESNAMES = LIST_SPECIESNAMES_BASE
			+ " AND (SPECIES_LOCALE.NAME like ? OR SPECIES_LOCALE.ALTNAME like ? ) GROUP BY SPECIES.ID ORDER BY NAME";

	private static final String LIST_LOCALIZED_SPECIESNAMES = LIST_SPECIESNAMES_BASE
			+ " AND (SPECIES_LOCALE.NAME like ?) GROUP BY SPECIES.ID ORDER BY NAME";

	private static final String LIST_SCIENTIFIC_SPECIESNAMES = LIST_SPECIESNAMES_BASE
			+ " AND (SPECIES_LOCALE.ALTNAME like ? ) GROUP BY SPECIES.ID ORDER BY ALTNAME";

	/**
	 * Species with a picture path sort first because the CASE yields 0 for them and 1 otherwise,
	 * each group alphabetical by NAME; with A lacking a picture and B having one, the order is B,
	 * A.
	 */
	private static final String LIST_CONFIGURATIONS_GROUP_BY = " GROUP BY SPECIES.ID ORDER BY CASE WHEN PICTUREPATH IS NULL THEN 1 ELSE 0 END, NAME";

	/**
	 * Placeholders are guide UID, then locale. Requiring CONFIGURATION.LOCALE to equal
	 * SPECIES_LOCALE.LOCALE keeps only names in the guide's own language.
	 */
	private static final String LIST_SPECIES_FOR_CONFIGURATION = "SELECT SPECIES.ID AS SPECIES_ID, "
			+ "SPECIES.SPECIESNAME_UID AS SPECIESNAME_UID, "
			+ "SPECIES.PICTUREPATH AS PICTUREPATH, "
			+ "SPECIES.AUTHOR AS AUTHOR, "
			+ "SPECIES.AUTHORLINK AS AUTHORLINK, "
			+ "SPECIES.LICENSE AS LICENSE, "
			+ "SPECIES.LICENSELINK AS LICENSELINK, "
			+ "SPECIES.PICTURESOURCE AS PICTURESOURCE, "
			+ "SPECIES.LASTSIGHTINGTIME AS LASTSIGHTINGTIME, "
			+ "SPECIES.FAVORITE AS FAVORITE, "
			+ "SPECIES.NUID AS NUID, "
			+ "SPECIES_LOCALE.NAME AS NAME, "
			+ "SPECIES_LOCALE.ALTNAME AS ALTNAME, "
			+ "SPECIES_LOCALE.CUSTOMNAME AS CUSTOMNAME, "
			+ "SPECIES_LOCALE.IS_DISPLAYED AS IS_DISPLAYED, "
			+ "SPECIES_LOCALE.WIKIPEDIALINK AS WIKIPEDIALINK "
			+ "FROM CONFIGURATION, CONFIGURATION_TO_SPECIES, "
			+ "SPECIES JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID) "
			+ "WHERE CONFIGURATION.ID = CONFIGURATION_TO_SPECIES.CONFIGURATION_ID "
			+ "AND SPECIES.ID = CONFIGURATION_TO_SPECIES.SPECIES_ID "
			+ "AND UPPER(CONFIGURATION.LOCALE) = UPPER(SPECIES_LOCALE.LOCALE) "
			+ "AND CONFIGURATION.CONFIGURATION_UID = ? "
			+ "AND UPPER(CONFIGURATION.LOCALE) = UPPER(?)"
			+ LIST_CONFIGURATIONS_GROUP_BY;

	/**
	 * Carries no placeholders and no closing clause: listSpeciesConfiguration and
	 * listAllConfigurations append their own " AND ..." filters and then
	 * LIST_CONFIGURATIONS_GROUP_BY. Because all joins are inner joins, a configuration only yields
	 * rows when it has a mapped species with a locale row in the configuration's language.
	 */
	private static final String LIST_CONFIGURATIONS = "SELECT CONFIGURATION.ID AS CONFIGURATION_ID, "
			+ "CONFIGURATION.CONFIGURATION_UID AS CONFIGURATION_UID, "
			+ "CONFIGURATION.NAME AS CONFIGURATION_NAME, "
			+ "CONFIGURATION.LOCALE AS LOCALE, "
			+ "CONFIGURATION.VERSION AS VERSION, "
			+ "CONFIGURATION.DATASOURCE AS DATASOURCE, "
			+ "CONFIGURATION.LONGITUDE AS CONFIGURATION_LONGITUDE, "
			+ "CONFIGURATION.LATITUDE AS CONFIGURATION_LATITUDE, "
			+ "CONFIGURATION.ISLOCATIONCONFIGURATION AS ISLOCATIONCONFIGURATION, "
			+ "CONFIGURATION.RATING AS RATING, "
			+ "SPECIES.ID AS SPECIES_ID, "
			+ "SPECIES.SPECIESNAME_UID AS SPECIESNAME_UID, "
			+ "SPECIES.NUID AS NUID, "
			+ "SPECIES.PICTUREPATH AS PICTUREPATH, "
			+ "SPECIES.AUTHOR AS AUTHOR, "
			+ "SPECIES.AUTHORLINK AS AUTHORLINK, "
			+ "SPECIES.LICENSE AS LICENSE, "
			+ "SPECIES.LICENSELINK AS LICENSELINK, "
			+ "SPECIES.PICTURESOURCE AS PICTURESOURCE, "
			+ "SPECIES.LASTSIGHTINGTIME AS LASTSIGHTINGTIME, "
			+ "SPECIES.FAVORITE AS FAVORITE, "
			+ "SPECIES_LOCALE.NAME AS NAME, "
			+ "SPECIES_LOCALE.ALTNAME AS ALTNAME, "
			+ "SPECIES_LOCALE.CUSTOMNAME AS CUSTOMNAME, "
			+ "SPECIES_LOCALE.IS_DISPLAYED AS IS_DISPLAYED, "
			+ "SPECIES_LOCALE.WIKIPEDIALINK AS WIKIPEDIALINK "
			+ "FROM CONFIGURATION, CONFIGURATION_TO_SPECIES, "
			+ "SPECIES JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID) "
			+ "WHERE CONFIGURATION.ID = CONFIGURATION_TO_SPECIES.CONFIGURATION_ID "
			+ "AND SPECIES.ID = CONFIGURATION_TO_SPECIES.SPECIES_ID "
			+ "AND UPPER(CONFIGURATION.LOCALE) = UPPER(SPECIES_LOCALE.LOCALE)";

	/**
	 * The %s receives either an empty string or "LIMIT n" from getSpeciesGuides. The only
	 * placeholder is the locale, and ISLOCATIONCONFIGURATION = 0 keeps location guides out.
	 */
	private static final String LIST_GUIDES_NO_INFO = "SELECT CONFIGURATION.ID AS CONFIGURATION_ID, "
			+ "CONFIGURATION.CONFIGURATION_UID, "
			+ "CONFIGURATION.NAME AS CONFIGURATION_NAME, "
			+ "CONFIGURATION.LOCALE, "
			+ "CONFIGURATION.VERSION, "
			+ "CONFIGURATION.DATASOURCE, "
			+ "CONFIGURATION.LONGITUDE AS CONFIGURATION_LONGITUDE, "
			+ "CONFIGURATION.LATITUDE AS CONFIGURATION_LATITUDE, "
			+ "CONFIGURATION.ISLOCATIONCONFIGURATION, "
			+ "CONFIGURATION.RATING "
			+ "FROM CONFIGURATION "
			+ "WHERE UPPER(CONFIGURATION.LOCALE) = UPPER(?) AND ISLOCATIONCONFIGURATION = 0 %s";

	/**
	 * String.format fills the three %s with longitude, latitude and the row limit. Rows are
	 * ordered by the sum of absolute degree differences: a guide at longitude 11, latitude 48
	 * queried from 10, 50 scores 1 + 2 = 3. Equal scores put the larger ID first.
	 */
	private static final String GET_CLOSEST_CONFIGURATION_PATTERN = "SELECT CONFIGURATION.ID AS CONFIGURATION_ID, "
			+ "CONFIGURATION.CONFIGURATION_UID, "
			+ "CONFIGURATION.NAME AS CONFIGURATION_NAME, "
			+ "CONFIGURATION.LOCALE, "
			+ "CONFIGURATION.VERSION, "
			+ "CONFIGURATION.DATASOURCE, "
			+ "CONFIGURATION.LONGITUDE AS CONFIGURATION_LONGITUDE, "
			+ "CONFIGURATION.LATITUDE AS CONFIGURATION_LATITUDE, "
			+ "CONFIGURATION.ISLOCATIONCONFIGURATION, "
			+ "CONFIGURATION.RATING "
			+ "FROM CONFIGURATION "
			+ "WHERE UPPER(LOCALE) = UPPER(?) AND ISLOCATIONCONFIGURATION = 1 "
			+ " ORDER BY (ABS(LONGITUDE - %s) + ABS(LATITUDE - %s)) ASC, ID DESC LIMIT %s";

	private static final String SPECIES_CONFIGURATION_COLUMNS = "CONFIGURATION.ID AS CONFIGURATION_ID, "
			+ "CONFIGURATION.CONFIGURATION_UID, "
			+ "CONFIGURATION.NAME AS CONFIGURATION_NAME, "
			+ "CONFIGURATION.LOCALE, "
			+ "CONFIGURATION.VERSION, "
			+ "CONFIGURATION.DATASOURCE, "
			+ "CONFIGURATION.LONGITUDE AS CONFIGURATION_LONGITUDE, "
			+ "CONFIGURATION.LATITUDE AS CONFIGURATION_LATITUDE, "
			+ "CONFIGURATION.ISLOCATIONCONFIGURATION, "
			+ "CONFIGURATION.RATING";

	/**
	 * Alias under which the location-guide queries return the longitude; getSpeciesConfiguration
	 * reads it only for location guides.
	 */
	private static final String COLUMN_CONFIGURATIONLONGITUDE = "CONFIGURATION_LONGITUDE";

	/**
	 * Latitude counterpart of COLUMN_CONFIGURATIONLONGITUDE, read under the same condition.
	 */
	private static final String COLUMN_CONFIGURATIONLATITUDE = "CONFIGURATION_LATITUDE";

	/**
	 * The first %s takes a RESTRICT_BY_* name clause or nothing, the second a taxon clause from
	 * createTaxonConstraints; the result holds only SPECIES_ID values in picture-then-name order.
	 */
	private static final String LIST_ALL_SPECIES_ROWIDS_PATTERN = "SELECT DISTINCT SPECIES.ID AS SPECIES_ID "
			+ "FROM SPECIES JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID)"
			+ "WHERE UPPER(SPECIES_LOCALE.LOCALE) = UPPER(?) "
			+ "%s "				// position for name restriction
			+ "%s "				// position for taxon restriction
			+ "GROUP BY SPECIES.ID "
			+ "ORDER BY CASE WHEN SPECIES.PICTUREPATH IS NULL THEN 1 "
			+ "ELSE 0 "
			+ "END,  SPECIES_LOCALE.NAME";

	/**
	 * Same shape as LIST_ALL_SPECIES_ROWIDS_PATTERN with FAVORITE = 1 added; the locale is still
	 * the first placeholder.
	 */
	private static final String LIST_FAVORITESPECIES_ROWIDS_PATTERN = "SELECT DISTINCT SPECIES.ID AS SPECIES_ID "
			+ "FROM SPECIES JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID)"
			+ "WHERE SPECIES.FAVORITE = 1 "
			+ "AND UPPER(SPECIES_LOCALE.LOCALE) = UPPER(?) "
			+ "%s "
			+ "%s "
			+ "GROUP BY SPECIES.ID "
			+ "ORDER BY CASE WHEN SPECIES.PICTUREPATH IS NULL THEN 1 "
			+ "ELSE 0 "
			+ "END,  SPECIES_LOCALE.NAME";

	/**
	 * Placeholders are guide UID, then locale, then those of the inserted name and taxon clauses
	 * in the order they appear, which is the order the cursor methods fill their parameter list.
	 */
	private static final String LIST_SPECIES_ROWIDS_PATTERN = "SELECT DISTINCT SPECIES.ID AS SPECIES_ID "
			+ "FROM CONFIGURATION JOIN CONFIGURATION_TO_SPECIES "
			+ "ON (CONFIGURATION.ID = CONFIGURATION_TO_SPECIES.CONFIGURATION_ID) "
			+ "JOIN SPECIES ON (CONFIGURATION_TO_SPECIES.SPECIES_ID = SPECIES.ID) "
			+ "JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID) "
			+ "WHERE CONFIGURATION.CONFIGURATION_UID = ? "
			+ "AND UPPER(SPECIES_LOCALE.LOCALE) = UPPER(?) "
			+ "%s "				// name constraint
			+ "%s "				// taxon constraint
			+ "GROUP BY SPECIES.ID "
			+ "ORDER BY CASE WHEN SPECIES.PICTUREPATH IS NULL THEN 1 "
			+ "ELSE 0 "
			+ "END,  SPECIES_LOCALE.NAME";

	/**
	 * Bound with guide UID, then locale; only names in the guide's own language are returned, as
	 * in LIST_SPECIES_FOR_CONFIGURATION.
	 */
	private static final String LIST_SPECIES_WIKIINFO = "SELECT SPECIES.SPECIESNAME_UID AS SPECIESNAME_UID, "
			+ "SPECIES_LOCALE.NAME AS NAME, "
			+ "SPECIES_LOCALE.ALTNAME AS ALTNAME, "
			+ "SPECIES_LOCALE.WIKIPEDIALINK AS WIKIPEDIALINK "
			+ "FROM CONFIGURATION JOIN CONFIGURATION_TO_SPECIES "
			+ "ON (CONFIGURATION.ID = CONFIGURATION_TO_SPECIES.CONFIGURATION_ID) "
			+ "JOIN SPECIES ON (SPECIES.ID = CONFIGURATION_TO_SPECIES.SPECIES_ID) "
			+ "JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID) "
			+ "WHERE UPPER(CONFIGURATION.LOCALE) = UPPER(SPECIES_LOCALE.LOCALE) "
			+ "AND CONFIGURATION.CONFIGURATION_UID = ? "
			+ "AND UPPER(CONFIGURATION.LOCALE) = UPPER(?)";

	/**
	 * Filled with a positive row count by getSpeciesGuides, e.g. 5 gives "LIMIT 5".
	 */
	private static final String LIMIT_PATTERN = "LIMIT %s";

	/**
	 * Filters on the UID only, not on the configuration's locale or version, so species mapped to
	 * any stored row with that UID count, provided they have a locale row in the given language.
	 */
	private static final String COUNT_SPECIES_OF_CONFIGURATION = "SELECT COUNT(DISTINCT SPECIES_LOCALE.SPECIES_ID) AS COUNT FROM CONFIGURATION_TO_SPECIES "
			+ "JOIN CONFIGURATION ON (CONFIGURATION_TO_SPECIES.CONFIGURATION_ID = CONFIGURATION.ID)  "
			+ "JOIN SPECIES_LOCALE ON (CONFIGURATION_TO_SPECIES.SPECIES_ID = SPECIES_LOCALE.SPECIES_ID) "
			+ "WHERE CONFIGURATION.CONFIGURATION_UID = ? AND UPPER(SPECIES_LOCALE.LOCALE) = UPPER(?)";

	/**
	 * Has no leading AND because createTaxonConstraints joins several of these with OR inside one
	 * "AND (...)" group; the "%" it appends to each value turns the LIKE into a prefix match.
	 */
	private static final String RESTRICT_BY_TAXON = "SPECIES.NUID LIKE ?";
	/**
	 * The name clauses begin with AND so they can be dropped straight into the first %s of the
	 * row-id patterns; this one and the next need one placeholder.
	 */
	private static final String RESTRICT_BY_NAME = "AND SPECIES_LOCALE.NAME like ? ";
	private static final String RESTRICT_BY_ALTERNATIVENAME = "AND SPECIES_LOCALE.ALTNAME like ? ";
	/**
	 * Needs two placeholders, which is why the cursor methods add the search string a second time
	 * for the All constraint.
	 */
	private static final String RESTRICT_BY_ALL_NAMES = "AND (SPECIES_LOCALE.NAME like ? OR SPECIES_LOCALE.ALTNAME like ?)";

	/**
	 * Same as the two-argument constructor without progress reporting; the seeding of an empty
	 * database still runs.
	 */
	public ConfigurationDatabase(Context context) {
		this(context, null);
	}

	/**
	 * After the base class is set up, seeds an empty CONFIGURATION table with every bundled guide
	 * from SpeciesConfigurationLoader. Each is saved with picturesAlreadyExist true, so
	 * PictureWorker is not asked about pictures. Because this runs inside the constructor, the
	 * first construction takes as long as inserting all bundled guides. Progress goes to the
	 * optional listener, starting at 0 and ending with postComplete.
	 */
	public ConfigurationDatabase(Context context, ProgressListener progressListener) {
		super(context, progressListener);

		if (!hasConfigurations()) {
			if (progressListener != null) {
				progressListener.postProgress(R.string.progressInstallGuides, 0);
			}
			SpeciesConfigurationLoader loader = new SpeciesConfigurationLoader(context);
			ArrayList<SpeciesConfiguration> internalConfigurations = loader.getInternalConfigurations();
			int loadedConfigurations = 0;
			int postedProgress = 0;
			for (SpeciesConfiguration configuration : internalConfigurations) {
				// The return value is ignored, so a guide that already exists or fails to insert
				// still advances the progress count.
				saveConfiguration(configuration, true);
				loadedConfigurations++;

				if (progressListener != null) {
					int progress = MathUtil.getProgressPercentage(internalConfigurations.size(), loadedConfigurations);
					// Posting only when the percentage changes keeps listeners from receiving the
					// same value repeatedly when there are many small guides.
					if (progress != postedProgress) {
						postedProgress = progress;
						progressListener.postProgress(postedProgress);
					}
				}
			}

			if (progressListener != null) {
				progressListener.postComplete(R.string.progressInstallGuides);
			}
		}
	}

	/**
	 * Builds a UID to (locale to name) map from every CONFIGURATION row; the TreeMap orders
	 * entries by UID. Several versions of the same UID and locale write the same inner key, so the
	 * name from the row read last remains. Locales appear as stored, which is upper case for rows
	 * written by saveConfiguration.
	 */
	public Map<String, HashMap<String, String>> getAvailableConfigurations() {
		TreeMap<String, HashMap<String, String>> configurationMap = new TreeMap<String, HashMap<String, String>>();
		Cursor resultSet = null;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			String query = "SELECT CONFIGURATION_UID, NAME, LOCALE FROM CONFIGURATION";
			resultSet = dbConnection.rawQuery(query, null);
			while (resultSet.moveToNext()) {
				String configurationUid = resultSet
						.getString(resultSet
								.getColumnIndexOrThrow("CONFIGURATION_UID"));
				String configurationName = resultSet
						.getString(resultSet
								.getColumnIndexOrThrow("NAME"));
				String configurationLanguage = resultSet
						.getString(resultSet
								.getColumnIndexOrThrow("LOCALE"));

				HashMap<String, String> localeToNameMap = configurationMap
						.get(configurationUid);
				if (localeToNameMap == null) {
					localeToNameMap = new HashMap<String, String>();
					configurationMap.put(configurationUid, localeToNameMap);
				}
				localeToNameMap.put(configurationLanguage, configurationName);
			}
		} finally {
			closeCursor(resultSet);
		}
		return configurationMap;
	}

	/**
	 * Gives SimpleCursorWrapper the database helper and two queries, the unfiltered list first and
	 * the locale-filtered one second, and runs its requery with null arguments before handing it
	 * to the caller.
	 */
	public SimpleCursorWrapper getAvailableConfigurationsCursorWrapper() {
		ArrayList<String> queries = new ArrayList<String>();
		queries.add(SELECT_LOCAL_CONFIGURATIONS);
		queries.add(SELECT_LOCAL_CONFIGURATIONS_WITH_LOCALE);
		SimpleCursorWrapper wrapper = new SimpleCursorWrapper(database,
				queries);
		wrapper.requery(null);
		return wrapper;
	}

	/**
	 * Delegates to listAllConfigurationsByDescription, so every stored configuration row is
	 * listed; nothing is excluded.
	 */
	public List<SpeciesConfigurationDescription> listDeleteableConfigurations() {
		return listAllConfigurationsByDescription();
	}

	/**
	 * Returns an open cursor of SPECIES_ID values for species mapped to the guide's UID whose name
	 * in the guide language matches the optional pattern and whose NUID matches one of the
	 * optional taxon prefixes. The caller must close it. The parameter list is built in the same
	 * order as the placeholders: UID, language, name patterns, taxon prefixes.
	 */
	public CursorWrapper getSpeciesInformationCursor(
			SpeciesConfiguration configuration, String searchPattern,
			String taxon, SearchSpeciesNameConstraint searchConstraintType) {

		SQLiteDatabase dbConnection = database.getReadableDatabase();
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(configuration.getConfigurationUid());
		parameters.add(configuration.getLanguage());

		String speciesNameConstraints = "";
		// A non-empty pattern needs a non-null searchConstraintType, since a switch on a null enum
		// throws NullPointerException.
		if(searchPattern != null && searchPattern.length() > 0) {
			String searchString = GallalioStringUtil.createGeneralDatabaseSearchString(searchPattern);
			// Added before the switch because every branch needs at least one copy; only the All
			// branch adds a second one for its second LIKE.
			parameters.add(searchString);
			switch(searchConstraintType) {
				case All:
					speciesNameConstraints = RESTRICT_BY_ALL_NAMES;
					parameters.add(searchString);
					break;
				case LocalizedNames:
					speciesNameConstraints = RESTRICT_BY_NAME;
					break;
				case ScientificNames:
					speciesNameConstraints = RESTRICT_BY_ALTERNATIVENAME;
					break;
			}
		}

		// createTaxonConstraints runs as a format argument, after the name parameters are already
		// in the list, so taxon parameters follow them in the same order as the two %s slots.
		String query = String.format(LIST_SPECIES_ROWIDS_PATTERN, speciesNameConstraints, createTaxonConstraints(taxon, parameters));

		Cursor result = dbConnection.rawQuery(query,
				parameters.toArray(new String[parameters.size()]));
		return new CursorWrapper(result);
	}

	/**
	 * Favourites-only variant of getSpeciesInformationCursor with no guide restriction: the
	 * language is the first placeholder, the filters work the same, and the cursor stays open for
	 * the caller.
	 */
	public CursorWrapper getFavoriteSpeciesInformationCursor(String language, String searchPattern, String taxon, SearchSpeciesNameConstraint searchConstraintType) {
		SQLiteDatabase dbConnection = database.getReadableDatabase();
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(language);

		String speciesNameConstraints = "";
		if(searchPattern != null && searchPattern.length() > 0) {
			String searchString = GallalioStringUtil.createGeneralDatabaseSearchString(searchPattern);
			parameters.add(searchString);
			switch(searchConstraintType) {
				case All:
					speciesNameConstraints = RESTRICT_BY_ALL_NAMES;
					parameters.add(searchString);
					break;
				case LocalizedNames:
					speciesNameConstraints = RESTRICT_BY_NAME;
					break;
				case ScientificNames:
					speciesNameConstraints = RESTRICT_BY_ALTERNATIVENAME;
					break;
			}
		}

		String query = String.format(LIST_FAVORITESPECIES_ROWIDS_PATTERN, speciesNameConstraints, createTaxonConstraints(taxon, parameters));

		Cursor result = dbConnection.rawQuery(query,
				parameters.toArray(new String[parameters.size()]));
		return new CursorWrapper(result);
	}

	/**
	 * Variant over every species with a locale row in the language, regardless of guide or
	 * favourite state; filters and cursor ownership are as in getSpeciesInformationCursor.
	 */
	public CursorWrapper getAllSpeciesInformationCursor(String language, String searchPattern, String taxon, SearchSpeciesNameConstraint searchConstraintType) {
		SQLiteDatabase dbConnection = database.getReadableDatabase();
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(language);

		String speciesNameConstraints = "";
		if (searchPattern != null && searchPattern.length() > 0) {
			String searchString = GallalioStringUtil.createGeneralDatabaseSearchString(searchPattern);
			parameters.add(searchString);
			switch (searchConstraintType) {
				case All:
					speciesNameConstraints = RESTRICT_BY_ALL_NAMES;
					parameters.add(searchString);
					break;
				case LocalizedNames:
					speciesNameConstraints = RESTRICT_BY_NAME;
					break;
				case ScientificNames:
					speciesNameConstraints = RESTRICT_BY_ALTERNATIVENAME;
					break;
			}
		}

		String query = String.format(LIST_ALL_SPECIES_ROWIDS_PATTERN, speciesNameConstraints, createTaxonConstraints(taxon, parameters));

		Cursor result = dbConnection.rawQuery(query,
				parameters.toArray(new String[parameters.size()]));
		return new CursorWrapper(result);
	}

	/**
	 * Tries the guide "gallalio.org" in the requested language, then in English, then falls back
	 * to the bundled guides. In the fallback the first bundled guide whose language equals the
	 * request, ignoring case, is returned as the in-memory object; otherwise English is read from
	 * the database again. The result can still be null when no such guide exists anywhere.
	 */
	public SpeciesConfiguration getDefaultConfiguration(String language) {
		SpeciesConfiguration defaultConfiguration = getConfiguration(language, "gallalio.org");
		if (defaultConfiguration == null
				&& !Locale.ENGLISH.getLanguage().equalsIgnoreCase(language)) {
			defaultConfiguration = getConfiguration(Locale.ENGLISH.getLanguage(), "gallalio.org");
		}
		if(defaultConfiguration == null) {
			SpeciesConfigurationLoader loader = new SpeciesConfigurationLoader(context);
			boolean specificLanguageFound = false;
			for(SpeciesConfiguration configuration : loader.getInternalConfigurations()) {
				if(!specificLanguageFound &&
						configuration.getLanguage().equalsIgnoreCase(language)) {
					defaultConfiguration = configuration;
					specificLanguageFound = true;
				}
				// Every bundled guide is saved whatever is chosen, so later getConfiguration calls
				// find them in the database; saveConfiguration skips a UID, locale and version
				// combination that is already stored.
				saveConfiguarion(configuration);
			}
			if(!specificLanguageFound) {
				defaultConfiguration = getConfiguration(Locale.ENGLISH.getLanguage(), "gallalio.org");
			}
		}
		return defaultConfiguration;
	}

	/**
	 * Groups the result of listAllConfigurations by the language string as stored; the order
	 * within each list follows the iteration order of that collection.
	 */
	public HashMap<String, ArrayList<SpeciesConfiguration>> getAllSpeciesConfigurations() {
		HashMap<String, ArrayList<SpeciesConfiguration>> configurationMap = new HashMap<String, ArrayList<SpeciesConfiguration>>();
		Collection<SpeciesConfiguration> configurations = listAllConfigurations();
		if (configurations != null) {
			for (SpeciesConfiguration configuration : configurations) {
				ArrayList<SpeciesConfiguration> configurationList = configurationMap
						.get(configuration.getLanguage());
				if (configurationList == null) {
					configurationList = new ArrayList<SpeciesConfiguration>();
					configurationMap.put(configuration.getLanguage(),
							configurationList);
				}
				configurationList.add(configuration);
			}
		}
		return configurationMap;
	}

	/**
	 * Loads configuration columns only, with an empty species list. It returns null and logs an
	 * error unless exactly one row matches the locale and UID, so several stored versions also
	 * produce null.
	 */
	public SpeciesConfiguration getConfigurationWithoutContent(
			String localeToLoad, String idOfConfiguration) {
		Cursor resultSet = null;
		SpeciesConfiguration foundConfiguration = null;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			resultSet = dbConnection.rawQuery(LIST_CONFIGURATIONS_NO_INFO,
					new String[] { localeToLoad, idOfConfiguration });
			foundConfiguration = transformToSpeciesConfiguration(resultSet);
		} finally {
			closeCursor(resultSet);
		}
		if (foundConfiguration == null) {
			Log.e(TAG, "No configuration found matching id "
					+ idOfConfiguration + " and locale " + localeToLoad);
		}
		return foundConfiguration;
	}

	/**
	 * Longitude and latitude reach the SQL through %s, which uses Double.toString, so the decimal
	 * point does not depend on the default locale. maxResults 0 produces LIMIT 0 and an empty
	 * result, while SQLite treats a negative LIMIT as no limit. The returned guides carry no
	 * species.
	 */
	public Collection<SpeciesConfiguration> getClosestConfigurationsForLocation(
			double longitude, double latitude, String localeToLoad,
			int maxResults) {
		Cursor resultSet = null;
		Collection<SpeciesConfiguration> configurations;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			String query = String.format(GET_CLOSEST_CONFIGURATION_PATTERN,
					longitude, latitude, maxResults);
			resultSet = dbConnection.rawQuery(query,
					new String[] { localeToLoad });
			configurations = transformToSpeciesConfigurationsNoContent(resultSet);
		} finally {
			closeCursor(resultSet);
		}
		return configurations;
	}

	/**
	 * A maxResults of zero or less leaves the LIMIT clause out and returns every non-location
	 * guide in the language; the guides carry no species.
	 */
	public ArrayList<SpeciesConfiguration> getSpeciesGuides(String language, int maxResults) {
		Cursor resultSet = null;
		ArrayList<SpeciesConfiguration> configurations;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			String limitString = "";
			if(maxResults > 0) {
				limitString = String.format(LIMIT_PATTERN, maxResults);
			}
			String query = String.format(LIST_GUIDES_NO_INFO,
					limitString);
			resultSet = dbConnection.rawQuery(query,
					new String[] { language });
			configurations = transformToSpeciesConfigurationsNoContent(resultSet);
		} finally {
			closeCursor(resultSet);
		}
		return configurations;
	}

	/**
	 * Exactly one match on locale and UID is returned directly. With no match the search is
	 * repeated on the UID alone: a single hit is taken, and several hits prefer English. Several
	 * matches on locale and UID give null with an error log.
	 */
	public SpeciesConfiguration getConfiguration(String localeToLoad,
			String idOfConfiguration) {
		Collection<SpeciesConfiguration> configurations;
		SpeciesConfiguration foundConfiguration = null;
		configurations = listSpeciesConfiguration(idOfConfiguration,
				localeToLoad);
		if (configurations == null || configurations.isEmpty()) {
			Log.w(TAG,
					"No configurations found matching the name and configured "
							+ "language.");
			configurations = listSpeciesConfiguration(idOfConfiguration);
			if (configurations == null || configurations.isEmpty()) {
				Log.e(TAG, "No configurations found matching the name.");
			} else if (configurations.size() == 1) {
				foundConfiguration = configurations.iterator().next();
			} else {
				// prefer the English variant, otherwise take the first one
				for (SpeciesConfiguration configuration : configurations) {
					if (foundConfiguration == null) {
						foundConfiguration = configuration;
					}
					if (Locale.ENGLISH.getLanguage().equalsIgnoreCase(
							configuration.getLanguage())) {
						foundConfiguration = configuration;
						break;
					}
				}
			}
		} else if (configurations.size() == 1) {
			foundConfiguration = configurations.iterator().next();
		} else {
			Log.e(TAG, "Found wrong number of configurations! Found "
					+ configurations.size() + " - expected 1");
		}
		return foundConfiguration;
	}

	/**
	 * Reads positions through the species UID into a new list in cursor order, so duplicate
	 * coordinates are kept; unlike getGpsPositions it leaves info itself unchanged.
	 */
	public ArrayList<Position> getPositionsForSpecies(SpeciesInformation info) {
		ArrayList<Position> positions = new ArrayList<Position>();
		Cursor resultSet = null;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			resultSet = dbConnection.rawQuery(
					LIST_GPSPOSITION_FOR_SPECIES,
					new String[] { info.getSpeciesUid() });
			while (resultSet.moveToNext()) {
				double latitude = resultSet.getDouble(resultSet
						.getColumnIndexOrThrow("LATITUDE"));
				double longitude = resultSet
						.getDouble(resultSet
								.getColumnIndexOrThrow("LONGITUDE"));
				positions.add(new Position(latitude, longitude));
			}
		} finally {
			closeCursor(resultSet);
		}
		return positions;
	}

	public Collection<SpeciesInformation> getSpeciesInformation(
			SpeciesConfiguration configuration) {
		return getSpeciesInformation(configuration, null);
	}

	/**
	 * Keyed by species UID, so if the join returns the same UID more than once, the later row
	 * replaces the earlier one.
	 */
	public HashMap<String, SpeciesWikiInformation> getSpeciesWikipediaInfo(
			SpeciesConfiguration configuration) {
		Cursor resultSet = null;
		HashMap<String, SpeciesWikiInformation> speciesUidToWikiInfo = new HashMap<String, SpeciesWikiInformation>();
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			resultSet = dbConnection.rawQuery(LIST_SPECIES_WIKIINFO,
					new String[] { configuration.getConfigurationUid(),
							configuration.getLanguage() });
			while (resultSet.moveToNext()) {
				String speciesUid = resultSet
						.getString(resultSet
								.getColumnIndexOrThrow("SPECIESNAME_UID"));
				String speciesName = resultSet
						.getString(resultSet
								.getColumnIndexOrThrow("NAME"));
				String speciesScientificName = resultSet
						.getString(resultSet
								.getColumnIndexOrThrow("ALTNAME"));
				String wikipediaUrl = resultSet
						.getString(resultSet
								.getColumnIndexOrThrow("WIKIPEDIALINK"));
				speciesUidToWikiInfo.put(speciesUid, new SpeciesWikiInformation(speciesUid, speciesName, speciesScientificName, wikipediaUrl));
			}
		} finally {
			closeCursor(resultSet);
		}
		return speciesUidToWikiInfo;
	}

	/**
	 * The id is concatenated as a literal into the IN list and only the language is bound, so a
	 * null id throws NullPointerException at toString. Only the first row is read, its positions
	 * are loaded into the returned object, and null is returned when no row matches.
	 */
	public SpeciesInformation getSpeciesInformation(Long speciesDatabaseId, String language) {
		Cursor resultSet = null;
		SpeciesInformation info = null;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			resultSet = dbConnection.rawQuery(LIST_SPECIES_FOR_SPECIESIDS + "(" + speciesDatabaseId.toString() + ")", new String[] { language });
			if(resultSet.moveToFirst()) {
				info = transformToSpeciesInformation(resultSet, info);
				getGpsPositions(dbConnection, info);
			}
		} finally {
			closeCursor(resultSet);
		}

		return info;
	}

	/**
	 * Fetches all requested species in one query with one placeholder per UID after the language.
	 * The map keeps cursor order, which need not match the argument order since no ORDER BY is
	 * given. UIDs with no row are simply absent from the result.
	 */
	public Collection<SpeciesInformation> getSpeciesInformation(ArrayList<String> speciesUids, String language) {
		LinkedHashMap<String, SpeciesInformation> foundInformationMap = new LinkedHashMap<String, SpeciesInformation>();
		Cursor resultSet = null;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			ArrayList<String> queryArguments = new ArrayList<String>();
			queryArguments.add(language);
			queryArguments.addAll(speciesUids);
			resultSet = dbConnection.rawQuery(LIST_SPECIES_FOR_SPECIESUIDS + "("
							+ createPlaceholders(speciesUids.size()) + ")",
					queryArguments.toArray(new String[queryArguments.size()]));
			// transformToSpeciesInformation returns the same object for consecutive rows with the
			// same species id, so the branch below runs once per species when its rows are
			// adjacent; ids 5, 5, 7 give two entries.
			int currentId = 0;
			SpeciesInformation info = null;
			while (resultSet.moveToNext()) {
				info = transformToSpeciesInformation(resultSet, info);
				if (currentId == 0
						|| currentId != info.getId()) {
					currentId = info.getId();
					String speciesUid = info.getSpeciesUid();
					foundInformationMap.put(speciesUid, info);
					// A species whose id is 0 is still stored in the map but gets no positions
					// loaded.
					if (currentId != 0) {
						getGpsPositions(dbConnection, info);
					}
				}
			}
		} finally {
			closeCursor(resultSet);
		}
		return foundInformationMap.values();
	}

	/**
	 * Same grouping as the UID-based overload, but for every species of the guide, in
	 * picture-then-name order. After each new species' positions are loaded, the optional listener
	 * receives it.
	 */
	public Collection<SpeciesInformation> getSpeciesInformation(
			SpeciesConfiguration configuration,
			SimpleCallbackListener<SpeciesInformation> listener) {
		LinkedHashMap<String, SpeciesInformation> foundInformationMap = new LinkedHashMap<String, SpeciesInformation>();
		Cursor resultSet = null;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			resultSet = dbConnection.rawQuery(LIST_SPECIES_FOR_CONFIGURATION,
					new String[] { configuration.getConfigurationUid(),
							configuration.getLanguage() });
			int currentId = 0;
			SpeciesInformation info = null;
			String speciesUid = null;
			while (resultSet.moveToNext()) {
				info = transformToSpeciesInformation(resultSet, info);
				if (currentId == 0
						|| currentId != info.getId()) {
					currentId = info.getId();
					speciesUid = info.getSpeciesUid();
					foundInformationMap.put(speciesUid, info);
					if (currentId != 0) {
						getGpsPositions(dbConnection, info);
						if (listener != null) {
							listener.elementParsed(foundInformationMap
									.get(speciesUid));
						}
					}
				}
			}

		} finally {
			closeCursor(resultSet);
		}
		Collection<SpeciesInformation> foundInformation = foundInformationMap
				.values();
		// Appends to the passed configuration's species list rather than replacing it, so calling
		// this twice on the same object lists every species twice.
		configuration.getSpeciesList().addAll(foundInformation);
		return foundInformation;
	}

	/**
	 * Builds a wrapper over three name searches (both names, localized names, scientific names)
	 * and primes it with locale and pattern twice. The pattern goes to LIKE unchanged, so the
	 * caller supplies any wildcards.
	 */
	public SimpleCursorWrapper getSpeciesNamesCursorWrapper(String locale,
															String speciesNamePattern) {
		ArrayList<String> queries = new ArrayList<>();
		queries.add(LIST_ALL_SPECIESNAMES);
		queries.add(LIST_LOCALIZED_SPECIESNAMES);
		queries.add(LIST_SCIENTIFIC_SPECIESNAMES);
		SimpleCursorWrapper wrapper = new SimpleCursorWrapper(database,
				queries);
		wrapper.requery(new String[] { locale, speciesNamePattern, speciesNamePattern });
		return wrapper;
	}

	/**
	 * Deletes every stored version of the guide in its language, then saves toStore. When the
	 * deletion fails, the save is skipped and false is returned. The two steps run in separate
	 * transactions, so a failed save leaves the old rows already removed.
	 */
	public boolean updateConfiguration(SpeciesConfiguration toStore) {
		boolean success = false;
		if (deleteConfigurations(toStore.getConfigurationUid(),
				toStore.getLanguage())) {
			success = saveConfiguarion(toStore);
		}
		return success;
	}

	/**
	 * Links existing species, found by UID, to the single configuration row with that UID and
	 * language. UIDs without a species row are skipped without notice.
	 */
	public boolean addSpeciesToConfiguration(
			ArrayList<String> speciesUidsToAdd, String configurationUid,
			String configurationLanguage) {
		SQLiteDatabase dbConnection = database.getWritableDatabase();
		SQLiteStatement insertConfigurationToSpeciesMappingStatement = null;
		boolean success = false;
		Cursor resultCursor = null;
		try {
			resultCursor = dbConnection.query("CONFIGURATION",
					new String[] { "ID" },
					"CONFIGURATION_UID = ? AND UPPER(LOCALE) = ? ",
					new String[] { configurationUid,
							configurationLanguage.toUpperCase() }, null, null,
					null);
			// Exactly one configuration row must match; with several stored versions nothing is
			// mapped and false is returned.
			if (resultCursor.getCount() == 1 && resultCursor.moveToFirst()) {
				long configurationId = resultCursor.getLong(resultCursor
						.getColumnIndexOrThrow("ID"));

				Cursor resultCursorSpecies = null;
				try {
					String uidString = createPlaceholders(speciesUidsToAdd.size());
					String query = "SELECT ID FROM SPECIES WHERE SPECIESNAME_UID in ("
							+ uidString + ")";
					resultCursorSpecies = dbConnection.rawQuery(query,
							speciesUidsToAdd.toArray(new String[speciesUidsToAdd.size()]));

					try {
						insertConfigurationToSpeciesMappingStatement = dbConnection
								.compileStatement(INSERT_OR_ABORT_SPECIES_MAPPING);
						dbConnection.beginTransaction();
						// Set before the loop, so when no requested UID exists the empty
						// transaction is committed and true is returned; only an insert returning
						// a non-positive row id turns it false.
						success = true;
						while (resultCursorSpecies.moveToNext()) {
							long speciesId = resultCursorSpecies.getLong(resultCursorSpecies.getColumnIndexOrThrow("ID"));
							try {
								insertConfigurationToSpeciesMappingStatement.bindLong(1, configurationId);
								insertConfigurationToSpeciesMappingStatement.bindLong(2, speciesId);
								long insertedDetailsId = insertConfigurationToSpeciesMappingStatement.executeInsert();
								if (insertedDetailsId <= 0) {
									success = false;
									Log.e(TAG, "Failed to insert configuration (" + configurationId
											+ ") to species(" + speciesId + ") mapping ");
								}
							} catch (SQLiteConstraintException sqlexc) {
								Log.e(TAG, "Failed to add species with ID " + speciesId + "to configuration, transaction will continue: " + sqlexc);
							}
						}
					} finally {
						if (success) {
							dbConnection.setTransactionSuccessful();
						}
						dbConnection.endTransaction();
						closeStatement(insertConfigurationToSpeciesMappingStatement);
					}
				} finally {
					closeCursor(resultCursorSpecies);
				}
			}
		} finally {
			closeCursor(resultCursor);
		}
		return success;
	}

	/**
	 * The transaction begins before the configuration lookup, so when not exactly one row matches,
	 * nothing is written and false is returned. Otherwise new species are created with
	 * PictureWorker consulted, then linked to the guide and given their locale and positions in
	 * the same transaction.
	 */
	public boolean addSpeciesInformationToConfiguration(
			ArrayList<SpeciesInformation> speciesToAdd,
			String configurationUid, String language) {

		boolean success = false;
		ArrayList<String> newPictures = new ArrayList<String>();

		SQLiteDatabase dbConnection = database.getWritableDatabase();
		Cursor resultCursor = null;
		try {
			dbConnection.beginTransaction();

			resultCursor = dbConnection.query("CONFIGURATION",
					new String[] { "ID" },
					"CONFIGURATION_UID = ? AND UPPER(LOCALE) = ? ",
					new String[] { configurationUid, language.toUpperCase() },
					null, null, null);
			if (resultCursor.getCount() == 1 && resultCursor.moveToFirst()) {
				long configurationId = resultCursor.getLong(resultCursor
						.getColumnIndexOrThrow("ID"));
				success = insertSpeciesForConfiguration(speciesToAdd,
						newPictures, configurationId, language, dbConnection,
						false);
			}
		} finally {
			if (success) {
				dbConnection.setTransactionSuccessful();
			}
			dbConnection.endTransaction();
			closeCursor(resultCursor);
		}
		return success;
	}

	/**
	 * Stores the species, their locale rows and positions without linking them to any guide, all
	 * in one transaction.
	 */
	public boolean addSpeciesInformation(
			ArrayList<SpeciesInformation> speciesToAdd, String language) {
		boolean success = false;
		SQLiteDatabase dbConnection = null;
		ArrayList<String> newPictures = new ArrayList<String>();
		try {
			dbConnection = database.getWritableDatabase();
			dbConnection.beginTransaction();
			success = insertSpecies(speciesToAdd, newPictures, language,
					dbConnection, false);
		} finally {
			if (dbConnection != null) {
				if (success) {
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Reuses the species row with the sighting's UID or creates one with its NUID and picture
	 * details. It then adds one locale row and one GPS position from the sighting's coordinates,
	 * all committed together or not at all.
	 */
	public boolean insertSpecies(DetailedSighting sightedSpecies, String language) {
		boolean success = false;
		SQLiteDatabase dbConnection = null;
		SQLiteStatement insertSpeciesLocaleStatement = null;
		SQLiteStatement insertConfigurationToSpeciesMappingStatement = null;
		SQLiteStatement insertGpsPositionStatement = null;
		try {
			dbConnection = database.getWritableDatabase();
			dbConnection.beginTransaction();
			Cursor result = null;
			try {
				insertSpeciesLocaleStatement = dbConnection.compileStatement(INSERT_OR_ABORT_SPECIES_LOCALE);
				insertConfigurationToSpeciesMappingStatement = dbConnection.compileStatement(INSERT_OR_ABORT_SPECIES_MAPPING);
				insertGpsPositionStatement = dbConnection.compileStatement(INSERT_OR_ABORT_GPSPOSITION);

				result = dbConnection.query("SPECIES",
						new String[]{"ID"},
						"SPECIESNAME_UID = ?",
						new String[]{sightedSpecies.getSpeciesUid()}, null,
						null, null);
				long speciesId;
				// Any count other than one, including two or more rows with that UID, takes the
				// insert path.
				if (result.getCount() == 1) {
					result.moveToFirst();
					speciesId = result
							.getLong(result
									.getColumnIndexOrThrow("ID"));
				} else {
					ContentValues speciesValues = new ContentValues();
					speciesValues.put("SPECIESNAME_UID", sightedSpecies.getSpeciesUid());
					speciesValues.put("NUID", sightedSpecies.getSpeciesNuid());

					PictureInformation pictureInformation = sightedSpecies.getPictureInformation();
					if (pictureInformation != null) {
						populateWithPictureInformation(speciesValues, pictureInformation);
					}
					speciesId = dbConnection.insert(
							"SPECIES", null, speciesValues);
				}

				// SQLiteDatabase.insert returns -1 on failure, which is the only case that stops
				// before the locale and position inserts.
				if (speciesId != -1) {
					success = true;
				}
				if (success) {
					success &= insertSpeciesLocale(insertSpeciesLocaleStatement,
							sightedSpecies, speciesId, language);
					success &= insertGpsPositions(insertGpsPositionStatement, sightedSpecies,
							speciesId);
				} else {
					Log.e(TAG, "Failed to insert a new species.");
					success = false;
				}
			} finally {
				closeCursor(result);
				closeStatement(insertSpeciesLocaleStatement);
				closeStatement(insertConfigurationToSpeciesMappingStatement);
				closeStatement(insertGpsPositionStatement);
			}
		} finally {
			if (dbConnection != null) {
				if (success) {
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Passes false so PictureWorker is asked about each new species' picture.
	 */
	public boolean saveConfiguarion(SpeciesConfiguration toStore) {
		return saveConfiguration(toStore, false);
	}

	/**
	 * Inserts the configuration row and its species in one transaction, unless a row with the same
	 * UID, locale and version already exists. In that case nothing is written and false is
	 * returned. picturesAlreadyExist true skips all PictureWorker calls for new species.
	 */
	public boolean saveConfiguration(SpeciesConfiguration toStore, boolean picturesAlreadyExist) {
		boolean success = false;
		SQLiteDatabase dbConnection = null;
		ArrayList<String> newPictures = new ArrayList<String>();
		try {
			dbConnection = database.getWritableDatabase();
			dbConnection.beginTransaction();
			if (!existsConfiguration(dbConnection,
					toStore.getConfigurationUid(), toStore.getLanguage(),
					toStore.getVersion())) {
				ContentValues configurationValues = new ContentValues();
				configurationValues.put("CONFIGURATION_UID",
						toStore.getConfigurationUid());
				configurationValues.put("NAME",
						toStore.getConfiguration());
				// Stored upper-cased; the queries here compare with UPPER, so the case of later
				// arguments does not matter except in SELECT_LOCAL_CONFIGURATIONS_WITH_LOCALE.
				configurationValues.put("LOCALE",
						toStore.getLanguage().toUpperCase());
				configurationValues.put("VERSION",
						toStore.getVersion());
				configurationValues.put("RATING",
						toStore.getRating());
				// Position and ISLOCATIONCONFIGURATION are written only for location guides; for
				// other guides those columns keep whatever default the table defines.
				if (toStore.isPositionConfiguration()) {
					configurationValues.put("LATITUDE",
							toStore.getPosition().getLatitude());
					configurationValues
							.put("LONGITUDE", toStore
									.getPosition().getLongitude());
					configurationValues.put("ISLOCATIONCONFIGURATION",
							true);
				}
				ArrayList<String> datasources = toStore.getDataSource();
				if (datasources != null && !datasources.isEmpty()) {
					// Entries are joined with no separator, so ["a", "b"] is stored as "ab" and
					// getSpeciesConfiguration reads it back as the single entry "ab".
					StringBuilder datasourceAsString = new StringBuilder();
					for (String datasource : datasources) {
						datasourceAsString.append(datasource);
					}
					datasourceAsString.trimToSize();
					configurationValues.put("DATASOURCE",
							datasourceAsString.toString());
				}
				long configurationId = dbConnection.insert(
						"CONFIGURATION", null, configurationValues);

				if (configurationId != -1) {
					success = true;
				}
				if (success) {
					ArrayList<SpeciesInformation> speciesList = toStore.getSpeciesList();
					// The result of the species insertion is not assigned to success, so the
					// configuration row commits as soon as its own insert succeeded, even if a
					// species insert fails.
					insertSpeciesForConfiguration(speciesList, newPictures,
							configurationId, toStore.getLanguage(),
							dbConnection, picturesAlreadyExist);

				} else {
					Log.e(TAG, "Failed to insert the new configuration.");
				}
			} else {
				Log.i(TAG, String.format(
						"The configuration %s already exists with language %s and version %.2f", 
						toStore.getConfigurationUid(),
						toStore.getLanguage(),
						toStore.getVersion()));
			}
		} finally {
			if (dbConnection != null) {
				if (success) {
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Expects the key as "uid::locale::version", e.g. "birds::EN::1.5", whose three parts become
	 * the bind arguments of GET_CONFIGURATION_ID.
	 */
	public boolean deleteConfiguration(String keyForDelete) {
		String[] parameters = keyForDelete
				.split("::");
		return deleteConfiguration(parameters);
	}

	/**
	 * Exactly one SPECIES_LOCALE row must change. Zero rows, from an unknown UID or language, or
	 * more than one row, end the transaction uncommitted and return false.
	 */
	public boolean updateSpeciesToVisible(String speciesUid, String locale) {
		SQLiteDatabase dbConnection = null;
		ContentValues values = null;
		boolean success = false;
		try {
			dbConnection = database.getWritableDatabase();
			dbConnection.beginTransaction();
			values = new ContentValues();
			values.put("IS_DISPLAYED", true);
			int updatedRows = dbConnection.update("SPECIES_LOCALE",
					values, "SPECIES_ID = ( SELECT ID FROM SPECIES WHERE SPECIESNAME_UID = ? ) AND UPPER(LOCALE) = UPPER(?)",
					new String[] { speciesUid, locale });
			if (updatedRows == 1) {
				success = true;
			}
			if (!success) {
				Log.e(TAG, "Failed to update the species to visible.");
			}
		} finally {
			if (dbConnection != null) {
				if (success) {
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Marks every SPECIES_LOCALE row in all languages as displayed; an empty table updates nothing
	 * and returns false.
	 */
	public boolean updateAllSpeciesToVisible() {
		SQLiteDatabase dbConnection = null;
		ContentValues values = null;
		boolean success = false;
		try {
			dbConnection = database.getWritableDatabase();
			dbConnection.beginTransaction();
			values = new ContentValues();
			values.put("IS_DISPLAYED", true);
			int updatedRows = dbConnection.update("SPECIES_LOCALE",
					values, null, null);
			if (updatedRows > 0) {
				success = true;
			}
			if (!success) {
				Log.e(TAG, "Failed to update all species to visible.");
			}
		} finally {
			if (dbConnection != null) {
				if (success) {
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * The keys of newContent are SPECIES.ID values as strings, and each value is written through
	 * toString into columnToUpdate. The batch commits only if every key updates exactly one row;
	 * the first miss stops the loop and the earlier updates are not committed. With {"3": "x",
	 * "9": "y"} and no id 9, neither change is kept. An empty newContent returns false, and a null
	 * value throws at toString.
	 */
	public boolean updateSpeciesTable(
			ContentValues newContent, String columnToUpdate) {
		SQLiteDatabase dbConnection = null;
		ContentValues values = null;
		boolean success = false;
		try {
			dbConnection = database.getWritableDatabase();
			dbConnection.beginTransaction();
			for (Map.Entry<String, Object> entry : newContent.valueSet()) {
				values = new ContentValues();
				values.put(columnToUpdate, entry.getValue().toString());
				int updatedRows = dbConnection.update("SPECIES",
						values, "ID = ?", new String[] { entry.getKey() });
				if (updatedRows == 1) {
					success = true;
				} else {
					Log.e(TAG, "Wrong number of species rows updated. "
							+ "Expected 1 but was " + updatedRows);
					success = false;
					break;
				}
			}
		} finally {
			if (dbConnection != null) {
				if (success) {
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * A null pathToPicture leaves PICTUREPATH unchanged, and null fields of pictureInformation
	 * keep their current column values because populateWithPictureInformation skips them;
	 * pictureInformation itself must not be null. Exactly one species row must change for the
	 * commit.
	 */
	public boolean updatePictureInformation(String speciesUid, String pathToPicture,
											PictureInformation pictureInformation)
	{
		SQLiteDatabase dbConnection = null;
		boolean success = false;
		try {
			dbConnection = database.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			if (pathToPicture != null) {
				contentValues.put("PICTUREPATH", pathToPicture);
			}
			populateWithPictureInformation(contentValues, pictureInformation);
			dbConnection.beginTransaction();
			int updatedRows = dbConnection.update("SPECIES",
					contentValues, "SPECIESNAME_UID = ?", new String[]{speciesUid});
			if (updatedRows == 1) {
				success = true;
			}
		} finally {
			if (dbConnection != null) {
				if (success) {
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * LIMIT 1 caps the cursor at one row, so the count is either 0 or 1.
	 */
	public boolean hasFavoriteSpecies() {
		Cursor resultSet = null;
		try {
			String query = "SELECT SPECIESNAME_UID FROM SPECIES WHERE FAVORITE = 1 LIMIT 1";

			SQLiteDatabase dbConnection = database.getReadableDatabase();
			resultSet = dbConnection.rawQuery(query, null);
			int count = resultSet.getCount();
			return (count == 1);
		} finally {
			closeCursor(resultSet);
		}
	}

	/**
	 * Writes 1 or 0, the values the FAVORITE = 1 tests in the favourite queries rely on; succeeds
	 * only when exactly one species has the UID.
	 */
	public boolean updateSpeciesFavoriteState(String speciesUid,
			boolean isFavorite) {
		SQLiteDatabase dbConnection = null;
		boolean success = false;
		try {
			dbConnection = database.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("FAVORITE", isFavorite ? 1 : 0);
			dbConnection.beginTransaction();
			int updatedRows = dbConnection.update("SPECIES",
					contentValues, "SPECIESNAME_UID = ?",
					new String[] { speciesUid });
			if (updatedRows == 1) {
				success = true;
			}
		} finally {
			if (dbConnection != null) {
				if (success) {
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Counts distinct species linked to the guide's UID that have a locale row in the guide's
	 * language; zero when the cursor has no row.
	 */
	public int getNumberOfSpecies(SpeciesConfiguration configuration) {
		int count = 0;
		Cursor resultSet = null;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			resultSet = dbConnection.rawQuery(COUNT_SPECIES_OF_CONFIGURATION,
					new String[] { configuration.getConfigurationUid(),
							configuration.getLanguage() });
			if (resultSet.moveToNext()) {
				count = resultSet.getInt(resultSet
						.getColumnIndexOrThrow(COUNT));
			}
		} finally {
			closeCursor(resultSet);
		}
		return count;
	}

	/**
	 * Counts species with at least one locale row in the language, regardless of guide membership.
	 */
	public int getNumberOfSpecies(String language) {
		int count = 0;
		Cursor resultSet = null;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			resultSet = dbConnection.rawQuery(COUNT_SPECIES_FOR_LANGUAGE, new String[] { language });
			if (resultSet.moveToNext()) {
				count = resultSet.getInt(resultSet
						.getColumnIndexOrThrow(COUNT));
			}
		} finally {
			closeCursor(resultSet);
		}
		return count;
	}

	/**
	 * Same as getNumberOfSpecies(String) limited to favourites.
	 */
	public int getNumberOfFavoriteSpecies(String language) {
		int count = 0;
		Cursor resultSet = null;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			resultSet = dbConnection.rawQuery(COUNT_FAVORITE_SPECIES, new String[] { language });
			if (resultSet.moveToNext()) {
				count = resultSet.getInt(resultSet
						.getColumnIndexOrThrow(COUNT));
			}
		} finally {
			closeCursor(resultSet);
		}
		return count;
	}

	/**
	 * Collects species whose NUID is NULL, passing the UID as the first and the alternative name
	 * as the second Parameter constructor argument. A species with several distinct alternative
	 * names appears several times.
	 */
	public ArrayList<Parameter<String>> getAllSpeciesUidsWithoutNuid() {
		ArrayList<Parameter<String>> speciesUids = new ArrayList<Parameter<String>>();
		Cursor result = null;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			result = dbConnection.rawQuery(SELECT_UID_AND_ALTNAME, null);
			if (result.getCount() > 0) {
				while (result.moveToNext()) {
					String speciesUid = result
							.getString(result
									.getColumnIndexOrThrow("SPECIESNAME_UID"));
					String alternativeName = result
							.getString(result
									.getColumnIndexOrThrow("ALTNAME"));

					Parameter<String> uidParameter = new Parameter<String>(
							speciesUid, alternativeName,
							Parameter.ValueType.String);
					speciesUids.add(uidParameter);
				}
			}
		} finally {
			closeCursor(result);
		}
		return speciesUids;
	}

	/**
	 * For each mapping, writes the parameter value as NUID on the species whose UID equals the
	 * parameter name; a UID with no row updates nothing without error. An exception partway leaves
	 * success false, so none of the updates are committed, and the compiled statement is closed
	 * after the transaction ends.
	 */
	public void updateSpeciesWithNuid(
			ArrayList<Parameter<String>> uidToNuidMapping) {
		boolean success = false;
		SQLiteDatabase dbConnection = null;
		SQLiteStatement updateStatement = null;
		try {
			dbConnection = database.getWritableDatabase();
			updateStatement = dbConnection
					.compileStatement(UPDATE_WITH_NUID);
			dbConnection.beginTransaction();
			for (Parameter<String> parameter : uidToNuidMapping) {
				updateStatement.bindString(1, parameter.getParameterValue());
				updateStatement.bindString(2, parameter.getParameterName());
				updateStatement.execute();
			}
			success = true;
		} finally {
			if (dbConnection != null) {
				if (success) {
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
			closeStatement(updateStatement);
		}
	}

	/**
	 * Produces comma-separated placeholders for an IN list: 3 gives "?,?,?", 0 gives an empty
	 * string.
	 */
	private static String createPlaceholders(int count) {
		StringBuilder placeholders = new StringBuilder();
		for (int index = 0; index < count; index++) {
			if (index > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
		}
		return placeholders.toString();
	}

	/**
	 * Splits the taxon on commas into NUID prefixes and adds one LIKE value per prefix to
	 * parameters. "A1,B2" gives " AND (SPECIES.NUID LIKE ? OR SPECIES.NUID LIKE ?)" and appends
	 * "A1%" and "B2%". A null or empty taxon returns an empty string and adds nothing.
	 */
	private String createTaxonConstraints(String taxon, ArrayList<String> parameters) {
		StringBuilder taxonConstraints = new StringBuilder();
		if(taxon != null && taxon.length() > 0) {
			taxonConstraints.append(" AND (");
			String[] constraintList = taxon.split(",");
			if (constraintList.length > 0) {
				taxonConstraints.append(RESTRICT_BY_TAXON);
				parameters.add(constraintList[0] + "%");
			}
			for (int index = 1; index < constraintList.length; index++) {
				taxonConstraints.append(" OR ");
				taxonConstraints.append(RESTRICT_BY_TAXON);
				parameters.add(constraintList[index] + "%");
			}
			taxonConstraints.append(")");
		}
		return taxonConstraints.toString();
	}

	/**
	 * Adds positions into the set returned by info.getPositions(), so it changes the passed
	 * object; the species id is bound as its decimal text.
	 */
	private void getGpsPositions(SQLiteDatabase dbConnection,
			SpeciesInformation info) {
		Cursor gpspositionCursor = null;
		try {
			gpspositionCursor = dbConnection.rawQuery(
					SELECT_GPSPOSITIONS,
					new String[] { Integer.toString(info.getId()) });
			HashSet<Position> positions = info.getPositions();
			while (gpspositionCursor.moveToNext()) {
				double latitude = gpspositionCursor
						.getDouble(gpspositionCursor
								.getColumnIndexOrThrow("LATITUDE"));
				double longitude = gpspositionCursor
						.getDouble(gpspositionCursor
								.getColumnIndexOrThrow("LONGITUDE"));
				positions.add(new Position(latitude, longitude));
			}
		} finally {
			closeCursor(gpspositionCursor);
		}
	}

	/**
	 * Links each species to configurationId in addition to storing it.
	 */
	private boolean insertSpeciesForConfiguration(
			ArrayList<SpeciesInformation> speciesList,
			ArrayList<String> newPictures, long configurationId,
			String language, SQLiteDatabase dbConnection, boolean picturesAlreadyExist) {
		return insertSpeciesForConfiguration(speciesList, newPictures, configurationId, language,
				dbConnection, picturesAlreadyExist, true);
	}

	/**
	 * configurationId 0 is never bound, because hasConfiguration false skips the mapping insert.
	 */
	private boolean insertSpecies(
			ArrayList<SpeciesInformation> speciesList,
			ArrayList<String> newPictures,
			String language, SQLiteDatabase dbConnection, boolean picturesAlreadyExist) {
		return insertSpeciesForConfiguration(speciesList, newPictures, 0, language,
				dbConnection, picturesAlreadyExist, false);
	}

	/**
	 * For each species: find or create its SPECIES row, then add its locale row, optionally the
	 * guide mapping, and its positions. The three statements are compiled once and rebound per
	 * species, and closed in the finally block. The caller owns the transaction.
	 */
	private boolean insertSpeciesForConfiguration(
			ArrayList<SpeciesInformation> speciesList,
			ArrayList<String> newPictures,
			long configurationId,
			String language, SQLiteDatabase dbConnection,
			boolean picturesAlreadyExist,
			boolean hasConfiguration) {
		boolean success = true;
		SQLiteStatement insertSpeciesLocaleStatement = null;
		SQLiteStatement insertConfigurationToSpeciesMappingStatement = null;
		SQLiteStatement insertGpsPositionStatement = null;
		try {
			insertSpeciesLocaleStatement = dbConnection
					.compileStatement(INSERT_OR_ABORT_SPECIES_LOCALE);
			insertConfigurationToSpeciesMappingStatement = dbConnection
					.compileStatement(INSERT_OR_ABORT_SPECIES_MAPPING);
			insertGpsPositionStatement = dbConnection
					.compileStatement(INSERT_OR_ABORT_GPSPOSITION);
			for (SpeciesInformation speciesToAdd : speciesList) {
				Cursor result = null;
				long speciesId;
				try {
					result = dbConnection.query("SPECIES",
							new String[] { "ID" },
							"SPECIESNAME_UID = ?",
							new String[] { speciesToAdd.getSpeciesUid() },
							null, null, null);
					// An existing species row is reused as it is: picture columns, last sighting
					// time and NUID are not updated, only locale, mapping and positions are added.
					if (result.getCount() == 1) {
						result.moveToFirst();
						speciesId = result
								.getLong(result
										.getColumnIndexOrThrow("ID"));
					} else {
						ContentValues speciesValues = new ContentValues();
						speciesValues.put("SPECIESNAME_UID",
								speciesToAdd.getSpeciesUid());
						speciesValues.put("NUID",
								speciesToAdd.getSpeciesNuid());
						GregorianCalendar lastSightingDate = speciesToAdd
								.getLastSightingDate();
						// A missing sighting date leaves LASTSIGHTINGTIME unset, which
						// transformToSpeciesInformation later reads as 0 and turns into a null
						// calendar.
						if (lastSightingDate != null) {
							speciesValues.put(
									"LASTSIGHTINGTIME",
									lastSightingDate.getTimeInMillis());
						}

						// picturesAlreadyExist true short-circuits the check, so PictureWorker is
						// not called at all.
						boolean pictureSaved = picturesAlreadyExist || PictureWorker
								.pictureExists(speciesToAdd);
						if (!pictureSaved) {
							pictureSaved = PictureWorker
									.savePictureFromTemporaryFile(speciesToAdd);
							// The file name "<uid>.png" is recorded after the save attempt whether
							// or not the save succeeded.
							newPictures.add(speciesToAdd.getSpeciesUid()
									+ ".png");
						}
						// Picture path and attribution are stored only when a picture is
						// available, so a failed save leaves PICTUREPATH NULL and the species
						// sorts after those with pictures.
						if (pictureSaved) {
							String pathToPicture = speciesToAdd.getPathToPicture();
							if (pathToPicture != null) {
								speciesValues
										.put("PICTUREPATH",
												pathToPicture);
							}
							PictureInformation pictureInformation = speciesToAdd
									.getPictureInformation();
							if (pictureInformation != null) {
								populateWithPictureInformation(speciesValues, pictureInformation);
							}
						}
						speciesId = dbConnection.insert("SPECIES",
								null, speciesValues);
					}
				} finally {
					closeCursor(result);
				}

				// success is reassigned for each species. The returned value therefore reflects
				// the last species processed, or false when a species row could not be inserted,
				// where the loop stops. An empty list returns true.
				if (speciesId != -1) {
					success = true;
				} else {
					success = false;
				}
				if (success) {
					success &= insertSpeciesLocale(
							insertSpeciesLocaleStatement, speciesToAdd,
							speciesId, language);
					if(hasConfiguration) {
						success &= insertConfigurationToSpeciesMapping(
								insertConfigurationToSpeciesMappingStatement,
								configurationId, speciesId);
					}
					success &= insertGpsPositions(
							insertGpsPositionStatement, speciesToAdd, speciesId);
				} else {
					Log.e(TAG, "Failed to insert a new species.");
					break;
				}
			}
		} finally {
			closeStatement(insertSpeciesLocaleStatement);
			closeStatement(insertConfigurationToSpeciesMappingStatement);
			closeStatement(insertGpsPositionStatement);
		}
		return success;
	}

	/**
	 * Copies only non-null attribution fields, so in an update the omitted columns keep their old
	 * values and in an insert they keep the column default.
	 */
	private void populateWithPictureInformation(ContentValues pictureValues,
			PictureInformation pictureInformation) {
		if (pictureInformation.getAuthor() != null) {
			pictureValues.put("AUTHOR",
					pictureInformation.getAuthor());
		}
		if (pictureInformation.getAuthorLink() != null) {
			pictureValues.put("AUTHORLINK",
					pictureInformation.getAuthorLink());
		}
		if (pictureInformation.getLicense() != null) {
			pictureValues.put("LICENSE",
					pictureInformation.getLicense());
		}
		if (pictureInformation.getLicenseLink() != null) {
			pictureValues.put("LICENSELINK",
					pictureInformation.getLicenseLink());
		}
		if (pictureInformation.getSource() != null) {
			pictureValues.put("PICTURESOURCE",
					pictureInformation.getSource());
		}
	}

	/**
	 * The species name must be non-null, because SQLiteStatement.bindString throws
	 * IllegalArgumentException on null. A missing alternative name falls back to the name. A
	 * SQLiteConstraintException is logged at info level and still returns true.
	 */
	private boolean insertSpeciesLocale(
			SQLiteStatement insertSpeciesLocaleStatement,
			SpeciesInformation speciesToAdd, long speciesId, String language) {
		boolean success = true;
		try {
			String customName = speciesToAdd.getSpeciesCustomName();

			insertSpeciesLocaleStatement.bindLong(1, speciesId);
			insertSpeciesLocaleStatement.bindString(2,
					speciesToAdd.getSpeciesName());
			String alternativeName = speciesToAdd.getSpeciesAlternativeName();
			if (alternativeName == null) {
				alternativeName = speciesToAdd.getSpeciesName();
			}
			insertSpeciesLocaleStatement.bindString(3, alternativeName);

			if (customName != null) {
				insertSpeciesLocaleStatement.bindString(4, customName);
			} else {
				insertSpeciesLocaleStatement.bindNull(4);
			}
			String wikipediaLink = speciesToAdd.getWikipediaUrl();
			if (wikipediaLink != null) {
				insertSpeciesLocaleStatement.bindString(5, wikipediaLink);
			} else {
				insertSpeciesLocaleStatement.bindNull(5);
			}
			insertSpeciesLocaleStatement.bindString(6, language.toUpperCase());
			long insertedDetailsId = insertSpeciesLocaleStatement
					.executeInsert();
			if (insertedDetailsId <= 0) {
				success = false;
				Log.e(TAG, "Failed to insert species details for species id "
						+ speciesId);
			}
		} catch (SQLiteConstraintException cexc) {
			Log.i(TAG, "Constraint violated: " + cexc);
		}
		return success;
	}

	/**
	 * Sighting variant of the method above: the custom name is always bound as NULL, and the same
	 * name rules and constraint handling apply.
	 */
	private boolean insertSpeciesLocale(
			SQLiteStatement insertSpeciesLocaleStatement,
			DetailedSighting speciesToAdd, long speciesId, String language) {
		boolean success = true;
		try {
			insertSpeciesLocaleStatement.bindLong(1, speciesId);
			insertSpeciesLocaleStatement.bindString(2, speciesToAdd.getSpeciesName());
			String alternativeName = speciesToAdd.getSpeciesAlternativeName();
			if (alternativeName == null) {
				alternativeName = speciesToAdd.getSpeciesName();
			}
			insertSpeciesLocaleStatement.bindString(3, alternativeName);

			insertSpeciesLocaleStatement.bindNull(4);

			String wikipediaLink = speciesToAdd.getWikipediaUrl();
			if (wikipediaLink != null) {
				insertSpeciesLocaleStatement.bindString(5, wikipediaLink);
			} else {
				insertSpeciesLocaleStatement.bindNull(5);
			}
			insertSpeciesLocaleStatement.bindString(6, language.toUpperCase());
			long insertedDetailsId = insertSpeciesLocaleStatement
					.executeInsert();
			if (insertedDetailsId <= 0) {
				success = false;
				Log.e(TAG, "Failed to insert species details for species id "
						+ speciesId);
			}
		} catch (SQLiteConstraintException cexc) {
			Log.i(TAG, "Constraint violated: " + cexc);
		}
		return success;
	}

	/**
	 * A mapping rejected by a constraint is logged and returns true; only a non-positive row id
	 * returns false.
	 */
	private boolean insertConfigurationToSpeciesMapping(
			SQLiteStatement insertConfigurationToSpeciesMappingStatement,
			long configurationId, long speciesId) {
		boolean success = true;
		try {
			insertConfigurationToSpeciesMappingStatement.bindLong(1,
					configurationId);
			insertConfigurationToSpeciesMappingStatement.bindLong(2, speciesId);
			long insertedDetailsId = insertConfigurationToSpeciesMappingStatement
					.executeInsert();
			if (insertedDetailsId <= 0) {
				success = false;
				Log.e(TAG, "Failed to insert configuration ("
						+ configurationId + ") to species(" + speciesId + ") "
						+ "mapping ");
			}
		} catch (SQLiteConstraintException cexc) {
			Log.i(TAG, "Constraint violated: " + cexc);
		}
		return success;
	}

	/**
	 * Inserts one row per position in the species' set, reusing the compiled statement. An empty
	 * set returns true, and constraint rejections are logged without affecting the result.
	 */
	private boolean insertGpsPositions(
			SQLiteStatement insertGpsPositionStatement,
			SpeciesInformation speciesToAdd, long speciesId) {
		boolean success = true;
		HashSet<Position> positions = speciesToAdd.getPositions();
		for (Position position : positions) {
			try {
				insertGpsPositionStatement.bindLong(1, speciesId);
				insertGpsPositionStatement.bindDouble(2, position.getLatitude());
				insertGpsPositionStatement
						.bindDouble(3, position.getLongitude());
				long insertedGpsPositionsId = insertGpsPositionStatement
						.executeInsert();
				if (insertedGpsPositionsId <= 0) {
					success = false;
					Log.e(TAG, "Failed to insert a new position for species "
							+ speciesToAdd.getSpeciesUid());
				}
			} catch (SQLiteConstraintException cexc) {
				Log.i(TAG, "Constraint violated: " + cexc);
			}
		}
		return success;
	}

	/**
	 * Inserts the single position carried by the sighting itself.
	 */
	private boolean insertGpsPositions(
			SQLiteStatement insertGpsPositionStatement,
			DetailedSighting speciesToAdd, long speciesId) {
		boolean success = true;
		try {
			insertGpsPositionStatement.bindLong(1, speciesId);
			insertGpsPositionStatement.bindDouble(2, speciesToAdd.getLatitude());
			insertGpsPositionStatement
					.bindDouble(3, speciesToAdd.getLongitude());
			long insertedGpsPositionsId = insertGpsPositionStatement
					.executeInsert();
			if (insertedGpsPositionsId <= 0) {
				success = false;
				Log.e(TAG, "Failed to insert a new position for species "
						+ speciesToAdd.getSpeciesUid());
			}
		} catch (SQLiteConstraintException cexc) {
			Log.i(TAG, "Constraint violated: " + cexc);
		}
		return success;
	}

	/**
	 * The appended clauses compare locale first and UID second, so the argument array lists them
	 * in that order.
	 */
	private Collection<SpeciesConfiguration> listSpeciesConfiguration(
			String configurationUid, String locale) {
		Cursor resultSet = null;
		Collection<SpeciesConfiguration> configurations;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			String query = LIST_CONFIGURATIONS
					+ " AND UPPER(CONFIGURATION.LOCALE) = UPPER(?) "
					+ "AND CONFIGURATION.CONFIGURATION_UID = ?"
					+ LIST_CONFIGURATIONS_GROUP_BY;
			resultSet = dbConnection.rawQuery(query, new String[] { locale,
					configurationUid });
			configurations = transformToSpeciesConfigurations(resultSet);
		} finally {
			closeCursor(resultSet);
		}
		return configurations;
	}

	/**
	 * Without the locale filter it returns every language and version stored under the UID;
	 * getConfiguration then chooses among them.
	 */
	private Collection<SpeciesConfiguration> listSpeciesConfiguration(
			String configurationUid) {
		Cursor resultSet = null;
		Collection<SpeciesConfiguration> configurations;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			String query = LIST_CONFIGURATIONS
					+ " AND CONFIGURATION.CONFIGURATION_UID = ?"
					+ LIST_CONFIGURATIONS_GROUP_BY;
			resultSet = dbConnection.rawQuery(query,
					new String[] { configurationUid });
			configurations = transformToSpeciesConfigurations(resultSet);
		} finally {
			closeCursor(resultSet);
		}
		return configurations;
	}

	/**
	 * Requires exactly one row for the UID, locale and version in parameters; parameters[1], the
	 * locale, is passed on to deleteConfigurationById.
	 */
	private boolean deleteConfiguration(String[] parameters) {
		SQLiteDatabase dbConnection = null;
		Cursor result = null;
		boolean success = false;
		try {
			dbConnection = database.getWritableDatabase();
			dbConnection.beginTransaction();

			result = dbConnection.rawQuery(GET_CONFIGURATION_ID, parameters);
			if (result.getCount() == 1 && result.moveToFirst()) {
				int idToDelete = result.getInt(result
						.getColumnIndexOrThrow("ID"));
				success = deleteConfigurationById(idToDelete, parameters[1],
						dbConnection);
			}
		} finally {
			closeCursor(result);
			if (dbConnection != null) {
				if (success) {
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * No matching row counts as success, so updateConfiguration still saves a guide that was not
	 * stored before. The loop stops at the first failed deletion, and then nothing is committed.
	 */
	private boolean deleteConfigurations(String configurationUid, String locale) {
		SQLiteDatabase dbConnection = null;
		Cursor result = null;
		boolean success = false;
		try {
			dbConnection = database.getWritableDatabase();
			dbConnection.beginTransaction();

			result = dbConnection.rawQuery(GET_CONFIGURATION_IDS, new String[] {
					configurationUid, locale });
			if (result.getCount() > 0) {
				int idToDelete;
				while (result.moveToNext()) {
					idToDelete = result.getInt(result
							.getColumnIndexOrThrow("ID"));
					success = deleteConfigurationById(idToDelete, locale,
							dbConnection);
					if (!success) {
						Log.e(TAG, "Failed to delete configuration with id : "
								+ idToDelete);
						break;
					}
				}
			} else {
				success = true;
			}
		} finally {
			closeCursor(result);
			if (dbConnection != null) {
				if (success) {
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Deletes the configuration row, then its mappings; delete returns a count of zero or more, so
	 * the mapping step never lowers success. Success depends only on exactly one configuration row
	 * being removed. Species, locale and position rows remain in place.
	 */
	private boolean deleteConfigurationById(long idToDelete, String language,
			SQLiteDatabase dbConnection) {
		boolean success = false;
		String[] configurationsToDelete = { Long.toString(idToDelete) };

		int deletedRows = dbConnection.delete("CONFIGURATION",
				"ID = ? ", configurationsToDelete);
		if (deletedRows == 1) {
			success = true;
			success &= dbConnection.delete("CONFIGURATION_TO_SPECIES",
					"CONFIGURATION_ID = ? ",
					configurationsToDelete) >= 0;
			// Its return value is ignored, so it does not affect the result.
			cleanupDatabase(configurationsToDelete, language,
					dbConnection);
			if (!success) {
				Log.e(TAG,
						"Failed to delete all the species definitions from the database.");
			}
		} else {
			Log.e(TAG, "Failed to delete the configuration from the database.");
		}
		return success;
	}

	// Removes nothing; always reports success.
	private boolean cleanupDatabase(String[] deletedConfigurations,
			String language, SQLiteDatabase dbConnection) {
		return true;
	}

	/**
	 * Reads the raw CONFIGURATION columns without aliases, one description per row, never
	 * returning null.
	 */
	private List<SpeciesConfigurationDescription> listAllConfigurationsByDescription() {
		Cursor resultSet = null;
		ArrayList<SpeciesConfigurationDescription> configurations;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			resultSet = dbConnection.query("CONFIGURATION",
					new String[] { "CONFIGURATION_UID",
							"NAME",
							"LOCALE",
							"VERSION",
							"RATING" },
					null, null, null, null, null);
			configurations = transformToSpeciesConfigurationDescriptions(resultSet);
		} finally {
			closeCursor(resultSet);
		}
		if(configurations == null) {
			configurations = new ArrayList<SpeciesConfigurationDescription>();
		}
		return configurations;
	}

	/**
	 * Loads every configuration through the species join; a configuration without matching species
	 * rows does not appear.
	 */
	private Collection<SpeciesConfiguration> listAllConfigurations() {
		Cursor resultSet = null;
		Collection<SpeciesConfiguration> configurations;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			resultSet = dbConnection.rawQuery(LIST_CONFIGURATIONS
					+ LIST_CONFIGURATIONS_GROUP_BY, null);
			configurations = transformToSpeciesConfigurations(resultSet);
		} finally {
			closeCursor(resultSet);
		}
		if(configurations == null) {
			configurations = new ArrayList<SpeciesConfiguration>();
		}
		return configurations;
	}

	/**
	 * Reads the unaliased column names selected by listAllConfigurationsByDescription, one
	 * description per row in cursor order.
	 */
	private ArrayList<SpeciesConfigurationDescription> transformToSpeciesConfigurationDescriptions(
			Cursor resultSet) {
		ArrayList<SpeciesConfigurationDescription> configurationDescriptions = new ArrayList<SpeciesConfigurationDescription>();
		while (resultSet.moveToNext()) {
			String configurationUid = resultSet
					.getString(resultSet
							.getColumnIndexOrThrow("CONFIGURATION_UID"));
			String configurationName = resultSet
					.getString(resultSet
							.getColumnIndexOrThrow("NAME"));
			String configurationLanguage = resultSet
					.getString(resultSet
							.getColumnIndexOrThrow("LOCALE"));
			double configurationVersion = resultSet
					.getDouble(resultSet
							.getColumnIndexOrThrow("VERSION"));
			float rating = resultSet
					.getFloat(resultSet
							.getColumnIndexOrThrow("RATING"));
			configurationDescriptions.add(new SpeciesConfigurationDescription(
					configurationUid, configurationName, configurationLanguage,
					configurationVersion, rating));
		}
		return configurationDescriptions;
	}

	/**
	 * Builds a configuration only when the cursor holds exactly one row, otherwise returns null.
	 */
	private SpeciesConfiguration transformToSpeciesConfiguration(Cursor resultSet) {
		SpeciesConfiguration configuration = null;
		if (resultSet.getCount() == 1 && resultSet.moveToFirst()) {
			configuration = getSpeciesConfiguration(resultSet);
		}
		return configuration;
	}

	/**
	 * Returns previousInfo unchanged when the current row has the same SPECIES_ID, which lets
	 * callers walk join rows and spot a new species by a changed id. NULL columns read through
	 * getLong or getShort give 0, so a missing sighting time becomes a null calendar and missing
	 * IS_DISPLAYED or FAVORITE become false.
	 */
	private SpeciesInformation transformToSpeciesInformation(Cursor resultSet,
			SpeciesInformation previousInfo) {
		SpeciesInformation info = previousInfo;
		int speciesId = resultSet.getInt(resultSet
				.getColumnIndexOrThrow("SPECIES_ID"));
		if (info == null || info.getId() != speciesId) {
			String speciesUid = resultSet
					.getString(resultSet
							.getColumnIndexOrThrow("SPECIESNAME_UID"));
			String speciesNuid = resultSet
					.getString(resultSet
							.getColumnIndexOrThrow("NUID"));
			String speciesName = resultSet
					.getString(resultSet
							.getColumnIndexOrThrow("NAME"));
			String speciesAlternativeName = resultSet.getString(resultSet
					.getColumnIndexOrThrow("ALTNAME"));
			String speciesCustomName = resultSet
					.getString(resultSet
							.getColumnIndexOrThrow("CUSTOMNAME"));
			String pathToPicture = resultSet
					.getString(resultSet
							.getColumnIndexOrThrow("PICTUREPATH"));
			String author = resultSet.getString(resultSet
					.getColumnIndexOrThrow("AUTHOR"));
			String wikipediaLink = resultSet.getString(resultSet
					.getColumnIndexOrThrow("WIKIPEDIALINK"));
			String authorLink = resultSet.getString(resultSet
					.getColumnIndexOrThrow("AUTHORLINK"));
			String license = resultSet.getString(resultSet
					.getColumnIndexOrThrow("LICENSE"));
			String licenseLink = resultSet.getString(resultSet
					.getColumnIndexOrThrow("LICENSELINK"));
			String pictureSource = resultSet.getString(resultSet
					.getColumnIndexOrThrow("PICTURESOURCE"));
			long lastSightingTimeInMillis = resultSet
					.getLong(resultSet
							.getColumnIndexOrThrow("LASTSIGHTINGTIME"));
			boolean isVisible = false;
			if (resultSet.getShort(resultSet
					.getColumnIndexOrThrow("IS_DISPLAYED")) != 0) {
				isVisible = true;
			}

			boolean isFavorite = resultSet
					.getShort(resultSet
							.getColumnIndexOrThrow("FAVORITE")) != 0;

			GregorianCalendar lastSightingTime = null;
			// 0 marks no recorded sighting; any other value is set as milliseconds on a calendar
			// in the DateAndTimeUtil.UTC_Time zone.
			if (lastSightingTimeInMillis != 0) {
				lastSightingTime = new GregorianCalendar(
						DateAndTimeUtil.UTC_Time);
				lastSightingTime.setTimeInMillis(lastSightingTimeInMillis);
			}
			info = new SpeciesInformation(speciesId, speciesUid, speciesNuid,
					speciesName, speciesAlternativeName, lastSightingTime,
					pathToPicture, wikipediaLink, speciesCustomName, isVisible);

			info.setPictureInformation(new PictureInformation(pictureSource, author, authorLink,
					license, licenseLink));
			info.setFavorite(isFavorite);
		}
		return info;
	}

	/**
	 * Needs the aliases CONFIGURATION_NAME, CONFIGURATION_LATITUDE and CONFIGURATION_LONGITUDE, so
	 * it only works on cursors from the configuration queries that select them. The returned
	 * configuration has an empty species list.
	 */
	private SpeciesConfiguration getSpeciesConfiguration(Cursor resultSet) {
		String configurationUid = resultSet
				.getString(resultSet
						.getColumnIndexOrThrow("CONFIGURATION_UID"));
		String configurationName = resultSet
				.getString(resultSet
						.getColumnIndexOrThrow("CONFIGURATION_NAME"));
		String configurationLanguage = resultSet
				.getString(resultSet
						.getColumnIndexOrThrow("LOCALE"));
		String datasource = resultSet.getString(resultSet
				.getColumnIndexOrThrow("DATASOURCE"));
		double configurationVersion = resultSet
				.getDouble(resultSet
						.getColumnIndexOrThrow("VERSION"));
		boolean isPositionConfiguration = false;
		if (resultSet.getShort(resultSet
				.getColumnIndexOrThrow("ISLOCATIONCONFIGURATION")) != 0) {
			isPositionConfiguration = true;
		}
		float rating = resultSet
				.getFloat(resultSet
						.getColumnIndexOrThrow("RATING"));
		double configLatitude = 0.0;
		double configLongitude = 0.0;
		// Coordinates are read only for location guides; other guides keep 0.0 and use the
		// constructor without a position.
		if (isPositionConfiguration) {
			configLatitude = resultSet
					.getDouble(resultSet
							.getColumnIndexOrThrow(COLUMN_CONFIGURATIONLATITUDE));
			configLongitude = resultSet
					.getDouble(resultSet
							.getColumnIndexOrThrow(COLUMN_CONFIGURATIONLONGITUDE));
		}
		ArrayList<String> datasources = new ArrayList<String>();
		// A stored data source becomes a one-element list; NULL or an empty string gives an empty
		// list.
		if (datasource != null && datasource.length() > 0) {
			datasources.add(datasource);
		}
		SpeciesConfiguration configuration;
		if (isPositionConfiguration) {
			configuration = new SpeciesConfiguration(configurationUid,
					configurationName, configurationVersion,
					configurationLanguage,
					new ArrayList<SpeciesInformation>(), datasources,
					configLatitude, configLongitude);
		} else {
			configuration = new SpeciesConfiguration(configurationUid,
					configurationName, configurationVersion,
					configurationLanguage,
					new ArrayList<SpeciesInformation>(), datasources);
		}
		configuration.setRating(rating);
		return configuration;
	}

	/**
	 * One configuration per cursor row, without species, in cursor order.
	 */
	private ArrayList<SpeciesConfiguration> transformToSpeciesConfigurationsNoContent(
			Cursor resultSet) {
		ArrayList<SpeciesConfiguration> configurations = new ArrayList<SpeciesConfiguration>();
		while (resultSet.moveToNext()) {
			SpeciesConfiguration config = getSpeciesConfiguration(resultSet);
			if (config != null) {
				configurations.add(config);
			}
		}
		return configurations;
	}

	/**
	 * Rows sharing a CONFIGURATION_ID map to one configuration built from the first of them. The
	 * result is the values of a HashMap, so its order does not follow the query's ORDER BY.
	 */
	private Collection<SpeciesConfiguration> transformToSpeciesConfigurations(
			Cursor resultSet) {
		HashMap<Integer, SpeciesConfiguration> idToConfigurationMap = new HashMap<Integer, SpeciesConfiguration>();
		HashMap<Integer, LinkedHashMap<String, SpeciesInformation>> idToSpeciesMap = new HashMap<Integer, LinkedHashMap<String, SpeciesInformation>>();
		SpeciesInformation info = null;
		while (resultSet.moveToNext()) {
			Integer configurationId = resultSet.getInt(resultSet
					.getColumnIndexOrThrow("CONFIGURATION_ID"));
			SpeciesConfiguration configuration = idToConfigurationMap
					.get(configurationId);
			if (configuration == null) {
				configuration = getSpeciesConfiguration(resultSet);
				idToConfigurationMap.put(configurationId, configuration);
			}

			info = transformToSpeciesInformation(resultSet, info);
			LinkedHashMap<String, SpeciesInformation> uidToInformationMap = idToSpeciesMap
					.get(configurationId);
			if (uidToInformationMap == null) {
				LinkedHashMap<String, SpeciesInformation> newUidToInformationMap = new LinkedHashMap<String, SpeciesInformation>();
				idToSpeciesMap.put(configurationId, newUidToInformationMap);
			}
		}
		return idToConfigurationMap.values();
	}

	/**
	 * Compares the version as its Double.toString text against the VERSION column and reports
	 * whether the count exceeds zero.
	 */
	private boolean existsConfiguration(SQLiteDatabase dbConnection,
			String uid, String locale, double version) {
		boolean exists = false;
		Cursor result = null;
		try {
			result = dbConnection.rawQuery(EXISTS_CONFIGURATION, new String[] {
					uid, locale, Double.toString(version) });
			if (result.moveToFirst()) {
				exists = result.getInt(0) > 0;
			}
		} finally {
			closeCursor(result);
		}
		return exists;
	}

	/**
	 * True as soon as CONFIGURATION holds at least one row; the constructor relies on this to seed
	 * an empty database only once.
	 */
	private boolean hasConfigurations() {
		boolean hasConfigurations = false;
		Cursor result = null;
		try {
			SQLiteDatabase dbConnection = database.getReadableDatabase();
			result = dbConnection.rawQuery(EXISTS_ANY_CONFIGURATION, null);
			if (result.moveToFirst()) {
				hasConfigurations = result.getInt(0) > 0;
			}
		} finally {
			closeCursor(result);
		}
		return hasConfigurations;
	}
}
