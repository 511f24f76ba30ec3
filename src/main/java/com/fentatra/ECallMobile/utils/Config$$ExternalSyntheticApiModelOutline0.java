/*
 * Static one-line wrappers, each taking its target object or constructor arguments as parameters
 * and forwarding to a single Android API call. They create a NotificationChannel or
 * KeyGenParameterSpec.Builder, start a foreground service, register receivers with flags, look up
 * system services and reach several TimerTileService accessors. The wrappers hold no state, and
 * each non-void one returns exactly what the wrapped call returns, so exceptions and API-level
 * requirements are those of the platform method. Overloads share the name m and differ only by
 * parameter types. Where TimerTileService needs several one-argument wrappers with the same
 * parameter list, the suffixes _2, _3 and _4 keep them apart.
 */
package com.fentatra.ECallMobile.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.security.keystore.KeyGenParameterSpec;
import android.service.quicksettings.Tile;

import com.fentatra.ECallMobile.AlarmButtonActivity;
import com.fentatra.ECallMobile.BluetoothActivity;
import com.fentatra.ECallMobile.HomeAlarmsActivity;
import com.fentatra.ECallMobile.HomeBluetoothActivity;
import com.fentatra.ECallMobile.LoginActivity;
import com.fentatra.ECallMobile.LoginMethodActivity;
import com.fentatra.ECallMobile.LoneWorkerActivity;
import com.fentatra.ECallMobile.LoneWorkerPanicActivity;
import com.fentatra.ECallMobile.MessageActivity;
import com.fentatra.ECallMobile.SettingsActivity;
import com.fentatra.ECallMobile.services.BLEConnectionService;
import com.fentatra.ECallMobile.services.TCPConnectionService;
import com.fentatra.ECallMobile.services.TimerService;
import com.fentatra.ECallMobile.services.TimerTileService;

public final /* synthetic */ class Config$$ExternalSyntheticApiModelOutline0 {
    /**
     * Passes id, visible name and importance straight to NotificationChannel, a class that exists
     * only from API 26.
     */
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * Returns the ComponentName of the started service; startForegroundService exists from API 26,
     * and the started service is then expected to call startForeground promptly.
     */
    public static /* synthetic */ ComponentName m(HomeAlarmsActivity homeAlarmsActivity, Intent intent) {
        return homeAlarmsActivity.startForegroundService(intent);
    }

    /**
     * Forwards to getApplicationContext on the given tile service.
     */
    public static /* synthetic */ Context m(TimerTileService timerTileService) {
        return timerTileService.getApplicationContext();
    }

    /**
     * The int is the flags argument of the registerReceiver overload added in API 26; the return
     * value is any matching sticky intent or null. The same pattern repeats for each activity and
     * service below.
     */
    public static /* synthetic */ Intent m(AlarmButtonActivity alarmButtonActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return alarmButtonActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(BluetoothActivity bluetoothActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return bluetoothActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(HomeAlarmsActivity homeAlarmsActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return homeAlarmsActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(HomeBluetoothActivity homeBluetoothActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return homeBluetoothActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(LoginActivity loginActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return loginActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(LoginMethodActivity loginMethodActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return loginMethodActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(LoneWorkerActivity loneWorkerActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return loneWorkerActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(LoneWorkerPanicActivity loneWorkerPanicActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return loneWorkerPanicActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(MessageActivity messageActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return messageActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(SettingsActivity settingsActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return settingsActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(BLEConnectionService bLEConnectionService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return bLEConnectionService.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(TCPConnectionService tCPConnectionService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return tCPConnectionService.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(TimerService timerService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return timerService.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * MyApplication has no import, so it resolves from this same utils package.
     */
    public static /* synthetic */ Intent m(MyApplication myApplication, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return myApplication.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * The _2 suffix separates it from the Context-returning m(TimerTileService), which has the
     * same parameter list.
     */
    public static /* synthetic */ Resources m_2(TimerTileService timerTileService) {
        return timerTileService.getResources();
    }

    /**
     * Alias and purpose bit mask pass through unchanged; Config builds its AES key spec with this
     * same constructor, which needs API 23.
     */
    public static /* synthetic */ KeyGenParameterSpec.Builder m(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    /**
     * Returns the tile from getQsTile; _3 avoids a clash with the other single-TimerTileService
     * wrappers.
     */
    public static /* synthetic */ Tile m_3(TimerTileService timerTileService) {
        return timerTileService.getQsTile();
    }

    /**
     * Uses the Class-typed getSystemService overload, which finds the service by type and exists
     * from API 23.
     */
    public static /* synthetic */ Object m(AlarmButtonActivity alarmButtonActivity, Class cls) {
        return alarmButtonActivity.getSystemService(cls);
    }

    public static /* synthetic */ Object m(HomeAlarmsActivity homeAlarmsActivity, Class cls) {
        return homeAlarmsActivity.getSystemService(cls);
    }

    public static /* synthetic */ Object m(HomeBluetoothActivity homeBluetoothActivity, Class cls) {
        return homeBluetoothActivity.getSystemService(cls);
    }

    /**
     * String-named lookup, as TimerTileService does with Context.ACTIVITY_SERVICE; the caller must
     * cast the Object result.
     */
    public static /* synthetic */ Object m(TimerTileService timerTileService, String str) {
        return timerTileService.getSystemService(str);
    }

    /**
     * The package name from this wrapper is what setPackage uses to limit broadcasts to this app.
     */
    public static /* synthetic */ String m_4(TimerTileService timerTileService) {
        return timerTileService.getPackageName();
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(TCPConnectionService tCPConnectionService, int i, Notification notification, int i2) {
        // Three-argument startForeground, whose last int is a foreground service type bit mask;
        // available from API 29.
        tCPConnectionService.startForeground(i, notification, i2);
    }

    public static /* synthetic */ void m(TimerTileService timerTileService, Intent intent) {
        // Sent from the tile service's context; any package restriction must already be set on the
        // intent.
        timerTileService.sendBroadcast(intent);
    }

    public static /* synthetic */ void m$1() {
    }
}
