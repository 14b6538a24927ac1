/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps): a map renderer is not
 * rebuilt here, so nothing is drawn; it only lets the app's code run.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate();
    }
}
