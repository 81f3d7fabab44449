/*
 * Reports whether the device has a connected network, reaching the connectivity service through
 * the current application instead of a passed-in context.
 */
package com.mivorio.dev413647.app941878;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network
 */
public final class NetworkChecker {
    public static boolean isAvailable() {
        Application app = ActivityThread.currentApplication();
        // Each lookup falls back to null, so a missing application, service or active network
        // gives false instead of an exception.
        ConnectivityManager cm = app != null ? (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
