/*
 * Sets up process-wide state when the app starts and ties it to the app's lifecycle. onCreate
 * resets the timer tile and subscribes this object to the process lifecycle. From then on,
 * onStart, onResume and onPause write the background flag through Pref and broadcast an
 * in-foreground or in-background action to this package. onCreate also registers a receiver that
 * switches Bluetooth location through a BackgroundBTScanner and resets the timer tile. Activity
 * callbacks count live activities: the receiver is dropped when the count reaches zero and
 * registered again on the next activity creation, with receiverRegistered tracking which state it
 * is in.
 */
package com.fentatra.ECallMobile.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.fentatra.ECallMobile.services.BackgroundBTScanner;

public class MyApplication extends Application implements DefaultLifecycleObserver {
    private static final String TAG = LogUtils.makeLogTag(MyApplication.class);

    public static final String NOTIFICATION_LONE_WORKER = "lone_worker_notification";
    public static boolean isServiceOngoing = false;

    private BackgroundBTScanner mBackgroundBluetoothScanner = null;
    private AppLifecycleListener appLifecycleListener;
    /**
     * Activities created and not yet destroyed; when onActivityDestroyed brings it to zero, the
     * receiver is unregistered.
     */
    private int activityCount = 0;
    /**
     * Mirrors whether receiverBTConnection is registered, so onActivityCreated registers it only
     * after it was unregistered.
     */
    private boolean receiverRegistered = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every process starts with the timer tile off, the same call the stop_timer_tile
        // broadcast makes.
        Utils.setTimerTileState(getApplicationContext(),false);
        // The observer follows the whole process moving between foreground and background, not any
        // single activity, and drives onStart, onResume and onPause below.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Created before the receiver is registered, because onReceive calls it without a null
        // check.
        mBackgroundBluetoothScanner = new BackgroundBTScanner(this);
        // The flagged overload and RECEIVER_NOT_EXPORTED exist from API 33. Not exporting means
        // only this app's own broadcasts reach the receiver. Older releases take it through
        // ContextCompat.
        if (Build.VERSION.SDK_INT > 32) {
            registerReceiver(receiverBTConnection, makeBTConnectionIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, receiverBTConnection, makeBTConnectionIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // Set before the activity callbacks are installed, so the first onActivityCreated does not
        // register the receiver a second time.
        receiverRegistered = true;
        Log.i(TAG,"ProcessLifecycleOwner receiverBTConnection register");
        checkMainActivityState();
    }

    private void checkMainActivityState(){
        // Only creation and destruction matter here; the other callbacks are left empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState){
                // Counts activities that have been created but not yet destroyed. The first one
                // after the last was destroyed registers the receiver again.
                activityCount++;
                if (!receiverRegistered) {
                    ContextCompat.registerReceiver(MyApplication.this, receiverBTConnection, makeBTConnectionIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
                    receiverRegistered = true;
                }
                Log.i(TAG,"ProcessLifecycleOwner onActivityCreated ");
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.i(TAG,"ProcessLifecycleOwner onActivityDestroyed "+activity.getLocalClassName());
                activityCount--;
                // When the last activity is destroyed, the receiver is unregistered until an
                // activity is created again. unregisterReceiver throws if the receiver is no
                // longer registered, and the catch absorbs that.
                if (activityCount == 0) {
                    try {
                        Log.i(TAG, "ProcessLifecycleOwner receiverBTConnection unregister");
                        // Cleared before the unregister call, so even if unregisterReceiver
                        // throws, the next onActivityCreated still registers the receiver.
                        receiverRegistered = false;
                        unregisterReceiver(receiverBTConnection);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Handles the two actions from makeBTConnectionIntentFilter. An intent carrying both the
     * bt_location_on and bt_location_off extras enables Bluetooth location and then disables it,
     * in that order.
     */
    private final BroadcastReceiver receiverBTConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                if (intent.getAction().equals("com.fentatra.ECallMobile.action.bt_location")) {
                    if (intent.hasExtra("com.fentatra.ECallMobile.action.bt_location_on")) {
                        String title = intent.getStringExtra("com.fentatra.ECallMobile.action.bt_location_notification_title");
                        String content = intent.getStringExtra("com.fentatra.ECallMobile.action.bt_location_notification_content");
                        // The default of 1 applies only when the extra exists but is not stored as
                        // an int, since hasExtra was checked first.
                        mBackgroundBluetoothScanner.enableBluetoothLocation(true, getPackageName(), intent.getIntExtra("com.fentatra.ECallMobile.action.bt_location_on", 1), title, content);
                    }
                    if (intent.hasExtra("com.fentatra.ECallMobile.action.bt_location_off")) {
                        mBackgroundBluetoothScanner.enableBluetoothLocation(false, getPackageName(), intent.getIntExtra("com.fentatra.ECallMobile.action.bt_location_off", 1),"","");
                    }
                }
                if (intent.getAction().equals("com.fentatra.ECallMobile.action.stop_timer_tile")) {
                    Utils.setTimerTileState(getApplicationContext(),false);
                }
            }
        }
    };

    /**
     * Builds a new filter for each registration, listing the same two actions that onReceive
     * compares against.
     */
    private static IntentFilter makeBTConnectionIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentatra.ECallMobile.action.bt_location");
        intentFilter.addAction("com.fentatra.ECallMobile.action.stop_timer_tile");
        return intentFilter;
    }

    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "ProcessLifecycleOwner Application onTerminate");
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // The flag is written before the listener and the broadcast run, so either can read the
        // current state from Pref.
        Pref.setBooleanValue(getApplicationContext(), Config.PREF_IS_APP_IN_BACKGROUND, false);
        Log.d(TAG, "ProcessLifecycleOwner start");
        if(appLifecycleListener != null)
            appLifecycleListener.onLifeCycleStart();
        Intent intentForeGroundService = new Intent("com.fentatra.ECallMobile.action.app_in_foreground");
        // setPackage limits delivery to receivers inside this app's own package.
        intentForeGroundService.setPackage(getPackageName());
        sendBroadcast(intentForeGroundService);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // Repeats onStart's flag and broadcast, so app_in_foreground is sent both when the process
        // starts and each time it resumes.
        Pref.setBooleanValue(this, Config.PREF_IS_APP_IN_BACKGROUND, false);
        Log.d(TAG, "ProcessLifecycleOwner resume");
        if(appLifecycleListener != null)
            appLifecycleListener.onLifeCycleResume();
        Intent intentForeGroundService = new Intent("com.fentatra.ECallMobile.action.app_in_foreground");
        intentForeGroundService.setPackage(getPackageName());
        sendBroadcast(intentForeGroundService);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // No other method here sets the flag to true, and there is no onStop override, so the app
        // counts as in the background as soon as the process leaves the resumed state.
        Pref.setBooleanValue(this, Config.PREF_IS_APP_IN_BACKGROUND, true);
        Log.d(TAG, "ProcessLifecycleOwner pause");
        if(appLifecycleListener != null)
            appLifecycleListener.onLifeCyclePause();
        Intent intentForeGroundService = new Intent("com.fentatra.ECallMobile.action.app_in_background");
        intentForeGroundService.setPackage(getPackageName());
        sendBroadcast(intentForeGroundService);
    }

    /**
     * Holds one listener; each call replaces the previous one, and null stops the callbacks
     * because every call site checks for null.
     */
    public void setAppLifecycleListener(AppLifecycleListener listener) {
        appLifecycleListener = listener;
    }

    /**
     * Called on process start, resume and pause, after the background flag is written and before
     * the matching broadcast is sent.
     */
    public interface AppLifecycleListener {
        void onLifeCycleStart();
        void onLifeCycleResume();
        void onLifeCyclePause();
    }
}
