/*
 * Scans for BLE beacons whose second identifier is 200 through AltBeacon's BeaconManager running
 * as a foreground service, and publishes the closest one. startBeacon checks Bluetooth state,
 * permissions and the app setting, configures the manager once, then restarts monitoring and
 * ranging. Each ranging cycle picks a nearest beacon, stores it in the ScannedBeacon singleton,
 * and saves and broadcasts its address. stopBeacon stops every monitored region and clears the
 * singleton. A static started flag and app-scoped broadcasts let other components follow the
 * scanning state.
 */
package com.fentatra.ECallMobile.services;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fentatra.ECallMobile.HomeAlarmsActivity;
import com.fentatra.ECallMobile.R;
import com.fentatra.ECallMobile.models.ScannedBeacon;
import com.fentatra.ECallMobile.utils.Utils;

import java.util.Collection;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BackgroundBTScanner implements MonitorNotifier,RangeNotifier {

    private static final String TAG = "BackgroundBTScanner";
    /**
     * Layout handed to BeaconParser; startBeacon clears the existing parsers first, so only
     * beacons matching this layout are decoded.
     */
    private static final String iBeacon_Layout = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * Set only by sendBTLocationIsScanning. While it is true, startBeacon returns at once, so a
     * second start needs stopBeacon first. Being static, it is shared by every instance.
     */
    public static boolean BluetoothScanningIsStarted = false;
    /**
     * The null first and third identifiers act as wildcards, so the region matches any beacon
     * whose second identifier equals 200.
     */
    private static final Region regionMajor200 = new Region("regionMajor200", null, Identifier.fromInt(200), null);

    protected final Context mContext;
    /**
     * Created lazily by the first startBeacon call that passes every check. Until then it stays
     * null, which makes stopBeacon do nothing.
     */
    protected BeaconManager beaconManager = null;

    /**
     * Holds the ScannedBeacon singleton, fetched on first use by ranging or stopBeacon. The local
     * variable of the same name in didRangeBeaconsInRegion is a separate Beacon.
     */
    private ScannedBeacon nearestBeacon = null;


    public BackgroundBTScanner(Context context) {
        mContext = context;
    }

    public void didEnterRegion(Region region) {
        Log.i(TAG, "Scanningbeacon didEnterRegion");
    }

    @Override
    public void didExitRegion(Region region) {
        Log.i(TAG, "Scanningbeacon didExitRegion");
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        Log.i(TAG, "Scanningbeacon didDetermineStateForRegion: " + state);
    }

    /**
     * Called by the manager after each ranging cycle. An empty collection changes nothing, so the
     * last stored beacon remains.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

        if (beacons.size() > 0) {

            Log.d(TAG, "Received Beacon Count " + beacons.size());

            String currentScanningAddress = "";
            double currentScanningDistance = Double.MAX_VALUE;
            Beacon nearestBeacon = null;

            // The first beacon seen is taken. A later entry with the same address replaces it
            // whatever its distance, and one with another address replaces it only if strictly
            // closer. E.g. A at 3.0 m, B at 1.5 m, A at 4.0 m keeps B, since the last A differs
            // from B and is farther.
            for (Beacon beacon : beacons) {

                if (currentScanningAddress.equals("")) {
                    // first has no compare
                    currentScanningAddress = beacon.getBluetoothAddress();
                    currentScanningDistance = beacon.getDistance();

                    nearestBeacon = beacon;
                } else if (currentScanningAddress.equals(beacon.getBluetoothAddress())) {
                    // same address , replace get the latest distance
                    currentScanningAddress = beacon.getBluetoothAddress();
                    currentScanningDistance = beacon.getDistance();

                    nearestBeacon = beacon;
                } else if (currentScanningDistance > beacon.getDistance()) {
                    // different address and closer than the current one

                    currentScanningAddress = beacon.getBluetoothAddress();
                    currentScanningDistance = beacon.getDistance();

                    nearestBeacon = beacon;
                }
            }


            if (this.nearestBeacon == null) {
                this.nearestBeacon = ScannedBeacon.getInstance();
            }

            // The singleton receives the chosen local beacon, not the field itself.
            this.nearestBeacon.updateScannedBeacon(nearestBeacon);
            if (nearestBeacon != null) {
                setBluetoothLocationAddress(nearestBeacon.getBluetoothAddress());
                Log.d(TAG, "Closest Beacon " + nearestBeacon.getBluetoothAddress());
            }

        }
    }


    /**
     * Persists the address through Utils and announces it with a broadcast limited to this
     * package. startBeacon sends an empty string to clear the previous location.
     */
    private void setBluetoothLocationAddress(String address) {
        Utils.setBluetoothLocationAddress(mContext, address);
        // send broadcast
        Intent intent = new Intent("com.fentatra.ECallMobile.action.bt_location_service");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.fentatra.ECallMobile.action.bt_location_scanned_address", address);
        mContext.sendBroadcast(intent);
    }

    /**
     * Dispatches on the flag: true starts scanning with the given notification text, false stops
     * it.
     */
    public void enableBluetoothLocation(boolean enable, String bluetoothLocationID, int notificationId, String title, String message) {

        if (enable) {
            startBeacon(bluetoothLocationID, notificationId, title, message);
        }

        if (!enable) {
            stopBeacon();
        }
    }

    public void startBeacon(String bluetoothLocationID, int notificationId, String title, String message) {
        if (BluetoothScanningIsStarted) return;
        // Runs before any check, so the stored address is cleared and broadcast empty even when
        // scanning then fails to start, or on API levels below M, where the rest is skipped.
        setBluetoothLocationAddress("");

        // On M and later, a missing adapter or disabled Bluetooth ends the call without starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BluetoothAdapter bluetoothAdapter = mContext.getSystemService(BluetoothManager.class).getAdapter();
            if (bluetoothAdapter == null) {
                // Device doesn't support Bluetooth
                Log.d(TAG, "bluetooth is not supported in this device");
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                // Bluetooth is not enabled
                Log.d(TAG, "bluetooth is disabled, ask user to turn on");
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionResultACCESS_FINE_LOCATION = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionResultBLUETOOTH_CONNECT = PackageManager.PERMISSION_GRANTED;
            // BLUETOOTH_CONNECT exists only from API S, so below S it is treated as granted and
            // only fine location is required.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                permissionResultBLUETOOTH_CONNECT = ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT);

            if (!(permissionResultACCESS_FINE_LOCATION == PackageManager.PERMISSION_GRANTED &&
                    permissionResultBLUETOOTH_CONNECT == PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            // Scanning also needs the app's own Bluetooth location setting, read through Utils.
            if (!Utils.isBluetoothLocationEnabled(mContext))
                return;
            // Configuration runs once per instance. Later starts reuse the manager and go straight
            // to restarting regions.
            if (beaconManager == null) {
                beaconManager = BeaconManager.getInstanceForApplication(mContext);
                beaconManager.getBeaconParsers().clear();

                BeaconParser beaconparser = new BeaconParser().setBeaconLayout(iBeacon_Layout);
                beaconManager.getBeaconParsers().add(beaconparser);
                Log.d(TAG, "Scanning beacon start ");


                Intent intent = new Intent(mContext, HomeAlarmsActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, mContext.getPackageName());
                mBuilder.setSmallIcon(R.mipmap.notif_icon);
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(message);
                mBuilder.setNumber(0);
                mBuilder.setContentIntent(pendingIntent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel id is the package name, the same id given to the builder. The
                    // foreground notification therefore posts to this low-importance channel
                    // without a badge.
                    NotificationChannel channel = new NotificationChannel(mContext.getPackageName(), "TCP Connection", NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                    NotificationManager notif_manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    notif_manager.createNotificationChannel(channel);
                    mBuilder.setChannelId(channel.getId());
                }

                // Runs scanning in a foreground service that shows the notification built above
                // under notificationId.
                beaconManager.enableForegroundServiceScanning(mBuilder.build(), notificationId);
                ShortcutBadger.removeCount(mContext);

                // Periods are in milliseconds: background cycles scan 5000 and wait 5000,
                // foreground cycles scan 4100 and wait 6000.
                beaconManager.setBackgroundBetweenScanPeriod(5000);
                beaconManager.setBackgroundScanPeriod(5000);

                beaconManager.setEnableScheduledScanJobs(false);
                beaconManager.setForegroundBetweenScanPeriod(6000);
                beaconManager.setForegroundScanPeriod(4100);

                // Both callbacks go to this instance. They are added only inside this once-run
                // block, so repeated starts don't register duplicates.
                beaconManager.addRangeNotifier(this);
                beaconManager.addMonitorNotifier(this);
                // Beacons with equal identifiers but different hardware addresses are then treated
                // as distinct, matching the address comparisons in ranging.
                Beacon.setHardwareEqualityEnforced(true);
            }

            //Stop any current regions.
            for (Region region : beaconManager.getMonitoredRegions()) {
                beaconManager.stopMonitoring(region);
                beaconManager.stopRangingBeacons(region);
            }

            beaconManager.startMonitoring(regionMajor200);
            beaconManager.startRangingBeacons(regionMajor200);
            // Sets the started flag and broadcasts it only after ranging begins. Any early return
            // above leaves the flag false.
            sendBTLocationIsScanning(true);
        }
    }

    /**
     * Updates the static flag and broadcasts it with the same action used for addresses,
     * distinguished by the extra key.
     */
    private void sendBTLocationIsScanning(boolean scanning) {
        BluetoothScanningIsStarted = scanning;
        Intent intent = new Intent("com.fentatra.ECallMobile.action.bt_location_service");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.fentatra.ECallMobile.action.bt_location_scanning", scanning);
        mContext.sendBroadcast(intent);
    }


    /**
     * Does nothing until startBeacon has created the manager. The false state is broadcast first,
     * then ranging and monitoring stop for every region, and the singleton is updated with null.
     * The stored address is not cleared here.
     */
    public void stopBeacon() {

        if (this.beaconManager != null) {
            sendBTLocationIsScanning(false);
            //Stop any current regions.
            for (Region region : this.beaconManager.getMonitoredRegions()) {
                beaconManager.stopMonitoring(region);
                beaconManager.stopRangingBeacons(region);
            }

            if (this.nearestBeacon == null) {
                this.nearestBeacon = ScannedBeacon.getInstance();
            }

            this.nearestBeacon.updateScannedBeacon(null);
        }
    }


}
