/*
 * Stand-in for the Google Play services client API (com.google.android.gms.location): the Play
 * services app it forwards to is not on these machines. Status codes of a settings check.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
