package com.melrerio.qg.automaticwificonnection.utilityclasses;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.location.LocationRequest;
import com.melrerio.qg.automaticwificonnection.MyServiceLocation;
import com.melrerio.qg.automaticwificonnection.R;

/**
 *  The Class contains all the method to the interact with the service
 */
public class ServiceUtilities {
    // Constants used to identify the error
    public final static int PARAMS_OK = 0;
    /**
     * Codes returned by areParamsOK(Context). PARAMS_OK (0) means all three checks passed.
     */
    public static final int PARAM_COORDINATES_ERROR = 1;
    public static final int PARAM_WIFI_ERROR = 2;
    public static final int PARAM_RANGE_ERROR = 3;

    /**
     * Checks run in a fixed order (SSID, coordinates, range) and only the first failure is
     * reported. For example, missing both SSID and range gives PARAM_WIFI_ERROR.
     */
    public static int areParamsOK(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.SP_name), Context.MODE_PRIVATE);
        if(!isWiFiSSIDOk(sp, context))
            return PARAM_WIFI_ERROR;
        else if(!isFenceCoordinatesOk(sp, context))
            return PARAM_COORDINATES_ERROR;
        else if(!isRangeOK(sp, context))
            return PARAM_RANGE_ERROR;
        else
            return PARAMS_OK;
    }

    /**
     * Control if all the params are OK.
     * @param sp is the SharedPreferences.
     * @param context is the context of the service or its content.
     * @return true if WiFi SSID & fence coordinates are stored into the SharedPreferences.
     */
    private static boolean areParamsOK(SharedPreferences sp, Context context)
    {
        // Unlike the public overload, this one skips the range check, so a missing range alone
        // does not stop a start on boot.
        if(!isWiFiSSIDOk(sp, context))
            return false;
        else if(!isFenceCoordinatesOk(sp, context))
            return false;
        else
            return true;
    }

    /**
     * Control if the range is stored into the SharedPreferences.
     * @param sp is the SharedPreferences.
     * @param context is the context of the service or its content.
     * @return if the range val is stored into the SharedPreferences.
     */
    private static boolean isRangeOK(SharedPreferences sp, Context context)
    {
        // Only presence is checked, so any stored string counts. If a non-String is stored under
        // this key, getString throws ClassCastException.
        return sp.getString(context.getString(R.string.SP_range), null) != null;
    }


    /**
     * Control if SharedPreferences stores a value for the WiFi SSID key.
     * @param sp is the Shared Preferences.
     * @param context is the context of the service or its content.
     * @return true if SharedPreferences stores the WiFi SSID.
     */
    private static boolean isWiFiSSIDOk(SharedPreferences sp, Context context)
    {
        return sp.getString(context.getString(R.string.SP_network_SSID), null) != null;
    }

    /**
     * Control if the fence coordinates (latitude & longitude) are stored into the SharedPreferences object.
     * @param sp is the SharedPreferences to check.
     * @param context is the context used to read the key names.
     * @return true if both latitude and longitude are stored.
     */
    private static boolean isFenceCoordinatesOk(SharedPreferences sp, Context context)
    {
        // contains() ignores the stored type and value and checks only that both keys exist.
        return sp.contains(context.getString(R.string.SP_latitude)) && sp.contains(context.getString(R.string.SP_longitude));
    }

    /**
     * Check if the service is running.
     * @param serviceClass is the class Object of the service.
     * @param context is the context of the service or its content.
     * @return true only if the service is running (Service.onCreate() to Service.onDestroy())
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service entry. Matching is by fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the toggle button value to stop, for example when the location service can not be started due to some error.
     * @param context is the context of the service or all its content.
     */
    public static void setButtonServiceValueToStop(Context context)
    {
        // Store the state of the buttons (on/off) and write it into the SharedPreferences
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.SP_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(context.getString(R.string.SP_toggle_button_status),
                context.getResources().getInteger(R.integer.SP_toggle_button_status_OFF));
        // apply() writes to disk asynchronously. Readers of the same SharedPreferences see the OFF
        // value at once.
        editor.apply();
    }

    /**
     * Checks whether the service has to be started on boot.
     * @param context is the context used to access the SharedPreferences file.
     * @return true if the toggle button is on, the service is not running and the params are OK.
     */
    public static boolean startServiceOnBoot(Context context)
    {
        log("startServiceOnBoot");
        boolean returnVal;

        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.SP_name), Context.MODE_PRIVATE);
        // A missing toggle key means no start and nothing is written.
        if(sp.contains(context.getString(R.string.SP_toggle_button_status)))
        {
            final int defaultIntToggleButton = context.getResources().getInteger(R.integer.SP_default_toggle_button_status_val);
            int automaticConnectionServiceSPVal = sp.getInt(context.getString(R.string.SP_toggle_button_status), defaultIntToggleButton);

            final int serviceOnVal = context.getResources().getInteger(R.integer.SP_toggle_button_status_ON);
            // A start needs three things: the toggle is ON, the service is not already running,
            // and the SSID and coordinates are stored.
            if(	automaticConnectionServiceSPVal == serviceOnVal &&
                    // If for some reason the service is already running, the app is in a wrong state
                    !isServiceRunning(MyServiceLocation.class, context) &&
                    // In case the service can't be started because the parameters into the SP file are missing
                    areParamsOK(sp, context)
                    )
            {
                log("Service start: true");
                returnVal = true;
            }
            else {
                // The toggle is reset to OFF only when SSID or coordinates are missing. A running
                // service or an OFF toggle leaves the stored state unchanged.
                if(!areParamsOK(sp, context))
                {
                    // the toggle button state is indicated as stopped
                    SharedPreferences.Editor editor = sp.edit();
                    // Updating values
                    editor.putInt(context.getString(R.string.SP_toggle_button_status), context.getResources().getInteger(R.integer.SP_toggle_button_status_OFF));
                    editor.apply();
                }
            log("Service start: false");
            returnVal = false;
            }
        }
        else
        {
            returnVal = false;
            log("Service start (not val found): false");
        }
        return returnVal;
    }

    /**
     * Start the service.
     */
    public static void startService(Context context)
    {
        log("startService");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Removes any notification posted by MyNotificBuilder, because it always uses this ID.
        // stopService does the same.
        notificationManager.cancel(MyNotificBuilder.NOTIFICATION_ID);

        context.startService(new Intent(context, MyServiceLocation.class));
    }

    /**
     * Stop the service.
     */
    public static void stopService(Context context)
    {
        log("stopService");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(MyNotificBuilder.NOTIFICATION_ID);

        context.stopService(new Intent(context, MyServiceLocation.class));
    }

    /**
     * Checks if the activity is showing, doing a simple SharedPreferences file reading.
     * @param context is the context used to access the SharedPreferences file.
     * @return true if the activity is showing on the screen, otherwise returns false.
     */
    public static boolean isActivityShown(Context context)
    {
        // A missing key and a stored false both mean the activity is not shown.
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.SP_name), Context.MODE_PRIVATE);
        /*
         * Check if the activity is showing, reading the SP key value.
         */
        return sp.contains(context.getString(R.string.SP_main_activity_status))
                && sp.getBoolean(context.getString(R.string.SP_main_activity_status), false);
    }

    public static LocationRequest getLocationRequestInstance()
    {
        // Asks for updates every 10 s and accepts them as often as every 5 s.
        return new LocationRequest()
                // Sets the desired interval for active location updates (in milliseconds).
                .setInterval(MyServiceLocation.LOCATION_INTERVAL)
                // Sets the fastest rate for active location updates (in milliseconds).
                .setFastestInterval(MyServiceLocation.LOCATION_FASTEST_INTERVAL)
                        // Sets the priority of the request
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Check if the Airplane Mode is enabled.
     * @param context is the context of the service or of the activity.
     * @return true if the Airplane Mode is on.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAirplaneModeOn(Context context) {
        // AIRPLANE_MODE_ON is read from Settings.System before API 17 and from Settings.Global
        // from API 17 on. A missing setting counts as off (default 0).
        if(Build.VERSION.SDK_INT < 17)
        {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
        else
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private static void log(String val)
    {
    }
}
