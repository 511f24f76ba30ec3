/*
 * Runs end-to-end tests of alarms and the server connection. Each test starts the app under
 * Robolectric, logs a user on through the real screens, and has another phone raise alarms, send
 * texts or change alarm states through the server. Checks cover home's lists, stored history,
 * notifications, recorded sounds and vibration, reconnecting after the server stops, managed
 * configuration, and the plaintext fallback of authentication. recordSounds fills played, so
 * sounds are compared as DataSource values. The inline comments give the priority and SoundID that
 * the server's data assigns to each input.
 */
package com.fentatra.ECallMobile;

import static com.fentatra.ECallMobile.OtherPhone.b64;
import static com.fentatra.ECallMobile.OtherPhone.dec;
import static com.fentatra.ECallMobile.OtherPhone.frame;
import static com.fentatra.ECallMobile.OtherPhone.isAlert;
import static com.fentatra.ECallMobile.OtherPhone.objectId;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fentatra.ECallMobile.databases.AlarmHistoryDataBase;
import com.fentatra.ECallMobile.models.ModelAlarmHistory;
import com.fentatra.ECallMobile.services.TCPConnectionService;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.Pref;

import ecallserver.EcallServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Alarms and the server connection, from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends AppTest {
    /** A normal permission of the manifest: the system grants it at install. */
    private static final String INSTALLED = Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE;
    /**
     * Created in start for each test; the reconnect test closes it and creates a new one once the
     * server is back.
     */
    private OtherPhone alice;

    @Before
    public void start() throws Exception {
        // Recording starts before any phone connects, so every sound the app plays ends up in
        // played.
        recordSounds();
        alice = phone("alice", "1234");
    }

    /** Two alarms and a text from alice reach home and its lists in the service's order, the
     *  history, the notification with its count, the sound by SoundID (alice's custom file where the server sent
     *  one) and the vibration by priority. */
    @Test
    public void alarmsAndTextReachHomeHistoryNotificationSoundAndVibration() throws Exception {
        HomeAlarmsActivity home = logOnBob();
        File bell = new File(home.getFilesDir(), "CustomAudio/bell.wav");
        // The custom sound file must be in the app's files before the first alarm that uses it
        // arrives.
        assertTrue(host.waitFor(bell::exists, 3000));
        Vibrator vibrator = home.getSystemService(Vibrator.class);

        // Home shows each alarm after the service has handled it (sound and vibration included).
        alice.callPoint("101", 7, true, "Battery 5%");      // Low battery: priority 40, SoundID 7, bell.wav
        // Each step waits for the row count first, so sound and vibration are checked after the
        // service has handled that alarm.
        assertTrue(host.waitFor(() -> rows(home, R.id.rvAlarmsHome).size() == 1, 5000));
        assertEquals(1, played.size());
        assertEquals(DataSource.toDataSource(bell.getAbsolutePath()), played.get(0));
        // Priority 40 gives a single 400 ms vibration.
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
        alice.callPoint("101", 8, true, "Gateway 3");       // Lost link: priority 90, SoundID 4
        assertTrue(host.waitFor(() -> rows(home, R.id.rvAlarmsHome).size() == 2, 5000));
        assertEquals(2, played.size());
        assertEquals(raw(R.raw.slbell64), played.get(1));
        // Priority 90 gives a pattern instead: no delay, then 400 ms on and 500 ms off, twice.
        assertArrayEquals(new long[] {0, 400, 500, 400, 500}, shadowOf(vibrator).getPattern());
        // A text from device 101 addressed to 102, with its fields Base64-encoded by b64; it
        // becomes the third row.
        alice.send(frame("ProcSendTextMessage", "OriginMobileDeviceID", "101", "DestMobileDeviceIDs", b64("102"),
                "MessageText", b64("Call the ward"), "Tone", 0, "DevicePhoneNumber", b64("")));   // Low: 30, SoundID 1
        assertTrue(host.waitFor(() -> rows(home, R.id.rvAlarmsHome).size() == 3, 5000));
        assertEquals(3, played.size());
        assertEquals(raw(R.raw.slnotification64), played.get(2));
        assertEquals(400, shadowOf(vibrator).getMilliseconds());

        // Home lists the alarms highest priority first here: 90, then 40, then the text's 30.
        List<String> shown = List.of("Alice Walker\nLost link\nGateway 3", "Alice Walker\nLow battery\nBattery 5%",
                "Alice Walker\nCall the ward");
        assertTrue(host.waitFor(() -> rows(home, R.id.rvAlarmsHome).equals(shown), 3000));
        // The service's own list, Config.LIST_ALARMS_SERVICE, holds the same order as home.
        for (int i = 0; i < 3; i++) assertTrue(shown.get(i).contains(Config.LIST_ALARMS_SERVICE.get(i).getMsgLine2()));
        List<String> history = rows(home, R.id.rvHistoryHome);
        assertEquals(3, history.size());
        // History is newest first, so (i + 2) % 3 maps rows 0, 1 and 2 to shown entries 2, 0 and
        // 1: the text, then lost link, then low battery.
        for (int i = 0; i < 3; i++) assertTrue(history.get(i), history.get(i).endsWith(shown.get((i + 2) % 3)));  // newest first
        List<ModelAlarmHistory> stored = AlarmHistoryDataBase.getInstance(home).getDataAlarmsHistory();
        // The last stored entry is the text, which has no call point ("-1") and carries the user
        // id 102.
        assertEquals("-1", stored.get(stored.size() - 1).getCallPointID());
        assertEquals("102", stored.get(stored.size() - 1).getUserID());

        Notification n = alarmNotification();
        assertEquals("Lost link", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Gateway 3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's number counts all three active items.
        assertEquals(3, n.number);
        // The alarm channel must allow badges, so the count can appear on the launcher icon.
        assertTrue(home.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).canShowBadge());
    }

    /** The alarms active at log-on, asked for after it, come with the first one's sound; an
     *  alarm escalated to this user sorts first; accept, escalate and reset on home reach every user logged on. */
    @Test
    public void acceptEscalateAndResetOnHomeReachEveryUser() throws Exception {
        // Both alarms are raised before bob logs on, so home receives them as the active list
        // after log-on.
        alice.callPoint("101", 2, true, "Room 12");          // Missed check-in: priority 180, SoundID 10
        alice.callPoint("101", 8, true, "Gateway 3");        // Lost link: priority 90
        // The lost-link alarm's SDMsgID is kept so the escalation below can address it.
        String lostLink = alice.await(f -> isAlert(f, "10108", "true"), 5000).optString("SDMsgID");
        HomeAlarmsActivity home = logOnBob();
        assertTrue(host.waitFor(() -> rows(home, R.id.rvAlarmsHome).size() == 2
                && rows(home, R.id.rvAlarmsHome).get(0).contains("Missed check-in"), 5000));
        // Two alarms arrive but only one sound plays: the first alarm's, the missed check-in.
        assertTrue(host.waitFor(() -> played.size() == 1, 3000));
        assertEquals(raw(R.raw.slalarm164), played.get(0));
        // Escalating lost link to bob moves it above the higher-priority missed check-in.
        alice.send(frame("TAlarmStatus", "SDMsgID", lostLink, "DeviceID", b64("alice"), "Status", b64("Escalate"),
                "EscDeviceID", b64("bob")));
        assertTrue(host.waitFor(() -> rows(home, R.id.rvAlarmsHome).get(0).contains("Lost link"), 5000));

        // The positive button accepts row 0, and the server then reports bob in
        // AcceptedByDeviceID.
        alarmDialog(home, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        received(alice, f -> isAlert(f, "10108", "true") && dec(f.optString("AcceptedByDeviceID")).equals("bob"), 5000);
        assertTrue(host.waitFor(() -> rows(home, R.id.rvAlarmsHome).get(0)
                .endsWith(home.getString(R.string.home_accepted_by, "bob")), 5000));

        // The negative button opens a user list for manual escalation of row 1, the missed
        // check-in.
        alarmDialog(home, 1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.tick();
        RecyclerView users = AppHost.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        assertTrue(host.waitFor(() -> users.getAdapter().getItemCount() == 2, 5000));
        View aliceRow = rowAt(users, 0);
        assertEquals("Alice Walker", ((TextView) aliceRow.findViewById(R.id.tvNameItemLogin)).getText().toString());
        aliceRow.findViewById(R.id.rlLoginClickLogin).performClick();
        received(alice, f -> isAlert(f, "10102", "true") && dec(f.optString("ManualEscDeviceID")).equals("alice"), 5000);

        // The neutral button resets row 0, the lost-link alarm.
        alarmDialog(home, 0).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        received(alice, f -> isAlert(f, "10108", "false"), 5000);
        assertTrue(host.waitFor(() -> rows(home, R.id.rvAlarmsHome).size() == 1
                && rows(home, R.id.rvAlarmsHome).get(0).contains("Missed check-in"), 5000));
    }

    /** When the server stops the service reconnects and, as NotifyAfterDisconnectMins is set, sounds the
     *  disconnect alarm; when the server is back the stored user is logged on again and gets alarms; when the app
     *  ends, its service stays off the server. */
    @Test
    public void serverStopSoundsDisconnectAlarmThenReconnectLogsOnAgain() throws Exception {
        HomeAlarmsActivity home = logOnBob();
        // The port is kept so that a new server can start at the same address the app retries.
        int port = server.getPort();
        server.close();
        assertTrue(host.waitFor(() -> shows(home, R.id.tvStateHome, home.getString(R.string.home_state_connecting)), 5000));
        DataSource disconnected = raw(R.raw.sldisconnected);
        // The long wait covers the delay before the disconnect alarm sounds.
        assertTrue(host.waitFor(() -> played.contains(disconnected), 40000));

        server = EcallServer.start(port, DATA);
        // The old connection belonged to the stopped server; it is replaced once bob is connected
        // again.
        alice.close();
        assertTrue(host.waitFor(() -> shows(home, R.id.tvStateHome, home.getString(R.string.home_state_connected)), 10000));
        alice = phone("alice", "1234");
        alice.callPoint("101", 8, true, "Gateway 3");
        assertTrue(host.waitFor(() -> rows(home, R.id.rvAlarmsHome).size() == 1, 5000));
        // The stored user 102, bob, is logged on again without any screen being used.
        assertEquals("102", Pref.getStringValue(home, Config.PREF_CURRENT_USER_ID, ""));

        host.close();                                          // the app ends: its service no longer reconnects
        // Four seconds for the app's connection to drop before asking the server for its user
        // list.
        Thread.sleep(4000);
        alice.send(frame("FuncReqUserList"));
        assertEquals("false", alice.await(f -> objectId(f).equals("ResReqUserList"), 5000).optString("DeviceConnectedToServer1"));
    }

    /** During a call alarm sounds are silenced (a short buzz only); after it they sound again. */
    @Test
    public void callInProgressSilencesAlarmSounds() throws Exception {
        HomeAlarmsActivity home = logOnBob();
        // The call state is set to off-hook before the alarm arrives; the short wait lets the
        // broadcast take effect.
        callState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        host.runFor(300);
        alice.callPoint("101", 8, true, "Gateway 3");
        assertTrue(host.waitFor(() -> rows(home, R.id.rvAlarmsHome).size() == 1, 5000));
        Vibrator vibrator = home.getSystemService(Vibrator.class);
        // During the call, a 250 ms buzz replaces the priority's vibration, and no sound plays.
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
        assertEquals(0, played.size());

        callState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        host.runFor(300);
        alice.callPoint("101", 3, true, "Room 4");           // No movement: SoundID 11
        assertTrue(host.waitFor(() -> rows(home, R.id.rvAlarmsHome).size() == 2, 5000));
        // After the call ends, exactly one sound plays: the one for SoundID 11.
        assertEquals(List.of(raw(R.raw.slalarm264)), played);
    }

    /** Four presses of the power key within the time raise this user's button alarm at the server. */
    @Test
    public void fourPowerKeyPressesRaiseTheButtonAlarm() throws Exception {
        HomeAlarmsActivity home = logOnBob();
        // Four screen on/off changes 200 ms apart, as pressing the power key four times produces.
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_SCREEN_ON}) {
            home.sendBroadcast(new Intent(action));
            host.runFor(200);
        }
        // The button alarm carries its input's name, "Help needed", in MsgLine2.
        JSONObject alert = received(alice, f -> isAlert(f, "10201", "true"), 5000);
        assertEquals("Help needed", dec(alert.optString("MsgLine2")));
        assertTrue(host.waitFor(() -> rows(home, R.id.rvAlarmsHome).size() == 1, 5000));
    }

    /** A wrong system key gives the "incorrect system key" state; managed
     *  configuration then sets host, port and key, and the service reconnects to that server. */
    @Test
    public void wrongKeyStateThenManagedConfigurationSetsServerAndReconnects() throws Exception {
        // Port 0 lets the system choose a free port for a second server, which the app first
        // reaches with a wrong key.
        EcallServer other = EcallServer.start(0, DATA);
        try {
            host = AppHost.withServer("127.0.0.1", other.getPort(), "wrong-key").grant(INSTALLED);
            host.launch();
            assertTrue(host.waitFor(() -> host.top() instanceof HomeAlarmsActivity && shows(host.top(), R.id.tvStateHome,
                    host.top().getString(R.string.home_state_not_authenticated)), 10000));
            Activity home = host.top();
            TCPConnectionService service = host.service(TCPConnectionService.class);
            // The foreground notification's title carries the incorrect-key text while the key is
            // wrong.
            assertTrue(host.waitFor(() -> home.getString(R.string.incorrect_system_key_text).equals(shadowOf(service)
                    .getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString()), 3000));

            Bundle config = new Bundle();
            config.putString("IPAddress", "127.0.0.1");
            config.putInt("Port", server.getPort());
            config.putString("SystemKey", KEY);
            // Sets the restrictions on the shadow, then sends the broadcast that the system sends
            // when they change.
            shadowOf(home.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(config);
            home.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            assertTrue(host.waitFor(() -> shows(home, R.id.tvStateHome, home.getString(R.string.home_state_connected)), 15000));
            // The port from the managed configuration is stored as the app's server port.
            assertEquals(String.valueOf(server.getPort()), Pref.getStringValue(home, Config.PREF_SERVER_PORT, ""));
        } finally {
            other.close();
        }
    }

    /** The authentication's fallback: a server that has no encryption answers the encrypted request with an error
     *  and no EncryptionType; the service then authenticates again in plaintext and is connected. */
    @Test
    public void serverWithoutEncryptionGetsPlaintextAuthentication() throws Exception {
        List<JSONObject> got = Collections.synchronizedList(new ArrayList<>());
        // A minimal loopback server with a backlog of 1 that answers each frame by hand.
        try (ServerSocket old = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                try (Socket s = old.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                    StringBuilder sb = new StringBuilder();
                    int c;
                    while ((c = in.read()) != -1) {
                        // Frames are JSON text ended by a zero byte; each complete frame is
                        // parsed, recorded and answered.
                        if (c != 0) { sb.append((char) c); continue; }
                        JSONObject f = new JSONObject(sb.toString().trim());
                        sb.setLength(0);
                        got.add(f);
                        // The first answer fails with "Unknown object." and carries no
                        // EncryptionType; the second succeeds, so only the plaintext retry
                        // connects.
                        JSONObject r = frame("ResSmartDeviceAuthenticate", "Result", b64(got.size() == 1 ? "FAIL" : "OK"),
                                "Error", b64(got.size() == 1 ? "Unknown object." : ""), "SessionID", b64("s1"),
                                "LanguageID", "1", "DisableUserLogin", "false");
                        out.write((r + "\0").getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception ignored) {
                    // closed
                }
            });
            // A daemon thread, so a blocked accept or read cannot keep the test JVM running.
            t.setDaemon(true);
            t.start();
            host = AppHost.withServer("127.0.0.1", old.getLocalPort(), KEY);
            host.launch();
            assertTrue(host.waitFor(() -> host.top() instanceof HomeAlarmsActivity && shows(host.top(), R.id.tvStateHome,
                    host.top().getString(R.string.home_state_connected)), 10000));
            assertEquals("TAES256PacketV1", objectId(got.get(0)));
            assertEquals("FuncSmartDeviceAuthenticate", objectId(got.get(1)));
            // The plaintext retry sends the system key itself, in a field that dec can read back.
            assertEquals(KEY, dec(got.get(1).optString("SystemKey")));
        }
    }

    // ---- helpers

    /** From the launcher to home, then log bob on (no PIN) through home's log-on button and the user list, which
     *  shows the three users. */
    private HomeAlarmsActivity logOnBob() throws Exception {
        HomeAlarmsActivity home = startHome(INSTALLED);
        // Granted before log-on, because home asks for these permissions.
        host.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);  // as home asks
        home.findViewById(R.id.btnLogOnHome).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity
                && ((RecyclerView) host.top().findViewById(R.id.rvLogin)).getAdapter().getItemCount() == 3, 5000));
        RecyclerView users = host.top().findViewById(R.id.rvLogin);
        // Bob is the second of the three listed users.
        View bob = rowAt(users, 1);
        assertEquals("Bob Carter", ((TextView) bob.findViewById(R.id.tvNameItemLogin)).getText().toString());
        bob.findViewById(R.id.rlLoginClickLogin).performClick();
        // Log-on is complete only when home is back on top, shows the user's name, and has stored
        // "no" for PREF_SOUND_ALL_ALARMS.
        assertTrue(host.waitFor(() -> host.top() == home && shows(home, R.id.tvUserHome, "Bob Carter")
                && "no".equals(Pref.getStringValue(home, Config.PREF_SOUND_ALL_ALARMS, "")), 5000));
        return home;
    }

    /** As the system does when a call starts or ends: the call state changes and it is broadcast. */
    private void callState(int state, String extra) {
        // The shadow's call state is set before the broadcast, so code that reads TelephonyManager
        // sees the same state that the intent reports.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(state);
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra));
    }

    private Notification alarmNotification() {
        for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The alarm notification is picked out by its channel id; having none fails the test.
            if ("com.fentatra.ecallmobile1".equals(n.getChannelId())) return n;
        }
        throw new AssertionError("no alarm notification");
    }

    /** Taps an alarm row on home and returns the dialog it opens. */
    private AlertDialog alarmDialog(HomeAlarmsActivity home, int position) {
        rowAt(home.findViewById(R.id.rvAlarmsHome), position).findViewById(R.id.llMainItemAlarms).performClick();
        // The tick lets the dialog show before it is fetched.
        host.tick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean shows(Activity a, int id, String text) {
        // Uses contains, so the view may hold more text than the expected state.
        return ((TextView) a.findViewById(id)).getText().toString().contains(text);
    }

    /** The text of each row of a list on screen, in order, scrolling it as the person would. */
    private List<String> rows(Activity a, int listId) {
        RecyclerView rv = a.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rowAt(rv, i);
            // A missing row means the adapter changed during scrolling; the marker value makes any
            // comparison fail, so waitFor tries again.
            if (row == null) return List.of("(the list changed)");
            out.add(AppHost.textOf(row).trim());
        }
        return out;
    }

    private View rowAt(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        // Ticking after the scroll lets the list lay out, so a holder exists for the position.
        host.tick();
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
