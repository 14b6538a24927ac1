/*
 * Stand-in for the Google Play services client API (com.google.android.gms.common.api): the Play
 * services app it forwards to is not on these machines. An API a client is built with; only its name
 * is kept.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
