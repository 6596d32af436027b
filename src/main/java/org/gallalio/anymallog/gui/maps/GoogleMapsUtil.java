package org.gallalio.anymallog.gui.maps;

public class GoogleMapsUtil {

	/*
	 * Utility class for handling with coordinates in google map
	 */

	public static int convertToMicroDegree(double value) {
		// Truncates toward zero, so 52.5 becomes 52500000.
		return (int) (value * 1E6);
	}

	public static double convertToDegree(int value) {
		// Inverse: 52500000 becomes 52.5.
		return value / 1E6;
	}
	
}
