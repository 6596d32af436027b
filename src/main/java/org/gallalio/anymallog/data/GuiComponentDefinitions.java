/*
 * String constants for GUI component type names and for the parameter keys default, required and
 * items.
 */
package org.gallalio.anymallog.data;

/**
 * Definition of the available gui components
 */
public interface GuiComponentDefinitions {

	String Checkbox = "checkbox";

	String CheckboxSet = "checkboxset";

	String Text = "text";

	String Number = "number";

	String Dropdown = "dropdown";

	String ParameterDefault = "default";

	String ParameterRequired = "required";

	String ParameterItems = "items";

}
