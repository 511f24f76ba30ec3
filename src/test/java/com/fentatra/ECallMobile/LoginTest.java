/*
 * Exercises each log-on path from the app's start against the in-process server: picking a user
 * from LoginActivity's list with or without a PIN, typing name and PIN in LoginMethodActivity, and
 * scanning a QR code through ScannerSingleActivity. It also covers log off and the failure cases.
 * startHomeServing chooses the server's data file, and that decides which screen home's log-on
 * button opens: the shared file gives the pick-a-user list, and loginMethodOne's copy gives the
 * typed screen. Results are checked three ways: home's screen text, the stored current user id
 * (where "-1" means nobody), and onAtServer, which asks the server's user list through a separate
 * phone.
 */
package com.fentatra.ECallMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.Pref;
import com.google.zxing.client.android.Intents;

import ecallserver.EcallServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Log on by picking a user, by typed name and PIN, by QR code; log off; from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {
    /**
     * The codes the scanner hands back; the tests expect them to log on Alice and Bob.
     */
    private static final String ALICE_QR = "ECALL-USER-ALICE-7F3A";
    private static final String BOB_QR = "ECALL-USER-BOB-19C2";

    // ---- the ways to log on

    /** Filter the list, pick Alice, type her PIN; home shows her, and a reconnect logs her on again. */
    @Test
    public void pickUserWithPinLogsOnAndStaysLoggedOnAcrossReconnect() throws Exception {
        HomeAlarmsActivity home = startHomeServing(DATA);
        LoginActivity login = open(home, LoginActivity.class);
        RecyclerView rv = login.findViewById(R.id.rvLogin);
        // The shared data lists three users; the list fills once the server answers.
        assertTrue(host.waitFor(() -> names(rv).size() == 3, 5000));
        ((EditText) login.findViewById(R.id.etSearchLogin)).setText("ali");
        assertTrue(host.waitFor(() -> names(rv).equals(List.of("Alice Walker")), 2000));
        pickUser(rv, "Alice Walker");
        enterPin("1234");
        assertTrue(host.waitFor(() -> host.top() == home && shows(home, loggedOnAs(home, "Alice Walker")), 5000));

        // Dropping the server's connections makes home show connecting and then connected again.
        // onAtServer(0) checks that the server has Alice, first in its list, logged on once more.
        server.dropConnections();
        assertTrue(host.waitFor(() -> shows(home, home.getString(R.string.home_state_connecting)), 5000));
        assertTrue(host.waitFor(() -> shows(home, home.getString(R.string.home_state_connected))
                && onAtServer(0), 15000));
        assertTrue(shows(home, loggedOnAs(home, "Alice Walker")));
    }

    /** Typed name and PIN with "remember me"; the fields are kept and locked;
     *  a QR code logs another user on; log off clears them. */
    @Test
    public void typedNameAndPinLogOnRememberedThenQrCodeThenLogOff() throws Exception {
        HomeAlarmsActivity home = startHomeServing(loginMethodOne());
        LoginMethodActivity lm = open(home, LoginMethodActivity.class);
        EditText name = lm.findViewById(R.id.edt_userName);
        EditText pin = lm.findViewById(R.id.edt_pinNumber);
        name.setText("carol");
        pin.setText("5678");
        // "Remember me" is ticked before logging on, so the screen keeps and locks the fields
        // afterwards.
        lm.findViewById(R.id.saveLoginCheckBox).performClick();
        lm.findViewById(R.id.txt_login).performClick();
        assertTrue(host.waitFor(() -> host.top() == home && shows(home, loggedOnAs(home, "Carol Jones")), 5000));

        LoginMethodActivity again = open(home, LoginMethodActivity.class);
        EditText name2 = again.findViewById(R.id.edt_userName);
        assertEquals("carol", name2.getText().toString());
        assertEquals("5678", ((EditText) again.findViewById(R.id.edt_pinNumber)).getText().toString());
        assertFalse(name2.isEnabled());
        assertFalse(again.findViewById(R.id.txt_login).isEnabled());
        assertTrue(shows(again, again.getString(R.string.txt_login_method_logged_in)));

        // Scanning Bob's code from the locked screen still logs him on and returns the home then
        // on top.
        HomeAlarmsActivity home2 = scan(again, BOB_QR);
        assertTrue(host.waitFor(() -> shows(home2, loggedOnAs(home2, "Bob Carter")), 5000));

        LoginMethodActivity third = open(home2, LoginMethodActivity.class);
        third.findViewById(R.id.llLogoutLogin).performClick();
        // Yes in the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYesBasicDialog).performClick();
        EditText name3 = third.findViewById(R.id.edt_userName);
        assertTrue(host.waitFor(() -> name3.isEnabled() && shows(third, third.getString(R.string.please_log_on_text)), 5000));
        assertEquals("", name3.getText().toString());
        // "-1" is the stored id while nobody is logged on.
        assertEquals("-1", Pref.getStringValue(third, Config.PREF_CURRENT_USER_ID, ""));
        host.back();
        assertTrue(host.waitFor(() -> host.top() == home2 && shows(home2, home2.getString(R.string.home_not_logged_on)), 5000));
    }

    /** From the pick-a-user screen: logged on as Bob, scanning Alice's code logs her on and goes home. */
    @Test
    public void qrCodeLogsThatUserOnAndGoesHome() throws Exception {
        HomeAlarmsActivity home = startHomeServing(DATA);
        LoginActivity login = open(home, LoginActivity.class);
        RecyclerView rv = login.findViewById(R.id.rvLogin);
        assertTrue(host.waitFor(() -> names(rv).contains("Bob Carter"), 5000));
        pickUser(rv, "Bob Carter");  // no PIN: on at once
        assertTrue(host.waitFor(() -> host.top() == home && shows(home, loggedOnAs(home, "Bob Carter")), 5000));

        // Opened while Bob is logged on; Alice's code replaces him.
        HomeAlarmsActivity home2 = scan(open(home, LoginActivity.class), ALICE_QR);
        assertTrue(host.waitFor(() -> shows(home2, loggedOnAs(home2, "Alice Walker")), 5000));
        // "101" is the id stored for Alice.
        assertEquals("101", Pref.getStringValue(home2, Config.PREF_CURRENT_USER_ID, ""));
    }

    // ---- the rules they rest on

    /** A wrong PIN leaves the user logged off on the same screen; a user without a PIN is logged on at once; the list
     *  leaves out the user logged on; log off from the same screen, after which the list holds him again. */
    @Test
    public void wrongPinStaysLoggedOffAndLogOffListsTheUserAgain() throws Exception {
        HomeAlarmsActivity home = startHomeServing(DATA);
        LoginActivity login = open(home, LoginActivity.class);
        RecyclerView rv = login.findViewById(R.id.rvLogin);
        View progress = login.findViewById(R.id.pbLogin);
        assertTrue(host.waitFor(() -> names(rv).size() == 3, 5000));
        pickUser(rv, "Carol Jones");
        // "0000" is not Carol's PIN; the progress bar going GONE marks that the answer was
        // handled.
        enterPin("0000");
        assertTrue(host.waitFor(() -> progress.getVisibility() == View.GONE, 5000));
        assertSame(login, host.top());
        assertEquals("-1", Pref.getStringValue(login, Config.PREF_CURRENT_USER_ID, ""));
        // Index 2 is Carol, third in the server's list.
        assertFalse(onAtServer(2));

        // Kept so the next check can show that Bob's pick opens no new dialog, as he has no PIN.
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        pickUser(rv, "Bob Carter");
        assertSame(pinDialog, ShadowDialog.getLatestDialog());
        assertTrue(host.waitFor(() -> host.top() == home && shows(home, loggedOnAs(home, "Bob Carter")), 5000));

        LoginActivity again = open(home, LoginActivity.class);
        RecyclerView rv2 = again.findViewById(R.id.rvLogin);
        // The logged-on Bob is left out, which leaves Alice and Carol.
        assertTrue(host.waitFor(() -> names(rv2).equals(List.of("Alice Walker", "Carol Jones")), 5000));
        View logout = again.findViewById(R.id.llLogoutLogin);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYesBasicDialog).performClick();
        // Log off lists Bob again and hides the log-off row; onAtServer(1) then checks the server
        // has Bob logged off.
        assertTrue(host.waitFor(() -> names(rv2).contains("Bob Carter") && logout.getVisibility() != View.VISIBLE, 5000));
        assertFalse(onAtServer(1));
        host.back();
        assertTrue(host.waitFor(() -> host.top() == home && shows(home, home.getString(R.string.home_not_logged_on)), 5000));
    }

    /** Pulling the filtered list down asks the server again; the filter is cleared and the fresh list shows. */
    @Test
    public void refreshWithAFilterShowsTheFreshList() throws Exception {
        HomeAlarmsActivity home = startHomeServing(DATA);
        LoginActivity login = open(home, LoginActivity.class);
        RecyclerView rv = login.findViewById(R.id.rvLogin);
        assertTrue(host.waitFor(() -> names(rv).size() == 3, 5000));
        EditText filter = login.findViewById(R.id.etSearchLogin);
        filter.setText("car");
        // "car" matches Bob Carter and Carol Jones but not Alice.
        assertTrue(host.waitFor(() -> names(rv).equals(List.of("Bob Carter", "Carol Jones")), 2000));
        // The pull is made on the SwipeRefreshLayout itself.
        pullDown(login.findViewById(R.id.srlLogin));
        assertTrue(host.waitFor(() -> names(rv).size() == 3, 5000));
        assertEquals("", filter.getText().toString());
        // A list that has just changed and is not laid out again yet: a tap on a row finds no position and is let go.
        View row = userRow(rv, "Alice Walker");
        rv.getAdapter().notifyDataSetChanged();
        row.findViewById(R.id.rlLoginClickLogin).performClick();
        host.tick();
        assertSame(login, host.top());
        // No PIN dialog opened, though Alice has a PIN.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Typed log-on: a refused PIN is cleared and the screen stays logged off; a tap on Log on while the server is
     *  away (no user list came) leaves the app running, logged off. */
    @Test
    public void typedLogOnWithWrongPinOrWithoutServerStaysLoggedOff() throws Exception {
        HomeAlarmsActivity home = startHomeServing(loginMethodOne());
        LoginMethodActivity lm = open(home, LoginMethodActivity.class);
        EditText pin = lm.findViewById(R.id.edt_pinNumber);
        ((EditText) lm.findViewById(R.id.edt_userName)).setText("carol");
        pin.setText("0000");
        lm.findViewById(R.id.txt_login).performClick();
        // The refused PIN is cleared from its field; that is the sign the server's answer came.
        assertTrue(host.waitFor(() -> pin.getText().length() == 0, 5000));
        assertSame(lm, host.top());
        assertEquals("carol", ((EditText) lm.findViewById(R.id.edt_userName)).getText().toString());
        assertFalse(onAtServer(2));
        host.back();

        // Closing the server makes home show connecting, and the typed log-on then gets no user
        // list.
        server.close();
        assertTrue(host.waitFor(() -> shows(home, home.getString(R.string.home_state_connecting)), 5000));
        LoginMethodActivity offline = open(home, LoginMethodActivity.class);
        ((EditText) offline.findViewById(R.id.edt_userName)).setText("carol");
        ((EditText) offline.findViewById(R.id.edt_pinNumber)).setText("5678");
        offline.findViewById(R.id.txt_login).performClick();
        // 300 ms lets any crash or change of screen happen before the checks.
        host.runFor(300);
        assertSame(offline, host.top());
        assertEquals("-1", Pref.getStringValue(offline, Config.PREF_CURRENT_USER_ID, ""));
    }

    // ---- helpers

    /** From the app's start to home against a server of that data file, once home has the server's log-on method. */
    private HomeAlarmsActivity startHomeServing(File dataFile) throws Exception {
        // Compared by identity: only the DATA constant keeps the server already started.
        if (dataFile != DATA) {         // this test's server starts again on the other data file
            server.close();
            // Port 0 again; the field is replaced so that stopServer closes the new server.
            server = EcallServer.start(0, dataFile);
        }
        // CAMERA is granted for the QR scanner screen.
        startHome(Manifest.permission.CAMERA);
        String method = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getString("LoginMethod");  // the server's log-on method, stored once it answered
        // Read from whatever activity is on top; the wait ends when the stored method equals the
        // file's.
        assertTrue(host.waitFor(() -> method.equals(Pref.getStringValue(host.top(), Config.PREF_LOGIN_METHOD, "")), 5000));
        return (HomeAlarmsActivity) host.top();
    }

    /** A copy of the data file whose server asks for the typed log-on (LoginMethod "1"). */
    private static File loginMethodOne() throws Exception {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
        // The temporary file is deleted when the JVM exits.
        File f = File.createTempFile("server-loginmethod", ".json");
        f.deleteOnExit();
        // put replaces LoginMethod and returns the same object, so the whole data is written with
        // only that field changed.
        Files.write(f.toPath(), d.put("LoginMethod", "1").toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Home's log-on button, and the log-on screen it opens. */
    private <T extends Activity> T open(HomeAlarmsActivity home, Class<T> screen) {
        home.findViewById(R.id.btnLogOnHome).performClick();
        assertTrue(host.waitFor(() -> screen.isInstance(host.top()), 5000));
        return screen.cast(host.top());
    }

    /** The QR row, then the capture screen hands back what the camera read, as zxing's CaptureManager does. */
    private HomeAlarmsActivity scan(Activity loginScreen, String code) {
        loginScreen.findViewById(R.id.llQRScan).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof ScannerSingleActivity, 5000));
        Activity scanner = host.top();
        // Finishing the scanner with RESULT_OK and the code in zxing's result extras gives the
        // log-on screen's result handler a QR code that was read.
        Intent result = new Intent(Intents.Scan.ACTION);
        result.putExtra(Intents.Scan.RESULT, code);
        result.putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        scanner.setResult(Activity.RESULT_OK, result);
        scanner.finish();
        // Home on top and the log-on screen finishing together show that the scan led back home.
        assertTrue(host.waitFor(() -> host.top() instanceof HomeAlarmsActivity && loginScreen.isFinishing(), 5000));
        return (HomeAlarmsActivity) host.top();
    }

    /** A finger pulls the list down from its top; then the spinner's animation ends, as drawing the frames ends it
     *  on a phone (Robolectric steps view animations but does not call the view's onAnimationEnd). */
    private void pullDown(ViewGroup refresh) throws Exception {
        // All events share the down time t; each move comes 20 ms later and 60 px lower, so the
        // finger lifts 600 px below its start at 220 ms.
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 10; i++) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 5 + i * 60, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 605, 0));
        // 400 ms lets the refresh start and the spinner animate.
        host.runFor(400);
        // View.onAnimationEnd is protected, so it is reached by reflection.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            // The spinner is matched by its class's simple name, since SwipeRefreshLayout's
            // CircleImageView class is not public.
            if (refresh.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) end.invoke(refresh.getChildAt(i));
        }
        host.tick();
    }

    /** Whether the server has the user at this place of its list logged on, as another phone's user list shows. */
    private boolean onAtServer(int index) {
        // Built with a null device id and PIN, so it asks for the list without logging anyone on;
        // try-with-resources closes it.
        try (OtherPhone other = new OtherPhone(server.getPort(), KEY, null, null)) {
            other.send(OtherPhone.frame("FuncReqUserList"));
            // The answer has one DeviceConnectedToServer field per place in the list, for example
            // DeviceConnectedToServer2 for Carol; "true" means logged on.
            return "true".equals(other.await(f -> OtherPhone.objectId(f).equals("ResReqUserList"), 5000)
                    .optString("DeviceConnectedToServer" + index));
        } catch (Exception e) {
            // Any failure, including no answer within 5 s, fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    private static String loggedOnAs(Activity home, String name) {
        return home.getString(R.string.home_logged_on_as, name);
    }

    private static boolean shows(Activity a, String text) {
        return AppHost.screenText(a).contains(text);
    }
}
