package org.gallalio.anymallog.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.gallalio.anymallog.R;
import org.gallalio.anymallog.util.OnCheckedChangeListener;

/**
 * This class provides an interface similar to the checkable class in order to
 * display id elements of arbitrary data type. These elements have a check mark
 * that can be checked / unchecked. State changes are propagated via a 
 * listener interface.
 * 
 * ATTENTION: Currently there is no general toggle mechanism upon view click!
 * 
 * The inflated layout has to contain a checkable view with the id checkbox.
 * This class makes assumptions about the through referenced views and will
 * crash if these are not present or have different type.
 * 
 * @param <T> data type of the id element
 * 
 * @see OnCheckedChangeListener
 */
public class GenericIdView<T> extends LinearLayout implements CheckChangeProvider {
	
	// the current check state
	private boolean checked = false;
	// listener list
	private ArrayList<OnCheckedChangeListener> listeners = new ArrayList<OnCheckedChangeListener>();
	// match property
	private T dataId = null;
	
	/**
	 * The layout is inflated without attaching and then added, so its root becomes this view's
	 * only child. It must contain a Checkable with id checkbox.
	 */
	public GenericIdView(Context context, AttributeSet attrs, int layoutResource) {
		super(context, attrs);
		
		// inflate the layout of the view
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(layoutResource, this, false);
		addView(layout);
	}
	
	/**
	 * @return the data item instance
	 */
	public T getDataId() {
		return this.dataId;
	}

	/**
	 * @param dataId the datas identifier
	 */
	public void setDataId(T dataId) {
		this.dataId = dataId;
	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}

	/**
	 * Listeners fire even when the state does not change.
	 */
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		
		// change image
		Checkable checkable = (Checkable) this.findViewById(R.id.checkbox);
		checkable.setChecked(checked);
		
		// call listeners
		fireCheckChanged(this.checked);
	}

	@Override
	public void toggle() {
		// The flag and the checkbox are flipped separately, so they stay equal only while both
		// started equal. setChecked sets both.
		this.checked = !this.isChecked();

		// toggle image
		Checkable checkable = (Checkable) this.findViewById(R.id.checkbox);
		checkable.toggle();
		
		// call listeners
		fireCheckChanged(this.checked);
	}
	
	private void fireCheckChanged(boolean isChecked) {
		for (OnCheckedChangeListener listener : listeners) {
			listener.onCheckedChanged(this, isChecked);
		}
	}

	/**
	 * This adds a listener rather than replacing one. Duplicates are ignored, and there is no way
	 * to remove one.
	 */
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
}
