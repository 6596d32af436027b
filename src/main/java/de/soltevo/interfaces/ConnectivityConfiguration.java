package de.soltevo.interfaces;

/**
 * Tells the connectivity service which network types it may use.
 */
public interface ConnectivityConfiguration {
	/**
	 * Control access over mobile traffic if no wifi traffic is available.
	 */
	boolean isUsingMobileTraffic();
	
	/**
	 * Control access over wireless traffic.
	 */
	boolean isUsingWirelessTraffic();
}
