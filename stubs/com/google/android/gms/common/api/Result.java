/*
 * Stand-in for the Google Play services client API (com.google.android.gms.common.api): the Play
 * services app it forwards to is not on these machines. The outcome of a call.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
