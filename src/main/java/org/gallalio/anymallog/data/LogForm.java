package org.gallalio.anymallog.data;

import java.util.ArrayList;

/**
 * A log form: its identity (id, locale, version), its name, whether it is enabled for logging and the gui components
 * forming its fields.
 */
public class LogForm implements ChildDataContainer<GuiComponent> {
	private int id = -1;
	private String name = null;
	private String locale = null;
	private int version = 0;
	/** A new form is enabled, as LOGFORMS stores a form it inserts. */
	private boolean enabled = true;
	private ArrayList<GuiComponent> components = new ArrayList<GuiComponent>();

	public LogForm() {
	}

	public LogForm(final int id, final String name, final String locale, final int version, final boolean enabled) {
		this.id = id;
		this.name = name;
		this.locale = locale;
		this.version = version;
		this.enabled = enabled;
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(final String locale) {
		this.locale = locale;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(final int version) {
		this.version = version;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The live list of the form's fields, never null.
	 */
	public ArrayList<GuiComponent> getComponents() {
		return components;
	}

	@Override
	public GuiComponent getChild(final int location) {
		return components.get(location);
	}

	@Override
	public int size() {
		return components.size();
	}
}
