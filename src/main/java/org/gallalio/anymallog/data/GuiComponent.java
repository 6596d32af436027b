/*
 * Mutable node of a GUI description tree: each component has an id, label, type string, order
 * number, a parameter list and nested child components.
 */
package org.gallalio.anymallog.data;

import java.util.ArrayList;

/**
 * Base definition of a gui component
 */
public class GuiComponent {
	protected int id = -1;

	protected String label = null;

	/**
	 * Starts at the largest int, so it is never below any order number set explicitly.
	 */
	protected int ordernumber = Integer.MAX_VALUE;

	protected String type = null;
	protected ArrayList<Parameter<?>> parameterList = null;
	protected ArrayList<GuiComponent> componentList = null;

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public int getOrdernumber() {
		return ordernumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setOrdernumber(final int ordernumber) {
		this.ordernumber = ordernumber;
	}

	/**
	 * Both list getters create their list on first access and return the stored instance, so
	 * additions through the result are kept.
	 */
	public ArrayList<Parameter<?>> getParameters() {
		if (parameterList == null) {
			parameterList = new ArrayList<Parameter<?>>();
		}
		return parameterList;
	}

	public ArrayList<GuiComponent> getGuiComponents() {
		if (componentList == null) {
			componentList = new ArrayList<GuiComponent>();
		}
		return componentList;
	}

}
