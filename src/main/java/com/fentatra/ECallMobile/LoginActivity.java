/*
 * Shows the users this phone can log on as and lets the operator pick one, enter a PIN when one is
 * needed, scan a QR code, or log out. The server is reached through broadcasts to a background
 * service. Each request is a JSON object whose ObjectID and most values are Base64 of windows-1252
 * text. Replies come back on "my-data", are decompressed, decrypted when wrapped, and dispatched
 * by their decoded ObjectID to the matching handler. Login results are saved in Pref, and the QR
 * and logout controls follow the stored user id, where "-1" means nobody is logged on. A
 * two-minute idle timer closes the screen, and every tap, scroll or keystroke restarts it.
 */
package com.fentatra.ECallMobile;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fentatra.ECallMobile.models.ModelLogin;
import com.fentatra.ECallMobile.services.TCPConnectionService;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.CryptLib;
import com.fentatra.ECallMobile.utils.LinearLayoutManagerWrapper;
import com.fentatra.ECallMobile.utils.LogUtils;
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

import static com.fentatra.ECallMobile.utils.Config.PREF_CURRENT_USER;
import static com.fentatra.ECallMobile.utils.Config.PREF_CURRENT_USER_ID;
import static com.fentatra.ECallMobile.utils.Config.PREF_DEFAULT_MENU;
import static com.fentatra.ECallMobile.utils.Config.PREF_DEVICE_ID;
import static com.fentatra.ECallMobile.utils.Config.PREF_DEVICE_MODE;
import static com.fentatra.ECallMobile.utils.Config.PREF_DISABLE_USER_LOGIN;
import static com.fentatra.ECallMobile.utils.Config.PREF_LOGOUT_CLICKED;
import static com.fentatra.ECallMobile.utils.Config.PREF_NOTIFY_DISCONNECT_MINS;
import static com.fentatra.ECallMobile.utils.Config.PREF_PIN_NUMBER;
import static com.fentatra.ECallMobile.utils.Config.PREF_STATIC_ENCRYPTION_KEY;
import static com.fentatra.ECallMobile.utils.Config.PREF_SYSTEM_KEY_V2;
import static com.fentatra.ECallMobile.utils.Config.PREF_TIMER_ENABLED;
import static com.fentatra.ECallMobile.utils.Config.PREF_VIRTUAL_CALL_POINT;
import static com.thekhaeng.pushdownanim.PushDownAnim.DEFAULT_INTERPOLATOR;
import static com.thekhaeng.pushdownanim.PushDownAnim.MODE_SCALE;

/**
 * Acts as its own click listener for the back arrow, the logout row and the main background;
 * onClick picks the action from the view id.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView ivBack;
    LinearLayout llLogout;
    RecyclerView rvLogin;
    EditText etSearch;
    ProgressBar progressBar;
    SwipeRefreshLayout refreshLayout;

    /**
     * listLogin holds every user from the last ResReqUserList reply except the current user;
     * listLoginSearch holds field-by-field copies of the rows whose name matches the filter text.
     */
    List<ModelLogin> listLogin, listLoginSearch;

    /**
     * Replaced with a new instance whenever the filter changes, so it always points at the list
     * currently on screen.
     */
    AdapterLogin adapterLogin;

    /**
     * Shared by the PIN dialog and the logout confirmation; only the one created last can be
     * reached by dismissDialog.
     */
    Dialog dialog = null;

    /**
     * Idle countdown; every checkUserPresence call creates a new Timer, so callers cancel the old
     * one first.
     */
    Timer timerPresence;
    /**
     * True while a countdown is running; interactions and the timer task set it false before the
     * timer is replaced or fires.
     */
    boolean userPresence = true;
    TextView tvMain, tvLogout;
    RelativeLayout rlMain;
    LinearLayout llQRScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever it sets is in place when the layout is inflated.
        Utils.setLanguage(LoginActivity.this);
        setContentView(R.layout.activity_login);
        ivBack = findViewById(R.id.ivBackLoneWorker);
        llLogout = findViewById(R.id.llLogoutLogin);
        rvLogin = findViewById(R.id.rvLogin);
        etSearch = findViewById(R.id.etSearchLogin);
        progressBar = findViewById(R.id.pbLogin);
        refreshLayout = findViewById(R.id.srlLogin);
        tvMain = findViewById(R.id.tvMainTitleLogin);
        tvLogout = findViewById(R.id.tvLogoutLogin);
        rlMain = findViewById(R.id.rlMainLogin);
        llQRScan = findViewById(R.id.llQRScan);

        tvMain.setText(R.string.please_log_on_text);
        tvLogout.setText(R.string.logout_text);
        etSearch.setHint(R.string.filter_by_username_text);

        // Must run before any listener below is attached, because each listener calls
        // timerPresence.cancel() and would throw on a null timer.
        checkUserPresence();

        listLogin = new ArrayList<>();
        listLoginSearch = new ArrayList<>();

        // Stays visible until getUserListResponse hides it after the list reply.
        progressBar.setVisibility(View.VISIBLE);

        // Starts bound to the full list; getUserListResponse fills listLogin in place and notifies
        // the current adapter.
        adapterLogin = new AdapterLogin(LoginActivity.this, listLogin);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManagerWrapper(LoginActivity.this);
        rvLogin.setLayoutManager(mLayoutManager);
        rvLogin.setItemAnimator(new DefaultItemAnimator());
        rvLogin.setNestedScrollingEnabled(false);
        rvLogin.setAdapter(adapterLogin);
        adapterLogin.notifyDataSetChanged();

        // Sets the QR and logout controls from the stored user id before any server reply arrives.
        validateLoginUser();

        ivBack.setOnClickListener(this);
        llLogout.setOnClickListener(this);
        rlMain.setOnClickListener(this);

        // Tapping the field counts as activity: the running countdown is cancelled and a fresh
        // two-minute one starts.
        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
            }
        });

        // Filtering lives in onTextChanged, so it also runs when the text is set from code, as the
        // refresh listener does.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                // Nothing is filtered until a list has arrived; with an empty listLogin the
                // current adapter is left as it is.
                if (listLogin.size() > 0) {
                    listLoginSearch.clear();

                    // Non-empty text rebuilds listLoginSearch from case-insensitive substring
                    // matches on the device name. For example, typing "war" keeps "Ward 3" and
                    // "WARD 5" but drops "Bay 1".
                    if (!etSearch.getText().toString().equals("")) {
                        int countHowFound = 0;
                        for (int j = 0; j < listLogin.size(); j++) {
                            if (listLogin.get(j).getDeviceName().toLowerCase().contains(etSearch.getText().toString().toLowerCase())) {
                                countHowFound++;

                                // Rows are copied field by field rather than shared, so
                                // listLoginSearch entries are separate objects from listLogin's.
                                ModelLogin model = new ModelLogin();
                                model.setMobileDeviceID(listLogin.get(j).getMobileDeviceID());
                                model.setDeviceID(listLogin.get(j).getDeviceID());
                                model.setDeviceName(listLogin.get(j).getDeviceName());
                                model.setDeviceProtocol(listLogin.get(j).getDeviceProtocol());
                                model.setPINNumber(listLogin.get(j).getPINNumber());
                                model.setPINRequired(listLogin.get(j).getPINRequired());
                                model.setDeviceConnectedToServer(listLogin.get(j).getDeviceConnectedToServer());
                                listLoginSearch.add(model);

                                // A new adapter and layout manager are attached after each match,
                                // so with three matches this block runs three times and the last
                                // pass shows all three.
                                adapterLogin = new AdapterLogin(LoginActivity.this, listLoginSearch);
                                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManagerWrapper(LoginActivity.this);

                                rvLogin.setLayoutManager(mLayoutManager);
                                rvLogin.setItemAnimator(new DefaultItemAnimator());
                                rvLogin.setNestedScrollingEnabled(false);
                                rvLogin.setAdapter(adapterLogin);
                                adapterLogin.notifyDataSetChanged();
                            }
                        }
                        // With no match, an adapter over the now-empty search list is attached, so
                        // the view shows no rows rather than the previous result.
                        if (countHowFound == 0) {
                            listLoginSearch.clear();
                            adapterLogin = new AdapterLogin(LoginActivity.this, listLoginSearch);
                            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManagerWrapper(LoginActivity.this);
                            rvLogin.setLayoutManager(mLayoutManager);
                            rvLogin.setItemAnimator(new DefaultItemAnimator());
                            rvLogin.setNestedScrollingEnabled(false);
                            rvLogin.setAdapter(adapterLogin);
                            adapterLogin.notifyDataSetChanged();
                        }

                    } else {
                        // Empty text restores the full list by binding a new adapter to listLogin.
                        adapterLogin = new AdapterLogin(LoginActivity.this, listLogin);
                        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManagerWrapper(LoginActivity.this);

                        rvLogin.setLayoutManager(mLayoutManager);
                        rvLogin.setItemAnimator(new DefaultItemAnimator());
                        rvLogin.setNestedScrollingEnabled(false);
                        rvLogin.setAdapter(adapterLogin);
                        adapterLogin.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Pull-to-refresh empties both lists and asks the server for a new user list.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                // Clearing the text first runs onTextChanged, which rebinds adapterLogin to
                // listLogin; the clear and notify that follow then empty that adapter before the
                // new request goes out.
                etSearch.setText("");
                listLogin.clear();
                listLoginSearch.clear();
                adapterLogin.notifyDataSetChanged();
                getLoginList();
            }
        });

        rvLogin.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every onScrolled callback restarts the idle countdown.
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
            }
        });

        //animations
        PushDownAnim.setPushDownAnimTo(ivBack).setScale(MODE_SCALE, 1.2f).setDurationPush(50).setDurationRelease(125).setInterpolatorPush(DEFAULT_INTERPOLATOR).setInterpolatorRelease(DEFAULT_INTERPOLATOR);
        PushDownAnim.setPushDownAnimTo(llLogout).setScale(MODE_SCALE, 1.2f).setDurationPush(50).setDurationRelease(125).setInterpolatorPush(DEFAULT_INTERPOLATOR).setInterpolatorRelease(DEFAULT_INTERPOLATOR);

        // Only checks the camera permission; when it is missing a toast is shown and no permission
        // request is made from here.
        llQRScan.setOnClickListener(view -> {
            boolean hasPermission = hasCameraPermission(LoginActivity.this);
            if (!hasPermission) {
                Utils.showCustomToast(LoginActivity.this, getResources().getString(R.string.txt_no_access_to_camera), "colorBlackLight", false);
            } else {
                ScanCode();
            }
        });
    }

    /**
     * Returns true only when CAMERA is currently granted; no prompt is shown.
     */
    private static boolean hasCameraPermission(Context context) {
        boolean hasCameraPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        return hasCameraPermission;
    }

    /**
     * Launches the scanner after any permission result, without reading requestCode or
     * grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ScanCode();
    }

    /**
     * Sets up a QR-only scan in ScannerSingleActivity with the beep on and the orientation
     * unlocked; the result comes back through barcodeLauncher.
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
     * Registered in a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. A cancelled scan gives null contents and leaves this screen
     * open; a successful scan sends the trimmed text and then opens HomeAlarmsActivity and closes
     * this screen.
     */
    ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                if (result.getContents() != null) {
                    sendCodeText(result.getContents().trim());
                    // The code is only broadcast here; the switch to HomeAlarmsActivity does not
                    // wait for any server reply.
                    Intent intent = new Intent(LoginActivity.this, HomeAlarmsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            });

    /**
     * Wraps the scanned text as a TQRCode request. ObjectID and Content are both Base64 of the
     * windows-1252 bytes, trimmed to drop the trailing newline that Base64.DEFAULT adds, so "abc"
     * becomes "YWJj\n" and is sent as "YWJj".
     */
    private void sendCodeText(String QRscannedToken) {
        try {
            String ObjectID = "TQRCode";
            String ObjectID1 = Base64.encodeToString(ObjectID.getBytes("windows-1252"), Base64.DEFAULT);
            String QRscannedToken1 = Base64.encodeToString(QRscannedToken.getBytes("windows-1252"), Base64.DEFAULT);
            JSONObject rootPin = new JSONObject();
            rootPin.put("ObjectID", ObjectID1.trim());
            rootPin.put("Content", QRscannedToken1.trim());
            sendMessageToService(rootPin.toString() + "\0");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Receives server replies on "my-data" only while the activity is resumed; registration
     * follows onResume and onPause, so replies broadcast while paused never reach it.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("message");

            try {
                // If decompression throws IOException, response keeps the raw extra and parsing
                // goes on with that.
                response = Utils.decompressString(response);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only the length is logged; the payload may carry PIN numbers
            Log.d("LoginAct. JSON BACK>>>>", "" + (response == null ? 0 : response.length()));

            if (!response.equals("disconnected")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // ObjectID is Base64 text; decode returns "" for anything it cannot decode,
                    // and "" matches none of the branches below.
                    String ObjectDe1 = jsonObject.optString("ObjectID");
                    String ObjectDec1 = decode(ObjectDe1);

                    LogUtils.LOGD("LoginActivity", ObjectDec1);

                    // Encrypted envelope: the real message is in Payload, decrypted with the
                    // stored PREF_SYSTEM_KEY_V2 string followed by the static key bytes read as
                    // UTF-8. response is replaced by the plaintext so the handlers below parse the
                    // inner message, and ObjectDec1 is read again from it.
                    if (ObjectDec1.equals("TAES256PacketV1")) {
                        String encData = jsonObject.optString("Payload");

                        CryptLib cryptLib = new CryptLib();
                        response = cryptLib.decryptCipherTextWithRandomIV(encData, (Pref.getStringValue(LoginActivity.this, PREF_SYSTEM_KEY_V2, "") + new String(PREF_STATIC_ENCRYPTION_KEY, "UTF-8")));

                        JSONObject objEncCurrentPage = new JSONObject(response);

                        String ObjectDe1Enc = objEncCurrentPage.optString("ObjectID");
                        ObjectDec1 = decode(ObjectDe1Enc);
                    }

                    // Dispatch on the decoded id; each handler parses response again and checks
                    // the id itself.
                    if (ObjectDec1.equals("ResReqUserList")) {
                        getUserListResponse(response);
                    }

                    if (ObjectDec1.equals("ResSetUser")) {
                        getLoginResponse(response);
                    }

                    // An authenticate reply only triggers a new user-list request here.
                    if (ObjectDec1.equals("ResSmartDeviceAuthenticate")) {
                        getLoginList();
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
     * Handles a ResSmartDeviceAuthenticate reply. On Result "OK" it stores DisableUserLogin
     * exactly as received, without Base64 decoding, and replays the stored login through
     * sendLoginFunc unless the stored id is "-1"; on any other result it toasts the decoded Error
     * text.
     */
    private void getAuthenticate(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String ObjectID = jsonObject.optString("ObjectID");
            String decObjID = decode(ObjectID);
            if (decObjID.equals("ResSmartDeviceAuthenticate")) {

                String Res = decode(jsonObject.optString("Result"));

                if (Res.equals("OK")) {
                    String DisableUserLogin = jsonObject.optString("DisableUserLogin");
                    Pref.setStringValue(LoginActivity.this, PREF_DISABLE_USER_LOGIN, DisableUserLogin);

                    // A stored id of "-1" means logged out, so no login is replayed; the default
                    // "" counts as logged on.
                    if (!Pref.getStringValue(LoginActivity.this, PREF_CURRENT_USER_ID, "").equals("-1")) {
                        sendLoginFunc();
                    }
                } else {
                    String Err = decode(jsonObject.optString("Error"));
                    Toast.makeText(LoginActivity.this, Err, Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a FuncSetUser request from the device id and PIN that the last selection saved in
     * Pref. MobileDeviceID is sent as plain text and the other values as Base64; trim only strips
     * leading and trailing whitespace, so the line breaks Base64.DEFAULT puts into values longer
     * than 76 output characters remain.
     */
    private void sendLoginFunc() {
        try {
            String ObjectID_SetUser = "FuncSetUser";
            String ObjectID_SetUser_Base64 = Base64.encodeToString(ObjectID_SetUser.getBytes("windows-1252"), Base64.DEFAULT);

            String DeviceID_Base64 = Base64.encodeToString(Pref.getStringValue(LoginActivity.this, PREF_DEVICE_ID, "").getBytes("windows-1252"), Base64.DEFAULT);
            String Pin_Base64 = Base64.encodeToString(Pref.getStringValue(LoginActivity.this, PREF_PIN_NUMBER, "").getBytes("windows-1252"), Base64.DEFAULT);

            JSONObject rootPin = new JSONObject();
            rootPin.put("ObjectID", ObjectID_SetUser_Base64.trim());
            rootPin.put("MobileDeviceID", Pref.getStringValue(LoginActivity.this, PREF_CURRENT_USER_ID, ""));
            rootPin.put("DeviceID", DeviceID_Base64.trim());
            rootPin.put("PINNumber", Pin_Base64.trim());

            sendMessageToService(rootPin.toString() + "\0");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a ResSetUser reply. On Result "OK" it saves the session settings in Pref: DeviceID
     * and DeviceName are Base64-decoded first, and every other field is stored exactly as
     * received.
     */
    private void getLoginResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String ObjectID = jsonObject.optString("ObjectID");
            String decObjID = decode(ObjectID);
            // Uses endsWith, but the receiver only calls this after an exact ResSetUser match.
            if (decObjID.endsWith("ResSetUser")) {
                String Result = decode(jsonObject.optString("Result"));
                if (Result.equals("OK")) {
                    String MobileDeviceID = jsonObject.optString("MobileDeviceID");
                    String DeviceID = jsonObject.optString("DeviceID");
                    String DeviceName = jsonObject.optString("DeviceName");
                    String NotifyAfterDisconnectMins = jsonObject.optString("NotifyAfterDisconnectMins");
                    String DeviceMode = jsonObject.optString("DeviceMode");
                    String VirtualCallPointEnabled = jsonObject.optString("VirtualCallPointEnabled");
                    String LoneWorkerEnabled = jsonObject.optString("LoneWorkerEnabled");
                    String DefaultMenu = jsonObject.optString("DefaultMenu");

                    String DeviceIDDec = decode(DeviceID);
                    String DeviceNameDec = decode(DeviceName);

                    // Any id other than "-1" is a successful login: user, device and settings are
                    // saved, the logout flag is cleared, cached alarms are dropped and the screen
                    // closes.
                    if (!MobileDeviceID.equals("-1")) {
                        Pref.setStringValue(LoginActivity.this, PREF_CURRENT_USER_ID, MobileDeviceID);
                        Pref.setStringValue(LoginActivity.this, PREF_CURRENT_USER, DeviceNameDec);
                        Pref.setStringValue(LoginActivity.this, PREF_NOTIFY_DISCONNECT_MINS, NotifyAfterDisconnectMins);
                        Pref.setStringValue(LoginActivity.this, PREF_DEVICE_MODE, DeviceMode);
                        Pref.setStringValue(LoginActivity.this, PREF_VIRTUAL_CALL_POINT, VirtualCallPointEnabled);
                        Pref.setStringValue(LoginActivity.this, PREF_DEVICE_ID, DeviceIDDec);
                        Pref.setStringValue(LoginActivity.this, PREF_LOGOUT_CLICKED, "");
                        Pref.setStringValue(LoginActivity.this, PREF_TIMER_ENABLED, LoneWorkerEnabled);
                        Pref.setStringValue(LoginActivity.this, PREF_DEFAULT_MENU, DefaultMenu);
                        Config.LIST_ALARMS.clear();
                        // finish() only schedules the close, so the code after it still runs: the
                        // alarm list is cleared again and validateLoginUser shows the logged-on
                        // controls.
                        finish();
                    } else if (MobileDeviceID.equals("-1")) {
                        Pref.setStringValue(LoginActivity.this, PREF_CURRENT_USER_ID, "-1");
                        Pref.setStringValue(LoginActivity.this, PREF_CURRENT_USER, "");
                        Pref.setStringValue(LoginActivity.this, PREF_NOTIFY_DISCONNECT_MINS, NotifyAfterDisconnectMins);
                        Pref.setStringValue(LoginActivity.this, PREF_DEVICE_MODE, DeviceMode);
                        Pref.setStringValue(LoginActivity.this, PREF_VIRTUAL_CALL_POINT, VirtualCallPointEnabled);
                        Pref.setStringValue(LoginActivity.this, PREF_DEVICE_ID, "");
                        Pref.setStringValue(LoginActivity.this, PREF_LOGOUT_CLICKED, "yes");
                        Pref.setStringValue(LoginActivity.this, PREF_TIMER_ENABLED, LoneWorkerEnabled);
                        Pref.setStringValue(LoginActivity.this, PREF_DEFAULT_MENU, DefaultMenu);
                    }
                    // Runs for both branches, so the QR and logout controls follow the id just
                    // stored.
                    Config.LIST_ALARMS.clear();
                    validateLoginUser();

                }
                // Hidden for any ResSetUser reply, OK or not, so a rejected login also stops the
                // spinner.
                progressBar.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a FuncReqAllAlertMessages request that carries only its ObjectID.
     */
    private void sendAllAlarms() {
        try {
            String ObjectID_ReqAllAlertMessages = "FuncReqAllAlertMessages";
            String ObjectID_ReqAllAlertMessages_Base64 = Base64.encodeToString(ObjectID_ReqAllAlertMessages.getBytes("windows-1252"), Base64.DEFAULT);
            JSONObject rootPin = new JSONObject();
            rootPin.put("ObjectID", ObjectID_ReqAllAlertMessages_Base64.trim());

            sendMessageToService(rootPin.toString() + "\0");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a ResReqUserList reply. Users arrive as numbered keys (MobileDeviceID0, DeviceName0,
     * and so on), and indices 0 to 1500 inclusive are probed, so at most 1501 entries are read.
     * optString returns "" for a missing key, so a gap skips that index and the loop goes on.
     */
    private void getUserListResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String ObjectID = jsonObject.optString("ObjectID");
            String decObjID = decode(ObjectID);
            if (decObjID.equals("ResReqUserList")) {
                listLogin.clear();

                for (int i = 0; i <= 1500; i++) {
                    // The inner try means a failure on one index skips only that entry.
                    try {
                        String MobileDeviceID = jsonObject.optString("MobileDeviceID" + i);
                        String DeviceID = jsonObject.optString("DeviceID" + i);
                        String DeviceName = jsonObject.optString("DeviceName" + i);
                        String DeviceProtocol = jsonObject.optString("DeviceProtocol" + i);
                        String PINNumber = jsonObject.optString("PINNumber" + i);
                        String PINRequired = jsonObject.optString("PINRequired" + i);
                        String DeviceConnectedToServer = jsonObject.optString("DeviceConnectedToServer" + i);

                        // MobileDeviceID and DeviceConnectedToServer are kept as received; the
                        // other fields are Base64-decoded, and values that cannot be decoded
                        // become "".
                        String DeviceIDDec = decode(DeviceID);
                        String DeviceNameDec = decode(DeviceName);
                        String DeviceProtocolDec = decode(DeviceProtocol);
                        String PINNumberDec = decode(PINNumber);
                        String PINRequiredDec = decode(PINRequired);

                        // A row is added only when it has an id and its decoded name differs from
                        // the stored current user, so the logged-on user is left out. For example,
                        // with PREF_CURRENT_USER "Ward 3", an entry named "Ward 3" is skipped and
                        // "Ward 5" is kept.
                        if (!MobileDeviceID.equals("") && !Pref.getStringValue(LoginActivity.this, PREF_CURRENT_USER, "").equals(DeviceNameDec)) {
                            ModelLogin modelLogin = new ModelLogin();
                            modelLogin.setMobileDeviceID(MobileDeviceID);
                            modelLogin.setDeviceID(DeviceIDDec);
                            modelLogin.setDeviceName(DeviceNameDec);
                            modelLogin.setDeviceProtocol(DeviceProtocolDec);
                            modelLogin.setPINNumber(PINNumberDec);
                            modelLogin.setPINRequired(PINRequiredDec);
                            modelLogin.setDeviceConnectedToServer(DeviceConnectedToServer);

                            listLogin.add(modelLogin);
                            // Notifies whichever adapter is current, once for each added row.
                            adapterLogin.notifyDataSetChanged();
                        }
                    } catch (Exception e) {

                    }
                }

                Log.d("LOGIN LIST>>>>", "" + listLogin.size());
                progressBar.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends FuncReqUserList and shows the progress bar until getUserListResponse hides it. The
     * swipe-refresh animation ends at once rather than waiting for the reply. It is called from
     * onResume, pull-to-refresh, an authenticate reply, logout confirmation and service
     * connection.
     */
    private void getLoginList() {
        try {
            String ObjectID_ReqUserList = "FuncReqUserList";
            String ObjectID_ReqUserList_Base64 = Base64.encodeToString(ObjectID_ReqUserList.getBytes("windows-1252"), Base64.DEFAULT);
            JSONObject rootPin = new JSONObject();
            rootPin.put("ObjectID", ObjectID_ReqUserList_Base64.trim());

            sendMessageToService(rootPin.toString() + "\0");

            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.VISIBLE);

            Log.d("LoginActivity", "getLoginList() Called");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one row for each entry of the list it was built with. That list reference is fixed for
     * the adapter's life, so filtering swaps adapters rather than lists.
     */
    private class AdapterLogin extends RecyclerView.Adapter<AdapterLogin.MyViewHolder> {

        Context context;
        List<ModelLogin> list;

        public AdapterLogin(Context context, List<ModelLogin> list) {
            this.context = context;
            this.list = list;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Click listeners are attached once per holder and look up the row's current position
            // at click time, not the position it was bound at.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.items_login, parent, false);
            MyViewHolder holder = new MyViewHolder(view);

            // Tapping the row background only restarts the idle countdown.
            holder.rlMainItemLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userPresence = false;
                    timerPresence.cancel();
                    checkUserPresence();
                }
            });

            holder.rlLoginItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userPresence = false;
                    timerPresence.cancel();
                    checkUserPresence();
                    // NO_POSITION means the row is not in the adapter at the moment, for example
                    // during a data change, so the tap is ignored.
                    int safePosition = holder.getAdapterPosition();
                    if (safePosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // When PINNumber and PINRequired both decoded to "", there is no PIN and the
                    // login is sent at once with an empty PIN. Any other value opens the PIN
                    // dialog, and the PIN typed there is sent instead of the listed one.
                    if (list.get(safePosition).getPINNumber().equals("") && list.get(safePosition).getPINRequired().equals("")) {
                        try {
                            String ObjectID_SetUser = "FuncSetUser";
                            String ObjectID_SetUser_Base64 = Base64.encodeToString(ObjectID_SetUser.getBytes("windows-1252"), Base64.DEFAULT);

                            String DeviceID_Base64 = Base64.encodeToString(list.get(safePosition).getDeviceID().getBytes("windows-1252"), Base64.DEFAULT);
                            String getPINNumber = list.get(safePosition).getPINNumber();
                            String getPINNumber_Base64 = Base64.encodeToString(getPINNumber.getBytes("windows-1252"), Base64.DEFAULT);

                            JSONObject rootPin = new JSONObject();
                            rootPin.put("ObjectID", ObjectID_SetUser_Base64.trim());
                            rootPin.put("MobileDeviceID", list.get(safePosition).getMobileDeviceID());
                            rootPin.put("DeviceID", DeviceID_Base64.trim());
                            rootPin.put("PINNumber", getPINNumber_Base64.trim());

                            progressBar.setVisibility(View.VISIBLE);

                            // The chosen device id and PIN are saved before sending, so
                            // sendLoginFunc can replay this login later.
                            Pref.setStringValue(LoginActivity.this, PREF_DEVICE_ID, list.get(safePosition).getDeviceID());
                            Pref.setStringValue(LoginActivity.this, PREF_PIN_NUMBER, getPINNumber.trim());

                            sendMessageToService(rootPin.toString() + "\0");

                            // Also passes the PIN to the service on the separate
                            // "my-update-service" action, tagged with from="pin".
                            sendUpdateToService("pin", "pinNumber", getPINNumber.trim());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //DIALOG<LOGIN PIN>
                        dialog = new Dialog(LoginActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        // Asks for the soft keyboard as soon as the dialog shows.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        dialog.setContentView(R.layout.dialog_login_pin);

                        final EditText etPassword = dialog.findViewById(R.id.etPasswordLoginPinDialog);
                        final TextView tvCancel = dialog.findViewById(R.id.tvCancelLoginPinDialog);
                        final TextView tvOk = dialog.findViewById(R.id.tvOkLoginPinDialog);
                        final TextView tvMain = dialog.findViewById(R.id.tvMainLoginPinDialog);

                        tvMain.setText(R.string.enter_pin_text);
                        tvOk.setText(R.string.ok_text);
                        tvCancel.setText(R.string.cancel_text);

                        etPassword.requestFocus();

                        //KEY ENTER
                        etPassword.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Enter only moves focus to OK; it does not submit the PIN.
                                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                                    tvOk.requestFocus();
                                    return true;
                                }
                                return false;
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                            }
                        });

                        tvOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // safePosition is the value captured when the row was tapped, not
                                // a fresh lookup at OK time.
                                if (safePosition != RecyclerView.NO_POSITION) {
                                    try {
                                        String ObjectID_SetUser = "FuncSetUser";
                                        String ObjectID_SetUser_Base64 = Base64.encodeToString(ObjectID_SetUser.getBytes("windows-1252"), Base64.DEFAULT);

                                        String DeviceID_Base64 = Base64.encodeToString(list.get(safePosition).getDeviceID().getBytes("windows-1252"), Base64.DEFAULT);
                                        // The typed PIN is trimmed; an empty entry is still sent,
                                        // as the empty Base64 of no bytes.
                                        String getPINNumber = etPassword.getText().toString().trim();
                                        String getPINNumber_Base64 = Base64.encodeToString(getPINNumber.getBytes("windows-1252"), Base64.DEFAULT);

                                        JSONObject rootPin = new JSONObject();
                                        rootPin.put("ObjectID", ObjectID_SetUser_Base64.trim());
                                        rootPin.put("MobileDeviceID", list.get(safePosition).getMobileDeviceID());
                                        rootPin.put("DeviceID", DeviceID_Base64.trim());
                                        rootPin.put("PINNumber", getPINNumber_Base64.trim());

                                        progressBar.setVisibility(View.VISIBLE);

                                        Pref.setStringValue(LoginActivity.this, PREF_DEVICE_ID, list.get(safePosition).getDeviceID());
                                        Pref.setStringValue(LoginActivity.this, PREF_PIN_NUMBER, getPINNumber.trim());

                                        sendMessageToService(rootPin.toString() + "\0");

                                        sendUpdateToService("pin", "pinNumber", getPINNumber.trim());

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The dialog closes after OK whether or not a request went out.
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Reads the position from the holder instead of the position parameter.
            int safePosition = holder.getAdapterPosition();
            holder.tvNameItem.setText(list.get(safePosition).getDeviceName());
            holder.tvSelectItem.setText(R.string.select_text);

            // Only the exact string "true" counts as connected: it shows rlShowLogin and hides
            // viewShowLogin. Any other value, including "", does the reverse.
            if (list.get(safePosition).getDeviceConnectedToServer().equals("true")) {
                holder.viewShowLogin.setVisibility(View.GONE);
                holder.rlShowLogin.setVisibility(View.VISIBLE);
            } else {
                holder.viewShowLogin.setVisibility(View.VISIBLE);
                holder.rlShowLogin.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView tvNameItem, tvSelectItem;
            RelativeLayout rlLoginItem, rlShowLogin, rlMainItemLogin;
            View viewShowLogin;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);

                tvNameItem = itemView.findViewById(R.id.tvNameItemLogin);
                rlLoginItem = itemView.findViewById(R.id.rlLoginClickLogin);
                viewShowLogin = itemView.findViewById(R.id.viewLoginShowItemLogin);
                rlShowLogin = itemView.findViewById(R.id.rlLoginShowItemLogin);
                tvSelectItem = itemView.findViewById(R.id.tvSelectItemLogin);
                rlMainItemLogin = itemView.findViewById(R.id.rlMainItemLogin);
            }
        }
    }

    /**
     * Starts a fresh two-minute countdown (1000 * 120 = 120000 ms). The task runs on the Timer's
     * own thread, and its first run cancels the timer and closes the activity, so the fixed-rate
     * repeat never fires. Each call creates a new Timer and drops the reference to the old one,
     * which is why callers cancel it first.
     */
    private void checkUserPresence() {
        userPresence = true;
        timerPresence = new Timer();
        timerPresence.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                userPresence = false;
                timerPresence.cancel();
                finish();
            }
        }, 1000 * 120, 1000 * 120);
    }

    /**
     * Hands a request to the background service by broadcasting "my-data-service", limited to this
     * app's package; the message is the JSON text followed by a NUL character. Replies arrive
     * later on "my-data".
     */
    private void sendMessageToService(String message) {
        Intent serviceIntent = new Intent("my-data-service");
        serviceIntent.setPackage(getPackageName());
        serviceIntent.putExtra("message", message);
        sendBroadcast(serviceIntent);
    }

    /**
     * Sends an update on "my-update-service": the from extra names the sender, and key and value
     * become one more string extra, for example from="pin" with pinNumber="1234".
     */
    private void sendUpdateToService(String from, String key, String value) {
        Intent serviceIntent = new Intent("my-update-service");
        serviceIntent.setPackage(getPackageName());
        serviceIntent.putExtra("from", from);
        serviceIntent.putExtra(key, value);
        sendBroadcast(serviceIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("LoginActivity", "onResume() called");

        // Android 13 and later take the export flag in the platform call; older versions go
        // through ContextCompat with the same not-exported flag, so broadcasts from other apps are
        // not delivered to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, new IntentFilter("my-data"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("my-data"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // The list is requested on every resume, after the receiver is registered to catch the
        // reply.
        getLoginList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, since unregistering a receiver that
        // is not registered throws.
        unregisterReceiver(mMessageReceiver);
        dismissDialog();
    }

    /**
     * Closes whichever dialog was created last if it is still showing; a null dialog means none
     * was ever opened.
     */
    private void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        super.onDestroy();
        // Cancels the idle timer only while userPresence is true; once the timer task has run,
        // userPresence is false and that timer is already cancelled.
        if (userPresence) {
            timerPresence.cancel();
        }
    }

    /**
     * Turns Base64 text into a windows-1252 string. Any failure, including invalid Base64 or a
     * null argument, returns "" instead of throwing.
     */
    public String decode(String base64dec) {
        String decdec = "";
        try {
            byte[] dec = Base64.decode(base64dec, Base64.DEFAULT);

            decdec = new String(dec, "windows-1252");
        } catch (Exception e) {
        }
        return decdec;
    }

    /**
     * Set when TCPConnectionService is bound; mIsBound stays true after onServiceDisconnected, and
     * only doUnbindService clears it.
     */
    TCPConnectionService mBoundService;
    boolean mIsBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        // On bind, keeps the service instance from its LocalBinder and requests the user list at
        // once.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((TCPConnectionService.LocalBinder) service).getService();
            mIsBound = true;
            Log.e("SERVICE CONNECTED>>>>", "yes");
            getLoginList();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
            Log.e("SERVICE CONNECTED>>>>", "no");
        }
    };

    /**
     * Binds through the application context with BIND_AUTO_CREATE, so the service is created if
     * needed and the binding is not held by this activity's context.
     */
    private void doBindService() {
        getApplicationContext().bindService(new Intent(getApplicationContext(), TCPConnectionService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only when a bind was recorded, since unbinding a connection that is not bound
     * throws.
     */
    private void doUnbindService() {
        if (mIsBound) {
            getApplicationContext().unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * A background tap restarts the idle countdown, the back arrow closes the screen, and the
     * logout row asks for confirmation first.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rlMainLogin) {
            userPresence = false;
            timerPresence.cancel();
            checkUserPresence();

        } else if (id == R.id.ivBackLoneWorker) {
            finish();

        } else if (id == R.id.llLogoutLogin) {
            dialog = new Dialog(LoginActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_basic_yes_no);

            final TextView tvYes = dialog.findViewById(R.id.tvYesBasicDialog);
            final TextView tvNo = dialog.findViewById(R.id.tvNoBasicDialog);
            final TextView tvMain = dialog.findViewById(R.id.tvMainYesNoDialog);

            tvMain.setText(R.string.log_out_confirm_text);
            tvYes.setText(R.string.yes_text);
            tvNo.setText(R.string.no_text);

            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Confirming stops the timers, sends the logout request and asks for a new list; the
            // ResSetUser reply with id "-1" then updates Pref and hides the logged-on controls.
            tvYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    stopTimers();
                    sendLogout();
                    getLoginList();
                }
            });

            dialog.show();
        }
    }


    /**
     * Broadcasts the stop_timer action within this app's package and sets the timer tile to off
     * through Utils.
     */
    private void stopTimers() {
        Intent intent = new Intent("com.fentatra.ECallMobile.action.stop_timer");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        Utils.setTimerTileState(LoginActivity.this, false);
    }

    /**
     * Sends FuncSetUser with MobileDeviceID "-1" and with DeviceID and PINNumber as plain empty
     * strings, not Base64. The saved device id and PIN are cleared right away, so sendLoginFunc
     * has nothing to replay even before the server answers.
     */
    private void sendLogout() {
        try {
            String ObjectID_SetUser = "FuncSetUser";
            String ObjectID_SetUser_Base64 = Base64.encodeToString(ObjectID_SetUser.getBytes("windows-1252"), Base64.DEFAULT);

            JSONObject rootPin = new JSONObject();
            rootPin.put("ObjectID", ObjectID_SetUser_Base64.trim());
            rootPin.put("MobileDeviceID", "-1");
            rootPin.put("DeviceID", "");
            rootPin.put("PINNumber", "");

            progressBar.setVisibility(View.VISIBLE);

            sendMessageToService(rootPin.toString() + "\0");

            Pref.setStringValue(LoginActivity.this, PREF_DEVICE_ID, "");
            Pref.setStringValue(LoginActivity.this, PREF_PIN_NUMBER, "");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * A stored id of "-1" means logged out and hides the QR and logout controls; any other value,
     * including the default "", shows them.
     */
    private void validateLoginUser() {
        if (!Pref.getStringValue(LoginActivity.this, PREF_CURRENT_USER_ID, "").equals("-1")) {
            showSomeIUs();
        } else {
            hideSomeIUs();
        }
    }

    private void showSomeIUs() {
        llQRScan.setVisibility(View.VISIBLE);
        llLogout.setVisibility(View.VISIBLE);
    }

    /**
     * The QR row is collapsed to zero height so it takes no space, while the logout row is only
     * made INVISIBLE and still keeps its space.
     */
    private void hideSomeIUs() {
        ViewGroup.LayoutParams layoutParams = llQRScan.getLayoutParams();
        layoutParams.height = 0;
        llQRScan.setLayoutParams(layoutParams);
        llQRScan.setVisibility(View.INVISIBLE);
        llLogout.setVisibility(View.INVISIBLE);
    }
}
