/*
 * Keeps the latest beacon reading in one shared static instance returned by getInstance. Each call
 * to updateScannedBeacon resets the name, RSSI, address, distance and time, then fills them from
 * an AltBeacon Beacon. isSend is kept apart and changes only through setIsSend.
 */
package com.fentatra.ECallMobile.models;

import java.util.Calendar;
import java.util.Date;

import org.altbeacon.beacon.Beacon;

public class ScannedBeacon {
    private String beaconName;
    private String bluetoothAddress = "";
    /**
     * Reads -1 until the first update; a null update sets 99999 instead.
     */
    private double beaconDistance = -1;

    private Date scannedTime;
    private int rssiValue;
    private boolean isSend;

    private static final ScannedBeacon instance = new ScannedBeacon();

    public void updateScannedBeacon(Beacon scannedBeacon) {
        scannedTime = Calendar.getInstance().getTime();
        beaconName = "";
        rssiValue = -1;
        bluetoothAddress = "";
        beaconDistance = 99999;

        // A null beacon still stamps the time and keeps the reset values: empty name and address,
        // RSSI -1 and distance 99999.
        if (scannedBeacon == null) {
            return;
        }

        scannedTime = Calendar.getInstance().getTime();
        beaconName = scannedBeacon.getBluetoothName();
        // A null or empty Bluetooth name is stored as "Unknown", so after a non-null update the
        // name is never empty.
        if (beaconName == null || beaconName.length() == 0)
            beaconName = "Unknown";
        rssiValue = scannedBeacon.getRssi();
        bluetoothAddress = scannedBeacon.getBluetoothAddress();
        beaconDistance = scannedBeacon.getDistance();

    }

    public static ScannedBeacon getInstance() {
        return instance;
    }

    public String getBeaconName() {
        return beaconName;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public double getDistance() {
        return beaconDistance;
    }

    public boolean getIsSend() {
        return isSend;
    }

    public int getRssi() {
        return rssiValue;
    }

    public Date getScannedTime() {
        return scannedTime;
    }

    public void setDistance(double beaconDistance) {
        this.beaconDistance = beaconDistance;
    }

    public void setIsSend(boolean isSend) {
        this.isSend = isSend;
    }
}
