package org.gallalio.anymallog.gui.data;

import android.content.Context;
import android.widget.LinearLayout;

import org.gallalio.anymallog.data.GuiComponent;

/**
 * Holds a typed value for a form component. Subclasses build the widgets and write user changes
 * back through setCurrentValue().
 */
abstract public class PersistentGuiComponent<T> extends GuiComponent {
    
    protected T currentValue = null;
    
    /**
     * The default constructor for the component.
     */
    public PersistentGuiComponent() {
    }
    
    public PersistentGuiComponent(GuiComponent parent) {
        // Copy all properties from the parent component:
        this.label = parent.getLabel();
        this.ordernumber = parent.getOrdernumber();
        this.type = parent.getType();
        
        // The parent's parameters and child components are added to this component's own lists.
        // The entries themselves are the same objects as the parent's.
        this.getParameters().addAll(parent.getParameters());
        this.getGuiComponents().addAll(parent.getGuiComponents());
    }
    
    public PersistentGuiComponent(GuiComponent parent, T currentValue) {
        // The value is set after the properties are copied.
        this(parent);
        this.currentValue = currentValue;
    }
    
    /**
     * The current value of the component. 
     * @return the current value, may be null.
     */
    public T getCurrentValue() {
        return this.currentValue;
    }
    
    public void setCurrentValue(T currentValue) {
        this.currentValue = currentValue;
    }
    
    /**
     * Adds this component to a parent layout.
     * @param context the context to work within.
     * @param parentLayout the parent layout to which this component is added.
     */
    abstract public void addToLayout(Context context, LinearLayout parentLayout);
}
