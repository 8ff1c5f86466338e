/*
 * Reports whether the device has a network it can use. On API 23 and above it checks the active
 * network's transports, and on older versions it checks the active network's connection state. A
 * missing ConnectivityManager, active network info or capabilities object gives false.
 */
package com.obtavik.obtavik01.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class Constant {
    @SuppressLint("ObsoleteSdkInt")
    public static boolean isNetworkAvailable(Context context) {
        // Starts as false, so every null or missing branch below ends up reporting offline.
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // From API 23, only cellular, Wi-Fi or Ethernet transports count. Earlier versions
            // rely on NetworkInfo.isConnected().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (networkCapabilities != null) {
                    // A network whose capabilities list none of these three transports counts as
                    // offline here, even when it is connected.
                    result = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                }
            } else {
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    result = true;
                }
            }
        }
        return result;
    }
}
