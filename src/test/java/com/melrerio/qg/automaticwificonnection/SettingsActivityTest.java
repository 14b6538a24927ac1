/*
 * Drives SettingsActivity under Robolectric through its three settings. The place is picked with
 * the places picker after a fine location request. The WiFi network is chosen from the device's
 * configured list, with WiFi turned on for the choice. The radius is picked with a NumberPicker
 * beside a map, once a place exists. Tests check what reaches shared preferences, the dialogs,
 * toasts and system-settings intents along the way, and that an extra naming a failed setting
 * opens its picker by itself after a delay.
 */
package com.melrerio.qg.automaticwificonnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melrerio.qg.automaticwificonnection.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTest {

    /**
     * A one-element array, used both as the requested permission and as the permissions argument
     * to onRequestPermissionsResult.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * A null extra launches without INTENT_EXTRA_KEY; each launch builds a fresh activity and
     * drains the looper.
     */
    private ActivityController<SettingsActivity> launch(Integer extra) {
        Intent intent = new Intent(app, SettingsActivity.class);
        if (extra != null) intent.putExtra(SettingsActivity.INTENT_EXTRA_KEY, extra);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Waits for the delayed click that an extra simulates. */
    private static void awaitDelayedClick() throws InterruptedException {
        // Waits 700 ms of real time, then runs what is due on the main looper.
        Thread.sleep(700);
        idle();
    }

    @Test
    public void pickedPlaceIsStoredOnPauseAsRawBits() {
        ActivityController<SettingsActivity> controller = launch(null);
        SettingsActivity activity = controller.get();

        click(activity, R.id.buttonSetLocation);
        assertEquals(FINE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 333 is passed straight to onRequestPermissionsResult; a denial is expected
        // to toast that fine location was not granted.
        activity.onRequestPermissionsResult(333, FINE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.toastFineLocationNotGranted), ShadowToast.getTextOfLatestToast());

        grantPermissions();
        // After a grant, the activity is expected to open the places picker for a result.
        activity.onRequestPermissionsResult(333, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", picker.intent.getAction());

        // The result delivers the place as name, latitude and longitude extras.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra("name", "Home").putExtra("latitude", 45.4642).putExtra("longitude", 9.19));
        // Pausing writes the place; it is read back by decoding the stored long bits, with zero
        // tolerance because the bits are exact.
        controller.pause();
        assertEquals(45.4642, Double.longBitsToDouble(prefs().getLong(app.getString(R.string.SP_latitude), 0)), 0);
        assertEquals(9.19, Double.longBitsToDouble(prefs().getLong(app.getString(R.string.SP_longitude), 0)), 0);

        // back, pick again and cancel: the radius uses the saved place
        controller.resume();
        // A cancelled second pick must keep the saved place, shown by the radius button opening
        // its picker instead of the set-location-first toast.
        click(activity, R.id.buttonSetLocation);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        click(activity, R.id.buttonSetRadius);
        assertNotNull(latestDialog().findViewById(R.id.numberPickerRange));
    }

    @Test
    public void wifiListTurnsWifiOnAndStoresTheCheckedNetwork() {
        // WiFi is off with two configured networks, so the list dialog needs WiFi turned on first.
        wifi().setWifiEnabled(false);
        addNetwork("Home");
        addNetwork("Office");
        SettingsActivity activity = launch(null).get();

        click(activity, R.id.buttonSetWifi);
        // Asking to turn WiFi on comes first; accepting turns it on and shows an enabling message
        // until the enabled broadcast arrives.
        assertEquals(app.getString(R.string.dialogRequestWiFiPermMessage), message(latestDialog()));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.dialogEnablingWiFiMessage), message(latestDialog()));
        assertTrue(wifi().isWifiEnabled());
        wifiState(WifiManager.WIFI_STATE_ENABLED);

        // Radio buttons follow the configured order, with Home at index 0 and Office at 1.
        AlertDialog list = latestDialog();
        RadioGroup group = list.findViewById(R.id.radioGroupWifiNetwork);
        assertEquals("Home", ((RadioButton) group.getChildAt(0)).getText().toString());
        assertEquals("Office", ((RadioButton) group.getChildAt(1)).getText().toString());
        // With no button checked, OK is expected to toast and keep the dialog open.
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.toastNoNetworkSelected), ShadowToast.getTextOfLatestToast());
        assertTrue(list.isShowing());

        // Choosing Office is expected to store its SSID, close the list and turn WiFi back off, as
        // it was off before the list opened.
        group.getChildAt(1).performClick();
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Office", prefs().getString(app.getString(R.string.SP_network_SSID), null));
        assertFalse(list.isShowing());
        assertFalse(wifi().isWifiEnabled());

        // WiFi on: the list at once, the stored network checked; Cancel leaves WiFi on
        wifi().setWifiEnabled(true);
        click(activity, R.id.buttonSetWifi);
        list = latestDialog();
        assertTrue(((RadioButton) ((RadioGroup) list.findViewById(R.id.radioGroupWifiNetwork)).getChildAt(1)).isChecked());
        list.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(wifi().isWifiEnabled());

        click(activity, R.id.buttonSetWifi);
        // The new-network link in the list is expected to open the system WiFi settings.
        latestDialog().findViewById(R.id.textViewNewNetwork).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void wifiCancelTurnsWifiBackOffAndNoNetworksOffersWifiSettings() {
        wifi().setWifiEnabled(false);
        SettingsActivity activity = launch(null).get();
        click(activity, R.id.buttonSetWifi);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With no configured networks, the enabled broadcast leads to an add-network dialog
        // instead of the list.
        wifiState(WifiManager.WIFI_STATE_ENABLED);

        assertEquals(app.getString(R.string.dialogAddNetworkMessage), message(latestDialog()));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        addNetwork("Home");
        wifi().setWifiEnabled(false);
        click(activity, R.id.buttonSetWifi);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        // Cancelling the list after WiFi was turned on for it is expected to turn WiFi off again.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(wifi().isWifiEnabled());
    }

    @Test
    public void radiusNeedsALocationThenStoresThePickedValue() {
        SettingsActivity activity = launch(null).get();
        // With no place stored, the radius button is expected only to toast.
        click(activity, R.id.buttonSetRadius);
        assertEquals(app.getString(R.string.toastSetLocationFirst), ShadowToast.getTextOfLatestToast());

        // A place and radius 300 are stored before a fresh activity is launched, so that activity
        // reads them.
        storeSettings(null, 45.0, 9.0, "300");
        activity = launch(null).get();
        click(activity, R.id.buttonSetRadius);
        AlertDialog dialog = latestDialog();
        NumberPicker picker = dialog.findViewById(R.id.numberPickerRange);
        String[] values = app.getResources().getStringArray(R.array.radiusVals);
        // The picker's value is an index into the radiusVals array, so values[picker.getValue()]
        // is the radius shown.
        assertEquals("300", values[picker.getValue()]);
        assertNotNull(dialog.findViewById(R.id.mapView));
        assertTrue(picker.isEnabled()); // the map is ready

        // One step up is expected to store values[3], which puts 300 at index 2 of the array.
        picker.setValue(picker.getValue() + 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(values[3], prefs().getString(app.getString(R.string.SP_range), null));
    }

    @Test
    public void infoButtonsAndExtrasOpenTheirDialogs() throws InterruptedException {
        SettingsActivity activity = launch(null).get();
        // Parallel arrays that pair each info button with its message by index.
        int[] buttons = {R.id.infoButtonSetLocation, R.id.infoButtonSetWifi, R.id.infoButtonSetRadius};
        int[] messages = {R.string.infoLocationMessage, R.string.infoWiFiMessage, R.string.infoRangeMessage};
        for (int i = 0; i < 3; i++) {
            click(activity, buttons[i]);
            assertEquals(app.getString(messages[i]), message(latestDialog()));
        }

        // Each error extra is expected to trigger its button after the delay: location requests
        // fine location, network asks to turn WiFi on, and radius opens the picker once a place is
        // stored.
        activity = launch(SettingsActivity.INTENT_EXTRA_ERROR_LOCATION).get();
        awaitDelayedClick();
        assertEquals(FINE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        wifi().setWifiEnabled(false);
        launch(SettingsActivity.INTENT_EXTRA_ERROR_NETWORK);
        awaitDelayedClick();
        assertEquals(app.getString(R.string.dialogRequestWiFiPermMessage), message(latestDialog()));

        storeSettings(null, 45.0, 9.0, "300");
        launch(SettingsActivity.INTENT_EXTRA_ERROR_RADIUS);
        awaitDelayedClick();
        assertNotNull(latestDialog().findViewById(R.id.numberPickerRange));
    }
}
