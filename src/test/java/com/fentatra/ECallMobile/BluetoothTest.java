package com.fentatra.ECallMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentatra.ECallMobile.databases.AlarmHistoryDataBase;
import com.fentatra.ECallMobile.databases.DatabaseHelper;
import com.fentatra.ECallMobile.services.BLEConnectionService;
import com.fentatra.ECallMobile.services.TCPConnectionService;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.Pref;

import ecallserver.EcallServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;

/**
 * The BLE panic button's classes (issue 4) with Robolectric's Bluetooth shadows as the device (PanicButton):
 * pairing from a scan result, and the device's panic press and low battery becoming alarms at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    static final String ADDRESS = "00:11:22:AA:BB:CC";
    private EcallServer server;
    private AppHost host;
    private OtherPhone bob;

    @Before
    public void start() throws Exception {
        resetStatics();
        server = EcallServer.start(0, new File("stubs/ecall-server/data/server.json"));
        bob = new OtherPhone(server.getPort(), "demo-system-key", "bob", "");
    }

    @After
    public void stop() throws Exception {
        if (host != null) host.close();
        bob.close();
        server.close();
        resetStatics();
    }

    /** The app's static state that outlives a test in this JVM. */
    static void resetStatics() {
        AlarmHistoryDataBase.clearInstance();
        Config.LIST_ALARMS.clear();
        Config.LIST_ALARMS_SERVICE.clear();
        Config.LIST_ALARMS_ACTIVATE.clear();
        VALRTApplication.isScanActivityRunning = false;
        VALRTApplication.isForgetMeClicked = false;
    }

    /** From the app's start to home, logged on as alice (PIN 1234) through home's log-on screen. */
    static AppHost startLoggedOn(EcallServer server, String... morePermissions) throws Exception {
        AppHost host = AppHost.withServer("127.0.0.1", server.getPort(), "demo-system-key").grant(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE)
                .grant(morePermissions);
        host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof HomeAlarmsActivity
                && AppHost.screenText(host.top()).contains(host.top().getString(R.string.home_state_connected)), 10000));
        host.top().findViewById(R.id.btnLogOnHome).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 3000));
        RecyclerView users = host.top().findViewById(R.id.rvLogin);
        assertTrue(host.waitFor(() -> row(users, "Alice Walker") != null, 5000));
        row(users, "Alice Walker").findViewById(R.id.rlLoginClickLogin).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.etPasswordLoginPinDialog)).setText("1234");
        pin.findViewById(R.id.tvOkLoginPinDialog).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof HomeAlarmsActivity
                && "101".equals(Pref.getStringValue(host.app, Config.PREF_CURRENT_USER_ID, "")), 5000));
        return host;
    }

    /** The row of a list that shows the text, laid out as on the screen. */
    static View row(RecyclerView rv, String text) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (AppHost.textOf(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        }
        return null;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The device screen, started by intent: its entry stays hidden. */
    static HomeBluetoothActivity openDeviceScreen(AppHost host) {
        Activity top = host.top();
        top.startActivity(new Intent(top, HomeBluetoothActivity.class));
        host.tick();
        return host.find(HomeBluetoothActivity.class);
    }

    /** The device screen switched off and on: with nothing paired, the way the app starts BLEConnectionService. */
    static HomeBluetoothActivity switchOn(AppHost host) {
        HomeBluetoothActivity hba = openDeviceScreen(host);
        click(hba, R.id.rl_home_app_on_off_toggle);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_yes_button).performClick();
        host.tick();
        click(hba, R.id.rl_home_app_on_off_toggle);
        assertTrue(host.waitFor(() -> host.service(BLEConnectionService.class) != null, 3000));
        return hba;
    }

    /** From the device screen: manage devices, the button advertises, tap it in the list, it comes in range. */
    static BluetoothActivity pair(AppHost host, PanicButton button) {
        click(host.find(HomeBluetoothActivity.class), R.id.home_mydevice_layout);
        assertTrue(host.waitFor(() -> host.top() instanceof BluetoothActivity, 3000));
        BluetoothActivity ba = (BluetoothActivity) host.top();
        assertTrue("the screen's scan runs", button.advertise());
        host.tick();
        ListView scanned = ba.findViewById(R.id.managedevices_scanning_device_listview);
        shadowOf(scanned).populateItems();
        assertEquals(1, scanned.getChildCount());
        assertTrue(AppHost.textOf(scanned.getChildAt(0)).contains(button.name));
        scanned.performItemClick(scanned.getChildAt(0), 0, 0);
        host.tick();
        assertTrue(button.advertise());
        host.tick();
        assertNotNull("the app opened a GATT client to the device", button.gatt);
        button.connect();
        host.tick();
        return ba;
    }

    static JSONObject alert(OtherPhone phone, String callPointId, String activation) throws Exception {
        return phone.await(f -> OtherPhone.objectId(f).equals("TSDAlertMessage")
                && f.optString("CallPointID").equals(callPointId) && f.optString("Activation").equals(activation), 8000);
    }

    private static Notification foregroundNotification(AppHost host) {
        return shadowOf(host.service(TCPConnectionService.class)).getLastForegroundNotification();
    }

    @Test
    public void scanResultPairsConnectsAndRaisesNothing() throws Exception {
        host = startLoggedOn(server);
        PanicButton button = new PanicButton(host.app, ADDRESS, "V.ALRT 0042", 80);
        switchOn(host);
        BluetoothActivity ba = pair(host, button);
        HashMap<String, String> stored = DatabaseHelper.getInstance(host.app).getPairedDeviceList().get(0);
        assertEquals(ADDRESS, stored.get(VALRTApplication.DEVICE_ADDRESS));
        assertEquals("V.ALRT 0042", stored.get(VALRTApplication.DEVICE_NAME));
        assertEquals(VALRTApplication.CONNECTED, stored.get(VALRTApplication.DEVICE_STATUS));
        assertEquals("80", stored.get(VALRTApplication.BATTERY_STATUS));
        ListView paired = ba.findViewById(R.id.managedevices_paired_listview);
        shadowOf(paired).populateItems();
        String row = AppHost.textOf(paired.getChildAt(0));
        assertTrue(row, row.contains("V.ALRT 0042") && row.contains(ba.getString(R.string.bt_connected_text)));
        assertTrue(button.acknowledged());
        // Connecting resets the device's inputs; it raises no alarm on the phone.
        Notification before = foregroundNotification(host);
        assertTrue(host.waitFor(() -> foregroundNotification(host) != before, 8000));
        assertEquals(host.app.getString(R.string.waiting_connected_text, 0),
                foregroundNotification(host).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void panicPressBecomesInput5AtTheServer() throws Exception {
        host = startLoggedOn(server);
        PanicButton button = new PanicButton(host.app, ADDRESS, "V.ALRT 0042", 80);
        switchOn(host);
        pair(host, button);
        button.press();
        host.tick();
        JSONObject alert = alert(bob, "10105", "true");
        assertEquals("Panic button", OtherPhone.dec(alert.optString("MsgLine2")));
        assertEquals("Alice Walker", OtherPhone.dec(alert.optString("Origin")));
    }

    @Test
    public void lowBatteryBecomesInput7AtTheServer() throws Exception {
        host = startLoggedOn(server);
        PanicButton button = new PanicButton(host.app, ADDRESS, "V.ALRT 0042", 80);
        switchOn(host);
        pair(host, button);
        button.battery(10);
        host.tick();
        JSONObject alert = alert(bob, "10107", "true");
        assertEquals("Low battery", OtherPhone.dec(alert.optString("MsgLine2")));
        assertEquals("10", DatabaseHelper.getInstance(host.app).getPairedDeviceList().get(0).get(VALRTApplication.BATTERY_STATUS));
    }
}
