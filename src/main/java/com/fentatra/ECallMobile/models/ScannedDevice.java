/*
 * Wraps a scanned BluetoothDevice with its latest signal strength and a fallback display name. The
 * fallback is resolved from resources once, at construction.
 */
package com.fentatra.ECallMobile.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.fentatra.ECallMobile.R;

/**
 * A Bluetooth LE device found by a scan, with its last signal strength.
 */
public class ScannedDevice {
    private final BluetoothDevice device;
    private final String unknownName;
    private int rssi;

    public ScannedDevice(Context context, BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
        // Resolved here so that getDisplayName needs no Context later.
        unknownName = context.getString(R.string.utils_unknown_device);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The advertised name, or the "unknown device" text when there is none or it may not be read. */
    public String getDisplayName() {
        try {
            String name = device.getName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        } catch (SecurityException e) {
            // no BLUETOOTH_CONNECT permission
        }
        return unknownName;
    }

    public String getDeviceMac() {
        return device.getAddress();
    }

    /**
     * Overwrites the last strength. The device and the fallback name stay fixed.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
