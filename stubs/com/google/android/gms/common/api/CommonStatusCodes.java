/*
 * Stand-in for the Google Play services client API (com.google.android.gms.common.api): the Play
 * services app it forwards to is not on these machines. Status codes.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
}
