/*
 * Drives Alice's home through the panic button's device screen, the alarm buttons and Settings,
 * and checks on Bob's phone which alerts reach the server and what location they carry. Before
 * each test the AltBeacon BeaconManager instance is cleared by reflection and
 * BackgroundBTScanner's started flag is reset. That makes each test's app build and start its
 * beacon scanning again instead of reusing an earlier test's. beacon() hands one advertisement
 * straight to every LE scan callback registered on the adapter's shadow, which is how the app
 * comes to see beacons. BluetoothTest's static helpers supply the device screen, pairing and the
 * waits for alerts.
 */
package com.fentatra.ECallMobile;

import static com.fentatra.ECallMobile.BluetoothTest.alert;
import static com.fentatra.ECallMobile.BluetoothTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentatra.ECallMobile.databases.DatabaseHelper;
import com.fentatra.ECallMobile.services.BLEConnectionService;
import com.fentatra.ECallMobile.services.BackgroundBTScanner;
import com.fentatra.ECallMobile.utils.Config;

import org.altbeacon.beacon.BeaconManager;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * From the app's start: the panic button's screens and its events as alarms (the device is
 * PanicButton), Bluetooth location from iBeacons (advertisements fed to the LE scans that AltBeacon runs), and the
 * location sent with alarms while Play services is absent. Bob's phone watches the server's TSDAlertMessages.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTest {
    private OtherPhone bob;

    @Before
    public void start() throws Exception {
        // sInstance is BeaconManager's static field; with it null, the next request for a manager
        // creates a new one for this test's app.
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        bob = phone("bob", "");
    }

    @Override
    protected void resetStatics() {
        super.resetStatics();
        // Adding to the base reset means the flag is also cleared both before and after each test.
        BackgroundBTScanner.BluetoothScanningIsStarted = false;
    }

    /** The row of a list that shows the text, laid out as on the screen. */
    private static View row(RecyclerView rv, String text) {
        // A RecyclerView in a Robolectric test has no children until it is measured and laid out;
        // a 1080 by 4000 pixel layout gives it rows to search.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (AppHost.textOf(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        }
        return null;
    }

    /** Taps an input on home's alarm buttons and confirms (activates it, or resets it when it is active). */
    private void alarmButton(String name) {
        // The alarm buttons are opened only when not already on top, so calls can follow one
        // another.
        if (!(host.top() instanceof AlarmButtonActivity)) {
            click(host.find(HomeAlarmsActivity.class), R.id.btnAlarmButtonsHome);
            assertTrue(host.waitFor(() -> host.top() instanceof AlarmButtonActivity, 3000));
        }
        RecyclerView grid = host.top().findViewById(R.id.rvAlarmBtn);
        // The grid fills once the inputs come from the server; it gets up to 8 s.
        assertTrue(host.waitFor(() -> row(grid, name) != null, 8000));
        row(grid, name).findViewById(R.id.rlMainBackItemAlarmBtn).performClick();
        // Confirms in the newest dialog, the one the tile tap opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOKDialogActivateAlarm).performClick();
        host.tick();
    }

    /** From home: Settings, tap the Bluetooth location check box, back to home. */
    private void switchBluetoothLocation() {
        click(host.top(), R.id.btnSettingsHome);
        assertTrue(host.waitFor(() -> host.top() instanceof SettingsActivity, 3000));
        // The tap toggles the box, so a second call switches Bluetooth location back off.
        click(host.top(), R.id.cbBluetoothLocation);
        // Back returns to home, where alarmButton expects to start.
        host.back();
    }

    private boolean received(String callPointId) {
        // True once any frame Bob received has that call point, whether a raise or a reset.
        return !bob.matching(f -> f.optString("CallPointID").equals(callPointId)).isEmpty();
    }

    /** One advertisement of an iBeacon (Apple's manufacturer data 02 15, UUID, major, minor, power), heard by every LE scan running. */
    private void beacon(BluetoothAdapter adapter, String mac, int major, int rssi) {
        // 30 bytes: 9 head bytes at 0 to 8, a 16-byte UUID at 9 to 24, the major at 25 to 26, the
        // minor at 27 to 28 and the power at 29.
        byte[] r = new byte[30];
        byte[] head = {2, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        // Every beacon gets the same UUID, so only the major and the address tell them apart.
        for (int i = 0; i < 16; i++) r[9 + i] = (byte) (0xE2 + i);
        // The major goes high byte first: 200 gives 0x00 0xC8, and 300 gives 0x01 0x2C. The minor
        // is always 1.
        r[25] = (byte) (major >> 8); r[26] = (byte) major; r[27] = 0; r[28] = 1;
        r[29] = (byte) -59;
        // ScanRecord.parseFromBytes parses the bytes as a received advertisement; the timestamp is
        // the current clock.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(r), rssi,
                SystemClock.elapsedRealtimeNanos());
        // Iterates over a copy, so a callback that starts or stops a scan inside onScanResult
        // cannot change the list while it is being walked.
        for (ScanCallback c : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void deviceScreenShowsStatusAndBatteryForgetsAndSwitchesOff() throws Exception {
        startWithBluetooth();
        PanicButton button = new PanicButton(host.app, BluetoothTest.ADDRESS, "V.ALRT 0042", 80);
        HomeBluetoothActivity hba = BluetoothTest.openDeviceScreen(host);
        // The toggle text is read before pairing, and again after switching off, where it must be
        // bt_valrt_turn_off.
        assertEquals(hba.getString(R.string.bt_valrt_turn_on),
                ((TextView) hba.findViewById(R.id.tv_home_app_on_off_toggle)).getText().toString());
        BluetoothActivity ba = BluetoothTest.pair(host, button);
        click(ba, R.id.managedevices_next_button);
        assertTrue(host.waitFor(() -> host.top() instanceof HomeBluetoothActivity, 3000));
        hba = (HomeBluetoothActivity) host.top();
        assertEquals(hba.getString(R.string.bt_connected_text),
                ((TextView) hba.findViewById(R.id.tv_device_status)).getText().toString());
        // With the battery at 80 the background is the 75-percent drawable; getCreatedFromResId
        // tells which resource it was built from.
        assertEquals(R.mipmap.battery_75percent,
                shadowOf(hba.findViewById(R.id.battery_imageview).getBackground()).getCreatedFromResId());

        // Forget: manage devices, tap the paired row, confirm. No lost-link alarm goes out.
        click(hba, R.id.home_mydevice_layout);
        assertTrue(host.waitFor(() -> host.top() instanceof BluetoothActivity, 3000));
        ba = (BluetoothActivity) host.top();
        ListView paired = ba.findViewById(R.id.managedevices_paired_listview);
        shadowOf(paired).populateItems();
        // The tap on the paired row asks to forget the device, and yes confirms it.
        paired.performItemClick(paired.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_yes_button).performClick();
        host.tick();
        assertEquals(0, DatabaseHelper.getInstance(host.app).getPairedDeviceCount());
        assertTrue(AppHost.screenText(ba).contains(ba.getString(R.string.pairing_tutor_text)));
        // Runs for 1.5 s, so a lost-link alert caused by the forget would have reached Bob by now.
        host.runFor(1500);
        assertFalse("a forgotten device raises no lost link", received("10108"));

        // Switching off stops the service.
        click(ba, R.id.managedevices_back_button);
        host.tick();
        hba = BluetoothTest.openDeviceScreen(host);
        click(hba, R.id.rl_home_app_on_off_toggle);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_yes_button).performClick();
        // The toggle and its confirmation must stop the BLE service within 3 s.
        assertTrue(host.waitFor(() -> host.service(BLEConnectionService.class) == null, 3000));
        assertEquals(hba.getString(R.string.bt_valrt_turn_off),
                ((TextView) hba.findViewById(R.id.tv_home_app_on_off_toggle)).getText().toString());
    }

    @Test
    public void fallAndLostLinkBecomeAlarmsAndResetAcknowledgesTheDevice() throws Exception {
        startWithBluetooth();
        PanicButton button = BluetoothTest.pairedButton(host);
        // Back leaves the device screen for home, where alarmButton finds the alarm-buttons entry.
        host.back();
        button.fall();
        host.tick();
        assertEquals("Fall detected", OtherPhone.dec(alert(bob, "10106", "true").optString("MsgLine2")));
        // After the fall, the device has no acknowledgement until the alarm is reset from the
        // phone.
        assertFalse(button.acknowledged());

        // Tapping the active input and confirming resets it. The reset must reach the device and
        // go out with activation "false".
        alarmButton("Fall detected");
        assertTrue(host.waitFor(button::acknowledged, 3000));
        alert(bob, "10106", "false");
        assertTrue("the phone holds no active alarm", Config.LIST_ALARMS_ACTIVATE.isEmpty());

        button.loseLink();
        host.tick();
        assertEquals("Lost link", OtherPhone.dec(alert(bob, "10108", "true").optString("MsgLine2")));
    }

    @Test
    public void nearestBeaconOfMajor200IsTheAlarmsLocationIdWhileBluetoothLocationIsOn() throws Exception {
        startWithBluetooth();
        // The app is closed and opened again while its service runs.
        host.back();
        assertNull(host.top());
        host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof HomeAlarmsActivity, 5000));
        // Only this PanicButton's adapter is used, to feed beacon advertisements; the button is
        // never paired here.
        BluetoothAdapter adapter = new PanicButton(host.app, BluetoothTest.ADDRESS, "V.ALRT 0042", 80).adapter;
        switchBluetoothLocation();
        alarmButton("Panic");
        // Before any beacon is heard, the Panic alarm carries an empty MsgLine4.
        assertEquals("", OtherPhone.dec(alert(bob, "10101", "true").optString("MsgLine4")));
        String near = OtherPhone.b64("C0:FF:EE:00:00:02");
        // The advertisements are sent again on every check, since the app's scans may start after
        // the first ones. The wait ends once a frame carries the address of the major-200 beacon
        // at -55, which is nearer than its twin at -85.
        assertTrue(host.waitFor(() -> {
            beacon(adapter, "C0:FF:EE:00:00:03", 300, -40);   // nearest, but another major
            beacon(adapter, "C0:FF:EE:00:00:01", 200, -85);
            beacon(adapter, "C0:FF:EE:00:00:02", 200, -55);
            // Iterating inside the lock keeps frames from being added to bob.received mid-loop.
            synchronized (bob.received) {
                for (JSONObject f : bob.received) if (near.equals(f.optString("MsgLine4"))) return true;
            }
            return false;
        }, 15000));
        // await with 0 ms takes a frame already received; the beacon address must come with the
        // Panic alarm's call point.
        assertEquals("10101", bob.await(f -> near.equals(f.optString("MsgLine4")), 0).optString("CallPointID"));
        String other = OtherPhone.b64("C0:FF:EE:00:00:03");
        synchronized (bob.received) {
            // The major-300 beacon, the strongest at -40, must never appear as a location.
            for (JSONObject f : bob.received) assertFalse(other.equals(f.optString("MsgLine4")));
        }

        // Bluetooth location switched off: the next alarm carries no beacon address.
        host.back();
        switchBluetoothLocation();
        alarmButton("Missed check-in");
        assertEquals("", OtherPhone.dec(alert(bob, "10102", "true").optString("MsgLine4")));
    }

    @Test
    public void alarmGoesWithTheLocationItHasWithoutPlayServices() throws Exception {
        // Background location is granted on top of the Bluetooth set.
        startWithBluetooth(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        alarmButton("Panic");
        alert(bob, "10101", "true");
        // Half a second passes between the two alarms, so the second goes out with whatever
        // location the app holds after the first.
        host.runFor(500);
        alarmButton("Missed check-in");
        JSONObject second = alert(bob, "10102", "true");
        // With no fix, both coordinates go out as 0.0.
        assertEquals("0.0", second.optString("Latitude"));
        assertEquals("0.0", second.optString("Longitude"));
    }
}
