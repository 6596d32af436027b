/*
 * Builds read-only views for one logged form field inside the given LinearLayout, chosen by the
 * field's type string. text, number and dropdown get a label and value row, checkbox gets one
 * disabled checkbox, and checkboxset gets a vertical label plus one disabled checkbox per item.
 * Any other type adds nothing.
 */
package org.gallalio.anymallog.gui.layout;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.gallalio.anymallog.data.LogFormFieldDisplayInfo;

public class LayoutFactory {
	
	public static void createGuiComponent(LinearLayout parentLayout, Context context, LogFormFieldDisplayInfo info) {
		String type = info.getType();
		
		if ("text".equals(type) || "number".equals(type) || "dropdown".equals(type)) {
			parentLayout.setOrientation(LinearLayout.HORIZONTAL);
			TextView label = new TextView(context);
			label.setText(info.getLabel() + ": ");
			parentLayout.addView(label);
			TextView value = new TextView(context);
			value.setText(info.getValue());
			parentLayout.addView(value);
		} else if ("checkbox".equals(type)) {
			CheckBox checkbox = new CheckBox(context);
			checkbox.setText(info.getLabel());
			// parseBoolean gives true only for "true" in any case; anything else, null included,
			// leaves the box unchecked.
			checkbox.setChecked(Boolean.parseBoolean(info.getValue()));
			checkbox.setEnabled(false);
			parentLayout.addView(checkbox);
		} else if ("checkboxset".equals(type)) {
			parentLayout.setOrientation(LinearLayout.VERTICAL);
			TextView label = new TextView(context);
			label.setText(info.getLabel());
			parentLayout.addView(label);
			
			String []items = info.getItems().split(",");
			String []values = info.getValue().split(",");
			for (int i = 0; i < items.length; i++) {
				CheckBox checkbox = new CheckBox(context);
				checkbox.setText(items[i]);
				// Values match items by position and are trimmed, so spaces after commas are
				// allowed. With items "a,b,c" and value "true, false", only a is checked, and c
				// has no value so it stays unchecked.
				checkbox.setChecked(i < values.length && Boolean.parseBoolean(values[i].trim()));
				checkbox.setEnabled(false);
				parentLayout.addView(checkbox);
			}
		}
	}
}
