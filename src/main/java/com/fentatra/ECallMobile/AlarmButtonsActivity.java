/*
 * Shows a grid of alarm buttons that are fetched from, and sent back through, a TCP connection
 * service, with all traffic going over local broadcasts. onResume registers a receiver and sends a
 * FuncReqVirtualCallPointList request. The receiver decompresses each reply, unwraps a
 * TAES256PacketV1 envelope by decrypting its payload when one arrives, and passes
 * ResReqVirtualCallPointList replies to getAlarmListResponse, which rebuilds the shared button
 * list. Tapping a button opens a confirmation dialog whose OK sends a ProcWirelessMsg through
 * sendActiveOrDeactive, flips the local button state, and broadcasts an update. A repeating Timer
 * closes the screen after two minutes unless a touch restarts it.
 */
package com.fentatra.ECallMobile;

import static com.fentatra.ECallMobile.utils.Config.PREF_CURRENT_USER_ID;
import static com.fentatra.ECallMobile.utils.Config.PREF_STATIC_ENCRYPTION_KEY;
import static com.fentatra.ECallMobile.utils.Config.PREF_SYSTEM_KEY_V2;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentatra.ECallMobile.models.ModelAlarmsBtn;
import com.fentatra.ECallMobile.services.TCPConnectionService;
import com.fentatra.ECallMobile.utils.CryptLib;
import com.fentatra.ECallMobile.utils.NetworkUtil;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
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
 * Acts as the Google API client callback target, so onConnected, onConnectionSuspended and
 * onConnectionFailed receive the events of the client built in buildGoogleApiClient.
 */
public class AlarmButtonsActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    RecyclerView rvAlarmBtn;
    ImageView ivBack;
    TextView tvMain, tvMain2;
    RelativeLayout rlMain;
    ProgressBar progressBar;
    /**
     * This one list instance is handed to the adapter, so clearing or adding to it changes what
     * the grid shows; each change must be followed by a notify call before the RecyclerView draws
     * again.
     */
    List<ModelAlarmsBtn> listAlarmBtn;
    AdapterAlarmsBtn adapterAlarmsBtn;
    //Location global variables
    double latitude = 0.0;
    /**
     * latitude and longitude stay 0.0 until the first location update arrives, and sendLocation
     * sends whatever values they hold at that moment.
     */
    double longitude = 0.0;
    /**
     * Fused location accuracy in meters, overwritten on each update together with the coordinates.
     */
    double accuracy = 0.0;
    LocationRequest mLocationRequest;
    /**
     * Request code passed to the Play services error dialog so its result can be told apart from
     * other activity results.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 12;
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    /**
     * Request code for the runtime fine-location permission request.
     */
    private final static int REQUEST_PERMISSIONS_CODE_LOCATION = 11;
    //Socket service variables
    TCPConnectionService mBoundService;
    /**
     * Set only in onServiceConnected and cleared in doUnbindService, so unbindService is attempted
     * only after a bind has actually completed.
     */
    boolean mIsBound = false;
    //Dialog global
    Dialog dialog = null;
    //Timers
    Timer timerPresence;
    //Booleans
    boolean userPresence = true;

    /**
     * Builds the grid and the back button and starts the presence timer; no data is requested
     * here, because onResume always follows and sends the list request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever it changes is already in place when the layout
        // and its strings are inflated.
        Utils.setLanguage(this);
        setContentView(R.layout.activity_alarm_buttons);

        //Initializing views
        rvAlarmBtn = findViewById(R.id.rvAlarmBtn);
        ivBack = findViewById(R.id.ivBackAlarmBtn);
        tvMain = findViewById(R.id.tvMainTitleAlarmBtn);
        tvMain2 = findViewById(R.id.tvMainTitle2AlarmBtn);
        rlMain = findViewById(R.id.rlMainAlarmBtn);
        progressBar = findViewById(R.id.pbAlarmBtn);

        //Setting titles
        tvMain.setText(R.string.activate_alarm_text);
        tvMain2.setText(R.string.tap_to_activate_text);

        //Check if the user is present or not
        checkUserPresence();

        //Initializing list
        listAlarmBtn = new ArrayList<>();

        //Portrait
        int span = 0;
        // Column count follows orientation: in portrait 7 buttons fill 3 rows (3+3+1), and in
        // landscape they fill 2 rows (5+2). Any other orientation value leaves span at 0.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            span = 3;
        }
        //Landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            span = 5;
        }
        // The adapter starts on the still empty list; rows appear only after getAlarmListResponse
        // fills it.
        adapterAlarmsBtn = new AdapterAlarmsBtn(AlarmButtonsActivity.this, listAlarmBtn);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(AlarmButtonsActivity.this, span);
        rvAlarmBtn.setLayoutManager(gridLayoutManager);
        rvAlarmBtn.setItemAnimator(new DefaultItemAnimator());
        rvAlarmBtn.setNestedScrollingEnabled(false);
        rvAlarmBtn.setAdapter(adapterAlarmsBtn);
        adapterAlarmsBtn.notifyDataSetChanged();

        //Onclick triggers
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlarmButtonsActivity.this.finish();
            }
        });

        // A tap anywhere on the background counts as user activity.
        rlMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //User interaction restarts the presence timer
                userPresence = false;
                // The old timer has to be cancelled before checkUserPresence creates a new one;
                // otherwise the old timer would still fire at its own two-minute mark and close
                // the screen.
                timerPresence.cancel();
                checkUserPresence();
            }
        });

        //Push-down touch animation
        PushDownAnim.setPushDownAnimTo(ivBack)
                .setScale(PushDownAnim.MODE_SCALE, 1.2f)
                .setDurationPush(PushDownAnim.DEFAULT_PUSH_DURATION)
                .setDurationRelease(PushDownAnim.DEFAULT_RELEASE_DURATION)
                .setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR)
                .setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR);
    }

    //Closes the screen after two minutes without user interaction
    private void checkUserPresence() {
        // Each call replaces timerPresence with a fresh Timer, so the field always refers to the
        // latest timer, the one that onDestroy and the click handlers cancel.
        userPresence = true;
        timerPresence = new Timer();
        // The first run comes 120000 ms (two minutes) after scheduling, and the task cancels its
        // own timer, so the fixed-rate repeat never gets a second run. Finishing from a Timer
        // thread is done through the activity's finish call.
        timerPresence.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                userPresence = false;
                timerPresence.cancel();
                AlarmButtonsActivity.this.finish();
            }
        }, 120000, 120000);
    }

    /**
     * Below API 23, permissions are granted at install, so location setup goes straight to
     * buidLocation; from API 23 onward the fine-location permission is requested first when it is
     * missing.
     */
    private void LocationPermissionCheck(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Check location permission
            if (!Utils.CheckLocationPermission(getBaseContext())) {
                ActivityCompat.requestPermissions(((Activity) getBaseContext()),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSIONS_CODE_LOCATION);
            } else {
                buidLocation();
            }
        } else {
            buidLocation();
        }
    }

    /**
     * A Google API client is built only when Play services reports success, so on devices without
     * it no location updates are ever requested.
     */
    private void buidLocation(){
        if (checkPlayServices()) {
            buildGoogleApiClient();
        }
    }

    /**
     * Synchronized so two concurrent calls cannot each build and connect their own client into
     * mGoogleApiClient. connect() is asynchronous, and onConnected or onConnectionFailed reports
     * the result later.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getBaseContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For recoverable errors, such as an outdated
     * Play services install, it also shows the resolution dialog under
     * PLAY_SERVICES_RESOLUTION_REQUEST, but it still returns false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, ((Activity) getBaseContext()), PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    //Base64 decoding function
    public String decode(String data) {
        // Any failure, such as malformed Base64 or a null argument, is swallowed, so callers get
        // "" and their equals or endsWith checks simply fail instead of throwing.
        String decoded = "";
        try {
            byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);
            // Bytes are read as windows-1252, matching the encoding used by every Base64 encode in
            // this class, so text round-trips for characters in that code page.
            decoded = new String(decodedBytes, "windows-1252");
        } catch (Exception e) {

        }
        return decoded;
    }

    /**
     * The receiver is registered before the request is sent, so a quick reply cannot arrive before
     * anything is listening for it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //Register mMessageReceiver to receive messages.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("my-data"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Sent on every resume, so coming back to the screen always reloads the button list from
        // the service.
        SendAlarmsRequest();
    }

    /**
     * Pairs with the registration in onResume; without it, a second onResume would register the
     * same receiver again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //Unregister since the activity is not visible
        unregisterReceiver(mMessageReceiver);
    }

    /**
     * Dismissing a dialog before the activity is destroyed keeps its window from leaking. The null
     * check covers screens where no button was ever tapped.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the dialog window goes away while the activity is still
        // valid.
        dismissDialog();
        super.onDestroy();
        // The timer task sets userPresence to false before cancelling itself, so after an
        // automatic close the timer is not cancelled a second time here; in every other case the
        // live timer is cancelled so it cannot fire after destroy.
        if (userPresence){
            timerPresence.cancel();
        }
    }

    //TCP call functions
    private void doBindService() {
        // Binding goes through the application context, so the binding is not tied to this
        // activity's window. mBoundService is filled asynchronously in mConnection, not by the
        // time bindService returns.
        getApplicationContext().bindService(new Intent(getApplicationContext(), TCPConnectionService.class), mConnection, Context.BIND_AUTO_CREATE);
        if (mBoundService != null) {

        }
    }

    /**
     * Unbinds through the same application context used in doUnbindService's counterpart,
     * doBindService, since an unbind must go to the context that made the bind.
     */
    private void doUnbindService() {
        if (mIsBound) {
            getApplicationContext().unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Receives the local binder from TCPConnectionService and exposes the service instance through
     * mBoundService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs locally, so its binder gives direct access to it.
            mBoundService = ((TCPConnectionService.LocalBinder) service).getService();
            mIsBound = true;
            // The list request is sent again once the service is connected, so a request broadcast
            // before the service existed is followed by one that can be handled.
            SendAlarmsRequest();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service is lost.
            mBoundService = null;
        }
    };

    /*
     * Socket Service to send messages
     * */
    private void sendMessageToService(String message) {
        // Outgoing socket messages go out as a broadcast with the action "my-data-service" and the
        // text in the "message" extra.
        Intent intent = new Intent("my-data-service");
        // Restricting the broadcast to this package means only receivers inside this app get the
        // message.
        intent.setPackage(getPackageName());
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    //Broadcast Receiver for broadcast action from other services
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Replies from the service arrive as compressed strings in the "message" extra under the
        // "my-data" action.
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            try {
                // If decompression fails, message keeps the raw extra and is parsed as is.
                message = Utils.decompressString(message);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The literal "disconnected" is a status notice, not JSON, and is skipped without
            // parsing.
            if (!message.equals("disconnected")) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String objID = jsonObject.optString("ObjectID");
                    String objIDDecoded = decode(objID);

                    // An encrypted envelope carries a Base64 ObjectID of TAES256PacketV1 and a
                    // Payload. After decryption, ObjectID is read again from the inner JSON, so
                    // the dispatch below works the same for plain and encrypted replies.
                    if (objIDDecoded.equals("TAES256PacketV1")) {
                        String payLoad = jsonObject.optString("Payload");
                        // The key string is the stored system key followed by the static key bytes
                        // read as UTF-8; an empty preference leaves only the static part.
                        String decrypted = new CryptLib().decryptCipherTextWithRandomIV(payLoad, Pref.getStringValue(AlarmButtonsActivity.this, PREF_SYSTEM_KEY_V2, "") + new String(PREF_STATIC_ENCRYPTION_KEY, "UTF-8"));
                        jsonObject = new JSONObject(decrypted);
                        objID = jsonObject.optString("ObjectID");
                        objIDDecoded = decode(objID);
                        message = decrypted;
                    }
                    // Only the button-list reply is handled here; every other ObjectID is ignored.
                    if (objIDDecoded.equals("ResReqVirtualCallPointList")) {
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

    /**
     * Rebuilds listAlarmBtn from the InputArray of a ResReqVirtualCallPointList reply and hides
     * the progress bar once it is done.
     */
    private void getAlarmListResponse(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String objID = jsonObject.optString("ObjectID");
            objID = decode(objID);
            // Uses endsWith, where the receiver uses equals, so any decoded ObjectID with this
            // suffix also passes.
            if (objID.endsWith("ResReqVirtualCallPointList")) {
                JSONArray jsonArray = jsonObject.optJSONArray("InputArray");
                // The list is cleared first, so each reply fully replaces the buttons rather than
                // adding to them.
                listAlarmBtn.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject inputArrayObj = jsonArray.optJSONObject(i);
                    String devCode = inputArrayObj.optString("DeviceCode");
                    String inputID = inputArrayObj.optString("InputID");
                    String inputName = inputArrayObj.optString("InputName");
                    String priorityName = inputArrayObj.optString("PriorityName");
                    String buttonColor = inputArrayObj.optString("ButtonColor");
                    String activated = inputArrayObj.optString("Activated");

                    // Only the name and priority text arrive Base64-encoded; DeviceCode, InputID,
                    // ButtonColor and Activated are stored as received.
                    inputName = decode(inputName);
                    priorityName = decode(priorityName);

                    ModelAlarmsBtn model = new ModelAlarmsBtn();
                    model.setDeviceCode(devCode);
                    model.setInputID(inputID);
                    model.setInputName(inputName);
                    model.setPriorityName(priorityName);
                    model.setButtonColor(buttonColor);
                    model.setActivated(activated);
                    // inputNumber is the index in the reply array; for example, the third entry
                    // gets 2.
                    model.setInputNumber(i);
                    listAlarmBtn.add(model);
                    adapterAlarmsBtn.notifyDataSetChanged();
                }
                // An empty reply yields a single placeholder button named with the learn-device
                // text, with InputID "-1", color "2" and not activated. sendActiveOrDeactive
                // recognizes it by that same name.
                if (listAlarmBtn.size() == 0){
                    ModelAlarmsBtn modelZero = new ModelAlarmsBtn();
                    modelZero.setDeviceCode("ECD:" + Pref.getStringValue(AlarmButtonsActivity.this, PREF_CURRENT_USER_ID, ""));
                    modelZero.setInputID("-1");
                    modelZero.setInputName(getResources().getString(R.string.learn_device_text));
                    modelZero.setPriorityName(getResources().getString(R.string.learn_device_text));
                    modelZero.setButtonColor("2");
                    modelZero.setActivated("false");
                    modelZero.setInputNumber(0);
                    listAlarmBtn.add(modelZero);
                    adapterAlarmsBtn.notifyDataSetChanged();
                }
                // The progress bar is hidden only after a matching reply has been parsed, so it
                // stays visible while no reply has come.
                progressBar.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress bar and asks the service for this device's button list. The reply comes
     * back later through mMessageReceiver.
     */
    private void SendAlarmsRequest() {
        try {
            progressBar.setVisibility(View.VISIBLE);
            String objectId = "FuncReqVirtualCallPointList";
            // Android Base64.DEFAULT output ends with a line break, which the trim() calls below
            // remove before the values go into the JSON.
            objectId = Base64.encodeToString(objectId.getBytes("windows-1252"), Base64.DEFAULT);
            String devCode = "ECD:" + Pref.getStringValue(AlarmButtonsActivity.this, PREF_CURRENT_USER_ID, "");
            devCode = Base64.encodeToString(devCode.getBytes("windows-1252"), Base64.DEFAULT);
            JSONObject jsonObject = new JSONObject();
            // The device code is "ECD:" followed by the stored user id; with no id stored, it is
            // just "ECD:".
            jsonObject.put("ObjectID", objectId.trim());
            jsonObject.put("DeviceCode", devCode.trim());
            // A NUL character is added to every outgoing message after the JSON text to mark where
            // it ends.
            String message = jsonObject.toString() + "\0";
            sendMessageToService(message);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid adapter over the activity's shared list. Each row holds a toggle area (rlMainBack) and
     * a separate add-text button (ivAddItem).
     */
    private class AdapterAlarmsBtn extends RecyclerView.Adapter<AdapterAlarmsBtn.MyViewHolder> {
        Context context;
        List<ModelAlarmsBtn> list;

        public AdapterAlarmsBtn(Context context, List<ModelAlarmsBtn> list){
            this.context = context;
            this.list = list;
        }

        /**
         * Listeners are attached once per holder, not per bind, so each one reads the holder's
         * adapter position when clicked instead of keeping a captured index.
         */
        @NonNull
        @Override
        public AdapterAlarmsBtn.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.items_alarms_button, parent, false);
            final MyViewHolder holder = new MyViewHolder(v);
            holder.rlMainBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Getting position on recycler view; a row without one is being refreshed
                    int pos = holder.getAdapterPosition();
                    if (pos < 0) return;
                    //User interaction restarts the presence timer
                    userPresence = false;
                    timerPresence.cancel();
                    checkUserPresence();

                    // The dialog is stored in the activity field so dismissDialog in onDestroy can
                    // close it; opening another replaces the reference.
                    dialog = new Dialog(AlarmButtonsActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_activate_alarm);
                    //Init views
                    TextView tvMain = dialog.findViewById(R.id.tvMainDialogActivateAlarm);
                    TextView tvOk = dialog.findViewById(R.id.tvOKDialogActivateAlarm);
                    TextView tvCancel = dialog.findViewById(R.id.tvCancelDialogActivateAlarm);
                    EditText etText = dialog.findViewById(R.id.etTextDialogActivateAlarm);

                    // The plain toggle sends no extra text, so the input field is hidden; the same
                    // layout is used by the add-text dialog, which shows it.
                    etText.setVisibility(View.GONE);

                    //Set texts
                    if (list.get(pos).getActivated().equals("false")){
                        tvMain.setText(getResources().getString(R.string.activate_confirm_text, list.get(pos).getInputName()));
                    } else {
                        tvMain.setText(getResources().getString(R.string.deactivate_confirm_text, list.get(pos).getInputName()));
                    }
                    tvCancel.setText(R.string.cancel_text);
                    tvOk.setText(R.string.ok_text);

                    //Onclick triggers
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    // OK sends type "normal" with empty text, which sendActiveOrDeactive turns
                    // into activate or reset, depending on the row's current Activated value.
                    tvOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            //Send active or deactive socket message
                            sendActiveOrDeactive(
                                    list.get(holder.getAdapterPosition()).getActivated(),
                                    list.get(holder.getAdapterPosition()).getInputName(),
                                    "",
                                    "normal",
                                    list.get(holder.getAdapterPosition()).getInputID(),
                                    list.get(holder.getAdapterPosition()).getPriorityName(),
                                    list.get(holder.getAdapterPosition()).getButtonColor(),
                                    holder.getAdapterPosition()
                            );
                        }
                    });

                    dialog.show();
                }
            });

            // The second button of each row always activates and lets the user attach free text,
            // sent as the ProtocolText.
            PushDownAnim.setPushDownAnimTo(holder.ivAddItem)
                    .setScale(PushDownAnim.MODE_SCALE, 1.2f)
                    .setDurationPush(PushDownAnim.DEFAULT_PUSH_DURATION)
                    .setDurationRelease(PushDownAnim.DEFAULT_RELEASE_DURATION)
                    .setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR)
                    .setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR)
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userPresence = false;
                    timerPresence.cancel();
                    checkUserPresence();

                    dialog = new Dialog(AlarmButtonsActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    // Asks for the soft keyboard to be shown when the dialog window gets focus, so
                    // the text field can be typed in at once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.setContentView(R.layout.dialog_activate_alarm);
                    //Init views
                    TextView tvMain = dialog.findViewById(R.id.tvMainDialogActivateAlarm);
                    TextView tvOk = dialog.findViewById(R.id.tvOKDialogActivateAlarm);
                    TextView tvCancel = dialog.findViewById(R.id.tvCancelDialogActivateAlarm);
                    final EditText etText = dialog.findViewById(R.id.etTextDialogActivateAlarm);

                    etText.setVisibility(View.VISIBLE);
                    etText.requestFocus();

                    //Getting position on recycler view
                    int pos = holder.getAdapterPosition();
                    //Set texts
                    tvMain.setText(getResources().getString(R.string.activate_additional_text_confirm, list.get(pos).getInputName()));
                    tvCancel.setText(R.string.cancel_text);
                    tvOk.setText(R.string.ok_text);

                    //Onclick triggers
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    // The position is read again at OK time, since the list may have been replaced
                    // by a new reply while the dialog was open.
                    tvOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //Getting position on recycler view
                            int pos2 = holder.getAdapterPosition();
                            //Dismissing dialog
                            dialog.dismiss();
                            // Type "button" makes sendActiveOrDeactive always send Activation
                            // true, whatever the row's current state.
                            sendActiveOrDeactive(
                                    list.get(pos2).getActivated(),
                                    list.get(pos2).getInputName(),
                                    etText.getText().toString(),
                                    "button",
                                    list.get(pos2).getInputID(),
                                    list.get(pos2).getPriorityName(),
                                    list.get(pos2).getButtonColor(),
                                    pos2
                            );
                        }
                    });

                    dialog.show();
                }
            });
            return holder;
        }

        /**
         * Sets the name, picks the background from ButtonColor, and starts or stops the pulse for
         * this row.
         */
        @Override
        public void onBindViewHolder(@NonNull AdapterAlarmsBtn.MyViewHolder holder, int position) {
            int pos = holder.getAdapterPosition();
            holder.tvMainItem.setText(list.get(pos).getInputName());
            // Colors "0" through "8" each map to their own drawable; any other value leaves the
            // background the recycled view already had.
            if (list.get(pos).getButtonColor().equals("0")){
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back0);
            }
            if (list.get(pos).getButtonColor().equals("1")){
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back1);
            }
            if (list.get(pos).getButtonColor().equals("2")){
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back2);
            }
            if (list.get(pos).getButtonColor().equals("3")){
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back3);
            }
            if (list.get(pos).getButtonColor().equals("4")){
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back4);
            }
            if (list.get(pos).getButtonColor().equals("5")){
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back5);
            }
            if (list.get(pos).getButtonColor().equals("6")){
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back6);
            }
            if (list.get(pos).getButtonColor().equals("7")){
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back7);
            }
            if (list.get(pos).getButtonColor().equals("8")){
                holder.rlMainBack.setBackgroundResource(R.drawable.alarm_btn_back8);
            }

            // Active buttons pulse to 1.05 scale and back every 310 ms until the holder is bound
            // again.
            if (holder.pulse != null) holder.pulse.cancel();
            // Holders are recycled, so cancelling any earlier animator first keeps a row that was
            // active under a previous item from pulsing for an inactive one. One full
            // grow-and-shrink cycle takes 620 ms.
            if (list.get(pos).getActivated().equals("true")){
                holder.rlPulse.setVisibility(View.VISIBLE);
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.05f);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.05f);
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(holder.rlPulse, pvhX, pvhY);
                animator.setDuration(310);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.setRepeatMode(ObjectAnimator.REVERSE);
                animator.start();
                holder.pulse = animator;
            } else {
                // Inactive rows hide the pulse layer; their animator was already cancelled above.
                holder.rlPulse.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Holds the row views plus the running pulse animator, so the next bind can stop it.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder{
            ImageView ivAddItem;
            RelativeLayout rlMainBack, rlPulse;
            TextView tvMainItem;
            ObjectAnimator pulse;
            public MyViewHolder(View itemView) {
                super(itemView);
                rlMainBack = itemView.findViewById(R.id.rlMainBackItemAlarmBtn);
                ivAddItem = itemView.findViewById(R.id.ivAddItemAlarmBtn);
                tvMainItem = itemView.findViewById(R.id.tvNameItemAlarmBtn);
                rlPulse = itemView.findViewById(R.id.rlPulseItemAlarmBtn);
            }
        }
    }

    /**
     * Builds and sends the ProcWirelessMsg for one button, then updates that button's local state
     * and broadcasts the change. Example: a "normal" press on a row with Activated "false" sends
     * Activation true and Reset false, then marks the row "true".
     */
    private void sendActiveOrDeactive(String activated,
                                      String inputName,
                                      String additionalText,
                                      String type,
                                      String inpID,
                                      String priority,
                                      String color,
                                      Integer position){
        try {
            TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String phoneNumber = "";
            // The callback number is read only when READ_PHONE_STATE is granted; otherwise an
            // empty string is sent.
            if (ActivityCompat.checkSelfPermission(AlarmButtonsActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                phoneNumber = tMgr.getLine1Number();
            }

            //Start of data packet population
            String objID = "ProcWirelessMsg";
            // Each text field is encoded to windows-1252 bytes and then Base64; characters outside
            // that code page do not survive the encoding.
            objID = Base64.encodeToString(objID.getBytes("windows-1252"), Base64.DEFAULT);
            String devCode = "ECD:" + Pref.getStringValue(AlarmButtonsActivity.this, PREF_CURRENT_USER_ID, "");
            devCode = Base64.encodeToString(devCode.getBytes("windows-1252"), Base64.DEFAULT);
            String name = inputName;

            name = Base64.encodeToString(name.getBytes("windows-1252"), Base64.DEFAULT);
            String protText = additionalText;
            protText = Base64.encodeToString(protText.getBytes("windows-1252"), Base64.DEFAULT);
            String callBck = "";
            // Any encoding failure here leaves the callback number empty instead of cancelling the
            // message.
            try{
                callBck = Base64.encodeToString(phoneNumber.getBytes("windows-1252"), Base64.DEFAULT);
            } catch (Exception e){}

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ObjectID", objID.trim());
            jsonObject.put("DeviceCode", devCode.trim());
            // DeviceInputNo is always "-1"; the button is identified by its name in
            // ActiveInputNames.
            jsonObject.put("DeviceInputNo", "-1");
            // The learn-device placeholder is detected by name. It sends the default learn alarm
            // types resource instead of its own name and always activates.
            if (inputName.equals(getResources().getString(R.string.learn_device_text))){
                String alarmsStr = getResources().getString(R.string.default_learn_alarm_types);
                alarmsStr = Base64.encodeToString(alarmsStr.getBytes("windows-1252"), Base64.DEFAULT);
                jsonObject.put("ActiveInputNames", alarmsStr.trim());
                jsonObject.put("Activation", true);
                jsonObject.put("Reset", false);
            } else {
                jsonObject.put("ActiveInputNames", name.trim());
                // For "normal" presses, the flags come from the current state: "false" gives
                // Activation true and Reset false, and "true" gives Activation false and Reset
                // true.
                if (type.equals("normal")) {
                    if (activated.equals("false")) {
                        jsonObject.put("Activation", true);
                        jsonObject.put("Reset", false);
                    }
                    if (activated.equals("true")){
                        jsonObject.put("Activation", false);
                        jsonObject.put("Reset", true);
                    }
                }
            }
            // Put replaces earlier keys, so "button" presses end with Activation true and Reset
            // false, even on an active row.
            if (type.equals("button")) {
                jsonObject.put("Activation", true);
                jsonObject.put("Reset", false);
            }
            String LocationID = "";
            try{
                // The location id is the Wi-Fi MAC read through NetworkUtil; if that fails, an
                // empty id is sent.
                LocationID = Base64.encodeToString(NetworkUtil.getWifiMACID(AlarmButtonsActivity.this).getBytes("windows-1252"), Base64.DEFAULT);
            } catch (Exception e){}
            jsonObject.put("LocationID", LocationID.trim());
            jsonObject.put("LocationGroupText", "");
            jsonObject.put("ProtocolText", protText.trim());
            jsonObject.put("CallBackNo", callBck.trim());
            // Like the other requests, the message ends with a NUL character after the JSON.
            String message = jsonObject.toString() + "\0";
            //End of data packet population

            sendMessageToService(message);

            // Every row whose name equals inputName is replaced with a new model, not just the
            // tapped position, and the grid is refreshed after each replacement.
            for (int i = 0; i<listAlarmBtn.size(); i++){
                if (listAlarmBtn.get(i).getInputName().equals(inputName)){
                    ModelAlarmsBtn model = new ModelAlarmsBtn();
                    model.setDeviceCode("ECD:" + Pref.getStringValue(AlarmButtonsActivity.this, PREF_CURRENT_USER_ID, ""));
                    model.setInputID(inpID);
                    model.setInputName(inputName);
                    model.setPriorityName(priority);
                    model.setButtonColor(color);
                    model.setInputNumber(i);
                    // The new state is the opposite of the state sent for "normal" presses, and
                    // always "true" for "button" presses.
                    if (type.equals("normal")) {
                        if (activated.equals("false")) {
                            model.setActivated("true");
                        }
                        if (activated.equals("true")) {
                            model.setActivated("false");
                        }
                    }
                    if (type.equals("button")){
                        model.setActivated("true");
                    }
                    // Replacing the model rather than editing it means the adapter sees new values
                    // on the next bind; notifyDataSetChanged triggers that bind.
                    listAlarmBtn.set(i, model);
                    adapterAlarmsBtn.notifyDataSetChanged();
                }
            }
            // The placeholder learn button is never reported to the service; only real buttons
            // broadcast an alarmActive update.
            if (!inputName.equals(getResources().getString(R.string.learn_device_text))){
                sendUpdateToService("alarmActive", "inputName", inputName,
                        "type", type,
                        "activated", activated,
                        "text", additionalText,
                        "inputID", inpID,
                        "inputNumber", position);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /*
     * Broadcast an alarm state update to the service
     * */
    private void sendUpdateToService(String from, String inputNameKey, String inputName, String typeKey, String type, String activatedKey, String activated, String textKey, String text, String inputIDKey, String inputID, String inputNumberKey, Integer inpNo) {
        // Sends the alarm change to the service on the "my-update-service" action, limited to this
        // package. The key parameters let the caller choose each extra's name, and "from" tags the
        // origin.
        Intent intent = new Intent("my-update-service");
        intent.setPackage(getPackageName());
        intent.putExtra("from", from);
        intent.putExtra(inputNameKey, inputName);
        intent.putExtra(typeKey, type);
        intent.putExtra(activatedKey, activated);
        intent.putExtra(textKey, text);
        intent.putExtra(inputIDKey, inputID);
        intent.putExtra(inputNumberKey, inpNo);
        sendBroadcast(intent);
    }

    /**
     * Sends the last known coordinates as strings under ProcLocation2DCoord; with no fix yet, both
     * are "0.0".
     */
    private void sendLocation() {
        try {
            String objID = "ProcLocation2DCoord";
            objID = Base64.encodeToString(objID.getBytes("windows-1252"), Base64.DEFAULT);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ObjectID", objID.trim());
            jsonObject.put("Lat", String.valueOf(latitude));
            jsonObject.put("Lon", String.valueOf(longitude));
            String message = jsonObject.toString() + "\0";
            sendMessageToService(message);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Location updates are requested only once the client has connected, because FusedLocationApi
     * needs a connected client.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        getLocation();
    }

    private void getLocation() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates arrive about every 4000 ms, but only after the device has moved at least 10
        // meters.
        mLocationRequest.setSmallestDisplacement(10);
        mLocationRequest.setInterval(4000);

        // Updates are skipped when neither fine nor coarse location permission is granted, and
        // latitude and longitude keep their previous values.
        if (ActivityCompat.checkSelfPermission(AlarmButtonsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(AlarmButtonsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //No location permission, no updates
            return;
        }
        //location update
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
            @Override
            public void onLocationChanged(Location newlocation) {
                latitude = newlocation.getLatitude();
                longitude = newlocation.getLongitude();
                accuracy = newlocation.getAccuracy();
            }
        });
    }

    /**
     * A suspended connection is not handled; the stored coordinates stay as they were.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A failed connection is not handled, so latitude and longitude remain 0.0 unless an update
     * came earlier.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
