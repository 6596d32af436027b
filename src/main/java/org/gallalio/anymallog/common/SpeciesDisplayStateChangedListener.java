package org.gallalio.anymallog.common;

import org.gallalio.anymallog.data.SpeciesInformation;

/**
 * Abstract methods for methods changing the species display state.
 *
 */
public interface SpeciesDisplayStateChangedListener {

  /**
   * Return true if the species display state of the executed method should be changed.
   * 
   * @param group        The group whose marked flag should be set
   * @param isChecked    The marked flag to set
   * @return Boolean containing true (can be shown) and false (can not be shown).
   */
  boolean isChangeStateAllowed(int group, boolean isChecked);

  /**
   * Resets the entire list of species to all not displayed.
   *
   */
  void resetContent();

  /**
   * Sets the display state of the species with the given index to the specified.
   *
   * @param index The index of the species.
   * @param displayState The new display state.
   * @return boolean containing true if the display state was adjusted.
   */
  boolean onSpeciesDisplayStateChanged(Integer index, boolean displayState);

  /**
   * Takes no arguments, so implementers must fetch the new species set themselves.
   */
  void newSpeciesSetAvailable();

  /**
   * Called when species information was added.
   * @param speciesInformation The added species information.
   */
  void speciesInformationAdded(SpeciesInformation speciesInformation);
}
