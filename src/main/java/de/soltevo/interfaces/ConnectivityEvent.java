package de.soltevo.interfaces;

/**
 * Possible connectivity events  
 */
public enum ConnectivityEvent {
	/**
	 * WiFi is enabled
	 */
	WiFiEnabled,
	
	/**
	 * Mobile network is enabled
	 */
	MobileEnabled,
}
