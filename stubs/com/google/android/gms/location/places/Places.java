/*
 * Stand-in for the Google Play services client API (com.google.android.gms.location.places): the Play
 * services app it forwards to is not on these machines. The two APIs SettingsActivity asks for.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");

    private Places() {
    }
}
