/*
 * Runs a started, foreground service that watches one circular geofence around a target location
 * saved in shared preferences and drives a Wi-Fi connector from its transitions. onCreate reads
 * the coordinates and radius, then builds the geofence, the Play services client, the alarm
 * intent, the handler and the worker task; onStartCommand connects the client, and onConnected
 * registers the listeners and adds the geofence. After an exit, an alarm wakes the service,
 * location updates run for a 30-second window, and a worker thread asks RouteInfo for the travel
 * time from the best fix. The handler then sets the next alarm from that time, never sooner than
 * 15 minutes, until an enter transition stops the cycle. Errors are broadcast or shown as
 * notifications and stop the service, and onDestroy undoes only what the flags say was set up.
 */
package com.melrerio.qg.automaticwificonnection;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.melrerio.qg.automaticwificonnection.activities.MainActivity;
import com.melrerio.qg.automaticwificonnection.receivers.MyGPSProvidesListener;
import com.melrerio.qg.automaticwificonnection.receivers.MyTargetNetworkConnState;
import com.melrerio.qg.automaticwificonnection.utilityclasses.MyLocationPoints;
import com.melrerio.qg.automaticwificonnection.utilityclasses.MyNotificBuilder;
import com.melrerio.qg.automaticwificonnection.utilityclasses.PrintLogMessages;
import com.melrerio.qg.automaticwificonnection.utilityclasses.RouteInfo;
import com.melrerio.qg.automaticwificonnection.utilityclasses.ServiceUtilities;

import java.security.SecureRandom;

public class MyServiceLocation extends Service implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Given a random hex suffix in onCreate, so each creation uses a fresh action string; the
     * geofence pending intent and the receiver's filter must both read this same value.
     */
    private static String GEOFENCE_RECEIVER_ACTION                = null;

    /**
     * Holds the target coordinates, radius, network SSID and the flag telling whether the main
     * activity is visible.
     */
    private SharedPreferences sharedPreferences                   = null;
    private MyGPSProvidesListener myGPSProvidesListener           = null;

    /**
     * Stays null when onCreate fails, so later code treats a non-null client as proof that
     * onCreate succeeded and routeInfo, handler and alarm fields exist.
     */
    private GoogleApiClient googleApiClient                       = null;
    private Geofence myGeofence                                   = null;
    private PendingIntent geofencePendingIntent                   = null;
    private MyGeofenceReceiver myGeofenceReceiver                 = null;
    private WifiManager wifiManager                               = null;
    /**
     * Created in createGeofenceUpdate, before the geofence is added, so the geofence receiver can
     * always call it when an event arrives.
     */
    private MySimpleConnector mySimpleConnector                   = null;
    private CountDownTimer countDownTimerLocation                 = null;
    private LocationRequest locationRequest                       = null;
    private MyTargetNetworkConnState myTargetNetworkConnState     = null;

    /**
     * Built in onCreate with the current thread's looper, so travel-time results posted from the
     * worker are handled on the service's main thread.
     */
    private Handler handler                                       = null;
    private Runnable runnableThreadTask                           = null;
    /**
     * Also acts as a cancel token: the worker and the handler act only while this field is
     * non-null and not interrupted, and stopThread clears it.
     */
    private Thread threadTravelTime                               = null;
    private RouteInfo routeInfo                                   = null;
    /**
     * Most accurate fix of the current sampling window; cleared when updates start and when the
     * schedule is stopped.
     */
    private Location bestLocation                                 = null;

    //schedule alarm task
    private static String ALARM_SCHEDULE_TASK               = null;
    private static final String ALARM_NAME                  = "alarmScheduleTask";
    /**
     * 15 × 60,000 = 900,000 ms; used when no fix or no travel time is available, and as the lower
     * bound for any computed delay.
     */
    private static final long DEFAULT_SCHEDULE_ALARM_TIME   = 15 * 60_000L; //milliseconds
    private AlarmManager alarmManager                       = null;
    private PendingIntent pendingIntentAlarm                = null;
    private BroadcastReceiver receiverAlarm                 = null;
    /**
     * Guards the alarm receiver so it is never registered twice or unregistered when not
     * registered, which would throw.
     */
    private boolean isAlarmRegistered                       = false;
    
    public static final long LOCATION_INTERVAL              = 10_000;             //10s
    public static final long LOCATION_FASTEST_INTERVAL      = LOCATION_INTERVAL/2; //5s
    /**
     * These flags record which pieces are active so onDestroy and the stop helpers undo only
     * those; onStartCommand resets them before each fresh connect.
     */
    private boolean isCountDownRunning                      = false;
    private boolean isGeofenceBroadcastRegistered           = false;
    private boolean isServiceForegroundStarted              = false;
    private boolean isGeofenceAdded                         = false;
    private boolean isLocationUpdatesON                     = false;

    //for foreground notification ---------------------------------
    private static final String notifChannelID              = "my_notification_id";

    private PrintLogMessages printLogMessages              = null;

    /**
     * A public no-argument constructor is required so the system can instantiate the service.
     */
    public MyServiceLocation() {
    }

    @Override
    public void onCreate() {
        // When the radius is missing or the geofence can't be built, sendError stops the service
        // and googleApiClient stays null, so later lifecycle calls skip all client work.
        log("onCreate");
        printLogMessages = new PrintLogMessages();
        printLogMessages.startLog();
        SecureRandom secureRandom = new SecureRandom();
        // Long.toHexString gives up to 16 hex digits, appended after the package name and a
        // resource string.
        GEOFENCE_RECEIVER_ACTION = getApplicationContext().getPackageName() + getString(R.string.geofenceActionName)
                + "." + Long.toHexString(secureRandom.nextLong());
        ALARM_SCHEDULE_TASK = getApplicationContext().getPackageName() + ALARM_NAME
                + "." + Long.toHexString(secureRandom.nextLong());

        sharedPreferences = getSharedPreferences(getString(R.string.SP_name), MODE_PRIVATE);
        boolean isError = false;
        // Coordinates are saved as the raw bits of a double in a long preference; longBitsToDouble
        // restores them exactly, and the default integer is read as such bits, not as degrees.
        int defaultLatLngVal = getResources().getInteger(R.integer.SP_default_LatLng);

        Double latitude     = Double.longBitsToDouble(sharedPreferences.getLong(getString(R.string.SP_latitude) ,defaultLatLngVal));
        Double longitude    = Double.longBitsToDouble(sharedPreferences.getLong(getString(R.string.SP_longitude) ,defaultLatLngVal));

        // The radius is stored as a string; Integer.valueOf throws NumberFormatException for
        // non-numeric text, which is an IllegalArgumentException and so is caught below as well.
        String radius = sharedPreferences.getString(getString(R.string.SP_range), null);

        if(radius == null){ //geofence needs this value
            log("Radius val: null");
            isError = true;

        }else {
            log("Radius val: " + radius );
            try {
                //initialize geofence
                myGeofence = initGeofence(getString(R.string.serviceGeofenceReqID), latitude, longitude, Integer.valueOf(radius));
            }catch ( IllegalArgumentException e){
                log(e.getMessage());
                isError = true;
            }

        }

        if(!isError){
            googleApiClient = initGooglePlayClient();

            //init services
            wifiManager     = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            alarmManager    = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            // setPackage limits the alarm broadcast to this app; request code and flags are 0, so
            // the same PendingIntent is returned on later lookups.
            pendingIntentAlarm =  PendingIntent.getBroadcast(this /*context*/, 0/*requestCode*/, new Intent(ALARM_SCHEDULE_TASK).setPackage(getPackageName()), 0 /*options*/ );

            //initialize route info for the target location
            routeInfo = new RouteInfo(new MyLocationPoints(latitude, longitude));

            //needed to get result thread and count time
            initHandler();
            initRunnableThreadTravelTime(); //needed by handler

            //location request, alarm receiver and countdown are initialized later, in onConnected()

            super.onCreate();
        }else{
            // sendError ends with stopSelf, so a bad stored configuration never reaches
            // onStartCommand's connect.
            sendError(MainActivity.INIT_GEOFENCE_ERROR_INTENT_FILTER);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        // The intent is not read, so a START_STICKY restart with a null intent still reconnects
        // the client. A further start command while the client is connecting or connected changes
        // nothing, so onDestroy still undoes what onConnected set up.
        if(googleApiClient != null){
            if(googleApiClient.isConnecting() || googleApiClient.isConnected()){
                log("GooglePlayClient is already connected");
            }else{
                // The flags are reset only when the client connects anew; onConnected sets them.
                isGeofenceBroadcastRegistered = false;
                isServiceForegroundStarted  = false;
                isLocationUpdatesON         = false;
                isCountDownRunning          = false;
                isGeofenceAdded             = false;
                log("GooglePlayClient is connecting");
                // connect returns at once; onConnected, onConnectionFailed or
                // onConnectionSuspended follows later.
                googleApiClient.connect(); //callbacks will be called
            }
        }else{
            log("googleApiClient == null");
        }

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        log("onDestroy");

        //unregister receiver
        if(myGeofenceReceiver != null && isGeofenceBroadcastRegistered){
            log("unregister receiver");
            // Unregistered first so no geofence event can reach the connector while the rest is
            // being torn down.
            unregisterReceiver(myGeofenceReceiver);
            isGeofenceBroadcastRegistered = false;
        }

        // The thread, alarm, its receiver and the countdown are stopped whenever onCreate succeeded,
        // connected or not. Removing the geofence needs the client still connected, so it runs
        // before disconnect().
        if(googleApiClient != null){
            //stop anything which is going
            stopScheduledLoc();
        }
        if(googleApiClient != null && googleApiClient.isConnected()){
            //remove geofence
            if(isGeofenceAdded && geofencePendingIntent != null){
                log("Removing geofence");
                PendingResult<Status> res = LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofencePendingIntent);
                res.setResultCallback(new ResultCallbacks<Status>() {
                    @Override
                    public void onSuccess(@NonNull Status status) {
                        log( "Geofence remove succeeded");
                    }

                    @Override
                    public void onFailure(@NonNull Status status) {
                        log( "Geofence remove FAILED");
                    }
                });
                // Cleared at once, without waiting for the removal callback, so a second onDestroy
                // path can't request removal again.
                isGeofenceAdded = false;

            }
            googleApiClient.disconnect();
            log("GoogleApiClient disconnected");
        }

        if(isServiceForegroundStarted) {
            log("Stopping foreground");
            // Passing true also removes the ongoing notification posted in createGeofenceUpdate.
            stopForeground(true);
            isServiceForegroundStarted = false;
        }

        if(mySimpleConnector != null){
            mySimpleConnector.stop();
        }
        // Runs even when onConnected never ran; the helper catches the exception a null receiver
        // field then causes.
        unregisterTargetNetworkConnStateReceiver();
        if(myGPSProvidesListener != null){
            myGPSProvidesListener.safeUnregisterReceiver();
        }
        // Closes the log session opened at the start of onCreate.
        printLogMessages.stopLog();

        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        log("onConnected");
        // Order matters: the network-state receiver, location request, alarm receiver and
        // countdown must exist before createGeofenceUpdate, because the geofence's initial enter
        // trigger or a later exit uses them, and registerReceiverAlarm silently skips a null
        // receiver.
        if( isPermissionGranted()) {
            //Good. Permission are granted
            log("All permission granted");

            //send broadcast to activity
            sendMessageConnectionSucceed();

            //setup target network state receiver handler
            setupTargetNetworkConnState();

            //init listener object
            initGPSProviderListener();

            initLocationRequest();

            initBroadcastReceiverAlarm();

            initCountDownAlarm();

            //create first geofence
            createGeofenceUpdate();

        }else{
            //ERROR permission not granted!
            sendError(MainActivity.SECURITY_PERMISSION_ERROR_INTENT_FILTER);
        }
    }

    /**
     * All three permissions must be granted; a missing one sends SECURITY_PERMISSION_ERROR and the
     * service stops.
     */
    private boolean isPermissionGranted(){
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
        );
    }

    @Override
    public void onConnectionSuspended(int i) {
        log("onConnectionSuspended");
        // A suspended connection is treated like a failure: the user is told and the service stops
        // instead of waiting to reconnect.
        sendError(MainActivity.SERVICE_CONNECTION_FAILED_INTENT_FILTER);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        log("onConnectionFailed: " + connectionResult.getErrorMessage() + ", Solution: " + connectionResult.getResolution());
        sendError(MainActivity.SERVICE_CONNECTION_FAILED_INTENT_FILTER);
    }

    /**
     * Turning GPS off reports an error and stops the service; the activity visibility is only
     * logged here.
     */
    private void initGPSProviderListener() {
        log("initGPSProviderListener");
        myGPSProvidesListener = new MyGPSProvidesListener(getApplicationContext());
        myGPSProvidesListener.register(myGPSProvidesListener, new MyGPSProvidesListener.Callback() {
            @Override
            public void onGPSStatusChanged(boolean isGPSOn) {
                log("onGPSStatusChanged");
                log((isActivityShown() ? "Activity visible" : "Activity NOT visible"));
                if(!isGPSOn){
                    sendGPSError();
                }
            }
        });
    }

    /**
     * The service itself receives both connection callbacks and failure callbacks from the client.
     */
    private synchronized GoogleApiClient initGooglePlayClient() {
        log("initGooglePlayClient");
        return new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Builds a circle of radius meters around the target, e.g. "200" in preferences gives a 200 m
     * circle; dwell fires after 900,000 ms = 15 minutes inside it, the same length as the default
     * alarm. Invalid latitude, longitude or radius make the builder throw
     * IllegalArgumentException, which onCreate catches.
     */
    private Geofence initGeofence(String requestID, Double lat, Double lng, int radius) {
        log("initGeofence");

        /*
        Sets the location latitude, longitude, and radius, and sets the expiration
        duration to NEVER_EXPIRE. It specifies ENTER, EXIT and DWELL transitions.
        Geofence.Builder() throws IllegalArgumentException (latitude, longitude.. invalid values)
        */

        return new Geofence.Builder()
                .setRequestId(requestID) //identifier for the geofence
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                .setExpirationDuration(Geofence.NEVER_EXPIRE) //in milliseconds
                .setCircularRegion( lat, lng, radius ) //region where it is valid, using the latitude, longitude and radius meters
                .setLoiteringDelay(900_000) //time within the geofence before triggering GEOFENCE_TRANSITION_DWELL. After this time Dwell is triggered
                .build();
    }

    private void initLocationRequest() {
        //called from onConnected
        log("initLocationRequest");
        // Created once and reused across reconnections, so the same request object is passed on
        // every startLocationUpdates call.
        if( locationRequest == null) {
            locationRequest = ServiceUtilities.getLocationRequestInstance();
        }
    }

    private void initCountDownAlarm() {
        //called from onConnect
        log("initCountDownAlarm");
        if( countDownTimerLocation == null) {

            // 30,000 ms in 1,000 ms ticks: the window for gathering fixes. Ticks log whole seconds
            // by integer division, e.g. 29,998 ms logs 29. onFinish closes the window by stopping
            // updates and scheduling the next alarm from the best fix. The timer is created once;
            // start() restarts it from 30 s.
            countDownTimerLocation = new CountDownTimer(30_000, //millsecs of count down
                    1000) { //ticks every ..

                @Override
                public void onTick(long millisUntilFinished) {
                    log("Countdown before stop loc updated: " + Long.toString((millisUntilFinished / 1000)));
                }

                @Override
                public void onFinish() {
                    log("CountDown: onFinish");
                    isCountDownRunning = false;
                    stopLocationUpdate();
                    setNewTimeAndRestartAlarm();
                }
            };
        }

    }

    private void initBroadcastReceiverAlarm() {
        log("initBroadcastReceiverAlarm");
        // Each alarm starts one sampling cycle: the receiver unregisters itself first, so a stray
        // broadcast can't start a second cycle until startScheduleAlarm registers it again.
        receiverAlarm =  new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(ALARM_SCHEDULE_TASK)){
                    log("Broadcast action ALARM_SCHEDULE_TASK received");
                    unregisterReceiverAlarm();
                    startLocationUpdates();
                    startCountDown();
                }
            }
        };
    }

    private void initHandler() {
        log("initHandler");
        // The message carries the travel time in seconds as a string, or null. Worked cases:
        // "1200" gives 1,200,000 ms, above 900,000, so it is used; "300" gives 300,000 ms, so the
        // 15-minute default is used; null also gives the default. A result arriving after
        // stopThread finds the field null and schedules nothing.
        handler = new Handler( new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if( threadTravelTime != null && !threadTravelTime.isInterrupted()){
                    String msg = (String)message.obj;
                    log("Received time: " + msg);
                    if(msg == null){
                        log("handler: msg null");
                        startScheduledLoc(DEFAULT_SCHEDULE_ALARM_TIME);
                    }
                    else{
                        long val = Long.parseLong(msg) * 1000L;
                        if( val > DEFAULT_SCHEDULE_ALARM_TIME)
                            startScheduledLoc(val);
                        else
                            startScheduledLoc(DEFAULT_SCHEDULE_ALARM_TIME); //if it is less, then it takes the default value
                    }

                }else{
                    log("Handler: thread interrupted");
                }
                return true;
            }
        });
    }

    /**
     * Runs on the thread made in setNewTimeAndRestartAlarm, so the route lookup is kept off the
     * main thread; the result goes back through the handler, where startScheduledLoc runs.
     */
    private void initRunnableThreadTravelTime() {
        log("initRunnableThreadTravelTime");
        //to run in a second thread
        runnableThreadTask = new Runnable() {

            @Override
            public void run() {

                if( threadTravelTime != null && !threadTravelTime.isInterrupted()){
                    //request using the routeInfo the travel time to target location
                    String time = null;
                    if( routeInfo != null) {
                        time = routeInfo.getTravelTimeToTargetLocation();
                    }
                    //send the result to the handler
                    if( handler != null) {
                        // Message.obtain reuses a pooled message; a null time is still sent so the
                        // handler can fall back to the default delay.
                        Message message = Message.obtain();
                        message.obj = time;
                        message.setTarget(handler);
                        message.sendToTarget();
                    }
                }else{
                    log("Runnable: thread interrupted");
                }
            }
        };
    }

    private void startLocationUpdates() {
        log("startLocationUpdates");
        // Cleared so each window picks its best fix only from updates it requested itself.
        bestLocation = null;
        // With the client disconnected nothing is requested and the flag stays as it was; the
        // countdown still runs and then falls back to the default alarm because no fix arrived.
        if(googleApiClient.isConnected()){
            // From API 23 permissions can be revoked at runtime; the error path fires only when
            // both fine and coarse are denied, and sendError stops the service.
            if(Build.VERSION.SDK_INT >= 23){
                //runtime permissions
                if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    log("Permission ACCESS_FINE_LOCATION || ACCESS_COARSE_LOCATION not granted!");
                    isLocationUpdatesON = false;
                    sendError(MainActivity.SECURITY_PERMISSION_ERROR_INTENT_FILTER);
                }else{
                    isLocationUpdatesON = true;
                    log("requesting location update");
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                }
            }else{
                isLocationUpdatesON = true;
                log("requesting location update");
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        log("onLocationChanged");
        log("Accuracy: " + location.getAccuracy());
        log("Lat:" + location.getLatitude() + ", Lng:" + location.getLongitude());

        // Keeps the fix with the smallest accuracy radius: e.g. 25 m, then 12 m replaces it, then
        // 30 m is ignored; equal values keep the earlier fix.
        if(bestLocation == null){ //first time we set the best location
            bestLocation = location;

        }else{
            //keep the most accurate location: a smaller accuracy value is better
            if(location.getAccuracy() < bestLocation.getAccuracy()){
                log("New best location found");
                bestLocation = location;
            }
        }
    }

    private void stopLocationUpdate() {
        log("stopLocationUpdate");
        //stop requesting updates from location services; removing them needs the client connected
        if(isLocationUpdatesON && googleApiClient != null && googleApiClient.isConnected()){
            log("removing location updates");
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            isLocationUpdatesON = false;
        }
    }

    private void setNewTimeAndRestartAlarm() {
        log("setNewTimeAndRestartAlarm");
        // No fix in the window means no starting point for a route, so the next alarm uses the
        // 15-minute default.
        if(bestLocation == null){
            //stay with default time alarm
            startScheduledLoc(DEFAULT_SCHEDULE_ALARM_TIME);
        }else {
            //set the latest location to route info and start thread to get the travel time
            routeInfo.setFROMLocation(new MyLocationPoints(bestLocation.getLatitude(), bestLocation.getLongitude()));
            log("New instance of thread and start");
            // A new worker is started unless the field holds an interrupted thread; since
            // stopThread nulls the field after interrupting, this check normally passes.
            if(threadTravelTime == null || !threadTravelTime.isInterrupted()) {
                threadTravelTime = new Thread(runnableThreadTask);
                threadTravelTime.start();
            }
            //just for debug purpose
            if(threadTravelTime != null && threadTravelTime.isInterrupted() ){
                log("SetNewTimeAndRestartAlarm: thread interrupted");
            }
        }
    }

    private void startScheduledLoc(long millis){
        //start scheduled location req and updates
        log("startScheduledLoc: scheduled location updates. Time: " + Long.toString(millis/1000)+ " secs");
        // Sets the next alarm and registers its receiver; the receiver then starts the next
        // sampling window.
        startScheduleAlarm(millis);
    }

    private void stopScheduledLoc() {
        //stop thread, alarm, countdown and location updates
        log("stopScheduledLoc");
        // The thread is stopped first so a travel-time result still in flight is dropped by the
        // handler instead of setting a new alarm after the cancel below.
        stopThread();
        cancelScheduleAlarm();
        stopCountDown();
        stopLocationUpdate();
        bestLocation = null;
        // routeInfo is set whenever this runs, because googleApiClient, and so onConnected and
        // onDestroy's call, exists only after onCreate succeeded.
        routeInfo.setFROMLocation(null);
    }

    /**
     * If the timer is missing it is created and the method calls itself once; the second call
     * finds it non-null and starts it.
     */
    private void startCountDown() {
        log("startCountDown");
        if(countDownTimerLocation != null) {
            isCountDownRunning = true;
            countDownTimerLocation.start();
        }else{
            isCountDownRunning = false;
            initCountDownAlarm();
            startCountDown();
        }
    }

    /**
     * interrupt() only sets a flag, and the field is cleared. The worker checks both once before the
     * request, and the handler checks them again when the result arrives.
     */
    private void stopThread() {
        log("stopThread");
        // The else branch also covers a null field, i.e. no worker started since the last stop.
        if(threadTravelTime != null && !threadTravelTime.isInterrupted()) {
            log("Interrupting thread");
            threadTravelTime.interrupt();
            threadTravelTime = null;

        }else{
            log("Thread already interrupted");
        }
    }

    private void stopCountDown() {
        log("stopCountDown");
        // The running flag keeps cancel from being called on a timer that already finished or was
        // never started.
        if(countDownTimerLocation != null && isCountDownRunning) {
            isCountDownRunning = false;
            countDownTimerLocation.cancel();
        }
    }

    private void registerReceiverAlarm() {
        log("registerReceiverAlarm");
        // Registered only after the alarm is set, so an alarm always has a listener and a
        // cancelled one leaves none behind.
        if(receiverAlarm != null && !isAlarmRegistered){
            registerReceiver(receiverAlarm, new IntentFilter(ALARM_SCHEDULE_TASK) );
            isAlarmRegistered = true;
        }
    }

    private void unregisterReceiverAlarm(){
        log("unregisterReceiverAlarm");
        if(receiverAlarm != null && isAlarmRegistered){
            unregisterReceiver(receiverAlarm);
            isAlarmRegistered = false;
        }
    }

    private void startScheduleAlarm(long millis){
        log("startScheduleAlarm");
        // RTC_WAKEUP uses wall-clock time and wakes the device; e.g. 900,000 ms fires about 15
        // minutes from now. Setting with the same PendingIntent replaces any earlier alarm, and
        // from API 19 delivery may be deferred by the system.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + millis,
                pendingIntentAlarm);
        registerReceiverAlarm();
    }


    private void cancelScheduleAlarm(){
        //cancel alarm and unregister its receiver
        log("cancelScheduleAlarm");
        try{
            // A NullPointerException is logged and swallowed so the alarm receiver below is still
            // unregistered.
            alarmManager.cancel(pendingIntentAlarm);
        }catch (NullPointerException e){
            log("NullPointerException: " + e.getMessage());
        }
        unregisterReceiverAlarm();
    }

    /**
     * The error identifier is used as the broadcast action. A visible activity gets it directly;
     * otherwise a notification shows it and a generic close-dialog broadcast is sent. Both paths
     * call stopSelf, so onDestroy then runs the cleanup.
     */
    private void sendError(String messageError) {
        log("sendError: " + messageError);
        //send error via broadcast
        if( isActivityShown()){
            log("Activity is shown");
            Intent intentBroadcast = new Intent(messageError);
            sendBroadcast(intentBroadcast);

        }else{
            //send a notification
            log("Activity is NOT shown");
            MyNotificBuilder notificBuilder = new MyNotificBuilder();
            notificBuilder.buildAndShowNotification(getApplicationContext(), messageError, getString(R.string.notificationErrorTitle));
            Intent intentBroadcastGeneric = new Intent(MainActivity.GENERIC_ERROR_CLOSE_DIALOG_INTENT_FILTER);
            sendBroadcast(intentBroadcastGeneric);
        }

        stopSelf();
    }

    /**
     * Unlike sendError, always both posts the notification and broadcasts the GPS action, whether
     * or not the activity is visible, then stops the service.
     */
    private void sendGPSError(){
        String messageError = MainActivity.GPS_PROVIDER_DISABLED_INTENT_FILTER;
        log("sendGPSError: " + messageError);
        //send a notification

        MyNotificBuilder notificBuilder = new MyNotificBuilder();
        notificBuilder.buildAndShowNotification(getApplicationContext(), messageError, getString(R.string.notificationErrorTitle));
        Intent intentBroadcast = new Intent(messageError);
        sendBroadcast(intentBroadcast);

        stopSelf();
    }

    /**
     * True only when the activity has stored its visible flag as true; a missing key counts as not
     * visible.
     */
    private boolean isActivityShown() {
        return (sharedPreferences.contains(getString(R.string.SP_main_activity_status) )
                && sharedPreferences.getBoolean(getString(R.string.SP_main_activity_status) ,false));
    }

    private void sendMessageConnectionSucceed() {
        log("sendMessageConnectionSucceed");
        Intent intent = new Intent(MainActivity.CONNECTION_SUCCEED_INTENT_FILTER);
        sendBroadcast(intent);
    }

    private void createGeofenceUpdate(){
        log("createGeofenceUpdate");

        //FOREGROUND SERVICE
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, notifChannelID);
        // Ongoing, non-cancelable, minimum-priority notification required for startForeground; 256
        // is its id, and stopForeground in onDestroy removes it.
        notifBuilder.setSmallIcon(R.drawable.ic_notif);
        notifBuilder.setContentTitle(getApplicationContext().getString(R.string.app_name));
        notifBuilder.setContentIntent(null);
        notifBuilder.setOngoing(true);
        notifBuilder.setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= 16) {
            notifBuilder.setPriority(Notification.PRIORITY_MIN);
        }

        Notification mNotif = notifBuilder.build();
        //start foreground
        startForeground(256, mNotif);
        isServiceForegroundStarted = true;

        //setting geofence pending intent
        geofencePendingIntent = PendingIntent.getBroadcast(this /*context*/, 0/*requestCode*/, new Intent(GEOFENCE_RECEIVER_ACTION ).setPackage(getPackageName()), 0 /*options*/ );

        //have a receiver registered for this action filter, when entering geofence, dwell, exit
        myGeofenceReceiver = new MyGeofenceReceiver();

        //setup the simple connector for the target network SSID
        String SSID = sharedPreferences.getString(getString(R.string.SP_network_SSID), null);
        // The SSID may be null when none was saved; it is passed on as read.
        mySimpleConnector = new MySimpleConnector(getApplicationContext(), SSID);

        //register the receiver
        registerReceiver(myGeofenceReceiver, new IntentFilter(GEOFENCE_RECEIVER_ACTION));
        // The receiver is registered before addGeofences so the initial enter trigger, fired when
        // the device is already inside, is not missed.
        isGeofenceBroadcastRegistered = true;

        // addGeofences is asynchronous: the flag is set as soon as the request is made, before its
        // result, so onDestroy asks for removal even if registration later fails. A
        // SecurityException instead reports an error and stops the service.
        try{
            //request geofence updates from the geofence api services
            PendingResult<Status> res = LocationServices.GeofencingApi.addGeofences(
                    googleApiClient,
                    //if the device is already inside the geofence when registered, trigger the enter transition directly
                    new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofence(myGeofence).build(),
                    geofencePendingIntent);
            res.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        log( "AddGeofences registration succeeded");
                    } else {
                        log( "AddGeofences registration  NOT succeeded");
                    }
                }
            });
            isGeofenceAdded = true;

        }catch (SecurityException e){
            log( "Security exception");
            isGeofenceAdded = false;
            sendError(MainActivity.INIT_GEOFENCE_ERROR_INTENT_FILTER);
        }
    }

    /**
     * Handles the geofence broadcasts. Enter stops listening for the network drop, connects, and
     * ends the alarm cycle; dwell connects again in DWELL mode; exit disconnects, listens for the
     * drop only when disconnect returns true, and starts the 15-minute alarm cycle.
     */
    private class MyGeofenceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored, including ones left from an earlier
            // creation that used a different random suffix.
            if (!TextUtils.equals(GEOFENCE_RECEIVER_ACTION, intent.getAction())) {
                log( "Received unsopported action: " + intent.getAction());

            }else{
                GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
                // Handling errors
                if (geofencingEvent.hasError()) {
                    log("GeofencingError");
                }
                else {
                    // Retrieve GeofenceTransition
                    int geofenceTransition = geofencingEvent.getGeofenceTransition();

                    // Check the transition type of interest
                    if ( geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ){

                        log("GEOFENCE_TRANSITION_ENTER");
                        unregisterTargetNetworkConnStateReceiver();

                        // The connect call comes before stopScheduledLoc, so a connect attempt is
                        // made before the alarm, countdown and location updates are torn down.
                        mySimpleConnector.connect(MySimpleConnector.ENTER); //geofence entered
                        stopScheduledLoc();//stop countdown and remove updates, stop thread: entering geofence

                    }else if(  geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL){
                        log("GEOFENCE_TRANSITION_DWELL");
                        mySimpleConnector.connect(MySimpleConnector.DWELL); //geofence dwell

                    }else if( geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ){
                        log("GEOFENCE_TRANSITION_EXIT");

                        // Listening starts only when disconnect reports true; the receiver then
                        // turns Wi-Fi off once the target network drops.
                        if(mySimpleConnector.disconnect()){
                            //listen to when wifi is disconnected
                            registerTargetNetworkConnStateReceiver();
                        }
                        //set alarm
                        startScheduledLoc(DEFAULT_SCHEDULE_ALARM_TIME);

                    }else{
                        //unknown geofence transition
                        log("Unknown Geofence transition");
                    }

                }
            }

        }

    }

    /**
     * The callback turns Wi-Fi off and stops listening at once, so one disconnect is acted on at
     * most once per exit.
     */
    private void setupTargetNetworkConnState() {
        myTargetNetworkConnState = new MyTargetNetworkConnState(getApplicationContext());
        myTargetNetworkConnState.setup(myTargetNetworkConnState, new MyTargetNetworkConnState.Callback() {
            @Override
            public void onDisconnected() {
                //wifi network disconnected
                log("Disabling WiFi");
                wifiManager.setWifiEnabled(false); //disable WIFI

                //to not keep listening all the time
                unregisterTargetNetworkConnStateReceiver();
            }
        });
    }

    /**
     * Any exception is logged, including the one from a null receiver field when onConnected never
     * ran, so this is callable from onDestroy at any time.
     */
    private void unregisterTargetNetworkConnStateReceiver() {
        try{
            myTargetNetworkConnState.safeUnregisterReceiver();
        }catch (Exception e){
            log("myTargetNetworkConnState exception: " + e.getMessage());
        }
    }

    /**
     * Exceptions are logged, not rethrown, so an exit event still goes on to set the alarm.
     */
    private void registerTargetNetworkConnStateReceiver() {
        log("registerTargetNetworkConnStateReceiver");
        try{
            myTargetNetworkConnState.registerReceiver();
        }catch (Exception e){
            log("myTargetNetworkConnState exception: " + e.getMessage());
        }
    }

    /**
     * The body is empty, so every log message in this service is discarded.
     */
    private void log(String message) {
    }


}
