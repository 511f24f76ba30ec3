/*
 * Runs as a started service that binds BluetoothLeService, scans for Bluetooth LE devices and
 * turns connection, signal and battery events into alarm messages. Control requests arrive as
 * in-app broadcasts handled by receiverBLEConnection. Once the binding succeeds,
 * mGattUpdateReceiver gets GATT events and maps them to numbered device inputs for
 * sendActiveOrDeactive. That method broadcasts a NUL-terminated JSON message to the data service
 * and an update to the update service, usually followed by a delayed alarm-list request. Scan
 * results split into addresses absent from the database, which are reported to the UI, and stored
 * ones, which are connected at most once each until alreadyRequested is cleared; while the scan
 * activity runs, runnableBLE polls RSSI every two seconds on handlerBLE.
 */
package com.fentatra.ECallMobile.services;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.fentatra.ECallMobile.GattConstant;
import com.fentatra.ECallMobile.R;
import com.fentatra.ECallMobile.VALRTApplication;
import com.fentatra.ECallMobile.databases.DatabaseHelper;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.LogUtils;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that scans for Bluetooth LE devices, connects to paired ones and reports
 * their alarm states.
 */
public class BLEConnectionService extends Service {

    private final static String TAG = LogUtils.makeLogTag(BLEConnectionService.class);

    /**
     * Set when the binding in mBluetoothLEServiceConnection connects and null until then;
     * connectDevice, runnableBLE and the forget-device path check it for null before use.
     */
    private BluetoothLeService bluetoothLeService;
    /**
     * Taken from the application's BluetoothManager on connect; startScan and stopScan return
     * early while it is null, so no scan can start before the binding succeeds.
     */
    private BluetoothAdapter bluetoothAdapter;
    private DatabaseHelper dbHelper;

    /**
     * Addresses already passed to BluetoothLeService.connect, which connectDevice skips. Cleared
     * in onCreate, on unbind, at each scan start that gets past its early returns, and by the
     * ten-second timer in connectDevice.
     */
    private List<String> alreadyRequested = new ArrayList<>();

    /**
     * Set only after startScan hands its callback to the scanner, and cleared by stopScan; while
     * true, startScan returns without starting another scan.
     */
    private boolean isScanning = false;
    /**
     * True only between a binding that registered mGattUpdateReceiver and unBindService, so the
     * unbind and unregister steps run once per binding.
     */
    private boolean isAvailable = false;
    /**
     * Created in onServiceConnected and used only to repost runnableBLE; it is null before the
     * first successful binding.
     */
    private Handler handlerBLE = null;
    /**
     * Address from getDeviceAddress at the last GATT connect; a disconnect raises input 8 only
     * when its address matches this one, ignoring case.
     */
    private String currentBLEAddress = "";
    /**
     * Follows the foreground/background broadcasts; when true, active-alarm UI events are also
     * forwarded as a notification broadcast.
     */
    private boolean isAppInBackground = false;
    /**
     * Non-null while a delayed clear of alreadyRequested is pending, so connectDevice schedules at
     * most one such timer at a time.
     */
    private Timer timerDelayConnect = null;

    /**
     * If initialize() fails or no adapter exists, this unbinds and returns before isAvailable is
     * set and before the GATT receiver is registered.
     */
    private final ServiceConnection mBluetoothLEServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The LocalBinder cast works only for an in-process binding; the service instance it
            // returns is kept for all later GATT calls.
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!bluetoothLeService.initialize()) {
                unbindService(this);
                return;
            }

            BluetoothManager bluetoothManager = VALRTApplication.getManager(getApplicationContext());

            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

            // Checks if Bluetooth is supported on the device.
            if (bluetoothAdapter == null) {
                Utils.showToast(getApplicationContext(), getString(R.string.bt_not_supported));
                unbindService(this);
                return;
            }

            // Set only after the adapter check passes and just before the GATT receiver is
            // registered below; unBindService reads it to know whether there is anything to undo.
            isAvailable = true;

            // onServiceConnected runs on the main thread, so the no-argument Handler posts
            // runnableBLE to the main looper; a rebind keeps the existing handler.
            if (handlerBLE == null) {
                handlerBLE = new Handler();
            }

            // start ReconnectService
            if (!Utils.isServiceRunning(getApplicationContext(), ReconnectService.class.getName())) {
                Intent reconnectIntent = new Intent(getApplicationContext(), ReconnectService.class);
                startService(reconnectIntent);
            }

            // RECEIVER_NOT_EXPORTED (before API 33 through ContextCompat) limits the receiver to
            // broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(BLEConnectionService.this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            }

            LogUtils.LOGD(TAG, "mBluetoothLEServiceConnection connected");
        }

        // Left empty, so bluetoothLeService, bluetoothAdapter and isAvailable keep their values if
        // the bound service goes away.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binder is offered; other components drive this service only through the broadcasts
        // matched by makeBLEConnectionIntentFilter.
        return null;
    }

    /**
     * One intent may carry several ble extras, handled in this order: stop service, start scan,
     * stop scan, forget device. getAction() is non-null here because the filter matches named
     * actions only.
     */
    private final BroadcastReceiver receiverBLEConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals("com.fentatra.ECallMobile.action.ble")) {
                    if (intent.hasExtra("com.fentatra.ECallMobile.ble.stop_service")) {
                        // Because hasExtra was checked first, the default true is never used; the
                        // extra's own value chooses between stopping this service and rebinding
                        // BluetoothLeService.
                        if (intent.getBooleanExtra("com.fentatra.ECallMobile.ble.stop_service", true)) {
                            stopService(new Intent(context, BLEConnectionService.class));
                        } else {
                            startBluetoothLEService(true);
                        }
                    }
                    if (intent.hasExtra("com.fentatra.ECallMobile.ble.start_scan")) {
                        startScan();
                    }
                    if (intent.hasExtra("com.fentatra.ECallMobile.ble.stop_scan")) {
                        stopScan();
                    }
                    if (intent.hasExtra("com.fentatra.ECallMobile.ble.forget_device")) {
                        String address = intent.getStringExtra("com.fentatra.ECallMobile.ble.forget_device");
                        // Set before the disconnect; connectDevice sets it back to false on its
                        // next call.
                        VALRTApplication.isForgetMeClicked = true;

                        try {
                            if (bluetoothLeService != null) {
                                BluetoothGatt gatt = bluetoothLeService.getGatt(address);
                                if (gatt != null) {
                                    bluetoothLeService.disconnect(gatt, true);
                                }
                            }

                            // Delete device from DB
                            dbHelper.deleteDevice(address);
                            // update UI
                            sendUpdateUI();
                        } catch (Exception e) {
                            LogUtils.LOGE(TAG, e.toString());
                        }

                        // Restarting the scan lets the removed device, now absent from the
                        // database, return through the scan callback as a new device reported to
                        // the UI instead of being reconnected.
                        stopScan();
                        startScan();
                    }
                }
                if (intent.getAction().equals("com.fentatra.ECallMobile.action.app_in_background")) {
                    isAppInBackground = true;
                }
                if (intent.getAction().equals("com.fentatra.ECallMobile.action.app_in_foreground")) {
                    isAppInBackground = false;
                }
                if (intent.getAction().equals("com.fentatra.ECallMobile.ble_ui.active_alarm_ui")) {
                    if (isAppInBackground) {
                        // update notification
                        Intent notifyIntent = new Intent("com.fentatra.ECallMobile.action.send_ble_notification");
                        // Only the data extra is forwarded to the notification broadcast; the
                        // status extra stays here.
                        notifyIntent.setPackage(getPackageName());
                        notifyIntent.putExtra("com.fentatra.ECallMobile.EXTRA_DATA",
                                intent.getStringExtra("com.fentatra.ECallMobile.EXTRA_DATA"));
                        sendBroadcast(notifyIntent);
                    }

                    // A value of -1 means no status. Only a status above -1 raises that input
                    // number: for example, status 5 sends Activation true for input 5 and then
                    // asks for the alarm list four seconds later.
                    int SIGNAL_NORMAL = -1;
                    int status = SIGNAL_NORMAL;
                    if (intent.hasExtra("com.fentatra.ECallMobile.EXTRA_STATUS")) {
                        status = intent.getIntExtra("com.fentatra.ECallMobile.EXTRA_STATUS", SIGNAL_NORMAL);
                    }

                    if (status > SIGNAL_NORMAL) {
                        sendActiveOrDeactive("true", "", "", "normal",
                                "", "", "", status);
                        sendAlarmsRequest();
                    }
                }
                // This extra is checked for all four registered actions, not only the ble action;
                // with no paired device the address is "", which cancelBluetoothAlarm passes to
                // getGatt.
                if (intent.hasExtra("com.fentatra.ECallMobile.ble.cancel_bl_alarm")) {
                    // Cancel bluetooth alarm on the paired device
                    String address = getDeviceAddress();
                    cancelBluetoothAlarm(address);
                }
            }
        }
    };

    /**
     * Registered only after a successful binding; missing data and status extras default to "" and
     * -1.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra("com.fentatra.ECallMobile.EXTRA_ADDRESS");
            final String data = intent.hasExtra("com.fentatra.ECallMobile.EXTRA_DATA") ?
                    intent.getStringExtra("com.fentatra.ECallMobile.EXTRA_DATA") : "";
            final int status = intent.hasExtra("com.fentatra.ECallMobile.EXTRA_STATUS") ?
                    intent.getIntExtra("com.fentatra.ECallMobile.EXTRA_STATUS", -1) : -1;

            // A connect resets inputs 5, 6 and 8 with Activation false and Reset true,
            // acknowledges the device, then requests the alarm list four seconds later.
            if ("com.fentatra.ECallMobile.ACTION_GATT_CONNECTED".equals(action)) {
                // The tracked address is the first paired-connected device from the database, not
                // the intent's own address extra.
                currentBLEAddress = getDeviceAddress();

                // cancel bluetooth alarms
                sendActiveOrDeactive("false", "", "", "normal",
                        "", "", "", 5);
                sendActiveOrDeactive("false", "", "", "normal",
                        "", "", "", 6);
                sendActiveOrDeactive("false", "", "", "normal",
                        "", "", "", 8);

                // acknowledge the device to cancel its alarm
                cancelBluetoothAlarm(currentBLEAddress);

                // Get alarm list
                sendAlarmsRequest();

                LogUtils.LOGE(TAG, "ACTION_GATT_CONNECTED" + String.valueOf(status));
            } else if ("com.fentatra.ECallMobile.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Disconnects of devices other than the one tracked at the last connect raise no
                // alarm, but they still trigger the alarm-list request below.
                if (address.equalsIgnoreCase(currentBLEAddress)) {
                    // send lost link alarm
                    sendActiveOrDeactive("true", "", "", "normal",
                            "", "", "", 8);
                }

                // Status 133 is treated as battery level 0, which batteryStatusUpdate activates as
                // input 7 and reports to the UI; because that method also requests the alarm list,
                // this path schedules two requests.
                if (status == 133) {
                    // send battery alarm
                    batteryStatusUpdate(0);
                }

                // Get alarm list
                sendAlarmsRequest();

                LogUtils.LOGE(TAG, "ACTION_GATT_DISCONNECTED" + String.valueOf(status));
            } else if ("com.fentatra.ECallMobile.ACTION_RSSI_STATUS".equals(action)) {
                String signalData = intent.getStringExtra("com.fentatra.ECallMobile.EXTRA_DATA");
                // The RSSI arrives as a decimal string in EXTRA_DATA; unlike the battery branch
                // below, this parse has no NumberFormatException handler.
                signalStatusUpdate(Integer.parseInt(signalData));

                LogUtils.LOGE(TAG, "ACTION_RSSI_STATUS" + signalData + data +
                        String.valueOf(status));
            } else if ("com.fentatra.ECallMobile.ACTION_BATTERY_STATUS".equals(action)) {
                // Without a data extra the event is ignored; a non-numeric value is only logged,
                // so no alarm changes.
                if (intent.hasExtra("com.fentatra.ECallMobile.EXTRA_DATA")) {
                    try {
                        String batteryData = intent.getStringExtra("com.fentatra.ECallMobile.EXTRA_DATA");
                        batteryStatusUpdate(Integer.parseInt(batteryData));

                        LogUtils.LOGE(TAG, "ACTION_BATTERY_STATUS" + batteryData);
                    } catch (NumberFormatException e) {
                        LogUtils.LOGE(TAG, "ACTION_BATTERY_STATUS error");
                    }
                }
            } else {
                LogUtils.LOGE(TAG, "OTHERS" + data + String.valueOf(status));
            }
        }
    };

    @Override
    public void onCreate() {
        // The control receiver is registered before binding, so scan and stop requests are heard
        // as soon as the service exists; the GATT receiver waits for onServiceConnected.
        super.onCreate();
        LogUtils.LOGD(TAG, "BLEConnectionService onCreate");

        alreadyRequested.clear();
        dbHelper = DatabaseHelper.getInstance(this);
        dbHelper.updateConnectionStatus();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiverBLEConnection, makeBLEConnectionIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, receiverBLEConnection, makeBLEConnectionIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        startBluetoothLEService(true);
    }

    @Override
    public void onDestroy() {
        // Unbinding undoes the GATT receiver and stops BluetoothLeService. The control receiver
        // from onCreate is then unregistered without a check, and pending runs of the two-second
        // RSSI loop are removed.
        startBluetoothLEService(false);
        unregisterReceiver(receiverBLEConnection);
        if (handlerBLE != null) {
            handlerBLE.removeCallbacks(runnableBLE);
        }
        LogUtils.LOGD(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Only these four actions are matched; stop, scan, forget and cancel requests travel as extras
     * on them.
     */
    private static IntentFilter makeBLEConnectionIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentatra.ECallMobile.action.ble");
        intentFilter.addAction("com.fentatra.ECallMobile.action.app_in_background");
        intentFilter.addAction("com.fentatra.ECallMobile.action.app_in_foreground");
        intentFilter.addAction("com.fentatra.ECallMobile.ble_ui.active_alarm_ui");
        return intentFilter;
    }

    /**
     * Exactly the four actions that mGattUpdateReceiver branches on.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentatra.ECallMobile.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.fentatra.ECallMobile.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.fentatra.ECallMobile.ACTION_BATTERY_STATUS");
        intentFilter.addAction("com.fentatra.ECallMobile.ACTION_RSSI_STATUS");

        return intentFilter;
    }

    /**
     * true starts and binds BluetoothLeService; false tears the link down. Both directions first
     * ask the UI to refresh.
     */
    private void startBluetoothLEService(boolean bindBool) {
        sendUpdateUI();

        if (bindBool) { // Bind
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            // Starting as well as binding keeps BluetoothLeService running after an unbind, which
            // is why the unbind path calls stopSelf on it.
            startService(gattServiceIntent);
            bindService(gattServiceIntent, mBluetoothLEServiceConnection, Context.BIND_AUTO_CREATE);
        } else { // Unbind
            // unBindService acts only if a binding had succeeded; the cleanup after it runs
            // regardless.
            unBindService();

            //Clear Ble status
            Utils.cancelNotify(this, 12009);
            dbHelper.updateConnectionStatus();
            // Clearing here lets every stored device be connected again after the next bind.
            alreadyRequested.clear();
            if (bluetoothLeService != null) {
                bluetoothLeService.disConnectAllDevice();
                bluetoothLeService.stopSelf();
            }

            // ReconnectService, started by onServiceConnected, is stopped here if it is running.
            if (Utils.isServiceRunning(this, ReconnectService.class.getName())) {
                Intent disconnectIntent = new Intent(this, ReconnectService.class);
                stopService(disconnectIntent);
            }
        }
    }

    /**
     * isAvailable is true only after mGattUpdateReceiver was registered, so unregisterReceiver,
     * which throws for an unregistered receiver, runs at most once per binding.
     */
    void unBindService() {
        if (isAvailable) {
            if (mBluetoothLEServiceConnection != null) {
                unbindService(mBluetoothLEServiceConnection);
            }
            unregisterReceiver(mGattUpdateReceiver);

            isAvailable = false;
        }
    }

    /**
     * Sends CANCEL_ACK only when BluetoothLeService holds a GATT handle for the address; an
     * address with no open GATT causes no write.
     */
    private void cancelBluetoothAlarm(String address) {
        BluetoothGatt gatt = bluetoothLeService.getGatt(address);
        if (gatt != null) {
            bluetoothLeService.ackDevice(gatt, GattConstant.CANCEL_ACK);
        }
    }

    /**
     * The update_battery_Status flag asks the app's UI to refresh; setPackage keeps the broadcast
     * inside this app.
     */
    private void sendUpdateUI() {
        Intent updateUIIntent = new Intent("com.fentatra.ECallMobile.action.ble_ui");
        updateUIIntent.setPackage(getPackageName());
        updateUIIntent.putExtra("com.fentatra.ECallMobile.ble_ui.update_battery_Status", true);
        sendBroadcast(updateUIIntent);
    }

    /**
     * Returns the address of the first paired-connected device when the paired count is above
     * zero, else ""; runnableBLE treats "" as no device.
     */
    private String getDeviceAddress() {
        String address = "";
        if (dbHelper.getPairedDeviceCount() > 0) {
            List<HashMap<String, String>> connDiveList = dbHelper.getPairedConnectedDeviceList();
            HashMap<String, String> map = connDiveList.get(0);
            address = map.get(VALRTApplication.DEVICE_ADDRESS);
        }
        return address;
    }

    /**
     * The threshold is inclusive: level 10 activates input 7 and sends the level to the UI, while
     * 11 resets input 7. In both cases the alarm list is requested four seconds later.
     */
    private void batteryStatusUpdate(int batteryLevel) {
        if (batteryLevel <= 10) { // battery is low
            sendActiveOrDeactive("true", "", "", "normal",
                    "", "", "", 7);

            Intent updateUIIntent = new Intent("com.fentatra.ECallMobile.action.ble_ui");
            updateUIIntent.setPackage(getPackageName());
            updateUIIntent.putExtra("com.fentatra.ECallMobile.ble_ui.battery_status", String.valueOf(batteryLevel));
            sendBroadcast(updateUIIntent);
        } else { // battery status is good
            sendActiveOrDeactive("false", "", "", "normal",
                    "", "", "", 7);
        }

        // Get alarm list
        sendAlarmsRequest();
    }

    /**
     * Only two RSSI bands raise input 8: from -81 to -87 (for example -85) and below -100 (for
     * example -105). Values from -88 to -100, and any at or above -80, change nothing, and no band
     * resets the input.
     */
    private void signalStatusUpdate(int rssi) {
        int SIGNAL_GOOD = -63;
        int SIGNAL_MED = -72;
        int SIGNAL_LOW = -80;
        int SIGNAL_ALERT = -87;
        int SIGNAL_OFF = -100;

        // rssi < SIGNAL_LOW already implies the two outer tests, so only that test and the two
        // inner ones decide the outcome.
        if (rssi < SIGNAL_GOOD) {
            if (rssi < SIGNAL_MED) {
                if (rssi < SIGNAL_LOW) {
                    if (rssi >= SIGNAL_ALERT) {
                        sendActiveOrDeactive("true", "", "", "normal",
                                "", "", "", 8);
                        // Get alarm list
                        sendAlarmsRequest();
                    } else if (rssi < SIGNAL_OFF) {
                        sendActiveOrDeactive("true", "", "", "normal",
                                "", "", "", 8);
                        // Get alarm list
                        sendAlarmsRequest();
                    }
                }
            }
        }
    }

    // Builds an alarm activation/reset message and broadcasts it to the data service
    private void sendActiveOrDeactive(String activation, String ActiveInputNames, String protocolText,
                                      String alarmType, String inputId, String callBackEnabled,
                                      String deviceUser, Integer DeviceInputNo) {
        // Every text field becomes Windows-1252 bytes in Base64.DEFAULT, trimmed to drop the
        // trailing newline that encoding adds. The phone number is encoded in its own try, so a
        // failure there only leaves CallBackNo empty.
        try {
            TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber = Utils.getPhoneNumber(tMgr, this, "HomeBluetoothActivity>>",
                    "sendActiveOrDeactive>>");

            // ObjectID names the message type; DeviceCode is "ECD:" plus the stored current user
            // id, or just "ECD:" when none is stored.
            String ObjectIDBase64 = Base64.encodeToString("ProcWirelessMsg".getBytes("windows-1252"), Base64.DEFAULT);
            String DeviceCodeBase64 = Base64.encodeToString(
                    ("ECD:" + Pref.getStringValue(this, Config.PREF_CURRENT_USER_ID, "")).getBytes("windows-1252"),
                    Base64.DEFAULT);
            String ActiveInputNamesBase64 = Base64.encodeToString(ActiveInputNames.getBytes("windows-1252"), Base64.DEFAULT);
            String ProtocolTextBase64 = Base64.encodeToString(protocolText.getBytes("windows-1252"), Base64.DEFAULT);
            String CallBackNoBase64 = "";
            try {
                CallBackNoBase64 = Base64.encodeToString(mPhoneNumber.getBytes("windows-1252"), Base64.DEFAULT);
            } catch (Exception e) {
                // left blank
            }

            // json construct
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ObjectID", ObjectIDBase64.trim());
            jsonObject.put("DeviceCode", DeviceCodeBase64.trim());
            // Sent as a string; for example, input 8 becomes "8".
            jsonObject.put("DeviceInputNo", DeviceInputNo.toString());
            // A message carrying the learn-device text always activates and carries the default
            // learn alarm types instead of the given names.
            if (ActiveInputNames.equals(getResources().getString(R.string.learn_device_text))) {
                jsonObject.put("ActiveInputNames", Base64.encodeToString(
                        getResources().getString(R.string.default_learn_alarm_types).getBytes("windows-1252"),
                        Base64.DEFAULT).trim());
                jsonObject.put("Activation", true);
                jsonObject.put("Reset", false);
                jsonObject.put("Reset", false);
            } else {
                jsonObject.put("ActiveInputNames", ActiveInputNamesBase64.trim());
                // on alarm
                if (alarmType.equals("normal")) {
                    if (activation.equals("true")) {
                        jsonObject.put("Activation", true);
                        jsonObject.put("Reset", false);
                    }
                    // on reset alarm
                    if (activation.equals("false")) {
                        jsonObject.put("Activation", false);
                        jsonObject.put("Reset", true);
                    }
                }
            }

            // A "button" type forces Activation true and Reset false after either branch above;
            // any type other than "normal" or "button" gets neither key unless this is a learn
            // message.
            if (alarmType.equals("button")) {
                jsonObject.put("Activation", true);
                jsonObject.put("Reset", false);
            }
            jsonObject.put("LocationGroupText", "");
            jsonObject.put("ProtocolText", ProtocolTextBase64.trim());
            jsonObject.put("CallBackNo", CallBackNoBase64.trim());

            // The trailing NUL character ends the message for the data service; every message this
            // class sends ends with one.
            sendMessageToService(jsonObject.toString() + "\0");

            // send learn device reset command
            if (ActiveInputNames.equals(getResources().getString(R.string.learn_device_text))) {
                // The same object is reused for the follow-up reset, so ObjectID, DeviceCode,
                // DeviceInputNo and CallBackNo match the activation just sent.
                jsonObject.put("Activation", false);
                jsonObject.put("Reset", true);
                jsonObject.put("ActiveInputNames", Base64.encodeToString("ALL_INPUTS".getBytes("windows-1252"), Base64.DEFAULT));
                sendMessageToService(jsonObject.toString() + "\0");
            }

            // For example, activation "true" on input 8 sends activated "false" and inputNumber 7.
            if (!ActiveInputNames.equals(getResources().getString(R.string.learn_device_text))) {
                // update UI; "activated" is the state before the change and inputNumber the 0-based
                // input, as the receiver reads them (and AlarmButtonActivity and TimerService send them)
                sendUpdateToService("alarmActive", "inputName", ActiveInputNames, "type", alarmType,
                        "activated", activation.equals("true") ? "false" : "true", "text", protocolText, "inputID", inputId,
                        "inputNumber", DeviceInputNo - 1);
            }
        } catch (JSONException e) {
            // Each failure only prints a stack trace; the caller is never told whether anything
            // was sent.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the message without a functionName extra, unlike the two-argument form that the
     * alarm-list request uses.
     */
    private void sendMessageToService(String inputJson) {
        // Broadcast the message to the data service
        Intent intent = new Intent("my-data-service");
        intent.setPackage(getPackageName());
        intent.putExtra("message", inputJson);
        sendBroadcast(intent);
    }

    /**
     * Adds the functionName extra so the receiver gets the requesting function's name along with
     * the message.
     */
    private void sendMessageToService(String inputJson, String fromNamae) {
        Intent intent = new Intent("my-data-service");
        intent.setPackage(getPackageName());
        intent.putExtra("message", inputJson);
        intent.putExtra("functionName", fromNamae);
        sendBroadcast(intent);
    }

    /**
     * Each extra key is passed next to its value, so every name/value pair must stay together;
     * only the from key is fixed.
     */
    private void sendUpdateToService(String from, String inputName, String inputValue,
                                     String type, String typeValue, String activation,
                                     String activationValue, String text, String textValue,
                                     String inputId, String inputIdValue, String inputNumber, Integer inputNumberValue) {
        // Broadcast the alarm update to the update service
        Intent intent = new Intent("my-update-service");
        intent.setPackage(getPackageName());
        intent.putExtra("from", from);
        intent.putExtra(inputName, inputValue);
        intent.putExtra(type, typeValue);
        intent.putExtra(activation, activationValue);
        intent.putExtra(text, textValue);
        intent.putExtra(inputId, inputIdValue);
        intent.putExtra(inputNumber, inputNumberValue);
        sendBroadcast(intent);
    }

    /**
     * Reports an unknown device to the app's UI with its signal strength and its raw advertisement
     * bytes.
     */
    private void sendScannedDeviceUI(String address, int rssi, byte[] scanRecord) {
        Intent intent = new Intent("com.fentatra.ECallMobile.action.ble_ui");
        intent.setPackage(getPackageName());
        intent.putExtra("com.fentatra.ECallMobile.ble_ui.scanned_device", address);
        intent.putExtra("RSSI", rssi);
        intent.putExtra("ScanRecord", scanRecord);
        sendBroadcast(intent);
    }

    /**
     * Legacy callback form with the same filtering as mLeScanCallback: known addresses are
     * connected and unknown ones reported.
     */
    private BluetoothAdapter.LeScanCallback mBLEScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // On Android 12 and later, device.getName() needs BLUETOOTH_CONNECT, so results are
            // dropped without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (Utils.isVSNDevice(device.getName(), device.getAddress())) {
                if (!dbHelper.getAllDeviceAddress().contains(device.getAddress())) {
                    sendScannedDeviceUI(device.getAddress(), rssi, scanRecord);
                } else {
                    connectDevice(device.getAddress());
                }
            }
        }
    };

    /**
     * With no bound service, no connect is tried; instead a single ten-second timer clears
     * alreadyRequested. Otherwise each address is connected only once until alreadyRequested is
     * cleared.
     */
    private void connectDevice(String address) {
        VALRTApplication.isForgetMeClicked = false;

        if (bluetoothLeService == null) {
            if (timerDelayConnect== null) {
                timerDelayConnect = new Timer();
                timerDelayConnect.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        alreadyRequested.clear();

                        // The timer reference is dropped after its one run, so the next call made
                        // before binding can schedule a fresh timer.
                        timerDelayConnect.purge();
                        timerDelayConnect = null;
                    }
                }, 10000);
            }
        } else {
            if (!alreadyRequested.contains(address)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                bluetoothLeService.connect(address);
                // Recorded after the call, so repeated scan results for the same address do not
                // start a second connect.
                alreadyRequested.add(address);
            }
        }
    }

    private boolean checkBluetooth(BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Each early return leaves isScanning unchanged, so a later call can try again. runnableBLE is
     * started before the adapter and scan checks, so polling can begin even when the scan itself
     * does not start.
     */
    private void startScan() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int bluetoothConnectPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
                if (bluetoothConnectPermission == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }

            if (VALRTApplication.isScanActivityRunning && handlerBLE != null) {
                // Calling run directly reads RSSI once now and posts the next run two seconds
                // later, which starts the polling loop.
                runnableBLE.run();
            }

            //Check for Bluetooth
            if (bluetoothAdapter == null || isScanning) {
                return;
            }

            // check reconnect service is running then stop
            if (Utils.isServiceRunning(getApplicationContext(),
                    ReconnectService.class.getName())) {
                // ReconnectService is stopped while scanning, because the scan callback connects
                // known devices itself.
                Intent stopIntent = new Intent(getApplicationContext(), ReconnectService.class);
                stopService(stopIntent);
            }
            // Clearing lets every stored device found by this scan be connected again.
            alreadyRequested.clear();

            int accessFineLocationCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            int accessCoarseLocationCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);

            if (checkBluetooth(bluetoothAdapter)) {
                // Either location permission is enough. In the next test && binds tighter than ||,
                // so it passes with BLUETOOTH_CONNECT and BLUETOOTH_SCAN, or with BLUETOOTH and
                // BLUETOOTH_ADMIN.
                if (accessFineLocationCheck != PackageManager.PERMISSION_GRANTED
                        && accessCoarseLocationCheck != PackageManager.PERMISSION_GRANTED) {
                    LogUtils.LOGE(TAG, getString(R.string.bt_no_permission));
                } else if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this,
                        Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {

                    // A filter built with no criteria matches every device; selection happens in
                    // the callback through Utils.isVSNDevice.
                    ScanFilter scanFilter = new ScanFilter.Builder().build();
                    List<ScanFilter> scanFilters = Arrays.asList(scanFilter);

                    //scan settings.
                    ScanSettings scanSettings = new ScanSettings
                            .Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
                    //Start scanning.
                    bluetoothAdapter.getBluetoothLeScanner().startScan(
                            scanFilters, scanSettings, mLeScanCallback);
                    isScanning = true;
                } else {
                    LogUtils.LOGE(TAG, getString(R.string.bt_no_permission));
                }
            } else {
                LogUtils.LOGE(TAG, "phone's bluetooth turned-off/disabled");
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.toString());
        }
    }

    /**
     * isScanning is cleared before the permission and adapter checks, so later startScan calls
     * proceed whether or not this call reached the scanner.
     */
    private void stopScan() {
        try {
            if (bluetoothAdapter == null) {
                return;
            }

            isScanning = false;
            // RSSI polling keeps running while the scan activity is open.
            if (!VALRTApplication.isScanActivityRunning && handlerBLE != null) {
                handlerBLE.removeCallbacks(runnableBLE);
            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {

                // The scanner is only addressed while Bluetooth is enabled.
                if (checkBluetooth(bluetoothAdapter)) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
                }
            } else {
                LogUtils.LOGE(TAG, "StopScan: no bluetooth connect permission");
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.toString());
        }
    }

    /**
     * While the scan activity is open, reads the first paired device's RSSI and refreshes the UI,
     * then reschedules itself every two seconds. It keeps rescheduling even when nothing is read
     * or an exception is caught.
     */
    final Runnable runnableBLE = new Runnable() {
        @Override
        public void run() {
            try {
                if (VALRTApplication.isScanActivityRunning && bluetoothLeService != null) {
                    String address = getDeviceAddress();
                    if (!address.equals("")) {
                        BluetoothGatt gatt = bluetoothLeService.getGatt(address);
                        if (gatt != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                    ContextCompat.checkSelfPermission(getApplicationContext(),
                                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                // Returning here skips the postDelayed below, so the loop ends
                                // until startScan runs it again.
                                return;
                            }
                            gatt.readRemoteRssi();
                        }
                        sendUpdateUI();
                    }
                }
            } catch (Exception e) {
                LogUtils.LOGI(TAG, e.getMessage());
            }
            handlerBLE.postDelayed(runnableBLE, 2000); //2 second delay
        }
    };

    /**
     * Each call makes its own Timer and sends the request four seconds later from that timer's
     * thread; calls are not merged, so two quick calls send two requests.
     */
    private void sendAlarmsRequest() {

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    String ObjectIDBase64 = Base64.encodeToString("FuncReqVirtualCallPointList".getBytes("windows-1252"), Base64.DEFAULT);
                    String DeviceCodeBase64 = Base64.encodeToString(
                            ("ECD:" + Pref.getStringValue(BLEConnectionService.this,
                                    Config.PREF_CURRENT_USER_ID, ""))
                                    .getBytes("windows-1252"), Base64.DEFAULT);

                    // json construct
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ObjectID", ObjectIDBase64.trim());
                    jsonObject.put("DeviceCode", DeviceCodeBase64.trim());

                    // The functionName extra repeats the name carried in ObjectID.
                    sendMessageToService(jsonObject.toString() + "\0", "FuncReqVirtualCallPointList");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, 4000);

    }

    /**
     * Without a report delay in ScanSettings, results arrive one at a time through onScanResult
     * rather than through onBatchScanResults.
     */
    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            BluetoothDevice device = result.getDevice();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Utils.isVSNDevice decides from the name and address which devices count; all other
            // devices are ignored.
            if (Utils.isVSNDevice(device.getName(), device.getAddress())) {
                if (!dbHelper.getAllDeviceAddress().contains(device.getAddress())) {
                    // new device: report it to the UI
                    sendScannedDeviceUI(device.getAddress(), result.getRssi(),
                            result.getScanRecord().getBytes());
                } else {
                    // already paired: connect on the fly
                    connectDevice(device.getAddress());
                }
            }
            super.onScanResult(callbackType, result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        // Failures are passed to the superclass only; isScanning keeps the value startScan set
        // until stopScan clears it.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

}
