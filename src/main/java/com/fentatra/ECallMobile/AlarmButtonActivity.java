/*
 * Shows the user's alarm inputs as a grid of buttons and lets them activate, reset or add text to
 * each one. On resume it registers for the app-internal "my-data" broadcast and then broadcasts a
 * list request on "my-data-service". The reply, which may be wrapped in an encrypted packet, is
 * parsed into listAlarmBtn, and the nested adapter shares and renders that list. Confirming a
 * button's dialog sends an activation or reset message the same way, updates the shared list in
 * place and posts a "my-update-service" broadcast. Strings on the wire are Base64 of windows-1252
 * bytes, and a two-minute timer, restarted by taps, closes the screen.
 */
package com.fentatra.ECallMobile;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fentatra.ECallMobile.databases.DatabaseHelper;
import com.fentatra.ECallMobile.models.ModelAlarmsBtn;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.CryptLib;
import com.fentatra.ECallMobile.utils.LogUtils;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.thekhaeng.pushdownanim.PushDownAnim;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared through fields between the two receivers, the dialogs and the adapter, which all
 * run on the main thread; only the presence TimerTask runs on the Timer's own thread.
 */
public class AlarmButtonActivity extends AppCompatActivity {

    private static final String TAG = LogUtils.makeLogTag(AlarmButtonActivity.class);
    private static final int REQUEST_PERMISSIONS_CODE_LOCATION = 11;

    RecyclerView rvAlarmBtn;
    ImageView ivBack, img_bluetooth;
    TextView tvMain, tvMain2, tvLoneWorker;
    RelativeLayout rlMain, rlAlarmHeader;
    LinearLayout llloneworkerHAA, llBluetooth, llBelowNavHAA;
    ProgressBar progressBar;
    /**
     * Built in onCreate around listAlarmBtn, so notifyDataSetChanged here redraws whatever the
     * activity last put into that list.
     */
    AdapterAlarmsBtn adapterAlarmsBtn;
    /**
     * This same list instance is handed to the adapter, so getAlarmListResponse and
     * sendActiveOrDeactive change the grid by mutating it and then notifying the adapter.
     */
    List<ModelAlarmsBtn> listAlarmBtn;
    /**
     * These stay 0.0 until getLastKnownLocation receives a fix; sendLocation sends latitude and
     * longitude as strings, while accuracy is only stored.
     */
    double latitude = 0.0, longitude = 0.0, accuracy = 0.0;
    /**
     * Replaced by a new Timer each time checkUserPresence runs; a cancelled Timer cannot be
     * scheduled again, so callers cancel it and let checkUserPresence create a fresh one.
     */
    Timer timerPresence;
    /**
     * True while the current timer is still pending; the timer task sets it false before
     * cancelling itself, and onDestroy cancels the timer only while this is true.
     */
    boolean userPresence = true;
    DatabaseHelper dbHelper;

    /**
     * Handles replies from the data service: the extra is decompressed, a literal "disconnected"
     * is ignored, and anything else is parsed as JSON whose ObjectID is Base64 text.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            try {
                // On IOException the raw extra is kept, and the JSON parse below decides whether
                // it can be used.
                message = Utils.decompressString(message);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!message.equals("disconnected")) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    // decode returns an empty string on bad input, so a missing or unreadable
                    // ObjectID simply matches neither check below.
                    String objectID = decode(jsonObject.optString("ObjectID"));
                    LogUtils.LOGD(TAG, objectID);

                    // Encrypted packets carry the real message in their payload
                    if (objectID.equals("TAES256PacketV1")) {
                        String payload = jsonObject.optString("Payload");
                        // The key is the per-system key from preferences followed by the static
                        // key bytes read as UTF-8. The message is overwritten with the decrypted
                        // JSON, so the list parser below sees the inner packet and not the
                        // wrapper.
                        message = new CryptLib().decryptCipherTextWithRandomIV(payload, Pref.getStringValue(AlarmButtonActivity.this, Config.PREF_SYSTEM_KEY_V2, "") + new String(Config.PREF_STATIC_ENCRYPTION_KEY, "UTF-8"));
                        JSONObject secondJsonObject = new JSONObject(message);
                        objectID = decode(secondJsonObject.optString("ObjectID"));
                    }

                    // Only the list reply is handled here; any other object type arriving on this
                    // channel is logged and dropped.
                    if (objectID.equals("ResReqVirtualCallPointList")) {
                        getAlarmListResponse(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // Decryption failures also land here, so a bad packet leaves the grid as it
                    // was.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Passes Bluetooth events to the UI. It returns at once while the preference marks the app as
     * in the background, so no toast is raised then.
     */
    private BroadcastReceiver mBluetoothLEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Pref.getBooleanValue(AlarmButtonActivity.this, Config.PREF_IS_APP_IN_BACKGROUND, false))
                return;

            if (intent == null)
                return;

            // An intent carries a single action string, so at most one of the branches below runs
            // per broadcast.
            if (intent.getAction().equals("com.fentatra.ECallMobile.action.ble_ui")) {
                if (intent.hasExtra("com.fentatra.ECallMobile.ble_ui.battery_status")) {
                    String batteryStatus = intent.getStringExtra("com.fentatra.ECallMobile.ble_ui.battery_status");
                    // The extra is shown as received with a percent sign appended; for example
                    // "15" is shown as the low-battery text followed by "15%".
                    Utils.showCustomToast(AlarmButtonActivity.this, getString(R.string.bt_low_battery) + " " + batteryStatus + "%", "red", false);
                }
            }

            if (intent.getAction().equals("com.fentatra.ECallMobile.ble_ui.active_alarm_ui")) {
                if (intent.hasExtra("com.fentatra.ECallMobile.EXTRA_DATA")) {
                    String alarmName = intent.getStringExtra("com.fentatra.ECallMobile.EXTRA_DATA");
                    Utils.showCustomToast(AlarmButtonActivity.this, alarmName, "red", false);
                }
            }

            // Connect and disconnect call the same method, which picks the colour from the
            // database count of paired devices rather than from the event itself.
            if (intent.getAction().equals("com.fentatra.ECallMobile.ACTION_GATT_CONNECTED")) {
                showBluetoothStatus();
            }

            if (intent.getAction().equals("com.fentatra.ECallMobile.ACTION_GATT_DISCONNECTED")) {
                showBluetoothStatus();
            }
        }
    };

    /**
     * Shows a green icon and toast when the database reports at least one paired device, and red
     * ones when the count is zero.
     */
    private void showBluetoothStatus() {
        if (dbHelper.getPairedDeviceCount() == 0) {
            img_bluetooth.setBackgroundResource(R.mipmap.bluetooth_red);
            Utils.showCustomToast(this, getString(R.string.bt_disconnected), "red", false);
        } else {
            img_bluetooth.setBackgroundResource(R.mipmap.bluetooth_green);
            Utils.showCustomToast(this, getString(R.string.bt_connected), "green", false);
        }
    }

    /**
     * Calls must come in matched pairs: onResume registers and onPause unregisters. Unregistering
     * a receiver that is not registered throws IllegalArgumentException. The receiver is not
     * exported, so only this app's broadcasts reach it.
     */
    private void activateBluetoothLEReceiver(boolean enable) {
        if (enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mBluetoothLEReceiver, makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(this, mBluetoothLEReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } else {
            unregisterReceiver(mBluetoothLEReceiver);
        }
    }

    /**
     * Lists the four actions that mBluetoothLEReceiver branches on; an action removed from here
     * can never reach its branch.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentatra.ECallMobile.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.fentatra.ECallMobile.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.fentatra.ECallMobile.action.ble_ui");
        intentFilter.addAction("com.fentatra.ECallMobile.ble_ui.active_alarm_ui");
        return intentFilter;
    }

    /**
     * Rebuilds listAlarmBtn from a ResReqVirtualCallPointList reply. The header starts in the
     * primary dark colour and turns red if any entry is active. An empty InputArray produces one
     * placeholder "learn device" button, so the grid always shows at least one tile.
     */
    private void getAlarmListResponse(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);

            String cmd = decode(jsonObject.optString("ObjectID"));
            // Uses endsWith rather than equals, so any ObjectID ending in this text is accepted.
            if (cmd.endsWith("ResReqVirtualCallPointList")) {
                rlAlarmHeader.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                Log.d(TAG, "getAlarmListResponse - ResReqVirtualCallPointList");
                // optJSONArray returns null when InputArray is absent; dataArray.length() then
                // throws, the catch below swallows it, and the progress bar stays visible.
                JSONArray dataArray = jsonObject.optJSONArray("InputArray");
                JSONObject dataObject;
                // Cleared before refilling, so a repeated reply (one is requested on every
                // onResume) replaces the buttons instead of appending duplicates.
                listAlarmBtn.clear();
                for (int i = 0; i < dataArray.length(); i++) {
                    dataObject = dataArray.optJSONObject(i);

                    String deviceCode = dataObject.optString("DeviceCode");
                    String inputID = dataObject.optString("InputID");
                    String inputName = dataObject.optString("InputName");
                    String priorityName = dataObject.optString("PriorityName");
                    String buttonColor = dataObject.optString("ButtonColor");
                    String activated = dataObject.optString("Activated");

                    // Only these two names are Base64 on the wire; the other fields are stored
                    // exactly as received.
                    inputName = decode(inputName);
                    priorityName = decode(priorityName);

                    String strPriorityIconIndex = dataObject.optString("PriorityIconIndex");

                    ModelAlarmsBtn item = new ModelAlarmsBtn();
                    item.setDeviceCode(deviceCode);
                    item.setInputID(inputID);
                    item.setInputName(inputName);
                    item.setPriorityName(priorityName);
                    item.setButtonColor(buttonColor);
                    item.setActivated(activated);
                    // inputNumber is the entry's index in the reply, which is also its adapter
                    // position; sendActiveOrDeactive finds the entry to update by comparing this
                    // value.
                    item.setInputNumber(i);
                    // The icon index is shifted up by one, so "0" is stored as "1" and "2" as "3".
                    // A missing or non-numeric value throws NumberFormatException, which leaves
                    // the loop through the outer catch.
                    item.setPriorityIconIndex(String.valueOf(Integer.parseInt(strPriorityIconIndex) + 1));

                    listAlarmBtn.add(item);
                    adapterAlarmsBtn.notifyDataSetChanged();

                    // Both "true" and "1" count as active. One active entry is enough to turn the
                    // header red, and later inactive entries do not turn it back.
                    if (activated.equals("true") || activated.equals("1")) {
                        Log.d(TAG, "getAlarmListResponse - alarm active");
                        rlAlarmHeader.setBackgroundColor(getResources().getColor(R.color.colorRed));
                    }
                }

                if (listAlarmBtn.size() == 0) {
                    ModelAlarmsBtn item = new ModelAlarmsBtn();
                    // The placeholder uses this user's device code and input ID "-1". Its icon
                    // index "-1" makes DrawPriorityIcon show no icon, and sendActiveOrDeactive
                    // recognises it by its name.
                    item.setDeviceCode("ECD:" + Pref.getStringValue(this, Config.PREF_CURRENT_USER_ID, ""));
                    item.setInputID("-1");
                    item.setInputName(getResources().getString(R.string.learn_device_text));
                    item.setPriorityName(getResources().getString(R.string.learn_device_text));
                    item.setButtonColor("2");
                    item.setActivated("false");
                    item.setInputNumber(0);
                    item.setPriorityIconIndex("-1");

                    listAlarmBtn.add(item);
                    adapterAlarmsBtn.notifyDataSetChanged();
                }

                // Hidden only after a list reply has been parsed; SendAlarmsRequest shows it again
                // for the next request.
                progressBar.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the data service for the button list. The reply arrives later through mMessageReceiver,
     * which must already be registered; onResume registers it before calling this.
     */
    private void SendAlarmsRequest() {
        try {
            Log.d(TAG, "SendAlarmsRequest");
            progressBar.setVisibility(View.VISIBLE);
            String protocolInByte = "FuncReqVirtualCallPointList";
            // Base64.DEFAULT ends its output with a newline, which trim() removes before the value
            // goes into the JSON. For example, the device code "ECD:42" encodes to "RUNEOjQy".
            String procNameEncoded = Base64.encodeToString(protocolInByte.getBytes("windows-1252"), Base64.DEFAULT);

            // The device code is "ECD:" followed by the stored user ID; with no stored ID it is
            // just "ECD:".
            String devCode = "ECD:" + Pref.getStringValue(this, Config.PREF_CURRENT_USER_ID, "");
            String deviceCode = Base64.encodeToString(devCode.getBytes("windows-1252"), Base64.DEFAULT);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ObjectID", procNameEncoded.trim());
            jsonObject.put("DeviceCode", deviceCode.trim());

            // Each outgoing message is the JSON text followed by a NUL character, the same framing
            // used by the other senders in this class.
            sendMessageToService(jsonObject.toString() + "\0");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * setPackage limits delivery to receivers inside this app, so the message is not sent as a
     * broadcast to other apps.
     */
    private void sendMessageToService(String msg) {
        Intent it = new Intent("my-data-service");
        it.setPackage(getPackageName());
        it.putExtra("message", msg);
        sendBroadcast(it);
    }

    /**
     * Binds views and listeners, shows a toast when the activity is launched with an alarm name
     * extra, and builds the grid. The list request itself is sent from onResume, not from here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        setContentView(R.layout.activity_alarm_button);
        dbHelper = DatabaseHelper.getInstance(this);
        Intent intent = getIntent();
        if (intent.hasExtra("com.fentatra.ECallMobile.EXTRA_DATA")) {
            String alarmName = intent.getStringExtra("com.fentatra.ECallMobile.EXTRA_DATA");
            Utils.showCustomToast(AlarmButtonActivity.this, alarmName, "red", false);
        }
        rvAlarmBtn = (RecyclerView) findViewById(R.id.rvAlarmBtn);
        ivBack = (ImageView) findViewById(R.id.ivBackAlarmBtn);
        tvMain = (TextView) findViewById(R.id.tvMainTitleAlarmBtn);
        tvMain2 = (TextView) findViewById(R.id.tvMainTitle2AlarmBtn);
        tvLoneWorker = (TextView) findViewById(R.id.tvLoneWorker);
        rlMain = (RelativeLayout) findViewById(R.id.rlMainAlarmBtn);
        progressBar = (ProgressBar) findViewById(R.id.pbAlarmBtn);
        llloneworkerHAA = (LinearLayout) findViewById(R.id.llloneworkerHAA);
        llBelowNavHAA = (LinearLayout) findViewById(R.id.llBelowNavHAA);
        rlAlarmHeader = (RelativeLayout) findViewById(R.id.rlAlarmHeader);
        llBluetooth = (LinearLayout) findViewById(R.id.llBluetooth);
        img_bluetooth = (ImageView) findViewById(R.id.img_bluetooth);

        // Hidden at start, so its click handler only matters if the row is made visible.
        llBluetooth.setVisibility(View.GONE);

        llloneworkerHAA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the lone worker screen with both extras set to zero and then finishes this
                // activity, so Back does not return here.
                Intent i = new Intent(getApplicationContext(), LoneWorkerActivity.class);
                i.putExtra("sendforhelp_timeout", "0");
                i.putExtra("com.fentatra.ECallMobile.timer_no_movement.finished", 0);
                startActivity(i);
                finish();
            }
        });

        llBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableBluetooth();
            }
        });

        tvMain.setText(R.string.activate_alarm_text);
        tvMain2.setText(R.string.tap_to_activate_text);
        tvLoneWorker.setText(R.string.lone_worker);
        String strTimerEnabled = Pref.getStringValue(this, Config.PREF_TIMER_ENABLED, "");

        // The lone worker entry appears only when the stored flag is exactly "1"; an empty or any
        // other value hides it.
        if (strTimerEnabled.equals("1")) {
            llloneworkerHAA.setVisibility(View.VISIBLE);
        } else {
            llloneworkerHAA.setVisibility(View.GONE);
        }

        // Starts the first two-minute inactivity timer; every later restart cancels the previous
        // Timer before this is called again.
        checkUserPresence();

        listAlarmBtn = new ArrayList<>();
        // The grid uses three columns in portrait and five in landscape.
        int orientationInt = 0;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            orientationInt = 3;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            orientationInt = 5;

        adapterAlarmsBtn = new AdapterAlarmsBtn(this, listAlarmBtn);
        GridLayoutManager manager = new GridLayoutManager(AlarmButtonActivity.this, orientationInt);
        rvAlarmBtn.setLayoutManager(manager);
        rvAlarmBtn.setItemAnimator(new DefaultItemAnimator());
        rvAlarmBtn.setNestedScrollingEnabled(false);
        rvAlarmBtn.setAdapter(adapterAlarmsBtn);
        adapterAlarmsBtn.notifyDataSetChanged();

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A tap on the background restarts the inactivity countdown: the old Timer is cancelled
        // and checkUserPresence schedules a fresh one.
        rlMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
            }
        });

        // Press feedback scales the view to 1.2 times its size, taking 50 ms to grow and 125 ms to
        // return.
        PushDownAnim.setPushDownAnimTo(ivBack)
                .setScale(PushDownAnim.MODE_SCALE, 1.2f).setDurationPush(50)
                .setDurationRelease(125).setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR)
                .setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR);

        PushDownAnim.setPushDownAnimTo(llloneworkerHAA)
                .setScale(PushDownAnim.MODE_SCALE, 1.2f).setDurationPush(50)
                .setDurationRelease(125).setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR)
                .setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR);

        PushDownAnim.setPushDownAnimTo(llBluetooth)
                .setScale(PushDownAnim.MODE_SCALE, 1.2f).setDurationPush(50)
                .setDurationRelease(125).setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR)
                .setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR);
    }

    // Closes the screen after two minutes without user interaction
    private void checkUserPresence() {
        // Set true here so that onDestroy knows this new timer is still pending.
        userPresence = true;
        timerPresence = new Timer();
        // First fires after 120000 ms, which is two minutes; the task cancels its own Timer, so
        // the repeat period is never reached.
        timerPresence.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                userPresence = false;
                timerPresence.cancel();
                finish();
            }
        }, 120000, 120000);
    }

    /**
     * Opens the Bluetooth screen, first asking the system to switch Bluetooth on if it is off.
     * Nothing happens below API 23, and on API 31 and above it stops with a toast unless
     * BLUETOOTH_CONNECT is granted.
     */
    private void enableBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Utils.showCustomToast(this, getString(R.string.bt_no_permission), "red", false);
                return;
            }

            BluetoothManager bluetoothManager = getSystemService(BluetoothManager.class);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // A null adapter means the device has no Bluetooth; the user gets a toast and nothing
            // else runs.
            if (bluetoothAdapter == null) {
                Utils.showCustomToast(this, getString(R.string.bt_not_supported), "red", false);
            }
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The result arrives in enableBluetoothAdapterRequest, and only RESULT_OK goes
                    // on to the Bluetooth screen.
                    enableBluetoothAdapterRequest.launch(enableBtIntent);
                } else {
                    openHomeBluetoothActivity();
                }
            }
        }

    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. A refused or cancelled request is ignored.
     */
    ActivityResultLauncher<Intent> enableBluetoothAdapterRequest = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                openHomeBluetoothActivity();
            }
        }
    });

    private void openHomeBluetoothActivity() {
        startActivity(new Intent(getApplicationContext(), HomeBluetoothActivity.class));
    }

    private FusedLocationProviderClient fusedLocationProviderClient;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 123;

    /**
     * Creates the location client and then either requests fine-location permission or, if it is
     * already granted, starts updates at once. The permission answer comes back in
     * onRequestPermissionsResult under LOCATION_PERMISSION_REQUEST_CODE.
     */
    protected synchronized void LocationPermissionCheck() {

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(AlarmButtonActivity.this);

        if (ContextCompat.checkSelfPermission(AlarmButtonActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AlarmButtonActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            requestLocationUpdates();
        }
    }

    /**
     * Requests high-accuracy updates every 10 seconds, delivered only after at least 10 metres of
     * movement. When the request succeeds, the completion listener calls getLastKnownLocation,
     * which copies the newest fix into the fields.
     */
    private void requestLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(10);
        locationRequest.setInterval(10 * 1000); // 10 seconds
        // Returns quietly when neither fine nor coarse location is granted; either one is enough
        // to continue.
        if (ActivityCompat.checkSelfPermission(AlarmButtonActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(AlarmButtonActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, null).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    getLastKnownLocation();
                }
            }
        });
    }

    private void getLastKnownLocation() {
        if (ActivityCompat.checkSelfPermission(AlarmButtonActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(AlarmButtonActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The listener is bound to this activity, so it is removed when the activity stops and the
        // fields are not written after that.
        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {

                // getResult() is null when no fix exists yet; the fields then keep their previous
                // values, which start at 0.0.
                if (task.isSuccessful() && task.getResult() != null) {
                    latitude = task.getResult().getLatitude();
                    longitude = task.getResult().getLongitude();
                    accuracy = task.getResult().getAccuracy();
                }
            }
        });
    }

    /**
     * Only the location request is handled. Updates start when the first result is granted, and a
     * refusal leaves the coordinates unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocationUpdates();
            }
        }
    }

    /**
     * Reverses the wire encoding by turning Base64 text into windows-1252 bytes and then into a
     * String; for example "RUNEOjQy" gives "ECD:42". Any failure, including null input or invalid
     * Base64, returns "" instead of throwing, so callers can compare the result with equals
     * without a null check.
     */
    public String decode(String s) {
        String decoded = "";
        try {
            byte[] bytes = Base64.decode(s, Base64.DEFAULT);
            decoded = new String(bytes, "windows-1252");
        } catch (Exception ignored) {
        }
        return decoded;
    }

    /**
     * Broadcasts within this package with the cancel extra set to 1; it is sent before every
     * activation or reset.
     */
    private void cancelSendingForHelpNotification() {
        Intent local = new Intent("com.fentatra.ECallMobile.action.send_help_notification");
        local.setPackage(getPackageName());
        local.putExtra("com.fentatra.ECallMobile.timer_send_help.cancel", 1);
        sendBroadcast(local);
    }

    /**
     * Broadcasts an action with no extras, within this package only.
     */
    private void cancelBLENotification() {
        Intent local = new Intent("com.fentatra.ECallMobile.action.cancel_ble_notification");
        local.setPackage(getPackageName());
        sendBroadcast(local);
    }

    /**
     * Both receivers are registered before SendAlarmsRequest, so the reply cannot arrive before
     * mMessageReceiver is listening. Unlike showBluetoothStatus, the icon is set here without a
     * toast.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out; ContextCompat applies the
            // same flag on older API levels.
            registerReceiver(mMessageReceiver, new IntentFilter("my-data"), RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("my-data"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        activateBluetoothLEReceiver(true);

        SendAlarmsRequest();

        if (dbHelper.getPairedDeviceCount() == 0) {
            img_bluetooth.setBackgroundResource(R.mipmap.bluetooth_red);
        } else {
            img_bluetooth.setBackgroundResource(R.mipmap.bluetooth_green);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume, which registers both receivers, so each register call is paired with
        // an unregister call here.
        unregisterReceiver(mMessageReceiver);
        activateBluetoothLEReceiver(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the timer already fired, it cleared the flag and cancelled itself; otherwise the
        // pending timer is cancelled here so it cannot call finish after destruction.
        if (userPresence)
            timerPresence.cancel();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Sends one ProcWirelessMsg for the tapped button, then mirrors the change in listAlarmBtn and
     * reports it on "my-update-service". For type "normal" the current state is flipped: "false"
     * sends Activation true and Reset false, and "true" sends the opposite. Type "button" always
     * activates. The learn-device placeholder instead sends an activation for the default alarm
     * types, then at once a reset of all inputs, and returns before touching the list.
     */
    private void sendActiveOrDeactive(String isActive, String inputName, String protocolText, String type, String inputID, String priorityName, String buttonColor, Integer inputNumber, String priorityIconIndex) {
        try {
            cancelSendingForHelpNotification();
            cancelBLENotification();
            TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String myPhoneNumber = Utils.getPhoneNumber(tMgr, this, "AlarmButtonActivity>>", "sendActiveOrDeactive>>");
            String protocolInByte = "ProcWirelessMsg";
            String procNameEncoded = Base64.encodeToString(protocolInByte.getBytes("windows-1252"), Base64.DEFAULT);

            String devCode = "ECD:" + Pref.getStringValue(this, Config.PREF_CURRENT_USER_ID, "");
            String deviceCode = Base64.encodeToString(devCode.getBytes("windows-1252"), Base64.DEFAULT);

            String alarmNames = Base64.encodeToString(inputName.getBytes("windows-1252"), Base64.DEFAULT);
            String protocolEncoded = Base64.encodeToString(protocolText.getBytes("windows-1252"), Base64.DEFAULT);

            // Stays empty when the phone number cannot be encoded, for example when it is null, so
            // the message is still sent with an empty CallBackNo.
            String callBackNo = "";
            try {
                callBackNo = Base64.encodeToString(myPhoneNumber.getBytes("windows-1252"), Base64.DEFAULT);
            } catch (Exception e) {

            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ObjectID", procNameEncoded.trim());
            jsonObject.put("DeviceCode", deviceCode.trim());
            // DeviceInputNo is always "-1"; the input is identified by its name in
            // ActiveInputNames.
            jsonObject.put("DeviceInputNo", "-1");

            String learnDeviceText = getResources().getString(R.string.learn_device_text);

            // The placeholder is recognised only by comparing its name with learn_device_text.
            if (inputName.equals(learnDeviceText)) {
                String learnDeviceNamesStr = getResources().getString(R.string.default_learn_alarm_types);
                String learnDeviceNames = Base64.encodeToString(learnDeviceNamesStr.getBytes("windows-1252"), Base64.DEFAULT);
                jsonObject.put("ActiveInputNames", learnDeviceNames.trim());
                jsonObject.put("Activation", true);
                jsonObject.put("Reset", false);
            } else {
                jsonObject.put("ActiveInputNames", alarmNames.trim());

                if (type.equals("normal")) {
                    if (isActive.equals("false")) {
                        jsonObject.put("Activation", true);
                        jsonObject.put("Reset", false);
                    }
                    if (isActive.equals("true")) {
                        jsonObject.put("Activation", false);
                        jsonObject.put("Reset", true);
                    }
                }
            }

            // This runs after the branches above, so type "button" forces activation even for an
            // entry that is already active.
            if (type.equals("button")) {
                jsonObject.put("Activation", true);
                jsonObject.put("Reset", false);
            }

            // LocationGroupText is always empty. ProtocolText carries the text typed in the
            // add-icon dialog for type "button" and is empty for "normal".
            jsonObject.put("LocationGroupText", "");
            jsonObject.put("ProtocolText", protocolEncoded.trim());
            jsonObject.put("CallBackNo", callBackNo.trim());

            sendMessageToService(jsonObject.toString() + "\0");

            // The second message for the placeholder reuses the same JSON object; only Activation,
            // Reset and ActiveInputNames change before it is sent.
            if (inputName.equals(getResources().getString(R.string.learn_device_text))) {
                jsonObject.put("Activation", false);
                jsonObject.put("Reset", true);
                String allInputs = Base64.encodeToString("ALL_INPUTS".getBytes("windows-1252"), Base64.DEFAULT);
                jsonObject.put("ActiveInputNames", allInputs);
                sendMessageToService(jsonObject.toString() + "\0");
                return;
            }

            // Replaces, rather than edits, the entry whose inputNumber equals the tapped position.
            // For example, tapping the third button (position 2) while it is "false" stores a copy
            // marked "true", so onBindViewHolder starts its pulse; an entry that is "true" becomes
            // "false".
            for (int i = 0; i < listAlarmBtn.size(); i++) {
                if (listAlarmBtn.get(i).getInputNumber().equals(inputNumber)) {
                    ModelAlarmsBtn item = new ModelAlarmsBtn();
                    item.setDeviceCode("ECD:" + Pref.getStringValue(this, Config.PREF_CURRENT_USER_ID, ""));
                    item.setInputID(inputID);
                    item.setInputName(inputName);
                    item.setPriorityName(priorityName);
                    item.setButtonColor(buttonColor);
                    // Set from the loop index, which equals the matched inputNumber because
                    // entries were numbered by position when the list was parsed.
                    item.setInputNumber(i);
                    item.setPriorityIconIndex(priorityIconIndex);

                    if (type.equals("normal")) {
                        if (isActive.equals("false"))
                            item.setActivated("true");
                        if (isActive.equals("true"))
                            item.setActivated("false");
                    }

                    if (type.equals("button"))
                        item.setActivated("true");

                    listAlarmBtn.set(i, item);
                    adapterAlarmsBtn.notifyDataSetChanged();
                }
            }

            if (!inputName.equals(getResources().getString(R.string.learn_device_text))) {
                // Key names are passed next to their values, so the receiver reads the extras
                // inputName, type, activated, text, inputID and inputNumber. activated holds the
                // state before this change, not after it.
                sendUpdateToService("alarmActive", "inputName", inputName, "type", type, "activated", isActive, "text", protocolText, "inputID", inputID, "inputNumber", inputNumber);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the extras from alternating key and value arguments. inputNumber is stored as an
     * Integer extra, so a reader must fetch it as an int.
     */
    private void sendUpdateToService(String from, String inputNameText, String inputName, String typeText, String type, String activatedText, String activated, String textText, String text, String inputIDText, String inputID, String inputNumberText, Integer inputNumber) {
        Intent it = new Intent("my-update-service");
        it.setPackage(getPackageName());
        it.putExtra("from", from);
        it.putExtra(inputNameText, inputName);
        it.putExtra(typeText, type);
        it.putExtra(activatedText, activated);
        it.putExtra(textText, text);
        it.putExtra(inputIDText, inputID);
        it.putExtra(inputNumberText, inputNumber);
        sendBroadcast(it);
    }

    /**
     * Sends the stored coordinates as decimal strings, for example "0.0" when no fix has arrived
     * yet; accuracy is not included.
     */
    private void sendLocation() {
        try {
            String locationEncodedValue = Base64.encodeToString("ProcLocation2DCoord".getBytes("windows-1252"), Base64.DEFAULT);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ObjectID", locationEncodedValue.trim());
            jsonObject.put("Lat", String.valueOf(latitude));
            jsonObject.put("Lon", String.valueOf(longitude));
            sendMessageToService(jsonObject.toString() + "\0");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders listAlarmBtn as tappable tiles. Tapping a tile asks the user to confirm activating
     * or deactivating it; tapping its add icon asks for extra text and always activates. Both
     * paths restart the inactivity timer and end in sendActiveOrDeactive.
     */
    private class AdapterAlarmsBtn extends RecyclerView.Adapter<AdapterAlarmsBtn.MyViewHolder> {
        Context context;
        /**
         * This is the same instance as listAlarmBtn, not a copy, so the activity's changes are
         * exactly what this adapter displays.
         */
        List<ModelAlarmsBtn> list;

        public AdapterAlarmsBtn(Context context, List<ModelAlarmsBtn> listAlarmBtn) {
            this.context = context;
            this.list = listAlarmBtn;
        }

        /**
         * Listeners are attached once per holder and look up the current position on each click,
         * so a recycled holder acts on whichever entry it is bound to at that moment.
         */
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.items_alarms_button, parent, false);
            final MyViewHolder viewHolder = new MyViewHolder(view);

            viewHolder.rlMainBack.setOnClickListener(v -> {
                // getAdapterPosition returns -1 (NO_POSITION) while the holder is unbound or the
                // adapter is updating; taps in that state are ignored.
                final int position = viewHolder.getAdapterPosition();
                if (position < 0) return;

                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                Dialog dialog = new Dialog(AlarmButtonActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                dialog.setContentView(R.layout.dialog_activate_alarm);

                TextView tvMainDialogActivateAlarm = dialog.findViewById(R.id.tvMainDialogActivateAlarm);
                TextView tvOKDialogActivateAlarm = dialog.findViewById(R.id.tvOKDialogActivateAlarm);
                TextView tvCancelDialogActivateAlarm = dialog.findViewById(R.id.tvCancelDialogActivateAlarm);
                EditText etTextDialogActivateAlarm = dialog.findViewById(R.id.etTextDialogActivateAlarm);

                // The text field belongs to the add-icon flow, so this confirmation dialog hides
                // it.
                etTextDialogActivateAlarm.setVisibility(View.GONE);

                // Any value other than "false", including "1", shows the deactivate wording.
                if (list.get(position).getActivated().equals("false")) {
                    tvMainDialogActivateAlarm.setText(getResources().getString(R.string.activate_confirm_text, list.get(position).getInputName()));
                } else {
                    tvMainDialogActivateAlarm.setText(getResources().getString(R.string.deactivate_confirm_text, list.get(position).getInputName()));
                }

                tvCancelDialogActivateAlarm.setText(R.string.cancel_text);
                tvOKDialogActivateAlarm.setText(R.string.ok_text);

                tvCancelDialogActivateAlarm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                tvOKDialogActivateAlarm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (position < 0) return;

                        String inputID = list.get(position).getInputID();
                        // Read before sendActiveOrDeactive replaces this entry with one holding
                        // the opposite state; reading it afterwards would return the new value.
                        String activated = list.get(position).getActivated();
                        sendActiveOrDeactive(activated, list.get(position).getInputName(), "", "normal", inputID, list.get(position).getPriorityName(), list.get(position).getButtonColor(), position, list.get(position).getPriorityIconIndex());
                        // Unless that preference flag is set, positions 4 and 5 get extra
                        // handling. Deactivating either one broadcasts a cancel to the Bluetooth
                        // action, and either position also clears its static in-progress flag on
                        // VALRTApplication, whether it is being activated or deactivated.
                        if (!VALRTApplication.getPrefBoolean(getApplicationContext(), VALRTApplication.VALRT_SWITCH_OFF)) {
                            if (activated.equals("true") && (position == 4 || position == 5)) {
                                Intent intent = new Intent("com.fentatra.ECallMobile.action.ble");
                                intent.setPackage(getPackageName());
                                intent.putExtra("com.fentatra.ECallMobile.ble.cancel_bl_alarm", true);
                                sendBroadcast(intent);
                            }

                            if (position == 4) VALRTApplication.isAlertInProgress = false;
                            if (position == 5) VALRTApplication.isFallDetectInProgress = false;
                        }
                        dialog.dismiss();
                    }
                });

                dialog.show();
            });

            PushDownAnim.setPushDownAnimTo(viewHolder.ivAddItem)
                    .setScale(PushDownAnim.MODE_SCALE, 1.2f).setDurationPush(50)
                    .setDurationRelease(125).setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR)
                    .setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userPresence = false;
                            timerPresence.cancel();
                            checkUserPresence();
                            Dialog dialog = new Dialog(AlarmButtonActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(true);
                            // Asks for the keyboard to show as soon as the dialog opens, because
                            // the text field below takes focus.
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                            dialog.setContentView(R.layout.dialog_activate_alarm);

                            TextView tvMainDialogActivateAlarm = dialog.findViewById(R.id.tvMainDialogActivateAlarm);
                            TextView tvOKDialogActivateAlarm = dialog.findViewById(R.id.tvOKDialogActivateAlarm);
                            TextView tvCancelDialogActivateAlarm = dialog.findViewById(R.id.tvCancelDialogActivateAlarm);
                            EditText etTextDialogActivateAlarm = dialog.findViewById(R.id.etTextDialogActivateAlarm);
                            etTextDialogActivateAlarm.setVisibility(View.VISIBLE);
                            etTextDialogActivateAlarm.requestFocus();

                            int position = viewHolder.getAdapterPosition();
                            tvMainDialogActivateAlarm.setText(getResources().getString(R.string.activate_additional_text_confirm, list.get(position).getInputName()));

                            tvCancelDialogActivateAlarm.setText(R.string.cancel_text);
                            tvOKDialogActivateAlarm.setText(R.string.ok_text);

                            tvCancelDialogActivateAlarm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            tvOKDialogActivateAlarm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The position is read again on OK because the list may have
                                    // been rebuilt while the dialog was open; the typed text
                                    // becomes the message's ProtocolText.
                                    int position = viewHolder.getAdapterPosition();

                                    sendActiveOrDeactive(list.get(position).getActivated(), list.get(position).getInputName(), etTextDialogActivateAlarm.getText().toString(), "button", list.get(position).getInputID(), list.get(position).getPriorityName(), list.get(position).getButtonColor(), position, list.get(position).getPriorityIconIndex());
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                    });

            return viewHolder;
        }

        /**
         * Sets the tile's name, background, icon and pulse from its entry. The background is
         * chosen by ButtonColor "0" to "8"; any other value sets nothing, so the tile keeps the
         * background it last had.
         */
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

            int pos = holder.getAdapterPosition();

            holder.tvMainItem.setText(list.get(pos).getInputName());

            if (list.get(pos).getButtonColor().equals("0")) {
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back0);
            }
            if (list.get(pos).getButtonColor().equals("1")) {
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back1);
            }
            if (list.get(pos).getButtonColor().equals("2")) {
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back2);
            }
            if (list.get(pos).getButtonColor().equals("3")) {
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back3);
            }
            if (list.get(pos).getButtonColor().equals("4")) {
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back4);
            }
            if (list.get(pos).getButtonColor().equals("5")) {
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back5);
            }
            if (list.get(pos).getButtonColor().equals("6")) {
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back6);
            }
            if (list.get(pos).getButtonColor().equals("7")) {
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back7);
            }
            if (list.get(pos).getButtonColor().equals("8")) {
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back8);
            }

            DrawPriorityIcon(list.get(position).getPriorityIconIndex(), holder.ivPriorityIcon);

            // Only the exact text "true" starts the pulse; "1" from the server turns the header
            // red but does not start the pulse here.
            if (list.get(pos).getActivated().equals("true")) {
                holder.oaPulseAnim.start();
                holder.rlPulse.setVisibility(View.VISIBLE);
            } else {
                // Removing the listeners and cancelling the animator stops a recycled holder from
                // continuing to pulse for an inactive entry.
                holder.oaPulseAnim.removeAllListeners();
                holder.oaPulseAnim.cancel();
                holder.rlPulse.setVisibility(View.GONE);
            }
        }

        private ValueAnimator animate(float scale, float scale2, long duration) {
            ValueAnimator animator = ValueAnimator.ofFloat(scale, scale2);
            animator.setDuration(duration);
            return animator;
        }

        /**
         * Index "", "-1" or "0" clears the image. Any other index is turned into a drawable id by
         * Utils and loaded through Glide, with the same id as the placeholder. Because
         * getAlarmListResponse shifts indexes up by one, a server index of 0 arrives here as "1"
         * and is drawn.
         */
        private void DrawPriorityIcon(String index, ImageView iv) {
            int resId = Utils.GetPriorityIconID(index);
            if (index.equals("") || index.equals("-1") || index.equals("0")) {
                iv.setImageBitmap(null);
            } else {
                Glide.with(context).asBitmap()
                        .load(resId)
                        .apply(new RequestOptions().placeholder(resId))
                        .into(iv);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Holds the tile's views and one pulse animator per holder; both are created once here and
         * reused across binds.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout rlMainBack;
            TextView tvMainItem;
            ImageView ivAddItem;
            RelativeLayout rlPulse;
            ImageView ivPriorityIcon;

            ObjectAnimator oaPulseAnim;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);

                rlMainBack = itemView.findViewById(R.id.rlMainBackItemAlarmBtn);
                ivAddItem = itemView.findViewById(R.id.ivAddItemAlarmBtn);
                tvMainItem = itemView.findViewById(R.id.tvNameItemAlarmBtn);
                rlPulse = itemView.findViewById(R.id.rlPulseItemAlarmBtn);
                ivPriorityIcon = itemView.findViewById(R.id.ivPriorityIconAlarmBtn);

                // Scales the pulse layer to 105% and back in 310 ms steps, repeating until
                // onBindViewHolder cancels it.
                oaPulseAnim = ObjectAnimator.ofPropertyValuesHolder(rlPulse, PropertyValuesHolder.ofFloat("scaleX", 1.05f), PropertyValuesHolder.ofFloat("scaleY", 1.05f));
                oaPulseAnim.setDuration(310);
                oaPulseAnim.setRepeatCount(ObjectAnimator.INFINITE);
                oaPulseAnim.setRepeatMode(ObjectAnimator.REVERSE);
            }
        }
    }
}
