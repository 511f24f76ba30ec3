/*
 * Stands in for a Bluetooth LE panic button through Robolectric's shadows. The constructor turns
 * on LE support and the adapter, and builds the alarm and battery services. It also registers an
 * interceptor that, when the app connects to this device, keeps the app's BluetoothGatt and makes
 * both services discoverable with notifications allowed. A test then calls advertise while the app
 * scans, then connect, and after that press, fall, battery or loseLink, each delivered straight to
 * the app's GATT callback.
 */
package com.fentatra.ECallMobile;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The BLE panic button for the tests, on Robolectric's Bluetooth shadows: it advertises to the app's running LE
 * scans and serves the GATT profile of GattConstant. Its alarm state is the alarm characteristic's value: 1 after a
 * press, 2 after a fall, 0 once the phone has acknowledged (written CANCEL_ACK).
 */
public class PanicButton {
    public final String address;
    public final String name;
    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    /**
     * The alarm characteristic notifies and accepts writes, and a write is how the phone
     * acknowledges an alarm.
     */
    private final BluetoothGattCharacteristic alarm = new BluetoothGattCharacteristic(GattConstant.ALARM_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    /**
     * The battery characteristic is read or notified, and holds the level in one byte.
     */
    private final BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(GattConstant.BATTERY_LEVEL,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ);
    /** The phone's GATT client, once it connects. */
    public BluetoothGatt gatt;

    public PanicButton(Context context, String address, String name, int batteryLevel) {
        this.address = address;
        this.name = name;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Each characteristic gets a client configuration descriptor, which the app writes to turn
        // notifications on.
        alarm.addDescriptor(new BluetoothGattDescriptor(GattConstant.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        battery.addDescriptor(new BluetoothGattDescriptor(GattConstant.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        // The cast keeps the low 8 bits, so levels from 0 to 100 pass unchanged.
        battery.setValue(new byte[] {(byte) batteryLevel});
        alarm.setValue(new byte[] {0});
        BluetoothGattService alarmService = new BluetoothGattService(GattConstant.ALARM_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        alarmService.addCharacteristic(alarm);
        BluetoothGattService batteryService = new BluetoothGattService(GattConstant.BATTERY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryService.addCharacteristic(battery);
        // Runs when the app connects to this address. gatt stays null until then, so every method
        // that calls shadowOf(gatt) needs the app to have connected first.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            ShadowBluetoothGatt s = shadowOf(g);
            s.addDiscoverableService(alarmService);
            s.addDiscoverableService(batteryService);
            s.allowCharacteristicNotification(alarm);
            s.allowCharacteristicNotification(battery);
        });
    }

    /** One advertisement, heard by every LE scan the app runs now; false when no scan runs. */
    public boolean advertise() {
        byte[] nameBytes = name.getBytes();
        // The record holds two length-type-value structures: 3 bytes of flags and 2 header bytes
        // before the name. A 4-byte name gives a 9-byte record with record[3] = 5, since the
        // length counts the type byte.
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2; record[1] = 0x01; record[2] = 0x06;           // flags
        record[3] = (byte) (nameBytes.length + 1); record[4] = 0x09;  // complete local name
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        // The result carries a fixed signal strength of -60 and the current time.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, System.nanoTime());
        // The callbacks are copied first, so a callback that stops or starts a scan does not
        // change the list being walked.
        ArrayList<ScanCallback> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback c : scans) c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // Returns false when no scan was running, meaning the advertisement reached nobody.
        return !scans.isEmpty();
    }

    /** The device comes in range of the phone's open client: the link is up. */
    public void connect() {
        shadowOf(gatt).notifyConnection(address);
    }

    /** The link drops (out of range, switched off). */
    public void loseLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public void press() {
        notifyAlarm(GattConstant.ALARM_PANIC);
    }

    public void fall() {
        notifyAlarm(GattConstant.ALARM_FALL);
    }

    private void notifyAlarm(byte value) {
        alarm.setValue(new byte[] {value});
        // The value is set before the callback, so an app that reads the characteristic instead of
        // the passed bytes sees the same alarm.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, alarm, alarm.getValue());
    }

    public void battery(int level) {
        battery.setValue(new byte[] {(byte) level});
        // The shadow's callback is called directly, so the notification arrives even if the app
        // never enabled it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, battery, battery.getValue());
    }

    /** True once the phone has acknowledged the device's last alarm. */
    public boolean acknowledged() {
        // Only the phone's write of CANCEL_ACK makes this true, and press or fall overwrites it,
        // so it reflects only the latest alarm.
        return Arrays.equals(alarm.getValue(), GattConstant.CANCEL_ACK);
    }
}
