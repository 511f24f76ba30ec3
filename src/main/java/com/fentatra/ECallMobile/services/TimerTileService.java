package com.fentatra.ECallMobile.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.fentatra.ECallMobile.R;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.LogUtils;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.Utils;

public class TimerTileService extends TileService{
    /**
     * Only used by the catch block in updateManDownTileOnClick.
     */
    private static final String TAG = LogUtils.makeLogTag(TimerTileService.class);

    public TimerTileService() {
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        // A newly added tile always starts off, whatever tile state is stored.
        updateManDownTile(false);
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Runs each time the panel shows the tile, so the displayed state is rebuilt from the
        // running-service check and preferences instead of carried over from the last display.
        if (isServiceRunning(TCPConnectionService.class)) {

            if (Pref.getStringValue(getApplicationContext(), Config.PREF_LOGOUT_CLICKED, "").equals("yes")) {
                updateManDownTile(false);
            } else {
                // This is the only place the stored tile state is read; e.g. service running,
                // logoutClicked not "yes", stored state true gives an active tile.
                updateManDownTile(Utils.getTimerTileState(getApplicationContext()));
            }

        } else {
            updateManDownTile(false);
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onClick() {
        super.onClick();
        updateManDownTileOnClick();
    }

    /**
     * Maps the boolean to STATE_ACTIVE or STATE_INACTIVE; the on/off subtitle is set only on
     * Android 10 (Q) and later because Tile.setSubtitle does not exist before that. updateTile
     * must come last, since the setters alone do not refresh the shown tile.
     */
    private void updateManDownTile(boolean isOn) {
        Tile tile = getQsTile();

        if (isOn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.setSubtitle(getResources().getString(R.string.on_txt));
            }
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.setSubtitle(getResources().getString(R.string.off_txt));
            }
            tile.setState(Tile.STATE_INACTIVE);
        }
        tile.updateTile();
    }

    /**
     * Compares the fully qualified class name with each running service the ActivityManager
     * reports; a null manager or any exception counts as not running, which makes callers switch
     * the tile off.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Chooses between stopping and starting from the tile's current displayed state, not from the
     * stored preference.
     */
    private void updateManDownTileOnClick() {
        try {
            if (isServiceRunning(TCPConnectionService.class)) {
                String logoutClicked = Pref.getStringValue(getApplicationContext(), Config.PREF_LOGOUT_CLICKED, "");
                Tile tile = getQsTile();
                if (logoutClicked.equals("yes")) {
                    updateManDownTile(false);
                } else {
                    if (tile.getState() == Tile.STATE_ACTIVE) {
                        // stopTimers saves false before the I-am-OK broadcasts go out, then the
                        // tile is drawn off.
                        stopTimers();
                        SendIAmOK();
                        updateManDownTile(false);
                    } else {
                        // When both interval preferences are 0, startTimers returns false and the
                        // tile stays inactive.
                        if (startTimers())
                            updateManDownTile(true);
                    }
                }
            } else {
                updateManDownTile(false);
            }

        } catch (Exception e) {
            // Any failure, including a number-parse error in startTimers, is only logged; nothing
            // is retried.
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Builds one start_timer broadcast whose timer_type says which intervals are set: 2 when
     * check-in and no-movement minutes are both positive, 0 for check-in only, 1 for no-movement
     * only. Minutes become milliseconds, e.g. 15 check-in minutes gives 15 * 60000L = 900000 ms;
     * the L suffix keeps the product in long.
     */
    private boolean startTimers() {
        // Sound, vibration and sound ID settings are broadcast before the start intent, even when
        // no timer ends up starting.
        sendSettingsUpdateToServiceSendingForHelp();
        int checkInMins = Pref.getintValue(getApplicationContext(), Config.PREF_LONE_WORKER_CHECK_IN, 0);
        int noMovementMins = Pref.getintValue(getApplicationContext(), Config.PREF_LONE_WORKER_NO_MOVEMENT, 0);
        long checkInTime = checkInMins * 60000L;
        long noMovementTime = noMovementMins * 60000L;
        // Timeout and sensitivity are stored as strings; a non-numeric stored value throws
        // NumberFormatException here.
        long sendForHelpTimeOut = Long.parseLong(Pref.getStringValue(this, Config.PREF_SEND_HELP_TIME_OUT, "60"));
        int motion_sensitivity = Integer.parseInt(Pref.getStringValue(this, Config.PREF_MOTION_SENSITIVITY, "50"));
        String workerLocation = Pref.getStringValue(getApplicationContext(), Config.PREF_WORKER_LOCATION, "");

        Intent startTimerIntent = new Intent("com.fentatra.ECallMobile.action.start_timer");
        // setPackage limits delivery to receivers inside this app.
        startTimerIntent.setPackage(getPackageName());

        if (checkInMins > 0 && noMovementMins > 0) {
            startTimerIntent.putExtra("com.fentatra.ECallMobile.action.timer_type", 2);
            startTimerIntent.putExtra("com.fentatra.ECallMobile.check_in_timer.duration", checkInTime);
            startTimerIntent.putExtra("com.fentatra.ECallMobile.timer_no_movement.duration", noMovementTime);
            startTimerIntent.putExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity", motion_sensitivity);
            startTimerIntent.putExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", sendForHelpTimeOut);
        } else if (checkInMins > 0) {
            startTimerIntent.putExtra("com.fentatra.ECallMobile.action.timer_type", 0);
            startTimerIntent.putExtra("com.fentatra.ECallMobile.check_in_timer.duration", checkInTime);
            startTimerIntent.putExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity", motion_sensitivity);
            startTimerIntent.putExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", sendForHelpTimeOut);
        } else if (noMovementMins > 0) {
            startTimerIntent.putExtra("com.fentatra.ECallMobile.action.timer_type", 1);
            startTimerIntent.putExtra("com.fentatra.ECallMobile.timer_no_movement.duration", noMovementTime);
            startTimerIntent.putExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity", motion_sensitivity);
            startTimerIntent.putExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", sendForHelpTimeOut);
        } else {
            // Neither interval set: nothing is broadcast and the stored tile state stays
            // unchanged.
            return false;
        }
        sendBroadcast(startTimerIntent);
        SendIAmOK();
        // Saving true lets a later onStartListening show the tile active.
        Utils.setTimerTileState(getApplicationContext(), true);
        return true;
    }

    /**
     * Turns string preferences into booleans: add-sound is on for any value other than "0"
     * (default "0", so off), vibrate likewise but defaulting to "1", so on; the sound ID string
     * defaults to "7" and is parsed to an int.
     */
    private void sendSettingsUpdateToServiceSendingForHelp() {

        if (Pref.getStringValue(getApplicationContext(), Config.PREF_LONE_WORKER_ADD_SOUND, "0").equals("0")) {
            sendBroadcast(Utils.sendUpdateToServiceAddSound(this, false));
        } else {
            sendBroadcast(Utils.sendUpdateToServiceAddSound(this, true));
        }

        if (Pref.getStringValue(getApplicationContext(), Config.PREF_LONE_WORKER_VIBRATE, "1").equals("0")) {
            sendBroadcast(Utils.sendUpdateToServiceVibrate(this, false));
        } else {
            sendBroadcast(Utils.sendUpdateToServiceVibrate(this, true));
        }
        sendBroadcast(Utils.sendUpdateToServiceSoundID(this, Integer.parseInt(Pref.getStringValue(getApplicationContext(), Config.PREF_LONE_WORKER_SOUND_ID, "7"))));
    }

    /**
     * Saves false right away, independent of whether the stop broadcast is handled.
     */
    private void stopTimers() {
        Intent stopTimerIntent = new Intent("com.fentatra.ECallMobile.action.stop_timer");
        stopTimerIntent.setPackage(getPackageName());
        sendBroadcast(stopTimerIntent);
        Utils.setTimerTileState(getApplicationContext(), false);
    }

    /**
     * Sends the i_am_ok action first, then the timer-status action, both limited to this package.
     */
    private void SendIAmOK(){
        Intent sendHelpSilence = new Intent("com.fentatra.ECallMobile.action.send_help_i_am_ok");
        sendHelpSilence.setPackage(getPackageName());
        sendBroadcast(sendHelpSilence);
        //just to make sure trying to close the send for help dialog
        sendCloseSendForHelpDialog();
    }

    /**
     * Only the action and package are set; the intent carries no extras.
     */
    private void sendCloseSendForHelpDialog() {
        Intent mainIntent = new Intent("com.fentatra.ECallMobile.action.get_send_help_timer_status");
        mainIntent.setPackage(getPackageName());
        sendBroadcast(mainIntent);
    }
}
