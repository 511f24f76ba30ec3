/*
 * Keeps trying to connect the first paired panic button through BluetoothLeService for as long as
 * shouldRun holds. onStartCommand starts BLEConnectionService if it is not running and binds
 * BluetoothLeService once. When the binding delivers a service that initialises, reconnectRunnable
 * runs at once and then reposts itself on the main-thread handler every RECONNECT_INTERVAL. Each
 * run checks shouldRun again and stops the service when it fails. onDestroy removes the pending
 * run and unbinds, so no callback outlives the service.
 */
package com.fentatra.ECallMobile.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fentatra.ECallMobile.VALRTApplication;
import com.fentatra.ECallMobile.databases.DatabaseHelper;
import com.fentatra.ECallMobile.utils.LogUtils;
import com.fentatra.ECallMobile.utils.Utils;

import java.util.HashMap;

/**
 * Reconnects the paired panic button while no scan runs (BLEConnectionService stops this service
 * when it starts a scan). It makes sure BLEConnectionService runs, so that the device's events
 * become alarms, binds BluetoothLeService and asks it to connect the paired device, again every
 * RECONNECT_INTERVAL while the device is not connected. It stops itself when the panic button is
 * switched off in the app or nothing is paired.
 */
public class ReconnectService extends Service {

    private final static String TAG = LogUtils.makeLogTag(ReconnectService.class);

    /**
     * Milliseconds between attempts: 10000 gives one connect call every ten seconds while the
     * device's stored status is not connected.
     */
    private static final long RECONNECT_INTERVAL = 10000;

    /**
     * Bound to the main looper, so reconnect runs and the ServiceConnection callbacks all run on
     * the main thread and read the same fields in turn.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeService bluetoothLeService;
    /**
     * True from a successful bindService until onDestroy unbinds; it keeps repeated onStartCommand
     * calls from binding a second time.
     */
    private boolean isBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A service that fails to initialise is dropped, and no reconnect loop is started from
            // this connection.
            if (!bluetoothLeService.initialize()) {
                bluetoothLeService = null;
                return;
            }
            // Removes any pending run before starting one, so a rebinding does not leave two loops
            // each reposting itself.
            handler.removeCallbacks(reconnectRunnable);
            reconnectRunnable.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so the loop keeps posting but skips connect until the binding comes back.
            bluetoothLeService = null;
        }
    };

    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!shouldRun()) {
                stopSelf();
                return;
            }
            // shouldRun has just confirmed a paired count above zero, so index 0 exists; only the
            // first paired device is ever reconnected.
            HashMap<String, String> device =
                    DatabaseHelper.getInstance(ReconnectService.this).getPairedDeviceList().get(0);
            // A missing status (null) fails equalsIgnoreCase, so a device with no stored status
            // counts as not connected and gets a connect call.
            if (bluetoothLeService != null && !VALRTApplication.CONNECTED.equalsIgnoreCase(
                    device.get(VALRTApplication.DEVICE_STATUS))) {
                LogUtils.LOGD(TAG, "reconnect " + device.get(VALRTApplication.DEVICE_ADDRESS));
                bluetoothLeService.connect(device.get(VALRTApplication.DEVICE_ADDRESS));
            }
            // Reposts after both a connect attempt and a skip; the loop ends only through
            // stopSelf, whose onDestroy removes the callback.
            handler.postDelayed(this, RECONNECT_INTERVAL);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound: binding clients get no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!shouldRun()) {
            stopSelf();
            // START_NOT_STICKY: after the system kills the service it is not recreated until
            // something starts it again.
            return START_NOT_STICKY;
        }
        if (!Utils.isServiceRunning(this, BLEConnectionService.class.getName())) {
            startService(new Intent(this, BLEConnectionService.class));
        }
        if (!isBound) {
            // The result is kept, so a failed bind is tried again on the next onStartCommand.
            isBound = bindService(new Intent(this, BluetoothLeService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the loop before unbinding, so a posted run cannot reach a service that is being
        // released.
        handler.removeCallbacks(reconnectRunnable);
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
        bluetoothLeService = null;
        super.onDestroy();
    }

    /**
     * False when the panic button is switched off in the app or nothing is paired.
     */
    private boolean shouldRun() {
        return !VALRTApplication.getPrefBoolean(this, VALRTApplication.VALRT_SWITCH_OFF)
                && DatabaseHelper.getInstance(this).getPairedDeviceCount() > 0;
    }
}
