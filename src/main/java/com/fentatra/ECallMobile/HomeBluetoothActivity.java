/*
 * Home screen that shows whether the alarm feature is switched on, the paired device's status, the
 * silent-mode flags and the device battery level, and lets the user switch the feature off or on.
 * onCreate starts ReconnectService and BLEConnectionService depending on which services already
 * run and on the VALRT_SWITCH_OFF preference. showBluetoothStatus rebuilds the whole display from
 * preferences and DatabaseHelper; it runs on resume, when the switch-off dialog is cancelled, and
 * when matching broadcasts arrive. The receiver is registered only between onResume and onPause,
 * so state that changes while paused is picked up by the refresh in onResume. Tapping the device
 * tile checks Bluetooth permission and adapter state, then opens BluetoothActivity and finishes
 * this screen.
 */
package com.fentatra.ECallMobile;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fentatra.ECallMobile.databases.DatabaseHelper;
import com.fentatra.ECallMobile.services.BLEConnectionService;
import com.fentatra.ECallMobile.services.BluetoothLeService;
import com.fentatra.ECallMobile.services.ReconnectService;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.LogUtils;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.Utils;

import java.util.HashMap;
import java.util.List;

public class HomeBluetoothActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Tag used only for the battery-status log lines in the broadcast receiver.
     */
    private String TAG = LogUtils.makeLogTag(HomeBluetoothActivity.class);
    private RelativeLayout loadingRelativeLayout,containerOneRelativeLayout, rlAppOnOffToggle;
    private LinearLayout containertwoLinearLayout, footerLinearLayout;
    private TextView tvAppOnOffToggle, tvDeviceStatus, silentModeTextView;
    private ImageView loadingImageView, phoneStatusImageView, deviceStatusImageView;
    private View separator;
    private DatabaseHelper dbHelper;

    RelativeLayout home_mydevice_layout;
    ImageView managedevices_back_button;
    ImageView batteryImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        setContentView(R.layout.activity_home_bluetooth);

        managedevices_back_button = findViewById(R.id.ivBack);
        home_mydevice_layout = findViewById(R.id.home_mydevice_layout);
        containerOneRelativeLayout = findViewById(R.id.home_container_one_layout);
        loadingRelativeLayout = findViewById(R.id.home_loading_layout);
        containertwoLinearLayout = findViewById(R.id.home_container_two_layout);
        rlAppOnOffToggle = findViewById(R.id.rl_home_app_on_off_toggle);
        tvAppOnOffToggle = findViewById(R.id.tv_home_app_on_off_toggle);
        tvDeviceStatus = findViewById(R.id.tv_device_status);
        findViewById(R.id.home_mydevice_layout).setOnClickListener(this);
        findViewById(R.id.home_manage_devices_button).setOnClickListener(this);
        findViewById(R.id.home_about_vsn_button).setOnClickListener(this);
        loadingImageView = findViewById(R.id.home_loading_imageview);
        footerLinearLayout = findViewById(R.id.home_footer_layout);
        separator = findViewById(R.id.home_separator);
        silentModeTextView = findViewById(R.id.home_silentmode_textview);
        deviceStatusImageView = findViewById(R.id.home_device_silent_imageview);
        phoneStatusImageView = findViewById(R.id.home_mobile_silent_imageview);
        batteryImageView = findViewById(R.id.battery_imageview);

        // One helper is fetched here and reused for history rows, paired-device counts and battery
        // lookups throughout the activity.
        dbHelper = DatabaseHelper.getInstance(HomeBluetoothActivity.this);
        // start the reconnect service if the BLE service is not running
        if (!Utils.isServiceRunning(this, BluetoothLeService.class.getName())) {
            // Connection status is updated before the paired count is read. ReconnectService is
            // started only when at least one device is paired and the switch is not off, and
            // isUpgraded is set before the start.
            dbHelper.updateConnectionStatus();
            int count = dbHelper.getPairedDeviceCount();
            if(count != 0 && !VALRTApplication.getPrefBoolean(HomeBluetoothActivity.this, VALRTApplication.VALRT_SWITCH_OFF)  ){
                VALRTApplication.isUpgraded = true;
                if (!Utils.isServiceRunning(this, ReconnectService.class.getName())) {
                    startService(new Intent(this, ReconnectService.class));
                }
            }
        }
        // This check is independent of the reconnect block above, so BLEConnectionService is
        // started whenever the feature is on and the service is not already running.
        if (!VALRTApplication.getPrefBoolean(this, VALRTApplication.VALRT_SWITCH_OFF)
                && !Utils.isServiceRunning(this, BLEConnectionService.class.getName())) {
            startService(new Intent(this, BLEConnectionService.class));
        }
        // Spins the loading image about its own centre (0.5 of its width and height), one full
        // turn every 2000 ms, repeating indefinitely. It keeps running even while the loading
        // overlay is hidden.
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // set linear interpolator,REPEAT,and duration
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(2000);
        loadingImageView.startAnimation(rotate);

        // Turning off goes through a confirmation dialog, but turning on happens at once. The
        // loading overlay shown here stays visible until the next showBluetoothStatus call, from
        // onResume or a broadcast, hides it.
        rlAppOnOffToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!VALRTApplication.getPrefBoolean(HomeBluetoothActivity.this, VALRTApplication.VALRT_SWITCH_OFF)) {
                    turnOFFApp();
                } else {
                    loadingRelativeLayout.setVisibility(View.VISIBLE);
                    dbHelper.insertDeviceHistory(getString(R.string.bt_valrt_turn_on));
                    // Clearing the switch-off flag before starting the service lets anything that
                    // reads the flag see the feature as on.
                    VALRTApplication.setPrefBoolean(HomeBluetoothActivity.this, VALRTApplication.VALRT_SWITCH_OFF, false);

                    if (!Utils.isServiceRunning(getApplicationContext(), BLEConnectionService.class.getName())) {
                        startService(new Intent(HomeBluetoothActivity.this, BLEConnectionService.class));
                    }
                }

            }
        });

        managedevices_back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Android calls this only when the activity handles the configuration change itself instead of
     * being recreated. Margins and padding are raw pixel values.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) home_mydevice_layout.getLayoutParams();

        // Landscape uses tighter spacing (top 10, bottom 15, padding 4) than portrait (top 20,
        // bottom 25, padding 8). For any other orientation the existing margins are reapplied
        // unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.setMargins(20, 10, 20, 15);
            tvDeviceStatus.setPadding(0, 4, 0, 0);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.setMargins(20, 20, 20, 25);
            tvDeviceStatus.setPadding(0, 8, 0, 0);
        }
        home_mydevice_layout.setLayoutParams(params);

        ViewGroup.MarginLayoutParams params1 =
                (ViewGroup.MarginLayoutParams) rlAppOnOffToggle.getLayoutParams();

        // Both orientations get the same margins, so the toggle row keeps 20 px side margins and
        // no vertical margin either way.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params1.setMargins(20, 0, 20, 0);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params1.setMargins(20, 0, 20, 0);
        }
        rlAppOnOffToggle.setLayoutParams(params1);
    }

    /**
     * Shared click handler for the three views registered in onCreate. Only the device tile
     * triggers an action.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.home_mydevice_layout) {
            enableBluetooth();
        }
    }

    /**
     * Below API 23 this does nothing. On API 31 and later the BLUETOOTH_CONNECT permission is
     * checked first; without it the user gets a red toast and nothing else happens. A null adapter
     * means the phone has no Bluetooth.
     */
    private void enableBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Utils.showCustomToast(this, getString(R.string.bt_no_permission), "red", false);
                return;
            }
            final BluetoothManager bluetoothManager = getSystemService(BluetoothManager.class);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Utils.showCustomToast(this, getString(R.string.bt_not_supported), "red", false);
                return;
            }
            // If the adapter is already on, the next screen opens directly. Otherwise the system
            // enable prompt is shown, and enableBluetoothAdapterRequest handles its result.
            if (mBluetoothAdapter.isEnabled()) {
                openBluetoothActivity();
            } else {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBluetoothAdapterRequest.launch(enableBtIntent);
            }
        }

    }

    /**
     * Registered as a field initializer so the registration happens during construction, before
     * the activity is started, as the Activity Result API requires. Only RESULT_OK continues; if
     * the user declines the prompt, they stay on this screen.
     */
    ActivityResultLauncher<Intent> enableBluetoothAdapterRequest  = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                        openBluetoothActivity();
                    }
                }
            });

    /**
     * finish() removes this screen from the back stack, so pressing Back in BluetoothActivity does
     * not return here.
     */
    private void openBluetoothActivity() {
        startActivity(new Intent(HomeBluetoothActivity.this, BluetoothActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With RECEIVER_NOT_EXPORTED (before API 33 through ContextCompat) only broadcasts from
        // this app reach the receiver. Registration here must stay paired with unregisterReceiver in
        // onPause, since unregistering a receiver that was never registered throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // Refreshes the display after registering, because broadcasts sent while the activity was
        // paused were never received.
        showBluetoothStatus();
    }

    /**
     * The dialog is not cancelable, so the user must pick one of the two buttons. Confirming
     * stores the switch-off flag, logs a history row and broadcasts the stop request. It does not
     * refresh the display itself; the screen changes when a later broadcast or onResume calls
     * showBluetoothStatus.
     */
    private void turnOFFApp() {
        final Dialog switchOffDialog = new Dialog(this,
                R.style.ThemeWithCorners);
        // Android requires the window feature to be requested before setContentView, or it throws.
        switchOffDialog.getWindow().requestFeature(
                Window.FEATURE_NO_TITLE);
        switchOffDialog.setContentView(R.layout.dialog_alert_yes_no);
        switchOffDialog.setCancelable(false);
        // set dialog components
        TextView titleTextView = switchOffDialog
                .findViewById(R.id.alert_title_textview);
        TextView contentTextView = switchOffDialog
                .findViewById(R.id.alert_content_textview);
        Button yesButton = switchOffDialog
                .findViewById(R.id.alert_yes_button);
        Button cancelButton = switchOffDialog
                .findViewById(R.id.alert_no_button);

        titleTextView.setVisibility(View.GONE);
        yesButton.setText(getString(R.string.bt_turn_off));
        cancelButton.setText(getString(R.string.cancel_text));
        contentTextView.setText(getString(R.string.bt_turn_off_alert_message));

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flag is saved before the stop broadcast goes out, so any receiver that
                // checks it already sees the feature as off.
                VALRTApplication.setPrefBoolean(HomeBluetoothActivity.this, VALRTApplication.VALRT_SWITCH_OFF, true);
                dbHelper.insertDeviceHistory(getString(R.string.bt_valrt_turn_off));

                // setPackage limits delivery of the stop request to this app's own receivers.
                Intent bl_intent=new Intent("com.fentatra.ECallMobile.action.ble");
                bl_intent.setPackage(getPackageName());
                bl_intent.putExtra("com.fentatra.ECallMobile.ble.stop_service", true);
                sendBroadcast(bl_intent);

                switchOffDialog.dismiss();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling refreshes the status, which also clears any loading overlay and
                // resets the toggle's appearance.
                showBluetoothStatus();
                switchOffDialog.dismiss();
            }
        });
        switchOffDialog.show();
    }

    /**
     * Disable all views
     */
    void disableLayout() {
        // Dims the three containers to 20% opacity and disables them through Utils. They stay
        // dimmed and disabled until enableLayout runs.
        containerOneRelativeLayout.setAlpha(0.2f);
        containertwoLinearLayout.setAlpha(0.2f);
        footerLinearLayout.setAlpha(0.2f);

        Utils.enableDisableView(containerOneRelativeLayout, false);
        Utils.enableDisableView(containertwoLinearLayout, false);
        Utils.enableDisableView(footerLinearLayout, false);

    }

    /**
     * Enable all views
     */
    void enableLayout() {
        containerOneRelativeLayout.setAlpha(1.0f);
        containertwoLinearLayout.setAlpha(1.0f);
        footerLinearLayout.setAlpha(1.0f);

        Utils.enableDisableView(containerOneRelativeLayout, true);
        Utils.enableDisableView(containertwoLinearLayout, true);
        Utils.enableDisableView(footerLinearLayout, true);

    }

    /**
     * Must stay paired with the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    private void showBluetoothStatus() {
        // The loading overlay is hidden on every refresh, which ends the loading state that the
        // switch-on path started.
        loadingRelativeLayout.setVisibility(View.GONE);

        // Disable all views if device is turned off
        // whether VALaRT is connected or not
        if (VALRTApplication.getPrefBoolean(this, VALRTApplication.VALRT_SWITCH_OFF)) {
            disableLayout();
            rlAppOnOffToggle.setBackground(ContextCompat.getDrawable(HomeBluetoothActivity.this,
                    R.drawable.alarm_btn_back3));
            String valReStatus = getString(R.string.bt_valrt_turn_off);
            tvAppOnOffToggle.setText(valReStatus);
            tvDeviceStatus.setText(getString(R.string.disconnected_text));
            int color = ContextCompat.getColor(HomeBluetoothActivity.this,
                    R.color.colorRed);
            tvDeviceStatus.setTextColor(color);

        } else {
            enableLayout();
            rlAppOnOffToggle.setBackground(ContextCompat.getDrawable(HomeBluetoothActivity.this,
                    R.drawable.lone_worker_btn_ok));
            String valReStatus = getString(R.string.bt_valrt_turn_on);
            tvAppOnOffToggle.setText(valReStatus);

            // Connected or disconnected is decided only by whether any device is paired in the
            // database, not by the live GATT state. For example, one paired device shows as
            // connected in violet.
            if (dbHelper.getPairedDeviceCount() == 0 ) {
                tvDeviceStatus.setText(getString(R.string.disconnected_text));
                int color = ContextCompat.getColor(HomeBluetoothActivity.this, R.color.colorRed);
                tvDeviceStatus.setTextColor(color);
            }
            else {
                tvDeviceStatus.setText(getString(R.string.bt_connected_text));
                int color = ContextCompat.getColor(HomeBluetoothActivity.this, R.color.violet_color);
                tvDeviceStatus.setTextColor(color);
            }
        }

        // Each checkbox icon mirrors its own preference, and a missing preference reads as false,
        // which shows the disabled icon.
        if (!VALRTApplication.getPrefBoolean(this, VALRTApplication.DEVICESILENTCBX)) {
            deviceStatusImageView.setBackground(ContextCompat.getDrawable(HomeBluetoothActivity.this,
                    R.mipmap.img_valert_device_disable_checkbox));
        } else {
            deviceStatusImageView.setBackground(ContextCompat.getDrawable(HomeBluetoothActivity.this,
                    R.mipmap.img_valrt_device_enable_checkbox));
        }
        if (!VALRTApplication.getPrefBoolean(this, VALRTApplication.PHONESILENTCBX)) {
            phoneStatusImageView.setBackground(ContextCompat.getDrawable(HomeBluetoothActivity.this,
                    R.mipmap.img_phone_slient_disable_checkbox));
        } else {
            phoneStatusImageView.setBackground(ContextCompat.getDrawable(HomeBluetoothActivity.this,
                    R.mipmap.bg_phone_silent_enable_checkbox));
        }
        // The footer is removed from the layout only when both silent flags are false. Its child
        // views are set invisible rather than gone, so they keep their space once the footer is
        // shown again.
        if (!VALRTApplication.getPrefBoolean(this, VALRTApplication.PHONESILENTCBX)
                && !VALRTApplication.getPrefBoolean(this, VALRTApplication.DEVICESILENTCBX)
                )
        {
            footerLinearLayout.setVisibility(View.GONE);
            silentModeTextView.setVisibility(View.INVISIBLE);
            deviceStatusImageView.setVisibility(View.INVISIBLE);
            phoneStatusImageView.setVisibility(View.INVISIBLE);
            separator.setVisibility(View.INVISIBLE);
        } else {
            footerLinearLayout.setVisibility(View.VISIBLE);
            silentModeTextView.setVisibility(View.VISIBLE);
            deviceStatusImageView.setVisibility(View.VISIBLE);
            phoneStatusImageView.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        }
        // Without a paired device the value is 0, which shows the red lowest-level icon.
        int batteryStatusValue = getDeviceBatteryStatus();
        batteryStatusUpdate(batteryStatusValue);
    }

    /**
     * The receiver reacts to these five action strings. Senders must use exactly the same strings
     * for their broadcasts to arrive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentatra.ECallMobile.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.fentatra.ECallMobile.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.fentatra.ECallMobile.ACTION_BATTERY_STATUS");

        intentFilter.addAction("com.fentatra.ECallMobile.ble_ui.active_alarm_ui");
        intentFilter.addAction("com.fentatra.ECallMobile.action.ble_ui");

        return intentFilter;

    }

    /**
     * Each action is tested in its own if statement rather than an else-if chain, so every branch
     * whose action matches runs.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null){
                return;
            }else{
                // While the stored background preference is true, every broadcast is ignored. The
                // screen catches up later through the refresh in onResume.
                if (Pref.getBooleanValue(HomeBluetoothActivity.this, Config.PREF_IS_APP_IN_BACKGROUND,
                        false)) {
                    return;
                }
                if (intent.getAction().equals("com.fentatra.ECallMobile.ble_ui.active_alarm_ui")) {

                    // The toast uses the sender's text as is, in red.
                    if (intent.hasExtra("com.fentatra.ECallMobile.EXTRA_DATA")) {

                        String message = intent.getStringExtra("com.fentatra.ECallMobile.EXTRA_DATA");

                        Utils.showCustomToast(HomeBluetoothActivity.this, message, "red", false);

                    }

                }

                if (intent.getAction().equals("com.fentatra.ECallMobile.action.ble_ui")) {
                    // The extra holds a percentage as a string. For example, "15" selects the 25%
                    // icon and shows the low-battery text followed by "15%".
                    if (intent.hasExtra("com.fentatra.ECallMobile.ble_ui.battery_status")) {

                        String message = intent.getStringExtra("com.fentatra.ECallMobile.ble_ui.battery_status");

                        batteryStatusUpdate(Integer.valueOf(message));

                        Utils.showCustomToast(HomeBluetoothActivity.this, getString(R.string.bt_low_battery) + " " + message + "%", "red", false);

                    }
                    // Only the presence of this extra matters; its value is never read, and the
                    // whole display is refreshed.
                    if (intent.hasExtra("com.fentatra.ECallMobile.ble_ui.update_battery_Status")) {
                        showBluetoothStatus();

                    }


                }

                // The display is refreshed first so it matches the state being announced.
                // Disconnect then shows a red toast, and connect shows a green one.
                if (intent.getAction().equals("com.fentatra.ECallMobile.ACTION_GATT_CONNECTED") || intent.getAction().equals("com.fentatra.ECallMobile.ACTION_GATT_DISCONNECTED")) {
                    showBluetoothStatus();
                    if (intent.getAction().equals("com.fentatra.ECallMobile.ACTION_GATT_DISCONNECTED")) {
                        Utils.showCustomToast(HomeBluetoothActivity.this, getString(R.string.bt_disconnected), "red", false);
                    } else {
                        Utils.showCustomToast(HomeBluetoothActivity.this, getString(R.string.bt_connected), "green", false);
                    }

                }


                // A value that is not a number is logged and the icon is left unchanged.
                if (intent.getAction().equals("com.fentatra.ECallMobile.ACTION_BATTERY_STATUS") && intent.hasExtra("com.fentatra.ECallMobile.EXTRA_DATA")) {

                    try {
                        String message = intent.getStringExtra("com.fentatra.ECallMobile.EXTRA_DATA");
                        batteryStatusUpdate(Integer.valueOf(message));
                        LogUtils.LOGE(TAG, "ACTION_BATTERY_STATUS" + message);

                    } catch (NumberFormatException nfe) {
                        LogUtils.LOGE(TAG, "ACTION_BATTERY_STATUS error");

                    }
                }

            }
        }
    };

    /**
     * Maps a percentage to one of five icons: 90 and above full, 70–89 three quarters, 45–69 half,
     * 11–44 quarter, and 10 or less red. For example, 10 gives red and 11 gives the quarter icon.
     * Negative values also fall to red.
     */
    public void batteryStatusUpdate(int current) {
        if (current >= 90) {
            batteryImageView.setBackgroundResource(R.mipmap.battery_100percent);
        } else if (current >= 70) {
            batteryImageView.setBackgroundResource(R.mipmap.battery_75percent);
        } else if (current >= 45) {
            batteryImageView.setBackgroundResource(R.mipmap.battery_50percent);
        } else if (current > 10) {
            batteryImageView.setBackgroundResource(R.mipmap.battery_25percent);
        }else{
            batteryImageView.setBackgroundResource(R.mipmap.battery_10percent_red);
        }
    }

    /**
     * Reads the battery value of the first entry in the paired-connected list, and only when the
     * paired count is positive. A missing or blank value yields 0. Whitespace is trimmed before
     * parsing, so " 72 " becomes 72, which selects the three-quarter icon.
     */
    private int getDeviceBatteryStatus() {
        int batteryStatus = 0;
        int count = dbHelper.getPairedDeviceCount();
        if (count > 0) {
            List<HashMap<String, String>> list =
                    dbHelper.getPairedConnectedDeviceList();
            HashMap<String, String> map = list.get(0);
            String batteryStatusStr = map.get(VALRTApplication.BATTERY_STATUS);
            if (batteryStatusStr != null) {
                batteryStatusStr = batteryStatusStr.trim();
                if (!batteryStatusStr.equals("")) {
                    batteryStatus = Integer.valueOf(batteryStatusStr);
                }
            }
        }
        return batteryStatus;
    }
}
