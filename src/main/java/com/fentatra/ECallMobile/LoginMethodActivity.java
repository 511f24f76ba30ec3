/*
 * Drives the sign-in screen for a device session and talks to the background connection service
 * only through broadcasts limited to this app's package. Every request is a JSON object whose
 * values are Base64 of windows-1252 text, ends with a NUL, and goes out as a "my-data-service"
 * broadcast. Replies arrive on the "my-data" receiver, which is registered only between onResume
 * and onPause. The receiver decompresses each reply, unwraps an encrypted envelope if there is
 * one, and passes it to the user-list or login handler according to its decoded ObjectID. A login
 * reply stores session values in Pref and then either closes the screen or resets the form. A
 * two-minute timer and a QR scan are the other ways off this screen.
 */
package com.fentatra.ECallMobile;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.thekhaeng.pushdownanim.PushDownAnim.DEFAULT_INTERPOLATOR;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.fentatra.ECallMobile.models.ModelLogin;
import com.fentatra.ECallMobile.services.TCPConnectionService;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.CryptLib;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.Utils;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.thekhaeng.pushdownanim.PushDownAnim;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMethodActivity extends AppCompatActivity {
    ImageView ivBack;
    EditText edt_userName, edt_pinNumber;
    TextView txt_login, tvMainTitleLogin;
    LinearLayout llQRScan,llLogout;

    private CheckBox saveLoginCheckBox;
    ProgressBar progressBar;
    /**
     * Loaded once in onCreate from the "loginPrefs" file; the saved username and PIN only pre-fill
     * the form.
     */
    private Boolean saveLogin;

    TCPConnectionService mBoundService;
    boolean mIsBound = false;
    /**
     * Set to true when the presence timer starts and to false when it fires.
     */
    boolean userPresence = true;
    // PRESENCE TIMER
    Timer timerPresence;

    /**
     * Filled from the last user-list reply; the login click reads its MobileDeviceID from here.
     */
    List<ModelLogin> listLogin = new ArrayList<>();

    Dialog dialog = null;

    /**
     * Caches the service taken from its LocalBinder. A disconnect clears the reference but leaves
     * mIsBound as it was.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            mBoundService = ((TCPConnectionService.LocalBinder) iservice).getService();
            mIsBound = true;

            Log.e("SERVICE CONNECTED>>>>", "yes");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;

            Log.e("SERVICE CONNECTED>>>>", "no");
        }
    };

    /**
     * Handles every reply the service sends while the screen is resumed. Malformed JSON and
     * decryption errors are caught and printed, so a bad reply is dropped.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            try {
                // If decompression throws, message keeps the raw extra and the JSON parse below
                // will most likely fail.
                message = Utils.decompressString(message);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The payload may carry PIN numbers, so only its size is logged
            Log.e("LmedhodJSON BACK>>>>", "" + (message == null ? 0 : message.length()));
            // "disconnected" is a plain marker from the service rather than JSON, so it is skipped
            // before parsing.
            if (!message.equals("disconnected")) {
                try {
                    JSONObject jsonResponse = new JSONObject(message);
                    String Objectid = jsonResponse.optString("ObjectID");
                    // decode returns an empty string for malformed Base64, and an empty ID matches
                    // none of the branches below.
                    String decObjectID = decode(Objectid);

                    // For an encrypted envelope, the Payload is decrypted with the stored system
                    // key joined to the static key bytes read as UTF-8. The decrypted JSON then
                    // replaces message, so both the ObjectID check and the handlers below work on
                    // the inner object.
                    if (decObjectID.equals("TAES256PacketV1") ) {
                        String payload = jsonResponse.optString("Payload");
                        CryptLib crypto = new CryptLib();
                        message = crypto.decryptCipherTextWithRandomIV(payload, Pref.getStringValue(LoginMethodActivity.this, Config.PREF_SYSTEM_KEY_V2,"") + new String(Config.PREF_STATIC_ENCRYPTION_KEY, "UTF-8"));
                        JSONObject jsonRespDecrypted = new JSONObject(message);
                        Objectid = jsonRespDecrypted.optString("ObjectID");
                        decObjectID = decode(Objectid);
                    }

                    // Each handler parses message again and checks its ObjectID again, so it
                    // receives the plain or decrypted JSON as a string.
                    if (decObjectID.equals("ResReqUserList")) {
                        getUserListResponse(message);
                    }
                    if (decObjectID.equals("ResSetUser")) {
                        getLoginResponse(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Rebuilds listLogin from a flat reply in which each user's fields carry an index suffix, such
     * as DeviceName0, DeviceName1 and so on.
     */
    private void getUserListResponse(String result) {
        try {
            JSONObject jsonResponse = new JSONObject(result);
            String Objectid = jsonResponse.optString("ObjectID");
            String decObjectID = decode(Objectid);
            if (decObjectID.equals("ResReqUserList")) {
                // Clearing first keeps the list from growing when onResume requests the list
                // again.
                listLogin.clear();
                // Probes indices 0 through 1500 inclusive, which is 1501 slots. Missing keys give
                // "" from optString, so gaps are allowed: a reply holding only MobileDeviceID0 and
                // MobileDeviceID7 produces two entries.
                for (int i = 0; i <= 1500; i++) {
                    // MobileDeviceID and DeviceConnectedToServer are stored exactly as received.
                    // The other fields are Base64-decoded first.
                    String mobileDeviceID = jsonResponse.optString("MobileDeviceID" + i);
                    String deviceID = jsonResponse.optString("DeviceID" + i);
                    String deviceName = jsonResponse.optString("DeviceName" + i);
                    String deviceProtocol = jsonResponse.optString("DeviceProtocol" + i);
                    String pinNumber = jsonResponse.optString("PINNumber" + i);
                    String pinRequired = jsonResponse.optString("PINRequired" + i);
                    String deviceConnectedToServer = jsonResponse.optString("DeviceConnectedToServer" + i);

                    String decodeDeviceID = decode(deviceID);
                    String decodeDeviceName = decode(deviceName);
                    String decodeDeviceProtocol = decode(deviceProtocol);
                    String decodePinNumber = decode(pinNumber);
                    String decodePinRequired = decode(pinRequired);

                    try {
                        // An entry is skipped when it has no MobileDeviceID or when its decoded
                        // name equals the user currently stored in Pref.
                        if (!mobileDeviceID.equals("") &&
                                !Pref.getStringValue(LoginMethodActivity.this, Config.PREF_CURRENT_USER, "").equals(decodeDeviceName)
                        ) {
                            ModelLogin newData = new ModelLogin();
                            newData.setMobileDeviceID(mobileDeviceID);
                            newData.setDeviceID(decodeDeviceID);
                            newData.setDeviceName(decodeDeviceName);
                            newData.setDeviceProtocol(decodeDeviceProtocol);
                            newData.setPINNumber(decodePinNumber);
                            newData.setPINRequired(decodePinRequired);
                            newData.setDeviceConnectedToServer(deviceConnectedToServer);
                            listLogin.add(newData);
                        }
                    } catch (Exception e) {
                    }
                }
                Log.d("LOGIN LIST>>>>", "" + listLogin.size());
                // The progress bar is hidden only after a well-formed list reply; a parse failure
                // leaves it as it was.
                progressBar.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the server's answer to a FuncSetUser request, whether that request was a login or a
     * logout.
     */
    private void getLoginResponse(String result) {
        try {
            JSONObject jsonResponse = new JSONObject(result);
            String Objectid = jsonResponse.optString("ObjectID");
            String decObjectID = decode(Objectid);

            if (decObjectID.endsWith("ResSetUser")) {
                String Result = jsonResponse.optString("Result");
                String decResult = decode(Result);
                // Result must decode to "OK". For example, "T0s=" decodes to "OK".
                if (decResult.equals("OK")) {
                    String MobileDeviceID = jsonResponse.optString("MobileDeviceID");
                    String DeviceID = jsonResponse.optString("DeviceID");
                    String DeviceName = jsonResponse.optString("DeviceName");
                    // Apart from DeviceID and DeviceName, these values go into Pref as raw
                    // strings, without Base64 decoding.
                    String NotifyAfterDisconnectMins = jsonResponse.optString("NotifyAfterDisconnectMins");
                    String DeviceMode = jsonResponse.optString("DeviceMode");
                    String VirtualCallPointEnabled = jsonResponse.optString("VirtualCallPointEnabled");
                    String TimerEnabled = jsonResponse.optString("LoneWorkerEnabled");
                    String DefaultMenu = jsonResponse.optString("DefaultMenu");

                    String decDevID = decode(DeviceID);
                    String decDevName = decode(DeviceName);

                    // A MobileDeviceID of "-1" means no user is logged on, and onCreate uses the
                    // same value to choose its logged-out layout.
                    if (!MobileDeviceID.equals("-1")) {
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_CURRENT_USER_ID, MobileDeviceID);
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_CURRENT_USER, decDevName);
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_NOTIFY_DISCONNECT_MINS, NotifyAfterDisconnectMins);
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_DEVICE_MODE, DeviceMode);
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_VIRTUAL_CALL_POINT, VirtualCallPointEnabled);
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_DEVICE_ID, decDevID);
                        // An empty logout flag marks an active session. The "-1" branch sets it to
                        // "yes" instead.
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_LOGOUT_CLICKED, "");
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_TIMER_ENABLED, TimerEnabled);
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_DEFAULT_MENU, DefaultMenu);

                        // A successful login closes this screen and returns to the previous one.
                        finish();
                    } else if (MobileDeviceID.equals("-1")) {
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_CURRENT_USER_ID, "-1");
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_CURRENT_USER, "");
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_NOTIFY_DISCONNECT_MINS, NotifyAfterDisconnectMins);
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_DEVICE_MODE, DeviceMode);
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_VIRTUAL_CALL_POINT, VirtualCallPointEnabled);
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_DEVICE_ID, "");
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_LOGOUT_CLICKED, "yes");
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_TIMER_ENABLED, TimerEnabled);
                        Pref.setStringValue(LoginMethodActivity.this, Config.PREF_DEFAULT_MENU, DefaultMenu);

                        // A logged-out reply keeps the screen open with an empty, enabled form.
                        refreshLoginView();
                    }

                    // The shared alarm list is emptied after any OK reply, whether it was a login
                    // or a logout.
                    Config.LIST_ALARMS.clear();
                } else {
                    // A rejected login keeps the username, clears only the PIN and puts the cursor
                    // back in the PIN field.
                    edt_pinNumber.setText("");
                    edt_pinNumber.requestFocus();
                }
                progressBar.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the same logged-out layout that onCreate sets up when the stored user ID is "-1", and
     * also empties both fields.
     */
    private void refreshLoginView() {
        edt_userName.setText("");
        edt_pinNumber.setText("");
        hideSomeIUs();
        tvMainTitleLogin.setText(R.string.please_log_on_text);
        EnableObjects(true);
    }

    private void getLoginList() {
        try {
            String ObjectID = "FuncReqUserList";
            // Base64.DEFAULT adds a trailing newline, which trim removes before the value goes
            // into the JSON. Every encoder here does the same.
            String objectI = Base64.encodeToString(ObjectID.getBytes("windows-1252"), Base64.DEFAULT).trim();

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("ObjectID", objectI);
            // The NUL is appended after the JSON text, as in every request this screen sends.
            sendMessageToService(jsonParam.toString() + "\0");

            Log.d("LoginMethodActivity", "getLoginList() Called");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so the layout is inflated after the language is set.
        Utils.setLanguage(this);
        setContentView(R.layout.activity_login_method);
        ivBack = findViewById(R.id.ivBackLoneWorker);
        llLogout = findViewById(R.id.llLogoutLogin);

        progressBar = findViewById(R.id.pbLogin);
        edt_userName = findViewById(R.id.edt_userName);
        edt_userName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Pressing Enter in the username field moves focus to the PIN field. Only
                // ACTION_DOWN is consumed, and returning true stops the default Enter handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    edt_pinNumber.requestFocus();
                    return true;
                }
                return false;
            }
        });
        edt_pinNumber = findViewById(R.id.edt_pinNumber);
        edt_pinNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Enter in the PIN field moves focus to the login button; it does not submit
                    // the form.
                    txt_login.requestFocus();
                    return true;
                }
                return false;
            }
        });
        txt_login = findViewById(R.id.txt_login);
        tvMainTitleLogin = findViewById(R.id.tvMainTitleLogin);

        // The editor is created once here and shared by the login click listener below.
        SharedPreferences sharedPreferences = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor loginPrefsEditor = sharedPreferences.edit();
        saveLoginCheckBox = findViewById(R.id.saveLoginCheckBox);
        llQRScan = findViewById(R.id.llQRScan);
        saveLogin = sharedPreferences.getBoolean("saveLogin", false);

        // Saved credentials fill the fields and disable them. The branch at the stored user ID
        // below runs later and enables them again when no one is logged on.
        if (saveLogin) {
            edt_userName.setText(sharedPreferences.getString("username", ""));
            edt_pinNumber.setText(sharedPreferences.getString("password", ""));
            saveLoginCheckBox.setChecked(true);
            EnableObjects(false);
        }
        // Starts the two-minute timer that closes the screen.
        checkUserPresence();

        listLogin = new ArrayList<>();
        // "-1" is the stored logged-out marker. Any other value, including an empty one, is
        // treated as logged in, so the form is locked and logout and QR scan are shown.
        if (Pref.getStringValue(LoginMethodActivity.this, Config.PREF_CURRENT_USER_ID, "").equals("-1")) {
            hideSomeIUs();
            tvMainTitleLogin.setText(R.string.please_log_on_text);
            EnableObjects(true);
        } else {
            llQRScan.setVisibility(View.VISIBLE);
            llLogout.setVisibility(View.VISIBLE);
            tvMainTitleLogin.setText(R.string.txt_login_method_logged_in);
            EnableObjects(false);
        }

        // Both buttons scale to 1.2 when pressed, taking 50 ms to press and 125 ms to release.
        PushDownAnim.setPushDownAnimTo(ivBack)
                .setScale(PushDownAnim.MODE_SCALE, 1.2F)
                .setDurationPush(50)
                .setDurationRelease(125)
                .setInterpolatorPush(DEFAULT_INTERPOLATOR)
                .setInterpolatorRelease(DEFAULT_INTERPOLATOR);
        PushDownAnim.setPushDownAnimTo(llLogout)
                .setScale(PushDownAnim.MODE_SCALE, 1.2F)
                .setDurationPush(50)
                .setDurationRelease(125)
                .setInterpolatorPush(DEFAULT_INTERPOLATOR)
                .setInterpolatorRelease(DEFAULT_INTERPOLATOR);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txt_login.setOnClickListener(new View.OnClickListener() {
            // This field is never assigned in the listener, so it stays 0 and the first entry of
            // listLogin supplies MobileDeviceID.
            int i;

            @Override
            public void onClick(View v) {
                String userName = edt_userName.getText().toString().trim();
                String pin = edt_pinNumber.getText().toString().trim();


                // If the box is unchecked, the whole "loginPrefs" file is cleared, including
                // saveLogin, so the next onCreate starts with empty fields. commit writes
                // synchronously before the request goes out.
                if (!saveLoginCheckBox.isChecked()) {
                    loginPrefsEditor.clear();
                    loginPrefsEditor.commit();
                } else {
                    loginPrefsEditor.putBoolean("saveLogin", true);
                    loginPrefsEditor.putString("username", userName);
                    loginPrefsEditor.putString("password", pin);
                    loginPrefsEditor.commit();
                }

                try {
                    String ObjectID = "FuncSetUser";
                    String objectI = Base64.encodeToString(ObjectID.getBytes("windows-1252"), Base64.DEFAULT).trim();

                    ModelLogin modelLogin = new ModelLogin();
                    String deviceID = edt_userName.getText().toString().trim();
                    String encodedDeviceID = Base64.encodeToString(deviceID.getBytes("windows-1252"), Base64.DEFAULT).trim();
                    String pinNumber = edt_pinNumber.getText().toString().trim();
                    String encodePinNumber = Base64.encodeToString(pinNumber.getBytes("windows-1252"), Base64.DEFAULT).trim();

                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("ObjectID", objectI);
                    // An empty list sends an empty MobileDeviceID instead of indexing into it.
                    jsonParam.put("MobileDeviceID", listLogin.isEmpty() ? "" : listLogin.get(i).getMobileDeviceID());
                    jsonParam.put("DeviceID", encodedDeviceID.trim());
                    jsonParam.put("PINNumber", encodePinNumber.trim());

                    // The spinner stays visible until a login reply hides it.
                    progressBar.setVisibility(View.VISIBLE);
                    // Device ID and PIN are stored before the reply arrives. sendLogout later
                    // clears them.
                    Pref.setStringValue(LoginMethodActivity.this, Config.PREF_DEVICE_ID, deviceID.trim());
                    Pref.setStringValue(LoginMethodActivity.this, Config.PREF_PIN_NUMBER, pinNumber.trim());
                    sendMessageToService(jsonParam.toString() + "\0");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        llLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click and kept in the field, so the yes and no
                // handlers dismiss the one that is showing.
                dialog = new Dialog(LoginMethodActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_basic_yes_no);

                TextView yes = dialog.findViewById(R.id.tvYesBasicDialog);
                TextView no = dialog.findViewById(R.id.tvNoBasicDialog);
                TextView mainMessage = dialog.findViewById(R.id.tvMainYesNoDialog);
                mainMessage.setText(R.string.log_out_confirm_text);
                yes.setText(R.string.yes_text);
                no.setText(R.string.no_text);

                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Timers are stopped before the logout request is sent. The screen changes
                        // to logged out only when the server's "-1" reply reaches
                        // getLoginResponse.
                        dialog.dismiss();
                        stopTimers();
                        sendLogout();
                    }
                });
                dialog.show();
            }
        });

        llQRScan.setOnClickListener(v -> {
            // Without camera permission, a toast is shown and no permission request is made from
            // here.
            if (!hasCameraPermission(LoginMethodActivity.this))
                Utils.showCustomToast(this,getResources().getString(R.string.txt_no_access_to_camera),"colorBlackLight",false);
            else
                ScanCode();
        });
    }

    private void stopTimers() {

        // The broadcast goes only to this package, and the timer tile is switched off as well.
        Intent intent = new Intent("com.fentatra.ECallMobile.action.stop_timer");
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);

        Utils.setTimerTileState(this, false);
    }

    private void hideSomeIUs() {
        // Setting the height to zero removes the QR row's space from the layout. INVISIBLE alone
        // would keep the space.
        ViewGroup.LayoutParams params=llQRScan.getLayoutParams();
        params.height=0;
        llQRScan.setLayoutParams(params);

        llQRScan.setVisibility(View.INVISIBLE);
        llLogout.setVisibility(View.INVISIBLE);
    }

    // QR CODE
    private static boolean hasCameraPermission(Context context) {
        return PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the scanner without looking at grantResults.
        ScanCode();
    }

    /**
     * Registered when the field is initialised, which is before the activity starts, as
     * registerForActivityResult requires. A null result means the scan was cancelled, and nothing
     * happens.
     */
    ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(), result ->
    {
        if (result.getContents() != null) {
            String content = result.getContents();
            // The scanned text is sent before this screen is replaced by the home screen. The
            // clear flags drop the existing back stack.
            sendCodeText(content.trim());

            Intent in = new Intent(LoginMethodActivity.this, HomeAlarmsActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(in);
            finish();
        }
    });

    /**
     * Only QR codes are scanned, with a beep, free orientation and the app's own capture activity.
     */
    private void ScanCode() {
        ScanOptions options = new ScanOptions();
        options.setPrompt(getResources().getString(R.string.txt_scanning));
        options.setBeepEnabled(true);
        options.setOrientationLocked(false);
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);

        options.setCaptureActivity(ScannerSingleActivity.class);
        barcodeLauncher.launch(options);
    }

    /**
     * Sends the scanned text as a TQRCode request. Nothing handles a reply here, because the
     * screen finishes right after the send.
     */
    private void sendCodeText(String content) {
        try {
            String ObjectID = "TQRCode";
            String objectI = Base64.encodeToString(ObjectID.getBytes("windows-1252"), Base64.DEFAULT).trim();
            String encodedContent = Base64.encodeToString(content.getBytes("windows-1252"), Base64.DEFAULT).trim();

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("ObjectID", objectI.trim());
            jsonParam.put("Content", encodedContent.trim());
            sendMessageToService(jsonParam.toString() + "\0");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * scheduleAtFixedRate is given a 120000 ms delay and period, which is two minutes, but the
     * task cancels the timer on its first run, so it fires only once. Every call to this method
     * creates a new Timer.
     */
    private void checkUserPresence() {
        userPresence = true;
        timerPresence = new Timer();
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
     * false greys out the four controls, using a grey border and a light-grey checkbox tint. true
     * restores the normal border and the #35699E tint.
     */
    private void EnableObjects(Boolean value) {
        edt_userName.setEnabled(value);
        edt_pinNumber.setEnabled(value);
        txt_login.setEnabled(value);
        saveLoginCheckBox.setEnabled(value);

        if (!value) {
            txt_login.setBackgroundResource(R.drawable.button_border_gray);
            CompoundButtonCompat.setButtonTintList(saveLoginCheckBox, ColorStateList.valueOf(Color.LTGRAY));  // Change checkbox color
        } else {
            txt_login.setBackgroundResource(R.drawable.button_border);
            CompoundButtonCompat.setButtonTintList(saveLoginCheckBox, ColorStateList.valueOf(Color.parseColor("#35699E")));  // Change checkbox color
        }
    }

    // SEND MESSAGE TO SERVICE
    private void sendMessageToService(String message) {
        // setPackage limits delivery to receivers inside this app. The service reads the "message"
        // extra as the raw request.
        Intent intent = new Intent("my-data-service");
        intent.setPackage(getPackageName());
        intent.putExtra("message", message);
        this.sendBroadcast(intent);
    }

    /**
     * Sends the sender's name plus one extra whose key the caller chooses, as a
     * "my-update-service" broadcast.
     */
    private void sendUpdateToService(String from, String key, String value) {
        Intent intent = new Intent("my-update-service");
        intent.setPackage(getPackageName());
        intent.putExtra("from", from);
        intent.putExtra(key, value);
        this.sendBroadcast(intent);
    }

    /**
     * Clears saved credentials with apply, which writes in the background. It then asks the server
     * to log the device out by sending MobileDeviceID "-1" with an empty DeviceID and PIN.
     */
    private void sendLogout() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();  // Removes all preferences
            editor.apply();

            String ObjectID = "FuncSetUser";
            String objectI = Base64.encodeToString(ObjectID.getBytes("windows-1252"), Base64.DEFAULT).trim();

            String deviceID = "";
            // Encoding an empty string gives an empty Base64 value, so both fields go out as "".
            String encodedDeviceID = Base64.encodeToString(deviceID.getBytes("windows-1252"), Base64.DEFAULT).trim();
            String pinNumber = "";
            String encodePinNumber = Base64.encodeToString(pinNumber.getBytes("windows-1252"), Base64.DEFAULT).trim();

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("ObjectID", objectI.trim());
            jsonParam.put("MobileDeviceID", "-1");
            jsonParam.put("DeviceID", encodedDeviceID.trim());
            jsonParam.put("PINNumber", encodePinNumber.trim());

            progressBar.setVisibility(View.VISIBLE);
            sendMessageToService(jsonParam.toString() + "\0");

            // The stored device ID and PIN are cleared at once, without waiting for the server's
            // reply.
            Pref.setStringValue(LoginMethodActivity.this, Config.PREF_DEVICE_ID, "");
            Pref.setStringValue(LoginMethodActivity.this, Config.PREF_PIN_NUMBER, "");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("LoginMethodActivity", "onResume() called");

        // Listener added
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mMessageReceiver, new IntentFilter("my-data"), Context.RECEIVER_NOT_EXPORTED);
        else
            ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("my-data"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The user list is requested on every resume, after the receiver is registered, so the
        // reply is not missed.
        getLoginList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listener remove
        unregisterReceiver(mMessageReceiver);
    }

    // DECODE
    public String decode(String encoded) {
        // Reads the value as Base64 and then as windows-1252 text. Any decoding error is caught
        // and gives "", so callers compare strings without a separate error check.
        String decoded = "";
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            decoded = new String(bytes, "windows-1252");
        } catch (Exception e) {
            // Malformed input yields an empty string
        }
        return decoded;
    }
}
