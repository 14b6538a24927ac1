/*
 * Stand-in for the Google Play services client API (com.google.android.gms.location): the Play
 * services app it forwards to is not on these machines. The outcome of a settings check.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {

    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
