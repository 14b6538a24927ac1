/*
 * Stand-in for the Google Play services client API (com.google.android.gms.location): the Play
 * services app it forwards to is not on these machines. Watches the device's GPS fixes and sends the
 * geofence PendingIntent on enter, exit and dwell.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private final Map<PendingIntent, List<Watch>> watches = new HashMap<>();

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        // This stub first drops every geofence already added with this PendingIntent; the real API
        // keeps them and replaces only those whose request ID is reused.
        removeGeofences(client, pendingIntent);
        List<Watch> list = new ArrayList<>();
        for (Geofence geofence : request.geofences) {
            Watch watch = new Watch(client.getContext(), geofence, pendingIntent,
                    (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0);
            list.add(watch);
            watch.start();
        }
        watches.put(pendingIntent, list);
        // This stub always reports success; the real API fails with a geofence-not-available
        // status when location is turned off on the device.
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, "Geofences added", null));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        List<Watch> list = watches.remove(pendingIntent);
        if (list != null) {
            for (Watch watch : list) {
                watch.stop();
            }
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, "Geofences removed", null));
    }

    /** One geofence: its side of the circle after the last fix, and the dwell timer. */
    private static final class Watch implements android.location.LocationListener, Runnable {

        private final Context context;
        private final Geofence geofence;
        private final PendingIntent pendingIntent;
        private final boolean triggerOnInitialEnter;
        private final LocationManager locationManager;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Boolean inside;

        Watch(Context context, Geofence geofence, PendingIntent pendingIntent, boolean triggerOnInitialEnter) {
            this.context = context;
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.triggerOnInitialEnter = triggerOnInitialEnter;
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        void start() {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                onLocationChanged(last);
            }
        }

        void stop() {
            locationManager.removeUpdates(this);
            handler.removeCallbacks(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    geofence.latitude, geofence.longitude, distance);
            boolean isInside = distance[0] <= geofence.radius;
            Boolean wasInside = inside;
            inside = isInside;
            if (wasInside == null ? !isInside || !triggerOnInitialEnter : wasInside == isInside) {
                return;
            }
            if (isInside) {
                send(Geofence.GEOFENCE_TRANSITION_ENTER);
                handler.postDelayed(this, geofence.loiteringDelay);
            } else {
                handler.removeCallbacks(this);
                send(Geofence.GEOFENCE_TRANSITION_EXIT);
            }
        }

        /** The loitering delay has passed: still inside means dwell. */
        @Override
        public void run() {
            if (Boolean.TRUE.equals(inside)) {
                send(Geofence.GEOFENCE_TRANSITION_DWELL);
            }
        }

        private void send(int transition) {
            if ((geofence.transitionTypes & transition) == 0) {
                return;
            }
            try {
                pendingIntent.send(context, 0, new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition));
            } catch (PendingIntent.CanceledException e) {
                stop();
            }
        }
    }
}
