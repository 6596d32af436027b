package org.gallalio.anymallog.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * ToggleGroup that groups compound buttons (toggle buttons or radio buttons) placed in
 * its layout, directly or inside nested layouts, so that only one of them is checked.
 */
public class ToggleGroup extends AbstractToggleGroup implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Creates a new instance of ToggleGroup.
	 * @param context the view's context
	 */
	public ToggleGroup(final Context context) {
		super(context);
	}

	/**
	 * Creates a new instance of ToggleGroup.
	 * @param context the view's context
	 * @param attrs any attributes needed
	 */
	public ToggleGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		super.onCheckedChanged(buttonView, isChecked);
	}

	/**
	 * @see org.gallalio.anymallog.gui.AbstractToggleGroup#registerView(android.view.View)
	 */
	@Override
	void registerView(final View child) {
		if (child instanceof CompoundButton) {
			((CompoundButton) child).setOnCheckedChangeListener(this);
		} else if (child instanceof ViewGroup) {
			// A layout is added with its children already inflated, so its buttons are
			// registered here.
			final ViewGroup layout = (ViewGroup) child;
			for (int index = 0; index < layout.getChildCount(); index++) {
				registerView(layout.getChildAt(index));
			}
		}
	}
}
