/*
 * Adapters implementing this track which rows, identified by ids of type T, are checked.
 */
package org.gallalio.anymallog.gui.adapter;

import java.util.ArrayList;

public interface CheckAwareAdapter<T> {
	void toggleCheckState(T id, boolean isChecked);

	void checkAll(boolean isToggled);

	void check(T idToSelect);

	ArrayList<T> getCheckedIds();
}
