/*
 * Waits for Wi-Fi to finish switching on. register creates a new receiver holding the callback on
 * each call and registers it for Wi-Fi state changes; nothing keeps a reference, so only the
 * instance can unregister itself. ENABLED unregisters and then fires onWiFiEnabled, UNKNOWN
 * unregisters and then fires onWiFiEnablingError, and ENABLING is only logged.
 */
package com.melrerio.qg.automaticwificonnection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;


public class MyWiFiStateBroadcastReceiver extends BroadcastReceiver {

    private final Callback callback;

    /**
     * Private, so instances only come from register.
     */
    private MyWiFiStateBroadcastReceiver( Callback callback ) {

        this.callback = callback;
    }

    public static void register( Callback callback, Context context ) {

        log( "register" );

        context.registerReceiver( new MyWiFiStateBroadcastReceiver( callback ), getIntentFilter() );
    }

    private static IntentFilter getIntentFilter() {
        return new IntentFilter( WifiManager.WIFI_STATE_CHANGED_ACTION );
    }

    public interface Callback {
        void onWiFiEnabled();
        void onWiFiEnablingError();
    }

    @Override
    public void onReceive( final Context context, Intent intent ) {

        // A missing extra defaults to UNKNOWN and is handled as an error.
        int state = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN );

        // DISABLING and DISABLED match no branch, so the receiver stays registered.
        if( state == WifiManager.WIFI_STATE_ENABLING )
            log( "WIFI_STATE_ENABLING" );
        else if( state == WifiManager.WIFI_STATE_ENABLED ) {
            log( "WIFI_STATE_ENABLED" );

            safeUnregisterReceiver( context, this );

            fireOnWiFiEnabled();

        }
        else if( state == WifiManager.WIFI_STATE_UNKNOWN ) {
            log( "WIFI_STATE_UNKNOWN" );

            safeUnregisterReceiver( context, this );

            fireOnWiFiError();

        }
    }

    private static void safeUnregisterReceiver( Context context, BroadcastReceiver br ) {

        log( "safeUnregisterReceiver" );

        // An IllegalArgumentException from unregistering a receiver that is not registered is
        // caught and only logged.
        try {

            context.unregisterReceiver( br );

        }
        catch( IllegalArgumentException e ) {
            log( "Tried to unregister MyWiFiStateBroadcastReceiver that was not registered." );
        }
    }

    private void fireOnWiFiEnabled() {

        log( "fireOnWiFiEnabled" );

        if( callback != null ) callback.onWiFiEnabled();
    }

    private void fireOnWiFiError() {

        log( "fireOnWiFiError" );

        if( callback != null ) callback.onWiFiEnablingError();
    }

    private static void log( String str ) {}

}
