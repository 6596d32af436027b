/*
 * A ViewFlipper that picks its slide direction from the way the user moves: going forward slides
 * the new page in from the right and the old one out to the left, and going back does the reverse.
 * The four animations are built once at construction from the platform AnimationUtils factories,
 * with a duration read from the layout attributes. showNext and showPrevious install the matching
 * pair before each flip. When enabled, the back key steps back one page until the first page is
 * reached.
 */
package org.gallalio.anymallog.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import org.gallalio.anymallog.R;

public class AnimatedViewFlipper extends ViewFlipper {
    private static final int DefaultAnimationDuration = 500;

    private Animation viewFadeInFromLeft = null;
    private Animation viewFadeOutToLeft = null;
    private Animation viewFadeInFromRight = null;
    private Animation viewFadeOutToRight = null;
    private boolean handleBackKey = false;

    public AnimatedViewFlipper(Context context) {
        this(context, null);
    }

    public AnimatedViewFlipper(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initialize(context, attributeSet);
    }
    
	/**
	 * Back is consumed only while a page after the first is shown; on page 0, or for any other
	 * key, the event goes to the superclass so the hosting activity can still react, for example
	 * by closing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (this.handleBackKey && KeyEvent.KEYCODE_BACK == keyCode) {
			if (this.getDisplayedChild() != 0) {
				this.showPrevious();
				handled = true;
			}
		}
		
		if (!handled) {
			return super.onKeyDown(keyCode, event);
		}
		return handled;
	}

    /**
     * makeInAnimation(context, false) slides in from the right and makeOutAnimation(context,
     * false) slides out to the left; passing true gives the mirrored pair used when going back.
     */
    private void createAndConfigureAnimations(Context context, int animationDuration) {
        this.viewFadeInFromRight = AnimationUtils.makeInAnimation(context, false);
        this.viewFadeOutToLeft = AnimationUtils.makeOutAnimation(context, false);

        this.viewFadeInFromLeft = AnimationUtils.makeInAnimation(context, true);
        this.viewFadeOutToRight = AnimationUtils.makeOutAnimation(context, true);

        this.setDurations(animationDuration);
    }

    private void setDurations(int animationDuration) {
        this.viewFadeInFromRight.setDuration(animationDuration);
        this.viewFadeOutToLeft.setDuration(animationDuration);

        this.viewFadeInFromLeft.setDuration(animationDuration);
        this.viewFadeOutToRight.setDuration(animationDuration);
    }

    private void initialize(Context context, AttributeSet attributeSet) {
        TypedArray customAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.AnimatedViewFlipper);
        // Without the attribute, back handling is off and the duration is 500 ms.
        this.handleBackKey = customAttributes.getBoolean(R.styleable.AnimatedViewFlipper_handleBackKey, false);
        int animationDuration = customAttributes.getInt(R.styleable.AnimatedViewFlipper_animationTime,
        		DefaultAnimationDuration);
        // The TypedArray is recycled only after both values are read, since it must not be used
        // afterwards.
        customAttributes.recycle();
        this.createAndConfigureAnimations(context, animationDuration);
    }

    /**
     * Changes all four animations at once; they are never null here because the constructor has
     * already created them.
     */
    public void setAnimationDuration(int animationDuration) {
        this.setDurations(animationDuration);
    }

    /**
     * ViewFlipper plays whichever in/out animations are currently set, so the forward pair has to
     * be set again on every call; showPrevious may have swapped them.
     */
    @Override
    public void showNext() {
        super.setInAnimation(this.viewFadeInFromRight);
        super.setOutAnimation(this.viewFadeOutToLeft);
        super.showNext();
    }

    /**
     * Installs the mirrored pair, so a backward step, including one from the back key, slides the
     * pages the opposite way.
     */
    @Override
    public void showPrevious() {
        super.setInAnimation(this.viewFadeInFromLeft);
        super.setOutAnimation(this.viewFadeOutToRight);
        super.showPrevious();
    }

}
