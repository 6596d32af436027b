package org.gallalio.anymallog.data;

import java.util.ArrayList;

/**
 * A log form as shown with a sighting: its name and version and the fields filled for that sighting.
 */
public class LogFormDisplayInfo implements ChildDataContainer<LogFormFieldDisplayInfo> {
	private String name = null;
	private int version = 0;
	private ArrayList<LogFormFieldDisplayInfo> fieldInfo = new ArrayList<LogFormFieldDisplayInfo>();

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(final int version) {
		this.version = version;
	}

	/**
	 * The live list of the shown fields, never null.
	 */
	public ArrayList<LogFormFieldDisplayInfo> getFieldInfo() {
		return fieldInfo;
	}

	@Override
	public LogFormFieldDisplayInfo getChild(final int location) {
		return fieldInfo.get(location);
	}

	@Override
	public int size() {
		return fieldInfo.size();
	}
}
