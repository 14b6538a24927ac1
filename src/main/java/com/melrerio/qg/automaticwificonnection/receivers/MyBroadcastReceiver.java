/*
 * Reacts to three broadcast actions: airplane mode changes, boot completion and this app's own
 * error action. When airplane mode turns on while MyServiceLocation runs, it stops the service and
 * then either tells the shown MainActivity or posts a notification. On boot, if start-on-boot is
 * enabled, it holds the broadcast open with goAsync and connects a GoogleApiClient. Once
 * connected, it checks the location settings: success starts the service, and any other status
 * resets the button and shows a notification. The error action resets the button and hands a
 * recognized extra value to sendErrorMessage, which broadcasts it to the shown activity or
 * launches the activity with it.
 */
package com.melrerio.qg.automaticwificonnection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.melrerio.qg.automaticwificonnection.MyServiceLocation;
import com.melrerio.qg.automaticwificonnection.R;
import com.melrerio.qg.automaticwificonnection.activities.MainActivity;
import com.melrerio.qg.automaticwificonnection.utilityclasses.MyNotificBuilder;
import com.melrerio.qg.automaticwificonnection.utilityclasses.ServiceUtilities;

public class MyBroadcastReceiver extends BroadcastReceiver {

    /**
     * Action for the third branch of onReceive; the sender may add INTENT_EXTRA_KEY_FROM_NOTIF to
     * name which error is passed on.
     */
    public static final String BROADCAST_ACTION_ERROR_MESSAGE
            = "com.melrerio.qg.automaticwificonnection.ERROR_MESSAGE";
    /**
     * Same string as Intent.ACTION_BOOT_COMPLETED; the boot branch only acts if the start-on-boot
     * setting returns true.
     */
    private static final String BROADCAST_ACTION_ON_BOOT_COMPLETED
            = "android.intent.action.BOOT_COMPLETED";
    /**
     * Same string as Intent.ACTION_AIRPLANE_MODE_CHANGED, which arrives both when airplane mode is
     * switched on and when it is switched off.
     */
    private static final String BROADCAST_ACTION_AIRPLANE_MODE_CHANGED
            = "android.intent.action.AIRPLANE_MODE";

    /**
     * Built at most once per receiver instance by initGoogleApiClient and shared by the connection
     * callbacks and locSettsCheck; checkLocSettingsAndStartService does nothing while it is still
     * null.
     */
    private GoogleApiClient googleApiClient = null;

    /**
     * Keeps the boot broadcast open until the settings check has answered, so the process lives
     * on after onReceive returns.
     */
    private BroadcastReceiver.PendingResult bootResult = null;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // if action: turn on/off airplane mode
        if( intent.getAction().equals( BROADCAST_ACTION_AIRPLANE_MODE_CHANGED ) ) {

            log( "action: BROADCAST_ACTION_AIRPLANE_MODE_CHANGED" );

            // The current state is read through ServiceUtilities rather than from the intent. Only
            // the ON case with a running service acts, so turning airplane mode off just logs.
            boolean isAirplaneModeOn = ServiceUtilities.isAirplaneModeOn( context );

            log( "Airplane mode " + ( isAirplaneModeOn ? "ON" : "OFF" ) );

            // if the app is running and the user turns airplane mode on
            if( ServiceUtilities.isServiceRunning( MyServiceLocation.class, context )
                    && isAirplaneModeOn ) {

                log( "Service is running and airplane mode has been turned ON" );
                log( "Stopping service" );

                // stop service
                ServiceUtilities.stopService( context );

                // if activity is shown: set button to off toggle and send the error message
                if( ServiceUtilities.isActivityShown( context ) ) {

                    log( "Activity is shown" );

                    // set button value to off (false)
                    ServiceUtilities.setButtonServiceValueToStop( context );

                    // The activity was just found shown, so sendErrorMessage normally takes its
                    // broadcast branch and sends AIRPLANE_MODE_TURNED_ON as an Intent action.
                    sendErrorMessage( context, MainActivity.AIRPLANE_MODE_TURNED_ON );

                }
                // if activity is not shown: show notification
                else {

                    log( "Activity is NOT shown" );

                    // shows notification with proper error message
                    new MyNotificBuilder().buildAndShowNotification( context,
                            MainActivity.AIRPLANE_MODE_TURNED_ON,
                            context.getString( R.string.notificationErrorTitle ) );

                    // send generic error broadcast
                    Intent genericErrorIntent = new Intent( MainActivity.GENERIC_ERROR_CLOSE_DIALOG_INTENT_FILTER );
                    // The notification carries AIRPLANE_MODE_TURNED_ON as its value, while this
                    // broadcast has no extras and goes out on the separate generic action.
                    context.sendBroadcast( genericErrorIntent );
                }

            }

        }
        // if action: boot completed
        else if( intent.getAction().equals( BROADCAST_ACTION_ON_BOOT_COMPLETED ) ) {

            log( "action: BROADCAST_ACTION_ON_BOOT_COMPLETED" );

            // start service on boot if the user so chooses
            if( ServiceUtilities.startServiceOnBoot( context ) ) {
                // goAsync only works while onReceive is still running. It must also come before
                // the client is built and connected, because onConnectionFailed and the settings
                // callback call finish on bootResult. The broadcast stays pending until one of
                // those finish calls.
                bootResult = goAsync();
                initGoogleApiClient( context );
                // Must follow initGoogleApiClient, since with a null client this call does
                // nothing. It either runs the check directly or connects and lets onConnected run
                // it.
                checkLocSettingsAndStartService( context );
            }

        }
        // if action: ERROR_MESSAGE
        else if( intent.getAction().equals( BROADCAST_ACTION_ERROR_MESSAGE ) ) {

            log( "action: BROADCAST_ACTION_ERROR_MESSAGE" );

            // set button value to off (false)
            ServiceUtilities.setButtonServiceValueToStop( context );

            // The toggle is reset for every error action, whether or not an extra is present and
            // whether or not its value is recognized.
            log( "Since an error has been found: toggle button to OFF" );

            if( intent.hasExtra( MainActivity.INTENT_EXTRA_KEY_FROM_NOTIF ) ) {
                log( "Intent extra key found" );

                // Case labels must be compile-time constants, so the MainActivity fields matched
                // below are constant Strings; the switch compares them with String.equals.
                String serviceNotificationval = intent.getStringExtra( MainActivity.INTENT_EXTRA_KEY_FROM_NOTIF );

                log( "Intent extra val: " + serviceNotificationval );

                // A known value is passed on unchanged, so these cases must match what senders
                // put in this extra. An unknown value resets the button but sends nothing and
                // starts no activity.
                switch( serviceNotificationval ) {
                    case MainActivity.SECURITY_PERMISSION_ERROR_INTENT_FILTER:
                        log( "Extra val: SECURITY_PERMISSION_ERROR_INTENT_FILTER" );
                        sendErrorMessage( context, MainActivity.SECURITY_PERMISSION_ERROR_INTENT_FILTER );
                        break;
                    case MainActivity.SERVICE_CONNECTION_FAILED_INTENT_FILTER:
                        log( "Extra val: SERVICE_CONNECTION_FAILED_INTENT_FILTER" );
                        sendErrorMessage( context, MainActivity.SERVICE_CONNECTION_FAILED_INTENT_FILTER );
                        break;
                    case MainActivity.INIT_GEOFENCE_ERROR_INTENT_FILTER:
                        log( "Extra val: INIT_GEOFENCE_ERROR_INTENT_FILTER" );
                        sendErrorMessage( context, MainActivity.INIT_GEOFENCE_ERROR_INTENT_FILTER );
                        break;
                    case MainActivity.GPS_PROVIDER_DISABLED_INTENT_FILTER:
                        log( "Extra val: GPS_PROVIDER_DISABLED_INTENT_FILTER" );
                        sendErrorMessage( context, MainActivity.GPS_PROVIDER_DISABLED_INTENT_FILTER );
                        break;
                    case MainActivity.AIRPLANE_MODE_TURNED_ON:
                        log( "Extra val: AIRPLANE_MODE_TURNED_ON" );
                        sendErrorMessage( context, MainActivity.AIRPLANE_MODE_TURNED_ON );
                        break;
                    default:
                        break;
                }

            }
            else {
                log( "Intent extra key NOT found" );

                // With no extra, sendErrorMessage sends no broadcast if the activity is shown;
                // otherwise it launches MainActivity without an extra.
                sendErrorMessage( context, null );
            }
        }
    }

    /**
     * Routes an error to the UI. If MainActivity is shown, extraVal is broadcast as an Intent
     * action. Otherwise MainActivity is launched with extraVal under INTENT_EXTRA_KEY_FROM_NOTIF.
     * When extraVal is null, nothing is broadcast, or the activity starts with no extra.
     */
    private void sendErrorMessage(Context context, String extraVal) {

        log( "sendErrorMessage" );

        if( ServiceUtilities.isActivityShown( context ) ) {
            log( "Activity status: shown" );

            log( "Sending broadcast" );

            if( extraVal != null ) {
                Intent errorIntent = new Intent( extraVal );
                context.sendBroadcast( errorIntent );
            }


        } else {
            log( "Activity status: NOT shown" );

            log( "Start activity" );
            // the user does not have the app open: launch the activity
            Intent activityIntent = new Intent( context, MainActivity.class );

            // NEW_TASK is required to start an activity from a receiver's context. Together with
            // CLEAR_TASK it discards any existing task, so MainActivity starts as the new root.
            activityIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );

            if( extraVal != null ) activityIntent.putExtra( MainActivity.INTENT_EXTRA_KEY_FROM_NOTIF, extraVal );

            context.startActivity( activityIntent );

        }
    }


    /**
     * Builds the LocationServices client with callbacks that capture context: onConnected runs
     * locSettsCheck, and onConnectionFailed ends the pending boot broadcast. Calling it again on
     * the same instance keeps the existing client.
     */
    private void initGoogleApiClient( final Context context ) {

        log( "initGoogleApiClient" );

        if( googleApiClient == null ) {

            googleApiClient = new GoogleApiClient.Builder( context )
                    .addApi( LocationServices.API )
                    .addConnectionCallbacks( new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected( @Nullable Bundle bundle ) {
                            log( "onConnected" );

                            locSettsCheck( context );
                        }

                        @Override
                        public void onConnectionSuspended( int i ) {
                            // A suspended or failed connection does not start the service and
                            // leaves the button unchanged.
                            log( "onConnectionSuspended" );
                        }
                    } )
                    .addOnConnectionFailedListener( new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed( @NonNull ConnectionResult connectionResult ) {
                            log( "onConnectionFailed" );
                            // Relies on bootResult having been set in the boot branch before
                            // connect was called.
                            bootResult.finish();
                        }
                    } )
                    .build();

        }

    }


    /**
     * Runs locSettsCheck at once when the client is already connected. Otherwise connect is
     * asynchronous, and the check starts from onConnected.
     */
    private void checkLocSettingsAndStartService( final Context context ) {

        log( "checkLocSettingsAndStartService" );

        if( googleApiClient != null ) {

            // connect google api client
            if( googleApiClient.isConnected() ) {

                log( "GoogleApiClient already connected" );

                locSettsCheck( context );
            }
            else {
                log( "GoogleApiClient start connection" );

                googleApiClient.connect();
            }

        }

    }


    /**
     * Checks the device location settings against the request from ServiceUtilities, with the
     * answer arriving in the callback. Each branch disconnects the client. Only SUCCESS starts the
     * service; every other status resets the toggle and shows a notification.
     */
    private void locSettsCheck( final Context context ) {

        log( "locSettsCheck" );

        LocationRequest locationRequest = ServiceUtilities.getLocationRequestInstance();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest( locationRequest )
                .setAlwaysShow( true );

        com.google.android.gms.common.api.PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings( googleApiClient, builder.build() );
        result.setResultCallback( new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult( @NonNull LocationSettingsResult locationSettingsResult ) {

                final Status status = locationSettingsResult.getStatus();

                if( status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS ) {
                    log( "Status: " + status.getStatusMessage() );

                    // disconnect google api client
                    googleApiClient.disconnect();

                    ServiceUtilities.startService( context );

                    log( "Start service" );
                }
                else if( status.getStatusCode() == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE ) {
                    log( "Status: " + status.getStatusMessage() );

                    // disconnect google api client
                    googleApiClient.disconnect();

                    ServiceUtilities.setButtonServiceValueToStop( context );

                    // INTENT_EXTRA_VAL_NO_VALUE is passed in every failure branch, unlike the
                    // airplane-mode notification, which passes an error action string.
                    new MyNotificBuilder().buildAndShowNotification( context, MyNotificBuilder.INTENT_EXTRA_VAL_NO_VALUE,
                            context.getString( R.string.notificationPermissionError ) );
                }
                else if( status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED ) {
                    // RESOLUTION_REQUIRED gets the same handling as the other failures; no
                    // resolution dialog is started from here.
                    log( "Status: " + status.getStatusMessage() );

                    // disconnect google api client
                    googleApiClient.disconnect();

                    ServiceUtilities.setButtonServiceValueToStop( context );

                    new MyNotificBuilder().buildAndShowNotification( context, MyNotificBuilder.INTENT_EXTRA_VAL_NO_VALUE,
                            context.getString( R.string.notificationPermissionError ) );
                }
                else { // other conditions
                    log( "Status: " + status.getStatusMessage() );

                    // disconnect google api client
                    googleApiClient.disconnect();

                    // set button value to off (false)
                    ServiceUtilities.setButtonServiceValueToStop( context );

                    new MyNotificBuilder().buildAndShowNotification( context, MyNotificBuilder.INTENT_EXTRA_VAL_NO_VALUE,
                            context.getString( R.string.notificationPermissionError ) );
                }

                // Reached after any of the four branches, releasing the broadcast held since
                // goAsync.
                bootResult.finish();
            }
        } );

    }


    /**
     * Empty body: every log call in this class discards its text and has no effect.
     */
    private void log( String str ) {}

}
