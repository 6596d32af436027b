/*
 * A CompoundButton with only the two standard constructors, so its checked state and drawing come
 * entirely from CompoundButton.
 */
package org.gallalio.anymallog.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class OnOffIndicatorView extends CompoundButton {

	public OnOffIndicatorView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	public OnOffIndicatorView(Context context) {
		super(context);
	}
}
