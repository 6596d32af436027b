package de.soltevo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import de.soltevo.interfaces.ConnectivityConfiguration;
import de.soltevo.interfaces.ConnectivityEvent;
import de.soltevo.interfaces.StateChangeListener;

/**
 * This instance is both receiver and service. The constructor already registers it, so register()
 * is only needed after deregister().
 */
public class ConnectivityServiceImpl extends BroadcastReceiver implements ConnectivityService {
    private static final String TAG = ConnectivityServiceImpl.class.getName();

    /**
     * Compares a string literal with null and is therefore always false. The
     * runtime emulator check is held in {@link #isEmulator}.
     */
    public static final boolean IS_EMULATOR = "android_id" == null;

    /**
     * The context within we operate.
     */
    private Context context = null;

    /**
     * Holds whether we have connection state. This includes mobile networks and
     * Wifi.
     */
    private boolean isConnected = false;

    /**
     * List of informers.
     */
    private BaseApplicationInformer<ConnectivityEvent, StateChangeListener<ConnectivityEvent, Boolean>> listenerList = //NOSONAR
    new BaseApplicationInformer<ConnectivityEvent, StateChangeListener<ConnectivityEvent, Boolean>>();

    /**
     * Holds the users configuration which input is needed to decide on the
     * connectivity state.
     */
    private ConnectivityConfiguration configuration = null;

    /**
     * Connection state of Wifi.
     */
    private boolean isWirelessAvailable = false;

    /**
     * Connection state of mobile traffic.
     */
    private boolean isMobileAvailable = false;

    private ConnectivityManager connectivityManager = null;

    private boolean isEmulator = false;

    private boolean isShutdown = false;

    public ConnectivityServiceImpl(Context context, ConnectivityConfiguration connectivityConfiguration) {
        this.context = context;
        configuration = connectivityConfiguration;

        // Retrieve the system connectivity manager
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Register this instance on the receive loop for CONNECTIVITY_CHANGE
        // Intents
        this.context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // A missing ANDROID_ID is taken as running on an emulator, where every traffic query then
        // reports true regardless of configuration.
        isEmulator = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID) == null;
    }

    @Override
    public void onReceive(Context receiveContext, Intent intent) {
        // get intent's action
        String action = intent.getAction();

        // If this is not a connectivity change, return
        if (action == null || !action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }

        // Get values contained in the intent
        isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        NetworkInfo networkinfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        // Inform interested listeners about the connectivity change
        if (networkinfo != null) {
            // Only mobile and Wifi changes reach listeners; other network types update isConnected
            // silently. Listeners receive the overall connection flag, not the state of that one
            // network.
            switch (networkinfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    informListeners(ConnectivityEvent.MobileEnabled, isConnected);
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    informListeners(ConnectivityEvent.WiFiEnabled, isConnected);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void postInitialize() {
        // Only clears the flag; the receiver stays unregistered until register() is called.
        isShutdown = false;
    }

    @Override
    public void deregister() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a repeated deregister, e.g. shutdown after deregister(), only logs.
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException iaexc) {
            Log.i(TAG, "Failed to deregister a receiver: " + iaexc);
        }
    }

    @Override
    public void register() {
        try {
            // A registration failure is logged, not passed to the caller.
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (IllegalArgumentException iaexc) {
            Log.i(TAG, "Failed to register a receiver: " + iaexc);
        }
    }

    // ---------- API implementations from here on ---------------

    /**
     * Direct access to connectivity status
     *
     * @see de.soltevo.services.ConnectivityService#isTrafficAllowedAndAvailable()
     */
    @Override
    public boolean isTrafficAllowedAndAvailable() {
        boolean isAvailable = false;

        // After shutdown, reports false without querying the system.
        if (!isShutdown) {
            updateConnectivityState();

            isAvailable = isMobileAvailable || isWirelessAvailable;
        }
        return isAvailable;
    }

    /**
     * Direct access to connectivity status
     *
     * @see de.soltevo.services.ConnectivityService#isMobileTrafficAllowedAndAvailable()
     */
    @Override
    public boolean isMobileTrafficAllowedAndAvailable() {
        boolean isAvailable = false;
        if (!isShutdown) {
            updateConnectivityState();

            isAvailable = isMobileAvailable;
        }
        return isAvailable;
    }

    /**
     * Direct access to wireless connectivity status.
     *
     * @see de.soltevo.services.ConnectivityService#isWifiTrafficAllowedAndAvailable()
     */
    @Override
    public boolean isWifiTrafficAllowedAndAvailable() {
        boolean isAvailable = false;
        if (!isShutdown) {
            updateConnectivityState();

            isAvailable = isWirelessAvailable;
        }
        return isAvailable;
    }

    @Override
    public boolean isConnected() {
        // Uses the flag from the last broadcast, not a fresh system query; false before the first
        // broadcast arrives.
        return isConnected && !isShutdown;
    }

    /**
     * Queries the system and updates the internal connection states according
     * to the user's configuration.
     */
    private void updateConnectivityState() {

        // If we are running on an emulator, return always TRUE
        if (isEmulator) {
            isMobileAvailable = true;
            isWirelessAvailable = true;
            return;
        }

        // Check WIFI connection state
        if (configuration.isUsingWirelessTraffic()) {
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isWirelessAvailable = wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnectedOrConnecting();
        } else {
            isWirelessAvailable = false;
        }

        // Check mobile connection state
        if (configuration.isUsingMobileTraffic()) {
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            isMobileAvailable = mobileInfo != null && mobileInfo.isAvailable()
                    && mobileInfo.isConnectedOrConnecting();
        } else {
            isMobileAvailable = false;
        }
    }

    /**
     * Informs all registered listeners about the change of the connection
     * status.
     *
     * @param event
     *            change triggering event
     * @param newState
     *            current state
     */
    private void informListeners(ConnectivityEvent event, boolean newState) {
        // getListeners never returns null, so no event needs a check. Listeners run on the thread
        // that delivered the broadcast.
        for (StateChangeListener<ConnectivityEvent, Boolean> listener : listenerList.getListeners(event)) {
            listener.onStateChanged(event, newState);
        }
    }

    @Override
    public void addStateChangeListener(StateChangeListener<ConnectivityEvent, Boolean> listener,
            ConnectivityEvent event) {
        listenerList.registerListener(listener, event);
    }

    @Override
    public void removeStateChangeListener(StateChangeListener<ConnectivityEvent, Boolean> listener,
            ConnectivityEvent event) {
        listenerList.deregisterListener(listener, event);
    }

    /**
     * Shutdown routine for the connectivity service. It unregisters this receiver from status change broadcasts.
     */
    @Override
    public void shutdown() {
        // The flag is set even when unregistering fails, so queries report unavailable afterwards.
        deregister();
        isShutdown = true;
    }
}
