/*
 * Drives the lone-worker screen and its send-for-help screen through real clicks, and checks timer
 * text, toasts, which screen is on top and which alarms reach bob's phone. Each test opens the
 * screen with openLoneWorker, moves the app clock with host.pass and waits for screen changes with
 * host.waitFor. The helpers build on each other: sendForHelpIn10Seconds shortens the countdown on
 * the settings screen, then checkInMissed lets a one-minute check-in run out so that the
 * send-for-help screen is on top. Alarms are found by matching bob's received frames against a
 * call point, "10101" for input 1 and "10102" for input 2.
 */
package com.fentatra.ECallMobile;

import static com.fentatra.ECallMobile.OtherPhone.isAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.fentatra.ECallMobile.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The lone-worker screen (LoneWorkerActivity) and the send-for-help screen (LoneWorkerPanicActivity),
 * from the app's start, against the server stand-in. The timers run on the main looper's clock (TimerService's 1 s
 * Handler, the panic button's CountDownTimer): time passing is that clock moving on.
 */
@RunWith(RobolectricTestRunner.class)
public class LoneWorkerTest extends AppTest {
    /**
     * The receiving phone whose frames are searched for alarms; it is created again before every
     * test.
     */
    private OtherPhone bob;

    @Before
    public void bobsPhone() throws Exception {
        bob = phone("bob", "");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String lastToast() {
        // Reads the text of the app's custom toast layout, so it assumes some toast has already
        // been shown in this test.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToast)).getText().toString();
    }

    /** Whether the server has passed on an alarm of that input, given a real second; the app's clock stands still. */
    private boolean alertArrived(String callPointId) throws InterruptedException {
        // Runs any main-looper work that is already due, without moving the clock, so an alarm
        // about to be sent has left before the real-time wait.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        // True as soon as any frame bob has received matches isAlert for this call point with
        // "true".
        return !bob.matching(f -> isAlert(f, callPointId, "true")).isEmpty();
    }

    /** Sets the send-for-help countdown to 10 s on the lone-worker settings screen, as the person would. */
    private void sendForHelpIn10Seconds(LoneWorkerActivity screen) {
        screen.findViewById(R.id.rl_setting).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof LoneWorkerSettingsActivity, 5000));
        // Each tap lowers the timeout by 10 s, so five taps take the default 60 down to 10: 60,
        // 50, 40, 30, 20, 10.
        for (int i = 0; i < 5; i++) host.top().findViewById(R.id.ivSendHelpTimeOutMinus).performClick();
        assertEquals("10", text(host.top(), R.id.txt_send_help_timeout));
        host.top().findViewById(R.id.ivBack).performClick();
        // Waits for the very instance the caller holds, so later lookups on screen still hit the
        // live activity.
        assertTrue(host.waitFor(() -> host.top() == screen, 5000));
    }

    /** A one-minute check-in started at a location; the check-in ends a minute later and the send-for-help screen opens. */
    private LoneWorkerPanicActivity checkInMissed(LoneWorkerActivity screen) {
        ((EditText) screen.findViewById(R.id.edt_location)).setText("Plant room");
        // One tap sets a one-minute check-in; no-movement stays at zero, so only the check-in
        // runs.
        screen.findViewById(R.id.ivPlus).performClick();
        screen.findViewById(R.id.rl_start).performClick();
        // 61 s is one second past the minute, so the check-in's last tick has surely fired.
        host.pass(61);
        assertTrue(host.waitFor(() -> host.top() instanceof LoneWorkerPanicActivity, 3000));
        return (LoneWorkerPanicActivity) host.top();
    }

    @Test
    public void timesStartStopSettingsAndHoldToPanic() throws Exception {
        LoneWorkerActivity screen = openLoneWorker();
        // Both times start at zero, and the minus button is hidden while the check-in is at zero.
        assertEquals("00:00:00", text(screen, R.id.txt_motion_sensitivity));
        assertEquals(View.GONE, screen.findViewById(R.id.ivMinus).getVisibility());
        // Plus, plus, minus ends at one minute, which shows that minus steps back by the same
        // minute.
        screen.findViewById(R.id.ivPlus).performClick();
        screen.findViewById(R.id.ivPlus).performClick();
        screen.findViewById(R.id.ivMinus).performClick();
        assertEquals("00:01:00", text(screen, R.id.txt_motion_sensitivity));
        for (int i = 0; i < 6; i++) screen.findViewById(R.id.ivPlusNoMovement).performClick();   // 1, 2, 3, 4, 5, then 10
        assertEquals("00:10:00", text(screen, R.id.txt_no_movment_detect_time));
        // Minus steps back through the same uneven list, so from 10 it goes to 5 and not 9.
        screen.findViewById(R.id.ivMinusNoMovement).performClick();
        assertEquals("00:05:00", text(screen, R.id.txt_no_movment_detect_time));

        // Opening and closing the settings screen must return to the same screen with its times
        // kept.
        screen.findViewById(R.id.rl_setting).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof LoneWorkerSettingsActivity, 5000));
        host.top().findViewById(R.id.ivBack).performClick();
        assertTrue(host.waitFor(() -> host.top() == screen, 5000));

        ((EditText) screen.findViewById(R.id.edt_location)).setText("Plant room");
        // Starts a one-minute check-in and a five-minute no-movement timer together.
        screen.findViewById(R.id.rl_start).performClick();
        host.pass(3);
        String checkInLeft = text(screen, R.id.txt_motion_sensitivity);
        // Allows 57 to 59 s after 3 s, because the first 1 s tick need not line up with Start.
        assertTrue(checkInLeft, checkInLeft.matches("00:00:5[7-9]"));
        assertTrue(text(screen, R.id.txt_no_movment_detect_time).matches("00:04:5[7-9]"));
        // Stop freezes the shown time: three more seconds leave it unchanged.
        screen.findViewById(R.id.rl_stop).performClick();
        host.pass(3);
        assertEquals(checkInLeft, text(screen, R.id.txt_motion_sensitivity));

        // Holding the panic button through its 3 s countdown raises the first input's alarm at the server.
        screen.findViewById(R.id.rl_panic_button).performLongClick();
        // At 2 s into the 3 s countdown the toast still shows seconds left, ending in the time
        // unit.
        host.pass(2);
        assertTrue(lastToast().endsWith(" " + screen.getString(R.string.txt_send_for_help_time_unit)));
        host.pass(1);
        assertEquals(screen.getString(R.string.txt_send_for_help_now), lastToast());
        // Waits up to 8 s for input 1's alarm, and the message's second line decodes to Panic.
        JSONObject alert = received(bob, f -> isAlert(f, "10101", "true"), 8000);
        assertEquals("Panic", OtherPhone.dec(alert.optString("MsgLine2")));
        // The screen then learns from the server that the alarm is active: red header and a notice.
        assertTrue(host.waitFor(() -> ((ColorDrawable) screen.findViewById(R.id.ablLogin).getBackground()).getColor()
                == screen.getColor(R.color.colorRed) && lastToast().equals(screen.getString(R.string.txt_alarm_is_active)), 5000));
    }

    @Test
    public void releasingThePanicButtonBeforeItsCountdownEndsSendsNoAlarm() throws Exception {
        LoneWorkerActivity screen = openLoneWorker();
        View panic = screen.findViewById(R.id.rl_panic_button);
        panic.performLongClick();
        host.pass(1);
        panic.performClick();   // the finger lifts: a long press is followed by its click
        // Four more seconds carry the clock well past where the 3 s countdown would have ended.
        host.pass(4);
        assertFalse(lastToast().equals(screen.getString(R.string.txt_send_for_help_now)));
        assertFalse(alertArrived("10101"));
    }

    @Test
    public void startNeedsALocationAndATime() throws Exception {
        LoneWorkerActivity screen = openLoneWorker();
        screen.findViewById(R.id.ivPlus).performClick();
        // A time is set but no location, so Start puts the error on the location field.
        screen.findViewById(R.id.rl_start).performClick();
        assertEquals(screen.getString(R.string.please_enter_location), ((EditText) screen.findViewById(R.id.edt_location)).getError().toString());
        ((EditText) screen.findViewById(R.id.edt_location)).setText("Plant room");
        // Back to zero minutes: the minus button hides, and Start is refused with a toast because
        // neither time is set.
        screen.findViewById(R.id.ivMinus).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.ivMinus).getVisibility());
        screen.findViewById(R.id.rl_start).performClick();
        assertEquals(screen.getString(R.string.please_enter_checkintime_or_nomovementtime), lastToast());
        host.pass(2);
        assertEquals("00:00:00", text(screen, R.id.txt_motion_sensitivity));
        // The tile state confirms that no timer was started.
        assertFalse(Utils.getTimerTileState(screen));
    }

    @Test
    public void sendForHelpCountsDownAndIAmOkRestartsTheTimersWithoutAlarm() throws Exception {
        LoneWorkerActivity screen = openLoneWorker();
        // The observer count before any screen change, compared at the end to catch observers that
        // are left behind.
        int observers = ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount();
        sendForHelpIn10Seconds(screen);
        LoneWorkerPanicActivity panic = checkInMissed(screen);
        assertEquals("10", text(panic, R.id.tvTimeLeft));
        host.pass(3);
        String left = text(panic, R.id.tvTimeLeft);
        // Allows 7 to 9 after 3 s from 10, for the same tick alignment as on the main screen.
        assertTrue(left, left.matches("[789]"));
        // The circular progress bar counts in seconds, matching the number shown.
        assertEquals(Integer.parseInt(left), ((ProgressBar) panic.findViewById(R.id.progressBarCircle)).getProgress());
        panic.findViewById(R.id.tvOKButton).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof HomeAlarmsActivity, 3000));
        // Twenty seconds is twice the 10 s countdown, so a missed cancel would have sent input 2's
        // alarm by now.
        host.pass(20);
        assertFalse(alertArrived("10102"));

        // The check-in runs again from its full minute.
        host.top().findViewById(R.id.btnLoneWorkerHome).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof LoneWorkerActivity, 5000));
        host.pass(1);
        // The restarted check-in has run only about 21 s, so any 20 to 59 s left proves it
        // restarted from a full minute.
        assertTrue(text(host.top(), R.id.txt_motion_sensitivity).matches("00:00:[2-5]\\d"));
        // The screens closed on the way took their app-wide lifecycle observers with them.
        assertEquals(observers, ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount());
    }

    @Test
    public void sendForHelpEndRaisesTheCheckInAlarm() throws Exception {
        LoneWorkerActivity screen = openLoneWorker();
        sendForHelpIn10Seconds(screen);
        LoneWorkerPanicActivity panic = checkInMissed(screen);
        // Steps one second at a time for at most 12 s, stopping as soon as the screen shows 0.
        for (int i = 0; i < 12 && !text(panic, R.id.tvTimeLeft).equals("0"); i++) host.pass(1);
        assertEquals(panic.getString(R.string.txt_send_for_help_now), text(panic, R.id.tvSendForHelpIn));
        String unit = panic.getString(R.string.txt_send_for_help_time_unit1);
        // The unit is shown with its first letter upper case and the rest lower case.
        assertEquals(unit.substring(0, 1).toUpperCase() + unit.substring(1).toLowerCase(), text(panic, R.id.tvTimeUnit));
        // At 0 nothing has been sent yet; only the next second raises the alarm.
        assertFalse(alertArrived("10102"));
        host.pass(1);
        JSONObject alert = received(bob, f -> isAlert(f, "10102", "true"), 8000);
        assertEquals("Missed check-in", OtherPhone.dec(alert.optString("MsgLine2")));
        assertTrue(host.waitFor(() -> host.top() instanceof HomeAlarmsActivity, 3000));
    }
}
