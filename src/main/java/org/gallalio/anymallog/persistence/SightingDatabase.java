/*
 * Persists wildlife sightings and user-defined log forms in SQLite and rebuilds data objects from
 * query rows. Sightings live in SIGHTINGS. Each sighting's log-form answers live in
 * SIGHTING_TO_LOGFORM, keyed by the sighting's row ID. Form definitions live in LOGFORMS and
 * LOGFORMFIELDS, with locales stored upper-cased. Public methods take a connection from the
 * inherited database, run a query or a transaction, and pass cursors to private transform methods
 * that walk the rows and group consecutive rows sharing a form ID or species. Writes commit only
 * when every step reports success, otherwise endTransaction rolls them back.
 */
package org.gallalio.anymallog.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import de.soltevo.util.DateAndTimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.gallalio.anymallog.data.Certainty;
import org.gallalio.anymallog.data.GuiComponent;
import org.gallalio.anymallog.data.LogForm;
import org.gallalio.anymallog.data.LogFormDisplayInfo;
import org.gallalio.anymallog.data.LogFormFieldDisplayInfo;
import org.gallalio.anymallog.data.LogformInfo;
import org.gallalio.anymallog.data.Parameter;
import org.gallalio.anymallog.data.Sighting;
import org.gallalio.anymallog.data.SightingInformation;
import org.gallalio.anymallog.gui.data.CheckboxComponent;
import org.gallalio.anymallog.gui.data.CheckboxSetComponent;
import org.gallalio.anymallog.gui.data.DropDownComponent;
import org.gallalio.anymallog.gui.data.EditTextComponent;
import org.gallalio.anymallog.gui.data.NumberPickerComponent;

public class SightingDatabase extends AnymalLogDatabase
{
	/**
	 * Alias for the field's ID column. When LOGFORMS and LOGFORMFIELDS are joined, both have an ID
	 * column, so getColumnIndexOrThrow("ID") must keep resolving to the form while
	 * transformToGuiComponent reads the field under this name.
	 */
	private static final String COLUMN_FIELD_ID = "FIELD_ID";

	/**
	 * Yields one row per sighting and localized species name, so a species with three
	 * SPECIES_LOCALE rows gives three rows for each of its sightings.
	 * transformToSightingInformation(Cursor, HashMap) folds these rows back together by species
	 * UID.
	 */
	private static final String GET_SIGHTING_INFO = "SELECT SIGHTINGS.ID, SIGHTINGS.SPECIES, SIGHTINGS.SIGHTINGTIME, SIGHTINGS.LATITUDE, SIGHTINGS.LONGITUDE, SIGHTINGS.ACCURACY, SIGHTINGS.NUMBER, SIGHTINGS.CERTAINTY, SIGHTINGS.TRANSMITTED, SIGHTINGS.UPDATED, SIGHTINGS.PICTURE, SIGHTINGS.SOUND, SPECIES.PICTUREPATH, SPECIES_LOCALE.NAME, SPECIES_LOCALE.ALTNAME, SPECIES_LOCALE.WIKIPEDIALINK, SPECIES_LOCALE.LOCALE FROM SIGHTINGS "
													+ "LEFT OUTER JOIN SPECIES ON (SIGHTINGS.SPECIES = SPECIES.SPECIESNAME_UID) JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID)";

	/**
	 * The inner joins keep only sightings whose species has at least one localized row. DISTINCT
	 * collapses the per-locale duplicates to one ID per sighting, newest sighting time first.
	 */
	private static final String GET_SIGHTING_INFO_FOR_CURSOR = "SELECT DISTINCT SIGHTINGS.ID FROM SIGHTINGS "
																+ "JOIN SPECIES ON (SIGHTINGS.SPECIES = SPECIES.SPECIESNAME_UID) JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID) ORDER BY SIGHTINGS.SIGHTINGTIME DESC";

	/**
	 * Same columns as GET_SIGHTING_INFO, limited to one sighting ID. It still returns one row per
	 * locale of that sighting's species, and the language-aware transform picks among those rows.
	 */
	private static final String GET_SIGHTING_INFO_FOR_ID = "SELECT SIGHTINGS.ID, SIGHTINGS.SPECIES, SIGHTINGS.SIGHTINGTIME, SIGHTINGS.LATITUDE, SIGHTINGS.LONGITUDE, SIGHTINGS.ACCURACY, SIGHTINGS.NUMBER, SIGHTINGS.CERTAINTY, SIGHTINGS.TRANSMITTED, SIGHTINGS.UPDATED, SIGHTINGS.PICTURE, SIGHTINGS.SOUND, SPECIES.PICTUREPATH, SPECIES_LOCALE.NAME, SPECIES_LOCALE.ALTNAME, SPECIES_LOCALE.WIKIPEDIALINK, SPECIES_LOCALE.LOCALE FROM SIGHTINGS "
														+ "JOIN SPECIES ON (SIGHTINGS.SPECIES = SPECIES.SPECIESNAME_UID) JOIN SPECIES_LOCALE ON (SPECIES.ID = SPECIES_LOCALE.SPECIES_ID) WHERE SIGHTINGS.ID = ?";

	private static final String LOGFORMFIELDS_TABLE_SELECT = "LOGFORMFIELDS.";

	private static final String LOGFORMS_TABLE_SELECT = "LOGFORMS.";

	/**
	 * Column list shared by loadLogForms. Its unqualified result names (ID, NAME, LOCALE, VERSION,
	 * ENABLED) are the names transformToLogForm looks up.
	 */
	private static final String LOGFORM_COLUMNS = LOGFORMS_TABLE_SELECT + "ID, " + LOGFORMS_TABLE_SELECT + "NAME, "
													+ LOGFORMS_TABLE_SELECT + "LOCALE, " + LOGFORMS_TABLE_SELECT
													+ "VERSION, " + LOGFORMS_TABLE_SELECT + "ENABLED";

	/**
	 * Field columns read by transformToGuiComponent. Any column added here must also be read there
	 * by its bare name.
	 */
	private static final String LOGFORMFIELD_COLUMNS = LOGFORMFIELDS_TABLE_SELECT + "ID AS " + COLUMN_FIELD_ID + ", "
														+ LOGFORMFIELDS_TABLE_SELECT + "TYPE, "
														+ LOGFORMFIELDS_TABLE_SELECT + "LABEL, "
														+ LOGFORMFIELDS_TABLE_SELECT + "REQUIRED, "
														+ LOGFORMFIELDS_TABLE_SELECT + "ITEMS, "
														+ LOGFORMFIELDS_TABLE_SELECT + "DEFAULT_VALUE, "
														+ LOGFORMFIELDS_TABLE_SELECT + "ORDER_ID";

	/**
	 * Joins stored answers to their form and field definitions, keeping only field rows in the
	 * same locale as the form. The second parameter is upper-cased in SQL, so callers may pass
	 * "de" or "DE". Rows are sorted by form, then by field order, which
	 * loadLocalizedLogFormInfoForSighting needs so that it can detect where one form's block ends.
	 */
	private static final String SELECT_LOCALIZED_LOGFORMINFO = "SELECT LOGFORMS.ID, LOGFORMS.NAME, LOGFORMS.VERSION, LOGFORMFIELDS.TYPE, LOGFORMFIELDS.LABEL, LOGFORMFIELDS.ITEMS, LOGFORMFIELDS.ORDER_ID, SIGHTING_TO_LOGFORM.LOGFORMFIELD_ID, SIGHTING_TO_LOGFORM.VALUE FROM SIGHTING_TO_LOGFORM "
																+ "JOIN LOGFORMS ON (SIGHTING_TO_LOGFORM.LOGFORM_ID = LOGFORMS.ID) "
																+ "JOIN LOGFORMFIELDS ON (SIGHTING_TO_LOGFORM.LOGFORMFIELD_ID = LOGFORMFIELDS.ID) WHERE LOGFORMS.LOCALE = LOGFORMFIELDS.LOCALE AND SIGHTING_TO_LOGFORM.SIGHTING_ID = ? AND LOGFORMS.LOCALE = UPPER(?) ORDER BY LOGFORMS.ID ASC, ORDER_ID ASC";

	private static final String TAG = SightingDatabase.class.getName();

	/**
	 * createSightingFromResult reads these columns by name, so it can only be given cursors that
	 * contain every one of them.
	 */
	private static final String[] SIGHTING_COLUMNS = { "ID", "SPECIES", "SIGHTINGTIME", "LATITUDE", "LONGITUDE",
														"ACCURACY", "NUMBER", "CERTAINTY", "TRANSMITTED", "UPDATED",
														"PICTURE", "SOUND" };
	/**
	 * Columns read back by createLogFormInfo.
	 */
	private static final String[] LOGFORMINFO_COLUMNS = { "SIGHTING_ID", "LOGFORM_ID", "LOGFORMFIELD_ID", "VERSION",
															"VALUE" };

	public SightingDatabase(Context context)
	{
		super(context);
	}

	/**
	 * Returns every stored sighting with its log-form answers attached. An empty table yields an
	 * empty list.
	 */
	public ArrayList<Sighting> loadSightings()
	{
		ArrayList<Sighting> sightings = new ArrayList<Sighting>();
		SQLiteDatabase dbConnection = database.getReadableDatabase();
		// querying data
		Cursor result = null;
		try
		{
			// No selection and no ORDER BY, so all rows come back in whatever order SQLite
			// delivers them.
			result = dbConnection.query("SIGHTINGS", SIGHTING_COLUMNS, null, null, null, null, null);
			transformToSightings(result, sightings);
		}
		finally
		{
			closeCursor(result);
		}
		return sightings;
	}

	/**
	 * This method stores a new sighting in the database. This method assumes there is no other equivalent sighting in the database.
	 */
	public boolean storeSighting(Sighting toStore)
	{
		// Stays false until the sighting row and all its log-form rows are inserted. The finally
		// block commits on true and rolls back on false.
		boolean success = false;
		// Kept null until getWritableDatabase succeeds inside the try, so the finally block only
		// ends a transaction that was actually begun.
		SQLiteDatabase dbConnection = null;
		// build Insert statement
		// inserting data
		ContentValues values = new ContentValues();
		values.put("SPECIES", toStore.getSpeciesUid());
		// Stored as epoch milliseconds. The update and delete methods match on this exact value
		// later.
		values.put("SIGHTINGTIME", toStore.getDate().getTimeInMillis());
		values.put("LATITUDE", toStore.getLatitude());
		values.put("LONGITUDE", toStore.getLongitude());
		values.put("NUMBER", toStore.getNumber());
		values.put("ACCURACY", toStore.getPositionAccuracy());
		values.put("CERTAINTY", toStore.getCertainty().toString());
		values.put("TRANSMITTED", toStore.getTransmittedToServer());
		values.put("UPDATED", toStore.getUpdated());
		values.put("PICTURE", toStore.getCustomPicture());
		values.put("SOUND", toStore.getCustomSound());

		long newRow;
		try
		{
			dbConnection = database.getWritableDatabase();
			dbConnection.beginTransaction();
			// insert returns the new row ID, or -1 on failure. That ID becomes SIGHTING_ID on
			// every log-form row below.
			newRow = dbConnection.insert("SIGHTINGS", null, values);
			success = newRow != -1;
			if (success)
			{
				// One SIGHTING_TO_LOGFORM row per answer. A sighting with no answers stores only
				// the SIGHTINGS row.
				for (LogformInfo info : toStore.getLogformInfo())
				{
					ContentValues logfValues = new ContentValues();

					logfValues.put("SIGHTING_ID", newRow);
					logfValues.put("LOGFORM_ID", info.getFormId());
					logfValues.put("LOGFORMFIELD_ID", info.getFieldId());

					logfValues.put("VERSION", info.getVersion());
					logfValues.put("VALUE", info.getValue());

					if (dbConnection.insert("SIGHTING_TO_LOGFORM", null, logfValues) == -1)
					{
						Log.e(TAG, "Failed to insert logform info for sighting!");
						// Clearing success here makes the finally block roll back the whole
						// transaction, so the SIGHTINGS row inserted above is discarded as well.
						success = false;
						break;
					}
				}
			}
			else
			{
				Log.e(TAG, "Failed to insert the new sighting row!");
			}
		}
		catch (Exception exc)
		{
			// Any exception, for example one thrown by getWritableDatabase, is logged and reported
			// as false instead of propagating.
			success = false;
			Log.e(TAG, "Faild to insert sighting into database: " + exc);
		}
		finally
		{
			if (dbConnection != null)
			{
				if (success)
				{
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Returns true only if the sighting was new and storeSighting succeeded. A duplicate, or a
	 * null cursor, returns false without writing.
	 */
	public boolean checkAndStoreSighting(Sighting sighting)
	{
		boolean inserted = false;
		SQLiteDatabase dbConnection = database.getReadableDatabase();
		// The protocol carries the sighting time to the second, while a stored sighting keeps its
		// milliseconds, so a row of the same species within that second is the same sighting.
		long second = sighting.getDate().getTimeInMillis() / 1000 * 1000;
		Cursor resultCursor = dbConnection.query("SIGHTINGS", new String[] { "ID" }, "SPECIES = ? AND SIGHTINGTIME >= ? AND SIGHTINGTIME < ?",
													new String[] { sighting.getSpeciesUid(),
																	Long.toString(second), Long.toString(second + 1000) },
													null, null, null);
		// A count of zero means no row of this species falls within that second. Only then is the
		// sighting inserted.
		if (resultCursor == null || resultCursor.getCount() != 0)
		{
			closeCursor(resultCursor);
		}
		else
		{
			// The cursor is closed before storeSighting runs, which opens its own writable
			// connection and transaction.
			closeCursor(resultCursor);
			inserted = storeSighting(sighting);
		}
		return inserted;
	}

	/**
	 * Selects sightings that have never been transmitted and whose UPDATED flag is clear.
	 * updateSightingToTransmitted sets TRANSMITTED and clears UPDATED, which removes a row from
	 * both this set and the update set.
	 */
	public ArrayList<Sighting> getAllSightingsToPublish()
	{
		ArrayList<Sighting> sightings = new ArrayList<Sighting>();
		SQLiteDatabase dbConnection = database.getReadableDatabase();
		// querying data
		Cursor result = null;
		try
		{
			result = dbConnection.query("SIGHTINGS", SIGHTING_COLUMNS, "TRANSMITTED = 0 AND UPDATED = 0", null, null,
										null, null);
			transformToSightings(result, sightings);
			result.close();
		}
		finally
		{
			closeCursor(result);
		}
		return sightings;
	}

	public ArrayList<Sighting> getAllSightingsToUpdate()
	{
		ArrayList<Sighting> sightings = new ArrayList<Sighting>();
		SQLiteDatabase dbConnection = database.getReadableDatabase();
		// querying data
		Cursor result = null;
		try
		{
			// Untransmitted rows with UPDATED set. Together with getAllSightingsToPublish, this
			// splits the untransmitted rows by that flag.
			result = dbConnection.query("SIGHTINGS", SIGHTING_COLUMNS, "TRANSMITTED = 0 AND UPDATED = 1", null, null,
										null, null);
			transformToSightings(result, sightings);
		}
		finally
		{
			closeCursor(result);
		}
		return sightings;
	}

	/**
	 * Returns an open cursor of sighting IDs, newest first. The caller owns it and must close it.
	 * The rows can then be resolved with getSightingInformation(int, String).
	 */
	public CursorWrapper getSightingInformationCursor()
	{
		Cursor result = database.getReadableDatabase().rawQuery(GET_SIGHTING_INFO_FOR_CURSOR, null);
		return new CursorWrapper(result);
	}

	/**
	 * Returns null when no row matches rowId, for example when the species has no localized name.
	 */
	public SightingInformation getSightingInformation(int rowId, String language)
	{
		SQLiteDatabase dbConnection = database.getReadableDatabase();
		Cursor result = null;
		SightingInformation sightingInfo;
		try
		{
			result = dbConnection.rawQuery(GET_SIGHTING_INFO_FOR_ID, new String[] { Integer.toString(rowId) });
			sightingInfo = transformToSightingInformation(result, language);
		}
		finally
		{
			closeCursor(result);
		}

		return sightingInfo;
	}

	/**
	 * Returns one SightingInformation per species UID, carrying every localization found in the
	 * rows. The collection is a view of the map's values.
	 */
	public Collection<SightingInformation> getSightingInformation()
	{
		HashMap<String, SightingInformation> sightingInfo = new HashMap<String, SightingInformation>();
		SQLiteDatabase dbConnection = database.getReadableDatabase();
		// querying data
		Cursor result = null;
		try
		{
			result = dbConnection.rawQuery(GET_SIGHTING_INFO, null);
			transformToSightingInformation(result, sightingInfo);
			result.close();
		}
		finally
		{
			closeCursor(result);
		}
		return sightingInfo.values();
	}

	/**
	 * Writes the species, count, certainty and both state flags. It does not touch time, position
	 * or media. Returns true only when exactly one row changed.
	 */
	public boolean updateSighting(Sighting toUpdate)
	{
		boolean success = false;
		SQLiteDatabase dbConnection = database.getWritableDatabase();
		try
		{
			dbConnection.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("SPECIES", toUpdate.getSpeciesUid());
			values.put("NUMBER", toUpdate.getNumber());
			values.put("CERTAINTY", toUpdate.getCertainty().toString());
			values.put("TRANSMITTED", toUpdate.getTransmittedToServer());
			values.put("UPDATED", toUpdate.getUpdated());

			// The sighting is addressed by its time in milliseconds alone, which is unique among
			// the rows, so a changed species is written too. Exactly one row must match. With zero
			// matches the method returns false and the transaction is rolled back, so nothing
			// changes.
			int updatedRows = dbConnection.update("SIGHTINGS", values, "SIGHTINGTIME = ?",
													new String[] { Long.toString(toUpdate.getDate().getTimeInMillis()) });
			success = updatedRows == 1;
			if (!success)
			{
				Log.e(TAG, "Failed to update the sighting row.");
			}
		}
		finally
		{
			if (dbConnection != null)
			{
				if (success)
				{
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Sets only PICTURE, matching the row by species UID and exact millisecond time. Zero or
	 * several matches roll back and return false.
	 */
	public boolean updateSightingWithCustomPicture(Sighting toUpdate, String customPicture)
	{
		boolean success = false;
		SQLiteDatabase dbConnection = database.getWritableDatabase();
		try
		{
			dbConnection.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("PICTURE", customPicture);

			int updatedRows = dbConnection.update("SIGHTINGS", values, "SPECIES = ? AND SIGHTINGTIME = ?",
													new String[] { toUpdate.getSpeciesUid(),
																	Long.toString(toUpdate.getDate().getTimeInMillis()) });
			success = updatedRows == 1;
			if (!success)
			{
				Log.e(TAG, "Failed to update the sighting row.");
			}
		}
		finally
		{
			if (dbConnection != null)
			{
				if (success)
				{
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Same matching and rollback rule as updateSightingWithCustomPicture, applied to the SOUND
	 * column.
	 */
	public boolean updateSightingWithCustomSound(Sighting toUpdate, String customSound)
	{
		boolean success = false;
		SQLiteDatabase dbConnection = database.getWritableDatabase();
		try
		{
			dbConnection.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("SOUND", customSound);

			int updatedRows = dbConnection.update("SIGHTINGS", values, "SPECIES = ? AND SIGHTINGTIME = ?",
													new String[] { toUpdate.getSpeciesUid(),
																	Long.toString(toUpdate.getDate().getTimeInMillis()) });
			success = updatedRows == 1;
			if (!success)
			{
				Log.e(TAG, "Failed to update the sighting row.");
			}
		}
		finally
		{
			if (dbConnection != null)
			{
				if (success)
				{
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Copies both state flags from the object. With TRANSMITTED false, UPDATED decides whether the
	 * row is listed by getAllSightingsToPublish (0) or by getAllSightingsToUpdate (1).
	 */
	public boolean updateSightingState(Sighting toUpdate)
	{
		boolean success = false;
		SQLiteDatabase dbConnection = database.getWritableDatabase();
		try
		{
			dbConnection.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("TRANSMITTED", toUpdate.getTransmittedToServer());
			values.put("UPDATED", toUpdate.getUpdated());

			int updatedRows = dbConnection.update("SIGHTINGS", values, "SPECIES = ? AND SIGHTINGTIME = ?",
													new String[] { toUpdate.getSpeciesUid(),
																	Long.toString(toUpdate.getDate().getTimeInMillis()) });
			success = updatedRows == 1;
			if (!success)
			{
				Log.e(TAG, "Failed to update the sighting row.");
			}
		}
		finally
		{
			if (dbConnection != null)
			{
				if (success)
				{
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	public boolean updateSightingToTransmitted(Sighting publishedSighting)
	{
		boolean success = false;
		SQLiteDatabase dbConnection = database.getWritableDatabase();
		try
		{
			dbConnection.beginTransaction();
			ContentValues values = new ContentValues();
			// Fixed values, whatever the object's own flags say. The row then drops out of both
			// getAllSightingsToPublish and getAllSightingsToUpdate.
			values.put("TRANSMITTED", true);
			values.put("UPDATED", false);

			int updatedRows = dbConnection.update("SIGHTINGS", values, "SPECIES = ? AND SIGHTINGTIME = ?",
													new String[] { publishedSighting.getSpeciesUid(),
																	Long.toString(publishedSighting.getDate().getTimeInMillis()) });

			success = updatedRows == 1;
			if (!success)
			{
				Log.e(TAG, "Failed to update the sighting row.");
			}
		}
		finally
		{
			if (dbConnection != null)
			{
				if (success)
				{
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Looks the row up by species UID and exact time to get its ID, then deletes the sighting and
	 * its log-form answers in one transaction. Any count other than one deletes nothing and
	 * returns false.
	 */
	public boolean deleteSighting(Sighting toDelete)
	{
		boolean success = false;
		SQLiteDatabase dbConnection = database.getWritableDatabase();
		Cursor result = null;
		try
		{
			result = dbConnection.query("SIGHTINGS", new String[] { "ID" }, "SPECIES = ? AND SIGHTINGTIME = ?",
											new String[] { toDelete.getSpeciesUid(),
															Long.toString(toDelete.getDate().getTimeInMillis()) },
											null, null, null);
			if (result.getCount() == 1)
			{
				result.moveToFirst();
				long rowId = result.getLong(result.getColumnIndexOrThrow("ID"));
				String[] rowIdParameter = new String[] { Long.toString(rowId) };

				try
				{
					dbConnection.beginTransaction();
					// The sighting row is removed first. Its answers are deleted only once that
					// succeeds, so a failed sighting delete never removes answers.
					success = dbConnection.delete("SIGHTINGS", "ID = ?", rowIdParameter) == 1;
					if (success)
					{
						// The number of answer rows is only logged. A sighting with no answers
						// deletes zero rows here and still commits.
						int deletedRows = dbConnection.delete("SIGHTING_TO_LOGFORM", "SIGHTING_ID = ?",
																rowIdParameter);
						Log.i(TAG, "Deleted " + deletedRows + " logform rows for sighting with id " + rowId);
					}
					else
					{
						Log.e(TAG, "Failed to delete the sighting row.");
					}
				}
				finally
				{
					if (success)
					{
						dbConnection.setTransactionSuccessful();
					}
					// This ends only the inner transaction. The lookup cursor stays open until the
					// outer finally block closes it.
					dbConnection.endTransaction();
				}
			}
			else
			{
				Log.e(TAG, "Sighting cannot be deleted, found " + result.getCount() + " rows instead of one!");
			}
		}
		finally
		{
			closeCursor(result);
		}
		return success;
	}

	/**
	 * Empties both sighting tables without a transaction. Returns true only if at least one
	 * sighting row was removed, so on an already empty table it returns false even though nothing
	 * failed.
	 */
	public boolean deleteAll()
	{
		SQLiteDatabase dbConnection = database.getWritableDatabase();
		// Passing "1" as the where clause matches every row and makes delete return the number of
		// rows removed, which the result below depends on.
		int deletedRows = dbConnection.delete("SIGHTINGS", "1", null);
		dbConnection.delete("SIGHTING_TO_LOGFORM", "1", null);
		boolean success;
		if (deletedRows > 0)
		{
			success = true;
		}
		else
		{
			success = false;
		}
		return success;
	}

	/**
	 * Builds a query for one locale, optionally joined with its fields and optionally limited to
	 * enabled forms. Example: ("de", true, true) selects form and field columns FROM LOGFORMS JOIN
	 * LOGFORMFIELDS WHERE LOGFORMS.LOCALE = ? AND ENABLED = 1, with "DE" bound.
	 */
	public ArrayList<LogForm> loadLogForms(String locale, boolean withComponents, boolean activeOnly)
	{
		ArrayList<LogForm> existingForms = new ArrayList<LogForm>();
		SQLiteDatabase dbConnection = database.getReadableDatabase();
		// querying data
		Cursor result = null;
		try
		{
			StringBuilder query = new StringBuilder();
			query.append("SELECT ").append(LOGFORM_COLUMNS);
			if (withComponents)
			{
				query.append(", ").append(LOGFORMFIELD_COLUMNS);
			}
			query.append(" FROM LOGFORMS");
			if (withComponents)
			{
				// The join also matches locale, because field rows are stored once per form and
				// locale and a form ID alone would mix translations.
				query.append(" JOIN LOGFORMFIELDS ON(LOGFORMS.ID = LOGFORMFIELDS.LOGFORM_ID AND LOGFORMS.LOCALE = LOGFORMFIELDS.LOCALE)");
			}
			query.append(" WHERE ");
			query.append("LOGFORMS.LOCALE").append(" = ?");

			if (activeOnly)
			{
				query.append(" AND ENABLED").append(" = 1");
			}
			// Locales are stored upper-cased by insertLogforms, so the parameter is upper-cased to
			// match.
			result = dbConnection.rawQuery(query.toString(), new String[] { locale.toUpperCase() });
			transformToLogForm(result, existingForms, withComponents);
		}
		finally
		{
			closeCursor(result);
		}
		return existingForms;
	}

	/**
	 * Appends the form's fields to its existing component list, in cursor order. Calling it twice
	 * on the same form adds every field twice.
	 */
	public void populateLogFormWithComponent(LogForm logForm)
	{
		SQLiteDatabase dbConnection = database.getReadableDatabase();
		// querying data
		Cursor result = null;
		try
		{
			StringBuilder query = new StringBuilder();
			query.append("SELECT ").append(LOGFORMFIELD_COLUMNS);
			// UPPER on the column as well as on the parameter makes the locale comparison
			// case-insensitive on both sides.
			query.append(" FROM LOGFORMFIELDS WHERE LOGFORMFIELDS.LOGFORM_ID = ? AND UPPER(LOGFORMFIELDS.LOCALE) = ?");

			result = dbConnection.rawQuery(query.toString(),
											new String[] { Integer.toString(logForm.getId()),
														logForm.getLocale().toUpperCase() });

			while (result.moveToNext())
			{
				// transformToGuiComponent returns null for an unknown TYPE, and that null is added
				// to the list as is.
				logForm.getComponents().add(transformToGuiComponent(result));
			}
		}
		finally
		{
			closeCursor(result);
		}
	}

	/**
	 * Inserts the form row and one LOGFORMFIELDS row per component in a single transaction. If any
	 * field insert fails, the loop stops and everything, including the form row, is rolled back. A
	 * form with no components commits with only its form row.
	 */
	public boolean insertLogforms(LogForm logForm)
	{
		boolean success = false;
		SQLiteDatabase dbConnection = database.getWritableDatabase();
		try
		{
			dbConnection.beginTransaction();
			// Insert logforms into logforms table
			ContentValues logFormsContent = new ContentValues();
			logFormsContent.put("ID", (long) logForm.getId());
			logFormsContent.put("NAME", logForm.getName());
			logFormsContent.put("LOCALE", logForm.getLocale().toUpperCase());
			logFormsContent.put("VERSION", logForm.getVersion());

			long newRowID = dbConnection.insert("LOGFORMS", null, logFormsContent);

			if (newRowID >= 0)
			{
				success = true;
				// newRow --> insert every field in logforms fields table
				for (GuiComponent guiComponent : logForm.getComponents())
				{
					ContentValues logFormFieldsContent = new ContentValues();
					logFormFieldsContent.put("ID", guiComponent.getId());
					// Links each field to the row ID that insert returned for the form.
					logFormFieldsContent.put("LOGFORM_ID", newRowID);
					logFormFieldsContent.put("LABEL", guiComponent.getLabel());
					logFormFieldsContent.put("TYPE", guiComponent.getType());
					logFormFieldsContent.put("LOCALE", logForm.getLocale().toUpperCase());
					logFormFieldsContent.put("ORDER_ID", guiComponent.getOrdernumber());

					// Only the "items" and "default" parameters are stored, and each is cast to
					// String. Any other parameter name is skipped, and a non-String value would
					// throw ClassCastException.
					for (Parameter<?> parameter : guiComponent.getParameters())
					{
						String parameterName = parameter.getParameterName();
						if ("items".equals(parameterName))
						{
							logFormFieldsContent.put("ITEMS", ((String) parameter.getParameterValue()));
						}
						else if ("default".equals(parameterName))
						{
							logFormFieldsContent.put("DEFAULT_VALUE", ((String) parameter.getParameterValue()));
						}
					}

					success &= dbConnection.insert("LOGFORMFIELDS", null, logFormFieldsContent) >= 0;
					if (!success)
					{
						Log.e(TAG, "Failed to insert log form fields!");
						break;
					}
				}
			}
		}
		finally
		{
			if (dbConnection != null)
			{
				if (success)
				{
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Deletes the fields first, then the form row, both matched by ID and upper-cased locale. If
	 * no field rows exist, the form row is left in place and false is returned.
	 */
	public boolean deleteLogForm(LogForm logForm)
	{
		boolean success = false;
		SQLiteDatabase dbConnection = database.getWritableDatabase();
		try
		{
			dbConnection.beginTransaction();
			// The same two arguments serve both deletes, because both where clauses bind ID then
			// locale.
			String[] deleteParams = new String[] { Integer.toString(logForm.getId()), logForm.getLocale().toUpperCase() };
			int deletedRows = dbConnection.delete("LOGFORMFIELDS", "LOGFORM_ID = ? AND UPPER(LOCALE) = ?", deleteParams);

			if (deletedRows > 0)
			{
				deletedRows = dbConnection.delete("LOGFORMS", "ID = ? AND UPPER(LOCALE) = ?", deleteParams);
				success = deletedRows > 0;
			}
		}
		finally
		{
			if (dbConnection != null)
			{
				if (success)
				{
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Toggles the stored flag by writing the negation of the object's isEnabled: a form held as
	 * enabled is written as ENABLED = 0. The LogForm object itself is not changed, so callers must
	 * refresh it. The row must match on ID, locale and version, and exactly one row must change.
	 */
	public boolean changeLogFormActiveState(LogForm logForm)
	{
		boolean success = false;
		SQLiteDatabase dbConnection = database.getWritableDatabase();
		try
		{
			dbConnection.beginTransaction();
			ContentValues logFormsContent = new ContentValues();
			logFormsContent.put("ENABLED", !logForm.isEnabled());

			String whereString = new StringBuilder().append("ID").append(" = ?").append(" AND ")
														.append("UPPER(LOCALE)").append(" = ?").append(" AND ")
														.append("VERSION").append(" = ?").toString();

			String[] whereArgs = new String[] { Long.toString(logForm.getId()), logForm.getLocale().toUpperCase(),
												Integer.toString(logForm.getVersion()) };

			int updatedRows = dbConnection.update("LOGFORMS", logFormsContent, whereString, whereArgs);
			success = updatedRows == 1;
		}
		finally
		{
			if (dbConnection != null)
			{
				if (success)
				{
					dbConnection.setTransactionSuccessful();
				}
				dbConnection.endTransaction();
			}
		}
		return success;
	}

	/**
	 * Appends this sighting's stored answers, ordered by form ID, to the sighting's existing
	 * LogformInfo list. It is called once per row from transformToSightings.
	 */
	private void loadLogFormInfoForSighting(Sighting sighting)
	{
		SQLiteDatabase dbConnection = database.getReadableDatabase();
		// querying data
		Cursor result = null;
		try
		{
			result = dbConnection.query("SIGHTING_TO_LOGFORM", LOGFORMINFO_COLUMNS, "SIGHTING_ID = ?",
											new String[] { Integer.toString(sighting.getId()) }, null, null,
											"LOGFORM_ID");
			transformToLogFormInfo(sighting, result);
		}
		finally
		{
			closeCursor(result);
		}
	}

	/**
	 * For a single sighting, builds one LogFormDisplayInfo per form and attaches it under the
	 * given locale. It also appends a LogformInfo for every answer to the sighting. Only fields
	 * whose definition exists in that locale are returned.
	 */
	private void loadLocalizedLogFormInfoForSighting(int sightingId, SightingInformation sightingInfo, String locale)
	{
		SQLiteDatabase dbConnection = database.getReadableDatabase();
		// querying data
		Cursor result = null;
		try
		{
			result = dbConnection.rawQuery(SELECT_LOCALIZED_LOGFORMINFO,
											new String[] { Integer.toString(sightingId), locale });

			// Holds the form ID of the previous row. Because SELECT_LOCALIZED_LOGFORMINFO sorts by
			// form ID, a change of ID marks the start of the next form's block.
			int currentFormId = -1;
			LogFormDisplayInfo displayInfo = null;
			while (result.moveToNext())
			{
				int formId = result.getInt(result.getColumnIndexOrThrow("ID"));

				// Example: rows with form IDs 3, 3, 7 create two display infos, the first with two
				// fields and the second with one.
				if (currentFormId != formId || displayInfo == null)
				{
					displayInfo = new LogFormDisplayInfo();
					// A new Locale object is built from the request string for each form, so every
					// form of this call is registered under the same language.
					sightingInfo.addLogFormLocalization(new Locale(locale), displayInfo);
					currentFormId = formId;

					String formName = result.getString(result.getColumnIndexOrThrow("NAME"));
					int formVersion = result.getInt(result.getColumnIndexOrThrow("VERSION"));
					displayInfo.setName(formName);
					displayInfo.setVersion(formVersion);
				}

				String fieldType = result.getString(result.getColumnIndexOrThrow("TYPE"));
				String fieldLabel = result.getString(result.getColumnIndexOrThrow("LABEL"));
				String fieldValue = result.getString(result.getColumnIndexOrThrow("VALUE"));
				String fieldItems = result.getString(result.getColumnIndexOrThrow("ITEMS"));
				int fieldId = result.getInt(result.getColumnIndexOrThrow("LOGFORMFIELD_ID"));

				// The version comes from the form row rather than from the stored answer row.
				sightingInfo.getSighting().getLogformInfo().add(new LogformInfo(currentFormId, fieldId,
																				displayInfo.getVersion(),
																				fieldValue.trim()));

				LogFormFieldDisplayInfo fieldInfo = new LogFormFieldDisplayInfo();
				fieldInfo.setType(fieldType);
				fieldInfo.setLabel(fieldLabel);
				fieldInfo.setValue(fieldValue);
				fieldInfo.setItems(fieldItems);

				displayInfo.getFieldInfo().add(fieldInfo);
			}
		}
		finally
		{
			closeCursor(result);
		}
	}

	/**
	 * Turns rows into LogForm objects, starting a new form whenever the ID differs from the
	 * previous row's. Rows of one form must therefore be adjacent. With components, each row also
	 * adds that row's field to the current form.
	 */
	private void transformToLogForm(Cursor result, ArrayList<LogForm> logForms, boolean withComponents)
	{
		// -1 acts as "no form yet", so the first row always creates a form.
		int formId = -1;
		LogForm logForm = null;
		while (result.moveToNext())
		{
			int currentFormId = result.getInt(result.getColumnIndexOrThrow("ID"));

			if (currentFormId != formId)
			{
				formId = currentFormId;
				String name = result.getString(result.getColumnIndexOrThrow("NAME"));
				String locale = result.getString(result.getColumnIndexOrThrow("LOCALE"));
				int version = result.getInt(result.getColumnIndexOrThrow("VERSION"));
				int enabledAsInt = result.getInt(result.getColumnIndexOrThrow("ENABLED"));
				logForm = new LogForm(currentFormId, name, locale, version, enabledAsInt != 0);
				logForms.add(logForm);
			}

			if (logForm != null && withComponents)
			{
				logForm.getComponents().add(transformToGuiComponent(result));
			}
		}
	}

	/**
	 * Maps a field row to a component subclass by its TYPE text, which must match one of the five
	 * known names exactly, including case. Any other type logs an error and returns null.
	 */
	private GuiComponent transformToGuiComponent(Cursor result)
	{
		int fieldId = result.getInt(result.getColumnIndexOrThrow(COLUMN_FIELD_ID));
		String label = result.getString(result.getColumnIndexOrThrow("LABEL"));
		String type = result.getString(result.getColumnIndexOrThrow("TYPE"));
		int requiredAsInt = result.getInt(result.getColumnIndexOrThrow("REQUIRED"));
		boolean required;
		// Any non-zero stored value counts as required.
		if (requiredAsInt == 0)
		{
			required = false;
		}
		else
		{
			required = true;
		}
		String items = result.getString(result.getColumnIndexOrThrow("ITEMS"));

		String defaultValue = result.getString(result.getColumnIndexOrThrow("DEFAULT_VALUE"));
		int orderNumber = result.getInt(result.getColumnIndexOrThrow("ORDER_ID"));
		GuiComponent component = null;
		if ("checkbox".equals(type))
		{
			component = new CheckboxComponent();
		}
		else if ("checkboxset".equals(type))
		{
			component = new CheckboxSetComponent();
		}
		else if ("number".equals(type))
		{
			component = new NumberPickerComponent();
		}
		else if ("text".equals(type))
		{
			component = new EditTextComponent();
		}
		else if ("dropdown".equals(type))
		{
			component = new DropDownComponent();
		}

		if (component != null)
		{
			component.setId(fieldId);
			component.setLabel(label);
			component.setType(type);
			component.setOrdernumber(orderNumber);
			// Only a non-required field gets an explicit parameter, set to false. A required field
			// carries no "required" parameter at all.
			if (!required)
			{
				Parameter<Boolean> requiredParameter = new Parameter<Boolean>("required", Boolean.FALSE,
																				Parameter.ValueType.Boolean);
				component.getParameters().add(requiredParameter);
			}
			// Null and empty strings are both treated as absent, so an empty ITEMS or
			// DEFAULT_VALUE adds no parameter.
			if (items != null && items.length() > 0)
			{
				Parameter<String> itemsParameter = new Parameter<String>("items", items, Parameter.ValueType.String);
				component.getParameters().add(itemsParameter);
			}
			if (defaultValue != null && defaultValue.length() > 0)
			{
				Parameter<String> defaultValueParameter = new Parameter<String>("default", defaultValue,
																			Parameter.ValueType.String);
				component.getParameters().add(defaultValueParameter);
			}
		}
		else
		{
			Log.e(TAG, "Unknown component type passed: " + type);
		}
		return component;
	}

	/**
	 * Each row triggers loadLogFormInfoForSighting, which runs one extra query per sighting while
	 * this cursor is still open.
	 */
	private void transformToSightings(Cursor result, ArrayList<Sighting> sightings)
	{
		while (result.moveToNext())
		{
			Sighting loadedSighting = createSightingFromResult(result);

			// We also need to load the LogFormInfo
			loadLogFormInfoForSighting(loadedSighting);

			sightings.add(loadedSighting);
		}
	}

	/**
	 * Fills the map keyed by species UID. The first row of a species creates its
	 * SightingInformation with that row's cursor position, and later rows of the same species add
	 * a localization to it. Because of this key, each species keeps only the first sighting seen
	 * for it.
	 */
	private void transformToSightingInformation(Cursor result,
			HashMap<String, SightingInformation> sightingInformations)
	{
		Sighting sighting = null;
		String speciesUid = null;

		while (result.moveToNext())
		{
			// a new sighting is created whenever the species of the current row changes
			if (sighting == null
				|| !TextUtils.equals(speciesUid, result.getString(result.getColumnIndexOrThrow("SPECIES"))))
			{
				sighting = createSightingFromResult(result);
				speciesUid = sighting.getSpeciesUid();
			}

			String name = result.getString(result.getColumnIndexOrThrow("NAME"));
			String alternativeName = result.getString(result.getColumnIndexOrThrow("ALTNAME"));
			String localeAsString = result.getString(result.getColumnIndexOrThrow("LOCALE"));
			String pathToPicture = result.getString(result.getColumnIndexOrThrow("PICTUREPATH"));
			String wikipediaLink = result.getString(result.getColumnIndexOrThrow("WIKIPEDIALINK"));
			Locale locale;
			// The LEFT OUTER JOIN in the source query can return a null LOCALE, which is kept as a
			// null Locale rather than passed to the Locale constructor.
			if (localeAsString == null)
			{
				locale = null;
			}
			else
			{
				locale = new Locale(localeAsString);
			}

			SightingInformation infoToUpdate = sightingInformations.get(speciesUid);
			if (infoToUpdate == null)
			{
				SightingInformation newInfo = new SightingInformation(result.getPosition(), name, alternativeName,
																		pathToPicture, wikipediaLink, locale, sighting);
				sightingInformations.put(speciesUid, newInfo);
			}
			else
			{
				infoToUpdate.addLocalization(name, alternativeName, locale, pathToPicture);
			}
		}
	}

	/**
	 * Picks the row whose locale equals the requested language, ignoring case. Otherwise it falls
	 * back to the English row, then to any other non-null locale. Returns null for an empty
	 * cursor. Example: for "de" with rows "EN" and "FR" and no German row, the EN info is
	 * returned.
	 */
	private SightingInformation transformToSightingInformation(Cursor result, String language)
	{
		SightingInformation foundInfo = null;
		HashMap<String, SightingInformation> localeToInfoMap = new HashMap<String, SightingInformation>();

		boolean matchFound = false;
		while (result.moveToNext())
		{
			Sighting sighting = createSightingFromResult(result);
			String name = result.getString(result.getColumnIndexOrThrow("NAME"));
			String alternativeName = result.getString(result.getColumnIndexOrThrow("ALTNAME"));
			String localeAsString = result.getString(result.getColumnIndexOrThrow("LOCALE"));
			String pathToPicture = result.getString(result.getColumnIndexOrThrow("PICTUREPATH"));
			String wikipediaLink = result.getString(result.getColumnIndexOrThrow("WIKIPEDIALINK"));
			Locale locale;
			if (localeAsString == null)
			{
				locale = null;
			}
			else
			{
				locale = new Locale(localeAsString);
			}

			foundInfo = new SightingInformation(result.getPosition(), name, alternativeName, pathToPicture,
												wikipediaLink, locale, sighting);

			// Runs for every row examined, not just the one returned, so each pass appends that
			// row's answers to that row's own new Sighting.
			loadLocalizedLogFormInfoForSighting(sighting.getId(), foundInfo, language);

			if (language.equalsIgnoreCase(localeAsString))
			{
				matchFound = true;
				// Stops at the first match, so later rows are never read.
				break;
			}
			else if (localeAsString != null)
			{
				// Upper-cased keys let the English lookup below use "EN". A row with a null locale
				// can be neither matched nor used as a fallback.
				localeToInfoMap.put(localeAsString.toUpperCase(), foundInfo);
			}
		}

		if (!matchFound)
		{
			// Locale.ENGLISH.getLanguage() is "en", which is upper-cased here to match the map's
			// keys.
			foundInfo = localeToInfoMap.get(Locale.ENGLISH.getLanguage().toUpperCase());
			if (foundInfo == null && !localeToInfoMap.isEmpty())
			{
				// The choice among several non-English locales follows HashMap iteration order,
				// which is unspecified.
				foundInfo = new ArrayList<SightingInformation>(localeToInfoMap.values()).get(0);
			}
		}

		return foundInfo;
	}

	/**
	 * Reads the SIGHTING_COLUMNS fields by name. The millisecond time is placed in a calendar in
	 * the UTC zone taken from DateAndTimeUtil.
	 */
	private Sighting createSightingFromResult(Cursor result)
	{
		int id = result.getInt(result.getColumnIndexOrThrow("ID"));
		String species = result.getString(result.getColumnIndexOrThrow("SPECIES"));
		long sightingTimeInMillis = result.getLong(result.getColumnIndexOrThrow("SIGHTINGTIME"));
		GregorianCalendar sightingTime = new GregorianCalendar(DateAndTimeUtil.UTC_Time);
		sightingTime.setTimeInMillis(sightingTimeInMillis);
		double latitude = result.getDouble(result.getColumnIndexOrThrow("LATITUDE"));
		double longitude = result.getDouble(result.getColumnIndexOrThrow("LONGITUDE"));
		double accuracy = result.getDouble(result.getColumnIndexOrThrow("ACCURACY"));
		short number = result.getShort(result.getColumnIndexOrThrow("NUMBER"));
		// Parses the text written by getCertainty().toString() in storeSighting, so that text must
		// be an enum constant name. Certainty.valueOf throws IllegalArgumentException for anything
		// else.
		Certainty certainty = Certainty.valueOf(result.getString(result.getColumnIndexOrThrow("CERTAINTY")));
		// Any non-zero stored value reads as transmitted.
		boolean transmitted = result.getInt(result.getColumnIndexOrThrow("TRANSMITTED")) != 0;
		String customPicture = result.getString(result.getColumnIndexOrThrow("PICTURE"));
		String customSound = result.getString(result.getColumnIndexOrThrow("SOUND"));
		Sighting foundSighting = new Sighting(longitude, latitude, accuracy, sightingTime, species, number, certainty,
												transmitted, customPicture, customSound);
		foundSighting.setId(id);
		return foundSighting;
	}

	/**
	 * Appends every row to the sighting's existing LogformInfo list. With an empty cursor, nothing
	 * changes.
	 */
	private void transformToLogFormInfo(Sighting sighting, Cursor result)
	{
		if (result.getCount() > 0)
		{
			List<LogformInfo> logFormInfo = sighting.getLogformInfo();
			while (result.moveToNext())
			{
				logFormInfo.add(createLogFormInfo(result));
			}
		}
	}

	/**
	 * Builds a LogformInfo from one SIGHTING_TO_LOGFORM row. It reads the form ID, field ID,
	 * version and value, the same four values storeSighting writes besides the sighting ID.
	 */
	private LogformInfo createLogFormInfo(Cursor result)
	{
		int logformId = result.getInt(result.getColumnIndexOrThrow("LOGFORM_ID"));
		int logformFieldId = result.getInt(result.getColumnIndexOrThrow("LOGFORMFIELD_ID"));
		int logFormVersion = result.getInt(result.getColumnIndexOrThrow("VERSION"));
		String value = result.getString(result.getColumnIndexOrThrow("VALUE"));

		return new LogformInfo(logformId, logformFieldId, logFormVersion, value);
	}
}
