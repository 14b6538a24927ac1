/*
 * Stand-in for the Google Play services client API (com.google.android.gms.common): the Play services
 * app it forwards to is not on these machines. Declared by PlacePicker.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
