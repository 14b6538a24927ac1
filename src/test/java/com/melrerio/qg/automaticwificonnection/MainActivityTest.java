/*
 * Drives MainActivity through Robolectric to check the launcher screen, the first-run tutorial,
 * the settings and reset buttons, and the service toggle. Each test first sets the device's state
 * through AppTest, such as granting permissions, storing settings, faking whether the service runs
 * or turning GPS off. It then launches the activity, clicks views and reads back started intents,
 * dialogs, toasts and stored preferences. Most tests store the first-launch flag first, so no
 * tutorial dialog covers the screen. The toggle test also builds the location service from the
 * intent the activity started, so the service's broadcasts reach the screen.
 */
package com.melrerio.qg.automaticwificonnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.melrerio.qg.automaticwificonnection.activities.MainActivity;
import com.melrerio.qg.automaticwificonnection.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    /**
     * Same action, category and component as the home-screen launcher, so the activity starts as a
     * user would start it.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.melrerio.qg.automaticwificonnection", MainActivity.class.getName());

    /**
     * setup runs create, start and resume; the extra idle lets anything posted during those steps
     * appear, such as the tutorial dialog.
     */
    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup();
        idle();
        return controller;
    }

    @Test
    public void launcherOpensMainScreenAndOffersTutorialOnce() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        assertNotNull(activity.getSupportActionBar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toggleButtonService).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSettings).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonReset).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutLoading).getVisibility());

        // On a first launch the tutorial offer is the latest dialog, and declining it is expected
        // to show a toast.
        AlertDialog tutorial = latestDialog();
        assertEquals(activity.getString(R.string.dialogTutorialMessage), message(tutorial));
        tutorial.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.dialogTutorialToast), ShadowToast.getTextOfLatestToast());

        // The first activity is torn down and ShadowDialog is cleared, so any dialog seen on the
        // second launch must be new; none is expected, since the offer is made once.
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void mainTutorialStepsOverTheScreenAndOpensTheSettingsTutorial() {
        MainActivity activity = launch().get();
        // Accepting the tutorial is expected to record the first-launch key in preferences.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().contains(app.getString(R.string.SP_first_launch_tutorial)));

        // The tutorial overlay is found as a ShowcaseView in the window, and its first Button is
        // the one that advances it.
        ShowcaseView showcase = find(activity.getWindow().getDecorView(), ShowcaseView.class);
        Button next = find(showcase, Button.class);
        // After four steps across the screen, the activity is expected to start SettingsActivity
        // with extra 4.
        for (int step = 0; step < 4; step++) {
            next.performClick();
            idle();
        }
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(4, settings.getIntExtra(SettingsActivity.INTENT_EXTRA_KEY, -1));

        // Starting SettingsActivity with that same intent shows its own overlay, so the tutorial
        // carries on there.
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertNotNull(find(settingsActivity.getWindow().getDecorView(), ShowcaseView.class));

        // With the service reported running, the info menu item is expected only to toast that the
        // service is still running.
        setServiceRunning(true);
        shadowOf(activity).clickMenuItem(R.id.myMenuInfo);
        assertEquals(app.getString(R.string.serviceStillRunning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsAndResetWorkOnlyWhileTheServiceIsStopped() {
        // Marks the tutorial as seen, so launch shows no tutorial dialog.
        prefs().edit().putBoolean(app.getString(R.string.SP_first_launch_tutorial), false).commit();
        storeSettings("Home", 45.0, 9.0, "200");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        click(activity, R.id.buttonSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Reset confirms through a dialog; accepting it is expected to clear stored keys, among
        // them the network and the first-launch flag.
        click(activity, R.id.buttonReset);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs().contains(app.getString(R.string.SP_network_SSID)));
        assertFalse(prefs().contains(app.getString(R.string.SP_first_launch_tutorial)));
        assertEquals(app.getString(R.string.resetPerformed), ShadowToast.getTextOfLatestToast());

        // The controller still holds the same activity; with the service now reading as running,
        // settings must start nothing and reset is refused with a toast.
        activity = controller.get();
        setServiceRunning(true);
        click(activity, R.id.buttonSettings);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Clears earlier toasts, so the assertion sees only the one from reset.
        ShadowToast.reset();
        click(activity, R.id.buttonReset);
        assertEquals(app.getString(R.string.serviceStillRunning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toggleAsksForAMissingPermission() {
        prefs().edit().putBoolean(app.getString(R.string.SP_first_launch_tutorial), false).commit();
        MainActivity activity = launch().get();
        ToggleButton toggle = activity.findViewById(R.id.toggleButtonService);

        // No permission has been granted, so the click is expected to leave the toggle unchecked
        // and request fine location first.
        toggle.performClick();
        idle();
        assertFalse(toggle.isChecked());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void toggleWithGpsOffAsksToTurnLocationOnAndChecksAgain() {
        prefs().edit().putBoolean(app.getString(R.string.SP_first_launch_tutorial), false).commit();
        grantPermissions();
        // Turns GPS off again after the base setup turned it on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch().get();
        ToggleButton toggle = activity.findViewById(R.id.toggleButtonService);

        toggle.performClick();
        idle();
        assertFalse(toggle.isChecked());
        // The activity is expected to send the user to the location source settings for a result.
        Intent resolution = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result is delivered for the same intent the activity started, with RESULT_OK and no
        // data.
        shadowOf(activity).receiveResult(resolution, Activity.RESULT_OK, null);
        idle();
        // checked again: GPS is on now, but no WiFi network is stored
        assertEquals(app.getString(R.string.dialogParamErrorWiFi), message(latestDialog()));
    }

    @Test
    public void missingParameterDialogOpensSettingsAtThatPicker() throws InterruptedException {
        prefs().edit().putBoolean(app.getString(R.string.SP_first_launch_tutorial), false).commit();
        grantPermissions();
        // Network left out: the toggle is expected to stop at a missing-WiFi dialog whose positive
        // button leads to the settings screen.
        storeSettings(null, 45.0, 9.0, "200");
        MainActivity activity = launch().get();

        click(activity, R.id.toggleButtonService);
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleButtonService)).isChecked());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent settings = null;
        // The settings start arrives after a delay, so the loop polls up to 50 times at 20 ms,
        // about one second, idling each time; if it never arrives, settings stays null and the
        // next line throws NullPointerException.
        for (int wait = 0; wait < 50 && settings == null; wait++) {
            Thread.sleep(20);
            idle();
            settings = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The extra tells SettingsActivity which picker to open for the missing parameter.
        assertEquals(2, settings.getIntExtra(SettingsActivity.INTENT_EXTRA_KEY, -1));
    }

    @Test
    public void toggleStartsTheServiceWhoseBroadcastsReachTheScreen() {
        prefs().edit().putBoolean(app.getString(R.string.SP_first_launch_tutorial), false).commit();
        grantPermissions();
        storeSettings("Home", 45.0, 9.0, "200");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ToggleButton toggle = activity.findViewById(R.id.toggleButtonService);
        View loading = activity.findViewById(R.id.relativeLayoutLoading);

        // All three settings and the permissions are in place, so the click is expected to show
        // the loading overlay and start MyServiceLocation.
        click(activity, R.id.toggleButtonService);
        assertEquals(View.VISIBLE, loading.getVisibility());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MyServiceLocation.class.getName(), start.getComponent().getClassName());

        // Robolectric records started services without running them, so the test builds the
        // service from that intent; startCommand with start id 1 runs its start path, whose
        // broadcasts are then expected to hide the overlay and check the toggle.
        ServiceController<MyServiceLocation> service = Robolectric.buildService(MyServiceLocation.class, start).create().startCommand(0, 1);
        setServiceRunning(true);
        idle();
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(toggle.isChecked());

        // Unchecking the toggle is expected to stop the service; the test then destroys it and
        // reports it as stopped.
        toggle.performClick();
        idle();
        assertEquals(MyServiceLocation.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        setServiceRunning(false);

        // stored ON on pause; on resume with the service stopped it is started again
        toggle.setChecked(true);
        // The toggle is set without a click, so only the pause and resume path acts on it.
        controller.pause().resume();
        idle();
        // The stored value is compared with the app's ON integer resource rather than a literal.
        assertEquals(app.getResources().getInteger(R.integer.SP_toggle_button_status_ON), storedToggle());
        assertEquals(MyServiceLocation.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, loading.getVisibility());

        // A geofence error broadcast is expected to undo the start: the overlay is hidden, the
        // toggle unchecked and an error dialog shown.
        app.sendBroadcast(new Intent(MainActivity.INIT_GEOFENCE_ERROR_INTENT_FILTER));
        idle();
        assertEquals(View.GONE, loading.getVisibility());
        assertFalse(toggle.isChecked());
        assertEquals(app.getString(R.string.infoDialogErrorMessageGeofence), message(latestDialog()));
    }
}
