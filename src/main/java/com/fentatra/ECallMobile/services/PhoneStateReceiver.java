/*
 * Listens for call state changes on API S and later and rebroadcasts them inside the app. On the
 * first onReceive with READ_PHONE_STATE granted, it registers a TelephonyCallback. Its listener
 * sends each new state as an int "state" extra on a broadcast limited to this package, using the
 * context captured in onReceive.
 */
package com.fentatra.ECallMobile.services;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class PhoneStateReceiver extends BroadcastReceiver {
    private static final String TAG = "PhoneStateReceiver";
    /**
     * Set in onReceive before registration. The callback reads it to send broadcasts, so it must
     * be non-null before any state change arrives.
     */
    private Context mContext;
    private final CustomTelephonyCallback customTelCallBack = new CustomTelephonyCallback(new CallBack() {
        @Override
        public void callStateChanged(int state) {
            Log.d(TAG, "callStateChanged:" + state);

            Intent intent = new Intent("com.fentatra.ECallMobile.action.update_phone_state");
            // setPackage keeps the call state within this app.
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("state", state);
            mContext.sendBroadcast(intent);
        }
    });
    /**
     * Per-instance guard against registering twice. It stays false when the permission is missing,
     * so a later onReceive retries.
     */
    private Boolean callStateListenerRegistered = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "OnReceive");
        // TelephonyCallback needs API S; below that the receiver only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mContext = context;
            //Register Listener
            registerCustomTelephonyCallback(context);

        }
    }

    public void registerCustomTelephonyCallback(Context context) {
        if (callStateListenerRegistered) return;
        Log.d(TAG, "registerCustomTelephonyCallback");
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Call state callbacks run on the main thread's executor.
            telephonyManager.registerTelephonyCallback(context.getMainExecutor(), customTelCallBack);
            Log.d(TAG, "registerTelephonyCallback");
            callStateListenerRegistered = true;
        }
    }

    /**
     * Adapts the platform listener to CallBack so the receiver's anonymous callback gets each
     * state.
     */
    static class CustomTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        private final CallBack mCallBack;

        public CustomTelephonyCallback(CallBack callBack) {
            mCallBack = callBack;
        }

        @Override
        public void onCallStateChanged(int state) {
            mCallBack.callStateChanged(state);
        }
    }

    interface CallBack {
        void callStateChanged(int state);
    }
}
