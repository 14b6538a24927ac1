/*
 * Stand-in for the Google Play services client API (com.google.android.gms.location): the Play
 * services app it forwards to is not on these machines. A circle round a point; build() rejects what
 * the real builder rejects.
 */
package com.google.android.gms.location;

public final class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    final int loiteringDelay;

    private Geofence(Builder builder) {
        transitionTypes = builder.transitionTypes;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        loiteringDelay = builder.loiteringDelay;
    }

    public static final class Builder {

        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private int loiteringDelay;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * The duration is dropped in this stub, so geofences never expire; the real builder keeps
         * it and the geofence is removed once it runs out.
         */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            loiteringDelay = millis;
            return this;
        }

        public Geofence build() {
            if (requestId == null || transitionTypes == 0) {
                throw new IllegalArgumentException("Request ID and transition types must be set.");
            }
            if (!(latitude >= -90 && latitude <= 90)) {
                throw new IllegalArgumentException("Invalid latitude: " + latitude);
            }
            if (!(longitude >= -180 && longitude <= 180)) {
                throw new IllegalArgumentException("Invalid longitude: " + longitude);
            }
            if (!(radius > 0)) {
                throw new IllegalArgumentException("Invalid radius: " + radius);
            }
            return new Geofence(this);
        }
    }
}
