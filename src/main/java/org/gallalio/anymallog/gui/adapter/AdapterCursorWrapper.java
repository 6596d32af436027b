/*
 * Null-tolerant holder for an Android Cursor that reports its row count through Sizeable. With no
 * cursor, size gives 0, moveToPosition gives false and isNullOrClosed gives true. updateCursor
 * closes the held cursor before storing the new one, so the wrapper takes ownership of each cursor
 * it receives.
 */
package org.gallalio.anymallog.gui.adapter;

import android.database.Cursor;

import org.gallalio.anymallog.interfaces.Sizeable;

/*
 * Wraps a possibly missing cursor so that it can be sized, positioned and closed without null
 * checks at the call site.
 */

public class AdapterCursorWrapper implements Sizeable {
	private Cursor cursor = null;

	public AdapterCursorWrapper() {
	}

	public AdapterCursorWrapper(Cursor cursor) {
		this.cursor = cursor;
	}

	/**
	 * Passing the cursor already held closes it and then stores it again in a closed state.
	 */
	public void updateCursor(Cursor newCursor) {
		close();
		this.cursor = newCursor;
	}

	public Cursor getWrappedCursor() {
		return cursor;
	}

	public boolean isNullOrClosed() {
		boolean isClosed = true;

		if (cursor != null) {
			isClosed = cursor.isClosed();
		}

		return isClosed;
	}

	public int size() {
		int size = 0;

		if (cursor != null) {
			size = cursor.getCount();
		}

		return size;
	}

	public boolean moveToPosition(int position) {
		boolean success = false;

		if (cursor != null) {
			success = cursor.moveToPosition(position);
		}

		return success;
	}

	/**
	 * Unlike the other accessors, this has no null check, so a cursor must be present and already
	 * moved to a valid row.
	 */
	public long getLong(int column) {
		return cursor.getLong(column);
	}

	public void close() {
		if (cursor != null) {
			cursor.close();
		}
	}

}
