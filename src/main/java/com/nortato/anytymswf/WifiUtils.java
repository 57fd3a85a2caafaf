/*
 * Returns the SSID of the current Wi-Fi connection, or null when no connected Wi-Fi network is
 * found or the reported SSID is empty. It walks every network ConnectivityManager knows and, for
 * each connected Wi-Fi one, reads the name from WifiManager's current connection info.
 */
package com.nortato.anytymswf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtils {
    public static String getConnectedSsid(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] allNetAry = cm.getAllNetworks();
        String ssid = null;

        for (Network network : allNetAry) {
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // Each match queries the same connection info, so several Wi-Fi networks yield the
                // same name.
                WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if(wifiInfo != null && !wifiInfo.getSSID().isEmpty()) {
                    ssid = wifiInfo.getSSID();
                }
            }
        }
        return ssid;
    }
}
