package com.fentatra.ECallMobile;

import java.util.UUID;

/**
 * The GATT profile of the BLE panic button, shared by BluetoothLeService and by the tests' device
 * stand-in.
 *
 * The device offers two services:
 * - the alarm service (its own 128-bit UUIDs) with one alarm characteristic, properties NOTIFY and
 *   WRITE, carrying a Client Characteristic Configuration descriptor. The device notifies one byte
 *   on an event: ALARM_PANIC for a press of the button, ALARM_FALL for a detected fall; other
 *   values are ignored. The phone writes CANCEL_ACK to it to acknowledge, which cancels the alarm
 *   on the device.
 * - the standard Battery Service (0x180F) with Battery Level (0x2A19): one byte, 0 to 100 percent,
 *   READ and optionally NOTIFY (with a CCC descriptor).
 */
public final class GattConstant {

    private GattConstant() {
    }

    /**
     * Alarm service of the panic button.
     */
    public static final UUID ALARM_SERVICE = UUID.fromString("1c790001-5eb3-4904-ad99-3bfef1f4c3bd");
    /**
     * Alarm characteristic: NOTIFY (device to phone) and WRITE (phone to device).
     */
    public static final UUID ALARM_CHARACTERISTIC = UUID.fromString("1c790002-5eb3-4904-ad99-3bfef1f4c3bd");

    /**
     * Standard Battery Service (0x180F).
     */
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Battery Level characteristic (0x2A19).
     */
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902).
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Alarm characteristic value notified on a press of the button (raises input 5).
     */
    public static final byte ALARM_PANIC = 0x01;
    /**
     * Alarm characteristic value notified on a detected fall (raises input 6).
     */
    public static final byte ALARM_FALL = 0x02;

    /**
     * Written by the phone to the alarm characteristic: acknowledges and cancels the device's
     * alarm.
     */
    public static final byte[] CANCEL_ACK = {0x00};
}
