package com.fentatra.ECallMobile;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.fentatra.ECallMobile.utils.Pref;

/**
 * Static state of the BLE panic button: preference helpers and keys, the device map and column
 * keys, the connection status values and the flags the Bluetooth screens and services share.
 * It is not the Application; utils.MyApplication is.
 */
public final class VALRTApplication {

    private VALRTApplication() {
    }

    // Preference keys (booleans, default false)
    /**
     * True when the user switched the panic button off in the app.
     */
    public static final String VALRT_SWITCH_OFF = "bleSwitchOff";
    public static final String DEVICESILENTCBX = "bleDeviceSilent";
    public static final String PHONESILENTCBX = "blePhoneSilent";
    /**
     * True once the pairing screen was left with Next.
     */
    public static final String CONGRATULATION = "bleCongratulation";

    // Keys of the paired-device maps, also the DatabaseHelper column names
    public static final String DEVICE_ADDRESS = "deviceAddress";
    public static final String DEVICE_NAME = "deviceName";
    public static final String DEVICE_STATUS = "deviceStatus";
    /**
     * Battery level in percent, stored as a decimal string.
     */
    public static final String BATTERY_STATUS = "batteryStatus";

    // DEVICE_STATUS values
    public static final String CONNECTING = "connecting";
    public static final String CONNECTED = "connected";
    public static final String DISCONNECTED = "disconnected";

    public static boolean isUpgraded = false;
    /**
     * Set while BluetoothActivity is resumed. Read by BLEConnectionService.
     */
    public static volatile boolean isScanActivityRunning = false;
    public static volatile boolean isForgetMeClicked = false;
    public static boolean isAlertInProgress = false;
    public static boolean isFallDetectInProgress = false;

    public static boolean getPrefBoolean(Context context, String key) {
        return Pref.getBooleanValue(context, key, false);
    }

    public static void setPrefBoolean(Context context, String key, boolean value) {
        Pref.setBooleanValue(context, key, value);
    }

    /**
     * Null when the device has no Bluetooth.
     */
    public static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
}
