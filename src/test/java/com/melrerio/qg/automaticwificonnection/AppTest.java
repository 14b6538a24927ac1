/*
 * Base class for the app's Robolectric tests that plays the device's part. Before each test it
 * fetches the application and turns the GPS provider on. Its helpers grant permissions, write the
 * shared preferences the app reads, fake the running-service list, configured WiFi networks and
 * WiFi state broadcasts, and drain the main looper. Subclasses call these helpers to set the
 * scene, then drive activities or services and read back preferences, dialogs, toasts and
 * notifications. Most helpers that cause UI or broadcast work end by idling the main looper, so
 * queued callbacks have run before the test asserts.
 */
package com.melrerio.qg.automaticwificonnection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrerio.qg.automaticwificonnection.utilityclasses.MyNotificBuilder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** The device's side of the tests: what a user grants and stores, and what the system reports. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected LocationManager locationManager;

    /**
     * Runs before each subclass test; GPS starts enabled, so only tests that switch it off see a
     * disabled provider.
     */
    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    protected void grantPermissions() {
        // Grants fine and coarse location, WiFi change and internet together; a test that skips
        // this call runs with none of them granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.INTERNET);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.SP_name), Context.MODE_PRIVATE);
    }

    /** Stores the settings as SettingsActivity and its dialogs store them. */
    protected void storeSettings(String ssid, double latitude, double longitude, String radius) {
        // Coordinates are stored as the raw long bits of the double, so a reader must decode them
        // with Double.longBitsToDouble; a null SSID or radius leaves that key unwritten, e.g.
        // storeSettings(null, 45.0, 9.0, "200") models a missing network.
        SharedPreferences.Editor editor = prefs().edit();
        if (ssid != null) editor.putString(app.getString(R.string.SP_network_SSID), ssid);
        editor.putLong(app.getString(R.string.SP_latitude), Double.doubleToRawLongBits(latitude));
        editor.putLong(app.getString(R.string.SP_longitude), Double.doubleToRawLongBits(longitude));
        if (radius != null) editor.putString(app.getString(R.string.SP_range), radius);
        // commit writes synchronously, so the values are in place before the code under test reads
        // them.
        editor.commit();
    }

    protected int storedToggle() {
        // Returns -100 when no toggle state has been stored.
        return prefs().getInt(app.getString(R.string.SP_toggle_button_status), -100);
    }

    /** What ActivityManager reports as running. */
    protected void setServiceRunning(boolean running) {
        // Only the component name is filled in; with running false the list is emptied, so the
        // service reads as stopped even while a controller still holds it.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MyServiceLocation.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    protected static void idle() {
        // Runs the tasks already due on the main looper; delayed tasks stay queued until a test
        // advances the looper clock.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the view with that id and drains the looper, so the handlers and any dialogs the
     * click posts exist before the test asserts.
     */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static AlertDialog latestDialog() {
        // The cast expects the last shown dialog to be a support AlertDialog; any other dialog
        // type throws ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(Dialog dialog) {
        // Reads the standard android.R.id.message view, so it works only for dialogs that show a
        // plain message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** Adds a network to the device's configured list; returns its id. */
    protected int addNetwork(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // SSIDs in a WifiConfiguration are wrapped in double quotes, so Home is stored with quotes
        // around it.
        config.SSID = "\"" + ssid + "\"";
        return wifi().addNetwork(config);
    }

    /** The broadcast the system sends when WiFi reaches state, e.g. once it is on. */
    protected void wifiState(int state) {
        // Sends the same action and extra the system uses, then idles so registered receivers have
        // handled the broadcast.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        idle();
    }

    /** The notification MyNotificBuilder posts for an error, or null. */
    protected Notification errorNotification() {
        // Looks the notification up by MyNotificBuilder's id, so only one posted under that id is
        // found.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MyNotificBuilder.NOTIFICATION_ID);
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * type, or null when there is none; children are visited in index order, so find(showcase,
     * Button.class) yields the first button under the showcase.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
