/*
 * Keeps one GATT client per panic button address and drives each client through a fixed setup
 * chain before reporting it usable. initialize must run first, because it sets the adapter and
 * dbHelper that connect, disconnect and the callbacks use. connect opens or revives a client in
 * gattMap. The callbacks then walk through discovery, alarm subscription, battery subscription and
 * battery read, ending in setConnected, which adds the address to connectedAddresses. Clients
 * closed through closeGatt go into droppedGatts so their late callbacks do nothing, and
 * notifications are dispatched by characteristic UUID to the alarm or battery broadcast.
 */
package com.fentatra.ECallMobile.services;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.fentatra.ECallMobile.GattConstant;
import com.fentatra.ECallMobile.R;
import com.fentatra.ECallMobile.VALRTApplication;
import com.fentatra.ECallMobile.databases.DatabaseHelper;
import com.fentatra.ECallMobile.utils.Constants;
import com.fentatra.ECallMobile.utils.LogUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GATT client of the BLE panic buttons (profile in GattConstant), bound by BLEConnectionService
 * and ReconnectService.
 *
 * After a connection it discovers the services, subscribes to the alarm characteristic, then to
 * the battery level when the device notifies it, reads the battery level, and only then reports
 * the device connected, so the receivers can write to it at once. Every status and battery level
 * is written to DatabaseHelper before it is broadcast, because the receivers read them back from
 * there. The broadcasts stay in this package.
 */
public class BluetoothLeService extends Service {

    private final static String TAG = LogUtils.makeLogTag(BluetoothLeService.class);

    /**
     * EXTRA_ADDRESS, EXTRA_STATUS = the GATT status.
     */
    public static final String ACTION_GATT_CONNECTED = "com.fentatra.ECallMobile.ACTION_GATT_CONNECTED";
    /**
     * EXTRA_ADDRESS, EXTRA_STATUS = the GATT status (133: the device went down).
     */
    public static final String ACTION_GATT_DISCONNECTED = "com.fentatra.ECallMobile.ACTION_GATT_DISCONNECTED";
    /**
     * EXTRA_ADDRESS, EXTRA_DATA = battery percent as a decimal string.
     */
    public static final String ACTION_BATTERY_STATUS = "com.fentatra.ECallMobile.ACTION_BATTERY_STATUS";
    /**
     * EXTRA_ADDRESS, EXTRA_DATA = the signal strength (dBm) of a requested RSSI read as a decimal
     * string.
     */
    public static final String ACTION_RSSI_STATUS = "com.fentatra.ECallMobile.ACTION_RSSI_STATUS";

    public static final String EXTRA_DATA = "com.fentatra.ECallMobile.EXTRA_DATA";
    public static final String EXTRA_ADDRESS = "com.fentatra.ECallMobile.EXTRA_ADDRESS";
    public static final String EXTRA_STATUS = "com.fentatra.ECallMobile.EXTRA_STATUS";

    /**
     * Inputs raised through Constants.BLE_UI.ACTIVE_ALARM_UI (EXTRA_DATA = alarm text,
     * EXTRA_STATUS = input number).
     */
    private static final int INPUT_PANIC = 5;
    private static final int INPUT_FALL = 6;

    private final IBinder binder = new LocalBinder();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private DatabaseHelper dbHelper;

    /**
     * Open GATT clients by device address.
     */
    private final Map<String, BluetoothGatt> gattMap = new ConcurrentHashMap<>();
    /**
     * Addresses whose setup finished and whose ACTION_GATT_CONNECTED went out.
     */
    private final Set<String> connectedAddresses =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Clients closed on purpose (forget, switch off). Their late callbacks are ignored, so a
     * forgotten device raises no lost-link alarm.
     */
    private final Set<BluetoothGatt> droppedGatts =
            Collections.newSetFromMap(new ConcurrentHashMap<BluetoothGatt, Boolean>());

    /**
     * Lets a component in the same process that bound through onBind call the service directly. No
     * IPC interface is offered.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Closes every client with no database writes or broadcasts, so the stored statuses stay
        // as they were when the service goes away.
        disConnectAllDevice();
        super.onDestroy();
    }

    /**
     * False when the phone has no Bluetooth.
     */
    public boolean initialize() {
        // The manager is cached after the first success, but the adapter and dbHelper are fetched
        // again on every call, so calling initialize twice is harmless.
        if (bluetoothManager == null) {
            bluetoothManager = VALRTApplication.getManager(this);
            if (bluetoothManager == null) {
                LogUtils.LOGE(TAG, "Unable to get BluetoothManager");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtils.LOGE(TAG, "Unable to get BluetoothAdapter");
            return false;
        }
        dbHelper = DatabaseHelper.getInstance(this);
        return true;
    }

    /**
     * Opens an auto-connecting GATT client to the device, or reconnects the existing one. Does
     * nothing for a device already connected.
     */
    public boolean connect(String address) {
        // A false return means nothing was started: initialize has not run, the address is blank,
        // or on API 31+ BLUETOOTH_CONNECT is not granted.
        if (bluetoothAdapter == null || address == null || address.isEmpty() || !hasConnectPermission()) {
            return false;
        }
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt != null) {
            // Connected here means setup has finished. A client whose link dropped, or whose setup
            // is still running, gets gatt.connect(), which asks the existing client to reconnect.
            if (connectedAddresses.contains(address)) {
                return true;
            }
            return gatt.connect();
        }

        BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address.
            device = bluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            LogUtils.LOGE(TAG, "connect: bad address " + address);
            return false;
        }
        // autoConnect true leaves the connection pending until the device is in range, instead of
        // making a single direct attempt. TRANSPORT_LE keeps a dual-mode device from being reached
        // over classic Bluetooth.
        gatt = device.connectGatt(this, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            return false;
        }
        gattMap.put(address, gatt);
        return true;
    }

    /**
     * The open GATT client of the device, or null.
     */
    public BluetoothGatt getGatt(String address) {
        if (address == null) {
            return null;
        }
        return gattMap.get(address);
    }

    /**
     * Disconnects and closes the client. forget = true: the device is being forgotten, so no
     * ACTION_GATT_DISCONNECTED goes out; false: it is stored and broadcast as disconnected.
     */
    public void disconnect(BluetoothGatt gatt, boolean forget) {
        if (gatt == null) {
            return;
        }
        String address = gatt.getDevice().getAddress();
        // closeGatt runs first so the gatt is in droppedGatts before the system reports the
        // disconnection. That leaves this method's GATT_SUCCESS broadcast as the only one.
        closeGatt(gatt);
        if (!forget) {
            dbHelper.updateDeviceStatus(address, VALRTApplication.DISCONNECTED);
            broadcastUpdate(ACTION_GATT_DISCONNECTED, address, BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * Closes every client without broadcasting.
     */
    public void disConnectAllDevice() {
        // ConcurrentHashMap iterators tolerate the removals that closeGatt makes during the loop,
        // so no ConcurrentModificationException is thrown.
        for (BluetoothGatt gatt : gattMap.values()) {
            closeGatt(gatt);
        }
    }

    /**
     * Writes value (GattConstant.CANCEL_ACK) to the device's alarm characteristic.
     */
    @SuppressWarnings("deprecation")
    public void ackDevice(BluetoothGatt gatt, byte[] value) {
        if (gatt == null || !hasConnectPermission()) {
            return;
        }
        // Null until services are discovered, or when the device lacks the alarm service. In that
        // case nothing is written.
        BluetoothGattCharacteristic alarm = getCharacteristic(gatt, GattConstant.ALARM_SERVICE,
                GattConstant.ALARM_CHARACTERISTIC);
        if (alarm == null) {
            LogUtils.LOGE(TAG, "ackDevice: no alarm characteristic");
            return;
        }
        boolean written;
        // On API 33 the value is passed as an argument and a status code comes back. Older
        // versions send the value stored on the shared characteristic object and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            written = gatt.writeCharacteristic(alarm, value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        } else {
            alarm.setValue(value);
            alarm.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            written = gatt.writeCharacteristic(alarm);
        }
        // This only tells whether the write was started. False also comes back when another GATT
        // operation on this client is still pending.
        if (!written) {
            LogUtils.LOGE(TAG, "ackDevice: write failed");
        }
    }

    private void closeGatt(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        // Marked as dropped before disconnect so that the callbacks the disconnect triggers find
        // it and return at once.
        droppedGatts.add(gatt);
        // The two-argument remove drops the entry only while it still maps to this client, so a
        // newer client opened for the same address is kept.
        gattMap.remove(address, gatt);
        connectedAddresses.remove(address);
        try {
            gatt.disconnect();
            gatt.close();
        } catch (SecurityException e) {
            LogUtils.LOGE(TAG, e.toString());
        }
    }

    private boolean hasConnectPermission() {
        // Below API 31 BLUETOOTH_CONNECT is not a runtime permission, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.LOGE(TAG, "no bluetooth connect permission");
            return false;
        }
        return true;
    }

    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID service,
                                                                 UUID characteristic) {
        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            return null;
        }
        return gattService.getCharacteristic(characteristic);
    }

    /**
     * Turns on notifications of the characteristic and writes its CCC descriptor. True when the
     * write is under way; onDescriptorWrite follows.
     */
    @SuppressWarnings("deprecation")
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // A failure here is only logged and the descriptor is still written, though this local
        // flag is what lets notifications reach onCharacteristicChanged.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            LogUtils.LOGE(TAG, "setCharacteristicNotification failed " + characteristic.getUuid());
        }
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(GattConstant.CLIENT_CHARACTERISTIC_CONFIG);
        // Without a CCC descriptor the device cannot be told to notify. Returning false lets the
        // caller move on to the next step.
        if (descriptor == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    // Setup after discovery, one GATT operation at a time:
    // alarm CCC write -> battery CCC write (if it notifies) -> battery read -> connected.

    private void subscribeAlarm(BluetoothGatt gatt) {
        BluetoothGattCharacteristic alarm = getCharacteristic(gatt, GattConstant.ALARM_SERVICE,
                GattConstant.ALARM_CHARACTERISTIC);
        // Every step that cannot start its GATT operation calls the next step directly. A device
        // missing both services therefore runs alarm, battery subscription, battery read and
        // setConnected in one pass.
        if (alarm == null || !enableNotification(gatt, alarm)) {
            LogUtils.LOGE(TAG, "alarm notifications not enabled");
            subscribeBattery(gatt);
        }
    }

    private void subscribeBattery(BluetoothGatt gatt) {
        BluetoothGattCharacteristic battery = getCharacteristic(gatt, GattConstant.BATTERY_SERVICE,
                GattConstant.BATTERY_LEVEL);
        // Only a battery level characteristic that supports notify is subscribed. A read-only one
        // skips straight to the read.
        if (battery == null
                || (battery.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                || !enableNotification(gatt, battery)) {
            readBattery(gatt);
        }
    }

    private void readBattery(BluetoothGatt gatt) {
        BluetoothGattCharacteristic battery = getCharacteristic(gatt, GattConstant.BATTERY_SERVICE,
                GattConstant.BATTERY_LEVEL);
        // When the read starts, its result arrives in characteristicRead, which calls
        // setConnected. Otherwise setConnected runs now.
        if (battery == null || !gatt.readCharacteristic(battery)) {
            setConnected(gatt);
        }
    }

    private void setConnected(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        // add returns false for an address already in the set, so a second path into setConnected
        // writes and broadcasts nothing. The disconnect callback removes the address, so the next
        // reconnection is reported again.
        if (connectedAddresses.add(address)) {
            dbHelper.updateDeviceStatus(address, VALRTApplication.CONNECTED);
            broadcastUpdate(ACTION_GATT_CONNECTED, address, BluetoothGatt.GATT_SUCCESS);
        }
    }

    private void batteryUpdate(BluetoothGatt gatt, byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        String address = gatt.getDevice().getAddress();
        // Only the first byte is used, and it is read as unsigned: 0x64 gives "100" and 0xFF gives
        // "255" rather than -1.
        String level = String.valueOf(value[0] & 0xFF);
        dbHelper.updateBatteryStatus(address, level);

        Intent intent = new Intent(ACTION_BATTERY_STATUS);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_DATA, level);
        sendBroadcast(intent);
    }

    private void alarmUpdate(byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        // Only the first byte selects the alarm. Any other value is ignored, and unlike status and
        // battery, nothing is stored.
        if (value[0] == GattConstant.ALARM_PANIC) {
            broadcastAlarm(getString(R.string.ble_alarm_panic), INPUT_PANIC);
        } else if (value[0] == GattConstant.ALARM_FALL) {
            broadcastAlarm(getString(R.string.ble_alarm_fall), INPUT_FALL);
        }
    }

    private void broadcastAlarm(String text, int inputNumber) {
        Intent intent = new Intent(Constants.BLE_UI.ACTIVE_ALARM_UI);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_DATA, text);
        // Here EXTRA_STATUS carries the input number, not a GATT status as in broadcastUpdate.
        intent.putExtra(EXTRA_STATUS, inputNumber);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(String action, String address, int status) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
    }

    private void characteristicUpdate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      byte[] value) {
        // Dispatches by UUID. Notifications and reads of any other characteristic are dropped.
        if (GattConstant.ALARM_CHARACTERISTIC.equals(characteristic.getUuid())) {
            alarmUpdate(value);
        } else if (GattConstant.BATTERY_LEVEL.equals(characteristic.getUuid())) {
            batteryUpdate(gatt, value);
        }
    }

    /**
     * Both the API 33 callbacks (value passed) and the older ones (value in the characteristic)
     * are overridden; the system calls one of each pair.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Also fires for the reconnections that autoConnect makes on its own, and each one runs
        // the whole setup chain again from discovery. Callbacks may run on a different thread from
        // the public methods, which is why the shared map and sets are concurrent.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (droppedGatts.contains(gatt)) {
                return;
            }
            String address = gatt.getDevice().getAddress();
            try {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    LogUtils.LOGD(TAG, "connected " + address);
                    // If discovery cannot start, the device is still reported connected but has no
                    // subscriptions. Its alarms won't arrive until a later reconnection runs setup
                    // again.
                    if (!gatt.discoverServices()) {
                        LogUtils.LOGE(TAG, "discoverServices failed " + address);
                        setConnected(gatt);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    LogUtils.LOGD(TAG, "disconnected " + address + " status " + status);
                    // The client stays open: it was opened with autoConnect, so the system
                    // reconnects when the device comes back.
                    connectedAddresses.remove(address);
                    // status is passed on unchanged, so receivers can tell a GATT_SUCCESS drop
                    // from an error code.
                    dbHelper.updateDeviceStatus(address, VALRTApplication.DISCONNECTED);
                    broadcastUpdate(ACTION_GATT_DISCONNECTED, address, status);
                }
            } catch (SecurityException e) {
                LogUtils.LOGE(TAG, e.toString());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (droppedGatts.contains(gatt)) {
                return;
            }
            try {
                // The discovery status is not checked. After a failed discovery the services are
                // missing, getCharacteristic returns null at each step, and the chain goes
                // straight to setConnected.
                subscribeAlarm(gatt);
            } catch (SecurityException e) {
                LogUtils.LOGE(TAG, e.toString());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (droppedGatts.contains(gatt)) {
                return;
            }
            try {
                // Advances after either CCC write whatever its status, so a rejected subscription
                // still lets setup finish.
                UUID uuid = descriptor.getCharacteristic().getUuid();
                if (GattConstant.ALARM_CHARACTERISTIC.equals(uuid)) {
                    subscribeBattery(gatt);
                } else if (GattConstant.BATTERY_LEVEL.equals(uuid)) {
                    readBattery(gatt);
                }
            } catch (SecurityException e) {
                LogUtils.LOGE(TAG, e.toString());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            characteristicRead(gatt, characteristic, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            // In the older callback the value is taken from the characteristic object, where the
            // stack stored it.
            characteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            if (!droppedGatts.contains(gatt)) {
                characteristicUpdate(gatt, characteristic, value);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!droppedGatts.contains(gatt)) {
                characteristicUpdate(gatt, characteristic, characteristic.getValue());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Failed RSSI reads are dropped without a broadcast.
            if (!droppedGatts.contains(gatt) && status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_RSSI_STATUS);
                intent.setPackage(getPackageName());
                intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
                intent.putExtra(EXTRA_DATA, String.valueOf(rssi));
                sendBroadcast(intent);
            }
        }

        private void characteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                        byte[] value, int status) {
            if (droppedGatts.contains(gatt)) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristicUpdate(gatt, characteristic, value);
            }
            // The battery read is the last setup step.
            if (GattConstant.BATTERY_LEVEL.equals(characteristic.getUuid())) {
                // Runs even when the read failed, so a read error cannot leave the device
                // unreported. Its battery level then keeps the stored value.
                setConnected(gatt);
            }
        }
    };
}
