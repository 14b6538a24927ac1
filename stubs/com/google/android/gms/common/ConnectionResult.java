/*
 * Stand-in for the Google Play services client API (com.google.android.gms.common): the Play services
 * app it forwards to is not on these machines. Only what the app calls.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return "Connection error " + errorCode;
    }

    public PendingIntent getResolution() {
        return null;
    }
}
