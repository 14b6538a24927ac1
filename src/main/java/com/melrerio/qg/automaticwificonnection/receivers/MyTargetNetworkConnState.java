/*
 * Signals loss of connectivity through Callback.onDisconnected. setup stores the callback and the
 * receiver to register, and registerReceiver registers it once. Each connectivity change then
 * fires the callback when there is no active network or the active Wi-Fi network is disconnected.
 * It never unregisters itself, so the caller must call safeUnregisterReceiver.
 */
package com.melrerio.qg.automaticwificonnection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyTargetNetworkConnState extends BroadcastReceiver {

    private static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    private final ConnectivityManager connectivityManager;
    private final Context context;
    private MyTargetNetworkConnState myTargetNetworkConnState;
    private Callback callback;
    private boolean isRegistered;

    public MyTargetNetworkConnState( final Context context ) {

        log( "MyTargetNetworkConnState constructor" );

        this.context = context;

        // Fetched once here, unlike the other receivers, which fetch their services in register.
        connectivityManager = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );

        isRegistered = false;
    }

    public interface Callback {
        void onDisconnected();
    }

    public void setup( MyTargetNetworkConnState br, Callback callback ) {

        log( "setup" );

        this.callback = callback;
        myTargetNetworkConnState = br;
    }

    /**
     * Does nothing until setup has supplied the receiver, and nothing when it is already
     * registered.
     */
    public void registerReceiver() {

        log( "registerReceiver" );

        if( !isRegistered && myTargetNetworkConnState != null ) {

            context.registerReceiver( myTargetNetworkConnState, getIntentFilter() );

            isRegistered = true;
        }

    }

    private static IntentFilter getIntentFilter() {
        return new IntentFilter( CONNECTIVITY_CHANGE );
    }

    @Override
    public void onReceive( final Context context, Intent intent ) {

        if( intent.getAction().equals( CONNECTIVITY_CHANGE ) ) {

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            log( "Action CONNECTIVITY_CHANGE" );

            // && binds tighter than ||, so this reads as null OR (Wi-Fi AND DISCONNECTED); an
            // active mobile network, for example, fires nothing.
            if( networkInfo == null ||
                    networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                            networkInfo.getState().equals( NetworkInfo.State.DISCONNECTED ) ) {

                if( networkInfo == null ) {
                    log( "NetworkInfo == null -> no connection available" );
                }

                // Can fire on every qualifying broadcast for as long as the receiver stays
                // registered.
                fireOnDisconnectedNetwork();
            }

        }
    }

    public void safeUnregisterReceiver() {

        log( "safeUnregisterReceiver" );

        if( isRegistered && myTargetNetworkConnState != null ) try {

            context.unregisterReceiver( myTargetNetworkConnState );

            isRegistered = false;
        }
        catch( IllegalArgumentException e ) {
            log( "Tried to unregister MyTargetNetworkConnState that was not registered: " + e.getMessage() );

            // Also cleared on failure, so a later registerReceiver call is not blocked.
            isRegistered = false;
        }

    }

    private void fireOnDisconnectedNetwork() {

        log( "fireOnDisconnectedNetwork" );

        if( callback != null ) callback.onDisconnected();
    }

    private void log( String str ) {}

}
