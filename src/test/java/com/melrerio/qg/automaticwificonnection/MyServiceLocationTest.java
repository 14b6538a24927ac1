/*
 * Runs MyServiceLocation under Robolectric against a faked device, with stored settings for a
 * place at LAT, LNG, configured networks, WiFi and connectivity broadcasts, location fixes and the
 * alarm manager. Tests move the device into and out of the place with fixes one degree of latitude
 * apart. They advance the main looper clock to reach join timeouts, the 15-minute dwell and
 * alarms, then read back WiFi state, toasts, broadcasts, notifications and scheduled alarms. The
 * sampling test routes HTTP to a local DirectionsServer through proxy properties, so the travel
 * time behind each next alarm can be computed in the test.
 */
package com.melrerio.qg.automaticwificonnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.google.maps.directions.DirectionsServer;
import com.melrerio.qg.automaticwificonnection.activities.MainActivity;
import com.melrerio.qg.automaticwificonnection.receivers.MyBroadcastReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;

public class MyServiceLocationTest extends AppTest {

    /** The stored place. */
    static final double LAT = 45.0, LNG = 9.0;

    /**
     * The alarm manager's shadow, whose scheduled alarms the tests fire and measure.
     */
    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Grants permissions first; create and then startCommand with start id 1 run the service's
     * start path, and the idle lets any posted work finish.
     */
    ServiceController<MyServiceLocation> startService() {
        grantPermissions();
        ServiceController<MyServiceLocation> controller = Robolectric.buildService(MyServiceLocation.class).create().startCommand(0, 1);
        idle();
        return controller;
    }

    void moveTo(double latitude, double longitude) {
        // Uses 10 m accuracy by default.
        moveTo(latitude, longitude, 10);
    }

    void moveTo(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Wall time and elapsed realtime are both set to now, so the fix reads as current;
        // simulateLocation hands it to registered listeners and the idle runs their callbacks.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    /** The device joins ssid, or drops its WiFi network for null, and the system broadcasts it. */
    void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A null ssid is reported as the placeholder unknown-SSID string with a DISCONNECTED WiFi
        // network, a name as that SSID with CONNECTED; the detailed state is taken by name from
        // the coarse one.
        shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
        shadowOf(wifi()).setConnectionInfo(info);
        NetworkInfo.State state = ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
        // The CONNECTIVITY_ACTION broadcast lets receivers read the faked connection info.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * Looks through every broadcast recorded so far in the test, so a match from an earlier step
     * also counts.
     */
    boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void startConnectsGoesForegroundAndAddsTheGeofence() {
        storeSettings("Home", LAT, LNG, "200");
        // WiFi starts off, so the later assertion shows that entering the place turned it on.
        wifi().setWifiEnabled(false);
        MyServiceLocation service = startService().get();

        // A successful start is expected to broadcast CONNECTION_SUCCEED and post a foreground
        // notification.
        assertTrue(sent(MainActivity.CONNECTION_SUCCEED_INTENT_FILTER));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        moveTo(LAT, LNG);
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void errorLogRunsWhileTheServiceRuns() {
        storeSettings("Home", LAT, LNG, "200");
        startService();
        // The error log file is expected at the root of external storage while the service runs.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "AutoWiFiConnectionLogFile.txt").exists());
    }

    @Test
    public void badSettingsStopTheServiceWithAGeofenceError() {
        // With no radius stored and SP_main_activity_status unset, the service is expected to stop
        // itself with an error notification but no broadcast; once the key is true, a latitude of
        // 100, outside the valid range of plus or minus 90, is expected to get the geofence error
        // broadcast.
        storeSettings("Home", LAT, LNG, null);
        MyServiceLocation service = startService().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(errorNotification());
        assertFalse(sent(MainActivity.INIT_GEOFENCE_ERROR_INTENT_FILTER));

        prefs().edit().putBoolean(app.getString(R.string.SP_main_activity_status), true).commit();
        storeSettings("Home", 100.0, LNG, "200");
        service = startService().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(sent(MainActivity.INIT_GEOFENCE_ERROR_INTENT_FILTER));
    }

    @Test
    public void enterTurnsWifiOnJoinsTheNetworkOrGivesUpAfter25Seconds() {
        storeSettings("Home", LAT, LNG, "200");
        // home holds the network id the shadow assigned, which is later compared with the network
        // the service enables.
        int home = addNetwork("Home");
        wifi().setWifiEnabled(false);
        startService();

        // Entering with WiFi off should turn it on; once the enabled-state broadcast arrives, the
        // service is expected to enable the stored network by that id.
        moveTo(LAT, LNG);
        assertTrue(wifi().isWifiEnabled());
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals(home, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        connectTo("Home");
        assertEquals(app.getString(R.string.WiFiConnected), ShadowToast.getTextOfLatestToast());

        // out and in again with WiFi off, and no connection comes
        moveTo(LAT + 1, LNG);
        wifi().setWifiEnabled(false);
        connectTo(null);
        moveTo(LAT, LNG);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        connectTo(null); // the shadow joins on enableNetwork; this join fails
        // After 25 seconds without a connection, the service is expected to give up and turn WiFi
        // off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertFalse(wifi().isWifiEnabled());

        // out again 10 s into a join that has not completed, and in again later
        moveTo(LAT + 1, LNG);
        moveTo(LAT, LNG);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        connectTo(null);
        // Ten seconds into an unfinished join, leaving the place is expected to turn WiFi off at
        // once; two minutes later, re-entering turns it on again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        moveTo(LAT + 1, LNG);
        assertFalse(wifi().isWifiEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        moveTo(LAT, LNG);
        assertTrue(wifi().isWifiEnabled());

        // WiFi fails to come on; out and in again: it is asked for again
        wifiState(WifiManager.WIFI_STATE_UNKNOWN);
        moveTo(LAT + 1, LNG);
        assertFalse(wifi().isWifiEnabled());
        moveTo(LAT, LNG);
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void dwellConnectsOnlyWhenNotOnTheNetwork() {
        storeSettings("Home", LAT, LNG, "200");
        addNetwork("Home");
        // WiFi is on and joined to Other, so entering is expected to try Home, fail and leave WiFi
        // on.
        wifi().setWifiEnabled(true);
        connectTo("Other");
        startService();

        moveTo(LAT, LNG);
        connectTo("Other"); // the shadow joins on enableNetwork; this join fails
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(wifi().isWifiEnabled()); // still on Other
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15 * 60 - 25)); // dwell: 15 min inside
        // After the 15-minute dwell the test reports Home as joined, and the service is expected
        // to toast the connection.
        connectTo("Home");
        assertEquals(app.getString(R.string.WiFiConnected), ShadowToast.getTextOfLatestToast());

        moveTo(LAT + 1, LNG);
        moveTo(LAT, LNG);
        // Clears toasts, so a null latest toast shows that dwelling while already on Home joined
        // nothing.
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15)); // dwell while on Home
        connectTo("Home");
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitTurnsWifiOffOrWaitsForTheNetworkToDropAndSetsTheAlarm() {
        storeSettings("Home", LAT, LNG, "200");
        addNetwork("Home");
        wifi().setWifiEnabled(true);
        // The device starts on Home, so leaving cannot simply turn WiFi off.
        connectTo("Home");
        startService();

        moveTo(LAT, LNG);
        // Leaving while connected to Home is expected to keep WiFi on and schedule an alarm about
        // 15 minutes ahead, within 5 s; WiFi goes off only once the network drops.
        moveTo(LAT + 1, LNG);
        assertTrue(wifi().isWifiEnabled());
        long alarm = alarms().getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(Math.abs(alarm - 15 * 60_000L) < 5_000);
        connectTo(null);
        assertFalse(wifi().isWifiEnabled());

        wifi().setWifiEnabled(true);
        moveTo(LAT, LNG);
        connectTo(null); // the shadow joins on enableNetwork; this join fails
        // Leaving with no network joined is expected to turn WiFi off at once.
        moveTo(LAT + 1, LNG);
        assertFalse(wifi().isWifiEnabled());
    }

    @Test
    public void gpsTurnedOffStopsTheService() {
        storeSettings("Home", LAT, LNG, "200");
        MyServiceLocation service = startService().get();

        // Turning off only the network provider is expected to leave the service running; turning
        // GPS off stops it with a broadcast and an error notification.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        assertTrue(sent(MainActivity.GPS_PROVIDER_DISABLED_INTENT_FILTER));
        assertNotNull(errorNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopRemovesGeofenceAlarmForegroundWifiAndReceivers() {
        storeSettings("Home", LAT, LNG, "200");
        wifi().setWifiEnabled(true);
        connectTo(null);
        ServiceController<MyServiceLocation> controller = startService();
        // A second start command arrives while the service runs; a single alarm is still expected
        // after the exit.
        controller.startCommand(0, 2); // started again while running
        idle();
        moveTo(LAT, LNG);
        moveTo(LAT + 1, LNG);
        assertEquals(1, alarms().getScheduledAlarms().size());

        // Destroying the service is expected to cancel the alarm, leave the foreground, turn WiFi
        // off and remove its location listeners.
        controller.destroy();
        idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertFalse(wifi().isWifiEnabled());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // Every receiver still registered must be a MyBroadcastReceiver.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            assertTrue(registered.broadcastReceiver instanceof MyBroadcastReceiver); // the manifest's
        }
    }

    /** Fires the sample alarm, gives the fixes 10 s apart, and returns the delay of the next alarm. */
    long sample(double... latitudeAccuracyPairs) throws InterruptedException {
        // Fires the earliest scheduled alarm to begin a sampling round.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        // Arguments come in pairs of latitude then accuracy in metres, e.g. sample(LAT + 0.5, 50,
        // LAT + 1, 5) gives two fixes; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < latitudeAccuracyPairs.length; i += 2) {
            moveTo(latitudeAccuracyPairs[i], LNG, (float) latitudeAccuracyPairs[i + 1]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        // The clock moves another 30 s after the last fix before the next alarm is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Polls up to 250 times at 20 ms, about 5 s, until an alarm is scheduled again; the delay
        // is then measured against the current wall clock.
        for (int wait = 0; wait < 250 && alarms().getScheduledAlarms().isEmpty(); wait++) {
            Thread.sleep(20); // the travel time is asked for on a worker thread
            idle();
        }
        return alarms().peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
    }

    @Test
    public void sampleLoopSleepsForTheTravelTimeOrFifteenMinutes() throws Exception {
        DirectionsServer directions = new DirectionsServer();
        // The standard JVM proxy properties send plain HTTP through the local server, so the
        // travel-time request reaches it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(directions.getPort()));
        try {
            storeSettings("Home", LAT, LNG, "200");
            startService();
            moveTo(LAT, LNG);
            moveTo(LAT + 1, LNG);

            float[] distance = new float[1];
            Location.distanceBetween(LAT + 1, LNG, LAT, LNG, distance);
            // Expected travel time in milliseconds is the straight-line distance divided by the
            // server's SPEED, times 1000.
            long travel = (long) (distance[0] / DirectionsServer.SPEED * 1000);
            // The next alarm is expected within 1% of that travel time.
            assertEquals(travel, sample(LAT + 0.5, 50, LAT + 1, 5), travel / 100.0); // the most accurate fix
            long fifteenMinutes = 15 * 60_000L;
            assertEquals(fifteenMinutes, sample(), 1000); // no fix
            assertEquals(fifteenMinutes, sample(LAT + 0.02, 5), 1000); // nearer than 15 minutes

            moveTo(LAT, LNG); // home and away again: the loop goes on
            moveTo(LAT + 1, LNG);
            assertEquals(travel, sample(LAT + 1, 5), travel / 100.0);

            // With the server stopped the request gets no answer, and the next alarm is expected
            // to fall back to 15 minutes.
            directions.stop();
            assertEquals(fifteenMinutes, sample(LAT + 1, 5), 1000); // no answer
        } finally {
            // The finally block clears the properties and stops the server, so a failing assertion
            // leaves no proxy behind for later tests.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            directions.stop();
        }
    }
}
