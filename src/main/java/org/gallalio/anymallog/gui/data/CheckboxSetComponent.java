/*
 * Shows a titled group of check boxes, one per entry of the comma-separated items parameter, and
 * keeps their states in a Boolean array that matches the entries by index. Both addToLayout and
 * getCurrentValue create the array through initializeItems when none exists yet, so either may be
 * called first.
 */
package org.gallalio.anymallog.gui.data;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.gallalio.anymallog.data.Parameter;

public class CheckboxSetComponent extends PersistentGuiComponent<Boolean[]> {
    
    @Override
    public void addToLayout(Context context, LinearLayout parentLayout) {
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        
        // First add the title of the component.
        TextView textView = new TextView(context);
        textView.setText(getLabel());

        parentLayout.addView(textView);

        for (Parameter<?> parameter : getParameters()) {
            if ("items".equals(parameter.getParameterName())) {
                String valuesString = (String) parameter.getParameterValue();
                // Example: items "red,green,blue" give three boxes at indexes 0 to 2 and, if no
                // value exists yet, the array false, false, false. A stored array is used as it
                // is, indexed by the same positions.
                String[] items = initializeItems(valuesString);
                
                for (int index = 0; index < items.length; index++) {
                    CheckBox checkBox = new CheckBox(context);
                    checkBox.setText(items[index]);
                    checkBox.setChecked(this.currentValue[index]);
                    // The index in the tag tells the listener which array slot belongs to this
                    // box.
                    checkBox.setTag(Integer.valueOf(index));
                    
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        
                        @Override
                        public void onCheckedChanged(CompoundButton checkbox, boolean newValue) {
                            int checkboxIndex = ((Integer) checkbox.getTag()).intValue();
                            // Writes straight into the stored array.
                            getCurrentValue()[checkboxIndex] = newValue;
                        }
                    });
                    
                    parentLayout.addView(checkBox);                    
                }
            }
        }
    }
    
    @Override
    public Boolean[] getCurrentValue() {
        // Without an items parameter the value stays null.
        if (this.currentValue == null) {
            for (Parameter<?> parameter : getParameters()) {
                if ("items".equals(parameter.getParameterName())) {
                    String valuesString = (String) parameter.getParameterValue();
                    initializeItems(valuesString);
                }
            }
        }
        
        return this.currentValue;
    }
    
    private String[] initializeItems(String valuesString) {
        // split drops trailing empty strings, so "a,b," yields two items.
        String[] items = valuesString.split(",");
        
        // An existing array is kept, so this only fills in defaults.
        if (this.currentValue == null) {
            this.currentValue = new Boolean[items.length];
            Arrays.fill(this.currentValue, Boolean.FALSE);
        }
        
        return items;
    }
}
