/*
 * Settings screen where the user picks a target location with the Places picker, a Wi-Fi network
 * from MyWiFiNetworkList and a radius with MyRadiusMapPickerDialog. onCreate loads the stored
 * coordinates into currentLat/currentLng and resets newLat/newLng to the getDefaultLatLng
 * sentinel. onActivityResult fills newLat/newLng from a picked place, and onPause writes them to
 * SharedPreferences when they differ from the stored point. The GoogleApiClient is built in
 * onCreate, connected in onStart and disconnected in onStop, and the picker opens only while the
 * client is connected. An int intent extra can show the tutorial, or replay one of the three
 * setting buttons after a 500 ms delay.
 */
package com.melrerio.qg.automaticwificonnection.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.melrerio.qg.automaticwificonnection.R;
import com.melrerio.qg.automaticwificonnection.customdialogs.MyInfoDialog;
import com.melrerio.qg.automaticwificonnection.customdialogs.MyRadiusMapPickerDialog;
import com.melrerio.qg.automaticwificonnection.customdialogs.MyWiFiNetworkList;
import com.melrerio.qg.automaticwificonnection.utilityclasses.MyLocationPoints;
import com.melrerio.qg.automaticwificonnection.utilityclasses.Tutorial;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Intent extra that names what to run on launch: values 1 to 3 replay the location, network or
     * radius button, and 4 shows the tutorial.
     */
    public static final String INTENT_EXTRA_KEY = "myIntentKeyExtra";
    public static final int INTENT_EXTRA_ERROR_LOCATION = 1;
    public static final int INTENT_EXTRA_ERROR_NETWORK = 2;
    public static final int INTENT_EXTRA_ERROR_RADIUS = 3;
    public static final int INTENT_EXTRA_TUTORIAL = 4;
    
    /**
     * Request codes that let onRequestPermissionsResult and onActivityResult recognise this
     * activity's own permission request and picker result.
     */
    private static final int FINE_LOCATION_PERMISSION_REQUEST_CODE = 333;
    private static final int PLACE_PICKER_REQUEST_CODE = 222;
    /**
     * Built in onCreate for this activity, which auto-manages it.
     */
    private GoogleApiClient googleApiClient;
    
    /**
     * Static, so every instance of this activity shares the stored point. retrieveCoordinates
     * reloads it in each onCreate, and saveNewData updates it after writing.
     */
    private static double currentLat;
    private static double currentLng;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Point picked in this session. Both stay at the getDefaultLatLng sentinel until the picker
     * returns RESULT_OK.
     */
    private double newLat;
    private double newLng;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar myToolbar = findViewById(R.id.myToolbar);
        setSupportActionBar(myToolbar);
        // getSupportActionBar can return null, so the icon and up-button settings are applied only
        // when an action bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        }
        
        // Ads are initialised with the app ID resource before the banner below requests its first
        // ad.
        MobileAds.initialize(getApplicationContext(), getString(R.string.appID));
        
        AdView mAdView = findViewById(R.id.SettingsAdView);
        AdRequest.Builder adReqBuilder =  new AdRequest.Builder();
        
        mAdView.setEnabled(true);
        
        mAdView.loadAd(adReqBuilder.build());

        // The editor is kept as a field so saveNewData can write later without opening a new one.
        sharedPreferences = getSharedPreferences(getString(R.string.SP_name), MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.apply();
        
        // Built here so that onStart finds a client to connect.
        initGoogleApiClient();
        
        // Loads the saved point and clears any picked one before a button or a replayed extra can
        // read them.
        retrieveCoordinates();
        
        // One dialog instance serves both the Wi-Fi button and a replayed
        // INTENT_EXTRA_ERROR_NETWORK action.
        final MyWiFiNetworkList myWiFiNetworkList = new MyWiFiNetworkList(this);
        
        findViewById(R.id.buttonSetLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocationButtonClicked();
            }
        });

        findViewById(R.id.buttonSetWifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    myWiFiNetworkList.showDialog();
            }
        });
        
        findViewById(R.id.buttonSetRadius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRadius();
            }
        });
        
        findViewById(R.id.infoButtonSetLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyInfoDialog dialog = new MyInfoDialog(SettingsActivity.this);
                dialog.showDialog(MyInfoDialog.DialogType.INFO_LOCATION);
            }
        });
        
        findViewById(R.id.infoButtonSetWifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyInfoDialog dialog = new MyInfoDialog(SettingsActivity.this);
                dialog.showDialog(MyInfoDialog.DialogType.INFO_WIFI);
            }
        });
        
        findViewById(R.id.infoButtonSetRadius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyInfoDialog dialog = new MyInfoDialog(SettingsActivity.this);
                dialog.showDialog(MyInfoDialog.DialogType.INFO_RANGE);
            }
        });
        
        if (getIntent().hasExtra(INTENT_EXTRA_KEY)) {
            
            log("found intent extra key");
            
            // getIntExtra returns -1 when no int value is stored under the key. In that case
            // onCreate ends here, with all button listeners already set.
            final int extraVal = getIntent().getIntExtra(INTENT_EXTRA_KEY, -1);
            
            log("intent extra val: " + extraVal);
            
            if (extraVal == -1)
                return;
            
            // The tutorial starts at once. Any other value goes through the delayed switchExtra
            // below, which acts only on values 1 to 3.
            if (extraVal == INTENT_EXTRA_TUTORIAL) {
                log("INTENT TUTORIAL !");
                Tutorial tutorial = new Tutorial(SettingsActivity.this);
                tutorial.showTutorialSettings();
            }
            else {  // Simulate click
                
                    /* Launching thread that sleep for half second in order to
                     * simulate click.
                     */
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Sleeps 500 ms on a background thread, then posts switchExtra to the UI
                        // thread, where dialogs and activities have to be started.
                        try {
                            Thread.sleep(500);
                            runOnUiThread(new Runnable() { // UI thread
                                
                                @Override
                                public void run() {
                                    switchExtra(extraVal, myWiFiNetworkList); // Simulate click
                                }
                            });
                            
                        } catch (InterruptedException e) {
                            log("Thread sleep error: " + e.getMessage());
                            // On interruption, switchExtra is called directly on this background
                            // thread rather than through runOnUiThread.
                            switchExtra(extraVal, myWiFiNetworkList);
                        }
                    }
                }).start();
            }
        }
        else
            log("no intent extra found");
        
    }
    
    private void initGoogleApiClient() {

        log("initGoogleApiClient");
        
        // Created once per activity; later calls leave the existing client untouched.
        if (googleApiClient == null) {
            // enableAutoManage ties the client to this activity with client id 0, and the Places
            // APIs are added to it. Both failure listeners show the same connection error toast.
            googleApiClient = new GoogleApiClient
                    .Builder(getApplicationContext())
                    .enableAutoManage(SettingsActivity.this, 0, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            log("enableAutoManage: onConnectionFailed");
                            Toast.makeText(SettingsActivity.this, getString(R.string.googleClientConnError), Toast.LENGTH_LONG).show();
                        }
                    })
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            log("onConnected");
                        }
            
                        @Override
                        public void onConnectionSuspended(int i) {
                            log("onConnectionSuspended");
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            log("onConnectionFailed");
                            Toast.makeText(SettingsActivity.this, getString(R.string.googleClientConnError), Toast.LENGTH_LONG).show();
                        }
                    })
                    .build();
        }
    }
    
    @Override
    protected void onStart() {

        log("onStart");
        
        // Connects only a client that is not already connected, so setLocation can find it ready
        // when the location button is pressed.
        if (googleApiClient != null)
            if (!googleApiClient.isConnected()) {
                log("googleApiClient: connect");
                googleApiClient.connect();
            }
        
        super.onStart();
    }
    
    @Override
    protected void onStop() {

        log("onStop");
        
        // Releases the connection while the activity is stopped. onStart connects it again when
        // the activity returns.
        if (googleApiClient != null)
            if (googleApiClient.isConnected()) {
                log("googleApiClient: disconnect");
                googleApiClient.disconnect();
            }
        
        super.onStop();
    }
    
    private void switchExtra(int extraVal, MyWiFiNetworkList myWiFiNetworkList) {
        
        // Maps the error extras 1, 2 and 3 to the location, network and radius actions. Other
        // values, including the tutorial value 4 handled earlier, do nothing.
        switch (extraVal) {
            case INTENT_EXTRA_ERROR_LOCATION: {
                setLocationButtonClicked();
                break;
            }
            case INTENT_EXTRA_ERROR_NETWORK: {
                myWiFiNetworkList.showDialog();
                break;
            }
            case INTENT_EXTRA_ERROR_RADIUS: {
                setRadius();
                break;
            }
        }
    }

    private void setRadius() {
        
        // A point picked in this session wins over the stored one, but only when both of its
        // coordinates differ from the sentinel. After a cancelled picker, newLat/newLng are the
        // sentinel, so the stored currentLat/currentLng are used instead. With neither point set,
        // the user is asked to set a location first.
        if (newLat != getDefaultLatLng() && newLng != getDefaultLatLng()) {
            /* Recently selected location */
            MyLocationPoints points = new MyLocationPoints(newLat, newLng);
            MyRadiusMapPickerDialog mapPickerDialog = new MyRadiusMapPickerDialog(this, points);
            mapPickerDialog.showDialog();
        } else {
            if (currentLat != getDefaultLatLng() && currentLng != getDefaultLatLng()) {
                /* Get location from sharedpreference */
                MyLocationPoints points = new MyLocationPoints(currentLat, currentLng);
                MyRadiusMapPickerDialog mapPickerDialog = new MyRadiusMapPickerDialog(this, points);
                mapPickerDialog.showDialog();
            }
            else
                Toast.makeText(this, getString(R.string.toastSetLocationFirst), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setLocationButtonClicked() {
        
        // From API 23, fine location is a runtime permission. Without it, the request is made and
        // setLocation waits for onRequestPermissionsResult. Earlier versions go straight to
        // setLocation.
        if (Build.VERSION.SDK_INT >= 23)
            if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission
                    .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest
                        .permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_PERMISSION_REQUEST_CODE);
                return;
            }
        
        setLocation();
    }
    
    @Override
    protected void onPause() {
        
        // Runs on every pause, so a point picked in this session is persisted before the activity
        // can be stopped or destroyed.
        saveNewData();
        
        super.onPause();
    }

    private void saveNewData() {
        // Example: stored point (45.0, 9.0) and picked point (45.1, 9.2) differ, so both are
        // written and the current point becomes (45.1, 9.2). A later pause with the same values
        // writes nothing.
        if (newLat != getDefaultLatLng() && newLng != getDefaultLatLng()) {
            // Written only when the picked point differs from the stored one, which it then becomes.
            if (newLat != currentLat || newLng != currentLng) {
                // SharedPreferences has no double type, so each coordinate is stored as its raw
                // 64-bit pattern. retrieveCoordinates turns it back into a double with
                // longBitsToDouble.
                editor.putLong(getString(R.string.SP_longitude), Double.doubleToRawLongBits(newLng));
                editor.putLong(getString(R.string.SP_latitude), Double.doubleToRawLongBits(newLat));
                editor.apply();
                currentLat = newLat;
                currentLng = newLng;
                log("saveNewData: New coordinates saved");
            }
        }
    }
    
    private void retrieveCoordinates() {
        
        // Retrieving coordinates from SP
        if (sharedPreferences.contains(getString(R.string.SP_latitude))) {
            // The contains check means the getLong fallback is not used here. A missing key takes
            // the else branch, which assigns the sentinel directly.
            currentLat = Double.longBitsToDouble(sharedPreferences.getLong(getString(R.string
                    .SP_latitude), getDefaultLatLng()));
            log("retrieveCoordinates: SP Lat found - " + currentLat);
        }
        else {
            currentLat = getDefaultLatLng();
            log("retrieveCoordinates: SP Lat NOT found");
        }
        if (sharedPreferences.contains(getString(R.string.SP_longitude))) {
            currentLng = Double.longBitsToDouble(sharedPreferences.getLong(getString(R.string
                    .SP_longitude), getDefaultLatLng()));
            log("retrieveCoordinates: SP Lng found - " + currentLng);
        }
        else {
            currentLng = getDefaultLatLng();
            log("retrieveCoordinates: SP Lng NOT found");
        }
        
        // Nothing counts as picked until the picker returns RESULT_OK.
        newLat = getDefaultLatLng();
        newLng = getDefaultLatLng();
    }
    
    /**
     * Sentinel meaning "no coordinate", read from an integer resource. Comparisons with the double
     * fields widen it to double.
     */
    private int getDefaultLatLng() {
        return getResources().getInteger(R.integer.SP_default_LatLng);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        
        //Checking the request code of our request
        if (requestCode == FINE_LOCATION_PERMISSION_REQUEST_CODE) {
            //If permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With the permission just granted, the flow continues where
                // setLocationButtonClicked stopped.
                setLocation();
                log("onRequestPermissionsResult: Permission granted");
            } else {
                //Displaying another toast if permission is not granted
                Toast.makeText(this, getString(R.string.toastFineLocationNotGranted), Toast.LENGTH_LONG).show();
                // Reached for a refusal and also for an empty grantResults, which occurs when the
                // request is interrupted.
                log("onRequestPermissionsResult: Permission NOT granted");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    private void setLocation() {
        
        log("setLocation");

        // Three outcomes. Without a client, one is built and connected and the connection error
        // toast is shown. A client not yet connected is only asked to connect. Only a connected
        // client opens the picker, so in the first two cases the user has to press the button
        // again.
        if (googleApiClient == null) {
            initGoogleApiClient();
            if (googleApiClient != null) {
                log("GoogleApiClient: connect");
                googleApiClient.connect();
            }
            Toast.makeText(this, getString(R.string.toastConnectionError), Toast.LENGTH_LONG).show();
        } else {
            if (!googleApiClient.isConnected()) {
                log("GoogleApiClient: NOT connected");
                googleApiClient.connect();
            }
            else {
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

                try {
                    // The chosen place is delivered to onActivityResult under
                    // PLACE_PICKER_REQUEST_CODE.
                    startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST_CODE);
                } catch (GooglePlayServicesRepairableException |
                         GooglePlayServicesNotAvailableException e) {
                    // If Play services is missing or needs repair, no picker is shown and the
                    // failure is only logged.
                    log("setLocation error: " + e.getMessage());
                }
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // RESULT_OK takes the place's coordinates. Any other result, such as RESULT_CANCELED,
        // resets both to the sentinel, so setRadius and saveNewData fall back to the stored point.
        // Other request codes go only to super.
        if (requestCode == PLACE_PICKER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                log("Place: " + place.getName() + ", " + place.getAddress() + ", " + "LatLng: " + place.getLatLng().latitude + ", " + place.getLatLng().longitude);
                newLat = place.getLatLng().latitude;
                newLng = place.getLatLng().longitude;
                log("onActivityResult: RESULT_OK");
            } else {
                newLat = getDefaultLatLng();
                newLng = getDefaultLatLng();
                log("onActivityResult: result NOT OK - Result Code: " + (resultCode == RESULT_CANCELED ? "RESULT_CANCELED" : resultCode));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The body is empty, so every log message in this class is discarded.
     */
    private void log(String msg) {
    }
}
