/*
 * Stand-in for the ASE NumberPicker widget, which no package registry serves. Written for this
 * project with only the members its code calls: a minus button, a number field and a plus
 * button, built in code, keeping the value within the set range.
 */
package com.google.ase.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class NumberPicker extends LinearLayout {

	/** Notified whenever the current value changes. */
	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	private final EditText text;
	private int start = 0;
	private int end = Integer.MAX_VALUE;
	private int current = 0;
	private OnChangedListener listener = null;
	/** Set while the field is written by the picker itself, so its watcher ignores it. */
	private boolean updatingText = false;

	public NumberPicker(final Context context) {
		this(context, null);
	}

	public NumberPicker(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		final Button decrement = new Button(context);
		decrement.setText("-");
		decrement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				changeCurrent(current - 1, true);
			}
		});

		text = new EditText(context);
		text.setInputType(InputType.TYPE_CLASS_NUMBER);
		text.setGravity(Gravity.CENTER);
		text.setMinEms(3);
		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int st, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int st, final int before, final int count) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				if (!updatingText) {
					try {
						final int typed = Integer.parseInt(s.toString());
						// Typed values outside the range are not taken over.
						if (typed >= start && typed <= end) {
							changeCurrent(typed, false);
						}
					} catch (final NumberFormatException e) {
						// Empty or partial input keeps the current value.
					}
				}
			}
		});
		text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (!hasFocus) {
					showCurrent();
				}
			}
		});

		final Button increment = new Button(context);
		increment.setText("+");
		increment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				changeCurrent(current + 1, true);
			}
		});

		addView(decrement);
		addView(text);
		addView(increment);
		showCurrent();
	}

	/** Sets the allowed range; the current value is moved into it. */
	public void setRange(final int start, final int end) {
		this.start = start;
		this.end = end;
		setCurrent(current);
	}

	/** Sets the current value, kept within the range, without notifying the listener. */
	public void setCurrent(final int value) {
		current = Math.max(start, Math.min(end, value));
		showCurrent();
	}

	public int getCurrent() {
		return current;
	}

	public void setOnChangeListener(final OnChangedListener listener) {
		this.listener = listener;
	}

	private void changeCurrent(final int value, final boolean updateText) {
		final int old = current;
		current = Math.max(start, Math.min(end, value));
		if (updateText) {
			showCurrent();
		}
		if (old != current && listener != null) {
			listener.onChanged(this, old, current);
		}
	}

	private void showCurrent() {
		updatingText = true;
		text.setText(Integer.toString(current));
		text.setSelection(text.getText().length());
		updatingText = false;
	}
}
