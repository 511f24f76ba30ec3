package com.fentatra.ECallMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ecallserver.EcallServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.Predicate;

/** Job 10: the virtual call-point buttons (AlarmButtonActivity), from the app's start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmButtonsTest {
    private EcallServer server;
    private AppHost host;
    private OtherPhone bob;

    @Before
    public void startServer() throws Exception {
        server = EcallServer.start(0, new File("stubs/ecall-server/data/server.json"));
        bob = new OtherPhone(server.getPort(), "demo-system-key", "bob", "");
    }

    @After
    public void stopServer() throws Exception {
        if (host != null) host.close();
        bob.close();
        server.close();
    }

    /** From the launcher to home, then log on as alice through home's log-on, the user list and the PIN dialog. */
    static HomeAlarmsActivity startAndLogOnAlice(AppHost host) {
        return startAndLogOn(host, "Alice Walker", "1234");
    }

    /** The same for any user; pin null for a user the list shows without a PIN. Home then offers the alarm buttons. */
    static HomeAlarmsActivity startAndLogOn(AppHost host, String name, String pin) {
        host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof HomeAlarmsActivity
                && AppHost.screenText(host.top()).contains(host.top().getString(R.string.home_state_connected)), 15000));
        host.top().findViewById(R.id.btnLogOnHome).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity && row(host.top(), R.id.rvLogin, name) != null, 10000));
        row(host.top(), R.id.rvLogin, name).findViewById(R.id.rlLoginClickLogin).performClick();
        if (pin != null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.etPasswordLoginPinDialog)).setText(pin);
            dialog.findViewById(R.id.tvOkLoginPinDialog).performClick();
        }
        assertTrue(host.waitFor(() -> host.top() instanceof HomeAlarmsActivity
                && AppHost.screenText(host.top()).contains(name)
                && host.top().findViewById(R.id.btnAlarmButtonsHome).getVisibility() == View.VISIBLE, 10000));
        return (HomeAlarmsActivity) host.top();
    }

    /** Opens the alarm buttons from home and waits for the grid that the server's list fills. */
    private AlarmButtonActivity openButtons(HomeAlarmsActivity home) {
        home.findViewById(R.id.btnAlarmButtonsHome).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof AlarmButtonActivity
                && ((RecyclerView) host.top().findViewById(R.id.rvAlarmBtn)).getChildCount() > 0, 10000));
        return (AlarmButtonActivity) host.top();
    }

    /** The row of a list on screen whose text holds the given text. */
    static View row(Activity a, int listId, String text) {
        RecyclerView rv = a.findViewById(listId);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (AppHost.textOf(v).contains(text) && rv.getChildViewHolder(v).getAdapterPosition() >= 0) return v;
        }
        return null;
    }

    /** The grid's button at a position as laid out, or null while the grid is being rebuilt (a tap then does nothing). */
    private static View button(RecyclerView grid, int i) {
        RecyclerView.ViewHolder h = grid.findViewHolderForAdapterPosition(i);
        return h == null || h.getAdapterPosition() != i ? null : h.itemView;
    }

    private View buttonWhenLaidOut(RecyclerView grid, int i) {
        assertTrue(host.waitFor(() -> button(grid, i) != null, 5000));
        return button(grid, i);
    }

    private static boolean pulses(RecyclerView grid, int i) {
        return button(grid, i) != null && button(grid, i).findViewById(R.id.rlPulseItemAlarmBtn).getVisibility() == View.VISIBLE;
    }

    static boolean isAlert(JSONObject f, String callPointId, String activation) {
        return OtherPhone.objectId(f).equals("TSDAlertMessage") && f.optString("CallPointID").equals(callPointId)
                && f.optString("Activation").equals(activation);
    }

    /** Runs the app until the other phone has received a frame that matches, and returns it. */
    static JSONObject received(AppHost host, OtherPhone phone, Predicate<JSONObject> match) {
        JSONObject[] found = new JSONObject[1];
        assertTrue("no such frame; got " + phone.received, host.waitFor(() -> {
            synchronized (phone.received) {
                for (JSONObject f : phone.received) if (match.test(f)) found[0] = f;
            }
            return found[0] != null;
        }, 8000));
        return found[0];
    }

    private static int colorOf(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void buttonsShowTheServersInputsAndRaiseAndResetItsAlarms() throws Exception {
        host = AppHost.withServer("127.0.0.1", server.getPort(), "demo-system-key");
        AlarmButtonActivity screen = openButtons(startAndLogOnAlice(host));
        RecyclerView grid = screen.findViewById(R.id.rvAlarmBtn);
        assertEquals(8, grid.getAdapter().getItemCount());
        String[] names = {"Panic", "Missed check-in", "No movement", "Assistance", "Panic button", "Fall detected", "Low battery", "Lost link"};
        int[] backs = {R.drawable.alarm_btn_back1, R.drawable.alarm_btn_back3, R.drawable.alarm_btn_back3, R.drawable.alarm_btn_back5,
                R.drawable.alarm_btn_back1, R.drawable.alarm_btn_back2, R.drawable.alarm_btn_back6, R.drawable.alarm_btn_back7};
        for (int i = 0; i < 8; i++) {
            grid.scrollToPosition(i);
            host.tick();
            View item = buttonWhenLaidOut(grid, i);
            assertEquals(names[i], ((TextView) item.findViewById(R.id.tvNameItemAlarmBtn)).getText().toString());
            assertEquals(backs[i], shadowOf(item.findViewById(R.id.rlMainBackItemAlarmBtn).getBackground()).getCreatedFromResId());
            assertNotNull(((ImageView) item.findViewById(R.id.ivPriorityIconAlarmBtn)).getDrawable());
            assertEquals(View.GONE, item.findViewById(R.id.rlPulseItemAlarmBtn).getVisibility());
        }
        assertEquals(screen.getColor(R.color.colorPrimaryDark), colorOf(screen.findViewById(R.id.rlAlarmHeader)));

        // Activate "Panic" with confirmation: the server raises the alarm, the button pulses and the header turns red.
        grid.scrollToPosition(0);
        host.tick();
        buttonWhenLaidOut(grid, 0).findViewById(R.id.rlMainBackItemAlarmBtn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.activate_confirm_text, "Panic"),
                ((TextView) confirm.findViewById(R.id.tvMainDialogActivateAlarm)).getText().toString());
        confirm.findViewById(R.id.tvOKDialogActivateAlarm).performClick();
        JSONObject alert = received(host, bob, f -> isAlert(f, "10101", "true"));
        assertEquals("Panic", OtherPhone.dec(alert.optString("MsgLine2")));
        assertTrue(host.waitFor(() -> colorOf(screen.findViewById(R.id.rlAlarmHeader)) == screen.getColor(R.color.colorRed)
                && pulses(grid, 0), 5000));

        // Reset it with confirmation: the server ends the alarm.
        buttonWhenLaidOut(grid, 0).findViewById(R.id.rlMainBackItemAlarmBtn).performClick();
        confirm = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.deactivate_confirm_text, "Panic"),
                ((TextView) confirm.findViewById(R.id.tvMainDialogActivateAlarm)).getText().toString());
        confirm.findViewById(R.id.tvOKDialogActivateAlarm).performClick();
        received(host, bob, f -> isAlert(f, "10101", "false"));

        // "+" on "Missed check-in" sends the typed text with the alarm.
        buttonWhenLaidOut(grid, 1).findViewById(R.id.ivAddItemAlarmBtn).performClick();
        confirm = ShadowDialog.getLatestDialog();
        EditText extra = confirm.findViewById(R.id.etTextDialogActivateAlarm);
        assertEquals(View.VISIBLE, extra.getVisibility());
        extra.setText("Boiler room, level 2");
        confirm.findViewById(R.id.tvOKDialogActivateAlarm).performClick();
        alert = received(host, bob, f -> isAlert(f, "10102", "true"));
        assertEquals("Boiler room, level 2", OtherPhone.dec(alert.optString("MsgLine3")));
        assertTrue(host.waitFor(() -> colorOf(screen.findViewById(R.id.rlAlarmHeader)) == screen.getColor(R.color.colorRed)
                && button(grid, 0) != null && !pulses(grid, 0) && pulses(grid, 1), 5000));

        // The lone-worker entry shows for alice and opens the lone-worker screen.
        View loneWorker = screen.findViewById(R.id.llloneworkerHAA);
        assertEquals(View.VISIBLE, loneWorker.getVisibility());
        loneWorker.performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof LoneWorkerActivity, 5000));
        assertNull(host.find(AlarmButtonActivity.class));
    }

    @Test
    public void cancelledConfirmationRaisesNoAlarm() throws Exception {
        host = AppHost.withServer("127.0.0.1", server.getPort(), "demo-system-key");
        AlarmButtonActivity screen = openButtons(startAndLogOnAlice(host));
        RecyclerView grid = screen.findViewById(R.id.rvAlarmBtn);
        buttonWhenLaidOut(grid, 0).findViewById(R.id.rlMainBackItemAlarmBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancelDialogActivateAlarm).performClick();
        host.runFor(1500);
        synchronized (bob.received) {
            for (JSONObject f : bob.received) assertFalse(OtherPhone.objectId(f).equals("TSDAlertMessage"));
        }
        assertEquals(View.GONE, buttonWhenLaidOut(grid, 0).findViewById(R.id.rlPulseItemAlarmBtn).getVisibility());
    }

    @Test
    public void userWithoutLoneWorkerGetsHisOwnButtonsAndNoLoneWorkerEntry() throws Exception {
        host = AppHost.withServer("127.0.0.1", server.getPort(), "demo-system-key");
        HomeAlarmsActivity home = startAndLogOn(host, "Bob Carter", null);
        assertEquals(View.GONE, home.findViewById(R.id.btnLoneWorkerHome).getVisibility());
        AlarmButtonActivity screen = openButtons(home);
        assertEquals(View.GONE, screen.findViewById(R.id.llloneworkerHAA).getVisibility());
        String grid = AppHost.textOf(screen.findViewById(R.id.rvAlarmBtn));
        assertEquals("Help needed\nCleaner\n", grid);
    }
}
