/*
 * Stand-in for the Google Play services client API (com.google.android.gms.location): the Play
 * services app it forwards to is not on these machines. Receives fused location fixes.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
