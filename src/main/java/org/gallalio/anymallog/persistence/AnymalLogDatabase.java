/*
 * Keeps one SQLiteOpenHelper in a static field shared by every instance, and builds the schema
 * from concatenated SQL fragments. The first constructor to find that field null creates the
 * helper and, while still holding the lock on TAG, opens the database for writing. The helper's
 * onCreate, onUpgrade or onOpen callbacks set a flag saying whether TAXON_TREE must be filled; if
 * so, rows are streamed from a gzip-compressed asset into that table inside one transaction.
 * shutdown closes the shared helper and clears the field, so the next constructor opens it again
 * and repeats the check.
 */
package org.gallalio.anymallog.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.util.Log;

import de.soltevo.interfaces.ProgressListener;
import de.soltevo.util.FileUtil;
import de.soltevo.util.MathUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.gallalio.anymallog.R;

/**
 * Base class which initializes and holds the connection to the database.
 */
public class AnymalLogDatabase {

	/**
	 * Besides tagging log messages, this string is the monitor for the constructor and shutdown,
	 * so both lock the same object across all instances.
	 */
	private static final String TAG = AnymalLogDatabase.class.getName();
	protected static final String DATABASE_NAME = "ANYMALLOG";
	private static final int DATABASE_VERSION = 9;

	/**
	 * The DROP fragments end in a space so a table or index name can be appended directly.
	 */
	private static final String DROP = "DROP TABLE IF EXISTS ";
	private static final String DROP_INDEX = "DROP INDEX IF EXISTS ";
	private static final String DROP_CONSTRAINT = "DROP CONSTRAINT IF EXISTS ";
	private static final String CREATE = "CREATE TABLE IF NOT EXISTS ";
	/**
	 * Each column-type fragment here ends with ", " so it closes its column and the next name can
	 * follow straight after. The create strings rely on that trailing comma of the last column
	 * before their UNIQUE clause.
	 */
	private static final String TYPE_TEXT = " TEXT NOT NULL, ";
	private static final String TYPE_TEXT_OPTIONAL = " TEXT, ";
	private static final String TYPE_BOOLEAN_DEFAULT_FALSE = " BOOLEAN NOT NULL DEFAULT 0, ";
	private static final String TYPE_BOOLEAN_DEFAULT_TRUE = " BOOLEAN NOT NULL DEFAULT 1, ";
	private static final String TYPE_DOUBLE = " DOUBLE NOT NULL, ";
	/**
	 * The DEFAULT 0 fragments carry no trailing comma, so every create string using them appends
	 * ", " itself, and the ALTER statements can close them with ";".
	 */
	private static final String TYPE_DOUBLE_DEFAULT_ZERO = " DOUBLE NOT NULL DEFAULT 0";
	private static final String TYPE_INT = " INTEGER NOT NULL, ";
	private static final String TYPE_LONG_NOT_NULL = " LONG NOT NULL, ";
	private static final String TYPE_LONG_DEFAULT_ZERO = " LONG NOT NULL DEFAULT 0";
	/**
	 * A plain INTEGER PRIMARY KEY aliases the rowid. AUTOINCREMENT additionally stops SQLite from
	 * handing out the id of a deleted last row again; ROW_PK_NOINC, used by LOGFORMS and
	 * LOGFORMFIELDS, lacks that guarantee.
	 */
	private static final String ROW_PK = " INTEGER PRIMARY KEY AUTOINCREMENT, ";
	private static final String ROW_PK_NOINC = " INTEGER PRIMARY KEY, ";

	/**
	 * Equals the Android "_id" name from BaseColumns, which differs from the ID column that every
	 * create statement here declares as primary key.
	 */
	public static final String COLUMN_GENERIC_ID = BaseColumns._ID;

	// SIGHTINGS table
	protected static final String SIGHTINGS_TABLE = "SIGHTINGS";
	/**
	 * The _SELECT prefixes qualify a column with its table, e.g. SIGHTINGS_TABLE_SELECT +
	 * COLUMN_ROWID gives "SIGHTINGS.ID". This is needed when joined tables share names such as ID
	 * or LOCALE.
	 */
	protected static final String SIGHTINGS_TABLE_SELECT = SIGHTINGS_TABLE + ".";

	protected static final String COLUMN_SPECIES = "SPECIES";
	protected static final String COLUMN_SIGHTINGTIME = "SIGHTINGTIME";
	protected static final String COLUMN_LATITUDE = "LATITUDE";
	protected static final String COLUMN_LONGITUDE = "LONGITUDE";
	protected static final String COLUMN_ACCURACY = "ACCURACY";
	protected static final String COLUMN_NUMBER = "NUMBER";
	protected static final String COLUMN_CERTAINTY = "CERTAINTY";
	protected static final String COLUMN_TRANSMITTED = "TRANSMITTED";
	protected static final String COLUMN_UPDATED = "UPDATED";
	protected static final String COLUMN_PICTURE = "PICTURE";
	protected static final String COLUMN_SOUND = "SOUND";

	// CONFIGURATION table
	protected static final String CONFIGURATION_TABLE = "CONFIGURATION";

	/**
	 * Primary key column name in every table created here.
	 */
	protected static final String COLUMN_ROWID = "ID";
	protected static final String COLUMN_CONFIGURATION_UID = "CONFIGURATION_UID";
	protected static final String COLUMN_CONFIGURATION_NAME = "CONFIGURATION_NAME";
	public static final String COLUMN_LOCALE = "LOCALE";
	protected static final String COLUMN_VERSION = "VERSION";
	protected static final String COLUMN_DATASOURCE = "DATASOURCE";
	protected static final String COLUMN_ISLOCATIONCONFIGURATION = "ISLOCATIONCONFIGURATION";
	protected static final String COLUMN_RATING = "RATING";

	// SPECIES table
	protected static final String SPECIES_TABLE = "SPECIES";
	protected static final String SPECIES_TABLE_SELECT = SPECIES_TABLE + ".";

	protected static final String COLUMN_SPECIESNAME_UID = "SPECIESNAME_UID";
	protected static final String COLUMN_PICTUREPATH = "PICTUREPATH";
	protected static final String COLUMN_AUTHOR = "AUTHOR";
	protected static final String COLUMN_AUTHORLINK = "AUTHORLINK";
	protected static final String COLUMN_LICENSE = "LICENSE";
	protected static final String COLUMN_LICENSELINK = "LICENSELINK";
	protected static final String COLUMN_PICTURESOURCE = "PICTURESOURCE";
	protected static final String COLUMN_LASTSIGHTINGTIME = "LASTSIGHTINGTIME";
	protected static final String COLUMN_FAVORITE = "FAVORITE";
	protected static final String COLUMN_NUID = "NUID";

	// SPECIES_LOCALE table
	protected static final String SPECIES_LOCALE_TABLE = "SPECIES_LOCALE";
	protected static final String SPECIES_LOCALE_TABLE_SELECT = SPECIES_LOCALE_TABLE + ".";

	protected static final String COLUMN_SPECIES_ID = "SPECIES_ID";
	/**
	 * NAME is also the name column of CONFIGURATION and LOGFORMS, not only of SPECIES_LOCALE.
	 */
	public static final String COLUMN_NAME = "NAME";
	public static final String COLUMN_IS_SPECIES_DISPLAYED = "IS_DISPLAYED";
	protected static final String COLUMN_ALTERNATIVE_NAME = "ALTNAME";
	public static final String COLUMN_CUSTOM_NAME = "CUSTOMNAME";
	protected static final String COLUMN_WIKIPEDIALINK = "WIKIPEDIALINK";

	// CONFIGURATION_TO_SPECIES table FOR SPECIES INCLUDED IN CONFIGURATION
	protected static final String CONFIGURATION_TO_SPECIES_TABLE = "CONFIGURATION_TO_SPECIES";

	protected static final String COLUMN_CONFIGURATION_ID = "CONFIGURATION_ID";

	// GPSPOSITION table FOR SPECIES POSITIONS IN CONFIGURATIONS
	protected static final String GPSPOSITION_TABLE = "GPSPOSITION";
	protected static final String GPSPOSITION_TABLE_SELECT = GPSPOSITION_TABLE + ".";

	// TAXON_CLASS table
	protected static final String TAXON_CLASS_TABLE = "TAXON_CLASS";

	// TAXON table
	protected static final String TAXON_TABLE = "TAXON";

	protected static final String COLUMN_TAXON_CLASS_ID = "TAXON_CLASS_ID";
	protected static final String COLUMN_TAXON_ID = "TAXON_ID";
	protected static final String COLUMN_TAXON_LEVEL = "LEVEL";
	protected static final String COLUMN_TAXON_UID = "TAXON_UID";

	// TAXON_TO_SPECIES table
	protected static final String TAXON_TO_SPECIES_TABLE = "TAXON_TO_SPECIES";
	protected static final String TAXON_TO_SPECIES_TABLE_SELECT = TAXON_TO_SPECIES_TABLE + ".";

	// TAXON_LOCALE table
	protected static final String TAXON_LOCALE_TABLE = "TAXON_LOCALE";

	protected static final String COLUMN_TAXON_NAME = "TAXON_NAME";
	protected static final String COLUMN_TAXON_NUID = "TAXON_NUID";

	// TAXON_TREE table
	protected static final String TAXON_TREE_TABLE = "TAXON_TREE";

	/**
	 * Private because only TAXON_TREE and the taxon import use these columns.
	 */
	private static final String COLUMN_LATNAME = "LATNAME";
	private static final String COLUMN_RANK = "RANK";

	// LOCAL_PICTURES table
	protected static final String LOCAL_PICTURES_TABLE = "LOCAL_PICTURES";

	protected static final String COLUMN_FILENAME = "FILENAME";
	protected static final String COLUMN_HASH = "HASH";
	protected static final String COLUMN_LAST_CHECK = "LAST_CHECK";

	// LOGFORMS table
	protected static final String LOGFORMS_TABLE = "LOGFORMS";
	protected static final String COLUMN_ENABLED = "ENABLED";

	// LOGFORMFIELDS table
	protected static final String LOGFORMFIELDS_TABLE = "LOGFORMFIELDS";

	protected static final String COLUMN_LOGFORM_ID = "LOGFORM_ID";
	protected static final String COLUMN_LABEL = "LABEL";
	protected static final String COLUMN_TYPE = "TYPE";
	protected static final String COLUMN_REQUIRED = "REQUIRED";
	protected static final String COLUMN_ITEMS = "ITEMS";
	protected static final String COLUMN_DEFAULT = "DEFAULT_VALUE";
	protected static final String COLUMN_ORDER = "ORDER_ID";

	// SIGHTING_TO_LOGFORM table
	protected static final String SIGHTING_TO_LOGFORM_TABLE = "SIGHTING_TO_LOGFORM";
	protected static final String SIGHTING_TO_LOGFORM_TABLE_SELECT = SIGHTING_TO_LOGFORM_TABLE + ".";

	protected static final String COLUMN_SIGHTING_ID = "SIGHTING_ID";
	protected static final String COLUMN_LOGFORMFIELD_ID = "LOGFORMFIELD_ID";
	protected static final String COLUMN_VALUE = "VALUE";

	/**
	 * Filled only by insertTaxonTree. Because the unique pair includes the autoincrement primary
	 * key, two rows with the same NUID are both accepted.
	 */
	private static final String DATABASE_CREATE_TABLE_TAXON_TREE = CREATE + TAXON_TREE_TABLE + " (" + COLUMN_ROWID
			+ ROW_PK + COLUMN_NUID + TYPE_TEXT + COLUMN_LATNAME + TYPE_TEXT + COLUMN_RANK + TYPE_TEXT
			+ "UNIQUE(ID,NUID));";

	/**
	 * TAXON_NUID is nullable TEXT pointing at TAXON_TREE(NUID). A row is unique per taxon, name
	 * and locale, so one taxon may carry several names in the same locale.
	 */
	private static final String DATABASE_CREATE_TABLE_TAXON_LOCALE = CREATE + TAXON_LOCALE_TABLE + " (" + COLUMN_ROWID
			+ ROW_PK + COLUMN_TAXON_NUID + " TEXT CONSTRAINT TAXON_NUID_FK REFERENCES "
			+ TAXON_TREE_TABLE + "(NUID), " + COLUMN_TAXON_NAME + TYPE_TEXT + COLUMN_LOCALE + TYPE_TEXT
			+ "UNIQUE(TAXON_NUID, TAXON_NAME, LOCALE));";

	/**
	 * FILENAME is unique, so there is one row per picture file; LAST_CHECK starts at 0 for new
	 * rows.
	 */
	private static final String DATABASE_CREATE_TABLE_LOCAL_PICTURES = CREATE + LOCAL_PICTURES_TABLE + " ("
			+ COLUMN_ROWID + ROW_PK + COLUMN_FILENAME + TYPE_TEXT + COLUMN_HASH + TYPE_TEXT + COLUMN_LAST_CHECK
			+ TYPE_LONG_DEFAULT_ZERO + ", UNIQUE(" + COLUMN_FILENAME + "));";

	/**
	 * The UNIQUE clause on SIGHTINGTIME rejects a second sighting with the same time value, so the
	 * time acts as a natural key. PICTURE and SOUND are the only nullable columns.
	 */
	private static final String DATABASE_CREATE_TABLE_SIGHTINGS = CREATE + SIGHTINGS_TABLE + " (" + COLUMN_ROWID
			+ ROW_PK + COLUMN_SPECIES + TYPE_TEXT + COLUMN_SIGHTINGTIME + TYPE_LONG_NOT_NULL + COLUMN_LATITUDE
			+ TYPE_DOUBLE + COLUMN_LONGITUDE + TYPE_DOUBLE + COLUMN_ACCURACY + TYPE_DOUBLE + COLUMN_NUMBER + TYPE_INT
			+ COLUMN_CERTAINTY + TYPE_TEXT + COLUMN_TRANSMITTED + TYPE_BOOLEAN_DEFAULT_FALSE + COLUMN_UPDATED
			+ TYPE_BOOLEAN_DEFAULT_FALSE + COLUMN_PICTURE + TYPE_TEXT_OPTIONAL + COLUMN_SOUND + TYPE_TEXT_OPTIONAL
			+ " UNIQUE(" + COLUMN_SIGHTINGTIME + "));";

	/**
	 * The configuration's display name lives in NAME. One row exists per UID, locale and version,
	 * e.g. the same UID in two locales gives two rows. Latitude, longitude and rating default to
	 * 0.
	 */
	private static final String DATABASE_CREATE_TABLE_CONFIGURATIONS = CREATE + CONFIGURATION_TABLE + " (" + COLUMN_ROWID
			+ ROW_PK + COLUMN_CONFIGURATION_UID + TYPE_TEXT + COLUMN_NAME + TYPE_TEXT + COLUMN_LOCALE
			+ TYPE_TEXT + COLUMN_VERSION + TYPE_DOUBLE + COLUMN_DATASOURCE + TYPE_TEXT_OPTIONAL + COLUMN_LATITUDE
			+ TYPE_DOUBLE_DEFAULT_ZERO + ", " + COLUMN_LONGITUDE + TYPE_DOUBLE_DEFAULT_ZERO + ", "
			+ COLUMN_ISLOCATIONCONFIGURATION + TYPE_BOOLEAN_DEFAULT_FALSE + COLUMN_RATING + TYPE_DOUBLE_DEFAULT_ZERO
			+ ", UNIQUE(" + COLUMN_CONFIGURATION_UID + ", " + COLUMN_LOCALE + ", " + COLUMN_VERSION + "));";

	/**
	 * SPECIESNAME_UID is unique, and LASTSIGHTINGTIME and FAVORITE default to 0. FAVORITE and NUID
	 * match the columns the upgrade adds to older SPECIES tables.
	 */
	private static final String DATABASE_CREATE_TABLE_SPECIES = CREATE + SPECIES_TABLE + " (" + COLUMN_ROWID + ROW_PK
			+ COLUMN_SPECIESNAME_UID + TYPE_TEXT + COLUMN_PICTUREPATH + TYPE_TEXT_OPTIONAL + COLUMN_AUTHOR
			+ TYPE_TEXT_OPTIONAL + COLUMN_AUTHORLINK + TYPE_TEXT_OPTIONAL + COLUMN_LICENSE + TYPE_TEXT_OPTIONAL
			+ COLUMN_LICENSELINK + TYPE_TEXT_OPTIONAL + COLUMN_PICTURESOURCE + TYPE_TEXT_OPTIONAL
			+ COLUMN_LASTSIGHTINGTIME + TYPE_LONG_DEFAULT_ZERO + ", " + COLUMN_FAVORITE + TYPE_LONG_DEFAULT_ZERO + ", "
			+ COLUMN_NUID + TYPE_TEXT_OPTIONAL + " UNIQUE( " + COLUMN_SPECIESNAME_UID + "));";

	/**
	 * At most one localized row exists per species and locale. New rows are displayed unless
	 * IS_DISPLAYED is stored as 0.
	 */
	private static final String DATABASE_CREATE_TABLE_SPECIES_LOCALE = CREATE + SPECIES_LOCALE_TABLE + " (" + COLUMN_ROWID
			+ ROW_PK + COLUMN_SPECIES_ID + " INTEGER CONSTRAINT SPECIES_ID_FK REFERENCES " + SPECIES_TABLE + "(ID), "
			+ COLUMN_NAME + TYPE_TEXT + COLUMN_ALTERNATIVE_NAME + TYPE_TEXT + COLUMN_CUSTOM_NAME + TYPE_TEXT_OPTIONAL
			+ COLUMN_WIKIPEDIALINK + TYPE_TEXT_OPTIONAL + COLUMN_LOCALE + TYPE_TEXT + COLUMN_IS_SPECIES_DISPLAYED
			+ TYPE_BOOLEAN_DEFAULT_TRUE + "UNIQUE(" + COLUMN_SPECIES_ID + ", " + COLUMN_LOCALE + "));";

	/**
	 * Links configurations to species; the UNIQUE pair stops the same species from being listed
	 * twice in one configuration.
	 */
	private static final String DATABASE_CREATE_TABLE_CONFIGURATION_TO_SPECIES = CREATE + CONFIGURATION_TO_SPECIES_TABLE
			+ " (" + COLUMN_ROWID + ROW_PK + COLUMN_CONFIGURATION_ID + " INTEGER CONSTRAINT CONFIGURATION_ID_FK REFERENCES "
			+ CONFIGURATION_TABLE + "(ID), " + COLUMN_SPECIES_ID + " INTEGER CONSTRAINT SPECIES_ID_FK REFERENCES " + SPECIES_TABLE
			+ "(ID), UNIQUE(" + COLUMN_CONFIGURATION_ID + ", " + COLUMN_SPECIES_ID + "));";

	/**
	 * A species may have many positions, but each exact latitude/longitude pair only once.
	 */
	private static final String DATABASE_CREATE_TABLE_GPSPOSITION = CREATE + GPSPOSITION_TABLE + " (" + COLUMN_ROWID + ROW_PK
			+ COLUMN_SPECIES_ID + " INTEGER NOT NULL CONSTRAINT SPECIES_ID_FK REFERENCES " + SPECIES_TABLE + " (ID),  " + COLUMN_LATITUDE
			+ TYPE_DOUBLE + COLUMN_LONGITUDE + TYPE_DOUBLE + "UNIQUE(SPECIES_ID, LATITUDE, LONGITUDE));";

	/**
	 * Forms are enabled unless ENABLED is stored as 0. VERSION is an integer here, while
	 * CONFIGURATION stores its VERSION as a double.
	 */
	private static final String DATABASE_CREATE_TABLE_LOGFORMS = CREATE + LOGFORMS_TABLE + " (" + COLUMN_ROWID + ROW_PK_NOINC
			+ COLUMN_NAME + TYPE_TEXT + COLUMN_LOCALE + TYPE_TEXT + COLUMN_VERSION + TYPE_INT + COLUMN_ENABLED
			+ TYPE_BOOLEAN_DEFAULT_TRUE + " UNIQUE(ID, NAME, LOCALE));";

	/**
	 * Each field belongs to a form through LOGFORM_ID, and ORDER_ID holds its position. ITEMS and
	 * DEFAULT_VALUE are optional, and REQUIRED defaults to true.
	 */
	private static final String DATABASE_CREATE_TABLE_LOGFORMFIELDS = CREATE + LOGFORMFIELDS_TABLE + " (" + COLUMN_ROWID
			+ ROW_PK_NOINC + COLUMN_LOGFORM_ID + " LONG CONSTRAINT LOGFORM_ID_FK REFERENCES " + LOGFORMS_TABLE
			+ "(ID), " + COLUMN_LABEL + TYPE_TEXT + COLUMN_TYPE + TYPE_TEXT + COLUMN_LOCALE + TYPE_TEXT + COLUMN_REQUIRED
			+ TYPE_BOOLEAN_DEFAULT_TRUE + COLUMN_ITEMS + TYPE_TEXT_OPTIONAL + COLUMN_DEFAULT + TYPE_TEXT_OPTIONAL
			+ COLUMN_ORDER + TYPE_INT + " UNIQUE(ID," + COLUMN_LOGFORM_ID + ", LOCALE));";

	/**
	 * Holds one VALUE per sighting, form and field, with the form VERSION stored alongside.
	 */
	private static final String DATABASE_CREATE_TABLE_SIGHTING_TO_LOGFORM = CREATE + SIGHTING_TO_LOGFORM_TABLE + " (" + COLUMN_ROWID + ROW_PK
			+ COLUMN_SIGHTING_ID + " INTEGER CONSTRAINT SIGHTING_ID_FK REFERENCES " + SIGHTINGS_TABLE + "(ID), " + COLUMN_LOGFORM_ID
			+ " LONG CONSTRAINT LOGFORM_ID_FK REFERENCES " + LOGFORMS_TABLE + "(ID), " + COLUMN_LOGFORMFIELD_ID
			+ " INTEGER CONSTRAINT LOGFORMFIELD_ID_FK REFERENCES " + LOGFORMFIELDS_TABLE + "(ID), " + COLUMN_VERSION + TYPE_LONG_NOT_NULL
			+ COLUMN_VALUE + TYPE_TEXT + " UNIQUE(" + COLUMN_SIGHTING_ID + "," + COLUMN_LOGFORM_ID + ", " + COLUMN_LOGFORMFIELD_ID
			+ "));";

	/**
	 * Index names are "INDEX_" plus the upper-cased table name. Locale.ENGLISH keeps that casing
	 * independent of the device locale, so the DROP INDEX statements in onUpgrade produce the same
	 * names.
	 */
	private static final String CREATE_SPECIES_INDEX = "CREATE INDEX IF NOT EXISTS INDEX_" + SPECIES_TABLE.toUpperCase(Locale.ENGLISH)
			+ " ON " + SPECIES_TABLE + " (" + COLUMN_ROWID + ", " + COLUMN_SPECIESNAME_UID + ", " + COLUMN_PICTUREPATH + ", "
			+ COLUMN_AUTHOR + ", " + COLUMN_AUTHORLINK + ", " + COLUMN_LICENSE + ", " + COLUMN_LICENSELINK + ", " + COLUMN_PICTURESOURCE
			+ ", " + COLUMN_LASTSIGHTINGTIME + ")";

	private static final String CREATE_SPECIESLOCALE_INDEX = "CREATE INDEX IF NOT EXISTS INDEX_"
			+ SPECIES_LOCALE_TABLE.toUpperCase(Locale.ENGLISH) + " ON " + SPECIES_LOCALE_TABLE + " (" + COLUMN_ROWID + ", "
			+ COLUMN_NAME + ", " + COLUMN_ALTERNATIVE_NAME + ", " + COLUMN_CUSTOM_NAME + ", " + COLUMN_IS_SPECIES_DISPLAYED + ", "
			+ COLUMN_WIKIPEDIALINK + ", " + COLUMN_LOCALE + ")";

	private static final String CREATE_GPSPOSITION_INDEX = "CREATE INDEX IF NOT EXISTS INDEX_"
			+ GPSPOSITION_TABLE.toUpperCase(Locale.ENGLISH) + " ON " + GPSPOSITION_TABLE + " (" + COLUMN_ROWID + ", "
			+ COLUMN_LONGITUDE + ", " + COLUMN_LATITUDE + ")";

	private static final String CREATE_TAXON_INDEX = "CREATE INDEX IF NOT EXISTS INDEX_" + TAXON_TABLE.toUpperCase(Locale.ENGLISH)
			+ " ON " + TAXON_TABLE + " (" + COLUMN_ROWID + ", " + COLUMN_TAXON_UID + ")";

	private static final String CREATE_CONFIGURATION_INDEX = "CREATE INDEX IF NOT EXISTS INDEX_" + CONFIGURATION_TABLE.toUpperCase(Locale.ENGLISH)
			+ " ON " + CONFIGURATION_TABLE + " (" + COLUMN_ROWID + ", " + COLUMN_CONFIGURATION_UID + ", " + COLUMN_LOCALE + ")";

	private static final String CREATE_CONFIGURATION_TO_SPECIES_INDEX = "CREATE INDEX IF NOT EXISTS INDEX_"
			+ CONFIGURATION_TO_SPECIES_TABLE.toUpperCase(Locale.ENGLISH) + " ON " + CONFIGURATION_TO_SPECIES_TABLE + " ("
			+ COLUMN_CONFIGURATION_ID + ", " + COLUMN_SPECIES_ID + ")";

	/**
	 * SQLite only accepts ADD of a NOT NULL column when a non-null default is given. That is why
	 * ACCURACY, FAVORITE, RATING and LAST_CHECK use the DEFAULT 0 fragments, while the text
	 * columns are added nullable.
	 */
	private static final String TABLE_SIGHTINGS_ADD_ACCURACY = "ALTER TABLE " + SIGHTINGS_TABLE + " ADD " + COLUMN_ACCURACY
			+ TYPE_DOUBLE_DEFAULT_ZERO + ";";
	private static final String TABLE_SIGHTINGS_ADD_PICTURE = "ALTER TABLE " + SIGHTINGS_TABLE + " ADD " + COLUMN_PICTURE
			+ " TEXT;";
	private static final String TABLE_SIGHTINGS_ADD_SOUND = "ALTER TABLE " + SIGHTINGS_TABLE + " ADD " + COLUMN_SOUND
			+ " TEXT;";

	private static final String TABLE_SPECIES_ADD_FAVORITE = "ALTER TABLE " + SPECIES_TABLE + " ADD " + COLUMN_FAVORITE
			+ TYPE_LONG_DEFAULT_ZERO + ";";
	private static final String TABLE_SPECIES_ADD_NUID = "ALTER TABLE " + SPECIES_TABLE + " ADD " + COLUMN_NUID
			+ " TEXT;";

	private static final String TABLE_TAXON_LOCALE_ADD_NUID = "ALTER TABLE " + TAXON_LOCALE_TABLE + " ADD " + COLUMN_TAXON_NUID
			+ " TEXT;";

	private static final String TABLE_CONFIGURATION_ADD_RATING = "ALTER TABLE " + CONFIGURATION_TABLE + " ADD " + COLUMN_RATING
			+ TYPE_DOUBLE_DEFAULT_ZERO + ";";

	private static final String TABLE_PICTURES_ADD_HASH = "ALTER TABLE " + LOCAL_PICTURES_TABLE + " ADD " + COLUMN_HASH
			+ " TEXT;";
	private static final String TABLE_PICTURES_ADD_LAST_CHECK = "ALTER TABLE " + LOCAL_PICTURES_TABLE + " ADD " + COLUMN_LAST_CHECK
			+ TYPE_LONG_DEFAULT_ZERO + ";";

	/**
	 * Expected number of taxon rows, used only as the denominator of the import progress
	 * percentage.
	 */
	static final int TotalTaxons = 156651;

	/**
	 * Needed to open the taxon asset and to build the helper.
	 */
	protected Context context = null;

	/**
	 * Shared by every instance and guarded by the lock on TAG. It is null before the first
	 * constructor and again after shutdown.
	 */
	static protected AnymalLogDatabaseWrapper database = null;

	/**
	 * These helpers accept null, so finally blocks can call them even when the resource was never
	 * obtained.
	 */
	protected void endTransaction(SQLiteDatabase database) {
		if (database != null) {
			database.endTransaction();
		}
	}

	protected void closeCursor(Cursor curser) {
		if (curser != null) {
			curser.close();
		}
	}

	protected void closeStatement(SQLiteStatement statement) {
		if (statement != null) {
			statement.close();
		}
	}

	/**
	 * Same as the two-argument constructor, without progress reporting.
	 */
	public AnymalLogDatabase(Context context) {
		this(context, null);
	}

	/**
	 * Only the call that finds the shared helper null runs the taxon import, and it does so while
	 * holding the lock. A concurrent constructor therefore waits until the import ends, and
	 * listeners passed to later calls receive nothing.
	 */
	public AnymalLogDatabase(Context context, ProgressListener progressListener) {
		this.context = context;

		synchronized (AnymalLogDatabase.TAG) {
			if (database == null) {
				database = new AnymalLogDatabaseWrapper(this.context);
				insertTaxonTree(progressListener);
			}
		}
	}

	private void insertTaxonTree(ProgressListener progressListener) {
		SQLiteDatabase sqLiteDatabase;
		DatabaseUtils.InsertHelper insertHelper = null;
		BufferedReader bufferedReader = null;
		int totalRowsInserted = 0;
		int nuidColumnIndex;
		int latnameColumnIndex;
		int rankColumnIndex;
		boolean success = false;
		int progress;
		int lastProgress = 0;

		try {
			// Opening here fires the helper's onCreate, onUpgrade or onOpen, which set the flag
			// read on the next line, so this call must come first.
			sqLiteDatabase = database.getWritableDatabase();

			if (database.populateTaxonTree()) {
				if (progressListener != null) {
					progressListener.postProgress(R.string.progressInstallTaxon, 0);
				}

				// The asset is decompressed as a gzip stream and read line by line in the platform
				// default charset.
				bufferedReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open(
						"HIGHERTAXA.zip"))));
				String currentLine;
				String[] splitLine;

				// InsertHelper reuses one prepared insert for all rows; the column indexes are
				// looked up once before the loop.
				insertHelper = new DatabaseUtils.InsertHelper(sqLiteDatabase, AnymalLogDatabase.TAXON_TREE_TABLE);
				nuidColumnIndex = insertHelper.getColumnIndex(AnymalLogDatabase.COLUMN_NUID);
				latnameColumnIndex = insertHelper.getColumnIndex(AnymalLogDatabase.COLUMN_LATNAME);
				rankColumnIndex = insertHelper.getColumnIndex(AnymalLogDatabase.COLUMN_RANK);

				try {
					sqLiteDatabase.beginTransaction();

					while ((currentLine = bufferedReader.readLine()) != null) {
						// split drops trailing empty fields, so "n1,Felidae," yields two parts and
						// is skipped like any line without exactly three. "n1,Felidae,family"
						// binds NUID, LATNAME and RANK in that order.
						splitLine = currentLine.split(",");

						if (splitLine.length == 3) {
							insertHelper.prepareForInsert();
							insertHelper.bind(nuidColumnIndex, splitLine[0]);
							insertHelper.bind(latnameColumnIndex, splitLine[1]);
							insertHelper.bind(rankColumnIndex, splitLine[2]);
							insertHelper.execute();
							totalRowsInserted++;
						} else {
							Log.e(AnymalLogDatabase.TAG, "Invalid line found: " + currentLine);
						}

						// Progress is posted only when the integer percentage changes, so the
						// listener sees one call per distinct value instead of one per line.
						// Skipped lines do not advance the count.
						if (progressListener != null) {
							progress = MathUtil.getProgressPercentage(TotalTaxons, totalRowsInserted);
							if (progress != lastProgress) {
								lastProgress = progress;
								progressListener.postProgress(progress);
							}
						}
					}

					Log.i(AnymalLogDatabase.TAG, totalRowsInserted + " taxons inserted into local database.");

					// success is set only after the last line, so an exception mid-import leaves
					// it false and endTransaction rolls back every row inserted so far. The table
					// then stays empty, and the next open sets the flag again.
					success = true;
				} finally {
					if (success) {
						sqLiteDatabase.setTransactionSuccessful();
					}
					sqLiteDatabase.endTransaction();
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so the constructor returns with the helper in place
			// even if the import failed.
			Log.e(AnymalLogDatabase.TAG, "Failed to insert taxon tree: " + e);
		} finally {
			FileUtil.close(bufferedReader);
			if (insertHelper != null) {
				insertHelper.close();
			}

			// postComplete is sent even when no import ran, so a listener always receives a
			// completion.
			if (progressListener != null) {
				progressListener.postComplete(R.string.progressInstallTaxon);
			}
		}
	}

	/**
	 * Closes the helper shared by all instances, not just this one. A later constructor creates a
	 * new helper and runs the taxon check again.
	 */
	public void shutdown() {
		// Try to clean up as much as can before shutting down
		try {
			synchronized (AnymalLogDatabase.TAG) {
				if (database != null) {
					database.close();
					database = null;
				}
			}
		} catch (Exception exception) {
			Log.w(AnymalLogDatabase.TAG, "Error shutting down persistence service: " + exception);
		}
	}

	/**
	 * Opens the ANYMALLOG database at DATABASE_VERSION and records whether the taxon table needs
	 * filling.
	 */
	protected static class AnymalLogDatabaseWrapper extends SQLiteOpenHelper {

		/**
		 * This is set inside onCreate, onUpgrade or onOpen (when the taxon tree is empty), and it
		 * is never reset to false.
		 */
		private boolean populateTaxonTree = false;

		protected AnymalLogDatabaseWrapper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public boolean populateTaxonTree() {
			return this.populateTaxonTree;
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			// SELECT EXISTS yields 1 if TAXON_TREE has any row and 0 if it is empty, so an empty
			// table, e.g. after a rolled-back import, sets the flag. onOpen runs after onCreate or
			// onUpgrade, so after those the flag is already true.
			if (DatabaseUtils.longForQuery(db, "SELECT EXISTS(SELECT 1 FROM " + TAXON_TREE_TABLE + ")", null) == 0) {
				populateTaxonTree = true;
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A new database always starts with an empty TAXON_TREE, so the import is requested
			// before the tables exist.
			populateTaxonTree = true;
			// Each referenced table is created before the tables that point at it.
			db.execSQL(DATABASE_CREATE_TABLE_SIGHTINGS);
			db.execSQL(DATABASE_CREATE_TABLE_CONFIGURATIONS);
			db.execSQL(DATABASE_CREATE_TABLE_SPECIES);
			db.execSQL(DATABASE_CREATE_TABLE_SPECIES_LOCALE);
			db.execSQL(DATABASE_CREATE_TABLE_CONFIGURATION_TO_SPECIES);
			db.execSQL(DATABASE_CREATE_TABLE_GPSPOSITION);
			db.execSQL(DATABASE_CREATE_TABLE_TAXON_TREE);
			db.execSQL(DATABASE_CREATE_TABLE_TAXON_LOCALE);
			db.execSQL(DATABASE_CREATE_TABLE_LOCAL_PICTURES);
			db.execSQL(DATABASE_CREATE_TABLE_LOGFORMS);
			db.execSQL(DATABASE_CREATE_TABLE_LOGFORMFIELDS);
			db.execSQL(DATABASE_CREATE_TABLE_SIGHTING_TO_LOGFORM);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			if (oldVersion == 1 && newVersion == 2) {
				Log.i(AnymalLogDatabase.TAG, "Creating table indexes.");
				database.execSQL(CREATE_SPECIES_INDEX);
				database.execSQL(CREATE_SPECIESLOCALE_INDEX);
				database.execSQL(CREATE_GPSPOSITION_INDEX);
				database.execSQL(CREATE_TAXON_INDEX);
				database.execSQL(CREATE_CONFIGURATION_INDEX);
				database.execSQL(CREATE_CONFIGURATION_TO_SPECIES_INDEX);
			} else if (oldVersion == 2 && newVersion == 3) {
				database.execSQL(DROP_INDEX + "INDEX_" + SPECIES_TABLE.toUpperCase(Locale.ENGLISH));
				database.execSQL(DROP_INDEX + "INDEX_" + SPECIES_LOCALE_TABLE.toUpperCase(Locale.ENGLISH));
				database.execSQL(DROP_INDEX + "INDEX_" + GPSPOSITION_TABLE.toUpperCase(Locale.ENGLISH));
				database.execSQL(DROP_INDEX + "INDEX_" + TAXON_TABLE.toUpperCase(Locale.ENGLISH));
				database.execSQL(DROP_INDEX + "INDEX_" + CONFIGURATION_TABLE.toUpperCase(Locale.ENGLISH));
				database.execSQL(DROP_INDEX + "INDEX_" + CONFIGURATION_TO_SPECIES_TABLE.toUpperCase(Locale.ENGLISH));
			}

			// Steps from here on are cumulative. Upgrading from version 5 runs the blocks for
			// below 6, below 7 and below 9 in that order; upgrading from version 3 also creates
			// LOCAL_PICTURES and adds ACCURACY.
			if (oldVersion < 4) {
				// Created with its current layout, which already has HASH and LAST_CHECK.
				database.execSQL(DATABASE_CREATE_TABLE_LOCAL_PICTURES);
			}

			if (oldVersion < 5) {
				database.execSQL(TABLE_SIGHTINGS_ADD_ACCURACY);
			}

			if (oldVersion < 6) {
				database.execSQL(TABLE_SIGHTINGS_ADD_PICTURE);
				database.execSQL(TABLE_SIGHTINGS_ADD_SOUND);
			}

			if (oldVersion < 7) {
				database.execSQL(TABLE_SPECIES_ADD_FAVORITE);
				database.execSQL(TABLE_CONFIGURATION_ADD_RATING);
			}

			// Version 8 has no step of its own, so databases at version 7 or 8 get all their
			// remaining changes here. The new TAXON_TREE is empty, hence the flag.
			if (oldVersion < 9) {
				populateTaxonTree = true;

				database.execSQL(DATABASE_CREATE_TABLE_LOGFORMS);
				database.execSQL(DATABASE_CREATE_TABLE_LOGFORMFIELDS);
				database.execSQL(DATABASE_CREATE_TABLE_SIGHTING_TO_LOGFORM);

				database.execSQL(DATABASE_CREATE_TABLE_TAXON_TREE);

				// Existing species rows get NULL in the new NUID column.
				database.execSQL(TABLE_SPECIES_ADD_NUID);
				database.execSQL(TABLE_TAXON_LOCALE_ADD_NUID);
				// Below version 4, LOCAL_PICTURES was just created with HASH and LAST_CHECK, and
				// adding them again would fail with a duplicate column. So only older tables get
				// these ALTERs.
				if (oldVersion >= 4) {
					database.execSQL(TABLE_PICTURES_ADD_HASH);
					database.execSQL(TABLE_PICTURES_ADD_LAST_CHECK);
				}

				// The old taxon tables are dropped. Only TAXON_LOCALE is created again, empty and
				// in its current layout referencing TAXON_TREE.
				database.execSQL(DROP + TAXON_CLASS_TABLE);
				database.execSQL(DROP + TAXON_TABLE);
				database.execSQL(DROP + TAXON_LOCALE_TABLE);
				database.execSQL(DROP + TAXON_TO_SPECIES_TABLE);
				database.execSQL(DATABASE_CREATE_TABLE_TAXON_LOCALE);
			}
		}
	}
}
