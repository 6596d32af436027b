package de.soltevo.services;

import de.soltevo.interfaces.ConnectivityEvent;
import de.soltevo.interfaces.StateChangeListener;

/**
 * Interface for the operations available in the ConnectivityService.
 */
public interface ConnectivityService extends ServiceProvider.ServiceBase {
    /**
     * Add a listener which is notified on the event.
     *
     * @param listener
     *            the listener
     * @param event
     *            the type of event for this listener
     */
    public void addStateChangeListener(StateChangeListener<ConnectivityEvent, Boolean> listener,
            ConnectivityEvent event);

    /**
     * Remove a listener.
     *
     * @param listener
     *            the listener
     * @param event
     *            the type of event for this listener
     */
    public void removeStateChangeListener(StateChangeListener<ConnectivityEvent, Boolean> listener,
            ConnectivityEvent event);

    /**
     * Returns <tt>true</tt> if there is an active data connectivity.
     *
     * @return <tt>true</tt> if connectivity is currently present
     */
    public boolean isConnected();

    /**
     * Returns <tt>true</tt> if the application is allowed to use Wifi.
     *
     * @return <tt>true</tt> if traffic can be routed over Wifi
     */
    public boolean isWifiTrafficAllowedAndAvailable();

    /**
     * Returns <tt>true</tt> if the application is allowed to use mobile
     * traffic.
     *
     * @return <tt>true</tt> if traffic can be routed over mobile traffic
     */
    public boolean isMobileTrafficAllowedAndAvailable();

    /**
     * Returns <tt>true</tt> if the application is allowed to create any kind of
     * traffic.
     *
     * @return <tt>true</tt> if traffic can be routed
     */
    public boolean isTrafficAllowedAndAvailable();

    /**
     * Registers the broadcast receiver for connectivity changes.
     */
    public void register();

    /**
     * Unregisters the broadcast receiver for connectivity changes.
     */
    public void deregister();
}
