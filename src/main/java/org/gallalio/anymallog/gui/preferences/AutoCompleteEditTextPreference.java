/*
 * Shows an autocomplete field in a dialog, filled from the stored string and given the adapter. On
 * a positive close it stores the typed text only if the change listener accepts it.
 */
package org.gallalio.anymallog.gui.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import org.gallalio.anymallog.R;

/**
 * A text preference whose field proposes completions from an adapter. The text is stored as
 * String, and the change listener receives it as String.
 */
public class AutoCompleteEditTextPreference extends DialogPreference {

	/**
	 * Read only when the dialog view is bound, so setAdapter takes effect from the next opening.
	 */
	private ArrayAdapter<String> adapter = null;

	private AutoCompleteTextView textView = null;

	public AutoCompleteEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.autocompletepreference);
	}

	public void setAdapter(ArrayAdapter<String> adapter) {
		this.adapter = adapter;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		textView = (AutoCompleteTextView) view
				.findViewById(R.id.AutoCompleteTextViewLanguage);
		textView.setAdapter(adapter);
		// With false, the stored text, or "" when none exists, is shown without filtering the
		// proposals.
		textView.setText(getPersistedString(""), false);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult && textView != null) {
			String value = textView.getText().toString();
			if (callChangeListener(value)) {
				persistString(value);
			}
		}
		// Dropping the closed dialog's field keeps a later close without binding from reading it.
		textView = null;
	}

}
