package com.melrerio.qg.automaticwificonnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melrerio.qg.automaticwificonnection.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMainScreenAndOffersTutorialOnce() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.melrerio.qg.automaticwificonnection", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();

        assertNotNull(activity.getSupportActionBar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toggleButtonService).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSettings).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonReset).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutLoading).getVisibility());

        AlertDialog tutorial = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        tutorial.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.dialogTutorialToast), ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
