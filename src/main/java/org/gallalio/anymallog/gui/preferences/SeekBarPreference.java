package org.gallalio.anymallog.gui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.gallalio.anymallog.R;

/**
 * Chooses a search radius from 0 (a dynamic range) to maxValue with a seek bar in a dialog. The
 * value is stored as int, and the change listener receives it as Integer.
 */
public class SeekBarPreference extends DialogPreference {

	private int maxValue = 100;

	private int defaultValue = 0;

	private SeekBar seekBar = null;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.SeekBarPreference);
		maxValue = attributes.getInt(R.styleable.SeekBarPreference_maxValue, maxValue);
		defaultValue = attributes.getInt(R.styleable.SeekBarPreference_defaultValue,
				defaultValue);
		attributes.recycle();

		setDialogLayoutResource(R.layout.seekbar_range_view);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		final TextView selectedRange = (TextView) view
				.findViewById(R.id.textViewSelectedRange);
		((TextView) view.findViewById(R.id.textViewRangeStart))
				.setText(R.string.dynamicRange);
		((TextView) view.findViewById(R.id.textViewRangeEnd)).setText(maxValue
				+ getContext().getString(R.string.rangeUnit));

		seekBar = (SeekBar) view.findViewById(R.id.SeekBarRange);
		seekBar.setMax(maxValue);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar changedBar, int progress,
					boolean fromUser) {
				selectedRange.setText(progress > 0 ? progress
						+ getContext().getString(R.string.rangeUnit) : getContext()
						.getString(R.string.dynamicRange));
			}

			public void onStartTrackingTouch(SeekBar changedBar) {
			}

			public void onStopTrackingTouch(SeekBar changedBar) {
			}
		});
		// Set after the listener so the label shows the stored value too. setProgress does not
		// call the listener when the progress stays 0, so the label is set for that case here.
		selectedRange.setText(R.string.dynamicRange);
		seekBar.setProgress(getPersistedInt(defaultValue));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult && seekBar != null) {
			int value = seekBar.getProgress();
			if (callChangeListener(Integer.valueOf(value))) {
				persistInt(value);
			}
		}
		seekBar = null;
	}

}
