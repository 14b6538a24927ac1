/*
 * Reports GPS on or off to a caller-supplied Callback. register must run first: it fetches the
 * LocationManager that onReceive queries, stores the callback and the receiver to register, and
 * sets isRegistered. Each PROVIDERS_CHANGED broadcast then reads the GPS provider's current state
 * and fires the callback with it.
 */
package com.melrerio.qg.automaticwificonnection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

/**
 * Listener for location provider changes. On each PROVIDERS_CHANGED broadcast it reports whether
 * GPS is enabled, and unregisters itself once it has reported GPS off.
 */
public class MyGPSProvidesListener extends BroadcastReceiver {

    private final Context context;
    private LocationManager locationManager;
    private boolean isRegistered;
    /**
     * The receiver passed to register; it, not necessarily this instance, is the one registered
     * and later unregistered.
     */
    private MyGPSProvidesListener myGPSProvidesListener;
    private Callback callback;

    public MyGPSProvidesListener( final Context context ) {

        log( "MyGPSProvidesListener constructor" );

        isRegistered = false;
        this.context = context;
    }

    public interface Callback {
        void onGPSStatusChanged( boolean isOn );
    }

    public void register( MyGPSProvidesListener br, Callback callback ) {

        log( "register" );

        locationManager = ( LocationManager ) context.getSystemService( Context.LOCATION_SERVICE );

        this.callback = callback;
        myGPSProvidesListener = br;

        // Nothing checks isRegistered here, so each call registers br again.
        context.registerReceiver( br, getIntentFilter() );

        isRegistered = true;
    }

    private IntentFilter getIntentFilter() {
        return new IntentFilter( LocationManager.PROVIDERS_CHANGED_ACTION );
    }


    @Override
    public void onReceive( final Context context, Intent intent ) {

        if( intent.getAction().equals( LocationManager.PROVIDERS_CHANGED_ACTION ) ) {

            log( "Action PROVIDERS_CHANGED_ACTION received" );

            // Reads the provider's current state instead of intent extras; locationManager stays
            // null until register has run.
            boolean isGPSenabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );

            if( isGPSenabled ) log( "GPS is enabled" );
            else log( "GPS is disabled" );

            fireGPSStatus( isGPSenabled );

            // Stays registered while GPS is on, so a later GPS off is still heard.
            if( !isGPSenabled ) safeUnregisterReceiver();
        }

    }

    public void safeUnregisterReceiver() {

        log( "safeUnregisterReceiver" );

        if( isRegistered && myGPSProvidesListener != null ) {
            try {

                context.unregisterReceiver( myGPSProvidesListener );

                isRegistered = false;
            }
            catch( IllegalArgumentException e ) {
                // isRegistered stays true when this exception is caught, so a later call tries to
                // unregister again.
                log( "Tried to unregister MyGPSProvidesListener that was not registered: " + e.getMessage() );
            }
        }
    }

    private void fireGPSStatus( boolean isOn ) {

        log( "fireGPSStatus" );

        if( callback != null ) callback.onGPSStatusChanged( isOn );
        else log( "callback == null" );
    }

    private void log( String string ) {}
}
