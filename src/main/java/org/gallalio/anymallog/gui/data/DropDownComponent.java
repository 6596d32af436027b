/*
 * Shows a titled spinner whose entries come from the comma-separated items parameter, and keeps
 * the selected entry as the current value. The default parameter supplies the preselection, and a
 * value that is already set takes its place.
 */
package org.gallalio.anymallog.gui.data;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.gallalio.anymallog.data.Parameter;

public class DropDownComponent extends PersistentGuiComponent<String> {

	@Override
	public void addToLayout(Context context, LinearLayout parentLayout) {
		parentLayout.setOrientation(LinearLayout.VERTICAL);

		// First add the title of the component.
		TextView textView = new TextView(context);
		textView.setText(getLabel());

		parentLayout.addView(textView);

		Spinner spinner = new Spinner(context);

		LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		spinner.setLayoutParams(spinnerParams);

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		String defaultValue = null;

		// Items are appended in parameter order. When there are several default parameters, the
		// last one read here wins.
		for (Parameter<?> parameter : getParameters()) {
			if ("items".equals(parameter.getParameterName())) {
				String valuesString = (String) parameter.getParameterValue();
				String[] items = valuesString.split(",");

				for (String item : items) {
					spinnerAdapter.add(item);
				}
			} else if ("default".equals(parameter.getParameterName())) {
				defaultValue = (String) parameter.getParameterValue();
			}
		}

		spinner.setAdapter(spinnerAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView,
					View SpinnerView, int position, long selectedId) {
				// The selected entry's text is stored, not its position.
				setCurrentValue((String) adapterView.getSelectedItem());
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Losing the selection clears the value.
				setCurrentValue(null);
			}
		});

		// A stored value overrides the default parameter for the preselection.
		if (this.currentValue != null) {
			defaultValue = this.currentValue;
		}

		if (defaultValue != null) {
			spinner.setSelection(spinnerAdapter.getPosition(defaultValue));
		}

		parentLayout.addView(spinner);
	}

	@Override
	public String getCurrentValue() {
		// Falls back to the first default parameter and stores it. Without one, the value stays
		// null.
		if (this.currentValue == null) {
			for (Parameter<?> parameter : getParameters()) {
				if ("default".equals(parameter.getParameterName())) {
					this.currentValue = (String) parameter.getParameterValue();
					break;
				}
			}
		}

		return this.currentValue;
	}
}
