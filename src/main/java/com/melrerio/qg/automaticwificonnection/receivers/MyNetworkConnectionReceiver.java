/*
 * Waits for the device to join the Wi-Fi network named by wifiSSID. register fetches the
 * connectivity and Wi-Fi services, stores the callback and registers br for connectivity changes.
 * Each change is checked against the active network, and the first match fires onConnected and
 * unregisters. Broadcasts for other networks or states are ignored and leave the receiver
 * registered.
 */
package com.melrerio.qg.automaticwificonnection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class MyNetworkConnectionReceiver extends BroadcastReceiver {

    /**
     * Same string as ConnectivityManager.CONNECTIVITY_ACTION.
     */
    private static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Compared against the current SSID after its quotes are stripped, so it must be given without
     * quotes.
     */
    private final String SSID;
    private final Context context;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private MyNetworkConnectionReceiver wifiReceiver;
    private Callback callback;
    private boolean isRegistered;

    public MyNetworkConnectionReceiver( final Context context, String wifiSSID ) {

        SSID = wifiSSID;
        this.context = context;
        isRegistered = false;
    }

    public interface Callback {
        void onConnected();
    }

    public void register( MyNetworkConnectionReceiver br, Callback callback ) {

        log( "Register" );

        connectivityManager = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        wifiManager = ( WifiManager ) context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );

        this.callback = callback;
        wifiReceiver = br;
        context.registerReceiver( br, getIntentFilter() );

        isRegistered = true;
    }

    private static IntentFilter getIntentFilter() {
        return new IntentFilter( CONNECTIVITY_CHANGE );
    }

    @Override
    public void onReceive( final Context context, Intent intent ) {

        if( intent.getAction().equals( CONNECTIVITY_CHANGE ) ) {

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            log( "Action CONNECTIVITY_CHANGE" );

            if( networkInfo != null )
                if( networkInfo.getType() == ConnectivityManager.TYPE_WIFI ) {
                    // getSSID returns the name wrapped in double quotes when it is valid UTF-8,
                    // and replace strips every quote character, so HomeNet inside quotes becomes
                    // HomeNet.
                    String currentSSID = wifiManager.getConnectionInfo().getSSID().replace( "\"", "" );

                    // Both must hold: a CONNECTING state or a different SSID leaves the receiver
                    // registered and waiting.
                    if( currentSSID.equals( SSID ) && networkInfo.getState().equals( NetworkInfo.State.CONNECTED ) ) {

                        log( "CONNECTED" );

                        fireOnConnected();

                        // The callback runs before unregistering, so it still sees this receiver
                        // registered.
                        safeUnregisterReceiver();
                    }


                }


        }

    }

    public void safeUnregisterReceiver() {

        log( "safeUnregisterReceiver" );

        if( isRegistered && wifiReceiver != null ) {
            try {

                context.unregisterReceiver( wifiReceiver );

                isRegistered = false;
            }
            catch( IllegalArgumentException e ) {
                // isRegistered stays true when this exception is caught.
                log( "Tried to unregister MyNetworkConnectionReceiver that was not registered." );
            }
        }
    }

    private void fireOnConnected() {

        log( "fireOnConnected" );

        if( callback != null ) callback.onConnected();
    }

    private void log( String str ) {}

}
