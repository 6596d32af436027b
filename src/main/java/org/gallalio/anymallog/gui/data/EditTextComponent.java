/*
 * Shows a titled single-line text field that fills the width, and copies its full text into the
 * current value after every edit.
 */
package org.gallalio.anymallog.gui.data;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditTextComponent extends PersistentGuiComponent<String> {

	@Override
	public void addToLayout(Context context, LinearLayout parentLayout) {
		parentLayout.setOrientation(LinearLayout.VERTICAL);

		// First add the title of the component.
		TextView textView = new TextView(context);
		textView.setText(getLabel());

		parentLayout.addView(textView);

		EditText editField = new EditText(context);
		editField.setSingleLine();

		LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		editField.setLayoutParams(fieldParams);
		
		// The prefill happens before the watcher is attached, so it does not call setCurrentValue.
		if (this.currentValue != null) {
			editField.setText(this.currentValue);
		}
		
		editField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable text) {
				// The whole text is stored on each change. A field that has been emptied stores an
				// empty string, not null.
				setCurrentValue(text.toString());
			}
		});

		parentLayout.addView(editField);
	}
}
