/*
 * Drives the call-point button screen through its real UI under Robolectric. Each test logs a user
 * on from home, opens the button grid, and acts on it. Results are checked both on screen and by
 * the frames the bob phone receives from the server. The inherited helpers start home, log on and
 * wait for frames. The tests poll with host.waitFor rather than fixed sleeps, because the app
 * reaches the server through its services asynchronously.
 */
package com.fentatra.ECallMobile;

import static com.fentatra.ECallMobile.OtherPhone.isAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The virtual call-point buttons (AlarmButtonActivity), from the app's start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmButtonsTest extends AppTest {
    /**
     * Second connection, created before each test, whose received frames show what the server
     * broadcast after each action.
     */
    private OtherPhone bob;

    @Before
    public void bobsPhone() throws Exception {
        bob = phone("bob", "");
    }

    /** Opens the alarm buttons from home and waits for the grid that the server's list fills. */
    private AlarmButtonActivity openButtons(HomeAlarmsActivity home) {
        home.findViewById(R.id.btnAlarmButtonsHome).performClick();
        // Waits until the grid has at least one row from the server's list, not merely until the
        // activity is on top.
        assertTrue(host.waitFor(() -> host.top() instanceof AlarmButtonActivity
                && ((RecyclerView) host.top().findViewById(R.id.rvAlarmBtn)).getChildCount() > 0, 10000));
        return (AlarmButtonActivity) host.top();
    }

    /** The grid's button at a position as laid out, or null while the grid is being rebuilt (a tap then does nothing). */
    private static View button(RecyclerView grid, int i) {
        RecyclerView.ViewHolder h = grid.findViewHolderForAdapterPosition(i);
        // A holder found during a rebuild can report a different adapter position, and that case
        // also counts as not laid out.
        return h == null || h.getAdapterPosition() != i ? null : h.itemView;
    }

    private View buttonWhenLaidOut(RecyclerView grid, int i) {
        // Allows up to five seconds after a scroll for the row to be bound.
        assertTrue(host.waitFor(() -> button(grid, i) != null, 5000));
        return button(grid, i);
    }

    private static boolean pulses(RecyclerView grid, int i) {
        // A visible pulse layer marks the button whose alarm is active.
        return button(grid, i) != null && button(grid, i).findViewById(R.id.rlPulseItemAlarmBtn).getVisibility() == View.VISIBLE;
    }

    private static int colorOf(View v) {
        // The header background must be a plain ColorDrawable, or the cast fails.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void buttonsShowTheServersInputsAndRaiseAndResetItsAlarms() throws Exception {
        AlarmButtonActivity screen = openButtons(logOn(startHome(), "Alice Walker", "1234", offers(R.id.btnAlarmButtonsHome)));
        RecyclerView grid = screen.findViewById(R.id.rvAlarmBtn);
        // Eight inputs come from the server's data for this user.
        assertEquals(8, grid.getAdapter().getItemCount());
        String[] names = {"Panic", "Missed check-in", "No movement", "Assistance", "Panic button", "Fall detected", "Low battery", "Lost link"};
        int[] backs = {R.drawable.alarm_btn_back1, R.drawable.alarm_btn_back3, R.drawable.alarm_btn_back3, R.drawable.alarm_btn_back5,
                R.drawable.alarm_btn_back1, R.drawable.alarm_btn_back2, R.drawable.alarm_btn_back6, R.drawable.alarm_btn_back7};
        for (int i = 0; i < 8; i++) {
            // The grid binds only rows near the visible area, so each button is scrolled to and
            // the looper ticked before it is read.
            grid.scrollToPosition(i);
            host.tick();
            View item = buttonWhenLaidOut(grid, i);
            assertEquals(names[i], ((TextView) item.findViewById(R.id.tvNameItemAlarmBtn)).getText().toString());
            // Compares backgrounds by the resource id each drawable was created from, as the
            // shadow records it.
            assertEquals(backs[i], shadowOf(item.findViewById(R.id.rlMainBackItemAlarmBtn).getBackground()).getCreatedFromResId());
            assertNotNull(((ImageView) item.findViewById(R.id.ivPriorityIconAlarmBtn)).getDrawable());
            assertEquals(View.GONE, item.findViewById(R.id.rlPulseItemAlarmBtn).getVisibility());
        }
        // The header starts in the primary dark colour while no alarm is active.
        assertEquals(screen.getColor(R.color.colorPrimaryDark), colorOf(screen.findViewById(R.id.rlAlarmHeader)));

        // Activate "Panic" with confirmation: the server raises the alarm, the button pulses and the header turns red.
        grid.scrollToPosition(0);
        host.tick();
        buttonWhenLaidOut(grid, 0).findViewById(R.id.rlMainBackItemAlarmBtn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.activate_confirm_text, "Panic"),
                ((TextView) confirm.findViewById(R.id.tvMainDialogActivateAlarm)).getText().toString());
        confirm.findViewById(R.id.tvOKDialogActivateAlarm).performClick();
        // Waits up to eight seconds for the frame that isAlert matches with "10101" and "true";
        // the button name arrives encoded in MsgLine2.
        JSONObject alert = received(bob, f -> isAlert(f, "10101", "true"), 8000);
        assertEquals("Panic", OtherPhone.dec(alert.optString("MsgLine2")));
        assertTrue(host.waitFor(() -> colorOf(screen.findViewById(R.id.rlAlarmHeader)) == screen.getColor(R.color.colorRed)
                && pulses(grid, 0), 5000));

        // Reset it with confirmation: the server ends the alarm.
        buttonWhenLaidOut(grid, 0).findViewById(R.id.rlMainBackItemAlarmBtn).performClick();
        confirm = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.deactivate_confirm_text, "Panic"),
                ((TextView) confirm.findViewById(R.id.tvMainDialogActivateAlarm)).getText().toString());
        confirm.findViewById(R.id.tvOKDialogActivateAlarm).performClick();
        // Only the arrival of the matching frame is checked.
        received(bob, f -> isAlert(f, "10101", "false"), 8000);

        // "+" on "Missed check-in" sends the typed text with the alarm.
        buttonWhenLaidOut(grid, 1).findViewById(R.id.ivAddItemAlarmBtn).performClick();
        confirm = ShadowDialog.getLatestDialog();
        EditText extra = confirm.findViewById(R.id.etTextDialogActivateAlarm);
        assertEquals(View.VISIBLE, extra.getVisibility());
        extra.setText("Boiler room, level 2");
        confirm.findViewById(R.id.tvOKDialogActivateAlarm).performClick();
        alert = received(bob, f -> isAlert(f, "10102", "true"), 8000);
        assertEquals("Boiler room, level 2", OtherPhone.dec(alert.optString("MsgLine3")));
        // Row 0 must be present and not pulsing, so the check cannot pass just because the row is
        // missing. The header stays red because button 1 is now active.
        assertTrue(host.waitFor(() -> colorOf(screen.findViewById(R.id.rlAlarmHeader)) == screen.getColor(R.color.colorRed)
                && button(grid, 0) != null && !pulses(grid, 0) && pulses(grid, 1), 5000));

        // The lone-worker entry shows for alice and opens the lone-worker screen.
        View loneWorker = screen.findViewById(R.id.llloneworkerHAA);
        assertEquals(View.VISIBLE, loneWorker.getVisibility());
        loneWorker.performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof LoneWorkerActivity, 5000));
        // Opening the lone-worker screen leaves no button screen behind.
        assertNull(host.find(AlarmButtonActivity.class));
    }

    @Test
    public void cancelledConfirmationRaisesNoAlarm() throws Exception {
        AlarmButtonActivity screen = openButtons(logOn(startHome(), "Alice Walker", "1234", offers(R.id.btnAlarmButtonsHome)));
        RecyclerView grid = screen.findViewById(R.id.rvAlarmBtn);
        buttonWhenLaidOut(grid, 0).findViewById(R.id.rlMainBackItemAlarmBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancelDialogActivateAlarm).performClick();
        // Gives the app 1.5 seconds, then requires that no alert frame has reached the other
        // phone.
        host.runFor(1500);
        // Holds the list's lock while iterating, because frames may be added from another thread
        // meanwhile.
        synchronized (bob.received) {
            for (JSONObject f : bob.received) assertFalse(OtherPhone.objectId(f).equals("TSDAlertMessage"));
        }
        assertEquals(View.GONE, buttonWhenLaidOut(grid, 0).findViewById(R.id.rlPulseItemAlarmBtn).getVisibility());
    }

    @Test
    public void userWithoutLoneWorkerGetsHisOwnButtonsAndNoLoneWorkerEntry() throws Exception {
        HomeAlarmsActivity home = logOn(startHome(), "Bob Carter", null, offers(R.id.btnAlarmButtonsHome));
        assertEquals(View.GONE, home.findViewById(R.id.btnLoneWorkerHome).getVisibility());
        AlarmButtonActivity screen = openButtons(home);
        assertEquals(View.GONE, screen.findViewById(R.id.llloneworkerHAA).getVisibility());
        String grid = AppHost.textOf(screen.findViewById(R.id.rvAlarmBtn));
        // textOf joins the rows' texts with line breaks, so this user has exactly two buttons.
        assertEquals("Help needed\nCleaner\n", grid);
    }
}
