/*
 * Shows a titled, centred number picker over the range 0 to 999, and keeps the chosen number as
 * the current value, which defaults to 0.
 */
package org.gallalio.anymallog.gui.data;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ase.widget.NumberPicker;

public class NumberPickerComponent extends PersistentGuiComponent<Integer> {
    
    /**
     * Value used whenever none has been set.
     */
    private static final Integer DefaultValue = Integer.valueOf(0);
    
    public NumberPickerComponent() {
    }
    
    @Override
    public void addToLayout(Context context, LinearLayout parentLayout) {
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        
        // First add the title of the component.
        TextView textView = new TextView(context);
        textView.setText(getLabel());
        
        parentLayout.addView(textView);
        
        NumberPicker numberPicker = new NumberPicker(context);
        
        LinearLayout.LayoutParams numberPickerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        numberPicker.setRange(0, 999);
        numberPickerParams.gravity = Gravity.CENTER_HORIZONTAL;
        
        numberPicker.setLayoutParams(numberPickerParams);
        
        // A stored value is shown in the picker. Otherwise only the stored value is set to 0.
        if (this.currentValue != null) {
            numberPicker.setCurrent(currentValue.intValue());
        } else {
            this.currentValue = DefaultValue;
        }
        
        numberPicker.setOnChangeListener(new NumberPicker.OnChangedListener() {
            
            @Override
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                // Each change stores the new number.
                setCurrentValue(newVal);
            }
        });
        
        parentLayout.addView(numberPicker);
    }
    
    @Override
    public Integer getCurrentValue() {
        // Reading before any value is set stores and returns 0.
        if (this.currentValue == null) {
            this.currentValue = DefaultValue;
        }
        
        return this.currentValue;
    }
}
