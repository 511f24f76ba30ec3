/*
 * Drives the app's message and settings screens end to end under Robolectric, against the server
 * that AppTest starts and against OtherPhone clients standing in for other staff phones. Each test
 * starts home through startConnected, may log bob on, then opens a screen from a home button with
 * open. It acts only through views, with click, type, tapRow and touch, and each of these calls
 * host.tick so the app reacts before the next check. What other phones receive is read back from
 * their frames, and what the app stored is read from Pref.
 */
package com.fentatra.ECallMobile;

import static com.fentatra.ECallMobile.OtherPhone.b64;
import static com.fentatra.ECallMobile.OtherPhone.dec;
import static com.fentatra.ECallMobile.OtherPhone.objectId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.Pref;

import com.warkiz.tickseekbar.TickSeekBar;

import ecallserver.EcallServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Sending a text message and the settings from the app's start, this phone logged on as bob through the log-on
 * screen and the other users on other phones; then the rules of both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSettingsTest extends AppTest {
    /**
     * The current test's home screen, set by startConnected; open, alarmTextSize and sp all read
     * it, so a test must start home before using them.
     */
    private HomeAlarmsActivity home;

    @Test
    public void textGoesToThePickedUsersAndATextComesHome() throws Exception {
        startLoggedOnAsBob();
        // Both phones log on before the message screen opens, so its list already holds their
        // users.
        try (OtherPhone alice = new OtherPhone(server.getPort(), KEY, "alice", "1234");
             OtherPhone carol = new OtherPhone(server.getPort(), KEY, "carol", "5678")) {
            MessageActivity msg = open(R.id.btnMessagesHome, MessageActivity.class);
            RecyclerView rv = msg.findViewById(R.id.rvMsg);
            // While bob is logged on, the list leaves him out and shows only the other two users.
            assertTrue(host.waitFor(() -> names(rv).equals(List.of("Alice Walker", "Carol Jones")), 5000));

            click(msg, R.id.llSendMsg);
            // With nobody picked, the send stops at a toast and goes no further.
            assertEquals(msg.getString(R.string.select_atleast_one_user), ShadowToast.getTextOfLatestToast());

            // The search ignores case: "CAR" still keeps Carol Jones.
            type(msg, R.id.etSearchMsg, "CAR");
            assertTrue(host.waitFor(() -> names(rv).equals(List.of("Carol Jones")), 2000));
            tapRow(rv, "Carol Jones");
            assertEquals("To: Carol Jones", text(msg, R.id.tvMainToMsg));
            // Carol's row shows a call button, and the dial leaves the app as an ACTION_CALL
            // intent, which is the last one recorded in host.outside.
            View callButton = userRow(rv, "Carol Jones").findViewById(R.id.rlCall);
            assertEquals(View.VISIBLE, callButton.getVisibility());
            callButton.performClick();
            host.tick();
            Intent call = host.outside.get(host.outside.size() - 1);
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:+441632960103", call.getDataString());

            // Clearing the search brings both users back and keeps Carol picked, so picking Alice
            // makes the header name Carol plus a count of one more.
            type(msg, R.id.etSearchMsg, "");
            assertTrue(host.waitFor(() -> names(rv).size() == 2, 2000));
            tapRow(rv, "Alice Walker");
            assertEquals(msg.getString(R.string.txt_msg_to_more_users_text, "Carol Jones", 1), text(msg, R.id.tvMainToMsg));

            // With users picked but no text, the send stops at a different toast.
            click(msg, R.id.llSendMsg);
            assertEquals(msg.getString(R.string.enter_your_message), ShadowToast.getTextOfLatestToast());
            type(msg, R.id.etTextMsg, "Fire drill at three");
            click(msg, R.id.llSendMsg);
            // A full send opens the priority dialog, and the message goes out only once a priority
            // is chosen there.
            Dialog priority = ShadowDialog.getLatestDialog();
            priority.findViewById(R.id.llHighPriorityMsgDialog).performClick();
            host.tick();
            for (OtherPhone to : new OtherPhone[] {alice, carol}) {
                // Every picked phone gets its own TSDAlertMessage with CallPointID "-1"; its text
                // lines arrive base64-encoded, so they are read through dec.
                JSONObject t = to.await(f -> objectId(f).equals("TSDAlertMessage"), 5000);
                assertEquals("-1", t.optString("CallPointID"));
                assertEquals("Fire drill at three", dec(t.optString("MsgLine2")));
                assertEquals("Bob Carter", dec(t.optString("MsgLine1")));
                assertEquals("190", t.optString("PriorityLevel"));    // the server's High text tone
            }
            assertEquals("", text(msg, R.id.etTextMsg));
            assertEquals("", text(msg, R.id.tvMainToMsg));       // nobody is picked after the send

            // Alice's text to bob must show up in home's alarm list once the message screen is
            // closed.
            sendText(alice, "101", "Meet at reception");
            host.back();
            assertTrue(host.waitFor(() -> host.top() == home
                    && AppHost.screenText(home).contains("Meet at reception"), 5000));
        }
    }

    @Test
    public void settingsShowTheServiceValuesAndChangesReachTheService() throws Exception {
        // A second server runs from a copy of the test data with the system key swapped, so only a
        // phone using "ward-key" can authenticate to it; port 0 lets it take any free port.
        File otherData = File.createTempFile("server", ".json");
        otherData.deleteOnExit();
        Files.writeString(otherData.toPath(), Files.readString(
                DATA.toPath()).replace(KEY, "ward-key"));
        EcallServer other = EcallServer.start(0, otherData);
        // Alice connects to the first server before bob logs on, and sends the text that proves
        // the first settings.
        try (OtherPhone alice = new OtherPhone(server.getPort(), KEY, "alice", "1234")) {
            startLoggedOnAsBob();
            sendText(alice, "101", "Before the change");
            assertTrue(host.waitFor(() -> AppHost.screenText(home).contains("Before the change"), 5000));
            // The first start uses scale 3 with vibration on, so the text is drawn at 18 sp and
            // the phone vibrates.
            assertEquals(sp(18), alarmTextSize(), 0.01);     // scale 3 of the first start
            assertTrue(shadowOf(vibrator()).getMilliseconds() > 0);

            SettingsActivity set = open(R.id.btnSettingsHome, SettingsActivity.class);
            // The settings fields fill in after the screen opens, so the test waits for the port
            // before reading the rest.
            assertTrue(host.waitFor(() -> text(set, R.id.etServerPortSettings).equals(String.valueOf(server.getPort())), 3000));
            assertEquals("127.0.0.1", text(set, R.id.etServerHostSettings));
            assertEquals(KEY, text(set, R.id.etSystemKeySettings));
            assertEquals("", text(set, R.id.etDeviceNameSettings));
            assertTrue(((CheckBox) set.findViewById(R.id.cbVibrateSettings)).isChecked());
            assertFalse(((CheckBox) set.findViewById(R.id.cbSilentOnChargeSettings)).isChecked());
            assertFalse(((CheckBox) set.findViewById(R.id.cbBluetoothLocation)).isChecked());
            TickSeekBar scale = set.findViewById(R.id.tsbSettings);
            // With four scale steps the bar's progress is 0, 33, 67 or 100, so scale 3 reads 67.
            assertEquals(67, scale.getProgress());

            type(set, R.id.etDeviceNameSettings, "Ward 3 phone");
            click(set, R.id.cbVibrateSettings);
            click(set, R.id.cbSilentOnChargeSettings);
            click(set, R.id.cbBluetoothLocation);
            // A tap one pixel inside the right end lands on the last tick and stores "4" at once;
            // the typed "2" then replaces it.
            touch(scale, scale.getWidth() - 1f);
            assertEquals("4", Pref.getStringValue(set, Config.PREF_SCREEN_SCALE, ""));
            type(set, R.id.etScreenScaleSettings, "2");
            // Changing host, port and key moves the app to the second server, where it
            // authenticates under the new device name; the wait allows up to 20 s.
            type(set, R.id.etServerHostSettings, "localhost");
            type(set, R.id.etServerPortSettings, String.valueOf(other.getPort()));
            type(set, R.id.etSystemKeySettings, "ward-key");
            assertTrue(host.waitFor(() -> other.authenticated.contains("Ward 3 phone"), 20000));
            assertEquals("no", Pref.getStringValue(set, Config.PREF_VIBRATE, ""));
            assertEquals("yes", Pref.getStringValue(set, Config.PREF_SILENT_ON_CHARGE, ""));
            assertEquals("yes", Pref.getStringValue(set, Config.PREF_BLUETOOTH_LOCATION, ""));

            // Resetting the vibrator shadow zeroes its recorded time, so the later check sees only
            // vibration that comes after the change.
            ShadowVibrator.reset();
            // Carol reaches the second server with its key, just as the app now does.
            try (OtherPhone carol = new OtherPhone(other.getPort(), "ward-key", "carol", "5678")) {
                sendText(carol, "103", "After the change");
                host.back();
                assertTrue(host.waitFor(() -> host.top() == home
                        && AppHost.screenText(home).contains("After the change"), 5000));
            }
            // The new scale 2 draws the text at 16 sp, and with vibrate off the new text causes no
            // vibration.
            assertEquals(sp(16), alarmTextSize(), 0.01);     // scale 2
            assertEquals(0, shadowOf(vibrator()).getMilliseconds());
            // A fresh settings screen reads the stored values back, which proves they were saved
            // and not only shown.
            SettingsActivity again = open(R.id.btnSettingsHome, SettingsActivity.class);
            assertTrue(host.waitFor(() -> text(again, R.id.etServerPortSettings).equals(String.valueOf(other.getPort())), 3000));
            assertEquals("Ward 3 phone", text(again, R.id.etDeviceNameSettings));
            assertFalse(((CheckBox) again.findViewById(R.id.cbVibrateSettings)).isChecked());
        } finally {
            // The second server is closed even when an assertion fails.
            other.close();
        }
    }

    @Test
    public void aSecondTapDropsAUserAndCancelSendsNothing() throws Exception {
        startConnected();
        try (OtherPhone alice = new OtherPhone(server.getPort(), KEY, "alice", "1234")) {
            MessageActivity msg = open(R.id.btnMessagesHome, MessageActivity.class);
            RecyclerView rv = msg.findViewById(R.id.rvMsg);
            assertTrue(host.waitFor(() -> names(rv).size() == 3, 5000));     // logged off: every user
            // A row with no number hides rlCall entirely (GONE) rather than leaving a dead button.
            assertEquals(View.GONE, userRow(rv, "Bob Carter").findViewById(R.id.rlCall).getVisibility());  // no number
            // A search that matches nobody empties the list, and clearing it brings all three
            // users back.
            type(msg, R.id.etSearchMsg, "zzz");
            assertTrue(host.waitFor(() -> names(rv).isEmpty(), 2000));
            type(msg, R.id.etSearchMsg, "");
            assertTrue(host.waitFor(() -> names(rv).size() == 3, 2000));
            tapRow(rv, "Alice Walker");
            tapRow(rv, "Carol Jones");
            // A second tap on a picked user unpicks her, which leaves Alice alone in the header.
            tapRow(rv, "Carol Jones");
            assertEquals("To: Alice Walker", text(msg, R.id.tvMainToMsg));
            type(msg, R.id.etTextMsg, "Lunch");
            click(msg, R.id.llSendMsg);
            // Cancel closes the dialog and sends nothing; the next send opens the dialog again.
            ShadowDialog.getLatestDialog().findViewById(R.id.llCancelPriorityMsgDialog).performClick();
            click(msg, R.id.llSendMsg);
            ShadowDialog.getLatestDialog().findViewById(R.id.llLowPriorityMsgDialog).performClick();
            host.tick();
            // await returns the first matching frame, so had the cancelled send gone out, that
            // frame would be found here instead of the Low one.
            JSONObject t = alice.await(f -> objectId(f).equals("TSDAlertMessage"), 5000);
            assertEquals("30", t.optString("PriorityLevel"));          // the Low text, not a cancelled one
            // Only alice is a recipient, so Carol's unpicking held through the send.
            assertEquals("alice", dec(t.optString("SubscribedDeviceIDs")));
        }
    }

    @Test
    public void screenScaleStepsAndAnEmptyPort() throws Exception {
        startConnected();
        SettingsActivity set = open(R.id.btnSettingsHome, SettingsActivity.class);
        assertTrue(host.waitFor(() -> text(set, R.id.etServerPortSettings).equals(String.valueOf(server.getPort())), 3000));
        TickSeekBar scale = set.findViewById(R.id.tsbSettings);
        // A tap at the left end stores scale "1". At 40% of the width the nearest of the four
        // ticks (0, 1/3, 2/3, 1) is the second one, so the stored value is "2".
        touch(scale, 0);
        assertEquals("1", Pref.getStringValue(set, Config.PREF_SCREEN_SCALE, ""));
        touch(scale, scale.getWidth() * 0.4f);
        assertEquals("2", Pref.getStringValue(set, Config.PREF_SCREEN_SCALE, ""));
        // A typed 4.5 puts the bar at its top, 100, on the next opening; the text "big" then
        // leaves it at 33, not at 100.
        type(set, R.id.etScreenScaleSettings, "4.5");
        host.back();
        SettingsActivity again = open(R.id.btnSettingsHome, SettingsActivity.class);
        assertEquals(100, ((TickSeekBar) again.findViewById(R.id.tsbSettings)).getProgress());
        type(again, R.id.etScreenScaleSettings, "big");
        host.back();
        SettingsActivity third = open(R.id.btnSettingsHome, SettingsActivity.class);
        assertEquals(33, ((TickSeekBar) third.findViewById(R.id.tsbSettings)).getProgress());

        // The port must be filled in first, so that clearing it is a change the screen reacts to.
        assertTrue(host.waitFor(() -> text(third, R.id.etServerPortSettings).length() > 0, 3000));
        type(third, R.id.etServerPortSettings, "");
        // An empty port brings up an error dialog and is stored as empty; the default "x" tells an
        // empty value apart from a missing one.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessageBasicOKDialog)).getText()
                .toString().contains("is not a valid TCP Port Value"));
        assertEquals("", Pref.getStringValue(third, Config.PREF_SERVER_PORT, "x"));
    }

    @Test
    public void openingSettingsLeavesTheConnectionAlone() throws Exception {
        startConnected();
        SettingsActivity set = open(R.id.btnSettingsHome, SettingsActivity.class);
        assertTrue(host.waitFor(() -> text(set, R.id.etServerPortSettings).equals(String.valueOf(server.getPort())), 3000));
        host.runFor(9000);      // the echo's debounce, the read time-out and the reconnect's 3 s
        // Only the app's first authentication is counted, so opening settings neither reconnects
        // nor authenticates again.
        assertEquals(1, server.authenticated.size());
    }

    // ---- the person's part ----

    private void startConnected() throws Exception {
        // Starts home with CALL_PHONE granted, which the ACTION_CALL dial in the first test needs.
        home = startHome(Manifest.permission.CALL_PHONE);
    }

    private void startLoggedOnAsBob() throws Exception {
        startConnected();
        // Logs bob on through the log-on screen, so the message list excludes him and texts
        // addressed to 102 reach him.
        logOn(home, "Bob Carter", null, h -> true);
    }

    private <T extends Activity> T open(int homeButton, Class<T> cls) {
        // Taps the home button, then waits up to 3 s for an activity of the given class to be on
        // top, and fails the test otherwise.
        home.findViewById(homeButton).performClick();
        assertTrue(host.waitFor(() -> host.top() != null && cls.isInstance(host.top()), 3000));
        return host.find(cls);
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        host.tick();
    }

    private void type(Activity a, int id, String text) {
        EditText et = a.findViewById(id);
        // Focus comes before the text, as it would when typing, and the tick lets the app react to
        // the new text.
        et.requestFocus();
        et.setText(text);
        host.tick();
    }

    /** Another phone's user sends this phone's user (bob) a text. */
    private static void sendText(OtherPhone from, String fromId, String text) throws Exception {
        // The destination is always 102, bob's id. The text and phone number are base64 in
        // windows-1252, while the origin id and tone go as plain values.
        from.send(OtherPhone.frame("ProcSendTextMessage", "DestMobileDeviceIDs", b64("102"),
                "OriginMobileDeviceID", fromId, "MessageText", b64(text), "Tone", 0,
                "DevicePhoneNumber", b64("")));
    }

    private float alarmTextSize() {
        // Reads the text size of the first alarm row on home; at least one alarm must be shown, or
        // getChildAt(0) is null.
        RecyclerView rv = home.findViewById(R.id.rvAlarmsHome);
        return ((TextView) rv.getChildAt(0).findViewById(R.id.tvMsgLine2ItemAlarms)).getTextSize();
    }

    private float sp(float v) {
        // Converts sp to pixels with home's display metrics, because getTextSize returns pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, home.getResources().getDisplayMetrics());
    }

    private Vibrator vibrator() {
        return (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** A finger's tap at x, y of a view: down and up. */
    private void tap(View v, float x, float y) {
        // Both events share one down time and the up comes 50 ms after the down; both are recycled
        // after dispatch because obtain takes them from a shared pool.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        host.tick();
    }

    private void touch(TickSeekBar bar, float x) {
        // Taps the bar at its vertical middle, so only x decides which tick is hit.
        tap(bar, x, bar.getHeight() / 2f);
    }

    private static String text(Activity a, int id) {
        TextView tv = a.findViewById(id);
        // A view that is not VISIBLE reads as "", so a hidden header counts as nobody picked.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    /** A tap on a row's middle, through the list; a moment after the last, so not a double tap. */
    private void tapRow(RecyclerView rv, String name) {
        host.runFor(350);
        View r = userRow(rv, name);
        assertNotNull(name, r);
        // The tap goes to the list, not to the row, at the row's centre in list coordinates, so
        // the list's own touch handling picks the row.
        tap(rv, r.getLeft() + r.getWidth() / 2f, r.getTop() + r.getHeight() / 2f);
    }
}
