package org.gallalio.anymallog.data;

/**
 * The value a sighting holds for one field of a log form in a given version.
 */
public class LogformInfo {
	private int formId = -1;
	private int fieldId = -1;
	private int version = 0;
	private String value = null;

	public LogformInfo(final int formId, final int fieldId, final int version, final String value) {
		this.formId = formId;
		this.fieldId = fieldId;
		this.version = version;
		this.value = value;
	}

	public int getFormId() {
		return formId;
	}

	public int getFieldId() {
		return fieldId;
	}

	public int getVersion() {
		return version;
	}

	public String getValue() {
		return value;
	}
}
