/*
 * Turns connectivity-change broadcasts into one of two byte codes, which it passes with no
 * exception object to the controller's handleException.
 */
package com.garvatix.ifx.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvatix.ifx.controller.Controller;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing EXTRA_NO_CONNECTIVITY extra defaults to false, so the broadcast counts as
        // connected unless the network info says otherwise.
        boolean isConnected = !intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (!isConnected) {
            Controller.getInstance().handleException(null, (byte) 4);
        } else {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Code 8 is sent only when the attached NetworkInfo is present and connected or
            // connecting; a null or disconnected info falls back to code 4.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                Controller.getInstance().handleException(null, (byte) 8);
            } else {
                Controller.getInstance().handleException(null, (byte) 4);
            }
        }
    }
}
