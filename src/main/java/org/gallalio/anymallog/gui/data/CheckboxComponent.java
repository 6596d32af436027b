/*
 * Shows a boolean setting as one labelled check box, and writes its state back into the
 * component's current value on every change.
 */
package org.gallalio.anymallog.gui.data;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class CheckboxComponent extends PersistentGuiComponent<Boolean> {
    
    @Override
    public void addToLayout(Context context, LinearLayout parentLayout) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(getLabel());
        
        // A null value leaves the box unchecked.
        if (this.currentValue != null) {
            checkBox.setChecked(this.currentValue.booleanValue());
        }
        
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean checkState) {
                setCurrentValue(checkState);
            }
        });
        
        parentLayout.addView(checkBox);
    }
    
    @Override
    public Boolean getCurrentValue() {
        // A value that was never set reads as false, and that false is stored.
        if (this.currentValue == null) {
            this.currentValue = Boolean.FALSE;
        }
        
        return this.currentValue;
    }
}
