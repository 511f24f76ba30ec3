package com.fentatra.ECallMobile;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import com.fentatra.ECallMobile.adapters.PairedDeviceAdapter;
import com.fentatra.ECallMobile.adapters.ScannedDeviceAdapter;
import com.fentatra.ECallMobile.databases.DatabaseHelper;
import com.fentatra.ECallMobile.models.ScannedDevice;
import com.fentatra.ECallMobile.utils.LogUtils;
import com.fentatra.ECallMobile.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

/**
 * This is an activity class that handles the scanning and pairing of Bluetooth devices.
 * It extends AppCompatActivity and implements AdapterView.OnItemClickListener interface.
 */
public class BluetoothActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Request code for enabling Bluetooth.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the fine location permission.
     */
    private static final int REQUEST_ENABLE_FINE_LOCATION = 2;
    /**
     * The TAG is used for logging and debugging.
     */
    private final String TAG = LogUtils.makeLogTag(BluetoothActivity.class);
    /**
     * The DatabaseHelper instance is used to fetch paired device information.
     */
    private DatabaseHelper dbHelper;
    /**
     * The ListView for displaying available Bluetooth devices before pairing.
     */
    private ListView scanningDeviceListView;
    /**
     * The TextView for displaying a message when no Bluetooth devices are available before pairing.
     */
    private TextView noDeviceAvailableTextView;
    /**
     * The ListView for displaying already paired Bluetooth devices.
     */
    private ListView pairedDeviceListView;
    /**
     * The TextView for displaying a message when no Bluetooth devices have been paired yet.
     */
    private TextView noPairedDeviceAvailableTextView;
    /**
     * The RotateAnimation used for animating the rotation of the loading image view when scanning for Bluetooth devices.
     */
    private RotateAnimation anim;
    /**
     * The RotateAnimation used for animating the rotation of the large loading image view when showing a progress indicator during device pairing.
     */
    private RotateAnimation animLarge;
    /**
     * Broadcasts are told apart by extra first and action second, so an intent carrying a
     * scanned-device or battery extra is never treated as a connect or disconnect event, whatever
     * its action.
     */
    private final BroadcastReceiver mBLEConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.hasExtra("com.fentatra.ECallMobile.ble_ui.scanned_device")) {
                    // A missing RSSI extra is reported as -1 rather than skipped.
                    int rssi = intent.getIntExtra("RSSI", -1);
                    byte[] scanRecord = intent.getByteArrayExtra("ScanRecord");
                    updateScannedDeviceUI(intent.getStringExtra("com.fentatra.ECallMobile.ble_ui.scanned_device"), rssi, scanRecord);
                } else if (intent.hasExtra("com.fentatra.ECallMobile.ble_ui.update_battery_Status")) {
                    updateUI();
                } else if (intent.getAction().equals("com.fentatra.ECallMobile.ACTION_GATT_CONNECTED") || intent.getAction().equals("com.fentatra.ECallMobile.ACTION_GATT_DISCONNECTED")) {
                    updateUI();
                    if (intent.getAction().equals("com.fentatra.ECallMobile.ACTION_GATT_CONNECTED")) {
                        LogUtils.LOGE(TAG, "mBLEConnectionReceiver Connected");
                    } else {
                        // A disconnect restarts the scan, stop then start, so the list refills
                        // with devices in range.
                        stopScan();
                        startScan();
                        LogUtils.LOGE(TAG, "mBLEConnectionReceiver Disconnected");
                    }
                }
            }
        }
    };
    /**
     * The ImageView for displaying a loading animation when scanning for Bluetooth devices.
     */
    private ImageView loadingImageView;
    /**
     * The ImageView for displaying a progress indicator when pairing with a Bluetooth device.
     */
    private ImageView largeLoadingImageView;
    /**
     * The TextView for displaying the current status of the Bluetooth device being paired.
     */
    private TextView txtDeviceStatus;
    /**
     * The RelativeLayout containing the user interface elements for displaying advice on how to pair a new Bluetooth device.
     */
    private RelativeLayout tutorLayout;
    /**
     * The RelativeLayout containing the list of available Bluetooth devices.
     */
    private RelativeLayout availableDeviceLayout;
    /**
     * The RelativeLayout containing the list of already paired Bluetooth devices.
     */
    private RelativeLayout pairedDeviceLayout;
    /**
     * The RelativeLayout containing the progress indicator and other user interface elements while pairing a Bluetooth device.
     */
    private RelativeLayout loadingLayout;
    /**
     * The LinearLayout used for navigating to the next activity after pairing a Bluetooth device.
     */
    private LinearLayout nextButton;
    /**
     * The ArrayList of paired Bluetooth devices.
     */
    private ArrayList<HashMap<String, String>> pairedDevice;
    /**
     * The ListView adapter for displaying scanned Bluetooth devices.
     */
    private ScannedDeviceAdapter scannedDeviceAdapter;
    /**
     * The ListView adapter for displaying paired Bluetooth devices.
     */
    private PairedDeviceAdapter pairedDeviceAdapter;
    /**
     * The BluetoothAdapter object used for scanning and connecting to Bluetooth devices.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The HashMap containing information about the currently selected Bluetooth device.
     */
    private HashMap<String, String> deviceList;
    /**
     * A boolean that indicates whether the progress indicator is currently spinning.
     */
    private boolean isSpinning = false;
    /**
     * A timer that is cancelled when the activity is destroyed.
     */
    private Timer timerDelayConnect = null;
    /**
     * Launcher for the Bluetooth enable request. Shows a toast with the result and finishes the activity if the user declines.
     */
    ActivityResultLauncher<Intent> enableBluetoothAdapterRequest = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only OK and CANCELED are handled; any other result code leaves the activity
                    // open with no toast.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Utils.showToast(BluetoothActivity.this, getString(R.string.bt_enabled));
                    }
                    if (result.getResultCode() == Activity.RESULT_CANCELED) {
                        Utils.showToast(BluetoothActivity.this, getString(R.string.bt_off));
                        finish();
                    }
                }
            });

    /**
     * Creates an instance of the BluetoothActivity class and initializes its required fields.
     * @param savedInstanceState - Saved state of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before setContentView so the inflated layout picks up the chosen
        // language.
        Utils.setLanguage(this);
        setContentView(R.layout.activity_bluetooth);

        dbHelper = DatabaseHelper.getInstance(this);

        tutorLayout = findViewById(R.id.managedevices_tutor_layout);
        availableDeviceLayout = findViewById(R.id.managedevice_available_devices_layout);
        pairedDeviceLayout = findViewById(R.id.managedevices_paired_devices_layout);
        loadingLayout = findViewById(R.id.managedevice_loading_layout);
        noPairedDeviceAvailableTextView = findViewById(R.id.managedevices_no_paired_device_textview);
        noDeviceAvailableTextView = findViewById(R.id.managedevices_no_device_avilable_textview);
        scanningDeviceListView = findViewById(R.id.managedevices_scanning_device_listview);
        loadingImageView = findViewById(R.id.managedevices_loading_imageview);
        largeLoadingImageView = findViewById(R.id.managedevice_large_loading_imageview);
        pairedDeviceListView = findViewById(R.id.managedevices_paired_listview);
        txtDeviceStatus = findViewById(R.id.tv_device_status);
        ImageView btnBack = findViewById(R.id.managedevices_back_button);
        nextButton = findViewById(R.id.managedevices_next_button);
        // Next stays disabled until setPairedDevice sees a CONNECTED or DISCONNECTED record.
        nextButton.setEnabled(false);

        // Rotates about the view's own centre, one full turn every 3000 ms, repeating forever.
        anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(3000);
        loadingImageView.startAnimation(anim);
        // This is replaced below, because startAnimation swaps out a view's current animation, so
        // the large view ends up turning every 2000 ms.
        largeLoadingImageView.startAnimation(anim);

        animLarge = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animLarge.setInterpolator(new LinearInterpolator());
        animLarge.setRepeatCount(Animation.INFINITE);
        animLarge.setDuration(2000);
        largeLoadingImageView.startAnimation(animLarge);

        if (VALRTApplication.getPrefBoolean(this, VALRTApplication.CONGRATULATION)) {
            nextButton.setVisibility(View.INVISIBLE);
        }
        scannedDeviceAdapter = new ScannedDeviceAdapter(this, R.layout.listitem_device, new ArrayList<ScannedDevice>());
        scanningDeviceListView.setAdapter(scannedDeviceAdapter);
        scanningDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final ScannedDevice scannedDevice = scannedDeviceAdapter.getItem(i);
                if (scannedDevice != null) {
                    // Only one paired device is allowed. Any stored record blocks a new pairing
                    // until it is forgotten.
                    if (dbHelper.getPairedDeviceCount() >= 1) {
                        alertDialogShow(getString(R.string.bt_pls_forget_device));
                    } else {
                        deviceList = new HashMap<>();
                        deviceList.put(VALRTApplication.DEVICE_ADDRESS, scannedDevice.getDeviceMac());
                        deviceList.put(VALRTApplication.DEVICE_NAME, scannedDevice.getDisplayName());
                        deviceList.put(VALRTApplication.DEVICE_STATUS, VALRTApplication.CONNECTING);
                        // The record is stored as CONNECTING before any connection exists;
                        // setPairedDevice reads this status to show the connecting state.
                        dbHelper.insertBleDevice(deviceList);
                        // While set, the back key is ignored (see onBackPressed). It is cleared
                        // only when a CONNECTED status is read.
                        isSpinning = true;
                        tutorLayout.setVisibility(View.GONE);
                        availableDeviceLayout.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                        largeLoadingImageView.startAnimation(animLarge);
                        try {
                            // A failed removal is only logged; pairing carries on.
                            scannedDeviceAdapter.remove(scannedDevice);
                        }catch (Exception ex){
                            LogUtils.i(TAG, ex);
                        }
                        // The scan is restarted after the chosen device leaves the list.
                        stopScan();
                        startScan();
                        if (scannedDeviceAdapter.getCount() == 0) {
                            noDeviceAvailableTextView.setVisibility(View.VISIBLE);
                            scanningDeviceListView.setVisibility(View.INVISIBLE);
                        }
                        updateUI();

                    }
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VALRTApplication.setPrefBoolean(BluetoothActivity.this, VALRTApplication.CONGRATULATION, true);
                Intent intent = new Intent(BluetoothActivity.this, HomeBluetoothActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // Without an adapter the activity shows a toast and finishes. The rest of onCreate has
        // already run, and bluetoothAdapter stays null, which onResume checks.
        BluetoothManager bluetoothManager = VALRTApplication.getManager(this);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter == null) {
            Utils.showToast(this, getString(R.string.bt_not_supported));
            finish();
        }
    }

    /**
     * Handles the result of the permission request for accessing the user's location.
     * If the request is granted, it starts the BLE scan for nearby devices.
     *
     * @param requestCode  An integer value representing the code used to send the permission request.
     * @param permissions  An array of strings representing the requested permissions.
     * @param grantResults An array of integers representing the results of the permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_ENABLE_FINE_LOCATION) {
            // An empty grant array means the request was interrupted. Only the first permission's
            // result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            }
        }
    }

    /**
     * This method sets the paired device information and updates the UI with the device status.
     */
    private void setPairedDevice() {
        pairedDevice = dbHelper.getPairedDeviceList();
        txtDeviceStatus.setText("");
        // Only the first record's status drives the screen, consistent with the one-device limit
        // in the scan list's item click.
        if (pairedDevice.size() != 0) {
            String device_status = pairedDevice.get(0).get(VALRTApplication.DEVICE_STATUS);
            tutorLayout.setVisibility(View.GONE);
            availableDeviceLayout.setVisibility(View.GONE);
            // Statuses are compared case-insensitively. Any other status hides the tutor and
            // available layouts but leaves the paired layout and Next unchanged.
            if (device_status.equalsIgnoreCase(VALRTApplication.CONNECTING)) {
                pairedDeviceLayout.setVisibility(View.VISIBLE);
                txtDeviceStatus.setText(R.string.connecting_text);
                txtDeviceStatus.setTextColor(getResources().getColor(R.color.violet_color));
                nextButton.setEnabled(false);
            } else if (device_status.equalsIgnoreCase(VALRTApplication.CONNECTED)) {
                isSpinning = false;
                pairedDeviceLayout.setVisibility(View.VISIBLE);
                largeLoadingImageView.clearAnimation();
                loadingLayout.setVisibility(View.INVISIBLE);
                nextButton.setEnabled(true);
                txtDeviceStatus.setText(R.string.bt_connected_text);
                txtDeviceStatus.setTextColor(getResources().getColor(R.color.violet_color));
            } else if (device_status.equalsIgnoreCase(VALRTApplication.DISCONNECTED)) {
                pairedDeviceLayout.setVisibility(View.VISIBLE);
                largeLoadingImageView.clearAnimation();
                loadingLayout.setVisibility(View.INVISIBLE);
                nextButton.setEnabled(true);
                txtDeviceStatus.setText(R.string.disconnected_text);
                txtDeviceStatus.setTextColor(getResources().getColor(R.color.colorRed));
                VALRTApplication.isUpgraded = true;
            }
            noPairedDeviceAvailableTextView.setVisibility(View.INVISIBLE);
            pairedDeviceListView.setVisibility(View.VISIBLE);
        } else {
            tutorLayout.setVisibility(View.VISIBLE);
            pairedDeviceLayout.setVisibility(View.GONE);
            availableDeviceLayout.setVisibility(View.VISIBLE);
            nextButton.setEnabled(false);
            pairedDeviceListView.setVisibility(View.INVISIBLE);
            noPairedDeviceAvailableTextView.setVisibility(View.VISIBLE);
        }
        // A new adapter is built on every call. onItemClick indexes pairedDevice, so clicks line
        // up with rows only while this list and the adapter's list are the same one.
        pairedDeviceAdapter = new PairedDeviceAdapter(this, pairedDevice);
        pairedDeviceListView.setAdapter(pairedDeviceAdapter);
        pairedDeviceListView.setOnItemClickListener(this);
    }

    /**
     * Hides the next button if the congratulation screen was already passed and starts the scan.
     */
    private void init() {
        if (VALRTApplication.getPrefBoolean(this, VALRTApplication.CONGRATULATION)) {
            nextButton.setVisibility(View.INVISIBLE);
        }
        startScan();
    }

    /**
     * This method calls the setPairedDevice() method which updates the user interface with the list of paired devices and their status.
     */
    public void updateUI() {
        setPairedDevice();
    }

    /**
     * Called when the activity becomes visible to the user, registers the mBLEConnectionReceiver and requests Bluetooth enablement if required.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This flag is cleared in both onPause and onDestroy.
        VALRTApplication.isScanActivityRunning = true;
        loadingImageView.setVisibility(View.VISIBLE);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentatra.ECallMobile.action.ble_ui");
        intentFilter.addAction("com.fentatra.ECallMobile.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.fentatra.ECallMobile.ACTION_GATT_DISCONNECTED");
        // The flag overload exists from API 33, ContextCompat's before it. RECEIVER_NOT_EXPORTED
        // stops other apps from sending to this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mBLEConnectionReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, mBLEConnectionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // The return comes after registration, so the unconditional unregister in onPause stays
        // balanced. Unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if(bluetoothAdapter == null){
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            // From Android 12 (S) the enable request needs BLUETOOTH_CONNECT. Without it the method
            // stops after a toast, as the device screen does; no scan starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Utils.showCustomToast(this, getString(R.string.bt_no_permission), "red", false);
                return;
            }
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The result goes to the launcher callback. When the system dialog closes, the
            // activity resumes, and with the adapter now on it takes the init branch.
            enableBluetoothAdapterRequest.launch(enableBtIntent);
        } else {
            init();
            updateUI();
        }

    }
    /**
     * Called when the activity loses focus and is no longer visible to the user. Unregisters the mBLEConnectionReceiver and stops any ongoing scans for Bluetooth devices.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // This must mirror the registration in onResume, one unregister per register.
        unregisterReceiver(mBLEConnectionReceiver);
        VALRTApplication.isScanActivityRunning = false;
        stopScan();
    }

    /**
     * Called when the activity is about to be destroyed. Cancels the timer, clears the scan activity flag and stops scanning for Bluetooth devices.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timerDelayConnect != null) {
            timerDelayConnect.cancel();
        }
        VALRTApplication.isScanActivityRunning = false;
        stopScan();
    }

    /**
     * Starts scanning for nearby Bluetooth devices.
     */
    private void startScan() {
        // setPackage limits delivery to this app's own receivers; the scan itself is run by
        // whichever component handles this action.
        final Intent gattServiceIntent = new Intent("com.fentatra.ECallMobile.action.ble");
        gattServiceIntent.setPackage(getPackageName());
        gattServiceIntent.putExtra("com.fentatra.ECallMobile.ble.start_scan", true);
        sendBroadcast(gattServiceIntent);
    }

    /**
     * Stops scanning for nearby Bluetooth devices.
     */
    private void stopScan() {
        final Intent gattServiceIntent = new Intent("com.fentatra.ECallMobile.action.ble");
        gattServiceIntent.setPackage(getPackageName());
        gattServiceIntent.putExtra("com.fentatra.ECallMobile.ble.stop_scan", true);
        sendBroadcast(gattServiceIntent);
    }

    /**
     * Called when an item in the list of paired devices is clicked. Retrieves the address of the selected device and asks whether to forget it.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked.
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes pairedDevice directly, relying on it being the list given to the
        // adapter in setPairedDevice.
        String mDeviceAddress = pairedDevice.get(position).get(VALRTApplication.DEVICE_ADDRESS);
        try{
            // Any failure building the dialog is only logged.
            deleteDevice(mDeviceAddress);
        }catch (Exception exception){
            LogUtils.i(TAG, exception);
        }
    }

    /**
     * Displays a confirmation dialog to delete a paired device.
     * If the user confirms, it sends a broadcast to delete the device with the provided address.
     *
     * @param mDeviceAddress The address of the device to be deleted.
     */
    public void deleteDevice(final String mDeviceAddress) {
        // The pairing spinner is stopped before asking. isSpinning is not reset here.
        if (largeLoadingImageView != null) {
            largeLoadingImageView.clearAnimation();
        }
        loadingLayout.setVisibility(View.INVISIBLE);
        final Dialog dialog = new Dialog(BluetoothActivity.this, R.style.ThemeWithCorners);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert_yes_no);
        // The dialog is not cancelable, so only Yes or No closes it.
        dialog.setCancelable(false);
        TextView alertTitleTextView = dialog.findViewById(R.id.alert_title_textview);
        TextView alertContentTextView = dialog.findViewById(R.id.alert_content_textview);
        alertContentTextView.setVisibility(View.GONE);
        Button yesButton = dialog.findViewById(R.id.alert_yes_button);
        Button noButton = dialog.findViewById(R.id.alert_no_button);
        alertTitleTextView.setText(getString(R.string.bt_forget_this_device));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the forget broadcast goes out. Removing the record is
                // left to the receiver of that broadcast.
                VALRTApplication.isForgetMeClicked = true;
                final Intent intent = new Intent("com.fentatra.ECallMobile.action.ble");
                intent.setPackage(getPackageName());
                intent.putExtra("com.fentatra.ECallMobile.ble.forget_device", mDeviceAddress);
                sendBroadcast(intent);
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A callback receiver for the result of Bluetooth enablement request.
     * If the user enables Bluetooth, it shows a toast message. If the user cancels the request, it shows a toast message and finishes the activity.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Launcher results use request codes generated by the result registry, so they fall
        // through to super. Only requests sent with REQUEST_ENABLE_BT match here.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                Utils.showToast(this, getString(R.string.bt_enabled));
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Utils.showToast(this, getString(R.string.bt_off));
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Displays an alert dialog with a given message.
     *
     * @param message The message to be displayed in the dialog.
     */
    public void alertDialogShow(String message) {
        final Dialog dialog = new Dialog(BluetoothActivity.this, R.style.ThemeWithCorners);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_info);
        dialog.setCancelable(false);
        TextView titleTextView = dialog.findViewById(R.id.info_title_textview);
        // The OK listener is attached after the first show, and it still takes effect because the
        // dialog's views stay live.
        Button okButton = dialog.findViewById(R.id.info_ok_button);
        titleTextView.setText(message);
        dialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * This method overrides the default back button behavior.
     * If a spinning operation is not being performed, the activity will navigate back to the previous screen.
     */
    @Override
    public void onBackPressed() {
        // Back is ignored while a pairing spinner is running. The on-screen back button
        // still finishes the activity.
        if (!isSpinning) {
            super.onBackPressed();
        }
    }

    /**
     * This method updates the UI with information about a scanned Bluetooth device.
     * It retrieves the BluetoothDevice object using the provided address, and updates the scannedDeviceAdapter.
     * It also hides the loading image and clears its animation, and updates the pairedDevice information by calling setPairedDevice().
     * Note that this method assumes that noDeviceAvailableTextView, loadingImageView, scanningDeviceListView, and bluetoothAdapter have been properly initialized.
     * @param address the address of the scanned Bluetooth device
     * @param rssi the signal strength of the scanned Bluetooth device
     * @param scanRecord the scan record of the scanned Bluetooth device
     */
    private void updateScannedDeviceUI(String address, int rssi, byte[] scanRecord) {
        // address must be a valid uppercase hardware address such as "00:11:22:AA:BB:CC";
        // getRemoteDevice throws IllegalArgumentException otherwise.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device != null) {
            LogUtils.LOGE(TAG, "updateScannedDeviceUI" + address);
            noDeviceAvailableTextView.setVisibility(View.GONE);
            loadingImageView.clearAnimation();
            loadingImageView.setVisibility(View.INVISIBLE);
            scanningDeviceListView.setVisibility(View.VISIBLE);
            scannedDeviceAdapter.update(this, device, rssi, scanRecord);
            // The paired section is refreshed on every scan result, so a status change shows up
            // even without a GATT broadcast.
            setPairedDevice();
        }
    }
}
