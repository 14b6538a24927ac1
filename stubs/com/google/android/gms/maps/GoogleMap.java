/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps): a map renderer is not
 * rebuilt here, so nothing is drawn; it only lets the app's code run.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;

public final class GoogleMap {

    public void clear() {
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle();
    }

    public void animateCamera(CameraUpdate update) {
    }
}
