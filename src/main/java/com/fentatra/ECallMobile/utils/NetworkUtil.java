/*
 * Chooses the location id sent with alarms, preferring a stored Bluetooth beacon address and
 * falling back to the access point of the current Wi-Fi connection.
 */
package com.fentatra.ECallMobile.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The location id sent with alarms.
 */
public class NetworkUtil {

    /**
     * Never null: the stored Bluetooth-location beacon address while Bluetooth location is on, else the BSSID
     * of the Wi-Fi access point, else "".
     */
    public static String getWifiMACID(Context context) {
        String address = Pref.getStringValue(context, Config.PREF_BLUETOOTH_LOCATION_ADDRESS, "");
        // The beacon address counts only when Bluetooth location is on and an address is stored;
        // an empty pref falls through to Wi-Fi.
        if (Utils.isBluetoothLocationEnabled(context) && address != null && !address.isEmpty()) {
            return address;
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String bssid = wifiManager.getConnectionInfo().getBSSID();
            // getBSSID gives null without a Wi-Fi connection, and the method then ends with "".
            if (bssid != null) {
                return bssid;
            }
        } catch (Exception e) {
            // no Wi-Fi information: no location id
        }
        return "";
    }
}
