package com.fentatra.ECallMobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.LogUtils;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.Utils;

import java.util.concurrent.TimeUnit;

public class LoneWorkerPanicActivity extends AppCompatActivity {
    private static final String TAG = LogUtils.makeLogTag(LoneWorkerPanicActivity.class);

    TextView tvTimeLeft, tvTimeUnit, tvSendForHelpIn;
    ImageView ivBack;
    Button btnOK;
    ProgressBar progressBarCircle;
    /**
     * Full send-help timeout in seconds, read from preferences. It is the progress bar maximum,
     * and when it is zero or below, updateUI ignores every tick.
     */
    int durationMaxSecs = 0;
    /**
     * Timer type from the last tick broadcast. It starts at 2 and changes only when a tick carries
     * the timer_type extra.
     */
    int alarmInt = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Pref.setBooleanValue(this, Config.PREF_IS_SEND_FOR_HELP_ACTIVE,true);
        Utils.setLanguage(this);
        setContentView(R.layout.dialog_sending_help);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        tvTimeLeft = (TextView) findViewById(R.id.tvTimeLeft);
        tvTimeUnit = (TextView) findViewById(R.id.tvTimeUnit);
        btnOK = (Button) findViewById(R.id.tvOKButton);
        progressBarCircle = (ProgressBar) findViewById(R.id.progressBarCircle);
        tvSendForHelpIn = (TextView) findViewById(R.id.tvSendForHelpIn);
        ivBack = (ImageView) findViewById(R.id.ivBackBtn);
        // The timeout is stored as a string and defaults to 60 seconds. A non-numeric stored value
        // makes Integer.parseInt throw here.
        int maxSecs = Integer.parseInt(Pref.getStringValue(this, Config.PREF_SEND_HELP_TIME_OUT,"60"));
        durationMaxSecs = maxSecs;

        Bundle extras = getIntent().getExtras();
        long onTick = -1;
        if (extras != null) {
            onTick = extras.getLong("onTick", -1);
        }
        // onTick is the caller's remaining time in milliseconds, and only a positive value
        // replaces the start value, truncated to whole seconds. For example, 45500 ms shows 45 on
        // a 60-second bar. Without the extra, the bar starts full.
        if (onTick > 0) {
            maxSecs = ((int)(onTick/1000));
        }
        progressBarCircle.setMax(durationMaxSecs);
        progressBarCircle.setProgress(maxSecs);
        tvTimeLeft.setText(String.valueOf(maxSecs));
        String timeUnit = getString(R.string.txt_send_for_help_time_unit);
        // Uppercases only the first character of the localized unit and lowercases the rest.
        String UpperString = timeUnit.substring(0,1).toUpperCase() + timeUnit.substring(1).toLowerCase();
        tvTimeUnit.setText(UpperString);
        tvSendForHelpIn.setText(R.string.txt_send_for_help_in);
        Utils.assignPushDownAnimationToButton(btnOK, 1.2f);
        Utils.assignPushDownAnimationToButton(ivBack, 1.2f);
        // The OK button and the back icon both close with code 0, the same path a timer_inactive
        // broadcast takes.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity(0);
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity(0);
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Registering in both onStart and onResume does no harm, because setupBroadcastReceiver
        // skips a second registration.
        setupBroadcastReceiver(true);
    }
    @Override
    protected void onResume() {
        super.onResume();
        setupBroadcastReceiver(true);
        Pref.setBooleanValue(this, Config.PREF_IS_SEND_FOR_HELP_ACTIVE,true);
        // The status request goes out only after the receiver is registered, and only to this
        // package, so any reply broadcast can reach this screen.
        Intent getTimerStatus = new Intent("com.fentatra.ECallMobile.action.get_send_help_timer_status");
        getTimerStatus.setPackage(getPackageName());
        sendBroadcast(getTimerStatus);
    }
    @Override protected void onPause() {
        super.onPause();
        // With the receiver dropped while paused, this screen does not handle ticks or the
        // finished broadcast in the background.
        setupBroadcastReceiver(false);
        Pref.setBooleanValue(this, Config.PREF_IS_SEND_FOR_HELP_ACTIVE,false);
    }
    @Override public void onDestroy() {
        setupBroadcastReceiver(false);
        Pref.setBooleanValue(this, Config.PREF_IS_SEND_FOR_HELP_ACTIVE,false);
        super.onDestroy();
    }
    /**
     * Ends the countdown. Alarm 1 means the timer ran out and raises the alarm; any other value
     * reports that the user is OK.
     */
    private void closeActivity(Integer alarm) {

        // The lone-worker timers are restarted before the alarm or OK broadcast is sent.
        startTimers();
        if (alarm == 1) {
            Intent sendForHelpCancelIntent = new Intent("com.fentatra.ECallMobile.action.activate_alarm");
            sendForHelpCancelIntent.setPackage(getPackageName());
            sendBroadcast(sendForHelpCancelIntent);
        } else {
            Intent sendForHelpCancelIntent = new Intent("com.fentatra.ECallMobile.action.send_help_i_am_ok");
            sendForHelpCancelIntent.setPackage(getPackageName());
            sendBroadcast(sendForHelpCancelIntent);
        }
        // Cleared first; it is set back to true only when an alarm returns to the call point
        // screen.
        Pref.setBooleanValue(this, Config.PREF_CHECK_ALARMS, false);
        String defaultMenu = Pref.getStringValue(this, Config.PREF_DEFAULT_MENU, "");
        String virtualCallPoint = Pref.getStringValue(this, Config.PREF_VIRTUAL_CALL_POINT, "");
        String timerEnabled = Pref.getStringValue(this, Config.PREF_TIMER_ENABLED, "");
        // Menu "1" needs the virtual call point flag and menu "2" needs the timer flag. A "1" or
        // "2" without its flag starts no screen and only finishes this one.
        if(defaultMenu.equals("1") && virtualCallPoint.equals("true")) {
            if (alarm == 1) {
                Pref.setBooleanValue(this, Config.PREF_CHECK_ALARMS, true);
            }
            // Return to the call point alarm screen
            Intent i = new Intent(this, AlarmButtonActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        if(defaultMenu.equals("2") && timerEnabled.equals("1")) {
            // Return to the lone worker screen
            Intent i = new Intent(this, LoneWorkerActivity.class);
            // Hands the lone worker screen a zero timeout and a zero no-movement finished value.
            i.putExtra("sendforhelp_timeout", "0");
            i.putExtra("com.fentatra.ECallMobile.timer_no_movement.finished", 0);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        // Any other menu value, including the empty default, opens the home alarms screen and
        // reuses an instance already on top of the stack.
        if(!defaultMenu.equals("1") && !defaultMenu.equals("2")) {
            Intent i = new Intent(getApplicationContext(), HomeAlarmsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        // finish runs on every path, whichever screen was started.
        finish();
    }




    /**
     * Tracks registration so setupBroadcastReceiver can be called repeatedly. unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    boolean broadcastReceiverActive = false;
    // Initialize timeReceived receiver
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if(intent != null) {
                if(intent.getAction().equals("com.fentatra.ECallMobile.timer_send_help.tick")) {
                    updateUI(intent);
                }
                // A finished timer raises the alarm with code 1, while timer_inactive closes as if
                // the user pressed OK, with code 0.
                if(intent.getAction().equals("com.fentatra.ECallMobile.timer_send_help.finished")){
                    closeActivity(1);
                }
                if(intent.getAction().equals("com.fentatra.ECallMobile.action.timer_inactive")){
                    closeActivity(0);
                }
            }
        }
    };
    /**
     * true registers for the three timer actions and false unregisters, each at most once. A call
     * that matches the current state does nothing.
     */
    private void setupBroadcastReceiver(boolean setup) {
        if(setup) {
            if(!broadcastReceiverActive) {
                // Register for send-for-help timer broadcasts
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.fentatra.ECallMobile.timer_send_help.tick");
                filter.addAction("com.fentatra.ECallMobile.timer_send_help.finished");
                filter.addAction("com.fentatra.ECallMobile.action.timer_inactive");
                // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out (before API 33
                // through ContextCompat's signature permission).
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                }
                broadcastReceiverActive = true;
            }
        } else {
            if(broadcastReceiverActive) {
                unregisterReceiver(broadcastReceiver);
                broadcastReceiverActive = false;
            }
        }
    }

    /**
     * Applies a tick broadcast to the countdown and returns whether it did. A tick is ignored when
     * the configured duration is zero or below, or when the time_left extra is missing.
     */
    public boolean updateUI(Intent intent) {
        if(durationMaxSecs<= 0) {
            return false;
        }

        if(!intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.time_left")) {
            return false;
        }
        long timeLeftMillis = intent.getLongExtra("com.fentatra.ECallMobile.timer_send_help.time_left", 0);
        // Milliseconds are truncated to seconds: 4999 ms shows 4, and 999 ms shows 0.
        long timeLeftSecs = TimeUnit.MILLISECONDS.toSeconds(timeLeftMillis);
        int currentTime = (int) timeLeftSecs;
        // At 0 the caption switches to the "now" text, and at 1 or 0 the unit switches to the
        // singular string. Neither is switched back if a later tick reports more time.
        if (currentTime == 0) {
            tvSendForHelpIn.setText(R.string.txt_send_for_help_now);
        }
        if (currentTime <= 1) {
            String timeUnit = getString(R.string.txt_send_for_help_time_unit1);
            String UpperString = timeUnit.substring(0,1).toUpperCase() + timeUnit.substring(1).toLowerCase();
            tvTimeUnit.setText(UpperString);
        }
        // The progress counts down against the durationMaxSecs maximum set in onCreate.
        progressBarCircle.setProgress(currentTime);
        tvTimeLeft.setText(String.valueOf(timeLeftSecs));
        if (intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.timer_type")) {
            alarmInt = intent.getIntExtra("com.fentatra.ECallMobile.timer_send_help.timer_type",2);
        }
        return true;
    }
    /**
     * Restarts the lone-worker timers from the stored minutes. When both values are zero or below,
     * it returns false and sends no start broadcast, but the settings update has already gone out.
     */
    private boolean startTimers() {
        sendSettingsUpdateToServiceSendingForHelp();
        int minutesCheckIn = Pref.getintValue(this, Config.PREF_LONE_WORKER_CHECK_IN, 0);
        int minutesNoMov = Pref.getintValue(this, Config.PREF_LONE_WORKER_NO_MOVEMENT, 0);
        // Casting to long before multiplying keeps large minute values from overflowing int; for
        // example, 30 minutes gives 1,800,000 ms.
        long millisCheckIn = ((long) minutesCheckIn) * 60 * 1000;
        long millisNoMov = ((long) minutesNoMov) * 60 * 1000;
        // Unlike the two durations, the send-help timeout stays in seconds.
        long timeouSendHelpInSecs = Long.parseLong(Pref.getStringValue(LoneWorkerPanicActivity.this, Config.PREF_SEND_HELP_TIME_OUT,"60"));
        int motionSensitivty = Integer.parseInt(Pref.getStringValue(this, Config.PREF_MOTION_SENSITIVITY,"50"));
        String workerLocation = Pref.getStringValue(this, Config.PREF_WORKER_LOCATION,"");

        Intent startTimer = new Intent("com.fentatra.ECallMobile.action.start_timer");
        startTimer.setPackage(getPackageName());
        if(minutesCheckIn<=0 && minutesNoMov<=0) {
            return false;
        }
        // timer_type 2 runs both timers, 0 only the check-in timer and 1 only the no-movement
        // timer. Each intent carries only the durations its type uses.
        if(minutesCheckIn>0 && minutesNoMov>0) {
            startTimer.putExtra("com.fentatra.ECallMobile.action.timer_type", 2);
            startTimer.putExtra("com.fentatra.ECallMobile.check_in_timer.duration", millisCheckIn);
            startTimer.putExtra("com.fentatra.ECallMobile.timer_no_movement.duration", millisNoMov);
            startTimer.putExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity", motionSensitivty);
            startTimer.putExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", timeouSendHelpInSecs);
        }
        else if(minutesCheckIn>0) {
            startTimer.putExtra("com.fentatra.ECallMobile.action.timer_type", 0);
            startTimer.putExtra("com.fentatra.ECallMobile.check_in_timer.duration", millisCheckIn);
            startTimer.putExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity", motionSensitivty);
            startTimer.putExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", timeouSendHelpInSecs);
        }
        else if(minutesNoMov>0) {
            startTimer.putExtra("com.fentatra.ECallMobile.action.timer_type", 1);
            startTimer.putExtra("com.fentatra.ECallMobile.timer_no_movement.duration", millisNoMov);
            startTimer.putExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity", motionSensitivty);
            startTimer.putExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", timeouSendHelpInSecs);
        }
        sendBroadcast(startTimer);
        // The timer tile is marked on only after the start broadcast has been sent.
        Utils.setTimerTileState(LoneWorkerPanicActivity.this, true);
        return true;
    }
    /**
     * Pushes the sound, vibration and sound id settings to the service as three broadcasts built
     * by Utils.
     */
    private void sendSettingsUpdateToServiceSendingForHelp() {

        // Add Sound
        String sound = Pref.getStringValue(this, Config.PREF_LONE_WORKER_ADD_SOUND, "0");
        // Sound is off only for "0", which is also the default; any other stored value turns it
        // on.
        if(sound.equals("0")) {
            sendBroadcast(Utils.sendUpdateToServiceAddSound(this, false));
        } else {
            sendBroadcast(Utils.sendUpdateToServiceAddSound(this, true));
        }

        // Vibrate
        String vibrate = Pref.getStringValue(this, Config.PREF_LONE_WORKER_VIBRATE, "1");
        // Vibration defaults to "1", and only "0" turns it off.
        if(vibrate.equals("0")) {
            sendBroadcast(Utils.sendUpdateToServiceVibrate(this, false));
        } else {
            sendBroadcast(Utils.sendUpdateToServiceVibrate(this, true));
        }
        // Set Sound Type
        int soundType = Integer.parseInt(Pref.getStringValue(this, Config.PREF_LONE_WORKER_SOUND_ID, "7"));
        sendBroadcast(Utils.sendUpdateToServiceSoundID(this, soundType));
    }
}
