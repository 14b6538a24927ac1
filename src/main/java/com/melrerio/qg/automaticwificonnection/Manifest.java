/*
 * Holds the app's C2D_MESSAGE permission name as a string constant for code.
 */
package com.melrerio.qg.automaticwificonnection;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.melrerio.qg.automaticwificonnection.permission.C2D_MESSAGE";
    }
}
