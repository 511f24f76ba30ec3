/*
 * Exercises the lone-worker timers through their settings screen, the quick-settings tile,
 * accelerometer readings and charger broadcasts, and checks countdowns, the send-for-help
 * notification, the sound played, vibration and the alarms bob receives. The setup registers an
 * accelerometer with Robolectric's sensor manager and starts recording sounds, so that the played
 * list fills as the app plays sounds. Accelerometer readings go to every registered listener and
 * then host.tick lets the app react; host.pass moves the app clock on for the timers. alarmAtBob
 * waits for an alarm, while alarmSeen only looks at what has already arrived, which is what the
 * negative checks use.
 */
package com.fentatra.ECallMobile;

import static com.fentatra.ECallMobile.OtherPhone.isAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentatra.ECallMobile.services.TimerTileService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;


/** The lone-worker timers (TimerService inside the connection service), their settings screen
 *  and the quick-settings tile, from the app's start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoneWorkerTimersTest extends AppTest {
    /**
     * The receiving phone whose frames are searched for alice's alarms.
     */
    private OtherPhone bob;

    @Before
    public void start() throws Exception {
        bob = phone("bob", "");
        // From here on, every sound the app plays is appended to played, which lastPlayed reads.
        recordSounds();
        // The phone has an accelerometer.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The phone's accelerometer reports these readings (m/s²), as it does some times a second. */
    private void accelerometer(float[]... readings) {
        // This returns the accelerometer added in start, since the phone has no other.
        Sensor accel = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float[] r : readings) {
            // Each reading goes to all listeners in the order given, as one sensor event.
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(r).build());
        }
        // One tick after the batch lets work posted by the listeners run before the test goes on.
        host.tick();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private LoneWorkerSettingsActivity openSettings(LoneWorkerActivity lw) {
        lw.findViewById(R.id.rl_setting).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof LoneWorkerSettingsActivity, 5000));
        return (LoneWorkerSettingsActivity) host.top();
    }

    private void closeSettings(LoneWorkerSettingsActivity s, LoneWorkerActivity lw) {
        s.findViewById(R.id.ivBack).performClick();
        assertTrue(host.waitFor(() -> host.top() == lw, 5000));
    }

    /** Location, check-in and no-movement minutes through the screen's + buttons, then Start. */
    private void start(LoneWorkerActivity lw, int checkInMinutes, int noMovementMinutes) {
        ((EditText) lw.findViewById(R.id.edt_location)).setText("Yard");
        // Each tap moves one step, and no-movement steps go 1, 2, 3, 4, 5, then 10, so the counts
        // match minutes only up to 5.
        for (int i = 0; i < checkInMinutes; i++) lw.findViewById(R.id.ivPlus).performClick();
        for (int i = 0; i < noMovementMinutes; i++) lw.findViewById(R.id.ivPlusNoMovement).performClick();
        lw.findViewById(R.id.rl_start).performClick();
        // Runs the work that Start posts, so the timers are running when this returns.
        host.tick();
    }

    /**
     * A phone at rest: its magnitude is about 9.8 m/s², roughly 1 g.
     */
    private static final float[] STILL = {0.1f, 0.2f, 9.8f};
    private static final float[] STEP = {2f, 3f, 12.5f};      // about 1.3 g: walking, no shake
    private static final float[] SHAKE = {15f, 10f, 25f};     // over 2.7 g

    private void walk() {
        // Six still-then-step pairs, each pair delivered and ticked, give a stream of readings
        // like walking.
        for (int i = 0; i < 6; i++) accelerometer(STILL, STEP);
    }

    private String noMovementLeft(LoneWorkerActivity lw) {
        return text(lw, R.id.txt_no_movment_detect_time);
    }

    private DataSource lastPlayed() {
        // Null when nothing has been played since recording began or since the list was cleared.
        return played.isEmpty() ? null : played.get(played.size() - 1);
    }

    /** The send-for-help notification's text, or null when none shows. */
    private String sendForHelpNotice() {
        // Finds the notification by its title, not by its id, and returns its body text.
        for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (host.app.getString(R.string.txt_send_for_help_notification_title).equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
                return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
        }
        return null;
    }

    private String sendingForHelpIn(int seconds) {
        // Builds the expected body, for example the in-text, then 10, a space and the unit for
        // sendingForHelpIn(10).
        return host.app.getString(R.string.txt_send_for_help_in) + seconds + " " + host.app.getString(R.string.txt_send_for_help_time_unit);
    }

    private long vibratedMs() {
        // The length of the vibration last requested from the Vibrator, which the tests compare to
        // an exact figure.
        return shadowOf(host.app.getSystemService(Vibrator.class)).getMilliseconds();
    }

    /** Bob's phone got alice's alarm for this input (her MobileDeviceID 101, input n: call point 1010n). */
    private JSONObject alarmAtBob(int input) {
        // Waits up to 8 s for the alarm to arrive.
        return received(bob, f -> isAlert(f, "1010" + input, "true"), 8000);
    }

    private JSONObject alarmSeen(int input) {
        // Looks only at frames already received, so null means no such alarm has come so far.
        return bob.matching(f -> isAlert(f, "1010" + input, "true")).stream().findFirst().orElse(null);
    }

    /** The no-movement countdown, reset by a shake, runs out while the phone lies still; the send-for-help
     *  countdown follows with its notification, sound and vibration, and at its end the server raises input 3. */
    @Test
    public void noMovementResetByMotionThenSendForHelpThenTheAlarm() throws Exception {
        LoneWorkerActivity lw = openLoneWorker();
        LoneWorkerSettingsActivity s = openSettings(lw);
        for (int i = 0; i < 5; i++) s.findViewById(R.id.ivSendHelpTimeOutMinus).performClick();   // 60 s to 10 s
        // Turns the sound on; vibration is already on by default.
        s.findViewById(R.id.cbAddSound).performClick();
        closeSettings(s, lw);
        // Only the no-movement timer runs, at one minute.
        start(lw, 0, 1);
        host.pass(30);
        // After 30 s the countdown shows about 27 to 32 s left, with slack for tick alignment.
        assertTrue(noMovementLeft(lw), noMovementLeft(lw).matches("00:00:(2[7-9]|3[0-2])"));
        accelerometer(SHAKE);
        host.pass(1);
        // The shake puts it back to the full minute, shown as 1:00 or one or two seconds under it.
        assertTrue(noMovementLeft(lw), noMovementLeft(lw).matches("00:0(1:00|0:5[89])"));
        for (int i = 0; i < 80 && host.top() == lw; i++) {   // the shake, in its first average, resets it once more
            accelerometer(STILL, STILL, STILL, STILL, STILL);
            host.pass(1);
        }
        assertTrue(host.waitFor(() -> host.top() instanceof LoneWorkerPanicActivity, 3000));
        // The notification counts from the 10 s set above.
        assertEquals(sendingForHelpIn(10), sendForHelpNotice());
        // With no sound picked, the default Bing 1 plays.
        assertEquals(raw(R.raw.slbing64), lastPlayed());
        // 400 ms of vibration, since vibration is on by default.
        assertEquals(400, vibratedMs());
        assertNull(alarmSeen(3));
        // Eleven seconds is one past the 10 s countdown, so the alarm is sent.
        host.pass(11);
        JSONObject alarm = alarmAtBob(3);
        assertEquals("No movement", OtherPhone.dec(alarm.optString("MsgLine2")));
        assertEquals("Alice Walker", OtherPhone.dec(alarm.optString("MsgLine1")));
    }

    /** Picks a row of the spinner's drop-down list, as the person taps it. */
    private void pick(Spinner spinner, String text) {
        // Opens the drop-down, and the tick lets its popup appear.
        spinner.performClick();
        host.tick();
        android.widget.PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        ListView list = AppHost.findView(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // Every row whose item equals the text is clicked, through the list's own item click.
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        host.tick();
    }

    /** The settings screen sets the sensitivity, the send-for-help timeout, vibration and sound; the play
     *  icon tests the chosen sound; the next send-for-help countdown follows them. */
    @Test
    public void settingsSetTheSendForHelpAndThePlayIconTestsTheSound() throws Exception {
        LoneWorkerActivity lw = openLoneWorker();
        LoneWorkerSettingsActivity s = openSettings(lw);
        // The defaults: sensitivity 50, send-for-help 60 s, vibration on, sound off.
        assertEquals("50", text(s, R.id.txt_motion_sensitivity));
        assertEquals("60", text(s, R.id.txt_send_help_timeout));
        assertTrue(((CheckBox) s.findViewById(R.id.cbVibrateSettings)).isChecked());
        assertFalse(((CheckBox) s.findViewById(R.id.cbAddSound)).isChecked());
        Spinner sounds = s.findViewById(R.id.spinner);
        assertEquals("Bing 1", sounds.getSelectedItem());
        // Sensitivity moves by 5: 50, 55, 50, 45.
        s.findViewById(R.id.ivPlus).performClick();
        s.findViewById(R.id.ivMinus).performClick();
        s.findViewById(R.id.ivMinus).performClick();
        assertEquals("45", text(s, R.id.txt_motion_sensitivity));
        // Four minus taps and one plus give 60, 20, then 30.
        for (int i = 0; i < 4; i++) s.findViewById(R.id.ivSendHelpTimeOutMinus).performClick();
        s.findViewById(R.id.ivSendHelpTimeOutPlus).performClick();
        assertEquals("30", text(s, R.id.txt_send_help_timeout));
        // Turns vibration off and sound on.
        s.findViewById(R.id.cbVibrateSettings).performClick();
        s.findViewById(R.id.cbAddSound).performClick();
        pick(sounds, "Siren");
        assertEquals("Siren", sounds.getSelectedItem());
        // The play icon in the row shown for the chosen item plays that sound at once.
        sounds.getSelectedView().findViewById(R.id.spinneritem_iv).performClick();
        host.tick();
        assertEquals(raw(R.raw.slsiren64), lastPlayed());
        // Emptied so that the check below sees only the sound from the countdown.
        played.clear();
        closeSettings(s, lw);

        start(lw, 1, 0);
        // Passes one second at a time, up to 65 s, until the send-for-help screen takes over from
        // the one-minute check-in.
        for (int i = 0; i < 65 && host.top() == lw; i++) host.pass(1);
        assertTrue(host.top() instanceof LoneWorkerPanicActivity);
        assertEquals("30", text(host.top(), R.id.tvTimeLeft));
        assertEquals(sendingForHelpIn(30), sendForHelpNotice());
        assertEquals(raw(R.raw.slsiren64), lastPlayed());
        // No vibration, because it was switched off above.
        assertEquals(0, vibratedMs());
    }

    private static String tileState(TileService tile) {
        return (tile.getQsTile().getState() == Tile.STATE_ACTIVE ? "active " : "inactive ") + tile.getQsTile().getSubtitle();
    }

    /** The quick-settings tile, as SystemUI shows and taps it, starts the lone-worker timers with the times
     *  set on the lone-worker screen and stops them, a running send-for-help countdown too, and shows their state. */
    @Test
    public void tileStartsAndStopsTheTimersAndShowsTheirState() throws Exception {
        LoneWorkerActivity lw = openLoneWorker();
        // Only the time is set; the tile starts it later.
        lw.findViewById(R.id.ivPlus).performClick();      // check-in 1 minute, not started here
        host.back();
        assertTrue(host.top() instanceof HomeAlarmsActivity);
        // Builds the tile service and calls the lifecycle methods in the order SystemUI uses:
        // added, then listening.
        TimerTileService tile = Robolectric.buildService(TimerTileService.class).create().get();
        tile.onTileAdded();
        tile.onStartListening();
        assertEquals("inactive Off", tileState(tile));
        // The click starts the timers with the one-minute check-in that was set on the screen.
        tile.onClick();
        host.tick();
        assertEquals("active On", tileState(tile));
        // With the tile not listening, 62 s runs out the check-in and starts the default 60 s
        // send-for-help.
        tile.onStopListening();
        host.pass(62);
        assertEquals(sendingForHelpIn(60), sendForHelpNotice());
        tile.onStartListening();
        assertEquals("active On", tileState(tile));
        // The click stops the timers and also removes the running countdown's notification.
        tile.onClick();
        host.tick();
        assertEquals("inactive Off", tileState(tile));
        assertNull(sendForHelpNotice());
        // Seventy seconds is past the 60 s countdown, so an alarm would have been due had it kept
        // running.
        host.pass(70);
        assertNull(sendForHelpNotice());
        host.runFor(1000);
        assertNull(alarmSeen(2));
        // Listening again reads the stopped state afresh.
        tile.onStopListening();
        tile.onStartListening();
        assertEquals("inactive Off", tileState(tile));
    }

    /** Walking, averaged over the sensitivity's number of readings, resets the no-movement countdown; the check-in
     *  runs on, and a missed check-in raises input 2 even while the worker keeps moving. */
    @Test
    public void walkingResetsNoMovementButNotAMissedCheckIn() throws Exception {
        LoneWorkerActivity lw = openLoneWorker();
        LoneWorkerSettingsActivity s = openSettings(lw);
        // Eight taps of 5 take sensitivity from 50 to 10.
        for (int i = 0; i < 8; i++) s.findViewById(R.id.ivMinus).performClick();     // sensitivity 10
        for (int i = 0; i < 5; i++) s.findViewById(R.id.ivSendHelpTimeOutMinus).performClick();
        closeSettings(s, lw);
        // A one-minute check-in and a two-minute no-movement timer.
        start(lw, 1, 2);
        host.pass(20);
        walk();
        host.pass(1);
        // Walking resets no-movement to its full two minutes.
        assertTrue(noMovementLeft(lw), noMovementLeft(lw).matches("00:0(2:00|1:5[89])"));
        String checkIn = text(lw, R.id.txt_motion_sensitivity);
        // The check-in is not reset: about 39 s are left after 21 s.
        assertTrue(checkIn, checkIn.matches("00:00:(3[7-9]|4[01])"));
        // Keeps walking until the check-in alarm arrives, giving up after 90 rounds.
        for (int i = 0; i < 90 && alarmSeen(2) == null; i++) {
            walk();
            host.pass(1);
        }
        assertEquals("Missed check-in", OtherPhone.dec(alarmAtBob(2).optString("MsgLine2")));
        // Input 3, the no-movement alarm, never comes while the worker is walking.
        assertNull(alarmSeen(3));
    }

    /** The phone is plugged in to a charger, as the system tells the app. */
    private void putOnCharge() {
        // A sticky broadcast, so both registered receivers and later ones see that the phone is
        // charging.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    }

    /** The phone put on charge stops the timers: nothing counts down to a send-for-help. */
    @Test
    public void chargingStopsTheTimers() throws Exception {
        LoneWorkerActivity lw = openLoneWorker();
        start(lw, 1, 1);
        host.pass(5);
        putOnCharge();
        host.tick();
        // The time left at the moment of charging, which must not change over the next 70 s.
        String left = noMovementLeft(lw);
        host.pass(70);
        assertEquals(left, noMovementLeft(lw));
        assertTrue(host.top() == lw);
        assertNull(sendForHelpNotice());
    }

    /** Charging during the send-for-help countdown stops it too: its end raises no alarm. */
    @Test
    public void chargingStopsASendForHelpCountdown() throws Exception {
        LoneWorkerActivity lw = openLoneWorker();
        start(lw, 1, 0);
        host.pass(62);
        assertEquals(sendingForHelpIn(60), sendForHelpNotice());
        putOnCharge();
        host.pass(70);
        host.runFor(1000);
        assertNull(alarmSeen(2));
    }

    /** Start with one time set runs that timer alone: the one set to 0 no longer counts down. */
    @Test
    public void startingOneTimerStopsTheOther() throws Exception {
        LoneWorkerActivity lw = openLoneWorker();
        // A one-minute check-in and a five-minute no-movement timer.
        start(lw, 1, 5);
        // With the check-in back at zero, Start runs no-movement alone, and 65 s passes with no
        // missed check-in.
        lw.findViewById(R.id.ivMinus).performClick();             // check-in off: no movement alone
        lw.findViewById(R.id.rl_start).performClick();
        host.pass(65);
        assertTrue(host.top() == lw);
        // The check-in goes to five minutes and no-movement goes from 5 down to zero.
        for (int i = 0; i < 5; i++) lw.findViewById(R.id.ivPlus).performClick();              // check-in 5 min
        for (int i = 0; i < 5; i++) lw.findViewById(R.id.ivMinusNoMovement).performClick();  // no movement off
        lw.findViewById(R.id.rl_start).performClick();
        // After 65 s, the five-minute no-movement timer had about 235 s left, so 250 s would have
        // ended it had it kept running; the new 300 s check-in has not ended yet.
        host.pass(250);
        assertTrue(host.top() == lw);
        assertNull(sendForHelpNotice());
    }

    /** The sensitivity shown stays within 0..100, also when the screen is opened again at either end. */
    @Test
    public void sensitivityStaysWithinItsRange() throws Exception {
        LoneWorkerActivity lw = openLoneWorker();
        LoneWorkerSettingsActivity s = openSettings(lw);
        // Ten taps of 5 from 50 reach 100, and the plus button then hides.
        for (int i = 0; i < 10; i++) s.findViewById(R.id.ivPlus).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.ivPlus).getVisibility());
        closeSettings(s, lw);
        s = openSettings(lw);
        // Reopened at 100, one more plus still shows 100.
        s.findViewById(R.id.ivPlus).performClick();
        assertEquals("100", text(s, R.id.txt_motion_sensitivity));
        // Twenty taps reach 0, and the minus button hides.
        for (int i = 0; i < 20; i++) s.findViewById(R.id.ivMinus).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.ivMinus).getVisibility());
        closeSettings(s, lw);
        s = openSettings(lw);
        s.findViewById(R.id.ivMinus).performClick();
        assertEquals("0", text(s, R.id.txt_motion_sensitivity));
    }
}
