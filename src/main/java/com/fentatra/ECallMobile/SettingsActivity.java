/*
 * Runs the settings screen where the user edits the server host, port and system key, the device
 * name, the screen scale and three on/off options, and keeps them in step with the background TCP
 * service. Every edit is written to Pref and broadcast to the service as a tagged update. Host,
 * port and key edits also stop the service's client and empty Config.LIST_ALARMS. On each resume
 * the screen asks the service for its current settings and fills the fields from the replies until
 * a completion tag arrives. An inactivity timer, restarted by every interaction, closes the screen
 * after two minutes without input.
 */
package com.fentatra.ECallMobile;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fentatra.ECallMobile.databases.AlarmHistoryDataBase;
import com.fentatra.ECallMobile.services.TCPConnectionService;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.CryptLib;
import com.fentatra.ECallMobile.utils.LogUtils;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.Utils;
import com.thekhaeng.pushdownanim.PushDownAnim;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.SeekParams;
import com.warkiz.tickseekbar.TickSeekBar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back icon and the root layout; onClick tells the two
 * apart by view id.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = LogUtils.makeLogTag(SettingsActivity.class);
    ImageView ivBack;
    RelativeLayout rlMain;
    EditText etServerHost, etServerPort, etSystemKey, etDeviceName,etScreenScale;
    CheckBox cbVibrate, cbSilentWhenCharging;
    TextView tvMainTitle, tvVibrateMain, tvSilentWhenCharging, tvDeviceNameMain, tvScreenScale;
    TickSeekBar tickSeekBar;
    TextView  tvBluetoothLocation;
    CheckBox  cbBluetoothLocation;
    /**
     * Holds the most recent dialog from showBasicOKDialog, so dismissDialog can close it when the
     * activity is destroyed.
     */
    Dialog dialog = null;
    /**
     * True while an inactivity timer is armed; the timeout task sets it false, and onDestroy reads
     * it to decide whether a timer still needs cancelling.
     */
    boolean userPresence = true;
    /**
     * Replaced by checkUserPresence on every restart; it stays null until the first call, so no
     * listener may fire before that call.
     */
    Timer timerPresence;
    /**
     * Set once the service binding connects; doUnbindService unbinds only while it is true.
     */
    boolean mIsBound = false;
    TCPConnectionService mBoundService;
    /**
     * False from onResume until the service sends the get_server_setup_complete tag; while false,
     * incoming settings are copied into the on-screen fields as well as into Pref.
     */
    boolean allSettingsReceived = false;

    /**
     * Builds a new title-less dialog on each call that can be closed by its OK label, the back key
     * or a touch outside it, and stores it in the dialog field before showing it.
     */
    private void showBasicOKDialog(String message) {
        dialog = new Dialog(SettingsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_basic_ok);

        TextView tvOK = (TextView) dialog.findViewById(R.id.tvOkBasicOKDialog);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessageBasicOKDialog);

        tvMessage.setText(message);
        tvOK.setText(R.string.ok_text);

        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        setContentView(R.layout.activity_settings);
        ivBack = (ImageView) findViewById(R.id.ivBackSettings);
        etServerHost = (EditText) findViewById(R.id.etServerHostSettings);
        etServerPort = (EditText) findViewById(R.id.etServerPortSettings);
        etSystemKey = (EditText) findViewById(R.id.etSystemKeySettings);
        etDeviceName = (EditText) findViewById(R.id.etDeviceNameSettings);
        etScreenScale = (EditText) findViewById(R.id.etScreenScaleSettings);
        cbVibrate = (CheckBox) findViewById(R.id.cbVibrateSettings);
        cbSilentWhenCharging = (CheckBox) findViewById(R.id.cbSilentOnChargeSettings);
        tvMainTitle = (TextView) findViewById(R.id.tvMainSettings);
        tvVibrateMain = (TextView) findViewById(R.id.tvVibrateSettings);
        tvSilentWhenCharging = (TextView) findViewById(R.id.tvSilentOnChargeSettings);
        tvDeviceNameMain = (TextView) findViewById(R.id.tvDeviceNameSettings);
        tvScreenScale = (TextView) findViewById(R.id.tvScreenScaleSettings);
        rlMain = (RelativeLayout) findViewById(R.id.rlMainSettings);
        tickSeekBar = (TickSeekBar) findViewById(R.id.tsbSettings);
        tvBluetoothLocation = (TextView) findViewById(R.id.tvBluetoothLocation);
        cbBluetoothLocation = (CheckBox) findViewById(R.id.cbBluetoothLocation);

        // Labels are set here from string resources rather than only in the layout, so they follow
        // whatever language Utils.setLanguage picked above.
        tvMainTitle.setText(R.string.settings_button);
        tvVibrateMain.setText(R.string.vibrate_text);
        tvSilentWhenCharging.setText(R.string.silent_on_charge_text);
        tvBluetoothLocation.setText(R.string.bt_bluetooth_location);
        tvDeviceNameMain.setText(R.string.device_name_text);
        tvScreenScale.setText(R.string.screen_scale_text);
        // Runs before the seek bar listener is attached, so the progress set here does not reach
        // onSeeking and does not broadcast a scale update back to the service.
        setAllDetails();
        // Must come before any listener can fire, because every listener below calls
        // timerPresence.cancel() and the field is null until this call arms the first timer.
        checkUserPresence();
        ivBack.setOnClickListener(this);
        rlMain.setOnClickListener(this);
        // All three checkboxes follow the same pattern: restart the inactivity timer, store "yes"
        // or "no" under their Pref key, then broadcast the same value with their tag. setChecked
        // from mUpdateReceiver also lands here when it changes the state.
        cbVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                if (isChecked) {
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_VIBRATE, "yes");
                    sendUpdateToService("vibrate", "vibrate", "yes");
                } else {
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_VIBRATE, "no");
                    sendUpdateToService("vibrate", "vibrate", "no");
                }
            }
        });

        cbSilentWhenCharging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                if (isChecked) {
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_SILENT_ON_CHARGE, "yes");
                    sendUpdateToService("silentOnCharge", "silentOnCharge", "yes");
                } else {
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_SILENT_ON_CHARGE, "no");
                    sendUpdateToService("silentOnCharge", "silentOnCharge", "no");
                }
            }
        });

        cbBluetoothLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                if (isChecked) {
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_BLUETOOTH_LOCATION, "yes");
                    sendUpdateToService("bluetoothLocation", "bluetoothLocation", "yes");
                } else {
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_BLUETOOTH_LOCATION, "no");
                    sendUpdateToService("bluetoothLocation", "bluetoothLocation", "no");
                }
            }
        });

        // Edits are debounced. Each keystroke cancels the pending task and schedules a new one 500
        // ms out, so typing "abc" in quick bursts results in a single task that sees "abc".
        etServerHost.addTextChangedListener(new TextWatcher() {
            private Timer timer=new Timer();
            private final long DELAY = 500;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                // A cancelled java.util.Timer cannot schedule again, so a fresh Timer is made
                // after each cancel.
                timer.cancel();
                timer=new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // The TimerTask runs on the Timer's own thread; the field read,
                                // the Pref write and the broadcasts are moved to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An unchanged host, such as the service's own value put
                                        // in the field when the screen opens, is not sent again.
                                        if (etServerHost.getText().toString().equals(Pref.getStringValue(SettingsActivity.this, Config.PREF_SERVER_HOST, ""))) {
                                            return;
                                        }
                                        Pref.setStringValue(SettingsActivity.this, Config.PREF_SERVER_HOST, etServerHost.getText().toString());
                                        // The stop message goes out before the new host, and the
                                        // alarm list is emptied afterwards. Host, port and key
                                        // changes all take this same sequence.
                                        sendMessageToService("stopClient");
                                        sendUpdateToService("host", "serverHost", etServerHost.getText().toString());
                                        Config.LIST_ALARMS.clear();
                                    }
                                });
                            }
                        },
                        DELAY
                );

            }
        });

        // Works like the host watcher: a 500 ms debounce, skipped when equal to the stored port,
        // and otherwise stop the client, send the value and empty the alarm list.
        etServerPort.addTextChangedListener(new TextWatcher() {
            private Timer timer=new Timer();
            private final long DELAY = 500;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                timer.cancel();
                timer=new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (etServerPort.getText().toString().equals(Pref.getStringValue(SettingsActivity.this, Config.PREF_SERVER_PORT, ""))) {
                                            return;
                                        }
                                        Pref.setStringValue(SettingsActivity.this, Config.PREF_SERVER_PORT, etServerPort.getText().toString());
                                        sendMessageToService("stopClient");
                                        sendUpdateToService("port", "serverPort", etServerPort.getText().toString());
                                        Config.LIST_ALARMS.clear();
                                        // An empty port has already been stored and sent at this
                                        // point; the dialog is shown only afterwards.
                                        if(etServerPort.getText().toString().equals("")){
                                            showBasicOKDialog("\" is not a valid TCP Port Value.");
                                        }
                                    }
                                });
                            }
                        },
                        DELAY
                );

            }
        });

        // Works like the host watcher, but with the database reset described below inserted before
        // the value is stored.
        etSystemKey.addTextChangedListener(new TextWatcher() {
            private Timer timer=new Timer();
            private final long DELAY = 500;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                timer.cancel();
                timer=new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The comparison must run before the preference is
                                        // overwritten below; after setStringValue the two values
                                        // would always be equal. The history database instance is
                                        // only cleared, and opened again at once for the service
                                        // that shares it, when the key actually differs from the
                                        // stored one; an unchanged key is not sent again.
                                        if(!etSystemKey.getText().toString().equals(Pref.getStringValue(SettingsActivity.this, Config.PREF_SYSTEM_KEY_V2, "")))
                                        {
                                            AlarmHistoryDataBase.clearInstance();
                                            AlarmHistoryDataBase.getInstance(SettingsActivity.this);
                                        }
                                        else
                                        {
                                            return;
                                        }
                                        Pref.setStringValue(SettingsActivity.this, Config.PREF_SYSTEM_KEY_V2, etSystemKey.getText().toString());
                                        sendMessageToService("stopClient");
                                        sendUpdateToService("key", "systemKey", etSystemKey.getText().toString());
                                        Config.LIST_ALARMS.clear();
                                    }
                                });
                            }
                        },
                        DELAY
                );

            }
        });

        // Unlike host, port and key, this field has no debounce and no comparison with the stored
        // value, so every keystroke is stored and broadcast.
        etDeviceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                Pref.setStringValue(SettingsActivity.this, Config.PREF_DEVICE_NAME, etDeviceName.getText().toString());
                sendUpdateToService("devName", "deviceName", etDeviceName.getText().toString());
            }
        });

        // Every keystroke is stored and broadcast without a debounce. The typed text is sent as it
        // is, while the seek bar only ever stores "1" to "4".
        etScreenScale.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                Pref.setStringValue(SettingsActivity.this, Config.PREF_SCREEN_SCALE, etScreenScale.getText().toString());
                sendUpdateToService("scale", "screenScale", etScreenScale.getText().toString());
            }
        });

        // Tapping a text field only restarts the inactivity timer; the value is handled by the
        // field's TextWatcher.
        etServerHost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
            }
        });


        etServerPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
            }
        });


        etSystemKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
            }
        });


        etDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
            }
        });

        etScreenScale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
            }
        });


        // Maps progress to a scale level from the highest threshold down: 100 gives "4", 67 to 99
        // gives "3", 33 to 66 gives "2", and 0 to 32 gives "1". For example, progress 50 stores
        // "2". setAllDetails applies the reverse mapping.
        tickSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                Log.e("%>>>>",""+seekParams.progress);
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();

                if(seekParams.progress >= 100)
                {
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_SCREEN_SCALE, "4");
                }
                else if(seekParams.progress >= 67)
                {
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_SCREEN_SCALE, "3");
                }
                else if(seekParams.progress >= 33)
                {
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_SCREEN_SCALE, "2");
                }
                else if(seekParams.progress >= 0)
                {
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_SCREEN_SCALE, "1");
                }

                // Broadcasts the level just written above. The thresholds store a value for every
                // progress of zero or more.
                sendUpdateToService("scale", "screenScale", Pref.getStringValue(SettingsActivity.this, Config.PREF_SCREEN_SCALE, "3"));

            }

            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {

            }
        });

    }

    /**
     * A touch that starts outside the focused text field takes focus away from it and hides the
     * soft keyboard. The event is then passed to super in every case, so the touched view still
     * receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    /**
     * Handles the "my-data" broadcasts. It decompresses the message and, unless it is
     * "disconnected", parses it as JSON and Base64-decodes its ObjectID. For a TAES256PacketV1
     * packet it decrypts the Payload and reads the inner ObjectID the same way. Parse and decrypt
     * errors are only printed.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");

            try {
                // If decompression throws an IOException, the raw extra is kept and parsed as it
                // stands.
                message = Utils.decompressString(message);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!message.equals("disconnected")) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String objectId = jsonObject.optString("ObjectID");

                    String objectIdString = decode(objectId);

                    if (objectIdString.equals("TAES256PacketV1")) {
                        String payLoadString = jsonObject.optString("Payload");

                        CryptLib _crypt = new CryptLib();

                        // The decryption key is the stored system key followed by the bytes of
                        // Config.PREF_STATIC_ENCRYPTION_KEY read as UTF-8, so a key edited in
                        // etSystemKey affects every later decryption.
                        String decryptedPayload = _crypt.decryptCipherTextWithRandomIV(payLoadString, Pref.getStringValue(SettingsActivity.this, Config.PREF_SYSTEM_KEY_V2, "") + new String(Config.PREF_STATIC_ENCRYPTION_KEY, "UTF-8"));
                        JSONObject jsonObjectMessagePayload = new JSONObject(decryptedPayload);
                        objectId = jsonObjectMessagePayload.optString("ObjectID");
                        objectIdString = decode(objectId);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The press animation on the back icon (scale 1.2, 50 ms push, 125 ms release) is
            // applied again on every received message, not once in onCreate.
            PushDownAnim.setPushDownAnimTo(ivBack)
                    .setScale(PushDownAnim.MODE_SCALE, 1.2f)
                    .setDurationPush(50L)
                    .setDurationRelease(125L)
                    .setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR)
                    .setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR);
        }
    };

    /**
     * Handles "my-update-activity" broadcasts from the service. The "from" tag picks which setting
     * arrived. Each branch writes the value to Pref, and while allSettingsReceived is false it
     * also pushes the value into the matching view.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String updateFrom = intent.getStringExtra("from");

            if(updateFrom.equals("host"))
            {
                String host = intent.getStringExtra(Config.PREF_SERVER_HOST);
                Pref.setStringValue(SettingsActivity.this, Config.PREF_SERVER_HOST, host);
                // Once the completion tag has set allSettingsReceived, later updates leave the
                // field as the user has it and only change Pref.
                if (!allSettingsReceived) {
                    // setText fires this field's TextWatcher; its debounced task sends nothing
                    // back, as the received host equals the stored one.
                    etServerHost.setText(host);
                }
            }

            if(updateFrom.equals("port"))
            {
                String port = intent.getStringExtra(Config.PREF_SERVER_PORT);
                Pref.setStringValue(SettingsActivity.this, Config.PREF_SERVER_PORT, port);
                if (!allSettingsReceived) {
                    etServerPort.setText(port);
                }
            }

            if(updateFrom.equals("key"))
            {
                String systemKey = intent.getStringExtra(Config.PREF_SYSTEM_KEY_V2);
                Pref.setStringValue(SettingsActivity.this, Config.PREF_SYSTEM_KEY_V2, systemKey);
                if (!allSettingsReceived) {
                    etSystemKey.setText(systemKey);
                }
            }

            // The language setting is only stored; no view on this screen shows it.
            if (updateFrom.equals("language")) {
                String language = intent.getStringExtra(Config.PREF_DEVICE_LANGUAGE);
                Pref.setStringValue(SettingsActivity.this, Config.PREF_DEVICE_LANGUAGE, language);
            }

            if(updateFrom.equals("devName"))
            {
                String devName = intent.getStringExtra(Config.PREF_DEVICE_NAME);
                Pref.setStringValue(SettingsActivity.this, Config.PREF_DEVICE_NAME, devName);
                // setText fires the device name watcher, which has no equality check, so the
                // received name is stored again and broadcast back to the service under devName.
                if (!allSettingsReceived) {
                    etDeviceName.setText(devName);
                }
            }

            if(updateFrom.equals("vibrate"))
            {
                String vibrate = intent.getStringExtra(Config.PREF_VIBRATE);
                Pref.setStringValue(SettingsActivity.this, Config.PREF_VIBRATE, vibrate);
                if (!allSettingsReceived) {
                    // setChecked fires the checkbox listener only when the state actually changes;
                    // that listener then stores the value and broadcasts it back.
                    if(vibrate.equals("yes"))
                    {
                        cbVibrate.setChecked(true);
                    }
                    else
                    {
                        cbVibrate.setChecked(false);
                    }
                }
            }

            if(updateFrom.equals("silentOnCharge"))
            {
                String silentOnCharge = intent.getStringExtra(Config.PREF_SILENT_ON_CHARGE);
                Pref.setStringValue(SettingsActivity.this, Config.PREF_SILENT_ON_CHARGE, silentOnCharge);
                if (!allSettingsReceived) {
                    if(silentOnCharge.equals("yes"))
                    {
                        cbSilentWhenCharging.setChecked(true);
                    }
                    else
                    {
                        cbSilentWhenCharging.setChecked(false);
                    }
                }
            }

            if (updateFrom.equals("bluetoothLocation")) {
                String bluetoothLocation = intent.getStringExtra(Config.PREF_BLUETOOTH_LOCATION);
                Pref.setStringValue(SettingsActivity.this, Config.PREF_BLUETOOTH_LOCATION, bluetoothLocation);
                if (!allSettingsReceived) {
                    // A null value is still written to Pref above; only the checkbox update is
                    // skipped.
                    if (bluetoothLocation != null) {
                        cbBluetoothLocation.setChecked(bluetoothLocation.equals("yes"));
                    }
                }
            }

            // The service sends this tag after its settings replies; from then on the receiver
            // stops overwriting fields until onResume resets the flag.
            if (updateFrom.equals("get_server_setup_complete")) {
                allSettingsReceived = true;
            }

        }
    };

    /**
     * Tracks the binding made by doBindService. The binder is cast to
     * TCPConnectionService.LocalBinder, so it only works with a service in the same process.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mBoundService = ((TCPConnectionService.LocalBinder) binder).getService();

            mIsBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            mBoundService = null;

        }
    };

    /**
     * This is the function to send data from activity to service
     **/
    private void sendMessageToService(String messageToSend) {
        // setPackage limits delivery of the broadcast to this app's own receivers. The service
        // receives the text in the "message" extra, either a command such as "stopClient" or a
        // NUL-terminated JSON frame.
        Intent intent = new Intent("my-data-service");
        intent.setPackage(this.getPackageName());
        intent.putExtra("message", messageToSend);
        sendBroadcast(intent);
    }

    /**
     * This is the function to send update from activity to service
     **/
    private void sendUpdateToService(String updateFrom, String updateKey, String updateValue) {
        // Sends one tagged update: "from" carries the tag, and a single extra carries the value
        // under updateKey. mUpdateReceiver reads the service's replies using the same tags.
        Intent intent = new Intent("my-update-service");
        intent.setPackage(this.getPackageName());
        intent.putExtra("from", updateFrom);
        intent.putExtra(updateKey, updateValue);
        sendBroadcast(intent);
    }

    /**
     * Handles a ResSmartDeviceAuthenticate reply. When the Base64-decoded Result is "OK", it
     * stores DisableUserLogin and sends the login request unless the stored user id is "-1". Any
     * other result is shown as the decoded Error in a toast.
     */
    private void getAuthenticate(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String objectId = jsonObject.optString("ObjectID");

            String objectIdString = decode(objectId);

            if (objectIdString.equals("ResSmartDeviceAuthenticate")) {
                String result = jsonObject.optString("Result");
                String resultString = decode(result);
                if (resultString.equals("OK")) {
                    // Unlike Result and Error, DisableUserLogin is stored as received, without
                    // Base64 decoding.
                    String disableUserLogin = jsonObject.optString("DisableUserLogin");
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_DISABLE_USER_LOGIN, disableUserLogin);
                    if(!Pref.getStringValue(SettingsActivity.this, Config.PREF_CURRENT_USER_ID, "").equals("-1"))
                    {
                        sendLoginFunc();
                    }
                } else {
                    String error = jsonObject.optString("Error");
                    String errorString = decode(error);
                    Toast.makeText(SettingsActivity.this, errorString, Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the FuncSetUser request. ObjectID, DeviceID and PINNumber are the Base64 of their
     * windows-1252 bytes, while MobileDeviceID is copied from Pref as it is.
     */
    private void sendLoginFunc() {

        try {
            String objectId = "FuncSetUser";
            // Base64.DEFAULT adds a trailing newline, which the trim calls below remove before the
            // values go into the JSON.
            String ObjectIdToBase64String = Base64.encodeToString(objectId.getBytes("windows-1252"), Base64.DEFAULT);

            String deviceID = Pref.getStringValue(SettingsActivity.this, Config.PREF_DEVICE_ID, "");
            String deviceIDToBase64String = Base64.encodeToString(deviceID.getBytes("windows-1252"), Base64.DEFAULT);

            String pinNo = Pref.getStringValue(SettingsActivity.this, Config.PREF_PIN_NUMBER, "");
            String pinNoToBase64String = Base64.encodeToString(pinNo.getBytes("windows-1252"), Base64.DEFAULT);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ObjectID", ObjectIdToBase64String.trim());
            jsonObject.put("MobileDeviceID", Pref.getStringValue(SettingsActivity.this, Config.PREF_CURRENT_USER_ID, ""));
            jsonObject.put("DeviceID", deviceIDToBase64String.trim());
            jsonObject.put("PINNumber", pinNoToBase64String.trim());

            // The trailing NUL character marks the end of the frame for the service's socket
            // writer.
            sendMessageToService(jsonObject.toString() + "\0");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the reply to FuncSetUser. The ObjectID test uses endsWith rather than equals, so any
     * decoded id ending in ResSetUser is accepted. On "OK" it stores the user and device details
     * and then requests all alarms; otherwise it shows a toast.
     */
    private void getLoginResponse(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String objectId = jsonObject.optString("ObjectID");
            if (decode(objectId).endsWith("ResSetUser")) {

                String result = jsonObject.optString("Result");
                if (decode(result).equals("OK")) {
                    String userId = jsonObject.optString("MobileDeviceID");
                    String deviceID = jsonObject.optString("DeviceID");
                    String userName = jsonObject.optString("DeviceName");
                    String notifyAfterDisconnectMins = jsonObject.optString("NotifyAfterDisconnectMins");
                    String deviceMode = jsonObject.optString("DeviceMode");
                    String virtualCallPointEnabled = jsonObject.optString("VirtualCallPointEnabled");


                    // Only DeviceID and DeviceName are Base64-decoded. MobileDeviceID,
                    // NotifyAfterDisconnectMins, DeviceMode and VirtualCallPointEnabled are stored
                    // as received.
                    String deviceIdToSave = decode(deviceID);
                    String userNameToSave = decode(userName);

                    Pref.setStringValue(SettingsActivity.this, Config.PREF_CURRENT_USER_ID, userId);
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_CURRENT_USER, userNameToSave);
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_NOTIFY_DISCONNECT_MINS, notifyAfterDisconnectMins);
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_DEVICE_MODE, deviceMode);
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_VIRTUAL_CALL_POINT, virtualCallPointEnabled);
                    Pref.setStringValue(SettingsActivity.this, Config.PREF_DEVICE_ID, deviceIdToSave);
                    sendAllAlarms();
                } else {
                    Toast.makeText(SettingsActivity.this, R.string.user_login_error, Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a FuncReqAllAlertMessages request, framed like the login request: a trimmed Base64
     * ObjectID and a trailing NUL.
     */
    private void sendAllAlarms() {
        try {
            String objectId = "FuncReqAllAlertMessages";
            String ObjectIdToBase64String = Base64.encodeToString(objectId.getBytes("windows-1252"), Base64.DEFAULT);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ObjectID", ObjectIdToBase64String.trim());

            sendMessageToService(jsonObject.toString() + "\0");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes Base64 text into a windows-1252 string; for example "T0s=" yields "OK". Any decoding
     * failure returns an empty string instead of throwing, so callers' equals checks simply fail.
     */
    public String decode(String base64) {
        String text = "";
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            text = new String(data, "windows-1252");
        } catch (Exception e) {

        }
        return text;
    }

    /**
     * Binds through the application context with BIND_AUTO_CREATE, so the service is created if it
     * is not already running.
     */
    private void doBindService() {

        getApplicationContext().bindService(new Intent(getApplicationContext(), TCPConnectionService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only when a connection was recorded, then clears the flag so a second call does
     * nothing.
     */
    private void doUnbindService() {
        if (mIsBound) {
            getApplicationContext().unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Registers both receivers as not exported, using the platform call on API 33 and later and
     * ContextCompat on earlier versions. onPause unregisters them, so the two calls must stay
     * paired in these lifecycle methods.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, new IntentFilter("my-data"),Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mUpdateReceiver, new IntentFilter("my-update-activity"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("my-data"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, mUpdateReceiver, new IntentFilter("my-update-activity"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // The flag is reset before the request, so every resume refills the fields from the
        // service's replies until the completion tag comes back.
        allSettingsReceived = false;
        sendUpdateToService("get_server_setup", "", "");
    }

    /**
     * Sets the seek bar from the stored scale: 4 or more gives 100, 3 gives 67, 2 gives 33, and 1
     * gives 0. With nothing stored, the default "3" places it at 67.
     */
    private void setAllDetails() {
        // 0 is passed to Utils.tryParseFloat as the fallback. A value below 1 falls to the last
        // branch and shows 33, the same position as level 2.
        float screenScale = Utils.tryParseFloat(Pref.getStringValue(SettingsActivity.this, Config.PREF_SCREEN_SCALE, "3"), 0);
        if (screenScale >=4) {
            tickSeekBar.setProgress(100);
        } else if (screenScale >=3){
            tickSeekBar.setProgress(67);
        } else if (screenScale >=2){
            tickSeekBar.setProgress(33);
        } else if (screenScale >=1){
            tickSeekBar.setProgress(0);
        }else{
            tickSeekBar.setProgress(33);
        }
    }

    /**
     * The back icon closes the screen; a tap on the root layout only restarts the inactivity
     * timer.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBackSettings:
                finish();
                break;

            case R.id.rlMainSettings:
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                break;
        }
    }

    /**
     * Arms a fresh inactivity timer whose first run comes after 2 * 60 * 1000 = 120000 ms. Callers
     * cancel the old timer first; each user action therefore pushes the timeout another two
     * minutes away.
     */
    private void checkUserPresence() {
        userPresence = true;
        timerPresence = new Timer();
        timerPresence.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. It cancels its own timer, so the fixed-rate repeat
                // never fires, and clears userPresence so onDestroy skips its cancel.
                userPresence = false;
                timerPresence.cancel();
                finish();
            }
        }, 2 * 60 * 1000, 2 * 60 * 1000);
    }

    /**
     * Receivers are unregistered here, pairing with onResume, so broadcasts that arrive while the
     * screen is paused are not handled.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mMessageReceiver);
        unregisterReceiver(mUpdateReceiver);
    }

    /**
     * Closes the stored dialog only when one exists and is showing.
     */
    private void dismissDialog()
    {
        if(dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy, while the activity's window still
        // exists.
        dismissDialog();
        super.onDestroy();
        // If the timeout task already ran, the flag is false and its timer is already cancelled;
        // otherwise the pending timer is cancelled here so it cannot call finish later.
        if (userPresence) {
            timerPresence.cancel();
        }
    }
}
