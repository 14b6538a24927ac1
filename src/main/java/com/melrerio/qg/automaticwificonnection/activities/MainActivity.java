/*
 * Drives the main screen, where a toggle starts and stops the MyServiceLocation background
 * service. Switching the toggle on runs a chain of checks. First Google Play services must be
 * available. Then runtime permissions are requested one at a time. Then the device location
 * settings are checked through a lazily built GoogleApiClient, whose onConnected callback
 * continues the chain. Last, ServiceUtilities validates the parameters before the service starts
 * behind a loading layout. The service reports back through broadcast actions built from
 * PACKAGE_NAME; the receiver registered in onResume hides the loading layout and routes them, like
 * a notification-launch extra read in onCreate, into manageErrorReceiver for error dialogs. The
 * toggle state is saved as an integer preference in onPause and reconciled in onResume against
 * whether the service is actually running.
 */
package com.melrerio.qg.automaticwificonnection.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.melrerio.qg.automaticwificonnection.BuildConfig;
import com.melrerio.qg.automaticwificonnection.MyServiceLocation;
import com.melrerio.qg.automaticwificonnection.R;
import com.melrerio.qg.automaticwificonnection.customdialogs.MyInfoDialog;
import com.melrerio.qg.automaticwificonnection.utilityclasses.MyNotificBuilder;
import com.melrerio.qg.automaticwificonnection.utilityclasses.ServiceUtilities;
import com.melrerio.qg.automaticwificonnection.utilityclasses.Tutorial;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes for the runtime permission prompts. toggleButtonAction requests just the first
     * missing permission and switches the toggle back off, so the user has to tap the toggle again
     * to reach the next permission or the settings check.
     */
    private final int FINE_LOCATION_PERMISSION_REQUEST_CODE = 111;
    private final int CHANGE_WIFI_STATE_PERMISSION_REQUEST_CODE = 222;
    private final int COARSE_LOCATION_PERMISSION_REQUEST_CODE = 333;
    private final int INTERNET_PERMISSION_REQUEST_CODE = 555;

    /**
     * Passed to startResolutionForResult in locSettsCheck; onActivityResult matches on it and, on
     * RESULT_OK, reruns the whole location settings check.
     */
    private final int LOCATION_SETTINGS_CHECK_RESULT_CODE = 444;

    /**
     * Prefix of every broadcast action constant below; changing it changes the action strings that
     * senders and getIntentFilter have to agree on.
     */
    private final static String PACKAGE_NAME = "com.melrerio.qg.automaticbtconn";
    /**
     * Key of a string extra on the launching intent. onCreate passes its value straight to
     * manageErrorReceiver, so it has to be one of the action constants below for a dialog to
     * appear.
     */
    public final static String INTENT_EXTRA_KEY_FROM_NOTIF = "extraServiceNotif";

    /**
     * Each action is PACKAGE_NAME with a suffix and no separator, for example
     * "com.melrerio.qg.automaticbtconnconnSucceed". Senders must use these constants, not rebuilt
     * strings, or getIntentFilter will not match.
     */
    public final static String CONNECTION_SUCCEED_INTENT_FILTER = PACKAGE_NAME+"connSucceed";
    /**
     * As static final concatenations of constants these are compile-time constants, which is what
     * lets manageErrorReceiver use them as switch case labels; each one is also added in
     * getIntentFilter.
     */
    public final static String SERVICE_CONNECTION_FAILED_INTENT_FILTER = PACKAGE_NAME+"connectionFailed";
    public final static String INIT_GEOFENCE_ERROR_INTENT_FILTER = PACKAGE_NAME+"geofenceError";
    public final static String SECURITY_PERMISSION_ERROR_INTENT_FILTER = PACKAGE_NAME+"securityException";
    public final static String GENERIC_ERROR_CLOSE_DIALOG_INTENT_FILTER = PACKAGE_NAME+"genericError";
    public final static String GPS_PROVIDER_DISABLED_INTENT_FILTER = PACKAGE_NAME+"gpsProviderDisabled";
    public final static String AIRPLANE_MODE_TURNED_ON = PACKAGE_NAME+"airplanemodehasbeenturnedon";

    /**
     * Calling setChecked from code does not fire the OnClickListener set in onCreate, so only a
     * user tap runs toggleButtonAction. The many programmatic setChecked calls just correct what
     * is displayed and what onPause saves.
     */
    private ToggleButton toggleButtonService;
    /**
     * Made visible right before the service is started, and hidden again by
     * dismissConnectionDialog when a registered broadcast arrives or the activity pauses.
     */
    private RelativeLayout loadingLayout;
    private SharedPreferences sharedPreferences;
    /**
     * One editor is kept for the lifetime of the activity, and each write through it is followed
     * by apply(), which stores the change asynchronously.
     */
    private SharedPreferences.Editor editor;
    /**
     * Built once by initGoogleApiClient and then reused. Every result branch of locSettsCheck and
     * onPause disconnect it, so the next check goes through connect() and onConnected again.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Created on the first onResume and kept afterwards. isBroadcastRegistered tracks
     * registration, so onResume does not register it twice and onPause does not unregister it
     * while unregistered, which would throw IllegalArgumentException.
     */
    private BroadcastReceiver broadcastReceiverMessages = null;
    private boolean isBroadcastRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar myToolbar = findViewById(R.id.myToolbar);
        setSupportActionBar(myToolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        }

        // Initialises the Mobile Ads SDK with the app id string resource, then loads a banner into
        // the layout's AdView with a default request.
        MobileAds.initialize(getApplicationContext(), getString(R.string.appID));
        AdView adView = findViewById(R.id.MainActivityAdView);
        adView.setEnabled(true);

        AdRequest.Builder adReqBuilder = new AdRequest.Builder();
        adView.loadAd(adReqBuilder.build());

        // The toggle status, the activity-shown flag and the tutorial flag used below are all kept
        // in this private preferences file.
        sharedPreferences = getSharedPreferences(getString(R.string.SP_name), MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.apply();

        toggleButtonService = findViewById(R.id.toggleButtonService);
        loadingLayout = findViewById(R.id.relativeLayoutLoading);

        final Button buttonSettings = findViewById(R.id.buttonSettings);
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings open only while the location service is stopped, so its parameters are
                // not edited under a running service; otherwise a toast explains why.
                boolean serviceRunning = ServiceUtilities.isServiceRunning(MyServiceLocation.class, MainActivity.this);
                if(!serviceRunning){
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                }else{
                    Toast.makeText(MainActivity.this,
                            getString(R.string.serviceStillRunning), Toast.LENGTH_LONG).show();
                }
            }
        });

        toggleButtonService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { //to avoid calls from the code (and in detail from onResume)
                // The view's checked state has already flipped when onClick runs, so true means
                // the user is turning the service on.
                toggleButtonAction(((ToggleButton) view).isChecked());
            }
        });

        findViewById(R.id.buttonReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset is allowed only while the service is stopped, as with the settings button.
                boolean serviceRunning = ServiceUtilities.isServiceRunning(MyServiceLocation.class, MainActivity.this);

                if(!serviceRunning){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setTitle(getString(R.string.resetTitle))
                        .setMessage(getString(R.string.resetMessage))

                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing removes every key in the file, including the tutorial flag,
                            // so the recreated activity's onResume offers the tutorial again. The
                            // onPause run by recreate writes the toggle and shown-status keys
                            // again.
                            editor.clear().apply();
                            recreate();

                            // The toast uses the old activity as its context, after the recreate
                            // has been requested.
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.resetPerformed), Toast.LENGTH_LONG).show();
                        }
                    });

                    alertDialog.show();
                }else{
                    Toast.makeText(MainActivity.this,
                            getString(R.string.serviceStillRunning), Toast.LENGTH_LONG).show();
                }
            }
        });

        //activity launched via the service notification -> onCreate
        if(getIntent().hasExtra(INTENT_EXTRA_KEY_FROM_NOTIF)){
            log("intent extra found");

            // The value is expected to be an action constant, for example
            // GPS_PROVIDER_DISABLED_INTENT_FILTER, which manageErrorReceiver turns into its error
            // dialog even though no broadcast was received.
            String extra = getIntent().getStringExtra(INTENT_EXTRA_KEY_FROM_NOTIF);
            manageErrorReceiver(extra);
        }
    }

    @Override
    protected void onResume() {
        log("onResume");

        // Marks the activity as shown; onPause stores false under the same key.
        if(editor != null){
            log("saving status shown: true");
            editor.putBoolean(getString(R.string.SP_main_activity_status), true);
            editor.apply();
        }

        // Registered before the toggle is reconciled, so broadcasts from a service started just
        // below are received.
        initBroadcastReceiverMessages();

        //set toggle button status
        if(getToggleButtonStatus()){
            // Saved status ON: the toggle is shown on and, if the service is not running, it is
            // restarted through the same location settings check a tap would use, skipping the
            // Play services and permission checks.
            toggleButtonService.setChecked(true);

            if(!ServiceUtilities.isServiceRunning(MyServiceLocation.class, this)){ //service stopped BUT toggle is active
                checkLocSettingsAndStartService();
            }
        }else{
            // Saved status OFF: a service that is still running is stopped, so the screen and the
            // service agree.
            toggleButtonService.setChecked(false);

            if(ServiceUtilities.isServiceRunning(MyServiceLocation.class, this)){ //service running BUT toggle is not active
                stopLocationService();
            }

            //first launch: offer the tutorial
            if(!sharedPreferences.contains(getString(R.string.SP_first_launch_tutorial))){
                // Only the presence of the key matters, because both dialog buttons store false.
                // The tutorial is therefore offered on a resume with the toggle off until the key
                // exists, and again after a reset clears it.
                log("SP value NOT found. First start");

                new AlertDialog.Builder(this).setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.dialogTutorialTitle)
                        .setMessage(R.string.dialogTutorialMessage)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                new Tutorial(MainActivity.this).showTutorialMain();

                                editor.putBoolean(getString(R.string.SP_first_launch_tutorial), false);
                                editor.apply();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Toast.makeText(MainActivity.this, R.string.dialogTutorialToast, Toast.LENGTH_LONG).show();

                                editor.putBoolean(getString(R.string.SP_first_launch_tutorial), false);
                                editor.apply();
                            }
                        }).show();
            }else{
                log("SP NOT first start");
            }
        }

        super.onResume();
    }

    private void removeNotifications(){
        // Cancels only the notification posted under MyNotificBuilder.NOTIFICATION_ID.
        NotificationManagerCompat.from(this).cancel(MyNotificBuilder.NOTIFICATION_ID);
    }

    @Override
    protected void onDestroy() {
        log("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        log("onPause");

        if(editor != null){
            log("saving status shown: false");
            editor.putBoolean(getString(R.string.SP_main_activity_status), false);
            editor.apply();
        }

        // Only a connected client is disconnected here; the settings result callback also
        // disconnects it after each check.
        if(googleApiClient != null){
            if(googleApiClient.isConnected()){
                googleApiClient.disconnect();
                log("GoogleApiClient disconnecting");
            }
        }

        // The flag is cleared before unregistering, and the next onResume registers the same
        // receiver object again.
        if(isBroadcastRegistered && broadcastReceiverMessages != null){
            isBroadcastRegistered = false;
            log("broadcastReceiverMessages unregistered");
            unregisterReceiver(broadcastReceiverMessages);
        }

        try{
            // The toggle is stored as one of two integer resources, ON or OFF, which
            // getToggleButtonStatus compares against on the next resume. A NullPointerException
            // here is only logged, so the pause continues.
            if(toggleButtonService.isChecked()){
                log("onPause: toggle ON");
                editor.putInt(getString(R.string.SP_toggle_button_status), getResources().getInteger(R.integer.SP_toggle_button_status_ON));
            }else{
                log("onPause: toggle OFF");
                editor.putInt(getString(R.string.SP_toggle_button_status), getResources().getInteger(R.integer.SP_toggle_button_status_OFF));
            }

            editor.apply();
        }catch (NullPointerException ex){
            log(ex.getMessage());
        }

        // Hides a loading layout left visible by a pending service start, since the receiver that
        // would hide it has just been unregistered.
        dismissConnectionDialog();

        super.onPause();
    }

    /**
     * Builds the client on the application context with only the LocationServices API. Connecting
     * it is left to checkLocSettingsAndStartService, and the onConnected callback continues that
     * flow by running locSettsCheck.
     */
    private void initGoogleApiClient(){
        log("initGoogleApiClient");

        if(googleApiClient == null){
            googleApiClient = new GoogleApiClient.Builder(this.getApplicationContext())
                    .addApi(LocationServices.API) //needed to check if the location is on in this phone
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            log("onConnected");
                            locSettsCheck();
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            log("onConnectionSuspended");
                            // Suspension and connection failure show the same toast; neither
                            // resets the toggle or retries the connection.
                            Toast.makeText(MainActivity.this, getString(R.string.googleClientConnError), Toast.LENGTH_LONG).show();
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            log("onConnectionFailed");
                            Toast.makeText(MainActivity.this, getString(R.string.googleClientConnError), Toast.LENGTH_LONG).show();
                        }
                    })
                    .build();
        }
    }

    /**
     * Entry point of the settings check. A connected client checks at once, and an unconnected one
     * connects so the check runs later from onConnected. A missing client is built first and this
     * method called again, which then takes the connect branch because the client is no longer
     * null.
     */
    private void checkLocSettingsAndStartService(){
        log("checkLocSettingsAndStartService");
        if(googleApiClient != null){
            if(googleApiClient.isConnected()){
                log("GoogleApiClient already connected");
                locSettsCheck();
            }else{
                log("GoogleApiClient start connection");
                googleApiClient.connect();
            }
        }else{
            initGoogleApiClient();
            checkLocSettingsAndStartService();
        }
    }

    private void locSettsCheck(){
        log("locSettsCheck");

        // Checks the device settings against the LocationRequest from ServiceUtilities;
        // setAlwaysShow(true) asks Play services to show its resolution dialog when settings have
        // to change.
        LocationRequest request = ServiceUtilities.getLocationRequestInstance();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();

                // Settings already satisfy the request. The toggle is set on because this path is
                // also reached from onActivityResult after RESOLUTION_REQUIRED turned it off, and
                // the start continues with parameter validation.
                if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    log("Status: " + status.getStatusMessage());
                    googleApiClient.disconnect();

                    if(!toggleButtonService.isChecked())
                        toggleButtonService.setChecked(true);

                    startLocationService();
                } else if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    log("Status: " + status.getStatusMessage());
                    googleApiClient.disconnect();
                    // The toggle stays off while the system dialog is open; if the user accepts,
                    // onActivityResult reruns the check, which can then reach the SUCCESS branch
                    // and set the toggle on again.
                    toggleButtonService.setChecked(false);

                    //result handled in onActivityResult
                    try {
                        status.startResolutionForResult(MainActivity.this, LOCATION_SETTINGS_CHECK_RESULT_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        log("ResolutionForResult error: " + e.getMessage());
                    }

                } else if(status.getStatusCode() == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE){
                    log("Status: " + status.getStatusMessage());
                    googleApiClient.disconnect();
                    toggleButtonService.setChecked(false);

                    // Default text for when the settings cannot be changed; it is replaced by the
                    // airplane-mode text when ServiceUtilities reports airplane mode on.
                    String errorMessage = "An error has been found, but no solution has been found so far. Try again.";

                    if(ServiceUtilities.isAirplaneModeOn(MainActivity.this)){
                        errorMessage = "Airplane mode is ON. Please, turn it off in order to be able to use the application";
                    }

                    new MyInfoDialog(MainActivity.this)
                            .showDialog(MainActivity.this.getString(R.string.infoDialogErrorTitle),
                                    errorMessage,
                                    MyInfoDialog.DialogType.ERROR);

                } else{
                    // Any other status code only disconnects and turns the toggle off, with no
                    // message to the user.
                    googleApiClient.disconnect();
                    log("Status: " + status.getStatusMessage());
                    toggleButtonService.setChecked(false);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the location-settings resolution is handled here. On RESULT_OK the check is rerun
        // rather than starting the service directly, so the settings are verified again. On
        // RESULT_CANCELED the toggle stays off, as RESOLUTION_REQUIRED left it.
        if (requestCode == LOCATION_SETTINGS_CHECK_RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                log("LocationSettingsDialogResult: RESULT_OK");
                log("Start service");
                checkLocSettingsAndStartService();

            } else if (resultCode == RESULT_CANCELED) {
                log("LocationSettingsDialogResult: RESULT_CANCELED");
            }
        }
    }

    /**
     * Acts only when the layout exists and is visible, so calling it from both onPause and the
     * receiver has no extra effect.
     */
    private void dismissConnectionDialog(){
        log("dismissConnectionDialog");

        if(loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE){
            log("set loading layout to GONE");

            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void initBroadcastReceiverMessages(){
        if(broadcastReceiverMessages == null){
            log("initBroadcastReceiverMessages");

            broadcastReceiverMessages = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Any action registered in getIntentFilter ends the wait for the service,
                    // whether success or error, so the loading layout is hidden first.
                    dismissConnectionDialog();

                    String action = intent.getAction();
                    // Every action except success switches the toggle off. For example,
                    // GPS_PROVIDER_DISABLED_INTENT_FILTER turns the toggle off, hides the loading
                    // layout, cancels the notification and shows the GPS error dialog.
                    if(action != null && !action.equals(CONNECTION_SUCCEED_INTENT_FILTER)){
                        toggleButtonService.setChecked(false);
                    }

                    manageErrorReceiver(intent.getAction());
                }
            };
        }

        // Registration follows the activity's visible lifetime: onResume registers and onPause
        // unregisters, so broadcasts sent while paused are not received by this receiver.
        if(!isBroadcastRegistered){
            isBroadcastRegistered = true;

            //receives the actions listed in getIntentFilter
            registerReceiver(broadcastReceiverMessages, getIntentFilter());
            log("broadcastReceiverMessages registered");
        }
    }

    //launched also when the activity is open and receives the broadcast
    private void manageErrorReceiver(String action){
        // Maps an action string to its dialog. The success and generic-error actions show nothing
        // here, and a string that matches no case is ignored. A switch on String compares with
        // equals, so the value must equal the constant exactly.
        switch (action){
            case MainActivity.CONNECTION_SUCCEED_INTENT_FILTER:
                log("Action received: CONNECTION_SUCCEED_INTENT_FILTER");
                //do nothing, already being managed

                break;
            case MainActivity.SERVICE_CONNECTION_FAILED_INTENT_FILTER:
                log("Action received: SERVICE_CONNECTION_FAILED_INTENT_FILTER");

                new MyInfoDialog(MainActivity.this)
                        .showDialog(MainActivity.this.getString(R.string.infoDialogErrorTitle),
                        MainActivity.this.getString(R.string.infoDialogErrorMessageConn),
                        MyInfoDialog.DialogType.ERROR);

                break;
            case MainActivity.INIT_GEOFENCE_ERROR_INTENT_FILTER:
                log("Action received: INIT_GEOFENCE_ERROR_INTENT_FILTER");

                new MyInfoDialog(MainActivity.this)
                        .showDialog(MainActivity.this.getString(R.string.infoDialogErrorTitle),
                        MainActivity.this.getString(R.string.infoDialogErrorMessageGeofence),
                        MyInfoDialog.DialogType.ERROR);

                break;
            case MainActivity.SECURITY_PERMISSION_ERROR_INTENT_FILTER:
                log("Action received: SECURITY_PERMISSION_ERROR_INTENT_FILTER");

                new MyInfoDialog(MainActivity.this)
                        .showDialog(MainActivity.this.getString(R.string.infoDialogErrorTitle),
                        MainActivity.this.getString(R.string.infoDialogErrorMessagePermission),
                        MyInfoDialog.DialogType.ERROR);

                break;
            case MainActivity.GENERIC_ERROR_CLOSE_DIALOG_INTENT_FILTER:
                log("Action received: GENERIC_ERROR_CLOSE_DIALOG_INTENT_FILTER");
                break;
            case MainActivity.GPS_PROVIDER_DISABLED_INTENT_FILTER:
                // The GPS case also cancels the notification posted under
                // MyNotificBuilder.NOTIFICATION_ID before showing its dialog, and it is the one
                // case that logs nothing.
                removeNotifications();

                new MyInfoDialog(MainActivity.this)
                        .showDialog(MainActivity.this.getString(R.string.infoDialogErrorTitle),
                        MainActivity.this.getString(R.string.infoDialogErrorMessageGPS),
                        MyInfoDialog.DialogType.ERROR);

                break;
            case MainActivity.AIRPLANE_MODE_TURNED_ON:
                log("Action received: AIRPLANE_MODE_TURNED_ON");

                new MyInfoDialog(MainActivity.this)
                        .showDialog(MainActivity.this.getString(R.string.infoDialogErrorTitle),
                        "Airplane mode is ON. Please, turn it off in order to be able to use the application",
                        MyInfoDialog.DialogType.ERROR);

                break;
        }
    }

    /**
     * Lists the seven actions that manageErrorReceiver handles; an action sent but not added here
     * does not reach the receiver.
     */
    private IntentFilter getIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainActivity.SERVICE_CONNECTION_FAILED_INTENT_FILTER);
        intentFilter.addAction(MainActivity.INIT_GEOFENCE_ERROR_INTENT_FILTER);
        intentFilter.addAction(MainActivity.CONNECTION_SUCCEED_INTENT_FILTER);
        intentFilter.addAction(MainActivity.SECURITY_PERMISSION_ERROR_INTENT_FILTER);
        intentFilter.addAction(MainActivity.GENERIC_ERROR_CLOSE_DIALOG_INTENT_FILTER);
        intentFilter.addAction(MainActivity.GPS_PROVIDER_DISABLED_INTENT_FILTER);
        intentFilter.addAction(MainActivity.AIRPLANE_MODE_TURNED_ON);

        return intentFilter;
    }

    /**
     * A tap to turn on runs three checks: Play services availability, then runtime permissions,
     * then the location settings check. A failure at any step switches the toggle back off. A tap
     * to turn off stops the service directly.
     */
    private void toggleButtonAction(boolean isChecked){
        if(isChecked){
            //check if play services are available
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            // Play services must report SUCCESS before anything else is checked.
            int playServicesStatus = googleApiAvailability.isGooglePlayServicesAvailable(MainActivity.this);
            if(playServicesStatus != ConnectionResult.SUCCESS){

                toggleButtonService.setChecked(false);

                if (googleApiAvailability.isUserResolvableError(playServicesStatus)) {

                    // The Play services error dialog lets the user resolve the problem, and
                    // cancelling it closes this activity with finish(). Request code 0 is not
                    // matched in onActivityResult.
                    Dialog dialog = googleApiAvailability.getErrorDialog(MainActivity.this, playServicesStatus, 0);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                    dialog.show();

                } else {
                    Toast.makeText(this, getString(R.string.googlePlayNotSupported), Toast.LENGTH_LONG).show();
                }

            }else{ //ok, proceed
                //check if permissions are granted in order to start the service
                if (Build.VERSION.SDK_INT >= 23) {

                    // Permissions are checked in a fixed order: fine location, change WiFi state,
                    // coarse location, internet. Only the first missing one is requested, and the
                    // toggle is reset off. Example: with fine location granted but
                    // CHANGE_WIFI_STATE denied, only CHANGE_WIFI_STATE is requested; the next tap
                    // moves on to coarse location or to the settings check.
                    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        reqPermissionFineLocation();
                        toggleButtonService.setChecked(false);
                    } else if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE)) {
                        reqPermissionChangeWiFiState();
                        toggleButtonService.setChecked(false);
                    } else if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        reqPermissionCoarseLocation();
                        toggleButtonService.setChecked(false);
                    } else if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)) {
                        reqPermissionInternet();
                        toggleButtonService.setChecked(false);
                    }else {
                        checkLocSettingsAndStartService();
                    }
                }else {
                    // Below API 23 permissions are granted at install time, so the settings check
                    // follows directly.
                    checkLocSettingsAndStartService();
                }
            }
        }else{
            stopLocationService();
        }
    }

    private void reqPermissionInternet(){
        log("reqPermissionInternet");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, INTERNET_PERMISSION_REQUEST_CODE);
    }

    private void reqPermissionCoarseLocation(){
        log("reqPermissionCoarseLocation");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, COARSE_LOCATION_PERMISSION_REQUEST_CODE);
    }

    private void reqPermissionFineLocation(){
        log("reqPermissionFineLocation");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_PERMISSION_REQUEST_CODE);
    }

    private void reqPermissionChangeWiFiState(){
        log("reqPermissionChangeWiFiState");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CHANGE_WIFI_STATE}, CHANGE_WIFI_STATE_PERMISSION_REQUEST_CODE);
    }

    private void stopLocationService(){
        log("in stopLocationService");

        //uses, if it is running, the onDestroy method of the service
        if(ServiceUtilities.isServiceRunning(MyServiceLocation.class, this)){
            // Any exception from stopService is only logged; the toggle has already been switched
            // off by the tap or by onResume before this runs.
            try{
                stopService(new Intent(this, MyServiceLocation.class));
            }catch(Exception ex){
                log("Stop service exception: " + ex.getMessage());
            }

            log("Service stopped");
        }else{
            log("Service is NOT running, service NOT stopped");
            // When no service runs, the toggle is still forced off, keeping the screen and the
            // saved state consistent.
            toggleButtonService.setChecked(false);
        }
    }

    private void startLocationService(){
        // Starts the service only when it is not already running and ServiceUtilities.areParamsOK
        // returns PARAMS_OK. Otherwise the toggle goes off and the error code picks the dialog:
        // coordinates, WiFi or range, each opening settings with its own SettingsActivity extra. A
        // running service with valid parameters just turns the toggle off, with no dialog.
        log("in startLocationService");

        // PARAMS_OK means the parameters are valid. The three error codes mean the coordinate,
        // WiFi and range settings are invalid. SettingsActivity's extra for the same setting has
        // the same number.
        int resParamsOK = ServiceUtilities.areParamsOK(this);

        //check if the service is running before starting it, just to be sure
        if(!ServiceUtilities.isServiceRunning(MyServiceLocation.class, this) && resParamsOK == ServiceUtilities.PARAMS_OK){ //service isn't running AND params are ok
            showConnectionDialogAndStartService();
        }else{
            toggleButtonService.setChecked(false);

            log("ERROR, service NOT started. Is running?: "+ServiceUtilities.isServiceRunning(MyServiceLocation.class, this)+", paramsOK?: "+resParamsOK);

            if(resParamsOK == ServiceUtilities.PARAM_COORDINATES_ERROR){
                log("Error: PARAM_COORDINATES_ERROR");

                dialogParamError(getString(R.string.dialogParamErrorLocation), SettingsActivity.INTENT_EXTRA_ERROR_LOCATION);

            }else if(resParamsOK == ServiceUtilities.PARAM_WIFI_ERROR){
                log("Error: PARAM_WIFI_ERROR");

                dialogParamError(getString(R.string.dialogParamErrorWiFi), SettingsActivity.INTENT_EXTRA_ERROR_NETWORK);

            }else if(resParamsOK == ServiceUtilities.PARAM_RANGE_ERROR){
                log("Error: PARAM_RANGE_ERROR");

                dialogParamError(getString(R.string.dialogParamErrorRange), SettingsActivity.INTENT_EXTRA_ERROR_RADIUS);

            }
        }
    }

    private void showConnectionDialogAndStartService(){
        log("showConnectionDialogAndStartService");

        if(loadingLayout != null){
            // The layout stays visible until the receiver gets a result or the activity pauses,
            // and an older notification is cancelled before the start. If the layout was not
            // found, the service is not started at all.
            loadingLayout.setVisibility(View.VISIBLE);

            removeNotifications();

            startService(new Intent(this, MyServiceLocation.class));
            log("loading layout VISIBLE and starting service");
        }else{
            log("loading layout == null");
        }
    }

    /**
     * Asks whether to open settings for the invalid parameter. Yes opens SettingsActivity with
     * errorType under SettingsActivity.INTENT_EXTRA_KEY; no just closes the dialog.
     */
    private void dialogParamError(String text, final int errorType){
        new AlertDialog.Builder(MainActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.dialogParamErrorTitle))
                .setMessage(text).setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(dialog != null) dialog.dismiss();

                        // The start runs on a new thread after a 300 ms sleep; if the sleep is
                        // interrupted, settings are opened at once with the same extra.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    Thread.sleep(300); //short delay before opening the settings
                                    startActivity(new Intent(MainActivity.this, SettingsActivity.class)
                                            .putExtra(SettingsActivity.INTENT_EXTRA_KEY, errorType));

                                }catch(InterruptedException ex){
                                    log("Thread sleep error: " + ex.getMessage());
                                    startActivity(new Intent(MainActivity.this, SettingsActivity.class)
                                            .putExtra(SettingsActivity.INTENT_EXTRA_KEY, errorType));
                                }
                            }
                        }).start();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private boolean getToggleButtonStatus(){
        log("getToggleButtonStatus");
        boolean ret = true;

        // The default comes from the SP_default_toggle_button_status_val resource. ON gives true
        // and OFF gives false. A value equal to neither, such as a default or stale value that
        // matches neither resource, falls back to whether the service is currently running.
        int status = sharedPreferences.getInt(getString(R.string.SP_toggle_button_status), getResources().getInteger(R.integer.SP_default_toggle_button_status_val));

        if(status == getResources().getInteger(R.integer.SP_toggle_button_status_ON)){
            log("getToggleButtonStatus SP: ON");

            ret = true;
        }else if(status == getResources().getInteger(R.integer.SP_toggle_button_status_OFF)){
            log("getToggleButtonStatus SP: OFF");

            ret = false;
        }else{
            if(ServiceUtilities.isServiceRunning(MyServiceLocation.class, this)){ //definition of the toggle status if the saved status is somehow wrong
                log("getToggleButtonStatus Utilities: ON");

                ret = true;
            }else{
                log("getToggleButtonStatus Utilities: OFF");

                ret = false;
            }
        }

        return ret;
    }

    //---------------------------------------------- menu stuff

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is inflated here rather than in onCreateOptionsMenu, before the superclass runs
        // its own preparation.
        getMenuInflater().inflate(R.menu.my_menu, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.myMenuInfo:
                // The info item replays the tutorial only while the service is stopped, as with
                // the settings and reset buttons.
                if(!ServiceUtilities.isServiceRunning(MyServiceLocation.class, this)){
                    log("Showing tutorial via info button");
                    new Tutorial(this).showTutorialMain();
                }else{
                    Toast.makeText(this, R.string.serviceStillRunning, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //---------------------------------------------- utilities in activity

    private void log(String text){
        // Logs under the MainActivity tag in debug builds only; release builds drop the message.
        if(BuildConfig.DEBUG) Log.d("MainActivity", text);
    }
}
