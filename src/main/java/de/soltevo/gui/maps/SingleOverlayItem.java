package de.soltevo.gui.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;

/**
 * Class representing an item on the google maps overlay.
 * This class extends {@link GenericOverlayItem} and keeps the displayed item information.
 */
public class SingleOverlayItem<T extends OverlayItemInformation> extends GenericOverlayItem<T> {

  private T itemInformation = null;

  /**
   * Constructor for item on overlay.
   */
  public SingleOverlayItem(GeoPoint point, T information, Drawable marker) {
    super(point, information, marker);
    // Kept in this class as well as passed to the superclass; setItemInformation replaces only
    // this field and does not hand the new value to the superclass.
    this.itemInformation = information;
  }

  /**
   * Returns information as instance of {@link OverlayItemInformation}.
   *
   */
  public T getItemInformation() {
    return this.itemInformation;
  }

  /**
   * Sets information as instance of {@link OverlayItemInformation}.
   *
   */
  public void setItemInformation(T info) {
    this.itemInformation = info;

  }

}
