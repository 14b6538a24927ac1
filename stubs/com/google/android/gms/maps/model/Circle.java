/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps): a map renderer is not
 * rebuilt here, so nothing is drawn; it only lets the app's code run.
 */
package com.google.android.gms.maps.model;

public final class Circle {

    public void setStrokeWidth(float width) {
    }

    public void setStrokeColor(int color) {
    }
}
