/*
 * Drives the BLE panic button from home with Alice logged on. The device screen is opened by
 * intent, and pair() walks through its scan, the tap on the list row and the GATT connect against
 * a PanicButton. The tests then check what the pairing stored and which alerts Bob's phone
 * receives. Every test begins with startWithBluetooth, which grants the Bluetooth and location
 * permissions the scans need. Bob's phone is opened before each test so that it hears the server's
 * alerts. openDeviceScreen, pair, pairedButton and alert are static and take the host or phone, so
 * LocationTest reuses them.
 */
package com.fentatra.ECallMobile;

import static com.fentatra.ECallMobile.OtherPhone.isAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.widget.ListView;

import com.fentatra.ECallMobile.databases.DatabaseHelper;
import com.fentatra.ECallMobile.services.BLEConnectionService;
import com.fentatra.ECallMobile.services.TCPConnectionService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The BLE panic button's classes with Robolectric's Bluetooth shadows as the device (PanicButton):
 * pairing from a scan result on first use, and the device's panic press and low battery becoming alarms at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppTest {
    /**
     * The button's MAC address; LocationTest builds its adapter from the same one.
     */
    static final String ADDRESS = "00:11:22:AA:BB:CC";
    private OtherPhone bob;

    @Before
    public void bobsPhone() throws Exception {
        // Runs after AppTest's @Before, so the phone reaches this test's server.
        bob = phone("bob", "");
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The device screen, started by intent: its entry stays hidden. */
    static HomeBluetoothActivity openDeviceScreen(AppHost host) {
        Activity top = host.top();
        // Started from whatever activity is on top, since no visible entry leads there; the tick
        // lets it start before find looks for it.
        top.startActivity(new Intent(top, HomeBluetoothActivity.class));
        host.tick();
        return host.find(HomeBluetoothActivity.class);
    }

    /** From the device screen: manage devices, the button advertises, tap it in the list, it comes in range. */
    static BluetoothActivity pair(AppHost host, PanicButton button) {
        // The button must already exist: the scan can only list a device that is advertising.
        click(host.find(HomeBluetoothActivity.class), R.id.home_mydevice_layout);
        assertTrue(host.waitFor(() -> host.top() instanceof BluetoothActivity, 3000));
        BluetoothActivity ba = (BluetoothActivity) host.top();
        // The message ties advertise() returning true to a scan running on this screen.
        assertTrue("the screen's scan runs", button.advertise());
        host.tick();
        ListView scanned = ba.findViewById(R.id.managedevices_scanning_device_listview);
        // In Robolectric a ListView has no children until populateItems lays out its adapter's
        // rows.
        shadowOf(scanned).populateItems();
        assertEquals(1, scanned.getChildCount());
        assertTrue(AppHost.textOf(scanned.getChildAt(0)).contains(button.name));
        scanned.performItemClick(scanned.getChildAt(0), 0, 0);
        host.tick();
        // The tap starts pairing, and a second advertisement lets that connect find the device;
        // after it, a GATT client must exist.
        assertTrue(button.advertise());
        host.tick();
        assertNotNull("the app opened a GATT client to the device", button.gatt);
        // The device's side of the link completes, and the tick lets the app react before the
        // caller goes on.
        button.connect();
        host.tick();
        return ba;
    }

    /** The panic button V.ALRT 0042 (battery 80%), paired from the device screen as a new user finds it. */
    static PanicButton pairedButton(AppHost host) {
        // Battery 80 is what scanResultPairsConnectsAndRaisesNothing expects stored as "80".
        PanicButton button = new PanicButton(host.app, ADDRESS, "V.ALRT 0042", 80);
        openDeviceScreen(host);
        pair(host, button);
        return button;
    }

    static JSONObject alert(OtherPhone phone, String callPointId, String activation) throws Exception {
        // Waits up to 8 s for a relayed alert that matches the call point and activation;
        // LocationTest passes "true" for a raise and "false" for a reset.
        return phone.await(f -> isAlert(f, callPointId, activation), 8000);
    }

    private static Notification foregroundNotification(AppHost host) {
        // The last foreground notification of the TCP connection service; a different object means
        // it posted again.
        return shadowOf(host.service(TCPConnectionService.class)).getLastForegroundNotification();
    }

    @Test
    public void scanResultPairsConnectsAndRaisesNothing() throws Exception {
        startWithBluetooth();
        PanicButton button = new PanicButton(host.app, ADDRESS, "V.ALRT 0042", 80);
        openDeviceScreen(host);
        BluetoothActivity ba = pair(host, button);
        // The first row in the paired-device table, the only device this test pairs.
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
        // Compared by identity, so the wait ends as soon as the service posts any new
        // notification.
        assertTrue(host.waitFor(() -> foregroundNotification(host) != before, 8000));
        // The title must be waiting_connected_text formatted with 0, which this test reads as no
        // alarm raised by connecting.
        assertEquals(host.app.getString(R.string.waiting_connected_text, 0),
                foregroundNotification(host).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void panicPressBecomesInput5AtTheServer() throws Exception {
        startWithBluetooth();
        PanicButton button = pairedButton(host);
        // The device's panic press; the tick lets the app handle it before the wait on Bob's
        // phone.
        button.press();
        host.tick();
        JSONObject alert = alert(bob, "10105", "true");
        // Text fields in the frame arrive encoded and OtherPhone.dec reads them back; Origin names
        // the user logged on.
        assertEquals("Panic button", OtherPhone.dec(alert.optString("MsgLine2")));
        assertEquals("Alice Walker", OtherPhone.dec(alert.optString("Origin")));
    }

    @Test
    public void lowBatteryBecomesInput7AtTheServer() throws Exception {
        startWithBluetooth();
        PanicButton button = pairedButton(host);
        // The battery drops from 80 to 10. Besides the alert, the stored battery must follow the
        // new value.
        button.battery(10);
        host.tick();
        JSONObject alert = alert(bob, "10107", "true");
        assertEquals("Low battery", OtherPhone.dec(alert.optString("MsgLine2")));
        assertEquals("10", DatabaseHelper.getInstance(host.app).getPairedDeviceList().get(0).get(VALRTApplication.BATTERY_STATUS));
    }

    /** A weak signal, read while the device screen's scan runs, becomes input 8 (lost link) at the server. */
    @Test
    public void weakSignalBecomesInput8AtTheServer() throws Exception {
        startWithBluetooth();
        PanicButton button = pairedButton(host);
        // Set on the GATT client's shadow, so the app's next signal reading returns -85; pass(3)
        // lets the app go on and take that reading.
        shadowOf(button.gatt).setRssi(-85);
        host.pass(3);
        assertEquals("Lost link", OtherPhone.dec(alert(bob, "10108", "true").optString("MsgLine2")));
    }
}
