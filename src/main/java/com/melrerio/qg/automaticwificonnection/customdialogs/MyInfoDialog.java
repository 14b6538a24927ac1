/*
 * Shows simple Android alert dialogs in two styles: a cancelable info dialog and a non-cancelable
 * error dialog. The one-argument showDialog turns each of three INFO_* types into a title and
 * message from string resources, then hands them to the three-argument overload as INFO. That
 * overload picks the icon and cancelability from the type and builds the dialog.
 */
package com.melrerio.qg.automaticwificonnection.customdialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.melrerio.qg.automaticwificonnection.R;

public class MyInfoDialog {
    private final Context context;

    public enum DialogType {
        INFO,
        ERROR,
        INFO_LOCATION,
        INFO_WIFI,
        INFO_RANGE,
    }

    public MyInfoDialog(Context context) {
        this.context = context;
    }

    public void showDialog(DialogType infoType) {
        String title = null;
        String message = null;

        if (infoType == DialogType.INFO_LOCATION) {
            title = context.getString(R.string.infoLocationTitle);
            message = context.getString(R.string.infoLocationMessage);
        } else if (infoType == DialogType.INFO_WIFI) {
            title = context.getString(R.string.infoWiFiTitle);
            message = context.getString(R.string.infoWiFiMessage);
        } else if (infoType == DialogType.INFO_RANGE) {
            title = context.getString(R.string.infoRangeTitle);
            message = context.getString(R.string.infoRangeMessage);
        } else {
            // INFO and ERROR reach this branch and show nothing, because this overload has no
            // title or message to look up for them.
            return;
        }

        // Every resource-backed type is shown as INFO, so these dialogs can always be dismissed
        // with back or an outside tap.
        showDialog(title, message, DialogType.INFO);
    }

    public void showDialog(String title, String message, DialogType dialogType) {
        log("showDialog");

        // Calling equals on dialogType means a null type throws NullPointerException. Any type
        // other than INFO or ERROR, such as INFO_WIFI, falls through and shows nothing.
        if (dialogType.equals(DialogType.INFO)) {
            log("DialogType.INFO");
            // The OK button has a null listener, so tapping it only dismisses the dialog.
            new AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(android.R.string.ok, null)
                    .show();
        } else if (dialogType.equals(DialogType.ERROR)) {
            log("DialogType.ERROR");
            // setCancelable(false) blocks back and outside taps, so only the OK button closes this
            // dialog.
            new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void log(String message) {
    }
}
