package com.melrerio.qg.automaticwificonnection;

/**
 * Build constants; MainActivity logs only when DEBUG is set.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
