/*
 * Stores a rating in a field and copies it into the row's RatingBar each time the row's view is
 * bound.
 */
package org.gallalio.anymallog.gui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.RatingBar;

import org.gallalio.anymallog.R;

/**
 * A preference row showing a rating below its title.
 */
public class RatingBarPreference extends Preference {

	private float rating = 0;

	public RatingBarPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.ratingbarpreference);
	}

	public void setRating(float rating) {
		this.rating = rating;
		// notifyChanged makes the screen rebind the row, so the new rating reaches onBindView.
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((RatingBar) view.findViewById(R.id.ratingBar)).setRating(rating);
	}

}
