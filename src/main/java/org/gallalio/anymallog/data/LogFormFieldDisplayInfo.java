package org.gallalio.anymallog.data;

/**
 * One filled log form field as shown with a sighting: its type, label, value and, for checkbox sets, the
 * comma-separated item names.
 */
public class LogFormFieldDisplayInfo {
	private String type = null;
	private String label = null;
	private String value = null;
	private String items = null;

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public String getItems() {
		return items;
	}

	public void setItems(final String items) {
		this.items = items;
	}
}
