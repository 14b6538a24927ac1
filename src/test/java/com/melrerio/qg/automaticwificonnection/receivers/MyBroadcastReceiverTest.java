/*
 * Tests, under Robolectric, how the app reacts to boot and airplane-mode broadcasts and to a tap
 * on its error notification. Each test writes shared preferences and device state first, then
 * sends a broadcast or builds a component, calls idle() before asserting, and checks which service
 * was started or stopped, the stored toggle status, the dialog shown and the error notification.
 * Steps inside one test share app state, so their order matters: a later step starts from what the
 * earlier one left, such as GPS off or the toggle forced OFF.
 */
package com.melrerio.qg.automaticwificonnection.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ToggleButton;

import com.melrerio.qg.automaticwificonnection.AppTest;
import com.melrerio.qg.automaticwificonnection.MyServiceLocation;
import com.melrerio.qg.automaticwificonnection.R;
import com.melrerio.qg.automaticwificonnection.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MyBroadcastReceiverTest extends AppTest {

    /**
     * Stores the integer value the resource id resolves to, not the id itself; commit() writes
     * synchronously, so the value is in place before the next broadcast is handled.
     */
    private void storeToggle(int status) {
        prefs().edit().putInt(app.getString(R.string.SP_toggle_button_status), app.getResources().getInteger(status)).commit();
    }

    /**
     * Every call reaches the same registered boot receiver, which lets one test check several
     * boots in a row.
     */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    @Test
    public void bootStartsTheServiceOnlyWithTheToggleOnSettingsStoredAndGpsOn() {
        storeSettings("Home", 45.0, 9.0, "200");
        storeToggle(R.integer.SP_toggle_button_status_ON);
        boot();
        // With settings stored and the toggle ON, the boot starts MyServiceLocation.
        assertEquals(MyServiceLocation.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).get(0);
        assertTrue(shadowOf(receiver).wentAsync()); // held open for the settings check, then finished
        // The future is done only once the pending result from goAsync has been finished, so a
        // receiver left open fails here.
        assertTrue(shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());

        // GPS off: nothing starts, the stored toggle is forced OFF and an error notification is
        // posted instead.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        boot();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getResources().getInteger(R.integer.SP_toggle_button_status_OFF), storedToggle());
        assertNotNull(errorNotification());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is back on but the SSID is removed, and the toggle is set ON again because the
        // previous boot turned it OFF; without that, the OFF check below would prove nothing.
        prefs().edit().remove(app.getString(R.string.SP_network_SSID)).commit();
        storeToggle(R.integer.SP_toggle_button_status_ON);
        boot();
        // getNextStartedService takes services off its queue, so the start seen after the first
        // boot does not show up here.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getResources().getInteger(R.integer.SP_toggle_button_status_OFF), storedToggle());
    }

    @Test
    public void airplaneModeStopsTheRunningService() {
        prefs().edit().putBoolean(app.getString(R.string.SP_first_launch_tutorial), false).commit();
        storeSettings("Home", 45.0, 9.0, "200");
        storeToggle(R.integer.SP_toggle_button_status_ON);
        setServiceRunning(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The receiver reads airplane mode from Settings.Global, so the setting must be written
        // before the broadcast; the broadcast alone changes nothing.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);

        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        idle();
        // With the activity in the foreground, the service is stopped, the toggle is turned OFF
        // both in preferences and on screen, and a dialog is shown rather than a notification.
        assertEquals(MyServiceLocation.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getResources().getInteger(R.integer.SP_toggle_button_status_OFF), storedToggle());
        assertFalse(((ToggleButton) controller.get().findViewById(R.id.toggleButtonService)).isChecked());
        assertEquals("Airplane mode is ON. Please, turn it off in order to be able to use the application", message(latestDialog()));
        assertNull(errorNotification());

        // Once the activity is paused, the same broadcast posts the error notification instead of
        // a dialog.
        controller.pause();
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        idle();
        assertNotNull(errorNotification());
    }

    @Test
    public void tappingAnErrorNotificationOpensTheScreenOnItsDialog() throws PendingIntent.CanceledException {
        prefs().edit().putBoolean(app.getString(R.string.SP_first_launch_tutorial), false).commit();
        storeSettings("Home", 45.0, 9.0, null);
        storeToggle(R.integer.SP_toggle_button_status_ON);
        // With null as the last stored setting, creating the service posts the error notification
        // whose content intent is sent below.
        Robolectric.buildService(MyServiceLocation.class).create();

        // Sending the content intent plays the tap: it stores the toggle OFF and starts
        // MainActivity.
        errorNotification().contentIntent.send();
        idle();
        assertEquals(app.getResources().getInteger(R.integer.SP_toggle_button_status_OFF), storedToggle());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), screen.getComponent().getClassName());

        // The started intent is handed to the new activity, so its contents decide which dialog
        // opens.
        Robolectric.buildActivity(MainActivity.class, screen).setup();
        assertEquals(app.getString(R.string.infoDialogErrorMessageGeofence), message(latestDialog()));
    }
}
