/*
 * Fills a row view for one element; the returned view is displayed.
 */
package de.soltevo.gui.adapter;

import android.view.View;

public interface UpdateViewCallback {

	View updateView(int groupPosition, View view, Object element, boolean isLastElement);
}
