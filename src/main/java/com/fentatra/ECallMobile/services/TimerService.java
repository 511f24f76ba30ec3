/*
 * Runs a background lone-worker service that counts down a check-in timer, a no-movement timer and
 * a follow-up send-help timer. All three are driven by one Handler runnable that fires every
 * second on the service's main thread. Commands arrive as app-internal broadcasts handled by
 * LoneWorkerReceiver, which starts, stops or reconfigures the timers by writing shared state
 * fields. Accelerometer readings, both raw and through ShakeDetector, reload the no-movement
 * countdown while the worker moves. When check-in or no-movement reaches zero the send-help
 * countdown starts, and when that ends an activation message is built as JSON, broadcast to
 * "my-data-service" and mirrored to "my-update-service".
 */
package com.fentatra.ECallMobile.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.fentatra.ECallMobile.R;
import com.fentatra.ECallMobile.ShakeDetector;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.Constants;
import com.fentatra.ECallMobile.utils.LogUtils;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerService extends Service implements SensorEventListener {
    public static final String TAG = LogUtils.makeLogTag(TimerService.class);

    /**
     * Lifecycle of each countdown: STARTED counts down, FINISHED means it reached zero and waits
     * for the send-help hand-off, and STOPPED makes the tick runnable skip it.
     */
    private enum TimerStatus {
        STARTED,
        STOPPED,
        FINISHED,
        STOPPED_BY_TILE;
    }

    /**
     * Dispatches on the action of each command broadcast. The filter in setupLoneWorkerReceiver
     * lists the accepted actions, and the receiver is registered as not exported, so only
     * broadcasts from within the app reach it. Its callbacks run on the main thread, the same
     * thread as timerThread, so the state fields it writes are never touched concurrently.
     */
    private class LoneWorkerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if(intent.getAction().equals("com.fentatra.ECallMobile.action.start_timer")) {
               // Any start command first withdraws a pending send-help notification, so the new
               // countdown does not run alongside an earlier prompt.
               cancelSendingForHelpNotification();

                // A missing extra defaults to 0, which is CHECK_IN; 1 selects NO_MOVEMENT and any
                // other value selects BOTH (see getTimerType).
                Constants.TIMER_TYPE timerType = getTimerType(intent.getIntExtra("com.fentatra.ECallMobile.action.timer_type", 0) );
                if(timerType == Constants.TIMER_TYPE.CHECK_IN)
                {
                    // Running only the check-in timer turns the motion sensors off and marks the
                    // no-movement timer stopped, so an earlier no-movement countdown cannot finish
                    // later and trigger send-help.
                    enableNoMovementSensors(false);
                    tsNoMovement = TimerStatus.STOPPED;
                    startCheckInTimer(intent);
                }else if(timerType == Constants.TIMER_TYPE.NO_MOVEMENT)
                {

                    // The no-movement mode needs accelerometer events to reload its countdown; the
                    // check-in timer is stopped so that only one countdown can hand off to
                    // send-help.
                    enableNoMovementSensors(true);
                    tsCheckIn = TimerStatus.STOPPED;
                    startTimerNoMovement(intent);
                }else if(timerType == Constants.TIMER_TYPE.BOTH)
                {
                    // Both countdowns run at once; the sensors serve the no-movement part, and
                    // processBothTimers loads both durations from the extras.
                    enableNoMovementSensors(true);
                    processBothTimers(intent);
                }
            }else if(intent.getAction().equals("com.fentatra.ECallMobile.action.stop_timer")) {
                cancelSendingForHelpNotification();
                stopTimers();
            }else if(intent.getAction().equals("com.fentatra.ECallMobile.action.send_help_i_am_ok")) {
                // The worker confirmed being fine: the notification is withdrawn and the send-help
                // countdown is stopped before it ends, so no alarm is raised. The tile is cleared
                // only if check-in and no-movement are both stopped as well.
                cancelSendingForHelpNotification();
                closeSendHelpDialog();
                updateLoneWorkerTile();
            }else if(intent.getAction().equals("com.fentatra.ECallMobile.action.app_in_background")) {
                isAppInBackground = true;
            } else if(intent.getAction().equals("com.fentatra.ECallMobile.action.app_in_foreground")) {
                isAppInBackground = false;
            } else if (intent.getAction().equals("com.fentatra.ECallMobile.action.send_help_add_sound")) {
                if(intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.add_sound")){
                    loneWorkerAddSound =  intent.getBooleanExtra("com.fentatra.ECallMobile.timer_send_help.add_sound", false);
                }
            }  else if(intent.getAction().equals("com.fentatra.ECallMobile.action.activate_alarm")) {
                // Raises the alarm at once for whichever timer last handed off to send-help,
                // without waiting for the countdown. timerTypeToActivate starts as CHECK_IN, so
                // before any hand-off this uses the check-in input name and input number 2.
                sendActiveOrDeactive("true", getAlarmInputName(timerTypeToActivate),"", "normal", "", "", "", getAlarmInt(timerTypeToActivate));
            } else if(intent.getAction().equals("com.fentatra.ECallMobile.action.get_timer_status")) {
                // Replies with timer_inactive only when all three countdowns are stopped; while
                // any of them is running or finished, nothing is sent back.
                if(tsCheckIn == TimerStatus.STOPPED &&
                        tsNoMovement == TimerStatus.STOPPED &&
                            tsSendForHelp == TimerStatus.STOPPED){

                    Intent loneWorkerIntent = new Intent("com.fentatra.ECallMobile.action.timer_inactive");
                    loneWorkerIntent.setPackage(getPackageName());
                    sendBroadcast(loneWorkerIntent);
                }
            }  else if(intent.getAction().equals("com.fentatra.ECallMobile.action.get_send_help_timer_status")) {
                // Same query, narrowed to the send-help countdown alone.
                if(tsSendForHelp == TimerStatus.STOPPED){
                    Log.e(TAG, "TimerStatus.STOPPED");
                    Intent loneWorkerIntent = new Intent("com.fentatra.ECallMobile.action.timer_inactive");
                    loneWorkerIntent.setPackage(getPackageName());
                    sendBroadcast(loneWorkerIntent);
                }
            } else if(intent.getAction().equals("com.fentatra.ECallMobile.action.send_help_settings")) {
                if(intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out")){
                    // Seconds are stored as a string preference and converted to milliseconds
                    // here. The 1000L literal makes the product a long, so large second counts do
                    // not overflow int. The new length applies from the next hand-off, because
                    // getSendForHelpTimeout copies durationSendHelp only when send-help starts.
                    int sendHelpSecs = intent.getIntExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", 0);
                    Pref.setStringValue(context, Config.PREF_SEND_HELP_TIME_OUT,
                            String.valueOf(sendHelpSecs));
                    durationSendHelp = sendHelpSecs * 1000L;
                }
            } else if(intent.getAction().equals("com.fentatra.ECallMobile.action.lone_worker_settings")) {
                // These settings are written to preferences only and do not alter a running
                // countdown. The two input-name extras, by contrast, replace the names that
                // getAlarmInputName returns for the next activation.
                if(intent.hasExtra("com.fentatra.ECallMobile.settings.worker_location")){
                    String loneWorkerLocationText = intent.getStringExtra("com.fentatra.ECallMobile.settings.worker_location");
                    Pref.setStringValue(context, Config.PREF_WORKER_LOCATION,
                            loneWorkerLocationText);
                }
                if(intent.hasExtra("com.fentatra.ECallMobile.settings.worker_check_in")){
                    int loneWorkerCHeckInSecs = intent.getIntExtra("com.fentatra.ECallMobile.settings.worker_check_in", 0);
                    Pref.setIntValue(context, Config.PREF_LONE_WORKER_CHECK_IN, loneWorkerCHeckInSecs);
                }
                if(intent.hasExtra("com.fentatra.ECallMobile.settings.worker_no_movement")){
                    int loneWorkerNoMovementSecs = intent.getIntExtra("com.fentatra.ECallMobile.settings.worker_no_movement", 0);
                    Pref.setIntValue(context, Config.PREF_LONE_WORKER_NO_MOVEMENT, loneWorkerNoMovementSecs);
                }
                if(intent.hasExtra("com.fentatra.ECallMobile.check_in_timer.input_name")){
                    checkInTimerInputName = intent.getStringExtra("com.fentatra.ECallMobile.check_in_timer.input_name");
                }
                if(intent.hasExtra("com.fentatra.ECallMobile.timer_no_movement.input_name")){
                    timerNoMovementInputName = intent.getStringExtra("com.fentatra.ECallMobile.timer_no_movement.input_name");
                }
            }
        }
    }

    /**
     * Asks the notification side, through the cancel extra, to remove the send-help prompt; the
     * broadcast is limited to this app's package.
     */
    private void cancelSendingForHelpNotification() {
        Intent sendHelpNotificationIntent = new Intent("com.fentatra.ECallMobile.action.send_help_notification");
        sendHelpNotificationIntent.setPackage(getPackageName());
        sendHelpNotificationIntent.putExtra("com.fentatra.ECallMobile.timer_send_help.cancel", 1);
        sendBroadcast(sendHelpNotificationIntent);
    }

    private SensorManager sensorMan;
    private ShakeDetector mShakeDetector;
    private Sensor accelerometer;
    /**
     * Accelerometer state for onSensorChanged. mAccelCurrent and mAccelLast are successive
     * magnitudes of the acceleration vector, and mAccel is a decaying sum of their changes.
     * hitCount and hitSum collect the absolute value of mAccel over one sampling window whose
     * length is SAMPLE_SIZE.
     */
    private float[] mGravity;
    private double mAccel;
    private double mAccelCurrent;
    private double mAccelLast;
    /**
     * Window length in readings; a start command carrying the motion_sensitivity extra replaces
     * it.
     */
    private int SAMPLE_SIZE = 50;
    /**
     * An average absolute mAccel above this value over one window counts as movement and reloads
     * the no-movement countdown.
     */
    private final double THRESHOLD = 0.2;
    private int hitCount = 0;
    private double hitSum = 0;
    private double hitResult = 0;
    /**
     * While isMoving is false, a finished no-movement countdown keeps being processed in
     * timerThread. isOnStart marks that the next no-movement tick broadcast should carry start=1.
     */
    private boolean isMoving = false;
    private boolean isOnStart = false;
    private boolean loneWorkerAddSound = false;
    private boolean isAppInBackground = false;

    /**
     * Bound to the looper of the thread that constructs the service, the main thread, so
     * timerThread and the receiver callbacks share one thread.
     */
    private final Handler handler = new Handler();


    /**
     * Each countdown keeps the remaining time in milliseconds, decreased by 1000 per tick, and the
     * full length it reloads from. Start-command durations are used as given, while the send-help
     * length arrives in seconds and is multiplied by 1000.
     */
    long currentTimeCheckIn;
    long durationCheckIn;
    private TimerStatus tsCheckIn = TimerStatus.STOPPED;

    long currentTimeNoMovement;
    long durationNoMovement;
    private TimerStatus tsNoMovement = TimerStatus.STOPPED;

    long currentTimeSendHelp;
    long durationSendHelp;
    private TimerStatus tsSendForHelp = TimerStatus.STOPPED;

    /**
     * Records which timer handed off to send-help last. It selects the alarm input name and number
     * used when send-help expires or activate_alarm arrives, and the timer_type value reported in
     * send-help broadcasts.
     */
    private Constants.TIMER_TYPE timerTypeToActivate = Constants.TIMER_TYPE.CHECK_IN;

    private BroadcastReceiver loneWorkerReceiver = null;

    String checkInTimerInputName = "";
    String timerNoMovementInputName = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Resets all countdowns to stopped and seeds both magnitudes with standard gravity, so the
     * first reading of a phone at rest gives a change near zero instead of a jump of about 9.8.
     * Sensors are not registered here; only start commands turn them on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "OnCreate");

        durationCheckIn = 0;
        currentTimeCheckIn = 0;
        tsCheckIn = TimerStatus.STOPPED;

        durationNoMovement = 0;
        currentTimeNoMovement = 0;
        tsNoMovement = TimerStatus.STOPPED;

        durationSendHelp = 0;
        currentTimeSendHelp = 0;
        tsSendForHelp = TimerStatus.STOPPED;

        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        sensorMan = (SensorManager)getApplicationContext().getSystemService(SENSOR_SERVICE);
        accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mShakeDetector = new ShakeDetector(
                new ShakeDetector.OnShakeListener() {

                    @Override
                    public void onShake() {
                        onShakeDetector();
                    }
                }
        );

        setupLoneWorkerReceiver();
        // Removing any pending run first guarantees a single self-reposting tick chain; a delay of
        // 0 runs the first tick as soon as the main thread is free.
        handler.removeCallbacks(timerThread);
        handler.postDelayed(timerThread, 0);

    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets teardown go on to stop the sensors and the tick chain.
        try {
            if(loneWorkerReceiver != null) {
                unregisterReceiver(loneWorkerReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        enableNoMovementSensors(false);
        handler.removeCallbacks(timerThread);
        Log.d(TAG, "timer service destroyed");
        super.onDestroy();
    }

    private void setupLoneWorkerReceiver() {
        loneWorkerReceiver = new LoneWorkerReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentatra.ECallMobile.action.stop_timer");
        intentFilter.addAction("com.fentatra.ECallMobile.action.start_timer");
        intentFilter.addAction("com.fentatra.ECallMobile.action.send_help_i_am_ok");
        intentFilter.addAction("com.fentatra.ECallMobile.action.app_in_background");
        intentFilter.addAction("com.fentatra.ECallMobile.action.app_in_foreground");
        intentFilter.addAction("com.fentatra.ECallMobile.action.send_help_add_sound");
        intentFilter.addAction("com.fentatra.ECallMobile.action.activate_alarm");
        intentFilter.addAction("com.fentatra.ECallMobile.action.get_timer_status");
        intentFilter.addAction("com.fentatra.ECallMobile.action.get_send_help_timer_status");
        intentFilter.addAction("com.fentatra.ECallMobile.action.send_help_settings");
        intentFilter.addAction("com.fentatra.ECallMobile.action.lone_worker_settings");

        // From Android 13 the export flag is passed directly, while earlier versions go through
        // ContextCompat; both paths register the receiver as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(loneWorkerReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            Log.d(TAG, "loneWorkerReceiver registered");
        } else {
            ContextCompat.registerReceiver(this, loneWorkerReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.d(TAG, "loneWorkerReceiver registered");
        }
    }

    /**
     * 0 maps to CHECK_IN and 1 to NO_MOVEMENT; any other value, including a negative one, maps to
     * BOTH.
     */
    private Constants.TIMER_TYPE getTimerType(int timerInt) {
        if(timerInt == 0) {
            return Constants.TIMER_TYPE.CHECK_IN;
        } else if(timerInt == 1) {
            return Constants.TIMER_TYPE.NO_MOVEMENT;
        } else {
            return Constants.TIMER_TYPE.BOTH;
        }
    }

    /**
     * Maps a timer to the device input number sent as DeviceInputNo: CHECK_IN gives 2, while
     * NO_MOVEMENT and BOTH give 3. The same value goes into send-help broadcasts as timer_type.
     */
    private int getAlarmInt(Constants.TIMER_TYPE timerType) {
        if (timerType == Constants.TIMER_TYPE.CHECK_IN){
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Returns the configured input name, which stays empty until a start or settings command sets
     * it.
     */
    private String getAlarmInputName(Constants.TIMER_TYPE timerType) {
        if (timerType == Constants.TIMER_TYPE.CHECK_IN)
            return checkInTimerInputName;
        else
            return timerNoMovementInputName;
    }

    /**
     * Loads the check-in countdown only when the duration extra is present; without it tsCheckIn
     * keeps its previous state. The send-help length and window size are shared by both timers, so
     * the last start command that carries them wins.
     */
    private void startCheckInTimer(Intent intent) {
        if(intent.getAction().equals("com.fentatra.ECallMobile.action.start_timer")) {
            if(intent.hasExtra("com.fentatra.ECallMobile.check_in_timer.duration") ){
                currentTimeCheckIn = intent.getLongExtra("com.fentatra.ECallMobile.check_in_timer.duration", 0);
                durationCheckIn = currentTimeCheckIn;
                tsCheckIn = TimerStatus.STARTED;
            }
            if(intent.hasExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity") ){
                SAMPLE_SIZE = intent.getIntExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity", 50);
            }
            if(intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out") ){
                durationSendHelp =  intent.getLongExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", 0) * 1000;
            }
            if(intent.hasExtra("com.fentatra.ECallMobile.check_in_timer.input_name")){
                checkInTimerInputName = intent.getStringExtra("com.fentatra.ECallMobile.check_in_timer.input_name");
            }
        }
    }

    /**
     * Works like startCheckInTimer for the no-movement countdown; setting isOnStart makes the
     * first tick broadcast carry start=1.
     */
    private void startTimerNoMovement(Intent intent) {
        if(intent.getAction().equals("com.fentatra.ECallMobile.action.start_timer")) {
            if(intent.hasExtra("com.fentatra.ECallMobile.timer_no_movement.duration") ){
                currentTimeNoMovement = intent.getLongExtra("com.fentatra.ECallMobile.timer_no_movement.duration", 0);
                durationNoMovement = currentTimeNoMovement;
                isOnStart = true;
                tsNoMovement = TimerStatus.STARTED;
            }
            if(intent.hasExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity") ){
                SAMPLE_SIZE = intent.getIntExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity", 50);
            }
            if(intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out") ){
                durationSendHelp = intent.getLongExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", 0) * 1000;
            }
            if(intent.hasExtra("com.fentatra.ECallMobile.timer_no_movement.input_name")){
                timerNoMovementInputName = intent.getStringExtra("com.fentatra.ECallMobile.timer_no_movement.input_name");
            }
        }
    }

    /**
     * Starts both countdowns from one intent. Each starts only if its own duration extra is
     * present, and the remaining extras are applied as in the single-timer methods.
     */
    private void processBothTimers(Intent intent) {
        if(intent.getAction().equals("com.fentatra.ECallMobile.action.start_timer")) {
            if(intent.hasExtra("com.fentatra.ECallMobile.timer_no_movement.duration") ){
                currentTimeNoMovement = intent.getLongExtra("com.fentatra.ECallMobile.timer_no_movement.duration", 0);
                durationNoMovement = currentTimeNoMovement;
                isOnStart = true;
                tsNoMovement = TimerStatus.STARTED;
            }
            if(intent.hasExtra("com.fentatra.ECallMobile.check_in_timer.duration") ){
                currentTimeCheckIn = intent.getLongExtra("com.fentatra.ECallMobile.check_in_timer.duration", 0);
                durationCheckIn = currentTimeCheckIn;
                tsCheckIn = TimerStatus.STARTED;
            }
            if(intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out") ){
                durationSendHelp = intent.getLongExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", 0) * 1000;
            }
            if(intent.hasExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity") ){
                SAMPLE_SIZE = intent.getIntExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity", 50);
            }
            if(intent.hasExtra("com.fentatra.ECallMobile.check_in_timer.input_name")){
                checkInTimerInputName = intent.getStringExtra("com.fentatra.ECallMobile.check_in_timer.input_name");
            }
            if(intent.hasExtra("com.fentatra.ECallMobile.timer_no_movement.input_name")){
                timerNoMovementInputName = intent.getStringExtra("com.fentatra.ECallMobile.timer_no_movement.input_name");
            }
        }
    }

    /**
     * Stops every countdown and the sensors, then sends a reset message (Activation false, Reset
     * true) with empty input names for device inputs 1, 2 and 3. Each of these calls also
     * re-checks the tile, which is cleared because check-in and no-movement are now stopped.
     */
    private void stopTimers() {
        tsCheckIn = TimerStatus.STOPPED;
        tsNoMovement = TimerStatus.STOPPED;
        closeSendHelpDialog();

        enableNoMovementSensors(false);
        sendActiveOrDeactive("false", "","", "normal", "", "", "", 1);
        sendActiveOrDeactive("false", "","", "normal", "", "", "", 2);
        sendActiveOrDeactive("false", "","", "normal", "", "", "", 3);
    }

    /**
     * Only changes state; the notification is withdrawn separately by
     * cancelSendingForHelpNotification.
     */
    private void closeSendHelpDialog() {
        tsSendForHelp = TimerStatus.STOPPED;
    }

    /**
     * Registers two listeners on the same accelerometer: ShakeDetector at UI rate for sudden
     * jolts, and this class at normal rate for the windowed average.
     */
    private void enableNoMovementSensors(boolean enable) {
        if(!enable) {
            sensorMan.unregisterListener(mShakeDetector);
            sensorMan.unregisterListener(this);
        } else {
            sensorMan.registerListener(mShakeDetector, accelerometer,	SensorManager.SENSOR_DELAY_UI);
            sensorMan.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Shakes while the countdown is stopped are ignored, so a shake can never start the timer on
     * its own.
     */
    private void onShakeDetector() {
        if (tsNoMovement != TimerStatus.STOPPED)
            resetTimerNoMovement();
    }

    /**
     * Reloads the countdown to its full length and marks the timer STARTED, which also revives a
     * FINISHED timer. If send-help was started by the no-movement timer it is stopped too, since
     * the worker has moved; a send-help countdown started by check-in keeps running.
     */
    private void resetTimerNoMovement() {
        // With no configured duration, the remaining time is left as it is.
        if(durationNoMovement > 0 ){
            isOnStart = true;
            currentTimeNoMovement = durationNoMovement;
        }
        isMoving = true;
        tsNoMovement = TimerStatus.STARTED;
        if (timerTypeToActivate == Constants.TIMER_TYPE.NO_MOVEMENT)
            closeSendHelpDialog();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings that arrive while the no-movement timer is stopped leave the sampling window
        // untouched.
        if (tsNoMovement == TimerStatus.STOPPED) return;
        Sensor mySensor = event.sensor;
        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values.clone();
            double x = mGravity[0];
            double y = mGravity[1];
            double z = mGravity[2];
            // Example: at rest the magnitude stays near 9.81, so delta is near 0 and mAccel
            // shrinks by a factor of 0.9 each reading. A step that raises the magnitude from 9.8
            // to 11.0 adds 1.2 to mAccel, which then fades over the following readings.
            mAccelLast = mAccelCurrent;
            mAccelCurrent = Math.sqrt(x * x + y * y + z * z);
            double delta = mAccelCurrent - mAccelLast;
            mAccel = mAccel * 0.9f + delta;

            // Average the acceleration change over SAMPLE_SIZE readings
            if(hitCount <= SAMPLE_SIZE)
            {
                hitCount++;
                hitSum += Math.abs(mAccel);
            }else
            {
                // Because the check uses <=, SAMPLE_SIZE + 1 readings are summed, and the next
                // reading only triggers this evaluation without being added. With SAMPLE_SIZE 50,
                // a sum of 12.0 gives 12.0 / 50 = 0.24 > 0.2, so the countdown is reloaded. A sum
                // of 5.0 gives 0.1, and isMoving becomes false.
                hitResult = hitSum / SAMPLE_SIZE;
                if(hitResult > THRESHOLD){
                    resetTimerNoMovement();
                }
                else{
                    isMoving = false;
                }

                // The counters restart so that each window is judged on its own.
                hitCount = 0;
                hitSum = 0;
                hitResult = 0;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Runs one tick per second in a fixed order: send-help, then no-movement, then check-in. If
     * both timers finish on the same tick, no-movement starts send-help first. The check-in
     * hand-off then sees send-help STARTED and is skipped, so timerTypeToActivate stays
     * NO_MOVEMENT.
     */
    private Runnable timerThread = new Runnable() {
        @Override
        public void run() {
            if (tsSendForHelp != TimerStatus.STOPPED) {
                if (tsSendForHelp == TimerStatus.STARTED) {
                    // Worked case with a 30 s send-help length: currentTimeSendHelp starts at
                    // 30000, and tick broadcasts go out for 30000 down to 0. Ten-second broadcasts
                    // go out at 30000, 20000 and 10000. At 0 the state becomes FINISHED, and the
                    // next tick runs the FINISHED branch.
                    if (currentTimeSendHelp >= 0)
                        sendSendHelpTimerInfo(currentTimeSendHelp);

                    // The modulo test relies on the countdown moving in exact 1000 ms steps from a
                    // multiple of 1000, which holds because the length is seconds times 1000. The
                    // > 0 part keeps the final zero out of it.
                    if (currentTimeSendHelp % 10000 == 0 && currentTimeSendHelp > 0)
                        sendSendHelpEvery10SecsTimerInfo(currentTimeSendHelp);

                    if (currentTimeSendHelp <= 0)
                        tsSendForHelp = TimerStatus.FINISHED;

                    currentTimeSendHelp -= 1000;
                } else if (tsSendForHelp == TimerStatus.FINISHED) {
                    // A timer still FINISHED from its hand-off is stopped here once send-help has
                    // run out, so it does not hand off again. A timer that was reloaded in the
                    // meantime is left alone.
                    if (tsCheckIn == TimerStatus.FINISHED) {
                        tsCheckIn = TimerStatus.STOPPED;
                    }
                    if (tsNoMovement == TimerStatus.FINISHED) {
                        tsNoMovement = TimerStatus.STOPPED;
                    }
                    tsSendForHelp = TimerStatus.STOPPED;
                    // Always passes 0, so sendForHelpThruNotification also raises the alarm for
                    // timerTypeToActivate.
                    sendSendHelpTimerFinished(0);
                }
            }
            if (tsNoMovement != TimerStatus.STOPPED) {
                // A FINISHED no-movement countdown keeps being decremented while isMoving is
                // false. Below zero nothing is broadcast, and the state stays FINISHED.
                if (tsNoMovement == TimerStatus.STARTED || !isMoving) {
                    if (currentTimeNoMovement >= 0)
                        sendNoMovementTimerInfo(currentTimeNoMovement, 0);

                    if (currentTimeNoMovement <= 0) {
                        tsNoMovement = TimerStatus.FINISHED;
                    }
                    currentTimeNoMovement -= 1000;
                }
                // The hand-off happens only while send-help is STOPPED. getSendForHelpTimeout
                // marks it STARTED, so the same finished timer does not restart send-help on the
                // next tick.
                if (tsNoMovement == TimerStatus.FINISHED && tsSendForHelp != TimerStatus.STARTED && tsSendForHelp != TimerStatus.FINISHED) {
                    timerTypeToActivate = Constants.TIMER_TYPE.NO_MOVEMENT;
                    sendNoMovementTimerFinished(getSendForHelpTimeout());
                }
            }

            if (tsCheckIn != TimerStatus.STOPPED) {
                if (tsCheckIn == TimerStatus.STARTED){
                    if (currentTimeCheckIn >= 0)
                        sendCheckInTimerInfo(currentTimeCheckIn);

                    if (currentTimeCheckIn <= 0) {
                        tsCheckIn = TimerStatus.FINISHED;
                    }

                    // Example with a 3000 ms check-in: ticks report 3000, 2000, 1000 and 0. On the
                    // 0 tick the state becomes FINISHED and the value drops to -1000, and the
                    // hand-off below runs in the same tick.
                    currentTimeCheckIn -= 1000;
                }
                if (tsCheckIn == TimerStatus.FINISHED && tsSendForHelp != TimerStatus.STARTED && tsSendForHelp != TimerStatus.FINISHED) {
                    timerTypeToActivate = Constants.TIMER_TYPE.CHECK_IN;
                    sendCheckInTimerFinished(getSendForHelpTimeout());
                }
            }
            // The repost comes at the end, so one cycle lasts 1000 ms plus the time this run
            // takes.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Tick broadcasts are skipped while the device is not interactive, but the countdown itself
     * continues in timerThread.
     */
    private void sendCheckInTimerInfo(long diff) {
            if(isScreenOn()) {
                Intent timeIntent = new Intent("com.fentatra.ECallMobile.check_in_timer.tick");
                timeIntent.setPackage(getPackageName());
                timeIntent.putExtra("com.fentatra.ECallMobile.check_in_timer.time_left", diff);
                sendBroadcast(timeIntent);
            }
    }

    /**
     * startOrStop is 0 in every call shown, so the start flag depends only on isOnStart. The first
     * tick after a start or reset sends start=1 and clears the flag, and later ticks send 0. While
     * the screen is off the flag is not consumed, so the first tick after it turns on carries
     * start=1.
     */
    private void sendNoMovementTimerInfo(long diff, Integer startOrStop) {
        if(isScreenOn()) {
            Intent timeIntent = new Intent("com.fentatra.ECallMobile.timer_no_movement.tick");
            timeIntent.setPackage(getPackageName());
            timeIntent.putExtra("com.fentatra.ECallMobile.timer_no_movement.time_left", diff);

            if(isOnStart && startOrStop != 1){
                // Triggered on start of move
                timeIntent.putExtra("com.fentatra.ECallMobile.timer_no_movement.start", 1);
                isOnStart = false;
            }else {
                // Triggered on tick
                timeIntent.putExtra("com.fentatra.ECallMobile.timer_no_movement.start", 0);
            }
            sendBroadcast(timeIntent);
        }
    }

    /**
     * Loads the send-help countdown, marks it STARTED and returns whole seconds. A
     * durationSendHelp of 30000 gives 30. A length of 0 gives 0, which makes the following
     * notification call raise the alarm right away.
     */
    private Integer getSendForHelpTimeout() {
        currentTimeSendHelp = durationSendHelp;
        tsSendForHelp = TimerStatus.STARTED;
        return (int)(currentTimeSendHelp / 1000);
    }

    private void sendSendHelpTimerInfo(long diff) {
        if(isScreenOn()) {
            Intent timeIntent = new Intent("com.fentatra.ECallMobile.timer_send_help.tick");
            timeIntent.setPackage(getPackageName());
            timeIntent.putExtra("com.fentatra.ECallMobile.timer_send_help.time_left", diff);
            timeIntent.putExtra("com.fentatra.ECallMobile.timer_send_help.timer_type", getAlarmInt(timerTypeToActivate) );
            sendBroadcast(timeIntent);
        }
    }

    /**
     * Besides the tick10 broadcast, this refreshes the notification with the seconds left, so
     * 20000 ms becomes 20. Because this sits inside the screen check, the notification is not
     * refreshed while the screen is off.
     */
    private void sendSendHelpEvery10SecsTimerInfo(long diff) {
        if(isScreenOn()) {
            Intent timeIntent = new Intent("com.fentatra.ECallMobile.timer_send_help.tick10");
            timeIntent.setPackage(getPackageName());
            timeIntent.putExtra("com.fentatra.ECallMobile.timer_send_help.time_left", diff);
            timeIntent.putExtra("com.fentatra.ECallMobile.timer_send_help.timer_type", getAlarmInt(timerTypeToActivate) );
            sendBroadcast(timeIntent);
            int secondsLeft = (int)(TimeUnit.MILLISECONDS.toSeconds(diff));
            sendForHelpThruNotification(secondsLeft);
        }
    }

    /**
     * Finished broadcasts are sent whatever the screen state, unlike ticks. timeOut travels as a
     * string extra here, but as an int in the notification.
     */
    private void sendCheckInTimerFinished(int timeOut) {
        Intent timeIntent = new Intent("com.fentatra.ECallMobile.check_in_timer.finished");
        timeIntent.setPackage(getPackageName());
        timeIntent.putExtra("com.fentatra.ECallMobile.check_in_timer.send_help_time_out", String.valueOf(timeOut));
        sendBroadcast(timeIntent);
        sendForHelpThruNotification(timeOut);
    }

    private void sendNoMovementTimerFinished(int timeOut) {
        Intent timeIntent = new Intent("com.fentatra.ECallMobile.timer_no_movement.finished");
        timeIntent.setPackage(getPackageName());
        timeIntent.putExtra("com.fentatra.ECallMobile.timer_no_movement.send_help_time_out", String.valueOf(timeOut) );
        sendBroadcast(timeIntent);
        sendForHelpThruNotification(timeOut);
    }

    private void sendSendHelpTimerFinished(int timeOut) {
        Intent timeIntent = new Intent("com.fentatra.ECallMobile.timer_send_help.finished");
        timeIntent.setPackage(getPackageName());
        timeIntent.putExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", String.valueOf(timeOut));
        timeIntent.putExtra("com.fentatra.ECallMobile.timer_send_help.timer_type", getAlarmInt(timerTypeToActivate) );
        sendBroadcast(timeIntent);
        sendForHelpThruNotification(timeOut);
    }

    /**
     * Every call shows the notification with sound. A value of zero or less additionally sends an
     * activation built from getAlarmInputName and getAlarmInt for timerTypeToActivate.
     */
    private void sendForHelpThruNotification(int sendHelpSecs) {
        Pref.getStringValue(TimerService.this, Config.PREF_DEVICE_ID,"");
        Intent notifyIntent = new Intent("com.fentatra.ECallMobile.action.send_help_notification");
        notifyIntent.setPackage(getPackageName());
        notifyIntent.putExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", sendHelpSecs);
        notifyIntent.putExtra("com.fentatra.ECallMobile.timer_send_help.send_help_play_sound", true );
        sendBroadcast(notifyIntent);

        if(sendHelpSecs <= 0) {
            // Send-for-help countdown has run out: raise the alarm for the active timer
            sendActiveOrDeactive("true", getAlarmInputName(timerTypeToActivate),"", "normal", "", "", "", getAlarmInt(timerTypeToActivate));
        }
    }

    /**
     * isInteractive reports whether the device is ready for user interaction; the tick broadcasts
     * use it to skip work while the display is off.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    private void SendAlarmsRequest() {
        JSONObject jsonGetAlarmsRequest;
        try {
            Log.d(TAG, "SendAlarmsRequest");
            String objectId = Base64.encodeToString("FuncReqVirtualCallPointList".getBytes("windows-1252"), Base64.DEFAULT);
            String deviceCode = Base64.encodeToString(("ECD:"+Pref.getStringValue(TimerService.this, Config.PREF_CURRENT_USER_ID, "")).getBytes("windows-1252"), Base64.DEFAULT);

            jsonGetAlarmsRequest = new JSONObject();
            jsonGetAlarmsRequest.put("ObjectID", objectId.trim());
            jsonGetAlarmsRequest.put("DeviceCode", deviceCode.trim());

            String jsonToSend = jsonGetAlarmsRequest.toString() + "\0";

            sendMessageToService(jsonToSend);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one JSON message and broadcasts it, NUL-terminated, to "my-data-service". Text fields
     * are encoded as windows-1252 bytes and then as Base64. Base64.DEFAULT output ends with a
     * newline, which trim() removes before each value is stored.
     */
    private void sendActiveOrDeactive(String activeOrDeactive, String inputNames, String readerRef, String msgSoundType, String inputName, String inputType, String scheduleName, Integer inputNumber) {
        JSONObject jsonActiveOrDeactive;
        try {
            // The phone number comes from Utils.getPhoneNumber. If encoding it fails for any
            // reason, the inner catch leaves CallBackNo empty and the message is still sent.
            String callBackNo =  Utils.getPhoneNumber((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE), TimerService.this, "TimerService>>", "sendActiveOrDeactive>>");
            //objectId field
            String objectId = Base64.encodeToString("ProcWirelessMsg".getBytes("windows-1252"), Base64.DEFAULT);

            // User authentication field
            String deviceCode = Base64.encodeToString(("ECD:"+Pref.getStringValue(TimerService.this, Config.PREF_CURRENT_USER_ID, "")).getBytes("windows-1252"), Base64.DEFAULT);

            // ActiveInputNames field
            String activeInputNames = Base64.encodeToString(inputNames.getBytes("windows-1252"), Base64.DEFAULT);
            String learnAlarm = getResources().getString(R.string.learn_device_text);

            // ProtocolText field
            String readerRefEncoded = Base64.encodeToString(readerRef.getBytes("windows-1252"), Base64.DEFAULT);
            String callBackNoEncoded = "";
            try {
                callBackNoEncoded = Base64.encodeToString(callBackNo.getBytes("windows-1252"), Base64.DEFAULT);
            } catch (Exception e) {}

            jsonActiveOrDeactive = new JSONObject();
            jsonActiveOrDeactive.put("ObjectID", objectId.trim());
            jsonActiveOrDeactive.put("DeviceCode", deviceCode.trim());
            jsonActiveOrDeactive.put("DeviceInputNo", inputNumber.toString());

            // Three cases decide Activation and Reset. If the input names equal the
            // learn_device_text resource, the default_learn_alarm_types resource replaces them and
            // the message activates. For "normal", "true" activates and "false" resets, while any
            // other text sets neither key. "button" always activates.
            if (inputNames.equals(learnAlarm)) {
                activeInputNames = getResources().getString(R.string.default_learn_alarm_types);
                activeInputNames = Base64.encodeToString(activeInputNames.getBytes("windows-1252"), Base64.DEFAULT);
                jsonActiveOrDeactive.put("ActiveInputNames", activeInputNames.trim());
                jsonActiveOrDeactive.put("Activation", true);
                jsonActiveOrDeactive.put("Reset", false);
            } else {
                jsonActiveOrDeactive.put("ActiveInputNames", activeInputNames.trim());

                if(msgSoundType.equals("normal")) {
                    // This will trigger activation of alarm on device
                    if(activeOrDeactive.equals("true")) {
                        jsonActiveOrDeactive.put("Activation", true);
                        jsonActiveOrDeactive.put("Reset", false);
                    }
                    // This will trigger reset of alarm on device
                    if(activeOrDeactive.equals("false")) {
                        jsonActiveOrDeactive.put("Activation", false);
                        jsonActiveOrDeactive.put("Reset", true);
                    }
                }
            }
            if(msgSoundType.equals("button")) {
                // This will trigger activation of alarm on device
                jsonActiveOrDeactive.put("Activation", true);
                jsonActiveOrDeactive.put("Reset", false);
            }
            jsonActiveOrDeactive.put("LocationGroupText", "");
            jsonActiveOrDeactive.put("ProtocolText", readerRefEncoded.trim());
            jsonActiveOrDeactive.put("CallBackNo", callBackNoEncoded.trim());

            // Every message this class sends to my-data-service is the JSON text followed by a NUL
            // character.
            String jsonToSend = jsonActiveOrDeactive.toString() + "\0";
            sendMessageToService(jsonToSend);

            // For learning, a second message resets all inputs right after the activation. It
            // reuses the same object with Activation false, Reset true and ActiveInputNames set to
            // the encoded ALL_INPUTS.
            if(inputNames.equals(getResources().getString(R.string.learn_device_text))) {
                jsonActiveOrDeactive.put("Activation", false);
                jsonActiveOrDeactive.put("Reset", true);
                activeInputNames = "ALL_INPUTS";
                activeInputNames = Base64.encodeToString(activeInputNames.getBytes("windows-1252"), Base64.DEFAULT);
                jsonActiveOrDeactive.put("ActiveInputNames", activeInputNames);
                jsonToSend = jsonActiveOrDeactive.toString() + "\0";
                sendMessageToService(jsonToSend);
            }

            // The update service receives the input number minus one, so device input 2 is
            // reported as 1 and input 3 as 2. Its activated extra carries "false" for an
            // activation and "true" for a reset.
            if(!inputNames.equals(getResources().getString(R.string.learn_device_text))) {
                if(activeOrDeactive.equals("true")) {
                    // Notify the update service of the alarm status
                    sendUpdateToService("alarmActive", "inputName", inputNames, "type",
                            msgSoundType, "activated", "false", "text", readerRef, "inputID", inputName, "inputNumber", (inputNumber - 1) );
                } else {
                    sendUpdateToService("alarmActive", "inputName", inputNames, "type",
                            msgSoundType, "activated", "true", "text", readerRef, "inputID", inputName, "inputNumber", (inputNumber - 1) );
                }
            }
            // Runs after every message, so a stop or activation re-checks whether the tile should
            // be cleared.
            updateLoneWorkerTile();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the tile only when check-in and no-movement are both stopped; the send-help state is
     * not part of this test.
     */
    private void updateLoneWorkerTile() {
        if(tsNoMovement == TimerStatus.STOPPED && tsCheckIn == TimerStatus.STOPPED){
            Intent stopTimerTileIntent = new Intent("com.fentatra.ECallMobile.action.stop_timer_tile");
            stopTimerTileIntent.setPackage(getPackageName());
            sendBroadcast(stopTimerTileIntent);
            Log.d("LoneWorkerTileService", "STOP_TIMER_TILE");
            Utils.setTimerTileState(getApplicationContext(), false);
        }
    }

    /**
     * Hands the JSON to whatever listens for the "my-data-service" action in this package; nothing
     * comes back to this class.
     */
    private void sendMessageToService(String json) {
        Intent messageService = new Intent("my-data-service");
        messageService.setPackage(getPackageName());
        messageService.putExtra("message", json);
        sendBroadcast(messageService);
    }

    /**
     * Parameters alternate between extra keys and values: inputName, type, activated, text,
     * inputID and inputNumber are keys, each followed by the value stored under it, while "from"
     * is a fixed key.
     */
    private void sendUpdateToService(String from, String inputName, String inputNames,
                                     String type, String inputTypeAdvanced, String activated,
                                     String inputStatus, String text, String readerInformation,
                                     String inputID, String inputIdValue, String inputNumber, Integer value) {
        Intent service = new Intent("my-update-service");
        service.setPackage(getPackageName());
        service.putExtra("from", from);
        service.putExtra(inputName, inputNames);
        service.putExtra(type, inputTypeAdvanced);
        service.putExtra(activated, inputStatus);
        service.putExtra(text, readerInformation);
        service.putExtra(inputID, inputIdValue);
        service.putExtra(inputNumber, value);
        sendBroadcast(service);
    }
}
