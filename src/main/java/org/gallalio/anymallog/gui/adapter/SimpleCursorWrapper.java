package org.gallalio.anymallog.gui.adapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

/*
 * Holds a list of SQL queries and the cursor produced by the last requery. The database
 * connection is reopened on demand when it has been closed in the meantime.
 */

public class SimpleCursorWrapper implements Closeable {
	private SQLiteOpenHelper database = null;
	private SQLiteDatabase dbConnection = null;
	private Cursor cursor = null;
	private ArrayList<String> queries = new ArrayList<String>();

	/**
	 * Opens a readable connection at once, so construction touches the database.
	 */
	private SimpleCursorWrapper(SQLiteOpenHelper database) {
		this.database = database;
		this.dbConnection = database.getReadableDatabase();
	}

	public SimpleCursorWrapper(SQLiteOpenHelper database, String query) {
		this(database);
		queries.add(query);
	}

	public SimpleCursorWrapper(SQLiteOpenHelper database, ArrayList<String> queries) {
		this(database);
		this.queries.addAll(queries);
	}

	/**
	 * Runs the first query with the given parameters. If there are no queries, the current cursor
	 * is closed and null is returned.
	 * 
	 * @param parameters
	 * @return
	 */
	public Cursor requery(String[] parameters) {
		if (!queries.isEmpty()) {
			if ((dbConnection == null) || !dbConnection.isOpen()) {
				dbConnection = database.getReadableDatabase();
			}

			// The new cursor replaces the held one without closing it.
			cursor = dbConnection.rawQuery(queries.get(0), parameters);
		} else {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}

		return cursor;
	}

	/**
	 * Runs the query at queryPosition with the given parameters, falling back to the first query
	 * if the position is beyond the list. If there are no queries or queryPosition is < 0, the
	 * current cursor is closed and null is returned.
	 * 
	 * @param parameters
	 * @param queryPosition
	 * @return
	 */
	public Cursor requery(String[] parameters, int queryPosition) {
		// A negative position or an empty list closes the held cursor and returns null.
		if (!queries.isEmpty() && (queryPosition >= 0)) {
			String query = null;

			// Positions past the end fall back to the first query; with three queries, position 5
			// runs query 0.
			if (queryPosition < queries.size()) {
				query = queries.get(queryPosition);
			} else {
				query = queries.get(0);
			}

			// The connection may have been closed elsewhere; it is reopened before querying.
			if ((dbConnection == null) || !dbConnection.isOpen()) {
				dbConnection = database.getReadableDatabase();
			}

			cursor = dbConnection.rawQuery(query, parameters);
		} else {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}

		return cursor;
	}

	public Cursor getCursor() {
		return cursor;
	}

	public boolean isNullOrClosed() {
		boolean isClosed = true;

		if (cursor != null) {
			isClosed = cursor.isClosed();
		}

		return isClosed;
	}

	/**
	 * Closes only the cursor; the database connection stays as it is.
	 */
	public void close() throws IOException {
		if (cursor != null) {
			cursor.close();
		}
	}
}
