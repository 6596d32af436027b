package org.gallalio.anymallog.gui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;

import org.gallalio.anymallog.config.AnymalLogConfigurationService;
import org.gallalio.anymallog.gui.GenericIdView;
import org.gallalio.anymallog.gui.LocaleAndIdView;

/**
 * Adapter that provides views for the locally available guides or species lists. Uses
 * LocaleAndIdViews for its rows to allow linking them to their information source via an id and
 * to attach the associated locale to each displayable list.
 * Uses a SimpleCursorWrapper to query the database, or a FilterQueryProvider if one is set.
 * Upon closing, it will shut down the SimpleCursorWrapper as well.
 * 
 */
public class LocalListOrGuideAdapter extends CursorAdapter implements Closeable {
	private Context context = null;
	private AnymalLogConfigurationService configurationService = null;
	private SimpleCursorWrapper cursorWrapper = null;
	private int layout = 0;
	private String[] from;
	private int[] to;
	private String searchLanguage = null;
	private String dataIdColumn;
	private String localeColumn;

	public LocalListOrGuideAdapter(Context context, SimpleCursorWrapper cursorWrapper, int layout,
			AnymalLogConfigurationService configurationService, String[] from, int[] to,
			String idColumn, String localeColumn) {
		// Auto requery is off, so the cursor is replaced only through filtering or swapping.
		super(context, cursorWrapper.getCursor(), false);
		this.context = context;
		this.configurationService = configurationService;
		this.cursorWrapper = cursorWrapper;
		this.layout = layout;
		this.dataIdColumn = idColumn;
		this.localeColumn = localeColumn;
		this.from = from;
		this.to = to;
		this.searchLanguage = configurationService.getConfigurationLanguage();
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int position) {
		Object item = null;

		// Positions past the end give null rather than an exception.
		if (position < super.getCount()) {
			item = super.getItem(position);
		}

		return item;
	}

	/*
	 * This method for generating the cursor only supports the original cursor for this adapter.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor cursor = null;

		if (getFilterQueryProvider() != null) {
			cursor = getFilterQueryProvider().runQuery(constraint);
		} else {
			// Without a FilterQueryProvider the constraint is ignored and the first query is rerun
			// without parameters.
			cursor = cursorWrapper.requery(null, 0);
		}

		return cursor;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Only GenericIdView rows are recycled; any other view is dropped so newView builds a
		// LocaleAndIdView.
		if (!(convertView instanceof GenericIdView)) {
			convertView = null;
		}
		return super.getView(position, convertView, parent);
	}

	public void bindView(View v, Context context, Cursor cursor) {

		if (v instanceof LocaleAndIdView) {
			updateRowWithInformation(cursor, (LocaleAndIdView<Locale, String>) v);
		}
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LocaleAndIdView<Locale, String> genericView = new LocaleAndIdView<Locale, String>(context,
				null, layout);

		// Filled at creation, and filled again by bindView.
		updateRowWithInformation(cursor, genericView);

		return genericView;
	}

	/**
	 * Closes only the wrapper's cursor.
	 */
	public void close() throws IOException {
		if (cursorWrapper != null) {
			cursorWrapper.close();
		}
	}

	/*
	 * This helper method updates a row view with the information associated with the cursor at its
	 * current position; it is used for binding views to data.
	 */
	private void updateRowWithInformation(Cursor cursor, LocaleAndIdView<Locale, String> view) {
		// Both id and locale columns must be in the cursor; the locale column text is used as the
		// language of a new Locale.
		String dataId = cursor.getString(cursor.getColumnIndex(dataIdColumn));
		view.setDataId(dataId);
		view.setLocale(new Locale(cursor.getString(cursor.getColumnIndex(localeColumn))));

		// from and to are parallel: column from[i] goes into the TextView with id to[i], so to
		// needs at least from.length entries.
		for (int index = 0; index < from.length; index++) {
			String value = cursor.getString(cursor.getColumnIndex(from[index]));
			TextView textView = (TextView) view.findViewById(to[index]);
			textView.setText(value);
		}
	}

}
