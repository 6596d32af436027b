package org.gallalio.anymallog.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Represents a group of toggle buttons or radio buttons of which only one can be 
 * selected and active at a time. Once a button is activated, the button that was 
 * previously checked is now unchecked.
 */
public abstract class AbstractToggleGroup extends LinearLayout {

	/** The id of the currently checked view. All other views are unchecked. */
	private int checkedID = 0;
	/** The listener that is registered to changes of the checked state.
	 */
	private OnCheckedButtonChangedListener checkChangedListener = null;

	/** The listener to subscribe for changes in the selected view. */
	public interface OnCheckedButtonChangedListener {
		/**
		 * Notification that the selection (checked view) in the
		 * group has changed.
		 *
		 * @param group the group in which the checked view changed
		 * @param checkedId the unique ID of the currently checked view
		 */
		void onCheckedButtonChanged(AbstractToggleGroup group, int checkedId);
	}

	public AbstractToggleGroup(final Context context) {
		super(context);
	}

	public AbstractToggleGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reset the group so that no button is checked, toggling the currently
	 * checked button off.
	 */
	public void reset() {
		// 0 means no button is checked.
		if (checkedID != 0) {
			final View toggleable = findViewById(checkedID);
			if (toggleable != null && toggleable instanceof Checkable) {
				// Cleared before the uncheck, so if it leads back into onCheckedChanged,
				// the button is no longer seen as the checked one and is not toggled on again.
				checkedID = 0;
				((Checkable) toggleable).setChecked(false);
			}
			// Also cleared when the view is missing or not Checkable.
			checkedID = 0;
		}
	}

	/**
	 * Register a view added to this group.
	 *
	 * @param view the view to register
	 */
	abstract void registerView(View view);

	/**
	 * @see android.widget.RadioGroup#addView(View)
	 */
	@Override
	public void addView(final View child) {
		super.addView(child);
		// ViewGroup's addView overloads call one another, so registerView may run more than once
		// for the same child and has to tolerate that.
		registerView(child);
	}

	/**
	 * @see android.widget.RadioGroup#addView(View, int)
	 */
	@Override
	public void addView(final View child, final int index) {
		super.addView(child, index);
		registerView(child);
	}

	/**
	 * @see android.widget.RadioGroup#addView(View, int, android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		registerView(child);
	}

	/**
	 * Set the current checked view with the specified id.
	 *
	 * @param id the id of the current checked view
	 */
	public void check(final int id) {
		// The previously checked view is unchecked after checkedID moves on, so its callback is
		// ignored; then the new view is set checked. No listener is notified.
		if (id != checkedID) {
			final View previous = findViewById(checkedID);
			this.checkedID = id;
			if (previous instanceof Checkable) {
				((Checkable) previous).setChecked(false);
			}
		}
		this.checkedID = id;
		setViewCheckedState(true);
	}

	/**
	 * Clear the checked state within the buttons in the AbstractToggleButton.
	 */
	public void clearCheck() {
		// The view is looked up through checkedID before the id is reset, and unchecked afterwards
		// so its callback does not check it again.
		final View view = findViewById(checkedID);
		checkedID = 0;
		if (view instanceof Checkable) {
			((Checkable) view).setChecked(false);
		}
	}

	@Override
	public LayoutParams generateLayoutParams(final AttributeSet attrs) {
		return super.generateLayoutParams(attrs);
	}

	/**
	 * Get the id of the current checked view.
	 *
	 * @return the unique ID of the currently selected view or 0 if no
	 * button has been selected (initial state)
	 */
	public int getCheckedId() {
		return checkedID;
	}

	/**
	 * Register a callback to invoke when the checked view of the
	 * AbstractToggleGroup changes.
	 *
	 * @param listener the information about when the AbstractToggleGroup checked
	 *        view has been changed
	 */
	public void setOnCheckedChangeListener(final OnCheckedButtonChangedListener listener) {
		this.checkChangedListener = listener;
	}

	/** After the states of the current buttons have been set the button changed
	 * listeners are called to inform them about the button states. */
	protected void fireCheckedChanged() {
		if (checkChangedListener != null) {
			checkChangedListener.onCheckedButtonChanged(this, checkedID);
		}
	}

	protected void onCheckedChanged(final View changedButton, final boolean isChecked) {
		if (changedButton.getId() != checkedID) {
			if (isChecked) {
				// Looked up before checkedID is overwritten, since afterwards the previous button
				// could no longer be found.
				final View toggleButton = findToggledViewById(checkedID);
				// Set before the old button is unchecked, so the old button's own callback is
				// ignored.
				checkedID = changedButton.getId();

				/* Only if state changed to activated uncheck other. */
				if (toggleButton != null && toggleButton instanceof Checkable) {
					// RadioButton.toggle() does not uncheck a checked radio button, so
					// setChecked(false) is needed.
					if (toggleButton instanceof RadioButton) {
						((RadioButton) toggleButton).setChecked(false);
					} else {
						((Checkable)toggleButton).toggle();
					}
				}
				fireCheckedChanged();
			}
		} else {
			// Unchecking the current button directly is undone, so a button cannot be cleared by
			// tapping it again; only checking another button, reset or clearCheck clears it.
			if (!isChecked
					&& changedButton instanceof Checkable) {
				((Checkable)changedButton).toggle();
			}
		}
	}

	/**
	 * Find the {@link View} of this toggle group with the passed id.
	 * 
	 * @param id the id of the view to get
	 * @return the view of this layout with the passed id
	 */
	public View findToggledViewById(final int id) {
		return super.findViewById(id);
	}

	/**
	 * Sets the checked state of the currently checked view if it differs
	 * from the passed state.
	 */
	private void setViewCheckedState(final boolean checked) {
		final View view = findViewById(this.checkedID);
		if (view != null && view instanceof Checkable) {
			final Checkable viewToCheck = (Checkable) view;
			// setChecked is skipped when the state already matches, which avoids triggering the
			// button's listeners for nothing.
			if (checked != viewToCheck.isChecked()) {
				viewToCheck.setChecked(checked);
			}
		}
	}
}
