/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps): a map renderer is not
 * rebuilt here, so nothing is drawn; it only lets the app's code run.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
