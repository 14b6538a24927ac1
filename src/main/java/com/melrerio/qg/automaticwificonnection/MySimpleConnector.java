package com.melrerio.qg.automaticwificonnection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.melrerio.qg.automaticwificonnection.receivers.MyNetworkConnectionReceiver;
import com.melrerio.qg.automaticwificonnection.receivers.MyWiFiStateBroadcastReceiver;

/**
 * Turns Wi-Fi on if needed and joins one configured SSID. If the device is not on that SSID after
 * 25 seconds, it turns Wi-Fi back off. Wi-Fi stays on if the connector did not enable it and some
 * network is connected.
 */
class MySimpleConnector {
  
    /**
     * Geofence event codes accepted by connect(); any other value returns at once.
     */
    static final int ENTER = 0;
    static final int DWELL = 1;
    
    private final Context context;

    private final String networkSSID;
    private boolean wasWiFiOn;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final MyNetworkConnectionReceiver myNetworkConnectionReceiver;

    private CountDownTimer countDownTimer;
    private boolean started;
    private boolean isCountDownRunning;
    /**
     * Three states: true means on the target SSID, false means not on it (or Wi-Fi is off), and
     * null means Wi-Fi is on but there is no active network.
     */
    private Boolean alreadyConnVal;
    
    MySimpleConnector(Context context, String networkSSID) {

        this.context = context;
        this.networkSSID = networkSSID;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.myNetworkConnectionReceiver = new MyNetworkConnectionReceiver(context, networkSSID);
        
        started = false;
        isCountDownRunning = false;
        alreadyConnVal = null;
    }
    
    /**
     *
     * Method that manages connection to specified Wireless Network SSID via WiFiManager
     * 
     * Steps:
     * 1) Check if already connected to specified SSID
     * 2) If not already connected, turn on Wireless and register a MyWiFiStateBroadcastReceiver
     * 3) After Wireless is enabled, by MyWiFiStateBroadcastReceiver, connectToNetwork will be called
     * 4) In connectToNetwork connection is managed with a count down timer.
     * 
     * @param action Int with the event detected by geofencing. 
     *               Values: MySimpleConnector.ENTER 0 or MySimpleConnector.DWELL 1
     * 
     * 
     */
    
    void connect(int action) {

        log("connect");
        
        alreadyConnVal = isAlreadyConnectedToSSID();
        
        switch (action) {
            case ENTER: {
                log("action: ENTER");
                // ENTER continues on false and also on null.
                if (alreadyConnVal != null && alreadyConnVal) {
                    log("Already conneted to " + networkSSID + ". Return");
                    return;
                }
                break;
            }
            case DWELL: {
                log("action: DWELL");
                // DWELL continues only on false, so a null (no active network) ends it.
                if (alreadyConnVal == null || alreadyConnVal)
                    return;
                break;
            }
            default: {
                log("action: no action");
                return;
            }
        }
        
        // Blocks a second sequence. The flag is cleared when Wi-Fi cannot be turned on, the SSID is
        // not configured, the timer finishes or is stopped, or onConnected fires.
        if (!started) {
            
            started = true;
            
            // Check if wifi is already enabled
            if (wifiManager.isWifiEnabled()) {
                log("Wifi already enabled");
                // Records the starting Wi-Fi state, so cleanup turns off only Wi-Fi that this
                // class turned on.
                wasWiFiOn = true;
                connectToNetwork();
            }
            
            // Enable wifi
            else if (wifiManager.setWifiEnabled(true)) {
                
                log("Enabling wifi");
                wasWiFiOn = false;
                
                /*
                 * After enabling wifi, registering MyWiFiStateBroadcastReceiver
                 * with callback methods (onWiFiEnabled, onWiFiEnablingError)
                 */
                
                MyWiFiStateBroadcastReceiver.register(new MyWiFiStateBroadcastReceiver.Callback() {
                    @Override
                    public void onWiFiEnabled() {
                        log("onWiFiEnabled");
                        connectToNetwork();
                    }
                    @Override
                    public void onWiFiEnablingError() {
                        log("onWiFiEnabledError");
                        started = false;
                    }
                }, context);
            }

            // Wi-Fi could not be turned on; a later event tries again
            else
                started = false;
        }
    }
    
    private void connectToNetwork() {
        
        log("connectToNetwork");
        
        String configuredSSID;
        
        log("Config connection");
        
        boolean found;
        
        try {
            
            found = false;
            
            // Check if network is in the preset networks list
            for (WifiConfiguration config : wifiManager.getConfiguredNetworks())
            {
                // Configured SSIDs are stored in double quotes, e.g. "\"Home\"" becomes "Home"
                // before comparing.
                configuredSSID = config.SSID.replace("\"", "");
                if(networkSSID.equals(configuredSSID))
                {
                    log(networkSSID + " found in the configured list");
                    found = true;
                    // Every matching entry is enabled in turn, so with duplicate SSIDs the last
                    // match is the one left enabled.
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(config.networkId, true);
                }
            }
        } catch (NullPointerException e) {
            log(e.getMessage());
            found = false;
        }
            
        // No configured entry matches, or the list could not be read. Wi-Fi goes back to its
        // previous state and started is cleared so a later event can try again.
        if (!found) {
            
            log(networkSSID + " NOT found in configured list");
            
            // Set Wi-Fi off if it was off
            // else if it was already on do nothing
            if (!wasWiFiOn)
                wifiManager.setWifiEnabled(false);
            
            isCountDownRunning = false;
            started = false;
        }
            
        else {

            /*
             * If the preset network was found, set this timer in order to turn wifi off
             * after the countdown finishes.
             * Wi-Fi will be turned off if MyNetworkConnectionReceiver has not connected it
             */
            
            countDownTimer = new CountDownTimer(25000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    log("CountDown: " + millisUntilFinished/1000);
                }

                @Override
                public void onFinish() {

                    log("CountDown finished");

                    // Unregister first so onConnected cannot fire after the decision below.
                    myNetworkConnectionReceiver.safeUnregisterReceiver();
                    alreadyConnVal = isAlreadyConnectedToSSID();
                    
                    // A null result (no active network) is not the target network either.
                    if (alreadyConnVal == null || !alreadyConnVal) {
                        // Wifi is not connected to the preset Wireless Network
                        
                        log("Wifi NOT connected to target SSID");
                        
                        if (!wasWiFiOn) {
                            log("WiFi was disabled");
                            log("Disabling wifi");
                            if (wifiManager.setWifiEnabled(false))
                                log("WiFi disabled OK");
                            else
                                log("WiFi disabled ERROR");
                        } else {
                            // Wifi was enabled
                            log("WiFi was enabled");
                            // Check if actually wifi is connected to some wireless network.
                            // In this case, Wifi will be not disabled.
                            if (!isWiFiConnected()) {
                                log("WiFi not connected");
                                log("Disabling wifi");
                                if (wifiManager.setWifiEnabled(false))
                                    log("WiFi disabled OK");
                                else
                                    log("WiFi disabled ERROR");
                            }
                            
                        }
                    } else {
                        log("Wifi CONNECTED to target SSID");
                    }
                    
                    isCountDownRunning = false;
                    started = false;
                }
            }.start();

            // countDownTimer must be assigned before the receiver is registered, because
            // onConnected cancels it.
            isCountDownRunning = true;

            log("Starting count down");

            /*
             * Registration of MyNetworkConnectionReceiver with onConnected callback
             */

            myNetworkConnectionReceiver.register(myNetworkConnectionReceiver, new MyNetworkConnectionReceiver.Callback() {
                @Override
                public void onConnected() {
                    log("onConnected");
                    Toast.makeText(context, context.getString(R.string.WiFiConnected), Toast.LENGTH_LONG).show();
                    countDownTimer.cancel();
                    isCountDownRunning = false;
                    started = false;
                }
            });

            // Make Wi-Fi get connected to the specified Wireless Network SSID
            wifiManager.reconnect();
        }
    }
    
    /**
     * Returns false when Wi-Fi was turned off. Returns true when it stays on because some network
     * is connected.
     */
    boolean disconnect() {

        log("Disconnect");

        preStop();

        if (!isWiFiConnected()) {
            log("Wifi NOT connected: disabling wifi");
            wifiManager.setWifiEnabled(false);
            return false;
        }

        log("Device connected to Wireless network: NOT disabling it");
        return true;
    }
    
    /**
     * Turns Wi-Fi off whether or not it was on before the connector ran.
     */
    void stop() {
        
        log("Stop");

        preStop();
        
        if (wifiManager.isWifiEnabled()) {
            log("Disabling wifi");
            wifiManager.setWifiEnabled(false);
        }
        else
            log("Wifi already disabled");
        
    }

    /**
     * A cancelled CountDownTimer does not call onFinish, so started and isCountDownRunning are
     * reset here, letting a later event start a new sequence.
     */
    private void preStop() {

        if (countDownTimer != null && isCountDownRunning) {
            log("Stopping countDown");
            countDownTimer.cancel();
            isCountDownRunning = false;
            started = false;
        }
        if (myNetworkConnectionReceiver != null)
            myNetworkConnectionReceiver.safeUnregisterReceiver();
    }
    
    // Return null if networkInfo is null, false/true if it's not null
    private Boolean isAlreadyConnectedToSSID(){
        
        // True only when the active network is Wi-Fi, its unquoted SSID equals the target, and its
        // state is CONNECTED.
        log("isAlreadyConnectedToSSID");

        Boolean retVal = false;
        
        // A missing manager or disabled Wi-Fi gives false, never null.
        if (wifiManager == null)
            return false;
        
        if (!wifiManager.isWifiEnabled())
            return false;
        
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        
        if (networkInfo == null) {
            log("networkInfo == null");
            return null;
        }
        
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // getSSID() also returns the name in quotes, so they are stripped the same way as for
            // the configured list.
            if (connectionInfo.getSSID().replace("\"", "").equals(networkSSID)) {
                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    retVal = true;
                    log("Wifi connected to: " + wifiManager.getConnectionInfo().getSSID());
                }
            }
        }
        return retVal;
    }
    
    /**
     * True for a CONNECTED Wi-Fi active network with any SSID, not only the target.
     */
    private boolean isWiFiConnected() {

        if (wifiManager == null)
            return false;

        boolean retVal = false;

        if (wifiManager.isWifiEnabled()) {

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo == null)
                retVal = false;

            else {
                // Check if Wireless is really on
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        retVal = true;
                    }
                }
            }
        }

        return retVal;
    }
    
    /**
     * Intentionally empty: messages are built but discarded.
     */
    private void log(String msg) {
    }
    
}
