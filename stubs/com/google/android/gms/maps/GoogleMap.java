/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps): a map renderer is not rebuilt here, so nothing is drawn; it only lets the app's code run. The map keeps the circles added since the last clear().
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<Circle> circles = new ArrayList<>();

    public void clear() {
        circles.clear();
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle();
        circles.add(circle);
        return circle;
    }

    public void animateCamera(CameraUpdate update) {
    }
}
