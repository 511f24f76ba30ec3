/*
 * Sets up each Robolectric test around an in-process EcallServer and the app's host, and gives the
 * tests shared steps that drive the app's screens as a person would. Before each test the app's
 * static state is reset and a server starts from the shared data file. After each test the host,
 * every OtherPhone made through phone(), the server and Robolectric's DataSource state are closed
 * or reset, then the statics again. host stays null until startHome runs, so logOn, enterPin,
 * received and raw need startHome (or a routine that calls it) first. Every routine waits through
 * host.waitFor with a timeout and asserts the wait succeeded, so a screen that never comes fails
 * the test instead of hanging it.
 */
package com.fentatra.ECallMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentatra.ECallMobile.databases.AlarmHistoryDataBase;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.Pref;

import ecallserver.EcallServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * What the app's tests share: the server stand-in on a free port for each test, the app's host and the other phones a
 * test opens (all closed after it), the app's static state as a fresh process has it; and the person's routines that
 * several tests begin with: from the app's start to home, logging a user on through home.
 */
public abstract class AppTest {
    /**
     * A relative path, so it resolves against the directory the tests run in. LoginTest also reads
     * its LoginMethod field and copies the file with another value.
     */
    static final File DATA = new File("stubs/ecall-server/data/server.json");
    /**
     * The key that both the app (through AppHost.withServer) and every OtherPhone give the server.
     */
    static final String KEY = "demo-system-key";
    /**
     * LoginTest replaces this when it restarts on another data file; stopServer closes whichever
     * server it holds then.
     */
    protected EcallServer server;
    protected AppHost host;
    /** What the app gave each MediaPlayer to play, in order, once recordSounds() ran. */
    protected final List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only phones made through phone() are kept here, so only those are closed after the test; an
     * OtherPhone built directly must close itself.
     */
    private final List<OtherPhone> phones = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Reset before the test as well as after it, so even the first test in this JVM starts
        // from fresh-process state.
        resetStatics();
        // Port 0 lets the server take any free port; the helpers read it back through
        // server.getPort().
        server = EcallServer.start(0, DATA);
    }

    @After
    public void stopServer() throws Exception {
        // host is still null when a test never reached startHome.
        if (host != null) host.close();
        for (OtherPhone phone : phones) phone.close();
        server.close();
        // Clears Robolectric's DataSource state, so one test's recorded sounds and transform do
        // not carry into the next.
        DataSource.reset();
        resetStatics();
    }

    /** The app's static state that outlives a test in this JVM, set as a fresh process has it. */
    protected void resetStatics() {
        // Dropping the database instance makes the next test open it anew, and emptying the three
        // alarm lists keeps one test's alarms out of the next.
        AlarmHistoryDataBase.clearInstance();
        Config.LIST_ALARMS.clear();
        Config.LIST_ALARMS_SERVICE.clear();
        Config.LIST_ALARMS_ACTIVATE.clear();
        VALRTApplication.isScanActivityRunning = false;
        VALRTApplication.isForgetMeClicked = false;
    }

    /** Another staff phone on this test's server with that user logged on; closed after the test. */
    protected OtherPhone phone(String deviceId, String pin) throws Exception {
        OtherPhone phone = new OtherPhone(server.getPort(), KEY, deviceId, pin);
        // Registered before returning, so stopServer closes the phone even if the test fails right
        // after.
        phones.add(phone);
        return phone;
    }

    /** From the launcher to home, connected and authenticated; the person granted the given permissions. */
    protected HomeAlarmsActivity startHome(String... permissions) throws Exception {
        host = AppHost.withServer("127.0.0.1", server.getPort(), KEY).grant(permissions);
        host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof HomeAlarmsActivity, 10000));
        HomeAlarmsActivity home = (HomeAlarmsActivity) host.top();
        // Being on home is not enough: the routine also waits for home's connected text, so
        // callers start from a connected home.
        assertTrue(host.waitFor(() -> AppHost.screenText(home).contains(home.getString(R.string.home_state_connected)), 10000));
        return home;
    }

    /** Logs the user on through home's log-on button, his row in the user list and, for a pin not null, the PIN
     *  dialog; then waits until home is back, shows him logged on and is ready (what the test goes on from). */
    protected HomeAlarmsActivity logOn(HomeAlarmsActivity home, String name, String pin, Predicate<HomeAlarmsActivity> ready) {
        home.findViewById(R.id.btnLogOnHome).performClick();
        // logOn works only when the button opens LoginActivity; with the typed log-on method it
        // opens LoginMethodActivity instead (see LoginTest).
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 10000));
        RecyclerView users = host.top().findViewById(R.id.rvLogin);
        // The list fills only once the users arrive, and userRow also passes over rows without an
        // adapter position, so the routine waits for the row first.
        assertTrue(host.waitFor(() -> userRow(users, name) != null, 10000));
        pickUser(users, name);
        // A null pin skips the dialog, for users logged on at once. An empty string would still be
        // typed into the dialog.
        if (pin != null) enterPin(pin);
        // All three must hold together: the same home instance back on top, its text naming the
        // user, and the caller's ready condition, such as a menu button becoming visible.
        assertTrue(host.waitFor(() -> host.top() == home
                && AppHost.screenText(home).contains(home.getString(R.string.home_logged_on_as, name)) && ready.test(home), 10000));
        return home;
    }

    /** Home shows that button (the user's menu has come). */
    protected static Predicate<HomeAlarmsActivity> offers(int homeButton) {
        // Only VISIBLE counts, so a button that is INVISIBLE or GONE is equally not offered.
        return home -> home.findViewById(homeButton).getVisibility() == View.VISIBLE;
    }

    /** From the app's start, what the Bluetooth screens and scans ask for granted, to home with alice logged on. */
    protected HomeAlarmsActivity startWithBluetooth(String... morePermissions) throws Exception {
        // A mutable copy, because List.of is unmodifiable and the caller's permissions are
        // appended to it.
        List<String> granted = new ArrayList<>(List.of(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE));
        granted.addAll(List.of(morePermissions));
        // Ready means the stored current user id has become "101", Alice's id (LoginTest asserts
        // the same); "" is the default while nothing is stored.
        return logOn(startHome(granted.toArray(new String[0])), "Alice Walker", "1234",
                home -> "101".equals(Pref.getStringValue(host.app, Config.PREF_CURRENT_USER_ID, "")));
    }

    /** Alice logs on from the app's start; her home offers the lone-worker entry, which opens the lone-worker screen. */
    protected LoneWorkerActivity openLoneWorker() throws Exception {
        // Ready means the alarm-buttons entry is showing, the sign that her menu has come. The
        // lone-worker entry is checked visible before it is tapped.
        HomeAlarmsActivity home = logOn(startHome(), "Alice Walker", "1234", offers(R.id.btnAlarmButtonsHome));
        View entry = home.findViewById(R.id.btnLoneWorkerHome);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof LoneWorkerActivity, 5000));
        return (LoneWorkerActivity) host.top();
    }

    /** Types the PIN into the log-on screen's PIN dialog and confirms it. */
    protected void enterPin(String pin) {
        // The newest dialog Robolectric has seen. It must be the PIN dialog that the user pick
        // opened, so call this right after pickUser.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        ((EditText) d.findViewById(R.id.etPasswordLoginPinDialog)).setText(pin);
        d.findViewById(R.id.tvOkLoginPinDialog).performClick();
        // The tick lets the work queued by the OK tap run before the caller's next check.
        host.tick();
    }

    /** The row of a user list on screen (log-on, messages) that shows the name, laid out for a current item; or null. */
    protected static View userRow(RecyclerView rv, String name) {
        // Only the children laid out now are searched, so a name scrolled off screen is not found.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            // A row whose data changed and has not been laid out again reports -1 (NO_POSITION),
            // and a tap on it does nothing, so such rows are passed over.
            if (((TextView) v.findViewById(R.id.tvNameItemLogin)).getText().toString().equals(name)
                    && rv.getChildViewHolder(v).getAdapterPosition() >= 0) return v;
        }
        return null;
    }

    /** The names a user list shows, one per row. */
    protected static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // No position check here, unlike userRow, so rows waiting for layout are listed too.
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvNameItemLogin)).getText().toString());
        }
        return names;
    }

    /** Taps the user's row in the log-on list. */
    protected static void pickUser(RecyclerView rv, String name) {
        View row = userRow(rv, name);
        // The message lists the names on screen, which tells a missing user apart from a filtered
        // or empty list.
        assertNotNull("no row " + name + " in " + names(rv), row);
        row.findViewById(R.id.rlLoginClickLogin).performClick();
    }

    /** Runs the app until the other phone has received a frame that matches; returns the latest such frame. */
    protected JSONObject received(OtherPhone phone, Predicate<JSONObject> match, long millis) {
        // Waiting through the host keeps the app running while the phone's frames arrive; on
        // failure the message prints every frame the phone got.
        assertTrue("no such frame; got " + phone.received, host.waitFor(() -> !phone.matching(match).isEmpty(), millis));
        List<JSONObject> found = phone.matching(match);
        // When several frames match, the last one received is returned.
        return found.get(found.size() - 1);
    }

    /** From now on each sound the app plays is kept in played (a raw resource as "fd@" and its offset in the APK). */
    protected void recordSounds() {
        // With this transform, a file-descriptor source is keyed by its offset alone, so raw(id)
        // later yields an equal DataSource for the same resource.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            // 100 ms long with no preparation delay, so each sound prepares at once and ends
            // shortly after.
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    /** How the app's MediaPlayer sees a raw resource. */
    protected DataSource raw(int id) {
        // Call this after recordSounds: the transform turns the result into the same "fd@offset"
        // key as the app's playback. The length is passed in, but the transform ignores it.
        AssetFileDescriptor afd = host.app.getResources().openRawResourceFd(id);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }
}
