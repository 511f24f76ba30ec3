/*
 * Runs as a long-lived foreground service that keeps a TCP link to an alarm server, authenticates,
 * and exchanges NUL-terminated JSON frames whose string fields are Base64 of windows-1252 text,
 * optionally wrapped in an encrypted packet. Each connectSocket thread reads and frames incoming
 * data and passes it to parseJSON, which updates the shared static lists in Config, preferences,
 * the alarm history database and the notifications; when the thread ends it always schedules
 * reConnectServer, which starts a new thread three seconds later. Fixed-rate timers created in
 * onCreate send keep-alive pings, repeat locally raised alarms and positions, and watch the
 * connected flag to start an audible disconnect warning. Receivers registered in onCreate and
 * removed in onDestroy take UI settings, button-press alarms, call state, battery state and
 * Bluetooth events. Sound and vibration are muted during a call and, when that setting is on,
 * while charging.
 */
package com.fentatra.ECallMobile.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fentatra.ECallMobile.HomeAlarmsActivity;
import com.fentatra.ECallMobile.R;
import com.fentatra.ECallMobile.databases.AlarmHistoryDataBase;
import com.fentatra.ECallMobile.models.ModelAlarmActivate;
import com.fentatra.ECallMobile.models.ModelAlarmHistory;
import com.fentatra.ECallMobile.models.ModelAlarms;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.Constants;
import com.fentatra.ECallMobile.utils.CryptLib;
import com.fentatra.ECallMobile.utils.IniFile;
import com.fentatra.ECallMobile.utils.NetworkUtil;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the service lifecycle, the class is the connection and failure callback of the Google
 * API client that buildGoogleApiClient creates; onConnected is where fused location updates begin,
 * and their coordinates feed every sendLocation call.
 */
public class TCPConnectionService extends TimerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private final IBinder myBinder = new LocalBinder();
    /**
     * Base notification ID, taken from the clock when the instance is created, so it lies in
     * 0–9999. The foreground notification uses it directly. The alarm, lone worker, Bluetooth LE
     * and connection notifications add the ordinal of a Constants.NotificationID value, so each
     * kind keeps a fixed slot that later notify calls replace rather than stack.
     */
    int NOTIFICATION_ID = (int) (System.currentTimeMillis() % 10000);

    public static final String TAG = "TCPService";

    NotificationManager mNotifyManager, mNotifyManagerAlarm;
    /**
     * Channel IDs for the alarm and lone worker notifications; the Bluetooth LE notification
     * shares the lone worker channel, and the foreground notification uses a channel named after
     * the package.
     */
    static String ALARM_NOTIFICATION_CHANNEL_ID = "com.fentatra.ecallmobile1";
    static String LONE_WORKER_NOTIFICATION_CHANNEL_ID = "com.fentatra.ecallmobile2";

    /**
     * Filled from preferences at the start of every connection attempt, so a changed host or port
     * takes effect on the next reconnect without anything else touching these fields.
     */
    public String SERVER_IP = "";

    public int SERVER_PORT;

    // while this is true the client will continue running
    private boolean mRun = false;

    /**
     * Set once a connectSocket run has scheduled its reconnect and cleared at the start of each
     * run, so each run hands over to exactly one successor through reConnectServer.
     */
    private boolean reconnectingTCPDone = false;

    // set by onDestroy: a destroyed service neither reconnects nor keeps its timers
    private volatile boolean destroyed = false;

    /**
     * Read count and receive buffer for the connection thread's read loop. BUFFER_SIZE is a static
     * constant, so it already holds 2048 when this instance initializer runs, even though it is
     * declared further down.
     */
    int ch = 0;
    char[] buffer = new char[BUFFER_SIZE];

    String CHANNEL_ONE_NAME = "TCP Connection";

    String resultNameDB = "";
    String resultPhoneNumberDB = "";
    String resultAddressDB = "";
    String resultPhotoDB = "-1";
    String resultNotesDB = "";

    public static final int BUFFER_SIZE = 2048;

    /**
     * Replaced on every successful connection and set to null when a run ends. sendMessage checks
     * output for null and drops the message in between, so nothing is queued while disconnected.
     */
    private PrintWriter output;
    private BufferedReader mBufferIn;
    Socket tcpclientsocket;

    /**
     * While true, every outgoing message is wrapped in an encrypted TAES256PacketV1 packet. A
     * plain-text retry of authentication clears it. New host, port or key settings, a changed key
     * on reconnect, or a failed connection attempt set it again.
     */
    private Boolean useEncryption = true;
    /**
     * Set when a stored system key is replaced; the next connectSocket run reopens the alarm
     * history database and clears it. onCreate sets it to false before the first connection thread
     * starts.
     */
    Boolean SystemKeyChanged;
    /**
     * Session value returned by a successful authentication. It is cleared before each
     * authenticate request and at the start of every connection. sendMessage adds it,
     * Base64-encoded, to every encrypted message.
     */
    private String sessionID = "";
    /**
     * Collects received text across reads until it forms a complete frame; every disconnect path
     * empties it, so a half frame never joins the next connection's data.
     */
    private String mServerMessage = "";

    /**
     * Read and written through the synchronized accessors below, because the listener, receivers
     * and sound code run on different threads. While it is true, soundMsg stays silent and
     * vibrateMsg gives only one short pulse.
     */
    public boolean phoneInUse = false;

    /**
     * Lone worker options set by the send_help_notification broadcast. Each keeps its last value
     * until a later broadcast carries the matching extra; sound ID 7 is the starting choice.
     */
    private boolean loneWorkerVibrate = true;
    private boolean loneWorkerSound = true;
    private int loneWorkerSoundID = 7;

    private boolean callStateListenerRegistered = false;
    /**
     * Built only below API 31; from 31 on the field is null and registerCallStateListener relies
     * on phone state broadcasts instead.
     */
    private final PhoneStateListener phoneStateListener = Build.VERSION.SDK_INT < 31 ? new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // Without READ_PHONE_STATE the state change is ignored, so phoneInUse keeps whatever
            // value it had.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //Incoming call
                    setPhoneInCall(true);
                    Log.d("CallStateListener", "Call State: ringing");
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    //Not in call
                    setPhoneInCall(false);
                    Log.d("CallStateListener", "Call State: idle - not in call");
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    //A call is dialing, active or on hold
                    setPhoneInCall(true);
                    Log.d("CallStateListener", "Call State: off hook");
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    } : null;

    /**
     * True once phone state listening has been set up. On API 34+ it stays false while
     * READ_PHONE_NUMBERS is missing, and startMyOwnForeground then retries registration on each
     * call.
     */
    private boolean isPhoneStateReceiverRegistered = false;
    private BroadcastReceiver mPhoneStateReceiver = null;
    private BroadcastReceiver mPhoneStateUpdateReceiver = null;

    /**
     * Trimmed, unencoded Wi-Fi location ID last written into an outgoing alarm message. The
     * one-second timer compares it with the current ID and resends the active alarms when they
     * differ.
     */
    private String LastSentLocationID = "";
    /**
     * Title and text of the latest foreground notification, forwarded in the Bluetooth location on
     * and off broadcasts.
     */
    private String notificationTitle = "";
    private String notificationContent = "";
    /**
     * Scanner state as last reported through mBTLocationReceiver. The one-second timer keeps
     * sending the on or off request until this flag matches the wanted state.
     */
    private boolean isBtLocationScanning = false;

    private PowerManager.WakeLock ScreenWakelock, CPUWakelock;

    AlarmHistoryDataBase dbAH;

    /**
     * All are created in onCreate except the disconnect timers, which countDisconnectTimer and
     * startDisconnectTimer create on demand. cancelAllDisconnectTimers uses setDisconnect and
     * setCount to tell which of those exist.
     */
    Timer timerTPing, timerAlarm, timerLoc, timerCheckDis, timerDisconnect, timerCountDis, timerRunDis;

    /**
     * Application context set in onCreate; receivers and permission checks use it, so it must be
     * assigned before registerCallStateListener runs.
     */
    Context context;

    WifiManager.WifiLock wifiLock;

    GoogleApiClient mGoogleApiClient;

    RestrictionsManager myRestrictionsMgr;

    //Listen for changes in the app restrictions
    BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            Bundle appConfigs = myRestrictionsMgr.getApplicationRestrictions();
            if (appConfigs.containsKey("DeviceName")) {
                if (!"-".equals(appConfigs.getString("DeviceName"))) {
                    Pref.setStringValue(c, Config.PREF_DEVICE_NAME, appConfigs.getString("DeviceName"));
                    sendPrefUpdateToClient("devName", Config.PREF_DEVICE_NAME, Pref.getStringValue(c, Config.PREF_DEVICE_NAME, ""));
                }
            }
            if (appConfigs.containsKey("IPAddress")) {
                if (!"-".equals(appConfigs.getString("IPAddress"))) {
                    Pref.setStringValue(c, Config.PREF_SERVER_HOST, appConfigs.getString("IPAddress"));
                    sendPrefUpdateToClient("host", Config.PREF_SERVER_HOST, Pref.getStringValue(c, Config.PREF_SERVER_HOST, ""));
                }
            }
            if (appConfigs.containsKey("Port")) {
                if (!"-".equals(appConfigs.getString("Port"))) {
                    // For an integer restriction getString returns null rather than a string, so
                    // the "-" test passes and getInt supplies the value that is stored as text.
                    Pref.setStringValue(c, Config.PREF_SERVER_PORT, String.valueOf(appConfigs.getInt("Port")));
                    sendPrefUpdateToClient("port", Config.PREF_SERVER_PORT, Pref.getStringValue(c, Config.PREF_SERVER_PORT, ""));
                }
            }
            if (appConfigs.containsKey("SystemKey")) {
                if (!"-".equals(appConfigs.getString("SystemKey"))) {
                    // SystemKeyChanged is raised only when the key really differs, so delivering
                    // the same restrictions again doesn't reopen the alarm history database.
                    if (!Pref.getStringValue(c, Config.PREF_SYSTEM_KEY_V2, "").equals(appConfigs.getString("SystemKey"))) {
                        SystemKeyChanged = true;
                    }
                    Pref.setStringValue(c, Config.PREF_SYSTEM_KEY_V2, appConfigs.getString("SystemKey"));
                    sendPrefUpdateToClient("key", Config.PREF_SYSTEM_KEY_V2, Pref.getStringValue(c, Config.PREF_SYSTEM_KEY_V2, ""));
                }
            }
            if (appConfigs.containsKey("LanguageID")) {
                if (!"-".equals(appConfigs.getString("LanguageID"))) {
                    Pref.setStringValue(c, Config.PREF_DEVICE_LANGUAGE, String.valueOf(appConfigs.getInt("LanguageID")));
                    sendPrefUpdateToClient("language", Config.PREF_DEVICE_LANGUAGE, Pref.getStringValue(c, Config.PREF_DEVICE_LANGUAGE, ""));
                }
            }
            if (appConfigs.containsKey("Vibrate")) {
                if (!"-".equals(appConfigs.getString("Vibrate"))) {
                    Pref.setStringValue(c, Config.PREF_VIBRATE, appConfigs.getString("Vibrate"));
                    sendPrefUpdateToClient("vibrate", Config.PREF_VIBRATE, Pref.getStringValue(c, Config.PREF_VIBRATE, ""));
                }
            }
            if (appConfigs.containsKey("SilentOnCharge")) {
                if (!"-".equals(appConfigs.getString("SilentOnCharge"))) {
                    Pref.setStringValue(c, Config.PREF_SILENT_ON_CHARGE, appConfigs.getString("SilentOnCharge"));
                    sendPrefUpdateToClient("silentOnCharge", Config.PREF_SILENT_ON_CHARGE, Pref.getStringValue(c, Config.PREF_SILENT_ON_CHARGE, ""));
                }
            }
            if (appConfigs.containsKey("BluetoothLocation")) {
                if (!"-".equals(appConfigs.getString("BluetoothLocation"))) {
                    Pref.setStringValue(c, Config.PREF_BLUETOOTH_LOCATION, appConfigs.getString("BluetoothLocation"));
                    sendPrefUpdateToClient("bluetoothLocation", Config.PREF_BLUETOOTH_LOCATION, Pref.getStringValue(c, Config.PREF_BLUETOOTH_LOCATION, ""));
                }
            }
            if (appConfigs.containsKey("DeviceID")) {
                if (!"-".equals(appConfigs.getString("DeviceID"))) {
                    Pref.setStringValue(c, Config.PREF_DEVICE_ID, appConfigs.getString("DeviceID"));
                    sendPrefUpdateToClient("deviceID", Config.PREF_DEVICE_ID, Pref.getStringValue(c, Config.PREF_DEVICE_ID, ""));

                    // A new device ID also replaces the current user ID with a fixed value and
                    // pushes it to the UI, using the preference key itself as the "from" tag.
                    Pref.setStringValue(c, Config.PREF_CURRENT_USER_ID, "99999999");
                    sendPrefUpdateToClient(Config.PREF_CURRENT_USER_ID, Config.PREF_CURRENT_USER_ID, Pref.getStringValue(c, Config.PREF_CURRENT_USER_ID, ""));
                }
            }
            if (appConfigs.containsKey("PIN")) {
                if (!"-".equals(appConfigs.getString("PIN"))) {
                    Pref.setStringValue(c, Config.PREF_PIN_NUMBER, appConfigs.getString("PIN"));
                    sendPrefUpdateToClient("pinNumber", Config.PREF_PIN_NUMBER, Pref.getStringValue(c, Config.PREF_PIN_NUMBER, ""));
                }
            }
            //Refresh tcp connection with new values
            stopClient();
        }
    };

    /**
     * Kept as "yes"/"no" strings because they are sent to the UI unchanged; connectedTCP also
     * drives the notification title and the disconnect watchdog.
     */
    private String authenticatedTCP = "no";
    private String connectedTCP = "no";
    /**
     * Counts scheduled reconnects. A reply to authentication resets it, and every ninth attempt
     * triggers a Wi-Fi scan in reConnectServer.
     */
    private Integer connectAttempts = 0;
    /**
     * Gives in-process callers direct access to the running service instance.
     */
    public class LocalBinder extends Binder {
        public TCPConnectionService getService() {
            return TCPConnectionService.this;
        }
    }

    /**
     * True when the UI itself asked for all alert messages; getTotalAlarmsCount then skips the
     * catch-up sound and clears the flag.
     */
    private boolean clientRequestedAllAlarms = false;

    /**
     * Charging state from mBatInfoReceiver; together with the silent-on-charge preference it mutes
     * soundMsg and vibrateMsg.
     */
    private boolean onCharge = false;

    /**
     * Order matters here. The context is set before the call state listener checks permissions.
     * The service enters the foreground with the connecting title before any network work. The
     * SQLCipher libraries are loaded before the alarm history database is opened. The first
     * connection thread starts before the timers that send over it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Partial CPU wake lock held without a timeout until onDestroy releases it, so the socket
        // thread and timers keep running with the screen off.
        wakeCPUAquire();

        Log.d("TCPConnectionService", "OnCreate");
        //Call Listener
        Log.d("OnCreate", "registerCallStateListener");
        context = getApplicationContext();

        registerCallStateListener();

        // Clears any Bluetooth location address left from an earlier run, so alarms don't report
        // an old beacon before a new scan result arrives.
        Utils.setBluetoothLocationAddress(TCPConnectionService.this, "");

        Log.d("TCP CONNECTION SERVICE>", "started");

        Log.d("Pref first open", Pref.getStringValue(TCPConnectionService.this, Config.PREF_FIRST_OPEN, ""));

        // When the first-open marker is still empty, the marker is written first and then values
        // from an old ini file are loaded into preferences, so the import runs once per
        // installation.
        if (Pref.getStringValue(TCPConnectionService.this, Config.PREF_FIRST_OPEN, "") == "") {
            Log.d("First Load", "yes");
            Pref.setStringValue(TCPConnectionService.this, Config.PREF_FIRST_OPEN, "no");
            //make call to load any old inifile to preference db
            IniFile myinifile = new IniFile();
            myinifile.LoadOldIniFile(TCPConnectionService.this);
        } else {
            Log.d("First Load", "no");
        }

        // A new service always starts disconnected; the connection thread and parseJSON change
        // these as the link progresses.
        authenticatedTCP = "no";
        connectedTCP = "no";

        // API 33+ takes the platform not-exported flag; older versions go through ContextCompat
        // for the same effect.
        if (Build.VERSION.SDK_INT >= 33) {
            getApplicationContext().registerReceiver(mUpdateReceiver, new IntentFilter("my-update-service"), Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            ContextCompat.registerReceiver(getApplicationContext(), mUpdateReceiver, new IntentFilter("my-update-service"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        //Screen onOff Receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        getApplicationContext().registerReceiver(mPowerButtonReceiver, intentFilter);

        //PTT Samsung Receiver
        IntentFilter intentPTTFilter = new IntentFilter();
        // Hard-key broadcasts from a device vendor SDK; the receiver only acts on the report
        // action.
        intentPTTFilter.addAction("com.samsung.android.knox.intent.action.HARD_KEY_PRESS");
        intentPTTFilter.addAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
        if (Build.VERSION.SDK_INT >= 33) {
            getApplicationContext().registerReceiver(mPTTKeyReceiver, intentPTTFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            // Below API 33 this receiver is registered without an export flag.
            getApplicationContext().registerReceiver(mPTTKeyReceiver, intentPTTFilter);
        }

        //Handle Lone Worker Notification
        IntentFilter intentLoneWorkerFilter = new IntentFilter();
        // Lone worker timer broadcasts: send-help countdown updates and sound tests.
        intentLoneWorkerFilter.addAction("com.fentatra.ECallMobile.action.send_help_notification");
        intentLoneWorkerFilter.addAction("com.fentatra.ECallMobile.action.test_sound");

        if (Build.VERSION.SDK_INT >= 33) {
            getApplicationContext().registerReceiver(mLoneWorkerReceiver, intentLoneWorkerFilter, Context.RECEIVER_NOT_EXPORTED);
            Log.d("TCPService", "registerReceiver mLoneWorkerReceiver SDK 33 and higher");
        }
        else
        {
            ContextCompat.registerReceiver(getApplicationContext(), mLoneWorkerReceiver, intentLoneWorkerFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.d("TCPService", "registerReceiver mLoneWorkerReceiver lower than SDK 33");
        }

        // Show and cancel the Bluetooth LE notification.
        IntentFilter mBLEFilter = new IntentFilter();
        mBLEFilter.addAction("com.fentatra.ECallMobile.action.send_ble_notification");
        mBLEFilter.addAction("com.fentatra.ECallMobile.action.cancel_ble_notification");

        if (Build.VERSION.SDK_INT >= 33) {
            getApplicationContext().registerReceiver(mBLEReceiver, mBLEFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            ContextCompat.registerReceiver(getApplicationContext(), mBLEReceiver, mBLEFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (Build.VERSION.SDK_INT >= 33) {
            //Register bluetooth location receiver
            getApplicationContext().registerReceiver(mBTLocationReceiver, new IntentFilter("com.fentatra.ECallMobile.action.bt_location_service"), Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            //Register bluetooth location receiver
            ContextCompat.registerReceiver(getApplicationContext(), mBTLocationReceiver, new IntentFilter("com.fentatra.ECallMobile.action.bt_location_service"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // With connectedTCP just set to "no", this shows the connecting title.
        startMyOwnForeground("","");
        SystemKeyChanged = false;
        // SQLCipher's native libraries have to be loaded before AlarmHistoryDataBase opens its
        // encrypted database.
        SQLiteDatabase.loadLibs(this);
        dbAH = AlarmHistoryDataBase.getInstance(TCPConnectionService.this);

        // First connection thread; every later one comes from reConnectServer or a startClient
        // request.
        connectSocket connection = new connectSocket();
        new Thread(connection).start();

        if (Build.VERSION.SDK_INT >= 33) {
            // UI messages are accepted from here on; any that arrive before the socket opens are
            // dropped by sendMessage because output is still null.
            getApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter("my-data-service"), Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            ContextCompat.registerReceiver(getApplicationContext(), mMessageReceiver, new IntentFilter("my-data-service"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        //Restrictions Manager Get extra strings from intent.
        myRestrictionsMgr = (RestrictionsManager) getSystemService(RESTRICTIONS_SERVICE);
        IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        registerReceiver(restrictionsReceiver, restrictionsFilter);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current charging
        // state right after registering and onCharge is correct from the start.
        IntentFilter filterBat = new IntentFilter();
        filterBat.addAction(Intent.ACTION_BATTERY_CHANGED);
        filterBat.addAction(Intent.ACTION_POWER_CONNECTED);
        filterBat.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(mBatInfoReceiver, filterBat);

        // Keep-alive ping every 30 seconds after a 10-second delay; like every send, it is
        // silently dropped while no connection is open.
        timerTPing = new Timer();
        timerTPing.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                makeTPing();
            }
        }, 10000, 30000);

        // Every minute this either repeats each locally raised alarm or, with none active, sends
        // the "empty" check-in message carrying the reset state.
        timerAlarm = new Timer();
        timerAlarm.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (Config.LIST_ALARMS_ACTIVATE.size() > 0) {
                    SendActiveAlarms();
                } else {
                    sendAlarmActivate("", "", "empty");
                }
            }
        }, 10000, 60000);

        // The position is refreshed and sent once a minute, but only while at least one local
        // alarm is active.
        timerLoc = new Timer();
        timerLoc.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (Config.LIST_ALARMS_ACTIVATE.size() > 0) {
                    Log.d(TAG, "scheduleAtFixedRate1 LocationPermissionCheck");
                    LocationPermissionCheck();
                    sendLocation();
                } else {
                    Log.d("ALARM LOC>>>>", "off");
                }
            }
        }, 10000, 60000);

        // One-second watchdog with three duties: the disconnect warning, the Bluetooth scanner
        // state, and resending alarms after a location ID change.
        timerCheckDis = new Timer();
        timerCheckDis.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Disconnect and run alarm
                if (connectedTCP.equals("no")) {
                    // The two flags make sure only one countdown exists; once a connection reports
                    // in, cancelAllDisconnectTimers clears both.
                    if (!setDisconnect && !setCount) {
                        countDisconnectTimer();
                    }
                } else {
                    cancelAllDisconnectTimers();
                }

                // start or stop bluetooth scanning
                if (Utils.isBluetoothLocationEnabled(TCPConnectionService.this) && Config.LIST_ALARMS_ACTIVATE.size() > 0 && !isBtLocationScanning) {
                    Intent i=new Intent("com.fentatra.ECallMobile.action.bt_location");
                    i.setPackage(getPackageName());
                    i.putExtra("com.fentatra.ECallMobile.action.bt_location_on", NOTIFICATION_ID);
                    i.putExtra("com.fentatra.ECallMobile.action.bt_location_notification_title", notificationTitle);
                    i.putExtra("com.fentatra.ECallMobile.action.bt_location_notification_content", notificationContent);
                    sendBroadcast(i);
                } else if ((!Utils.isBluetoothLocationEnabled(TCPConnectionService.this) ||  Config.LIST_ALARMS_ACTIVATE.size() == 0) && isBtLocationScanning) {
                    Intent i=new Intent("com.fentatra.ECallMobile.action.bt_location");
                    i.setPackage(getPackageName());
                    i.putExtra("com.fentatra.ECallMobile.action.bt_location_off", NOTIFICATION_ID);
                    i.putExtra("com.fentatra.ECallMobile.action.bt_location_notification_title", notificationTitle);
                    i.putExtra("com.fentatra.ECallMobile.action.bt_location_notification_content", notificationContent);
                    sendBroadcast(i);
                }

                //If the alarms are active and the locationID changes, the same alarms are sent again to get the new locationID to the server.
                if (Config.LIST_ALARMS_ACTIVATE.size() > 0) {
                       // sendMessage records the ID it puts into each ProcWirelessMsg, so after
                       // one resend the comparison matches again and resending stops until the
                       // next change.
                       if (!LastSentLocationID.equals(NetworkUtil.getWifiMACID(TCPConnectionService.this).trim())){
                           SendActiveAlarms();
                       }
                }
            }
        }, 0, 1000); // 1000 = 1 second.

        // High-performance Wi-Fi lock held until onDestroy, so the radio stays at full power under
        // the open socket.
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
        wifiLock.acquire();
        Log.d("Wifi", "WifiLock Aquired");
    }

    /**
     * Called whenever charging is detected: tells the timer tiles to stop and stores their state
     * as off.
     */
    private void stopTimers(){

        // stop timer tiles once server connected
        Intent i=new Intent("com.fentatra.ECallMobile.action.stop_timer");
        i.setPackage(getPackageName());
        sendBroadcast(i);

        Utils.setTimerTileState(getApplicationContext(), false);
    }

    /**
     * Plays only when the sound ID isn't "0" and either the alert is this device's own and nobody
     * has read it, or it belongs to another device and someone has. The test sound receiver passes
     * an empty read list, so there it plays only when device_id equals this device's stored ID.
     */
    private void testPlaySound(String deviceID, String readByDeviceIDs, String soundID){
        if (deviceID.equals(Pref.getStringValue(TCPConnectionService.this, Config.PREF_DEVICE_ID, ""))) {
            if (readByDeviceIDs.equals("")) {
                if (!soundID.equals("0")) {
                    soundMsg(soundID, "");
                }
            }
        } else {
            if (!readByDeviceIDs.equals("")) {
                if (!soundID.equals("0")) {
                    soundMsg(soundID, "");
                }
            }
        }
    }

    /**
     * The priority text must be numeric or parseInt throws. The lone worker receiver passes "1",
     * which vibrateMsg turns into a single 400 ms pulse.
     */
    private void soundVibrateLoneWorkerMsg(String soundID, String priorityLevel) {
        int priority = Integer.parseInt(priorityLevel);
        if (!soundID.equals("0")) {
            if(loneWorkerSound) {
                soundMsg(soundID, "");
            }
        }
        if(loneWorkerVibrate) {
            vibrateMsg(priority);
        }
    }

    /**
     * Treats the device as locked when the keyguard is up or the screen isn't interactive; the
     * second test covers devices without a lock credential.
     */
    public static boolean isDeviceLocked(Context context) {
        boolean isLocked = false;

        // First we check the locked state
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean inKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();

        if (inKeyguardRestrictedInputMode) {
            isLocked = true;
        } else {
            // If password is not set in the settings, the inKeyguardRestrictedInputMode() returns false,
            // so we need to check if screen on for this case
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isLocked = !powerManager.isInteractive();
        }

        return isLocked;
    }

    /**
     * Keeps Config.LIST_ALARMS_ACTIVATE keyed by input number. "button" mode replaces the entry
     * with that number; other modes remove it only when fromServer is "true". An unknown number is
     * added only when fromServer is "false", followed by a location refresh and send. Button
     * presses always use input number 0, so repeated presses replace one entry instead of adding
     * more.
     */
    private void saveActiveAlarms(String inputName, String mode, String fromServer, String text, Integer inputNumber){
        if (Config.LIST_ALARMS_ACTIVATE.size() > 0){
            //update list
            boolean found = false;
            // Walking backwards keeps the remaining indices valid after remove(lst).
            for (int lst = Config.LIST_ALARMS_ACTIVATE.size()-1; lst >= 0; lst--){
                if (Config.LIST_ALARMS_ACTIVATE.get(lst).getInputNumber().equals(inputNumber)) {
                    found = true;
                    if (!mode.equals("button")) {
                        if (fromServer.equals("true")) {
                            //remove from list
                            Config.LIST_ALARMS_ACTIVATE.remove(lst);
                        }
                    } else {
                        //update list
                        ModelAlarmActivate modAct = new ModelAlarmActivate();
                        modAct.setInputName(inputName);
                        modAct.setText(text);
                        modAct.setInputNumber(inputNumber);

                        Config.LIST_ALARMS_ACTIVATE.set(lst, modAct);

                    }
                }
            }
            // Entries are only ever added by a local request; a server report for an unknown input
            // number changes nothing.
            if (!found){
                if (fromServer.equals("false")){
                    //add to list
                    ModelAlarmActivate modAct = new ModelAlarmActivate();
                    modAct.setInputName(inputName);
                    modAct.setText(text);
                    modAct.setInputNumber(inputNumber);

                    Config.LIST_ALARMS_ACTIVATE.add(modAct);

                    LocationPermissionCheck();
                    sendLocation();

                }
            }
        } else {
            // The list is empty on this path, so the first local alarm is added here and location
            // tracking starts.
            if (Config.LIST_ALARMS_ACTIVATE.size() == 0) {
                if (fromServer.equals("false")){
                    //add to list
                    ModelAlarmActivate modAct = new ModelAlarmActivate();
                    modAct.setInputName(inputName);
                    modAct.setText(text);
                    modAct.setInputNumber(inputNumber);

                    Config.LIST_ALARMS_ACTIVATE.add(modAct);

                    Log.d(TAG, "sendactivealarms LocationPermissionCheck");
                    LocationPermissionCheck();
                    sendLocation();

                }
            } else {
                if (fromServer.equals("false")){
                    //add to list
                    ModelAlarmActivate modAct = new ModelAlarmActivate();
                    modAct.setInputName(inputName);
                    modAct.setText(text);
                    modAct.setInputNumber(inputNumber);

                    Config.LIST_ALARMS_ACTIVATE.add(modAct);

                    LocationPermissionCheck();
                    sendLocation();

                }
            }
        }
        Log.d("LIST ALARM ACTIVE>>>>", "" + Config.LIST_ALARMS_ACTIVATE.size());
    }

    /**
     * Synchronized with the setter, so callers on listener, receiver and timer threads see the
     * latest call state.
     */
    public synchronized Boolean isPhoneInUse() {
        return phoneInUse;
    }

    public synchronized void setPhoneInCall(Boolean inUse){
        this.phoneInUse = inUse;
    }

    /**
     * Three paths by API level. Below 31 it uses the PhoneStateListener. From 31 it registers a
     * receiver for the platform phone state broadcast plus one for the app's own update broadcast.
     * On 34+ both are registered only once READ_PHONE_NUMBERS is granted.
     */
    private void registerCallStateListener(){
        if (Build.VERSION.SDK_INT >= 31) {
            Log.d(TAG, "CallStateListener SDK30++");
            mPhoneStateReceiver = new PhoneStateReceiver();
            mPhoneStateUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "mPhoneStateUpdateReceiver onReceive");
                    // The update broadcast carries a TelephonyManager call state; a missing extra
                    // or any other value leaves phoneInUse unchanged.
                    if (intent.hasExtra("state")){
                        int state = intent.getIntExtra("state", -1);
                        if (state == TelephonyManager.CALL_STATE_RINGING) {
                            //Incoming call
                            Log.d(TAG, "mPhoneStateUpdateReceiver Call State: ringing");
                            setPhoneInCall(true);
                        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                            //Not in call
                            Log.d(TAG, "mPhoneStateUpdateReceiver Call State: idle - not in call");
                            setPhoneInCall(false);
                        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            //A call is dialing, active or on hold
                            Log.d(TAG, "mPhoneStateUpdateReceiver Call State: off hook");
                            setPhoneInCall(true);
                        }
                    }
                }
            };

            IntentFilter phoneStateFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

            IntentFilter updatephoneStateFilter = new IntentFilter("com.fentatra.ECallMobile.action.update_phone_state");

            if (Build.VERSION.SDK_INT >= 34) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                    // The flag is set before registering, so startMyOwnForeground's retry doesn't
                    // register the receivers twice.
                    isPhoneStateReceiverRegistered = true;
                    registerReceiver(mPhoneStateReceiver, phoneStateFilter);

                    registerReceiver(mPhoneStateUpdateReceiver, updatephoneStateFilter, Context.RECEIVER_NOT_EXPORTED);
                    Log.d("TAG", "mPhoneStateReceiver Service Started");
                } else {
                    isPhoneStateReceiverRegistered = false;
                }
            }
            else {
                isPhoneStateReceiverRegistered = true;

                registerReceiver(mPhoneStateReceiver, phoneStateFilter);

                ContextCompat.registerReceiver(this, mPhoneStateUpdateReceiver, updatephoneStateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                Log.d("TAG", "mPhoneStateReceiver Service Started");
            }
        } else {
            Log.d("CallStateListener", "CallStateListener SDK30--");
            // Marked as registered even when READ_PHONE_STATE is missing, so no later retry
            // happens on these versions; the listener is attached only with the permission.
            isPhoneStateReceiverRegistered = true;

            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    /**
     * Handles UI requests on "my-data-service". "stopClient" restarts the connection,
     * "startClient" starts a connection thread only when none is running, and any other message
     * text goes to the server as it is. A FuncReqAllAlertMessages function name first turns on the
     * catch-up sound flag and marks the request as the UI's own.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (intent.hasExtra("functionName")) {
                if (intent.getStringExtra("functionName").equals("FuncReqAllAlertMessages")) {
                    Pref.setStringValue(context, Config.PREF_SOUND_ALL_ALARMS, "yes");
                    clientRequestedAllAlarms = true;
                }
            }
            if (message.equals("stopClient")) {
                stopClient();
            } else if (!message.equals("startClient")) {
                sendMessage(message);
            }
            // A second connection thread would take over the running one's socket and streams.
            if (message.equals("startClient") && !mRun) {
                connectSocket connection = new connectSocket();
                new Thread(connection).start();
            }
            Log.d("ACT TO SER >>>>>", message);
        }
    };

    /**
     * Set and cleared within the same tick of the press countdowns below.
     */
    private boolean sent_msg = false;

    /**
     * Number of presses inside the last four seconds. The power button and PTT key receivers share
     * it, so presses from both sources add up.
     */
    private int buttonPressCount = 0;

    /**
     * EXTRA_PLUGGED is positive for any power source and -1 when absent, so a missing extra counts
     * as not charging; connecting power also stops the timer tiles.
     */
    private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            try {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                Log.d("BATT EXTRA_PLUGGED>>>>", "" + plugged);
                if (plugged > 0) {
                    onCharge = true;
                    stopTimers();
                } else {
                    onCharge = false;
                }
            } catch (Exception e) {
                Log.e("mBatInfoReceiver>>", "Exception", e);
            }
        }
    };

    // Power Button Receiver
    private BroadcastReceiver mPowerButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            Log.v("onReceive", "Power button is pressed.");

            // A countdown can finish after the count was reset and push it below zero; it is
            // clamped back before this press is counted.
            if (buttonPressCount < 0) {
                buttonPressCount = 0;
            }

            CountDownTimer countDownBtn = new CountDownTimer(4000, 50) {

                public synchronized void onTick(long millisUntilFinished) {

                    if (buttonPressCount == 0) {
                        this.cancel();
                    }

                    if (buttonPressCount >= 4) {
                        sent_msg = true;

                        if (sent_msg) {
                            Log.v("onReceive", "Power button alarm activated.");

                            sent_msg = false;

                            buttonPressCount = 0;

                            vibe.vibrate(100);

                            // Uses input number 0 with "button" mode, so repeated press alarms
                            // replace one entry. The following calls request the call point list
                            // after a second and send the position and the active alarms straight
                            // away.
                            saveActiveAlarms("", "button", "false", "", 0);
                            SendAlarmsRequestWithDelay();
                            Log.d(TAG, "mPowerButtonReceiver LocationPermissionCheck");
                            LocationPermissionCheck();
                            sendLocation();
                            SendActiveAlarms();

                            this.cancel();

                        }
                    }

                }

                public synchronized void onFinish() {

                    Log.v("onReceive", "Power button decremented.");

                    buttonPressCount--;

                }
            };

            countDownBtn.start();

            buttonPressCount++;

        }

        // Absolute difference of two times, whichever is larger.
        private long cal_diff(long pbpt, long cbpt) {

            return pbpt >= cbpt ? (pbpt - cbpt) : (cbpt - pbpt);

        }


    };

    // PTT Key Receiver
    private BroadcastReceiver mPTTKeyReceiver = new BroadcastReceiver() {
        private static final String TAG = "mPTTKeyReceiver";
        private static final String ACTION_SAMSUNG_INTENT_REPORT = "com.samsung.android.knox.intent.action.HARD_KEY_REPORT";
        private static final String EXTRA_KEY_CODE = "com.samsung.android.knox.intent.extra.KEY_CODE";
        private static final String EXTRA_REPORT_TYPE_NEW = "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE";
        private static final int KEYCODE_PTT = 1015;
        private static final int KEYCODE_SIDE = 26;
        private static final int KEY_PRESS = 1;
        private static final int KEY_RELEASE = 2;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i(TAG, "@onReceive - " + intent.getAction());

            // The press action is registered too, but only the report action reaches the counting
            // code.
            if (intent != null & ACTION_SAMSUNG_INTENT_REPORT.equalsIgnoreCase(intent.getAction())) {
                int keyCode = intent.getIntExtra(EXTRA_KEY_CODE, 0);
                int keyPressType = intent.getIntExtra(EXTRA_REPORT_TYPE_NEW, -1);
                Log.i(TAG, "keyCode == " + keyCode + " keyPressType == " + keyPressType);
                if (keyCode == KEYCODE_PTT & keyPressType == KEY_PRESS) {

                    final Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                    Log.v(TAG, "Samsung PTT button is pressed.");

                    if (buttonPressCount < 0) {
                        buttonPressCount = 0;
                    }

                    CountDownTimer countDownBtn = new CountDownTimer(4000, 50) {

                        public synchronized void onTick(long millisUntilFinished) {

                            if (buttonPressCount == 0) {
                                this.cancel();
                            }

                            if (buttonPressCount >= 4) {
                                sent_msg = true;

                                if (sent_msg) {
                                    Log.v(TAG, "PTT button alarm activated.");

                                    sent_msg = false;

                                    buttonPressCount = 0;

                                    vibe.vibrate(100);

                                    saveActiveAlarms("", "button", "false", "", 0);
                                    SendAlarmsRequestWithDelay();
                                    Log.d(TAG, "mPTTKeyReceiver LocationPermissionCheck");
                                    LocationPermissionCheck();
                                    sendLocation();
                                    SendActiveAlarms();

                                    this.cancel();

                                }
                            }

                        }

                        public synchronized void onFinish() {

                            Log.v(TAG, "PTT button decremented.");

                            buttonPressCount--;

                        }
                    };

                    countDownBtn.start();

                    buttonPressCount++;
                }
            }
        }
    };

    /**
     * Lone worker timer events: stores vibration and sound options, optionally plays the chosen
     * sound, and shows, updates or cancels the send-help countdown. Several extras can arrive in
     * one intent and are applied in this order.
     */
    private final BroadcastReceiver mLoneWorkerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent == null )
            {
                return;
            }

            if( intent.getAction().equals("com.fentatra.ECallMobile.action.send_help_notification")) {

                if(intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.vibrate")) {
                    loneWorkerVibrate = intent.getBooleanExtra("com.fentatra.ECallMobile.timer_send_help.vibrate", true);
                }
                if(intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.add_sound")) {
                    loneWorkerSound = intent.getBooleanExtra("com.fentatra.ECallMobile.timer_send_help.add_sound", true);
                }

                if(intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.sound_id")) {
                    loneWorkerSoundID = intent.getIntExtra("com.fentatra.ECallMobile.timer_send_help.sound_id", 7);
                }

                if(intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.send_help_play_sound")) {
                    if (intent.getBooleanExtra("com.fentatra.ECallMobile.timer_send_help.send_help_play_sound", false)) {
                        // Uses the sound ID stored from this or an earlier intent, with priority
                        // "1", so any vibration is a single short pulse.
                        soundVibrateLoneWorkerMsg(String.valueOf(loneWorkerSoundID), "1");
                    }
                }

                // The seconds left go into the notification text; 0 or less shows the
                // send-help-now text instead.
                if(intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out")) {
                    int secTillSendHelp = intent.getIntExtra("com.fentatra.ECallMobile.timer_send_help.send_help_time_out", 0);

                    showLoneWorkerNotification(secTillSendHelp);
                }

                if(intent.hasExtra("com.fentatra.ECallMobile.timer_send_help.cancel")) {
                    cancelLoneWorkerNotification();
                }
            }

            if( intent.getAction().equals("com.fentatra.ECallMobile.action.test_sound")) {
                // Both extras are required; the ID is trimmed before testPlaySound compares it
                // with this device's stored ID.
                if (intent.hasExtra("device_id") &&
                        intent.hasExtra("com.fentatra.ECallMobile.settings.sound_id")) {
                    String deviceId = intent.getStringExtra("device_id").trim();
                    int soundID = intent.getIntExtra("com.fentatra.ECallMobile.settings.sound_id", 0);
                    testPlaySound(deviceId, "", String.valueOf(soundID));
                }
            }
        }
    };

    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent.getAction().equals("com.fentatra.ECallMobile.action.send_ble_notification")) {
                if (intent.hasExtra("com.fentatra.ECallMobile.EXTRA_DATA")) {
                    String name = intent.getStringExtra("com.fentatra.ECallMobile.EXTRA_DATA");
                    showBLENotification(name);
                }
            }

            if( intent.getAction().equals("com.fentatra.ECallMobile.action.cancel_ble_notification")) {
                cancelBLENotification();
            }
        }
    };

    /**
     * Stores each scanned beacon address for the location ID and records whether the scanner is
     * now running, which the one-second timer reads.
     */
    private final BroadcastReceiver mBTLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent.getAction().equals("com.fentatra.ECallMobile.action.bt_location_service")) {
                if (intent.hasExtra("com.fentatra.ECallMobile.action.bt_location_scanned_address")) {
                    String address = intent.getStringExtra("com.fentatra.ECallMobile.action.bt_location_scanned_address");
                    Utils.setBluetoothLocationAddress(TCPConnectionService.this, address);
                }
                if (intent.hasExtra("com.fentatra.ECallMobile.action.bt_location_scanning")) {
                    isBtLocationScanning = intent.getBooleanExtra("com.fentatra.ECallMobile.action.bt_location_scanning", false);
                }
            }
        }
    };

    /**
     * Settings channel with the UI on "my-update-service", chosen by the "from" tag. Most tags
     * store a preference. "alarmActive" updates the local alarm list and asks for the call point
     * list. "authen" and "connected" overwrite the link state. The "get_" tags send current values
     * back through sendPrefUpdateToClient.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String from = intent.getStringExtra("from");
            Log.d("mUpdateReceiver", "From=" + from);

            if (from.equals("pin")) {
                String pinNumber = intent.getStringExtra("pinNumber");
                Pref.setStringValue(context, Config.PREF_PIN_NUMBER, pinNumber);
            }
            if (from.equals("vibrate")) {
                String vibrate = intent.getStringExtra("vibrate");
                Pref.setStringValue(context, Config.PREF_VIBRATE, vibrate);
            }
            if (from.equals("silentOnCharge")) {
                String silentOnCharge = intent.getStringExtra("silentOnCharge");
                Pref.setStringValue(context, Config.PREF_SILENT_ON_CHARGE, silentOnCharge);
            }
            if (from.equals("bluetoothLocation")) {
                String bluetoothLocation = intent.getStringExtra("bluetoothLocation");
                Pref.setStringValue(context, Config.PREF_BLUETOOTH_LOCATION, bluetoothLocation);
            }
            if (from.equals("host")) {
                String host = intent.getStringExtra("serverHost");
                Pref.setStringValue(context, Config.PREF_SERVER_HOST, host);
                // Turning encryption back on means the next connection's first authentication is
                // sent encrypted.
                useEncryption = true;
            }
            if (from.equals("port")) {
                String port = intent.getStringExtra("serverPort");
                Pref.setStringValue(context, Config.PREF_SERVER_PORT, port);
                useEncryption = true;
            }
            if (from.equals("key")) {
                String sysKey = intent.getStringExtra("systemKey");
                // Only a different key raises SystemKeyChanged, so storing the same key again
                // doesn't reopen the history database.
                if (!Pref.getStringValue(context, Config.PREF_SYSTEM_KEY_V2, "").equals(sysKey)) {
                    SystemKeyChanged = true;
                    useEncryption = true;
                }
                Pref.setStringValue(context, Config.PREF_SYSTEM_KEY_V2, sysKey);
            }
            if (from.equals("language")) {
                String languageID = intent.getStringExtra("languageID");
                Pref.setStringValue(context, Config.PREF_DEVICE_LANGUAGE, languageID);
            }
            if (from.equals("alarmActive")) {
                String inputName = intent.getStringExtra("inputName");
                String mode = intent.getStringExtra("type");
                String fromServer = intent.getStringExtra("activated");
                String protocolText = intent.getStringExtra("text");
                // inputNumber defaults to 0, the number button alarms use, so a missing extra
                // updates the button entry.
                Integer inputNumber = intent.getIntExtra("inputNumber", 0);
                saveActiveAlarms(inputName, mode, fromServer, protocolText, inputNumber);
                Log.d(TAG, "alarmActive");
                SendAlarmsRequestWithDelay();
            }
            if (from.equals("devName")) {
                String deviceName = intent.getStringExtra("deviceName");
                Pref.setStringValue(context, Config.PREF_DEVICE_NAME, deviceName);
            }
            if (from.equals("scale")) {
                String screenScale = intent.getStringExtra("screenScale");
                Pref.setStringValue(context, Config.PREF_SCREEN_SCALE, screenScale);
            }
            if (from.equals("authen")) {
                String auth = intent.getStringExtra("authenticate");
                authenticatedTCP = auth;
            }
            if (from.equals("connected")) {
                String connected = intent.getStringExtra("connected");
                connectedTCP = connected;
            }

            // Lets a newly opened screen learn the link state without waiting for the next change.
            if (from.equals("get_connected_states")) {
                //send authenticate back
                sendPrefUpdateToClient("authen", Config.PREF_AUTHENTICATED, authenticatedTCP);
                //send connected back
                sendPrefUpdateToClient("connected", Config.PREF_CONNECTED, connectedTCP);
            }

            // Sends every server and device setting in turn and ends with
            // get_server_setup_complete, so the settings screen knows all values have arrived;
            // screen scale falls back to "3" when unset.
            if (from.equals("get_server_setup")) {
                //get values and send them back once setting are opened.
                //SERVER TAB
                //server host
                sendPrefUpdateToClient("host", Config.PREF_SERVER_HOST, Pref.getStringValue(context, Config.PREF_SERVER_HOST, ""));
                //server port
                sendPrefUpdateToClient("port", Config.PREF_SERVER_PORT, Pref.getStringValue(context, Config.PREF_SERVER_PORT, ""));
                //server system key
                sendPrefUpdateToClient("key", Config.PREF_SYSTEM_KEY_V2, Pref.getStringValue(context, Config.PREF_SYSTEM_KEY_V2, ""));
                //server language
                sendPrefUpdateToClient("language", Config.PREF_DEVICE_LANGUAGE, Pref.getStringValue(context, Config.PREF_DEVICE_LANGUAGE, ""));
                //DEVICE TAB
                //device name
                sendPrefUpdateToClient("devName", Config.PREF_DEVICE_NAME, Pref.getStringValue(context, Config.PREF_DEVICE_NAME, ""));
                //disableUserLogin
                sendPrefUpdateToClient("disableUserLogin", Config.PREF_DISABLE_USER_LOGIN, Pref.getStringValue(context, Config.PREF_DISABLE_USER_LOGIN, ""));
                //deviceMode
                sendPrefUpdateToClient("deviceMode", Config.PREF_DEVICE_MODE, Pref.getStringValue(context, Config.PREF_DEVICE_MODE, ""));
                //virtualCallPoint
                sendPrefUpdateToClient("virtualCallPoint", Config.PREF_VIRTUAL_CALL_POINT, Pref.getStringValue(context, Config.PREF_VIRTUAL_CALL_POINT, ""));
                //screen scale
                sendPrefUpdateToClient("scale", Config.PREF_SCREEN_SCALE, Pref.getStringValue(context, Config.PREF_SCREEN_SCALE, "3"));
                //vibrate
                sendPrefUpdateToClient("vibrate", Config.PREF_VIBRATE, Pref.getStringValue(context, Config.PREF_VIBRATE, ""));
                //silentOnCharge
                sendPrefUpdateToClient("silentOnCharge", Config.PREF_SILENT_ON_CHARGE, Pref.getStringValue(context, Config.PREF_SILENT_ON_CHARGE, ""));
                //Bluetooth Location
                sendPrefUpdateToClient("bluetoothLocation", Config.PREF_BLUETOOTH_LOCATION, Pref.getStringValue(context, Config.PREF_BLUETOOTH_LOCATION, ""));
                //send back message once completed
                sendPrefUpdateToClient("get_server_setup_complete", "", "");
            }

            // Current user ID and name, as stored after the last login result.
            if (from.equals("get_user_details")) {
                //currentUserID
                sendPrefUpdateToClient("currentUserID", Config.PREF_CURRENT_USER_ID, Pref.getStringValue(context, Config.PREF_CURRENT_USER_ID, ""));
                //currentUser
                sendPrefUpdateToClient("currentUser", Config.PREF_CURRENT_USER, Pref.getStringValue(context, Config.PREF_CURRENT_USER, ""));
            }
            // Called after the UI obtains location permission, so the location client can be built
            // at once.
            if (from.equals("granted_location_permission")) {
                Log.d(TAG, "permission granted: LocationPermissionCheck");
                LocationPermissionCheck();
            }
        }
    };

    /**
     * START_STICKY asks the system to recreate the service after killing it; every start command
     * also retries building the location client.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand LocationPermissionCheck");

        LocationPermissionCheck();

        return START_STICKY;
    }

    private void LocationPermissionCheck(){
        buidLocation();
    }

    /**
     * Builds a location client only with fine or coarse permission and, on API 29+, background
     * permission as well. An existing client is replaced only when it is neither connected nor
     * connecting, so the frequent calls from timers and alarms don't create duplicates.
     */
    private void buidLocation(){
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            if (Build.VERSION.SDK_INT >= 29) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // We do not have permission
                } else {
                    // We have permission
                    if (checkPlayServices()) {
                        if (mGoogleApiClient == null) {
                            //Building the GoogleApi Client
                            buildGoogleApiClient();
                        } else if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                            buildGoogleApiClient();
                        }
                    }
                }
            } else {
                if (checkPlayServices()) {
                    //Building Google Api Client
                    if (mGoogleApiClient == null) {
                        //Building the GoogleApi Client
                        buildGoogleApiClient();
                    } else if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                        buildGoogleApiClient();
                    }

                }
            }
        }
    }

    /**
     * Builds and connects a client for the fused location API; the result arrives in onConnected
     * or onConnectionFailed.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getBaseContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        Log.d(TAG, "buildGoogleApiClient successful");
    }

    /**
     * True only when Play services reports SUCCESS; any other state skips location entirely.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        if(resultCode != ConnectionResult.SUCCESS){
            return false;
        }
        return true;
    }

    /**
     * Opens the system location settings screen.
     */
    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }

    /**
     * Sends the last fused position as text. Before the first fix both values are still 0.0, so
     * the message carries "0.0" for Lat and Lon.
     */
    private void sendLocation(){
        try {
            double currLat = lastLatitude;
            double currLon = lastLongitude;

            Log.d(TAG, "sendLocation()--> Lat:" + String.valueOf(currLat) + ",Lon:" + String.valueOf(currLon));

            String objectId = "ProcLocation2DCoord";

            // Outgoing string fields are Base64 of windows-1252 bytes; trim removes the line break
            // that Base64.DEFAULT adds at the end.
            objectId = Base64.encodeToString(objectId.getBytes("windows-1252"), Base64.DEFAULT);

            JSONObject obj = new JSONObject();
            obj.put("ObjectID", objectId.trim());
            obj.put("Lat", String.valueOf(currLat));
            obj.put("Lon", String.valueOf(currLon));

            sendMessage(obj.toString() + "\0");
        } catch (JSONException err) {
            Log.e("sendLocation>>", "JSONException", err);
        } catch (UnsupportedEncodingException err) {
            Log.e("sendLocation>>", "UnsupportedEncodingException", err);
        }
    }

    /**
     * One ProcWirelessMsg per local alarm, in "fill" mode.
     */
    private void SendActiveAlarms(){
        for (int i = 0; i < Config.LIST_ALARMS_ACTIVATE.size(); i++) {
            sendAlarmActivate(Config.LIST_ALARMS_ACTIVATE.get(i).getText(), Config.LIST_ALARMS_ACTIVATE.get(i).getInputName(), "fill");
        }
    }

    /**
     * Builds the server alarm message. "fill" keeps the input name and sends DeviceInputNo "-1"
     * for a named input or "1" for an unnamed one, with Activation true. "empty" sends the name
     * "Check in Fail", DeviceInputNo "999999" and Reset true. Any other mode clears the name and
     * leaves those three fields out. sendMessage adds the location ID later. Example: a button
     * alarm has an empty name, so "fill" gives DeviceInputNo "1".
     */
    private void sendAlarmActivate(String protocolText, String inputName, String mode) {
        try {
            String resultPhone = Utils.getPhoneNumber((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE), TCPConnectionService.this, "TCPConnectionService>>", "sendAlarmActivate>>");

            String objectId = "ProcWirelessMsg";

            objectId = Base64.encodeToString(objectId.getBytes("windows-1252"), Base64.DEFAULT);

            String deviceCode = "ECD:" + Pref.getStringValue(TCPConnectionService.this, Config.PREF_CURRENT_USER_ID, "");
            deviceCode = Base64.encodeToString(deviceCode.getBytes("windows-1252"), Base64.DEFAULT);

            // Order matters: the name is cleared for every mode except "fill", and only then does
            // "empty" put its fixed name in.
            if (!mode.equals("fill")) {
                inputName = "";
            }

            if (mode.equals("empty")) {
                inputName = "Check in Fail";
            }
            String activeInputName = inputName;
            activeInputName = Base64.encodeToString(activeInputName.getBytes("windows-1252"), Base64.DEFAULT);

            String newLabel = protocolText;

            newLabel = Base64.encodeToString(newLabel.getBytes("windows-1252"), Base64.DEFAULT);

            String resultPhoneDB = "";
            try {
                // Without a phone number the callback field goes out empty.
                if (resultPhone != null) {
                    resultPhoneDB = Base64.encodeToString(resultPhone.getBytes("windows-1252"), Base64.DEFAULT);

                }
            } catch (Exception e) {
                Log.e("sendAlarmActivate>>", "resultPhone set to ''", e);
            }

            JSONObject obj = new JSONObject();
            obj.put("ObjectID", objectId.trim());
            obj.put("DeviceCode", deviceCode.trim());
            obj.put("ActiveInputNames", activeInputName.trim());

            if (mode.equals("fill")){
                if (!inputName.isEmpty()) {
                    obj.put("DeviceInputNo", "-1");
                } else {
                    obj.put("DeviceInputNo", "1");
                }
                obj.put("Activation", true);
                obj.put("Reset", false);
            }

            if (mode.equals("empty")){
                obj.put("DeviceInputNo", "999999");
                obj.put("Activation", false);
                obj.put("Reset", true);
            }

            obj.put("LocationGroupText", "");
            obj.put("ProtocolText", newLabel.trim());
            obj.put("CallBackNo", resultPhoneDB.trim());

            sendMessage(obj.toString() + "\0");
        } catch (JSONException err) {
            Log.e("sendAlarmActivate>>", "JSONException", err);
        } catch (UnsupportedEncodingException err) {
            Log.e("sendAlarmActivate>>", "UnsupportedEncodingException", err);
        }
    }

    //Send request for alarms (virtual call point list) after a delay of 1 second.
    private void SendAlarmsRequestWithDelay(){
        // Each call creates its own Timer, whose single task sends FuncReqVirtualCallPointList one
        // second later; the ResReqVirtualCallPointList reply makes parseJSON refresh the alarm and
        // foreground notifications.
        new java.util.Timer().schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        try {
                            Log.d(TAG, "SendAlarmsRequestWithDelay");

                            String objectId = "FuncReqVirtualCallPointList";

                            objectId = Base64.encodeToString(objectId.getBytes("windows-1252"), Base64.DEFAULT);

                            String deviceCode = "ECD:" + Pref.getStringValue(TCPConnectionService.this, Config.PREF_CURRENT_USER_ID, "");
                            deviceCode = Base64.encodeToString(deviceCode.getBytes("windows-1252"), Base64.DEFAULT);

                            JSONObject obj = new JSONObject();
                            obj.put("ObjectID", objectId.trim());
                            obj.put("DeviceCode", deviceCode.trim());

                            sendMessage(obj.toString() + "\0");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }


                    }
                },
            1000
        );
    }

    /**
     * Ping message with only an ObjectID; incoming pings are kept from the UI by sendResponse.
     */
    private void makeTPing() {
        try {
            //tping
            String objectId = "TPingObject";
            objectId = Base64.encodeToString(objectId.getBytes("windows-1252"), Base64.DEFAULT);
            JSONObject obj = new JSONObject();
            obj.put("ObjectID", objectId.trim());
            sendMessage(obj.toString() + "\0");
        } catch (JSONException err) {
            Log.e("makeTPing>>", "JSONException", err);
        } catch (UnsupportedEncodingException err) {
            Log.e("makeTPing>>", "UnsupportedEncodingException", err);
        }
    }

    /**
     * Rebuilds the foreground notification title from the link state. Disconnected shows the
     * connecting text. Connected shows the incorrect key text when changeType is "yes", else the
     * logon-failed text after a logout, else for "login" the count of unaccepted server alerts
     * plus local alarms, and for "no login" the not-logged-on text. Example: two unaccepted alerts
     * and one local alarm give a count of 3.
     */
    private void startMyOwnForeground(String type, String changeType){
        //if not found simehow then this will give message of disconnected yet message waiting from server will also happen (login state)
        String name = "";
        String state = type;
        String incorrectKeyInError = changeType;

        List<String> msg_IDs = new ArrayList<String>();

        // An alert counts as waiting while its AcceptedByDeviceID is empty.
        for (int i=0;i<Config.LIST_ALARMS_SERVICE.size();i++) {
            if (Config.LIST_ALARMS_SERVICE.get(i).getAcceptedByDeviceID().equals("")) {
                msg_IDs.add(Config.LIST_ALARMS_SERVICE.get(i).getECallMsgID());
            }
        }

        String langUI = "";

        langUI = Pref.getStringValue(TCPConnectionService.this, Config.PREF_DEVICE_LANGUAGE, "");

        if (connectedTCP.equals("yes")) {
            if (incorrectKeyInError.equals("yes")) {
                state = "is finished";
                name = getResources().getString(R.string.incorrect_system_key_text);
            } else if(Pref.getStringValue(TCPConnectionService.this, Config.PREF_LOGOUT_CLICKED, "").equals("yes")) {
                state = "is finished";
                name = getResources().getString(R.string.logon_failed_contact_text);
            }
            else if (state.equals("login")){
                state = "is finished";
                name = getResources().getString(R.string.waiting_connected_text, msg_IDs.size()+Config.LIST_ALARMS_ACTIVATE.size());
            }
            // Not an else branch, but every branch above replaces state, so this applies only when
            // none of them matched.
            if (state.equals("no login")){
                state = "is finished";
                name = getResources().getString(R.string.not_logged_on_text2);
            }
        } else {
            name = getResources().getString(R.string.connecting_text);
        }

        String connectContent = getResources().getString(R.string.tap_to_see_messages_text);

        // Stored for the Bluetooth location broadcasts.
        notificationTitle = name;
        notificationContent = connectContent;
        Log.d(TAG, "connectTitle "+ name);
        //create pendingIntent
        Intent launchIntent = new Intent(getApplicationContext(), HomeAlarmsActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent;
        // FLAG_IMMUTABLE is used from API 23. Request code 0 means every notification that opens
        // this screen shares one PendingIntent, updated in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), getPackageName())
                .setContentTitle(name)
                .setContentText(connectContent)
                .setOnlyAlertOnce(true)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setNumber(0)
                .build();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists doesn't reset its user settings, so calling this
        // on every update is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = null;
            mChannel = new NotificationChannel(getPackageName(), CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);

            mChannel.setShowBadge(false);

            nm.createNotificationChannel(mChannel);
        }

        Log.d("TCPService", "startForeground attempt");

        // From API 34 the service is started as special-use only when that permission isn't
        // denied, and this is also where phone state registration is retried; older versions start
        // without a type. The same NOTIFICATION_ID each time means later calls update the one
        // foreground notification.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE) != PackageManager.PERMISSION_DENIED) {
                if (!isPhoneStateReceiverRegistered) {
                    registerCallStateListener();
                }
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                Log.d("TCPService","startForeground Called >Tiramisu");
                ShortcutBadger.removeCount(getApplicationContext());
            }
        } else {
            Log.d("TCPService", "startForeground attempt <TIRAMISU");
            startForeground(NOTIFICATION_ID, notification);
            ShortcutBadger.removeCount(getApplicationContext());
        }
    }

    /**
     * Teardown order: the socket is closed first so a blocked read fails at once. destroyed is
     * then set, so the reconnect that failure schedules finds it and returns. After that the
     * timers, receivers, wake and Wi-Fi locks are released, and any Bluetooth LE service is
     * stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        // The socket may still be null if no connection was ever made; the exception is only
        // logged.
        try {
            tcpclientsocket.close();
        }catch (Exception err) {
            Log.e("onDestroy>>", "tcpsocketclose", err);
        }
        tcpclientsocket = null;
        mRun = false;
        destroyed = true;

        timerTPing.cancel();
        timerAlarm.cancel();
        timerLoc.cancel();
        timerCheckDis.cancel();
        cancelAllDisconnectTimers();

        getApplicationContext().unregisterReceiver(mLoneWorkerReceiver);
        getApplicationContext().unregisterReceiver(mBLEReceiver);

        getApplicationContext().unregisterReceiver(mMessageReceiver);
        getApplicationContext().unregisterReceiver(mUpdateReceiver);

        getApplicationContext().unregisterReceiver(mBTLocationReceiver);
        getApplicationContext().unregisterReceiver(mPowerButtonReceiver);
        getApplicationContext().unregisterReceiver(mPTTKeyReceiver);
        unregisterReceiver(restrictionsReceiver);
        unregisterReceiver(mBatInfoReceiver);

        // The phone state receivers exist only from API 31 and only once registration succeeded,
        // which these checks mirror.
        if (Build.VERSION.SDK_INT >= 31 && isPhoneStateReceiverRegistered){
            if(mPhoneStateReceiver != null) {
                unregisterReceiver(mPhoneStateReceiver);
                unregisterReceiver(mPhoneStateUpdateReceiver);
            }
        }

        if (CPUWakelock != null && CPUWakelock.isHeld()) {
            CPUWakelock.release();
        }

        if (wifiLock != null) {
            // check to make sure the wifi wakelock is active following onDestroy called
            if (wifiLock.isHeld()) {
                wifiLock.release();
                Log.d("Wifi", "WifiLock Released");
            }
        }

        if (Utils.isServiceRunning(getApplicationContext(), BLEConnectionService.class.getName())) {
            Intent stopIntent = new Intent(this, BLEConnectionService.class);
            stopService(stopIntent);
        }

        Log.d("TCP CONNECTION SERVICE>", "stopped");
    }
    /**
     * Returns null, so binding to this service yields no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
    /**
     * Adds the current Wi-Fi location ID to ProcWirelessMsg (as LocationID) and TAlarmStatus (as
     * RawLocationID), then writes the frame from a new thread. Text that isn't JSON skips the
     * location step and goes out unchanged, unless encryption is on; then parsing fails inside the
     * thread and the message is only logged.
     */
    public void sendMessage(final String workmsg) {
        String msg = workmsg;
        try {
            JSONObject obj = new JSONObject(workmsg);
            String oid = obj.optString("ObjectID");
            // decode gives "" for text that isn't valid Base64, which matches neither name.
            String objectID = decode(oid);
            //get WifiMacID to make str to add
            String locationIDDB = "";
            if (objectID.equals("ProcWirelessMsg") || objectID.equals("TAlarmStatus")) {

                try {
                    // The raw ID is stored trimmed for the one-second comparison before it is
                    // encoded for the message.
                    String CellID = NetworkUtil.getWifiMACID(this);
                    LastSentLocationID = CellID.trim();
                    CellID = Base64.encodeToString(CellID.getBytes("windows-1252"), Base64.DEFAULT);
                    locationIDDB = CellID;
                } catch (Exception e) {
                    //location ID stays empty
                }

                if (objectID.equals("ProcWirelessMsg")) {
                    obj.remove("LocationID");
                    obj.put("LocationID", locationIDDB.trim());

                } else if (objectID.equals("TAlarmStatus")) {
                    obj.remove("RawLocationID");
                    obj.put("RawLocationID", locationIDDB.trim());
                }

                msg = obj + "\0";
            }
        } catch (Exception err) {
            Log.e("TCP", "sendMessage exception JSON decoding/ updating of location ID", err);
        }
        final String finalWorkmsg = msg;

        // Each message gets its own thread, so messages sent close together can reach the socket
        // in any order.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // output is null between connections, and the message is then discarded.
                    if (output != null) {
                        String workmsg2 = finalWorkmsg;
                        Log.d("TCPService", "Sending message");
                        if(useEncryption) {
                            String sessionIDEnc = Base64.encodeToString(sessionID.getBytes("windows-1252"), Base64.DEFAULT);
                            String wMsg1 = workmsg2.replace("\0", "");
                            // The session ID goes inside the encrypted JSON. The key is the stored
                            // system key followed by the static key bytes read as UTF-8, the same
                            // key parseJSON and blockCustomSoundToUI use to decrypt.
                            JSONObject obj = new JSONObject(finalWorkmsg);
                            obj.put("SessionID", sessionIDEnc);
                            String workmsg1 = obj.toString() + "\0";
                            String packetID = Base64.encodeToString("TAES256PacketV1".getBytes("windows-1252"), Base64.DEFAULT);
                            String payload = new CryptLib().encryptPlainTextWithRandomIV(workmsg1, Pref.getStringValue(TCPConnectionService.this, Config.PREF_SYSTEM_KEY_V2, "") + new String(Config.PREF_STATIC_ENCRYPTION_KEY, "UTF-8"));

                            // The outer packet only names the packet type and carries the
                            // ciphertext.
                            JSONObject obj2 = new JSONObject();
                            obj2.put("ObjectID", packetID.trim());
                            obj2.put("Payload", payload);
                            workmsg2 = obj2.toString() + "\0";

                            // println adds a line separator after the NUL; the receiving side's
                            // framing depends only on the NUL.
                            output.println(workmsg2);
                            output.flush();
                        } else {
                            output.println(workmsg2);
                            output.flush();
                        }
                    }
                } catch (Exception err) {
                    Log.e("TCP", "sendMessage exception", err);
                }

            }
        };

        Thread athread = new Thread(r);
        athread.start();
    }

    /**
     * Only stops the read loop. mRun is checked after each read, at the latest when the
     * five-second read timeout fires, and the connection thread then schedules a reconnect. A call
     * therefore restarts the link rather than leaving it down.
     */
    public void stopClient() {
        Log.d("TCP Client", "stopClient()");
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mRun = false;
                Log.d("TCP Client", "stopClient() Runnable Executed, client stopping");
            }
        };

        Thread athread = new Thread(r);
        athread.start();

    }

    /**
     * Returns true only for an encrypted packet whose inner object is TCustomSoundFile, so sound
     * file data isn't broadcast to the UI; a decryption or JSON error is logged and the message
     * passes through.
     */
    private boolean blockCustomSoundToUI(String workmsg) {
        JSONObject obj;

        try {
            if (workmsg.contains("ObjectID")) {
                obj = new JSONObject(workmsg);
                String objectID = decode(obj.optString("ObjectID"));

                //decrypt to check the inner object ID
                if (objectID.equals("TAES256PacketV1")) {
                    String payload = obj.optString("Payload");
                    CryptLib _crypt = new CryptLib();
                    String workmsg1 = _crypt.decryptCipherTextWithRandomIV(payload, Pref.getStringValue(TCPConnectionService.this, Config.PREF_SYSTEM_KEY_V2, "") + new String(Config.PREF_STATIC_ENCRYPTION_KEY, "UTF-8"));

                    obj = new JSONObject(workmsg1);
                    objectID = decode(obj.optString("ObjectID"));

                    if(objectID.equals("TCustomSoundFile")) {
                        return true;
                    }
                }
            }
        } catch (JSONException err) {
            Log.e("TCPService", "TCustomSoundFile error1", err);
        } catch (Exception err) {
            Log.e("TCPService", "TCustomSoundFile error2", err);
        }
        return false;
    }
    /**
     * Broadcasts on "my-data" to this package only, compressed with Utils.compressString; the
     * plain "disconnected" marker takes the same path. If compression fails, nothing is sent.
     */
    private void sendMessageToActivity(String workmsg) {
        if(!blockCustomSoundToUI(workmsg)) {
            Intent intent = new Intent("my-data");
            intent.setPackage(context.getPackageName());
            try {
                workmsg = Utils.compressString(workmsg);
                intent.putExtra("message", workmsg);

                getApplicationContext().sendBroadcast(intent);
            } catch (IOException err) {
                Log.e("sendMessageToActivity>>", "Exception", err);
            }
        }
    }

    /**
     * Clears sessionID first, so an encrypted authenticate request carries an empty session.
     * Example: version name 2.1 on Android 13 gives " Android_App_v2.1_Android_v13", leading space
     * included, before encoding.
     */
    private void sendAuthenticate() {
        try {
            //send auth
            sessionID = "";

            String objectId = "FuncSmartDeviceAuthenticate";
            objectId = Base64.encodeToString(objectId.getBytes("windows-1252"), Base64.DEFAULT);

            String LSW = Pref.getStringValue(TCPConnectionService.this, Config.PREF_SYSTEM_KEY_V2, "");
            LSW = Base64.encodeToString(LSW.getBytes("windows-1252"), Base64.DEFAULT);

            String LUserAlias = Pref.getStringValue(TCPConnectionService.this, Config.PREF_DEVICE_NAME, "");
            LUserAlias = Base64.encodeToString(LUserAlias.getBytes("windows-1252"), Base64.DEFAULT);

            String version;
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                version = "";
            }

            String LSoftwareVersion = " Android_App_v" + version + "_Android_v" + Build.VERSION.RELEASE;

            LSoftwareVersion = Base64.encodeToString(LSoftwareVersion.getBytes("windows-1252"), Base64.DEFAULT);

            String LCurrentUser = Pref.getStringValue(TCPConnectionService.this, Config.PREF_CURRENT_USER, "");
            LCurrentUser = Base64.encodeToString(LCurrentUser.getBytes("windows-1252"), Base64.DEFAULT);

            JSONObject obj = new JSONObject();
            obj.put("ObjectID", objectId.trim());
            obj.put("SystemKey", LSW.trim());
            obj.put("DeviceName", LUserAlias.trim());
            obj.put("SoftwareVersion", LSoftwareVersion.trim());
            obj.put("CurrentDeviceName", LCurrentUser.trim());

            sendMessage(obj.toString() + "\0");
        } catch (JSONException err) {
            Log.e("sendAuthenticate >>", "JSONException", err);
        } catch (UnsupportedEncodingException err) {
            Log.e("sendAuthenticate >>", "Exception", err);
        }
    }

    /**
     * Sends a "my-update-activity" broadcast to this package, with the tag under "from" and the
     * value under the given preference key.
     */
    private void sendPrefUpdateToClient(String from, String key, String value) {
        Intent intent = new Intent("my-update-activity");
        intent.setPackage(context.getPackageName());
        intent.putExtra("from", from);
        intent.putExtra(key, value);

        getApplicationContext().sendBroadcast(intent);
    }
    /**
     * Turns Base64 into windows-1252 text; for example "T0s=" gives "OK". On invalid input it logs
     * and returns "", so callers treat a bad field as empty.
     */
    public String decode(String encoded) {
        try
        {
            byte [] encodedByteArray = android.util.Base64.decode(encoded,Base64.DEFAULT);
            String text = new String(encodedByteArray,"windows-1252");
            return text;
        } catch (Exception err) {
            Log.e("decode >>","Error",err);
        }
        return "";
    }

    /**
     * Forwards every parsed message except pings to the UI; input that isn't JSON is logged and
     * dropped.
     */
    private void sendResponse(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            String objectID = decode(obj.optString("ObjectID"));

            if (!objectID.equals("TPingObject")) {
                sendMessageToActivity(response);
            }
        } catch (Exception err) {
            Log.e("sendResponse >>","Error",err);
        }
    }

    /**
     * Last fused location fix, written by the location listener and read by sendLocation; both
     * stay 0.0 until the first fix.
     */
    double lastLatitude = 0.0;
    double lastLongitude = 0.0;
    double accuracy = 0.0;

    /**
     * Failure isn't handled here; the client stays unconnected, so the next buidLocation call
     * builds a new one.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    @Override
    public void onConnected(Bundle bundle) {
        getLocation();

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
    /**
     * Requests high-accuracy updates about every four seconds, reported only after a move of at
     * least 10 m, with the same permission checks as buidLocation. Each onConnected adds a new
     * listener that overwrites the shared coordinates.
     */
    private void getLocation(){

        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
            if (Build.VERSION.SDK_INT >= 29) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    // We do not have permission

                } else {
                    // We have permission
                    if (mGoogleApiClient.isConnected()) {
                        mLocationRequest = LocationRequest.create();
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        mLocationRequest.setSmallestDisplacement(10); // 10 meters
                        mLocationRequest.setInterval(4000);
                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                lastLatitude = location.getLatitude();
                                lastLongitude = location.getLongitude();
                                accuracy = location.getAccuracy();
                                Log.d(TAG,"FusedLocationApi onLocationChanged" + lastLatitude + "," + lastLongitude);
                            }
                        });
                    }
                }
            } else {
                if (mGoogleApiClient.isConnected()) {
                    mLocationRequest = LocationRequest.create();
                    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    mLocationRequest.setSmallestDisplacement(10); // 10 meters
                    mLocationRequest.setInterval(4000);
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            lastLatitude = location.getLatitude();
                            lastLongitude = location.getLongitude();
                            accuracy = location.getAccuracy();
                            Log.d(TAG,"FusedLocationApi onLocationChanged" + lastLatitude  + "," + lastLongitude);
                        }
                    });
                }
            }
        }
    }

    LocationRequest mLocationRequest;

    /**
     * setDisconnect is true while countDisconnectTimer waits for a disconnect time; setCount is
     * true while the disconnect warning is sounding.
     */
    boolean setDisconnect = false;
    boolean setCount = false;

    /**
     * Unwraps an encrypted packet with the same key sendMessage uses, then acts on the inner
     * ObjectID. The checks are separate ifs, each handling one object type; any JSON or decryption
     * error ends processing with a log entry.
     */
    private void parseJSON(String workmsg){
        try {
            JSONObject obj = new JSONObject(workmsg);
            String objectID = decode(obj.optString("ObjectID"));

            if (objectID.equals("TAES256PacketV1")) {
                String payload = obj.optString("Payload");
                CryptLib _crypt = new CryptLib();
                workmsg = _crypt.decryptCipherTextWithRandomIV(payload, Pref.getStringValue(TCPConnectionService.this, Config.PREF_SYSTEM_KEY_V2, "") + new String(Config.PREF_STATIC_ENCRYPTION_KEY, "UTF-8"));

                obj = new JSONObject(workmsg);
                objectID = decode(obj.optString("ObjectID"));
            }

            String state = "";
            // The call point list reply refreshes the alarm notification and the foreground title
            // with the waiting count.
            if (objectID.equals("ResReqVirtualCallPointList")) {
                state = "login";
                showAlarmNotification();
                startMyOwnForeground(state,"");
            }

            if(objectID.equals("TCustomSoundFile")) {
                receivedCustomSoundFile(workmsg);
            }

            // Authentication reply. On "OK" it stores language, session and login method, marks
            // the link connected and authenticated and, unless the user ID is "-1", logs the user
            // in with FuncSetUser. Otherwise it reports not authenticated, shows the incorrect key
            // title for that error, and retries once without encryption if that hasn't been tried
            // yet. In every case the disconnect warning is cancelled.
            if (objectID.equals("ResSmartDeviceAuthenticate")) {
                connectAttempts = 0;
                state = "no login";

                Log.d("RESPONSE FROM SERVER", "ResSmartDeviceAuthenticate");

                String tempResult = decode(obj.optString("Result"));

                if (tempResult.equals("OK")) {
                    String tempLangID = obj.optString("LanguageID");
                    sessionID = decode(obj.optString("SessionID"));

                    Pref.setStringValue(TCPConnectionService.this, Config.PREF_DEVICE_LANGUAGE, tempLangID);

                    sendPrefUpdateToClient("language", Config.PREF_DEVICE_LANGUAGE, tempLangID);

                    Utils.setLanguage(TCPConnectionService.this);

                    Pref.setStringValue(TCPConnectionService.this, Config.PREF_LOGIN_METHOD, obj.optString("LoginMethod"));
                    Pref.setStringValue(TCPConnectionService.this, Config.PREF_LOGOUT_CLICKED, "");
                    connectedTCP = "yes";
                    authenticatedTCP = "yes";
                    sendPrefUpdateToClient("authen", Config.PREF_AUTHENTICATED, authenticatedTCP);
                    sendPrefUpdateToClient("connected", Config.PREF_CONNECTED, connectedTCP);

                    startMyOwnForeground(state,"");

                    String TempDisableUserLogin = obj.optString("DisableUserLogin");
                    Pref.setStringValue(TCPConnectionService.this, Config.PREF_DISABLE_USER_LOGIN, TempDisableUserLogin);
                    sendPrefUpdateToClient("disableUserLogin", Config.PREF_DISABLE_USER_LOGIN, TempDisableUserLogin);
                    // "-1" is the user ID stored after a logout or failed login; in that case no
                    // login is attempted.
                    if (!Pref.getStringValue(TCPConnectionService.this, Config.PREF_CURRENT_USER_ID, "").equals("-1")) {
                        sendLoginFunc();
                    }

                } else {
                    //show authen failure
                    String LResultError = decode(obj.optString("Error"));
                    authenticatedTCP = "no";
                    sendPrefUpdateToClient("authen", Config.PREF_AUTHENTICATED, authenticatedTCP);

                    // When the server names AES256V1, encryption stays on and no plain-text retry
                    // happens.
                    String LEncType = obj.optString("EncryptionType");
                    if (!LEncType.isEmpty()) {
                        String encType = decode(LEncType);

                        if (encType.equals("AES256V1")) {
                            useEncryption = true;

                            if (LResultError.equals("Incorrect System Password.")) {
                                connectedTCP = "yes";
                                sendPrefUpdateToClient("connected", Config.PREF_CONNECTED, connectedTCP);
                                state = "no login";
                                startMyOwnForeground(state,"yes");
                            }

                        }
                    } else {
                        if (LResultError.equals("Incorrect System Password.")) {
                            connectedTCP = "yes";
                            sendPrefUpdateToClient("connected", Config.PREF_CONNECTED, connectedTCP);
                            state = "no login";
                            startMyOwnForeground(state,"yes");
                        } else {
                            // useEncryption is now false, so a second failure doesn't repeat the
                            // retry; connectSocket turns encryption back on after a failed
                            // connection.
                            if (useEncryption) {
                                useEncryption = false;
                                sendAuthenticate();
                            }
                        }

                    }
                }
                cancelAllDisconnectTimers();
            }

            // Login result. A MobileDeviceID other than "-1" stores the user's settings, sets the
            // disconnect time, and requests all alerts and the custom sound list. "-1" stores the
            // logged-out state and clears the server alert list. "FAIL" resets the user to "-1"
            // and tells the UI.
            if (objectID.endsWith("ResSetUser")) {
                String result = decode(obj.optString("Result"));
                Log.d("ResSetUser", "Result=" + result);
                if (result.equals("OK")) {
                    String MobileDeviceID = obj.optString("MobileDeviceID");
                    String DeviceID = obj.optString("DeviceID");
                    String DeviceName = obj.optString("DeviceName");
                    String NotifyAfterDisconnectMins = obj.optString("NotifyAfterDisconnectMins");
                    String DeviceMode = obj.optString("DeviceMode");
                    String VirtualCallPointEnabled = obj.optString("VirtualCallPointEnabled");
                    String ErrorMsg = decode(obj.optString("ErrorMsg"));

                    DeviceID = decode(DeviceID);
                    DeviceName = decode(DeviceName);

                    if (!MobileDeviceID.equals("-1")) {
                        Pref.setStringValue(TCPConnectionService.this, Config.PREF_CURRENT_USER_ID, MobileDeviceID);
                        Pref.setStringValue(TCPConnectionService.this, Config.PREF_CURRENT_USER, DeviceName);
                        Pref.setStringValue(TCPConnectionService.this, Config.PREF_NOTIFY_DISCONNECT_MINS, NotifyAfterDisconnectMins);
                        Pref.setStringValue(TCPConnectionService.this, Config.PREF_DEVICE_MODE, DeviceMode);
                        Pref.setStringValue(TCPConnectionService.this, Config.PREF_VIRTUAL_CALL_POINT, VirtualCallPointEnabled);
                        Pref.setStringValue(TCPConnectionService.this, Config.PREF_DEVICE_ID, DeviceID);
                        Pref.setStringValue(TCPConnectionService.this, Config.PREF_LOGOUT_CLICKED, "");

                        // Converts minutes to milliseconds, e.g. "5" gives 300000. Text that isn't
                        // a number throws here, and the rest of this branch is skipped after the
                        // preferences above were already written.
                        disconnectMillSecs = Integer.parseInt(NotifyAfterDisconnectMins) * 60000;
                        connectedTCP = "yes";

                        state = "login";
                        startMyOwnForeground(state,"");
                        Log.d("ResSetUser OK", "SendReqAllAlarms");
                        sendAllAlarms();
                        showAlarmNotification();
                        sendCustomSoundFiles();
                    } else {
                        if (MobileDeviceID.equals("-1")) {
                            Pref.setStringValue(TCPConnectionService.this, Config.PREF_CURRENT_USER_ID, "-1");
                            Pref.setStringValue(TCPConnectionService.this, Config.PREF_CURRENT_USER, "");
                            Pref.setStringValue(TCPConnectionService.this, Config.PREF_NOTIFY_DISCONNECT_MINS, NotifyAfterDisconnectMins);
                            Pref.setStringValue(TCPConnectionService.this, Config.PREF_DEVICE_MODE, DeviceMode);
                            Pref.setStringValue(TCPConnectionService.this, Config.PREF_VIRTUAL_CALL_POINT, VirtualCallPointEnabled);
                            Pref.setStringValue(TCPConnectionService.this, Config.PREF_DEVICE_ID, "");
                            Pref.setStringValue(TCPConnectionService.this, Config.PREF_LOGOUT_CLICKED, "yes");
                            // With the list empty, the notifications show no waiting alerts.
                            Config.LIST_ALARMS_SERVICE.clear(); //remove all saved alarms to show waiting from Server

                            state = "no login";
                            startMyOwnForeground(state, "");
                            showAlarmNotification();
                            sendCustomSoundFiles();
                        }
                    }
                } else if (result.equals("FAIL")) {
                    Pref.setStringValue(TCPConnectionService.this, Config.PREF_CURRENT_USER_ID, "-1");
                    Pref.setStringValue(TCPConnectionService.this, Config.PREF_CURRENT_USER, "");

                    sendPrefUpdateToClient("currentUserID", Config.PREF_CURRENT_USER_ID, "-1");
                    sendPrefUpdateToClient("currentUser", Config.PREF_CURRENT_USER, "");
                }
            }

            if (objectID.equals("TSDAlertMessage")) {
                getAlarms(workmsg);
            }

            // Reply to the full alert request; after it, new alerts sound individually again.
            if (objectID.equals("ResReqAllAlertMessages")) {
                getTotalAlarmsCount(workmsg);
                clientRequestedAllAlarms = false;
            }

            // Server request for the current position.
            if (objectID.equals("funcReqGPSLocation")) {
                sendLocation();
            }
        } catch (JSONException err) {
            Log.e("parseJSON >>","JSONError",err);
        } catch (Exception e) {
            Log.e("parseJSON >>","Error",e);
        }
    }

    /**
     * Starts a full alert replay. It clears the server alert list and sets the sound-all flag to
     * "yes", which keeps getAlarms silent for each replayed alert until getTotalAlarmsCount sounds
     * the first one and sets the flag to "no".
     */
    private void sendAllAlarms() {
        try {
            Config.LIST_ALARMS_SERVICE.clear();
            clientRequestedAllAlarms = false;
            Pref.setStringValue(TCPConnectionService.this, Config.PREF_SOUND_ALL_ALARMS, "yes");

            String objectId = "FuncReqAllAlertMessages";
            objectId = Base64.encodeToString(objectId.getBytes("windows-1252"), Base64.DEFAULT);

            JSONObject obj = new JSONObject();
            obj.put("ObjectID", objectId.trim());

            sendMessage(obj.toString() + "\0");
        } catch (JSONException err) {
            Log.e("sendAllAlarms >>", "JSONError", err);
        } catch (UnsupportedEncodingException err) {
            Log.e("sendAllAlarms >>", "Error", err);
        }
    }


    /**
     * One connection lifetime: reset state, connect with an eight-second timeout, authenticate,
     * then read and frame data until the server closes, stopClient clears mRun, or 60 seconds pass
     * without data. Every exit ends in one reConnectServer call, so a new attempt always starts
     * three seconds later unless the service was destroyed.
     */
    public class connectSocket implements Runnable {
        public void run() {
            // Set by onDestroy; a reconnect scheduled before teardown stops here.
            if (destroyed) {
                return;
            }
            mRun = true;
            reconnectingTCPDone = false;
            try {
                // A changed system key means the encrypted history database must be reopened
                // before use.
                if (SystemKeyChanged.equals(true)){
                    Log.d("Service", "Reconnect AlarmHistoryDatabase due to system key changed");
                    AlarmHistoryDataBase.clearInstance();
                    dbAH = AlarmHistoryDataBase.getInstance(TCPConnectionService.this);
                    SystemKeyChanged = false;
                    useEncryption = true;
                }
            } catch (Exception e) {
                Log.e("TCP", "Reconnect AlarmHistoryDatabase error", e);
            }
            try {
                // The UI is told about the disconnect before each attempt, and the session is
                // dropped so no old session goes into new packets.
                sendMessageToActivity("disconnected");
                connectedTCP = "no";
                authenticatedTCP = "no";
                sessionID = "";
                sendPrefUpdateToClient("authen", Config.PREF_AUTHENTICATED, authenticatedTCP);
                sendPrefUpdateToClient("connected", Config.PREF_CONNECTED, connectedTCP);

                SERVER_IP = Pref.getStringValue(TCPConnectionService.this, Config.PREF_SERVER_HOST, "");
                // An empty or non-numeric port throws here and the outer handler schedules another
                // attempt, so a missing port means a retry every three seconds.
                SERVER_PORT = Integer.parseInt(Pref.getStringValue(TCPConnectionService.this, Config.PREF_SERVER_PORT, ""));

                Log.d("SERVER IP>>>>", "" + SERVER_IP);
                Log.d("SERVER PORT>>>>", "" + SERVER_PORT);
                InetAddress serverAddr = InetAddress.getByName(SERVER_IP);
                Log.d("TCP Client", "C: Connecting...");
                tcpclientsocket = new Socket();
                // The five-second read timeout turns the blocking read into a periodic check of
                // mRun and of the silence limit below.
                tcpclientsocket.setSoTimeout(5000); //5 secs read timeout
                tcpclientsocket.connect((new InetSocketAddress(SERVER_IP, SERVER_PORT)), 8000);
                Log.d("TCP Client", "C: Connected...");
                try {
                    output = new PrintWriter(new BufferedWriter(new OutputStreamWriter(tcpclientsocket.getOutputStream())), true);
                    mBufferIn = new BufferedReader(new InputStreamReader(tcpclientsocket.getInputStream()));
                    //send authenticate
                    sendAuthenticate();
                    // Time of the last received data, used for the 60-second silence limit.
                    Long lastDataTime = System.currentTimeMillis();
                    while (mRun) {
                            try {
                                //Wait - but with 5 sec timeout for watch dog
                                ch = mBufferIn.read(buffer);
                                if (ch != -1) {
                                    lastDataTime = System.currentTimeMillis();

                                    //add to a buffer
                                    if (ch > 0) {
                                        // new String(buffer) covers all 2048 chars, but only the
                                        // first ch of them were filled by this read.
                                        mServerMessage += new String(buffer).substring(0, ch);
                                        //make sure whole json message before processing
                                        if (mServerMessage.startsWith("{") && mServerMessage.endsWith("\0")) {
                                             String text[] = mServerMessage.split("\0");
                                             for (String workmsg : text) {
                                                parseJSON(workmsg);

                                                // Each message is parsed first, then forwarded raw
                                                // to the UI.
                                                sendMessageToActivity(workmsg);
                                            }
                                             mServerMessage = "";
                                        }
                                    }

                                } else {
                                    // -1 means the server closed the stream: resources are closed,
                                    // the UI is told, and the loop exits to the reconnect below.
                                    mRun = false;
                                    output.flush();
                                    output.close();
                                    mBufferIn.close();
                                    tcpclientsocket.close();
                                    mServerMessage = "";
                                    Log.d("RESPONSE FROM SERVER", "disconnected");

                                    //disconnect messsage
                                    sendMessageToActivity("disconnected");
                                    authenticatedTCP = "no";
                                    connectedTCP = "no";
                                    sendPrefUpdateToClient("authen", Config.PREF_AUTHENTICATED, authenticatedTCP);
                                    sendPrefUpdateToClient("connected", Config.PREF_CONNECTED, connectedTCP);
                                    startMyOwnForeground("","");
                                }
                            } catch(SocketTimeoutException e) {
                              // A single timeout is normal; only 60 seconds without any data raise
                              // an exception and end the connection.
                              if (lastDataTime < (System.currentTimeMillis() - (60000))) {
                                  throw new Exception("Socket not received data, restarting comms");
                              }
                            }
                    }
                    Log.d("TCP", "Exited running tcp");
                } catch (Exception err) {
                    Log.e("TCP", "S: Error", err);
                    mServerMessage = "";
                    sendMessageToActivity("disconnected");
                    authenticatedTCP = "no";
                    connectedTCP = "no";

                    sendPrefUpdateToClient("authen", Config.PREF_AUTHENTICATED, authenticatedTCP);
                    sendPrefUpdateToClient("connected", Config.PREF_CONNECTED, connectedTCP);
                    startMyOwnForeground("","");

                }
            }catch (Exception e) {
                // Covers failures before the streams exist, such as name lookup or connect
                // timeouts; unlike the inner handler it also turns encryption back on for the next
                // attempt.
                Log.e("TCP SERVER >>","C: Error",e);
                mServerMessage = "";
                //disconnect messsage
                sendMessageToActivity("disconnected");
                authenticatedTCP = "no";
                connectedTCP = "no";
                useEncryption = true;
                sendPrefUpdateToClient("authen", Config.PREF_AUTHENTICATED, authenticatedTCP);
                sendPrefUpdateToClient("connected", Config.PREF_CONNECTED, connectedTCP);
                startMyOwnForeground("","");
            }
            //make sure only closing things if do reconnect
            if (!reconnectingTCPDone) {
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }

                    // Cleared here so a startClient request from the UI can start a thread; the
                    // streams are dropped so sendMessage discards messages until the next
                    // connection.
                    mRun = false;

                    mBufferIn = null;
                    output = null;
                    mServerMessage = "";
                }catch (Exception e){
                    Log.e("TCP SERVER >>","D: Error",e);
                }
                Log.d("TCP", "ReconnectServer4");
                reconnectingTCPDone = true;
                reConnectServer();
            }
        }
    }
    private int getNotificationIcon() {
        return R.mipmap.notif_icon;
    }

    /**
     * Checks every 30 seconds whether a disconnect time is known and then hands over to
     * startDisconnectTimer. While disconnectMillSecs is still 0, as before any login, it keeps
     * waiting without sounding.
     */
    private void countDisconnectTimer() {
        setDisconnect = true;
        timerDisconnect = new Timer();
        timerDisconnect.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (disconnectMillSecs > 0) {
                    timerDisconnect.cancel();
                    startDisconnectTimer();
                    setDisconnect = false;
                }

            }
        }, 30000, 30000);
    }

    /**
     * Plays the disconnected sound at once and every 20 seconds, with a 400 ms vibration when
     * enabled, until timerCountDis fires after disconnectMillSecs and stops both. Example: 5
     * minutes gives about 15 plays. setCount stays true afterwards, so no new warning starts until
     * a connection clears it.
     */
    private void startDisconnectTimer() {
        setCount = true;
        timerCountDis = new Timer();
        timerCountDis.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                timerCountDis.cancel();
                timerRunDis.cancel();
            }
        }, disconnectMillSecs, 5000);

        timerRunDis = new Timer();
        timerRunDis.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                soundMsg("14", "");
                if (Pref.getStringValue(TCPConnectionService.this, Config.PREF_VIBRATE, "").equals("yes")) {
                    vibrateMsg(20);
                }
            }
        }, 0, 20000);
    }

    long disconnectMillSecs = 0;

    /**
     * The fixed-rate timer cancels itself in its first run, so this is a single start after three
     * seconds. Every ninth attempt, e.g. the 9th and 18th, also starts a Wi-Fi scan when the
     * change-Wi-Fi permission is present.
     */
    private void reConnectServer() {

        //Wait 3 seconds before reconnect.
        final Timer timerReConnect = new Timer();
        timerReConnect.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                connectSocket connection = new connectSocket();
                new Thread(connection).start();
                timerReConnect.cancel();
                connectAttempts += 1;
                if(connectAttempts % 9 == 0 ) {
                    if(Utils.CheckChangeWifiStatePermission(TCPConnectionService.this)) {
                        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
                        wifiManager.startScan();
                        Log.d("Wifi", "Service Initiated WifiManager.startScan");
                    }
                }
            }
        }, 3000, 3000);
    }

    /**
     * After a full replay, sounds only the first alert in the sorted list, as a message or an
     * alarm depending on its call point ID; it skips this when the UI asked for the list or the
     * list is empty. The sound-all flag is set to "no" whatever the result, so later alerts sound
     * one by one.
     */
    private void getTotalAlarmsCount(String workmsg){
        try {
            JSONObject obj = new JSONObject(workmsg);
            String objectID = decode(obj.optString("ObjectID"));

            if (objectID.endsWith("ResReqAllAlertMessages")) {
                String stringResult = decode(obj.optString("Result"));
                //check result
                if (stringResult.equals("OK")){
                    //how many alarms in the list
                    String alarms = obj.optString("MessageCount");
                    if (Pref.getStringValue(TCPConnectionService.this, Config.PREF_SOUND_ALL_ALARMS, "").equals("yes") && clientRequestedAllAlarms == false && !Config.LIST_ALARMS_SERVICE.isEmpty()) {
                        //play/vibrate all message sound only the first one.
                        if (Config.LIST_ALARMS_SERVICE.get(0).getCallPointID().equals("-1")) {
                            soundVibrateMsg(Config.LIST_ALARMS_SERVICE.get(0).getDeviceID(), Config.LIST_ALARMS_SERVICE.get(0).getReadByDeviceIDs(), Config.LIST_ALARMS_SERVICE.get(0).getSoundID(),Config.LIST_ALARMS_SERVICE.get(0).getPriorityLevel(), Config.LIST_ALARMS_SERVICE.get(0).getCustomAudio());
                        }
                        if (!Config.LIST_ALARMS_SERVICE.get(0).getCallPointID().equals("-1")) {
                            soundVibrateAlarm(Config.LIST_ALARMS_SERVICE.get(0).getAcceptedByDeviceID(), Config.LIST_ALARMS_SERVICE.get(0).getManualEscDeviceID(), Config.LIST_ALARMS_SERVICE.get(0).getSoundID(),Config.LIST_ALARMS_SERVICE.get(0).getPriorityLevel(), Config.LIST_ALARMS_SERVICE.get(0).getCustomAudio());
                        }
                    }
                }
                Pref.setStringValue(TCPConnectionService.this, Config.PREF_SOUND_ALL_ALARMS, "no");
            }
        } catch (JSONException e) {
            Log.e("getTotalAlarmsCount >>","JSON: Error", e);
        } catch (Exception e){
            Log.e("getTotalAlarmsCount >>","Exception: Error", e);
        }
    }

    /**
     * Same title rules as startMyOwnForeground, but posted as an ordinary notification on the
     * alarm channel in the TCP_CONNECTION slot, with the waiting count placed in front of the
     * text.
     */
    private void showNotification(String type, String changeType){
        //if not found simehow then this will give message of disconnected yet message waiting from server will also happen (login state)
        String name = "";
        String state = type;
        String incorrectKeyInError = changeType;

        List<String> msg_IDs = new ArrayList<String>();

        for (int i=0;i<Config.LIST_ALARMS_SERVICE.size();i++) {
            if (Config.LIST_ALARMS_SERVICE.get(i).getAcceptedByDeviceID().equals("")) {
                msg_IDs.add(Config.LIST_ALARMS_SERVICE.get(i).getECallMsgID());
            }
        }

        if (connectedTCP.equals("yes")) {
            if (incorrectKeyInError.equals("yes")) {
                state = "is finished";
                name = getResources().getString(R.string.incorrect_system_key_text);
            } else if(Pref.getStringValue(TCPConnectionService.this, Config.PREF_LOGOUT_CLICKED, "").equals("yes")) {
                state = "is finished";
                name = getResources().getString(R.string.logon_failed_contact_text);
            }
            else if (state.equals("login")){
                state = "is finished";
                name = (msg_IDs.size()+Config.LIST_ALARMS_ACTIVATE.size())+" "+getResources().getString(R.string.waiting_connected_text);
            }
            if (state.equals("no login")){
               state = "is finished";
               name = getResources().getString(R.string.not_logged_on_text2);
            }
        } else {
            name = getResources().getString(R.string.connecting_text);
        }

        String connectContent = getResources().getString(R.string.tap_to_see_messages_text);

        Intent launchIntent = new Intent(this, HomeAlarmsActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resultPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification = new NotificationCompat.Builder(this, ALARM_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(name)
                .setContentText(connectContent)
                .setOnlyAlertOnce(true)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setNumber(0)
                .build();

        mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel importanceChannel = new NotificationChannel(ALARM_NOTIFICATION_CHANNEL_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);

            importanceChannel.setShowBadge(false);
            mNotifyManager.createNotificationChannel(importanceChannel);

        }

        mNotifyManager.notify(NOTIFICATION_ID + Constants.NotificationID.TCP_CONNECTION.ordinal(), notification);
        ShortcutBadger.removeCount(this);

        Log.d(TAG, "connectTitle2 "+ name);
    }

    /**
     * Example: 30 seconds gives the send-help-in text followed by "30" and the time unit; 0 or
     * less shows the send-help-now text. Each call replaces the one lone worker notification and
     * wakes the screen.
     */
    private void showLoneWorkerNotification(int seconds){
        String timeUnit = getString(R.string.txt_send_for_help_time_unit);
        String connectContent = "";

        if (seconds > 0){
            connectContent = getString(R.string.txt_send_for_help_in)+ Integer.toString(seconds) + " "+ timeUnit;
        } else {
            connectContent = getString(R.string.txt_send_for_help_now);
        }

        Intent launchIntent = new Intent(this, HomeAlarmsActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resultPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Log.d(TAG, "connectTitle3 "+ getString(R.string.txt_send_for_help_notification_title));
        Notification notification = new NotificationCompat.Builder(this, LONE_WORKER_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.txt_send_for_help_notification_title))
                .setContentText(connectContent)
                .setOnlyAlertOnce(true)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setNumber(0)
                .build();

        mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel importanceChannel = new NotificationChannel(LONE_WORKER_NOTIFICATION_CHANNEL_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);

            importanceChannel.setShowBadge(false);
            mNotifyManager.createNotificationChannel(importanceChannel);

        }

        mNotifyManager.notify(NOTIFICATION_ID + Constants.NotificationID.LONE_WORKER.ordinal(), notification);
        ShortcutBadger.removeCount(this);

        wakeupScreen();
    }

    /**
     * Removes the lone worker notification by its fixed slot.
     */
    private void cancelLoneWorkerNotification(){
        mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(NOTIFICATION_ID + Constants.NotificationID.LONE_WORKER.ordinal());
    }

    /**
     * The given name becomes the title of the Bluetooth LE notification, which is posted on the
     * lone worker channel in its own slot; the screen is woken.
     */
    private void showBLENotification(String name){
        String connectContent = getString(R.string.txt_send_for_help_now);

        Intent launchIntent = new Intent(this, HomeAlarmsActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resultPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Log.d(TAG, "connectTitle4 "+ name);
        Notification notification = new NotificationCompat.Builder(this, LONE_WORKER_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(name)
                .setContentText(connectContent)
                .setOnlyAlertOnce(true)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setNumber(0)
                .build();

        mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel importanceChannel = new NotificationChannel(LONE_WORKER_NOTIFICATION_CHANNEL_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);

            importanceChannel.setShowBadge(false);
            mNotifyManager.createNotificationChannel(importanceChannel);
        }

        mNotifyManager.notify(NOTIFICATION_ID + Constants.NotificationID.BLUETOOTH_LE.ordinal(), notification);
        ShortcutBadger.removeCount(this);

        wakeupScreen();
    }

    private void cancelBLENotification(){
        mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(NOTIFICATION_ID + Constants.NotificationID.BLUETOOTH_LE.ordinal());
    }

    /**
     * Handles one server alert. It decodes the fields and writes a history row. It then updates
     * Config.LIST_ALARMS_SERVICE by SDMsgID: replace when active, remove when "false", add when
     * new and active. It sorts the list for this device, sounds the alert when the sound-all flag
     * is "no", wakes a locked screen, and refreshes the foreground title and alarm notification.
     */
    private void getAlarms(String workmsg){
        try {
            JSONObject obj = new JSONObject(workmsg);
            Log.d("TCPConnectionService", "getAlarms JSON=" + workmsg);
            String objectID = decode(obj.optString("ObjectID"));

            if (objectID.equals("TSDAlertMessage")) {
                String ECallMsgID = obj.optString("ECallMsgID");
                String SDMsgID = obj.optString("SDMsgID");
                String CallPointID = obj.optString("CallPointID");
                String DeviceID = obj.optString("DeviceID");
                String Origin = obj.optString("Origin");
                String CreationTime = obj.optString("CreationTime");
                String AcceptedTime = obj.optString("AcceptedTime");
                String ManualEscDateTime = obj.optString("ManualEscDateTime");
                String ServerDateTime = obj.optString("ServerDateTime");
                String Activation = obj.optString("Activation");
                String PriorityLevel = obj.optString("PriorityLevel");
                String PriorityColor = obj.optString("PriorityColor");
                String PriorityTextColor = obj.optString("PriorityTextColor");
                String SoundID = obj.optString("SoundID");
                String AcceptedByDeviceID = obj.optString("AcceptedByDeviceID");
                String ManualEscDeviceID = obj.optString("ManualEscDeviceID");
                String MsgLine1 = obj.optString("MsgLine1");
                String MsgLine2 = obj.optString("MsgLine2");
                String MsgLine3 = obj.optString("MsgLine3");
                String MsgLine4 = obj.optString("MsgLine4");
                String CallBackNo = obj.optString("CallBackNo");
                String AllowReset = obj.optString("AllowReset");
                String WebLink = obj.optString("WebLink");
                String WebLinkIcon = obj.optString("WebLinkIcon");
                String Latitude = obj.optString("Latitude");
                String Longitude = obj.optString("Longitude");
                String SubscribedDeviceIDs = obj.optString("SubscribedDeviceIDs");
                String ReadByDeviceIDs = obj.optString("ReadByDeviceIDs");
                String DBClientJSONBasicInfo = obj.optString("DBClientJSONBasicInfo");
                String CustomAudio = obj.optString("CustomAudio");

                // Only these fields are Base64 text; IDs, times, colours, priority and sound ID
                // are used as received.
                DeviceID = decode(DeviceID);
                Origin = decode(Origin);
                AcceptedByDeviceID = decode(AcceptedByDeviceID);
                ManualEscDeviceID = decode(ManualEscDeviceID);
                MsgLine1 = decode(MsgLine1);
                Log.d(TAG, "MsgLine2: " + MsgLine2);
                MsgLine2 = decode(MsgLine2);
                MsgLine3 = decode(MsgLine3);
                MsgLine4 = decode(MsgLine4);
                CallBackNo = decode(CallBackNo);
                WebLink = decode(WebLink);
                SubscribedDeviceIDs = decode(SubscribedDeviceIDs);
                DBClientJSONBasicInfo = decode(DBClientJSONBasicInfo);
                CustomAudio = decode(CustomAudio);

                // ReadByDeviceIDs is a NUL-separated list of Base64 IDs. Each is decoded and the
                // results are joined with commas, so two encoded IDs become "id1,id2".
                String [] text = ReadByDeviceIDs.split("\0");
                List<String> readByTemp = new ArrayList<>();
                List<String> readbyCopy = Arrays.asList(text);
                List<String> readByReturn;

                for (int i = 0; i < readbyCopy.size(); i++) {
                    readByTemp.add(decode(readbyCopy.get(i)));
                }
                readByReturn = readByTemp;

                // Reloads this user's history, so the update check below sees rows saved for
                // earlier alerts.
                loadAlarmHistoryList();

                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                Date date = new Date();

                String currentDateTime = DateFormat.getDateInstance(DateFormat.SHORT, Utils.GetOSLocale()).format(new Date()) + " "+ dateFormat.format(date);

                //at this point if exists i want to update

                boolean update = false;

                // The first history entry with this call point ID decides: unless that entry says
                // "false", the new row is marked as an update.
                for (int i = 0; i < Config.LIST_ALARMS_HISTORY.size(); i++){
                    if (Config.LIST_ALARMS_HISTORY.get(i).getCallPointID().equals(CallPointID)){
                        if (!Config.LIST_ALARMS_HISTORY.get(i).getActivation().equals("false")) {
                            update = true;
                        }
                        break;
                    }
                }

                ModelAlarmHistory modAH = new ModelAlarmHistory();

                modAH.setCallPointID(CallPointID);
                modAH.setEcallMsgID(ECallMsgID);
                modAH.setUserID(Pref.getStringValue(TCPConnectionService.this, Config.PREF_CURRENT_USER_ID, ""));
                modAH.setDate(currentDateTime);
                modAH.setPriorityColor(PriorityColor);
                modAH.setTextColor(PriorityTextColor);
                modAH.setAccepted(AcceptedByDeviceID); // blank is not accepted
                modAH.setActivation(Activation);
                if (!update) {
                    modAH.setUpdated("no");
                } else {
                    modAH.setUpdated("yes");
                }
                modAH.setTextOne(MsgLine1);
                modAH.setTextTwo(MsgLine2);
                modAH.setTextThree(MsgLine3);
                modAH.setTextFour(MsgLine4);

                //save alarms to db
                dbAH.insertDataAlarmHistory(modAH);

                //Lets start sound/vibrate upon adding next alarm to the array.

                String readByString = TextUtils.join(",", readByReturn);

                if (Config.LIST_ALARMS_SERVICE.size() > 0) {
                    boolean addAlarm = false;
                    for (int i = 0; i < Config.LIST_ALARMS_SERVICE.size(); i++) {
                        // SDMsgID identifies the alert, so a repeated report replaces its entry
                        // instead of adding one.
                        if (Config.LIST_ALARMS_SERVICE.get(i).getSDMsgID().equals(SDMsgID)) {
                            addAlarm = true;
                            if (Activation.equals("true")) {
                                ModelAlarms modAl = new ModelAlarms();
                                modAl.setECallMsgID(ECallMsgID);
                                modAl.setSDMsgID(SDMsgID);
                                modAl.setCallPointID(CallPointID);
                                modAl.setDeviceID(DeviceID);
                                modAl.setOrigin(Origin);
                                modAl.setCreationTime(CreationTime);
                                modAl.setAcceptedTime(AcceptedTime);
                                modAl.setManualEscDateTime(ManualEscDateTime);
                                modAl.setServerDateTime(ServerDateTime);
                                modAl.setActivation(Activation);
                                modAl.setPriorityLevel(PriorityLevel);
                                modAl.setPriorityColor(PriorityColor);
                                modAl.setPriorityTextColor(PriorityTextColor);
                                modAl.setSoundID(SoundID);
                                modAl.setAcceptedByDeviceID(AcceptedByDeviceID);
                                modAl.setManualEscDeviceID(ManualEscDeviceID);
                                modAl.setMsgLine1(MsgLine1);
                                modAl.setMsgLine2(MsgLine2);
                                modAl.setMsgLine3(MsgLine3);
                                modAl.setMsgLine4(MsgLine4);
                                modAl.setCallBackNo(CallBackNo);
                                modAl.setAllowReset(AllowReset);
                                modAl.setWebLink(WebLink);
                                modAl.setWebLinkIcon(WebLinkIcon);
                                modAl.setLatitude(Latitude);
                                modAl.setLongitude(Longitude);
                                modAl.setSubscribedDeviceIDs(SubscribedDeviceIDs);
                                modAl.setReadByDeviceIDs(readByString);
                                modAl.setCustomAudio(CustomAudio);
                                // The previous play time carries over, so the five-second limit
                                // below works across updates.
                                String oldSoundPlayTime = Config.LIST_ALARMS_SERVICE.get(i).getSoundPlayTime();
                                modAl.setSoundPlayTime(oldSoundPlayTime);
                                Config.LIST_ALARMS_SERVICE.set(i, modAl);

                                Collections.sort(Config.LIST_ALARMS_SERVICE, ModelAlarms.getAdvComparator(Pref.getStringValue(TCPConnectionService.this, Config.PREF_DEVICE_ID, "")));

                                // Alerts sound only outside a full replay. A call point ID of "-1"
                                // goes through the message rules; any other goes through the alarm
                                // rules.
                                if (Pref.getStringValue(TCPConnectionService.this, Config.PREF_SOUND_ALL_ALARMS, "").equals("no")) {
                                    if (CallPointID.equals("-1")) {
                                        soundVibrateMsg(DeviceID, readByString, SoundID, PriorityLevel, CustomAudio);
                                    }
                                    //Only allow sounds to be played once every 5 seconds.
                                    if (!CallPointID.equals("-1") && oldSoundPlayTime != null && !oldSoundPlayTime.trim().equals("")) {
                                        // Play times use a 12-hour clock with AM/PM, the same
                                        // format used where they are written. Example: a last play
                                        // at 10:00:00 AM and an update at 10:00:03 give 3000 ms
                                        // and no sound; at 10:00:06 it sounds and the new time is
                                        // stored.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");

                                        Date d2 = sdf.parse(oldSoundPlayTime);
                                        Date d1 = new Date();

                                        if (d2 != null) {
                                            long diffInMs = (d1.getTime() - d2.getTime());

                                            long sec = diffInMs;

                                            if (sec > 5000) { //ms
                                                // modAl is already in the list, so this updates the
                                                // stored play time directly.
                                                modAl.setSoundPlayTime(sdf.format(d1));

                                                soundVibrateAlarm(AcceptedByDeviceID, ManualEscDeviceID, SoundID, PriorityLevel, CustomAudio);
                                                Log.d("TCPService", "soundPlayTime/Callpoint: " + sec + " mills/" + CallPointID);
                                            }
                                        }

                                    }
                                }
                                wakeScreenAquire();
                             } else if (Activation.equals("false")) {
                                //delete alarm as in acknowledge/reset
                                Config.LIST_ALARMS_SERVICE.remove(i);

                                Collections.sort(Config.LIST_ALARMS_SERVICE, ModelAlarms.getAdvComparator(Pref.getStringValue(TCPConnectionService.this, Config.PREF_DEVICE_ID, "")));
                             }
                        }
                    }
                    // A new active alert is added with the current time as its play time, so a
                    // quick repeat stays within the five-second limit.
                    if (addAlarm == false && Activation.equals("true")) {
                        ModelAlarms modAl = new ModelAlarms();
                        modAl.setECallMsgID(ECallMsgID);
                        modAl.setSDMsgID(SDMsgID);
                        modAl.setCallPointID(CallPointID);
                        modAl.setDeviceID(DeviceID);
                        modAl.setOrigin(Origin);
                        modAl.setCreationTime(CreationTime);
                        modAl.setAcceptedTime(AcceptedTime);
                        modAl.setManualEscDateTime(ManualEscDateTime);
                        modAl.setServerDateTime(ServerDateTime);
                        modAl.setActivation(Activation);
                        modAl.setPriorityLevel(PriorityLevel);
                        modAl.setPriorityColor(PriorityColor);
                        modAl.setPriorityTextColor(PriorityTextColor);
                        modAl.setSoundID(SoundID);
                        modAl.setAcceptedByDeviceID(AcceptedByDeviceID);
                        modAl.setManualEscDeviceID(ManualEscDeviceID);
                        modAl.setMsgLine1(MsgLine1);
                        modAl.setMsgLine2(MsgLine2);
                        modAl.setMsgLine3(MsgLine3);
                        modAl.setMsgLine4(MsgLine4);
                        modAl.setCallBackNo(CallBackNo);
                        modAl.setAllowReset(AllowReset);
                        modAl.setWebLink(WebLink);
                        modAl.setWebLinkIcon(WebLinkIcon);
                        modAl.setLatitude(Latitude);
                        modAl.setLongitude(Longitude);
                        modAl.setSubscribedDeviceIDs(SubscribedDeviceIDs);
                        modAl.setReadByDeviceIDs(readByString);
                        modAl.setCustomAudio(CustomAudio);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");
                        Date d1 = new Date();
                        modAl.setSoundPlayTime(sdf.format(d1));

                        Config.LIST_ALARMS_SERVICE.add(modAl);

                        Collections.sort(Config.LIST_ALARMS_SERVICE, ModelAlarms.getAdvComparator(Pref.getStringValue(TCPConnectionService.this, Config.PREF_DEVICE_ID, "")));

                        if (Pref.getStringValue(TCPConnectionService.this, Config.PREF_SOUND_ALL_ALARMS, "").equals("no")) {
                            if (CallPointID.equals("-1")) {
                                soundVibrateMsg(DeviceID, readByString, SoundID, PriorityLevel, CustomAudio);
                            }
                            if (!CallPointID.equals("-1")) {
                                soundVibrateAlarm(AcceptedByDeviceID, ManualEscDeviceID, SoundID, PriorityLevel, CustomAudio);
                            }
                        }
                        wakeScreenAquire();
                    }
                }
                // The empty-list case is handled separately because the loop above needs an
                // existing entry; it applies only to an active alert.
                if (Config.LIST_ALARMS_SERVICE.size() == 0 && Activation.equals("true")){
                    ModelAlarms modAl = new ModelAlarms();
                    modAl.setECallMsgID(ECallMsgID);
                    modAl.setSDMsgID(SDMsgID);
                    modAl.setCallPointID(CallPointID);
                    modAl.setDeviceID(DeviceID);
                    modAl.setOrigin(Origin);
                    modAl.setCreationTime(CreationTime);
                    modAl.setAcceptedTime(AcceptedTime);
                    modAl.setManualEscDateTime(ManualEscDateTime);
                    modAl.setServerDateTime(ServerDateTime);
                    modAl.setActivation(Activation);
                    modAl.setPriorityLevel(PriorityLevel);
                    modAl.setPriorityColor(PriorityColor);
                    modAl.setPriorityTextColor(PriorityTextColor);
                    modAl.setSoundID(SoundID);
                    modAl.setAcceptedByDeviceID(AcceptedByDeviceID);
                    modAl.setManualEscDeviceID(ManualEscDeviceID);
                    modAl.setMsgLine1(MsgLine1);
                    modAl.setMsgLine2(MsgLine2);
                    modAl.setMsgLine3(MsgLine3);
                    modAl.setMsgLine4(MsgLine4);
                    modAl.setCallBackNo(CallBackNo);
                    modAl.setAllowReset(AllowReset);
                    modAl.setWebLink(WebLink);
                    modAl.setWebLinkIcon(WebLinkIcon);
                    modAl.setLatitude(Latitude);
                    modAl.setLongitude(Longitude);
                    modAl.setSubscribedDeviceIDs(SubscribedDeviceIDs);
                    modAl.setReadByDeviceIDs(readByString);
                    modAl.setCustomAudio(CustomAudio);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");
                    Date d1 = new Date();
                    modAl.setSoundPlayTime(sdf.format(d1));

                    Config.LIST_ALARMS_SERVICE.add(modAl);

                    Collections.sort(Config.LIST_ALARMS_SERVICE, ModelAlarms.getAdvComparator(Pref.getStringValue(TCPConnectionService.this, Config.PREF_DEVICE_ID, "")));

                    if (Pref.getStringValue(TCPConnectionService.this, Config.PREF_SOUND_ALL_ALARMS, "").equals("no")) {
                        if (CallPointID.equals("-1")) {
                            soundVibrateMsg(DeviceID, readByString, SoundID, PriorityLevel, CustomAudio);
                        }
                        if (!CallPointID.equals("-1")) {
                            soundVibrateAlarm(AcceptedByDeviceID, ManualEscDeviceID, SoundID, PriorityLevel, CustomAudio);
                        }
                    }

                    wakeScreenAquire();
                }

                startMyOwnForeground("login","");

                showAlarmNotification();
            }
        } catch (JSONException e) {
            Log.e("GetAlarms >>","JSON: Error", e);
        } catch (Exception e){
            Log.e("GetAlarms >>","Exception: Error", e);
        }
    }

    /**
     * Rebuilds Config.LIST_ALARMS_HISTORY with the current user's rows in reverse database order.
     * When more than 1000 remain it deletes the one now at the end, so the table shrinks by at
     * most one row per call.
     */
    private void loadAlarmHistoryList() {
        List<ModelAlarmHistory> alarmsH = new ArrayList<ModelAlarmHistory>();

        alarmsH = dbAH.getDataAlarmsHistory();

        Config.LIST_ALARMS_HISTORY.clear();

        if (alarmsH.size() > 0) {
            for (int i = 0; i < alarmsH.size(); i++) {
                String result = alarmsH.get(i).getUserID();
                if (result.equals(Pref.getStringValue(TCPConnectionService.this, Config.PREF_CURRENT_USER_ID, ""))) {
                    ModelAlarmHistory listHistory = new ModelAlarmHistory();

                    listHistory.setId(alarmsH.get(i).getId());
                    listHistory.setCallPointID(alarmsH.get(i).getCallPointID());
                    listHistory.setEcallMsgID(alarmsH.get(i).getEcallMsgID());
                    listHistory.setUserID(alarmsH.get(i).getUserID());
                    listHistory.setDate(alarmsH.get(i).getDate());
                    listHistory.setPriorityColor(alarmsH.get(i).getPriorityColor());
                    listHistory.setTextColor(alarmsH.get(i).getTextColor());
                    listHistory.setAccepted(alarmsH.get(i).getAccepted());
                    listHistory.setActivation(alarmsH.get(i).getActivation());
                    listHistory.setUpdated(alarmsH.get(i).getUpdated());
                    listHistory.setTextOne(alarmsH.get(i).getTextOne());
                    listHistory.setTextTwo(alarmsH.get(i).getTextTwo());
                    listHistory.setTextThree(alarmsH.get(i).getTextThree());
                    listHistory.setTextFour(alarmsH.get(i).getTextFour());

                    Config.LIST_ALARMS_HISTORY.add(listHistory);
                }
            }
        }

        Collections.reverse(Config.LIST_ALARMS_HISTORY);
        if (Config.LIST_ALARMS_HISTORY.size() > 1000) {
            dbAH.deleteSingleAH(Config.LIST_ALARMS_HISTORY.get(Config.LIST_ALARMS_HISTORY.size()-1).getId());
        }
    }

    /**
     * Acts only when the device is locked: creates the screen wake lock once, releases it if still
     * held, and holds it again for 15 seconds.
     */
    private void wakeScreenAquire(){
        if (isDeviceLocked(this)) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (ScreenWakelock == null) {
                ScreenWakelock = pm.newWakeLock(268435584, "ECallMobile:WakeScreen");
                Log.d("ServiceWakelock", "ECallMobile:WakeScreen Acquired");
            } else {
                if (ScreenWakelock.isHeld()) {
                    ScreenWakelock.release();
                }
            }
            ScreenWakelock.acquire(15 * 1000L /*15 seconds*/);
        }
    }

    /**
     * The same wake lock object is reused and released first if held, so repeated calls never
     * stack holds.
     */
    private void wakeCPUAquire(){
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (CPUWakelock == null) {
            CPUWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ECallMobile:WakeCPU");
            Log.d("ServiceWakelock", "ECallMobile:WakeCPU Acquired");
        } else {
            if (CPUWakelock.isHeld()) {
                CPUWakelock.release();
            }
        }
        CPUWakelock.acquire();
    }

    private void showAlarmNotification(){
        if (Config.LIST_ALARMS_SERVICE.size() > 0) {
            try {
                // The priority colour is a decimal number whose low 24 bits are printed as hex,
                // e.g. "16711680" gives "#FF0000". A value that isn't a number throws and the
                // notification is cancelled below.
                String alarmText =  Config.LIST_ALARMS_SERVICE.get(0).getMsgLine2();
                String alarmName = Config.LIST_ALARMS_SERVICE.get(0).getMsgLine3();
                /* The following line converts the decimal into
                   hexadecimal format.*/
                String myColour = String.format("#%06X", Long.parseLong(Config.LIST_ALARMS_SERVICE.get(0).getPriorityColor()) & 0xffffffL);

                Intent launchIntent = new Intent(this, HomeAlarmsActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent resultPendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    resultPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    resultPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                int size = Config.LIST_ALARMS_SERVICE.size()+Config.LIST_ALARMS_ACTIVATE.size();

                Log.d(TAG,"Alarms: "+size+"connectTitle5 "+alarmText);
                Notification notification = new NotificationCompat.Builder(this, ALARM_NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(alarmText)
                        .setColor(Color.parseColor(myColour))
                        .setContentText(alarmName)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(resultPendingIntent)
                        .setSmallIcon(getNotificationIcon())
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setNumber(size)
                        .build();

                mNotifyManagerAlarm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel importanceChannel = new NotificationChannel(ALARM_NOTIFICATION_CHANNEL_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);

                    importanceChannel.setShowBadge(true);
                    mNotifyManagerAlarm.createNotificationChannel(importanceChannel);
                }
                mNotifyManagerAlarm.notify(NOTIFICATION_ID + Constants.NotificationID.ALARM.ordinal(), notification);

                // Badge count; for example two server alerts and one local alarm give 3.
                ShortcutBadger.applyCount(this, size);

                wakeupScreen();
            } catch (Exception ex){
                Log.e("showAlarmNotification", "exception", ex );
                if(mNotifyManagerAlarm != null){
                    mNotifyManagerAlarm.cancel(NOTIFICATION_ID + Constants.NotificationID.ALARM.ordinal());
                }
            }
        } else if (Config.LIST_ALARMS_ACTIVATE.size() > 0) {
            try {
                String alarmName = Config.LIST_ALARMS_ACTIVATE.get(0).getInputName().trim();

                Intent launchIntent = new Intent(this, HomeAlarmsActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent resultPendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    resultPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    resultPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                int size = Config.LIST_ALARMS_SERVICE.size()+Config.LIST_ALARMS_ACTIVATE.size();

                Log.d(TAG,"Alarms: "+size+"connectTitle6 "+alarmName);
                Notification notification = new NotificationCompat.Builder(this, ALARM_NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(alarmName)
                        .setContentText("")
                        .setOnlyAlertOnce(true)
                        .setContentIntent(resultPendingIntent)
                        .setSmallIcon(getNotificationIcon())
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setNumber(size)
                        .build();

                mNotifyManagerAlarm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel importanceChannel = new NotificationChannel(ALARM_NOTIFICATION_CHANNEL_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);

                    importanceChannel.setShowBadge(true);
                    mNotifyManagerAlarm.createNotificationChannel(importanceChannel);

                }

                mNotifyManagerAlarm.notify(NOTIFICATION_ID + Constants.NotificationID.ALARM.ordinal(), notification);
                ShortcutBadger.applyCount(this, size);

                wakeupScreen();
            } catch (Exception ex){
                Log.e("showAlarmNotification", "exception", ex );
                if(mNotifyManagerAlarm != null){
                    mNotifyManagerAlarm.cancel(NOTIFICATION_ID + Constants.NotificationID.ALARM.ordinal());
                }
            }
        } else {
            mNotifyManagerAlarm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if(mNotifyManagerAlarm != null) {
                mNotifyManagerAlarm.cancel(NOTIFICATION_ID + Constants.NotificationID.ALARM.ordinal());
            }
        }
    }

    /**
     * Creates a new wake lock per call that turns the screen on and is released by its 10-second
     * timeout.
     */
    private void wakeupScreen()
    {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,"id:wakeupscreen");
        wakelock.acquire(10000);
    }
    //empty string for fill alarms
    private void soundVibrateAlarm(String deviceID, String oldDeviceID, String soundID, String priorityLevel, String customAudio){
        // Plays the alert's sound and vibrates by priority when nobody has accepted it, when this
        // device was the manual escalation device and another device now holds it, or when
        // priority is 200 or more. When this device accepted it and there is no escalation device,
        // it plays the updated sound with a short vibration; otherwise it stays silent. Example:
        // priority 210 always sounds.
        int priority = Integer.parseInt(priorityLevel);
        if (deviceID.equals("") || (oldDeviceID.equals(Pref.getStringValue(TCPConnectionService.this, Config.PREF_DEVICE_ID, "")) && !deviceID.equals(Pref.getStringValue(TCPConnectionService.this, Config.PREF_DEVICE_ID, "")))|| priority >= 200) {
            if (!soundID.equals("0")) {
                soundMsg(soundID, customAudio);
            }
            if (Pref.getStringValue(TCPConnectionService.this, Config.PREF_VIBRATE, "").equals("yes")) {
                vibrateMsg(priority);
            }
        } else if (deviceID.equals(Pref.getStringValue(TCPConnectionService.this, Config.PREF_DEVICE_ID, "")) && oldDeviceID.equals("")) {

            soundMsg("200", customAudio);
            if (Pref.getStringValue(TCPConnectionService.this, Config.PREF_VIBRATE, "").equals("yes")) {
                vibrateMsg(1);
            }
        }
    }
    //empty string for all message sounds
    private void soundVibrateMsg(String deviceID, String readByDeviceIDs, String soundID, String priorityLevel, String customAudio){
        // Mirrors testPlaySound: this device's own message sounds until someone reads it, and
        // another device's message sounds only once someone has read it; vibration follows the
        // preference.
        int priority = Integer.parseInt(priorityLevel);
        if (deviceID.equals(Pref.getStringValue(TCPConnectionService.this, Config.PREF_DEVICE_ID, ""))) {
            if (readByDeviceIDs.equals("")) {
                if (!soundID.equals("0")) {
                    soundMsg(soundID, customAudio);
                }
                if (Pref.getStringValue(TCPConnectionService.this, Config.PREF_VIBRATE, "").equals("yes")) {
                    vibrateMsg(priority);
                }
            }
        } else {
            if (!readByDeviceIDs.equals("")) {
                if (!soundID.equals("0")) {
                    soundMsg(soundID, customAudio);
                }
                if (Pref.getStringValue(TCPConnectionService.this, Config.PREF_VIBRATE, "").equals("yes")) {
                    vibrateMsg(priority);
                }
            }
        }
    }

    /**
     * Returns the text after the first dot, so "a.b.mp3" gives "b.mp3"; no dot or blank input
     * gives "".
     */
    private String extractExtensionFile(String fileName) {
        String resultFileExtension = "";

        if (fileName.trim().equals("")) {
            return resultFileExtension;
        }

        int pos = fileName.indexOf(".");

        if (pos < 0) {
            return resultFileExtension;
        }

        pos++;

        return fileName.substring(pos);
    }

    /**
     * Returns the text before the first dot, e.g. "Alarm1.mp3" gives "Alarm1"; names without a dot
     * are returned unchanged.
     */
    private String extractFileName(String fileName) {
        String resultFileName = "";

        if (fileName.trim().equals("")) {
            return resultFileName;
        }

        if (fileName.contains(".")) {
            String [] soundfileparts = fileName.split("\\.");
            if (soundfileparts.length > 0) {
                fileName = soundfileparts[0];
            }
        }

        return fileName;
    }

    /**
     * Maps built-in resource names to the names that custom replacement files use; the extension
     * is dropped first, and unknown names are returned unchanged.
     */
    private String getDesktopFileName(String soundName) {
        String resultFileName = "";

        if (soundName.trim().equals("")) {
            return resultFileName;
        }

        if (soundName.contains(".")) {
            String [] soundfileparts = soundName.split("\\.");
            if (soundfileparts.length > 0) {
                soundName = soundfileparts[0];
            } else {
                soundName = "";
            }
        }

        if (soundName.equals("slnotification64")) return "Notification1";
        if (soundName.equals("slnotification264")) return "Notification2";
        if (soundName.equals("sldoorbell64")) return "DoorBell";
        if (soundName.equals("slbell64")) return "Bell1";
        if (soundName.equals("slbellx264")) return "Bell2";
        if (soundName.equals("slbellx364")) return "Bell3";
        if (soundName.equals("slbing64")) return "Bing1";
        if (soundName.equals("sldingdong64")) return "Bing2";
        if (soundName.equals("sldingdangdong64")) return "Bing3";
        if (soundName.equals("slalarm164")) return "Alarm1";
        if (soundName.equals("slalarm264")) return "Alarm2";
        if (soundName.equals("slalarm364")) return "Alarm3";
        if (soundName.equals("slsiren64")) return "Siren";
        if (soundName.equals("slupdated")) return "Updated";

        return soundName;
    }

    /**
     * First looks for the file named by the alert's custom audio, with its own extension, then for
     * an mp3 replacing the built-in sound. Example: "Door.wav" finds CustomAudio/Door.wav if
     * present; otherwise sound "slalarm164" looks for CustomAudio/Alarm1.mp3. Returns "" when
     * neither exists.
     */
    private String findPlayCustomSoundFile(String soundName, String reqSoundName) {
        try {
            String resultPathSoundName = "";

            String reqFileName = extractFileName(reqSoundName);
            String reqFileExtension = extractExtensionFile(reqSoundName);

            if (!reqFileExtension.equals("") && !reqFileName.equals("")) {
                resultPathSoundName = getCustomSoundPathName(reqFileName, reqFileExtension);
                if (!resultPathSoundName.equals("")) {
                    File tmp = new File(resultPathSoundName);
                    if (tmp.exists()) {
                        return resultPathSoundName;
                    }
                }
            }

            soundName = getDesktopFileName(soundName);
            if (!soundName.equals("")) {
                resultPathSoundName = getCustomSoundPathName(soundName, "mp3");
                if (!resultPathSoundName.equals("")) {
                    File tmp = new File(resultPathSoundName);
                    if (tmp.exists()) {
                        return resultPathSoundName;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TCPService", "TCustomSoundFile findPlayCustomSoundFile error", e);
        }
        return "";
    }

    /**
     * Returns the resource's value string, which for a raw file is its path inside the package.
     */
    private String getResourceFullPathName(int resourceID) {
        String resFullPathName = "";

        TypedValue value = new TypedValue();
        getResources().getValue(resourceID, value, true);
        resFullPathName = value.string.toString();

        return resFullPathName;
    }

    /**
     * Stays silent while charging with silent-on-charge set, or during a call. IDs 1 to 14 and 200
     * select a built-in sound. A custom file is preferred; the built-in sound plays only when no
     * custom file is found or it fails to prepare.
     */
    private void soundMsg(String soundID, String customAudioDB) {
        if (onCharge && Pref.getStringValue(TCPConnectionService.this, Config.PREF_SILENT_ON_CHARGE, "").equals("yes")) {
            return;
        }
        //Dont sound further messages if the phone is in use
        Boolean phoneInUse = isPhoneInUse();
        if(phoneInUse){
            return;
        }
        try {
            AssetFileDescriptor afd = null;
            String soundName = "";
            if(soundID.equals("1")){ afd = getResources().openRawResourceFd(R.raw.slnotification64);
                soundName = "slnotification64";
            }
            if(soundID.equals("2")){ afd = getResources().openRawResourceFd(R.raw.slnotification264);
                soundName = "slnotification264";
            }
            if(soundID.equals("3")){ afd = getResources().openRawResourceFd(R.raw.sldoorbell64);
                soundName = "sldoorbell64";
            }
            if(soundID.equals("4")){ afd = getResources().openRawResourceFd(R.raw.slbell64);
                soundName = "slbell64";
            }
            if(soundID.equals("5")){ afd = getResources().openRawResourceFd(R.raw.slbellx264);
                soundName = "slbellx264";
            }
            if(soundID.equals("6")){ afd = getResources().openRawResourceFd(R.raw.slbellx364);
                soundName = "slbellx364";
            }
            if(soundID.equals("7")){ afd = getResources().openRawResourceFd(R.raw.slbing64);
                soundName = "slbing64";
            }
            if(soundID.equals("8")){ afd = getResources().openRawResourceFd(R.raw.sldingdong64);
                soundName = "sldingdong64";
            }
            if(soundID.equals("9")){ afd = getResources().openRawResourceFd(R.raw.sldingdangdong64);
                soundName = "sldingdangdong64";
            }
            if(soundID.equals("10")){ afd = getResources().openRawResourceFd(R.raw.slalarm164);
                soundName = "slalarm164";
            }
            if(soundID.equals("11")){ afd = getResources().openRawResourceFd(R.raw.slalarm264);
                soundName = "slalarm264";
            }
            if(soundID.equals("12")){ afd = getResources().openRawResourceFd(R.raw.slalarm364);
                soundName = "slalarm364";
            }
            if(soundID.equals("13")){ afd = getResources().openRawResourceFd(R.raw.slsiren64);
                soundName = "slsiren64";
            }
            if(soundID.equals("14")){ afd = getResources().openRawResourceFd(R.raw.sldisconnected);
                soundName = "sldisconnected";
            }
            if(soundID.equals("200")) { afd = getResources().openRawResourceFd(R.raw.slupdated);
                soundName = "slupdated";
            }
            String path = findPlayCustomSoundFile(soundName, customAudioDB);
            if (path.equals("") || !playCustomSound(path)) {
                // An ID outside the list above leaves afd null, so without a custom file this
                // throws and the failure appears only in the log.
                FileDescriptor fileDescriptor = afd.getFileDescriptor();
                MediaPlayer playNotificationSound = new MediaPlayer();
                playNotificationSound.setDataSource(fileDescriptor, afd.getStartOffset(), afd.getLength());
                playNotificationSound.setLooping(false);
                playNotificationSound.prepare();
                playNotificationSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                playNotificationSound.start();
            }
            // the player keeps its own copy of the descriptor
            if (afd != null) {
                afd.close();
            }
        } catch (Exception err) {
            Log.e("TCP", "soundMsg exception", err);
        }
    }

    /**
     * Silent while charging with silent-on-charge set; during a call, only a 250 ms pulse.
     * Otherwise priority picks the pattern: up to 49 one 400 ms pulse, 50 to 99 two, 100 to 149
     * three 400 ms pulses, 150 to 199 five 200 ms pulses, and 200 to 255 a three-second pulse
     * followed by many short ones. Above 255 it does not vibrate.
     */
    private void vibrateMsg(int priority) {
        if (onCharge && Pref.getStringValue(TCPConnectionService.this, Config.PREF_SILENT_ON_CHARGE, "").equals("yes")) {
            return;
        }
        Vibrator alarmVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        Boolean phoneInUse = isPhoneInUse();
        if(phoneInUse){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                alarmVibrator.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
            }else{
                alarmVibrator.vibrate(250);
            }
            return;
        }

        if ((priority <= 49)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                alarmVibrator.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
            }else{
                alarmVibrator.vibrate(400);
            }
        }
        if ((priority > 49) && (priority <= 99)) {
            // In these patterns even positions are pauses and odd positions are vibration,
            // starting with the initial delay.
            long[] pattern = {
                    0, 	// Delay
                    400, 	// Build

                    500,	// Break
                    400,	// Build

                    500};	// Break
            // Only perform this pattern one time (-1 means "do not repeat")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                alarmVibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            }else{
                alarmVibrator.vibrate(pattern, -1);
            }
        }
        if ((priority > 99) && (priority <= 149)) {
            long[] pattern = {
                    0, 	// Delay
                    400, 	// Build

                    300	,	// Break
                    400,	// Build

                    300,	// Break
                    400,	// Build

                    300,
            };	// Break
            // Only perform this pattern one time (-1 means "do not repeat")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                alarmVibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            }else{
                alarmVibrator.vibrate(pattern, -1);
            }
        }
        if ((priority > 149) && (priority <= 199)) {
            long[] pattern = {
                    0, 	// Delay
                    200, 	// Build

                    200	,	// Break
                    200,	// Build

                    200,	// Break
                    200,	// Build

                    200,	// Break
                    200,	// Build

                    200,	// Break
                    200,	// Build

                    200
            };	// Break
            // Only perform this pattern one time (-1 means "do not repeat")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                alarmVibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            }else{
                alarmVibrator.vibrate(pattern, -1);
            }
        }
        if ((priority > 199) && (priority <= 255)) {
            long[] pattern = {
                    0, 	// Delay
                    3000, 	// Build

                    200	,	// Break
                    100,	// Build

                    200	,	// Break
                    100,	// Build

                    200	,	// Break
                    100,	// Build

                    200	,	// Break
                    100,	// Build

                    200	,	// Break
                    100,	// Build

                    200	,	// Break
                    100,	// Build

                    200,	// Break
                    100,	// Build

                    200	,	// Break
                    100,	// Build

                    200	,	// Break
                    100,	// Build

                    200	,	// Break
                    100,	// Build

                    200	,	// Break
                    100,	// Build

                    200
            };	// Break
            // Only perform this pattern one time (-1 means "do not repeat")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                alarmVibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            }else{
                alarmVibrator.vibrate(pattern, -1);
            }
        }
    }

    /**
     * Schedules a one-shot restart of this service one second after the task is removed.
     * ELAPSED_REALTIME doesn't wake a sleeping device, so the restart may wait until the device
     * wakes.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        //Restart the service once it has been killed android
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePI);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * The flags say which disconnect timers exist, so only timers that were created are cancelled;
     * any error is just logged.
     */
    private void cancelAllDisconnectTimers() {
        try {
                if (setDisconnect) {
                    timerDisconnect.cancel();
                    setDisconnect = false;
                }
                if (setCount) {
                    timerCountDis.cancel();
                    timerRunDis.cancel();
                    setCount = false;
                }
        } catch (Exception e) {
            Log.e("cAllDisconnectTimers >>","Error", e);
        }
    }

    /**
     * Returns true once the file exists and prepares; playback starts from the prepared listener,
     * and the player releases itself when done. A false result lets soundMsg fall back to the
     * built-in sound.
     */
    private boolean playCustomSound(String path) {
        try {
            File mediaFile = new File(path);
            if (!mediaFile.exists()) {
                return false;
            }

            final MediaPlayer myPlayer = new MediaPlayer();

            myPlayer.setDataSource(mediaFile.getAbsolutePath());
            myPlayer.setLooping(false);
            myPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    myPlayer.start();
                }
            });
            myPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    myPlayer.release();
                }
            });

            myPlayer.prepare();
            return true;
        } catch (Exception e) {
            Log.e("TCPService", "TCustomSoundFile playCustomSound error", e);
            return false;
        }
    }

    /**
     * Reports the custom sound files on the device as comma-separated names and sizes, each
     * Base64, under DeleteFiles and Size. Example: Alarm1.mp3 of 1024 bytes and Bell2.mp3 of 2048
     * bytes give "Alarm1.mp3,Bell2.mp3" and "1024,2048". With no folder or no files, only the
     * ObjectID is sent.
     */
    private void sendCustomSoundFiles() {
        try {
            String objectId = "FuncReqAllSoundFiles";
            objectId = Base64.encodeToString(objectId.getBytes("windows-1252"), Base64.DEFAULT);

            JSONObject obj = new JSONObject();
            obj.put("ObjectID", objectId.trim());

            String [] soundFileNameSize = getCustomSoundFiles();
            if (soundFileNameSize != null) {
                if (soundFileNameSize[0] != null) {
                    String soundFiles = Base64.encodeToString(soundFileNameSize[0].getBytes("windows-1252"), Base64.DEFAULT);
                    String soundFilesSize = Base64.encodeToString(soundFileNameSize[1].getBytes("windows-1252"), Base64.DEFAULT);
                    obj.put("DeleteFiles", soundFiles.trim());
                    obj.put("Size", soundFilesSize);
                }
            } else {
                Log.d(TAG, "TCustomSoundFile sendCustomSoundFiles no files found in the device");
            }

            sendMessage(obj.toString() + "\0");

        } catch (JSONException err) {
            Log.e(TAG, "TCustomSoundFile sendCustomSoundFiles JSONError", err);
        } catch (UnsupportedEncodingException err) {
            Log.e(TAG, "TCustomSoundFile sendCustomSoundFiles Error", err);
        }
    }

    /**
     * MobileDeviceID is sent as stored, while the device ID and PIN are Base64 like the other
     * string fields.
     */
    private void sendLoginFunc() {
        try {
            //send login function and include unique device id
            String objectId = "FuncSetUser";

            objectId = Base64.encodeToString(objectId.getBytes("windows-1252"), Base64.DEFAULT);

            String deviceid = Pref.getStringValue(TCPConnectionService.this, Config.PREF_DEVICE_ID, "");
            deviceid = Base64.encodeToString(deviceid.getBytes("windows-1252"), Base64.DEFAULT);

            String pinNo = Pref.getStringValue(TCPConnectionService.this, Config.PREF_PIN_NUMBER, "");
            pinNo = Base64.encodeToString(pinNo.getBytes("windows-1252"), Base64.DEFAULT);

            JSONObject obj = new JSONObject();
            obj.put("ObjectID", objectId.trim());
            obj.put("MobileDeviceID", Pref.getStringValue(TCPConnectionService.this, Config.PREF_CURRENT_USER_ID, ""));
            obj.put("DeviceID", deviceid.trim());
            obj.put("PINNumber", pinNo.trim());

            sendMessage(obj.toString() + "\0");
        } catch (JSONException err) {
            Log.e("sendLoginFunc >>", "JSONError", err);
        } catch (UnsupportedEncodingException err) {
            Log.e("sendLoginFunc >>", "Error", err);
        }
    }

    /**
     * DeleteFile "true" removes every file with that base name. Otherwise Data is decoded to text
     * here and Base64-decoded again in createCustomSoundFile, so it carries doubly encoded audio.
     */
    private void receivedCustomSoundFile(String workmsg) {
        try {
            JSONObject obj = new JSONObject(workmsg);
            String objectID = decode(obj.optString("ObjectID"));

            if (objectID.endsWith("TCustomSoundFile")) {
                String stringDelete = obj.optString("DeleteFile");
                String stringFileName = obj.optString("FileName");

                String soundFileDelete = decode(stringDelete);
                String soundFileName = decode(stringFileName);

                if (soundFileDelete.equals("true")) {
                    deleteCustomSoundFile(soundFileName);
                } else {
                    String audioData = decode(obj.optString("Data"));

                    createCustomSoundFile(soundFileName, audioData);
                }
            }
        } catch (JSONException e) {
            Log.e("TCPService", "TCustomSoundFile receivedCustomSoundFile: Error", e);
        } catch (Exception e){
            Log.e("TCPService", "TCustomSoundFile receivedCustomSoundFile: Exception: Error", e);
        }
    }

    /**
     * Sound files live in CustomAudio under the app's private files folder.
     */
    private String getCustomSoundFolder() {

        String customSoundFolder = "CustomAudio";

        String storageFilesFolder = getFilesDir().getPath();

        return storageFilesFolder + "/" + customSoundFolder;
    }

    /**
     * Creates the folder if needed and appends the extension only when the name has no dot. The
     * canonical path must lie inside the folder, so a name like "../x" gives "". Example: "Alarm1"
     * with "mp3" gives files/CustomAudio/Alarm1.mp3.
     */
    private String getCustomSoundPathName(String soundFileName, String extFileName) {
        String resultSoundFileName = "";
        String customAudioDirPath = getCustomSoundFolder();

        try {
            File filePath = new File(customAudioDirPath);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }

            String extFileName1 = "";

            // a name that already has an extension is used as it is
            if (!soundFileName.contains(".")) {
                extFileName1 = "." + extFileName;
            }

            String candidatePathName = customAudioDirPath + "/" + soundFileName + extFileName1;

            // the sound file has to stay inside the custom audio folder
            String basePath = filePath.getCanonicalPath();
            String candidatePath = new File(candidatePathName).getCanonicalPath();
            if (candidatePath.startsWith(basePath + File.separator)) {
                resultSoundFileName = candidatePathName;
            } else {
                Log.e("TCPService", "TCustomSoundFile getCustomSoundPathName invalid file name");
            }
            
        } catch (Exception er) {
            Log.e("TCPService", "TCustomSoundFile getCustomSoundPathName error", er);
        }
        return resultSoundFileName;
    }

    /**
     * Returns null when the folder doesn't exist; for an empty folder both entries of the array
     * stay null, which sendCustomSoundFiles checks.
     */
    private String [] getCustomSoundFiles() {
        String [] resultSoundFiles = null;

        String customAudioDirPath = getCustomSoundFolder();

        File directory = new File(customAudioDirPath);

        File[] files = directory.listFiles();

        if(files != null)
        {
            resultSoundFiles = new String [2];
            String soundFilesList = "";
            String soundFilesSize = "";

            for(int i=0;i<files.length;i++)
            {
                if (!soundFilesList.equals("")) {
                    soundFilesList = soundFilesList + "," + files[i].getName().trim();
                } else {
                    soundFilesList = files[i].getName().trim();
                }
                if (!soundFilesSize.equals("")) {
                    soundFilesSize = soundFilesSize + "," + String.valueOf(files[i].length());
                } else {
                    soundFilesSize = String.valueOf(files[i].length());
                }
            }

            if (!soundFilesList.equals("")) {
                resultSoundFiles[0] = soundFilesList;
                resultSoundFiles[1] = soundFilesSize;
            }
        }

        return resultSoundFiles;
    }

    /**
     * After 250 ms, on a timer thread, deletes every file whose base name matches, whatever its
     * extension; "Alarm1.wav" also removes Alarm1.mp3.
     */
    private void deleteCustomSoundFile(String soundFileName) {
        new java.util.Timer().schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        try {
                            String customAudioDirPath = getCustomSoundFolder();

                            File directory = new File(customAudioDirPath);

                            File[] files = directory.listFiles();

                            if(files != null) {
                                String soundFileName1 = extractFileName(soundFileName);
                                for (int i = 0; i < files.length; i++) {
                                    String soundBaseFileName = extractFileName(files[i].getName());
                                    if (soundFileName1.equals(soundBaseFileName)) {
                                        //delete file
                                        files[i].delete();
                                    }
                                }
                            }
                        } catch (Exception er) {
                            Log.e("TCPService", "TCustomSoundFile deleteCustomSoundFile error", er);
                        }
                    }
                },
                250
        );
    }

    /**
     * After 250 ms, on a timer thread, removes files with the same base name that aren't mp3. It
     * then writes the decoded audio to the name plus ".mp3", or to the name as given if it has a
     * dot, replacing any existing file. A rejected name writes nothing.
     */
    private void createCustomSoundFile(String soundFileName, String audioData) {
        new java.util.Timer().schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        try {
                            String customAudioDirPath = getCustomSoundFolder();

                            //first delete any other files that have got the same name but are not mp3.
                            File directory = new File(customAudioDirPath);

                            File[] files = directory.listFiles();

                            if(files != null) {
                                String soundFileName1 = extractFileName(soundFileName);
                                for (int i = 0; i < files.length; i++) {
                                    String soundBaseFileName = extractFileName(files[i].getName());
                                    String soundFileExt = extractExtensionFile(files[i].getName());

                                    if (soundFileName1.equals(soundBaseFileName)) {
                                        if (!soundFileExt.equals("mp3")) {
                                            //delete file
                                            files[i].delete();
                                        }
                                    }
                                }
                            }
                        } catch (Exception er) {
                            Log.e("TCPService", "TCustomSoundFile createCustomSoundFile error", er);
                        }
                        String resultPathSoundFileName = getCustomSoundPathName(soundFileName, "mp3");
                        if (!resultPathSoundFileName.equals("")) {
                            File mp3File = new File(resultPathSoundFileName);

                            try {
                                FileOutputStream fos = new FileOutputStream(mp3File);
                                fos.write(android.util.Base64.decode(audioData.getBytes(), Base64.DEFAULT));

                                fos.flush();
                                fos.close();
                            } catch (Exception ex) {
                                Log.e("TCPService", "TCustomSoundFile createCustomSoundFile error", ex);
                            }
                        }
                    }
                },
                250
        );
    }
}
