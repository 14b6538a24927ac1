package com.melrerio.qg.automaticwificonnection.utilityclasses;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.melrerio.qg.automaticwificonnection.R;
import com.melrerio.qg.automaticwificonnection.activities.MainActivity;
import com.melrerio.qg.automaticwificonnection.receivers.MyBroadcastReceiver;

/**
 * Builds and posts the app's only notification. Every call uses NOTIFICATION_ID, so a new
 * notification replaces the one already shown.
 */
public class MyNotificBuilder {

    private static final String notifChannelID = "my_notification_id";
    public static final int NOTIFICATION_ID = 1;
    public static final String INTENT_EXTRA_VAL_NO_VALUE = "noval";

    /**
     * @param context is the context of the service and the activity
     * @param notificType is the extra of the intent. It's used in the activity: for example when it's called in the
     *                    service it'll show the latest error details.
     * @param text is the text shown in the notification.
     */
    public void buildAndShowNotification(Context context, String notificType, String text)
    {
        log("buildAndShowNotification");

        Intent intent = new Intent();
        intent.setAction(MyBroadcastReceiver.BROADCAST_ACTION_ERROR_MESSAGE);

        // Null and the INTENT_EXTRA_VAL_NO_VALUE sentinel both mean no extra is added, so the
        // broadcast then carries only the action.
        if(notificType != null && !notificType.equals(INTENT_EXTRA_VAL_NO_VALUE)) {
            intent.putExtra(MainActivity.INTENT_EXTRA_KEY_FROM_NOTIF, notificType);
        }
        log("Intent extra error type: " + notificType);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, notifChannelID);

        /*
        Small icon: (required) single color white & transparent
        Large icon: optional
         */
        notification.setSmallIcon(R.drawable.ic_notif);

        // Set Notification Title
        notification.setContentTitle(context.getString(R.string.app_name));
        // Set Notification Text
        notification.setContentText(text);

        notification.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE
                | NotificationCompat.DEFAULT_LIGHTS);
        notification.setOngoing(false);
        // Cancel Notification if user click on it
        notification.setAutoCancel(true);

        /*
        Send the error broadcast when the notification is touched.
         */
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 0 and the same action make every call share one PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras, so tapping any notification delivers the latest
        // notificType.
        notification.setContentIntent(pIntent);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        // The fixed ID lets ServiceUtilities.startService and stopService cancel this
        // notification.
        notificationManagerCompat.notify(NOTIFICATION_ID, notification.build());
    }

    private void log(String val)
    {
    }
}
