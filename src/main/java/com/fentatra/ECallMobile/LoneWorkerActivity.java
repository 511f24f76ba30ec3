package com.fentatra.ECallMobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.Constants;
import com.fentatra.ECallMobile.utils.CryptLib;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.Utils;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.SeekParams;
import com.warkiz.tickseekbar.TickSeekBar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoneWorkerActivity extends AppCompatActivity {
    public static final String TAG = LoneWorkerActivity.class.getSimpleName();
    EditText edt_location;
    Button btn_clear;
    TextView tvMainTitle, txt_check_in_time, txt_no_movement_time, txt_check_in_title, txt_no_movement_title;
    ImageView iv_back, iv_panic;
    RelativeLayout rl_setting, rl_panic_layout, rl_panic_button, rl_start, rl_stop;
    private static final int RECEIVE_MOTION = 121;
    ImageView iv_plus_no_movement, iv_minus_check_in, iv_plus_check_in, iv_minus_no_movement;
    TickSeekBar tsbCheckIn, tsbNoMovement;
    long down;
    long up = 0L;
    int intSecondsCtr = 0;
    boolean isPressed = false;
    boolean displayToastMsg = false;
    Constants.ACTIVITY_ACTION lastAction = Constants.ACTIVITY_ACTION.CREATE;
    private CountDownTimer countDownTimer = null;
    DefaultLifecycleObserver processObserver;
    String panicInputName = ""; // variable for use in sending send for help
    private static final int RECEIVE_HELP = 122;
    String checkInTimerInputName = "";
    String timerNoMovementInputName = "";
    LinearLayout ablLogin;
    public String decode(String encoded) {
        String text = "";
        try {
            byte[] data = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
            text = new String(data, "windows-1252");
        } catch (Exception e) {

        }
        return text;

    }
    private void getAlarmListResponse(String msg) {
        JSONObject jObj = null;

        try {
            jObj = new JSONObject(msg);
            String encodedObjectID = jObj.optString("ObjectID");
            String action = decode(encodedObjectID);
            if (action.endsWith("ResReqVirtualCallPointList")) {
                JSONArray jsonArray = jObj.optJSONArray("InputArray");

                String activated;
                if (jsonArray.length() > 0) {
                    JSONObject alarm = jsonArray.optJSONObject(0);
                    activated = alarm.optString("Activated");
                    String inputName = alarm.optString("InputName");
                    panicInputName = decode(inputName);

                    if (activated.equals("true") && displayToastMsg) {
                        Utils.showCustomToast(this, getString(R.string.txt_alarm_is_active), "red", false);
                        displayToastMsg = false;
                    }
                }
                if (jsonArray.length() > 1) {
                    JSONObject alarm = jsonArray.optJSONObject(1);
                    activated = alarm.optString("Activated");
                    String inputName = alarm.optString("InputName");
                    checkInTimerInputName = decode(inputName);
                }
                if (jsonArray.length() > 2) {
                    JSONObject alarm = jsonArray.optJSONObject(2);
                    activated = alarm.optString("Activated");
                    String inputName = alarm.optString("InputName");
                    timerNoMovementInputName = decode(inputName);
                }

                if (jsonArray.length() > 0) {
                    ablLogin.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject record = jsonArray.optJSONObject(i);
                        String active = record.optString("Activated");
                        if (active.equals("true")) {
                            ablLogin.setBackgroundColor(getResources().getColor(R.color.colorRed));
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private BroadcastReceiver loneWorkerTimerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {

                if (intent.getAction().equals("com.fentatra.ECallMobile.check_in_timer.tick")) {
                    updateUICheckIn(intent);
                }
                if (intent.getAction().equals("com.fentatra.ECallMobile.timer_no_movement.tick")) {
                    updateUINoMovement(intent);
                }

                if (intent.getAction().equals("com.fentatra.ECallMobile.check_in_timer.finished")) {
                    int timeOut = 0;
                    if (intent.hasExtra("com.fentatra.ECallMobile.check_in_timer.send_help_time_out")) {
                        timeOut = Integer.parseInt(intent.getStringExtra("com.fentatra.ECallMobile.check_in_timer.send_help_time_out"));
                    }
                    launchSendingForHelpDialog(timeOut);
                }
                if (intent.getAction().equals("com.fentatra.ECallMobile.timer_no_movement.finished")) {
                    int timeOut = 0;
                    if (intent.hasExtra("com.fentatra.ECallMobile.timer_no_movement.send_help_time_out")) {
                        timeOut = Integer.parseInt(intent.getStringExtra("com.fentatra.ECallMobile.timer_no_movement.send_help_time_out"));
                    }
                    launchSendingForHelpDialog(timeOut);
                }

                if (intent.getAction().equals("com.fentatra.ECallMobile.timer_send_help.tick")) {
                    if (intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.time_left")) {
                        long timeLeft = intent.getLongExtra("com.fentatra.ECallMobile.timer_send_help.time_left", 0);

                        int timeOut = (int) TimeUnit.MILLISECONDS.toSeconds(timeLeft);
                        launchSendingForHelpDialog(timeOut);
                    }
                }
                if (intent.getAction().equals("com.fentatra.ECallMobile.action.timer_inactive")) {
                    closeActivity();
                }
            }
        }
    };
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            try {
                message = Utils.decompressString(message);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!message.equals("disconnected")) {

                try {
                    JSONObject json = new JSONObject(message);
                    String encodedResponse = json.optString("ObjectID");
                    String objectID = decode(encodedResponse);

                    if (objectID.equals("TAES256PacketV1")) // encrypted
                    {
                        String payload = json.optString("Payload");
                        CryptLib cryptLib = new CryptLib();
                        message = cryptLib.decryptCipherTextWithRandomIV(payload, Pref.getStringValue(LoneWorkerActivity.this, Config.PREF_SYSTEM_KEY_V2, "") + new String(Config.PREF_STATIC_ENCRYPTION_KEY, "UTF-8"));

                        JSONObject jsonEnc = new JSONObject(message);

                        encodedResponse = jsonEnc.optString("ObjectID");
                        objectID = decode(encodedResponse);
                    }

                    if (objectID.equals("ResReqVirtualCallPointList")) {
                        getAlarmListResponse(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        }


    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastAction = Constants.ACTIVITY_ACTION.CREATE;
        Utils.setLanguage(this);
        setContentView(R.layout.activity_lone_worker);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        iv_back = findViewById(R.id.ivBackLoneWorker);
        iv_panic = findViewById(R.id.iv_panic);
        edt_location = findViewById(R.id.edt_location);
        txt_check_in_time = findViewById(R.id.txt_motion_sensitivity);
        txt_no_movement_time = findViewById(R.id.txt_no_movment_detect_time);
        tvMainTitle = findViewById(R.id.tvMainTitle);
        txt_check_in_title = findViewById(R.id.txt_checkin_time_title);
        txt_no_movement_title = findViewById(R.id.txt_no_movment_detect_time_title);
        btn_clear = findViewById(R.id.btn_clear);
        rl_start = findViewById(R.id.rl_start);
        rl_stop = findViewById(R.id.rl_stop);
        rl_setting = findViewById(R.id.rl_setting);
        rl_panic_layout = findViewById(R.id.rl_panic_layout);
        rl_panic_button = findViewById(R.id.rl_panic_button);
        tsbCheckIn = findViewById(R.id.tsbCheckIn);
        tsbNoMovement = findViewById(R.id.tsbloneworkerNoMovment);
        iv_plus_check_in = findViewById(R.id.ivPlus);
        iv_minus_check_in = findViewById(R.id.ivMinus);
        iv_plus_no_movement = findViewById(R.id.ivPlusNoMovement);
        iv_minus_no_movement = findViewById(R.id.ivMinusNoMovement);
        ablLogin = findViewById(R.id.ablLogin);
        translateTexts();
        resizePanicButton();
        loadSettingsData();
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                edt_location.setText("");

            }
        });
        tsbCheckIn.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {

                long value = (TimeUnit.MINUTES.toMillis(seekParams.progress));
                txt_check_in_time.setText(Utils.hmsTimeFormatter(value));
                Pref.setIntValue(getApplicationContext(), Config.PREF_LONE_WORKER_CHECK_IN, seekParams.progress);
                // Send broadcast to service to save settings
                Intent intent = new Intent("com.fentatra.ECallMobile.action.lone_worker_settings");
                intent.setPackage(getPackageName());
                intent.putExtra("com.fentatra.ECallMobile.settings.worker_check_in", seekParams.progress);
                sendBroadcast(intent);

            }

            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {

            }
        });


        tsbCheckIn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // Ignore user input
            }
        });


        tsbNoMovement.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {

                long value = (TimeUnit.MINUTES.toMillis(seekParams.progress));

                txt_no_movement_time.setText(Utils.hmsTimeFormatter(value));
                Pref.setIntValue(getApplicationContext(), Config.PREF_LONE_WORKER_NO_MOVEMENT, seekParams.progress);
                // Send broadcast to service to save settings
                Intent intent = new Intent("com.fentatra.ECallMobile.action.lone_worker_settings");
                intent.setPackage(getPackageName());
                intent.putExtra("com.fentatra.ECallMobile.settings.worker_no_movement", seekParams.progress);
                sendBroadcast(intent);
            }

            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {

            }
        });
        tsbNoMovement.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // Ignore user input
            }
        });

        edt_location.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Pref.setStringValue(getApplicationContext(), Config.PREF_WORKER_LOCATION, "" + edt_location.getText().toString());


                if (!edt_location.getText().toString().equals("")) {
                    btn_clear.setVisibility(View.VISIBLE);
                } else {
                    btn_clear.setVisibility(View.GONE);
                }
                Log.d(TAG, edt_location.getText().toString());
                Intent intent = new Intent("com.fentatra.ECallMobile.action.lone_worker_settings");
                intent.setPackage(getPackageName());
                intent.putExtra("com.fentatra.ECallMobile.settings.worker_location", edt_location.getText().toString());
                sendBroadcast(intent);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Pref.setStringValue(getApplicationContext(), Config.PREF_WORKER_LOCATION, "" + edt_location.getText().toString());
                if (!edt_location.getText().toString().equals("")) {
                    btn_clear.setVisibility(View.VISIBLE);
                } else {
                    btn_clear.setVisibility(View.GONE);
                }
                Log.d(TAG, edt_location.getText().toString());
            }
        });
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pref.setBooleanValue(LoneWorkerActivity.this, Config.PREF_CHECK_ALARMS, true);
                Intent intent = new Intent(LoneWorkerActivity.this, AlarmButtonActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();

            }
        });
        iv_plus_check_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();

                int seekProgress = tsbCheckIn.getProgress();
                if (seekProgress >= 5) {
                    seekProgress += 5;
                } else {
                    seekProgress += 1;
                }

                if (seekProgress > 0) {
                    iv_minus_check_in.setVisibility(View.VISIBLE);

                }
                if (seekProgress == 120) {
                    iv_plus_check_in.setVisibility(View.GONE);
                }
                tsbCheckIn.setProgress(seekProgress);

            }
        });
        iv_plus_no_movement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();

                int seekProgress = tsbNoMovement.getProgress();
                if (seekProgress >= 5) {
                    seekProgress += 5;
                } else {
                    seekProgress += 1;
                }

                if (seekProgress > 0) {
                    iv_minus_no_movement.setVisibility(View.VISIBLE);

                }
                if (seekProgress == 120) {
                    iv_plus_no_movement.setVisibility(View.GONE);
                }

                tsbNoMovement.setProgress(seekProgress);

            }
        });
        iv_minus_check_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                int seekProgress = tsbCheckIn.getProgress();
                if (seekProgress > 5) {
                    seekProgress -= 5;
                } else {
                    seekProgress -= 1;
                }
                if (seekProgress < 0) {
                    seekProgress = 0;
                }
                if (seekProgress == 115) {
                    iv_plus_check_in.setVisibility(View.VISIBLE);
                } else if (seekProgress == 0) {
                    iv_minus_check_in.setVisibility(View.GONE);

                } else {
                    iv_minus_check_in.setVisibility(View.VISIBLE);
                }
                tsbCheckIn.setProgress(seekProgress);
            }
        });
        iv_minus_no_movement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                int seekProgress = tsbNoMovement.getProgress();
                if (seekProgress > 5) {
                    seekProgress -= 5;
                } else {
                    seekProgress -= 1;
                }
                if (seekProgress < 0) {
                    seekProgress = 0;
                }
                if (seekProgress == 115) {
                    iv_plus_no_movement.setVisibility(View.VISIBLE);
                } else if (seekProgress == 0) {
                    iv_minus_no_movement.setVisibility(View.GONE);

                } else {
                    iv_minus_no_movement.setVisibility(View.VISIBLE);
                }
                tsbNoMovement.setProgress(seekProgress);
            }
        });

        rl_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                startTimers();
            }
        });

        rl_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                stopTimers();
            }
        });
        rl_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                Intent intent = new Intent(getApplicationContext(), LoneWorkerSettingsActivity.class);
                startActivityForResult(intent, RECEIVE_MOTION);
            }
        });
        rl_panic_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }
        });

        rl_panic_button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.clearAnimation();
                startCountdown();
                return false;
            }
        });

        Utils.assignPushDownAnimationToButton(iv_back, 1.2f);
        Utils.assignPushDownAnimationToButton(rl_start, 1.1f);
        Utils.assignPushDownAnimationToButton(rl_stop, 1.1f);
        Utils.assignPushDownAnimationToButton(rl_panic_button, 1.1f);
        Utils.assignPushDownAnimationToButton(rl_setting, 1.1f);
        Utils.assignPushDownAnimationToButton(iv_plus_check_in, 1.2f);
        Utils.assignPushDownAnimationToButton(iv_minus_check_in, 1.2f);
        Utils.assignPushDownAnimationToButton(iv_plus_no_movement, 1.2f);
        Utils.assignPushDownAnimationToButton(iv_minus_no_movement, 1.2f);

        Bundle bundle = getIntent().getExtras();
        long timeOut = Long.parseLong(bundle.getString("sendforhelp_timeout"));

        if (timeOut > 0) {
            if (bundle.getInt("com.fentatra.ECallMobile.timer_no_movement.finished", 0) == 1) {
                launchSendingForHelpDialog(timeOut);
            }
        }
        processObserver = new DefaultLifecycleObserver() {
            @Override
            public synchronized void onStart(@NonNull LifecycleOwner owner) {
            }

            @Override
            public synchronized void onResume(@NonNull LifecycleOwner owner) {
            }

            @Override
            public synchronized void onPause(@NonNull LifecycleOwner owner) {
                lastAction = Constants.ACTIVITY_ACTION.PAUSE;
            }
        };
        ProcessLifecycleOwner.get().getLifecycle().addObserver(processObserver);


    }

    private void SendAlarmsRequest() {
        try {
            String objectId = "FuncReqVirtualCallPointList";
            String cmd64 = android.util.Base64.encodeToString(objectId.getBytes("windows-1252"), android.util.Base64.DEFAULT);

            String deviceCode = "ECD:" + Pref.getStringValue(this, Config.PREF_CURRENT_USER_ID, "");
            String deviceCode64 = android.util.Base64.encodeToString(deviceCode.getBytes("windows-1252"), Base64.DEFAULT);


            JSONObject json = new JSONObject();
            json.put("ObjectID", cmd64.trim());
            json.put("DeviceCode", deviceCode64.trim());

            String message = json.toString();

            message = message + "\u0000";
            sendMessageToService(message);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void startCountdown() {
        if (countDownTimer != null) return;
        countDownTimer = new CountDownTimer(3000L, 1000L) {
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000 + 1;
                if (seconds <= 3) {
                    String unit = getString(R.string.txt_send_for_help_time_unit);
                    if (seconds <= 1) {
                        unit = getString(R.string.txt_send_for_help_time_unit1);
                    }
                    Utils.showCustomToast(LoneWorkerActivity.this, String.valueOf(seconds) + " " + unit, "orange", true);
                }

            }

            public void onFinish() {

                Utils.showCustomToast(LoneWorkerActivity.this, getString(R.string.txt_send_for_help_now), "red", true);
                displayToastMsg = true;

                sendActiveOrDeactive("true", panicInputName, "", "normal", "", "", "", 1);
                sendAlarmRequestWithDelay();
            }
        }.start();
    }

    private void sendAlarmRequestWithDelay() {
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SendAlarmsRequest();
                timer.cancel();
            }
        }, 1000L);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentatra.ECallMobile.check_in_timer.tick");
        filter.addAction("com.fentatra.ECallMobile.check_in_timer.finished");
        filter.addAction("com.fentatra.ECallMobile.timer_no_movement.tick");
        filter.addAction("com.fentatra.ECallMobile.timer_no_movement.finished");
        filter.addAction("com.fentatra.ECallMobile.timer_send_help.tick");
        filter.addAction("com.fentatra.ECallMobile.timer_send_help.finished");
        filter.addAction("com.fentatra.ECallMobile.action.timer_inactive");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(loneWorkerTimerReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, loneWorkerTimerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mMessageReceiver, new IntentFilter("my-data"), RECEIVER_NOT_EXPORTED);
        else {
            ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("my-data"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        displayTimes();
        if (lastAction == Constants.ACTIVITY_ACTION.PAUSE) {
            Intent intent = new Intent("com.fentatra.ECallMobile.action.get_timer_status");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        lastAction = Constants.ACTIVITY_ACTION.RESUME;
        sendAlarmRequestWithDelay();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(loneWorkerTimerReceiver);
        unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(processObserver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RECEIVE_MOTION) {
            if (resultCode == RESULT_OK) {
                lastAction = Constants.ACTIVITY_ACTION.RESUME;
            }
        }
    }

    private void closeActivity() {
        String defaultMenu = Pref.getStringValue(this, Config.PREF_DEFAULT_MENU, "");
        String isVirtualCallPointEnabled = Pref.getStringValue(this, Config.PREF_VIRTUAL_CALL_POINT, "");
        String isTimerEnabled = Pref.getStringValue(this, Config.PREF_TIMER_ENABLED, "");

        if (defaultMenu.equals("1") && isVirtualCallPointEnabled.equals("true")) {
            Pref.setBooleanValue(this, Config.PREF_CHECK_ALARMS, true);
            Intent intent = new Intent(this, AlarmButtonActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        }
        if (defaultMenu.equals("2") && isTimerEnabled.equals("1")) {
            Intent intent = new Intent(this, LoneWorkerActivity.class);
            intent.putExtra("sendforhelp_timeout", "0");
            intent.putExtra("com.fentatra.ECallMobile.timer_no_movement.finished", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        if (!(defaultMenu.equals("1") || defaultMenu.equals("2"))) {
            Intent intent = new Intent(getApplicationContext(), HomeAlarmsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    private void translateTexts() {
        tvMainTitle.setText(getString(R.string.lone_worker));
        txt_check_in_title.setText(getString(R.string.txt_lone_worker_check_in_time));
        txt_no_movement_title.setText(getString(R.string.txt_lone_worker_no_movement_time));
    }

    private void resizePanicButton() {

        final RelativeLayout rl_Buttons = findViewById(R.id.rl_buttons);
        ViewTreeObserver vto = rl_Buttons.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int width = rl_Buttons.getMeasuredWidth();
                int height = rl_Buttons.getMeasuredHeight();
                int minSize = Math.min(height, width);

                LinearLayout ll_buttons = findViewById(R.id.ll_buttons);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(minSize, minSize);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                ll_buttons.setLayoutParams(lp);
                ll_buttons.requestLayout();


                RelativeLayout rl_panicLayout = findViewById(R.id.rl_panic_square_layout);
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(minSize, minSize);
                lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                rl_panicLayout.setLayoutParams(lp1);
                rl_panicLayout.requestLayout();


                int sizePanic = (int) (minSize * 0.4761904776096344);

                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(sizePanic, sizePanic);
                lp2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                rl_panic_layout.setLayoutParams(lp2);
                rl_panic_layout.requestLayout();

                if (minSize < 900) {
                    ImageView iv_setting = findViewById(R.id.iv_settingIcon);
                    ImageView iv_start = findViewById(R.id.iv_startIcon);
                    ImageView iv_stop = findViewById(R.id.iv_stopIcon);

                    ViewGroup.MarginLayoutParams marginParamsSetting = (ViewGroup.MarginLayoutParams) iv_setting.getLayoutParams();
                    ViewGroup.MarginLayoutParams marginParamsStart = (ViewGroup.MarginLayoutParams) iv_start.getLayoutParams();
                    ViewGroup.MarginLayoutParams marginParamsStop = (ViewGroup.MarginLayoutParams) iv_stop.getLayoutParams();

                    marginParamsSetting.rightMargin = 80;
                    marginParamsStart.leftMargin = 80;
                    marginParamsStop.leftMargin = 80;

                }

                rl_Buttons.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void loadSettingsData() {
        rl_stop.setEnabled(true);
        rl_start.setEnabled(true);

        String loneWorkerLocation = Pref.getStringValue(getApplicationContext(), Config.PREF_WORKER_LOCATION, "");
        edt_location.setText("" + loneWorkerLocation);

        txt_check_in_time.setText(Utils.hmsTimeFormatter(0));
        int loneWorkerCheckInTime = Pref.getintValue(getApplicationContext(), Config.PREF_LONE_WORKER_CHECK_IN, 0);
        tsbCheckIn.setProgress(loneWorkerCheckInTime);
        if (loneWorkerCheckInTime <= 0) {
            iv_minus_check_in.setVisibility(View.GONE);
            iv_plus_check_in.setVisibility(View.VISIBLE);

        } else if (loneWorkerCheckInTime >= 120) {
            iv_minus_check_in.setVisibility(View.VISIBLE);
            iv_plus_check_in.setVisibility(View.GONE);
        } else {
            iv_minus_check_in.setVisibility(View.VISIBLE);
            iv_plus_check_in.setVisibility(View.VISIBLE);
        }
        txt_no_movement_time.setText(Utils.hmsTimeFormatter(0));
        int loneWorkerNoMovementTime = Pref.getintValue(getApplicationContext(), Config.PREF_LONE_WORKER_NO_MOVEMENT, 0);

        tsbNoMovement.setProgress(loneWorkerNoMovementTime);
        if (loneWorkerNoMovementTime <= 0) {
            iv_minus_no_movement.setVisibility(View.GONE);
            iv_plus_no_movement.setVisibility(View.VISIBLE);

        } else if (loneWorkerNoMovementTime >= 120) {
            iv_minus_no_movement.setVisibility(View.VISIBLE);
            iv_plus_no_movement.setVisibility(View.GONE);
        } else {
            iv_minus_no_movement.setVisibility(View.VISIBLE);
            iv_plus_no_movement.setVisibility(View.VISIBLE);
        }

    }


    private void displayTimes() {
        int checkInTime = Pref.getintValue(getApplicationContext(), Config.PREF_LONE_WORKER_CHECK_IN, 0);
        long millis = (TimeUnit.MINUTES.toMillis(checkInTime));

        txt_check_in_time.setText(Utils.hmsTimeFormatter(millis));

        int noMovementTime = Pref.getintValue(getApplicationContext(), Config.PREF_LONE_WORKER_NO_MOVEMENT, 0);
        long noMovementMillis = (TimeUnit.MINUTES.toMillis(noMovementTime));
        txt_no_movement_time.setText(Utils.hmsTimeFormatter(noMovementMillis));
    }


    private void startCheckInTimer(long checkInDuration) {
        long sendForHelpTimeOut = Long.parseLong(Pref.getStringValue(this, Config.PREF_SEND_HELP_TIME_OUT, "60"));

        int motionSensitivity = Integer.parseInt(Pref.getStringValue(this, Config.PREF_MOTION_SENSITIVITY, "50"));

        Intent intent = new Intent("com.fentatra.ECallMobile.action.start_timer");
        intent.setPackage(getPackageName());
        intent.putExtra("com.fentatra.ECallMobile.action.timer_type", 0);

        intent.putExtra("com.fentatra.ECallMobile.check_in_timer.duration", checkInDuration);
        intent.putExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity", motionSensitivity);
        intent.putExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", sendForHelpTimeOut);
        intent.putExtra("com.fentatra.ECallMobile.check_in_timer.input_name", checkInTimerInputName);
        sendBroadcast(intent);

    }

    private void startNoMovementTimer(long durationNoMovement) {
        long sendForHelpTimeOut = Long.parseLong(Pref.getStringValue(this, Config.PREF_SEND_HELP_TIME_OUT, "60"));
        int motionSensitivity = Integer.parseInt(Pref.getStringValue(this, Config.PREF_MOTION_SENSITIVITY, "50"));

        Intent intent = new Intent("com.fentatra.ECallMobile.action.start_timer");
        intent.setPackage(getPackageName());
        intent.putExtra("com.fentatra.ECallMobile.action.timer_type", 1);

        intent.putExtra("com.fentatra.ECallMobile.timer_no_movement.duration", durationNoMovement);
        intent.putExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity", motionSensitivity);
        intent.putExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", sendForHelpTimeOut);
        intent.putExtra("com.fentatra.ECallMobile.timer_no_movement.input_name", timerNoMovementInputName);
        sendBroadcast(intent);
    }

    private void startBothTimers(long checkInDuration, long durationNoMovement) {
        long sendForHelpTimeOut = Long.parseLong(Pref.getStringValue(this, Config.PREF_SEND_HELP_TIME_OUT, "60"));
        int motionSensitivity = Integer.parseInt(Pref.getStringValue(this, Config.PREF_MOTION_SENSITIVITY, "50"));

        Intent intent = new Intent("com.fentatra.ECallMobile.action.start_timer");
        intent.setPackage(getPackageName());
        intent.putExtra("com.fentatra.ECallMobile.action.timer_type", 2);

        intent.putExtra("com.fentatra.ECallMobile.check_in_timer.duration", checkInDuration);
        intent.putExtra("com.fentatra.ECallMobile.timer_no_movement.duration", durationNoMovement);
        intent.putExtra("com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity", motionSensitivity);
        intent.putExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", sendForHelpTimeOut);
        intent.putExtra("com.fentatra.ECallMobile.check_in_timer.input_name", checkInTimerInputName);
        intent.putExtra("com.fentatra.ECallMobile.timer_no_movement.input_name", timerNoMovementInputName);
        sendBroadcast(intent);
    }

    private void launchSendingForHelpDialog(long timeOut) {
        // Do not launch the sending for help screen while the app is in the background
        if (Pref.getBooleanValue(this, Config.PREF_IS_APP_IN_BACKGROUND, false)) {
            return;
        }
        if (Pref.getBooleanValue(this, Config.PREF_IS_SEND_FOR_HELP_ACTIVE, false)) return;
        Intent intent = new Intent(this, LoneWorkerPanicActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("sendforhelp_timeout", timeOut);
        startActivity(intent);
        finish();
    }

    private void sendActiveOrDeactive(String inputActiveDeactive, String inputName, String inputText, String type, String inputActive, String activation, String reset, Integer index) {

        JSONObject message = null;
        try {
            String callBackNo = Utils.getPhoneNumber(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)), this, "LoneWorkerActivity>>", "sendActiveOrDeactive>>");

            byte[] byteData = "ProcWirelessMsg".getBytes("windows-1252");
            String cmd64 = Base64.encodeToString(byteData, Base64.DEFAULT);

            String deviceCode = "ECD:" + Pref.getStringValue(this, Config.PREF_CURRENT_USER_ID, "");
            String deviceCode64 = Base64.encodeToString(deviceCode.getBytes("windows-1252"), Base64.DEFAULT);

            String inputName64 = Base64.encodeToString(inputName.getBytes("windows-1252"), Base64.DEFAULT);
            String inputText64 = Base64.encodeToString(inputText.getBytes("windows-1252"), Base64.DEFAULT);
            String callBackNo64 = "";
            try {
                callBackNo64 = Base64.encodeToString(callBackNo.getBytes("windows-1252"), Base64.DEFAULT);
            } catch (Exception e) {
            }

            message = new JSONObject();
            message.put("ObjectID", cmd64.trim());
            message.put("DeviceCode", deviceCode64.trim());
            message.put("DeviceInputNo", index.toString());

            String learnDeviceText = getResources().getString(R.string.learn_device_text);
            if (inputName.equals(learnDeviceText)) {
                String learnDeviceActiveAlarms = getResources().getString(R.string.default_learn_alarm_types);
                String learnDeviceActiveAlarms64 = Base64.encodeToString(learnDeviceActiveAlarms.getBytes("windows-1252"), Base64.DEFAULT);
                message.put("ActiveInputNames", learnDeviceActiveAlarms64.trim());
                message.put("Activation", true);
                message.put("Reset", false);

            } else {
                message.put("ActiveInputNames", inputName64.trim());
                if (type.equals("normal")) {
                    if (inputActiveDeactive.equals("true")) {
                        message.put("Activation", true);
                        message.put("Reset", false);
                    }

                    if (inputActiveDeactive.equals("false")) {
                        message.put("Activation", false);
                        message.put("Reset", true);
                    }
                }
            }
            if (type.equals("button")) {
                message.put("Activation", true);
                message.put("Reset", false);
            }
            String locationGroupText = "";
            message.put("LocationGroupText", locationGroupText);
            message.put("ProtocolText", inputText64.trim());
            message.put("CallBackNo", callBackNo64.trim());
            String messageJson = message.toString();
            messageJson = messageJson + "\u0000";
            sendMessageToService(messageJson);
            if (inputName.equals(getResources().getString(R.string.learn_device_text))) {
                message.put("Activation", false);
                message.put("Reset", true);
                message.put("ActiveInputNames", Base64.encodeToString("ALL_INPUTS".getBytes("windows-1252"), Base64.DEFAULT));
                messageJson = message.toString();
                messageJson = messageJson + "\u0000";
                sendMessageToService(messageJson);
            }
            if (!inputName.equals(getResources().getString(R.string.learn_device_text))) {
                if (inputActiveDeactive.equals("true")) {

                    sendUpdateToService("alarmActive", "inputName", inputName, "type", type, "activated", "false",
                            "text", inputText, "inputID", inputActive, "inputNumber", index - 1);
                } else {

                    sendUpdateToService("alarmActive", "inputName", inputName, "type", type, "activated", "true",
                            "text", inputText, "inputID", inputActive, "inputNumber", index - 1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendMessageToService(String data) {

        Intent intent = new Intent("my-data-service");
        intent.setPackage(getPackageName());
        intent.putExtra("message", data);
        sendBroadcast(intent);
    }

    private void sendUpdateToService(String fromWhere, String contentName1, String content1, String contentName2, String content2,
                                     String contentName3, String content3, String contentName4, String content4, String contentName5,
                                     String content5, String contentName6, Integer content6) {
        Intent intent = new Intent("my-update-service");
        intent.setPackage(getPackageName());
        intent.putExtra("from", fromWhere);
        intent.putExtra(contentName1, content1);
        intent.putExtra(contentName2, content2);
        intent.putExtra(contentName3, content3);
        intent.putExtra(contentName4, content4);
        intent.putExtra(contentName5, content5);
        intent.putExtra(contentName6, content6);
        sendBroadcast(intent);
    }

    public boolean updateUINoMovement(Intent intent) {
        if (intent.hasExtra("com.fentatra.ECallMobile.timer_no_movement.time_left")) {
            long millisUntilFinished = intent.getLongExtra("com.fentatra.ECallMobile.timer_no_movement.time_left", 0);
            if (intent.hasExtra("com.fentatra.ECallMobile.timer_no_movement.start")) {
                if (intent.getIntExtra("com.fentatra.ECallMobile.timer_no_movement.start", 0) == 1) {
                    animateText(txt_no_movement_time);
                }
            }
            txt_no_movement_time.setText(Utils.hmsTimeFormatter(millisUntilFinished));
            return true;
        }
        return false;
    }

    public boolean updateUICheckIn(Intent intent) {
        if (intent.hasExtra("com.fentatra.ECallMobile.check_in_timer.time_left")) {
            long millisUntilFinished = intent.getLongExtra("com.fentatra.ECallMobile.check_in_timer.time_left", 0);
            txt_check_in_time.setText(Utils.hmsTimeFormatter(millisUntilFinished));
            return true;
        }
        return false;
    }

    private void stopTimers() {
        Intent intent = new Intent("com.fentatra.ECallMobile.action.stop_timer");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        Utils.setTimerTileState(this, false);
    }

    private void startTimers() {
        sendSettingsUpdateToServiceSendingForHelp();

        int checkInTime = Pref.getintValue(getApplicationContext(), Config.PREF_LONE_WORKER_CHECK_IN, 0);
        Log.d(String.valueOf(checkInTime), "checkintime");
        int noMovementTime = Pref.getintValue(getApplicationContext(), Config.PREF_LONE_WORKER_NO_MOVEMENT, 0);
        Log.d(String.valueOf(noMovementTime), "noMovement");
        long millis = (checkInTime * 60000L);
        long noMovementMillis = (noMovementTime * 60000L);

        // Assume no settings for either timer
        boolean bEnableTiles = false;
        if (edt_location.getText().toString().trim().equals("")) {
            edt_location.setError(getString(R.string.please_enter_location));
            edt_location.requestFocus();

        } else if (millis <= 0 && noMovementMillis <= 0) {
            Utils.showCustomToast(this, getString(R.string.please_enter_checkintime_or_nomovementtime), "red", false);

        } else {
            // There must be some supplied time to Activate the timer
            if (millis > 0 && noMovementMillis > 0) {
                // Dual mode Timer
                bEnableTiles = true;
                startBothTimers(millis, noMovementMillis);
            } else if (millis > 0) {
                // Start Check In as Timer
                bEnableTiles = true;
                startCheckInTimer(millis);
            } else if (noMovementMillis > 0) {
                // Start No Movement as Timer
                bEnableTiles = true;
                startNoMovementTimer(noMovementMillis);
            }
            if (bEnableTiles) {
                Utils.setTimerTileState(this, bEnableTiles);
            }
        }

    }

    private void sendSettingsUpdateToServiceSendingForHelp() {

        if (Pref.getStringValue(this, Config.PREF_LONE_WORKER_ADD_SOUND, "0").equals("0")) {
            sendBroadcast(Utils.sendUpdateToServiceAddSound(this, false));
        } else {
            sendBroadcast(Utils.sendUpdateToServiceAddSound(this, true));
        }

        if (Pref.getStringValue(this, Config.PREF_LONE_WORKER_VIBRATE, "1").equals("0")) {
            sendBroadcast(Utils.sendUpdateToServiceVibrate(this, false));
        } else {
            sendBroadcast(Utils.sendUpdateToServiceVibrate(this, true));
        }
        sendBroadcast(Utils.sendUpdateToServiceSoundID(this, Integer.parseInt(Pref.getStringValue(this, Config.PREF_LONE_WORKER_SOUND_ID, "7"))));

    }

    private void animateText(final TextView tv) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(50);
        anim.setStartOffset(0);
        anim.setRepeatCount(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                tv.setTextColor(ContextCompat.getColor(tv.getContext(), R.color.green_color));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tv.setTextColor(ContextCompat.getColor(tv.getContext(), R.color.colorBlack));
            }
        });

        tv.startAnimation(anim);
    }
}
