package de.soltevo.gui;

import android.view.View;
import android.view.animation.Animation;

/**
 * Simple {@link Animation.AnimationListener}-implementation to fade a {@link View} out.
 */
public class FadeOutAnimationListener implements Animation.AnimationListener {

	/**
	 * The animated {@link View}.
	 */
	private View animatedView = null;

	/**
	 * C'tor
	 * 
	 * @param animatedView
	 *          {@link View} that should be animated.
	 */
	public FadeOutAnimationListener(View animatedView) {
		super();
		this.animatedView = animatedView;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// GONE hides the view and also frees its space in the layout once the fade finishes, so it
		// does not snap back visible.
		animatedView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// not implemented
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// not implemented
	}

}
