/*
 * Immutable holder of one latitude and longitude in degrees, set once by the constructor and read
 * back through the two getters, with no range check on either value.
 */
package com.melrerio.qg.automaticwificonnection.utilityclasses;

/**
 * A latitude and longitude pair, in degrees.
 */
public class MyLocationPoints {

    private final double latitude;
    private final double longitude;

    public MyLocationPoints(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }
}
