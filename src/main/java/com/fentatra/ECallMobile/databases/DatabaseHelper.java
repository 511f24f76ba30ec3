/*
 * Keeps the paired panic buttons and an event log in one SQLite database, reached through the
 * single helper returned by getInstance. Device rows are keyed by a unique address.
 * insertBleDevice adds or replaces a row, the update methods change the status or battery of a row
 * that already exists, and the list queries turn each row back into a map with the same keys. Each
 * call opens the database lazily through getWritableDatabase or getReadableDatabase, so there is
 * no separate open step.
 */
package com.fentatra.ECallMobile.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fentatra.ECallMobile.VALRTApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The paired BLE panic buttons (address, name, connection status, battery) and the history of
 * switching the panic button on and off. Column names are the VALRTApplication map keys, so a row
 * reads straight into a map.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "dbBleDevices";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops both
     * tables and every stored device and history row.
     */
    public static final int DB_VERSION = 1;

    public static final String TABLE_DEVICE = "tableBleDevice";
    public static final String TABLE_HISTORY = "tableDeviceHistory";

    public static final String ID = "id";
    public static final String HISTORY_TEXT = "text";
    public static final String HISTORY_DATE = "date";

    /**
     * The single stored helper. A request from a different application context replaces it rather
     * than keeping both.
     */
    private static DatabaseHelper instance;
    private final Context appContext;

    private DatabaseHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /**
     * One helper per application context.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // Storing the application context rather than the caller's keeps an activity or service
        // from being held by the static field.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The address is UNIQUE so that CONFLICT_REPLACE in insertBleDevice finds the old row. ID
        // INTEGER PRIMARY KEY is the rowid, normally assigned one above the largest, and the ORDER
        // BY ID queries use it as the pairing order.
        db.execSQL("CREATE TABLE " + TABLE_DEVICE
                + "(" + ID + " INTEGER PRIMARY KEY,"
                + VALRTApplication.DEVICE_ADDRESS + " TEXT UNIQUE,"
                + VALRTApplication.DEVICE_NAME + " TEXT,"
                + VALRTApplication.DEVICE_STATUS + " TEXT,"
                + VALRTApplication.BATTERY_STATUS + " TEXT"
                + ")");
        db.execSQL("CREATE TABLE " + TABLE_HISTORY
                + "(" + ID + " INTEGER PRIMARY KEY,"
                + HISTORY_TEXT + " TEXT,"
                + HISTORY_DATE + " TEXT"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The tables are dropped before onCreate runs so that its CREATE statements don't fail on
        // tables that already exist.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        onCreate(db);
    }

    /**
     * Stores a paired device. Keys DEVICE_ADDRESS, DEVICE_NAME and DEVICE_STATUS; a row with the
     * same address is replaced.
     */
    public long insertBleDevice(HashMap<String, String> device) {
        ContentValues cv = new ContentValues();
        cv.put(VALRTApplication.DEVICE_ADDRESS, device.get(VALRTApplication.DEVICE_ADDRESS));
        cv.put(VALRTApplication.DEVICE_NAME, device.get(VALRTApplication.DEVICE_NAME));
        cv.put(VALRTApplication.DEVICE_STATUS, device.get(VALRTApplication.DEVICE_STATUS));
        // REPLACE deletes the old row for the address and inserts a new one. The device gets a
        // new, higher id and moves to the end of the pairing order, and its BATTERY_STATUS becomes
        // null because it is not in cv. Missing map keys store NULL. Returns the new row id, or -1
        // on failure.
        return getWritableDatabase().insertWithOnConflict(TABLE_DEVICE, null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int deleteDevice(String address) {
        // Returns the number of rows removed, which is 0 for an unknown address. History rows are
        // not touched.
        return getWritableDatabase().delete(TABLE_DEVICE,
                VALRTApplication.DEVICE_ADDRESS + "=?", new String[]{address});
    }

    /**
     * Sets every device to DISCONNECTED.
     */
    public void updateConnectionStatus() {
        ContentValues cv = new ContentValues();
        cv.put(VALRTApplication.DEVICE_STATUS, VALRTApplication.DISCONNECTED);
        // A null where clause updates every row.
        getWritableDatabase().update(TABLE_DEVICE, cv, null, null);
    }

    public int updateDeviceStatus(String address, String status) {
        ContentValues cv = new ContentValues();
        cv.put(VALRTApplication.DEVICE_STATUS, status);
        // This only updates. An unknown address changes 0 rows and adds nothing, so the device
        // must be inserted first.
        return getWritableDatabase().update(TABLE_DEVICE, cv,
                VALRTApplication.DEVICE_ADDRESS + "=?", new String[]{address});
    }

    /**
     * battery: percent as a decimal string.
     */
    public int updateBatteryStatus(String address, String battery) {
        ContentValues cv = new ContentValues();
        cv.put(VALRTApplication.BATTERY_STATUS, battery);
        return getWritableDatabase().update(TABLE_DEVICE, cv,
                VALRTApplication.DEVICE_ADDRESS + "=?", new String[]{address});
    }

    /**
     * Counts the paired devices, whatever their status.
     */
    public int getPairedDeviceCount() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_DEVICE, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Every paired device in pairing order.
     */
    public ArrayList<HashMap<String, String>> getPairedDeviceList() {
        return queryDevices("SELECT * FROM " + TABLE_DEVICE + " ORDER BY " + ID, null);
    }

    /**
     * Every paired device, the connected ones first, so it is never empty while a device is
     * paired.
     */
    public List<HashMap<String, String>> getPairedConnectedDeviceList() {
        // The ? is bound to CONNECTED. Matching rows sort as 0 and all others, including a null
        // status, as 1, then by id. Example: id 1 DISCONNECTED, id 2 CONNECTED and id 3 CONNECTED
        // come back as 2, 3, 1.
        return queryDevices("SELECT * FROM " + TABLE_DEVICE + " ORDER BY CASE WHEN "
                        + VALRTApplication.DEVICE_STATUS + "=? THEN 0 ELSE 1 END, " + ID,
                new String[]{VALRTApplication.CONNECTED});
    }

    public List<String> getAllDeviceAddress() {
        List<String> addresses = new ArrayList<>();
        // Returns the addresses in pairing order, the same order as getPairedDeviceList.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + VALRTApplication.DEVICE_ADDRESS
                + " FROM " + TABLE_DEVICE + " ORDER BY " + ID, null);
        while (cursor.moveToNext()) {
            addresses.add(cursor.getString(0));
        }
        cursor.close();
        return addresses;
    }

    /**
     * Logs an event text with the current date and time.
     */
    public long insertDeviceHistory(String text) {
        ContentValues cv = new ContentValues();
        cv.put(HISTORY_TEXT, text);
        // Uses a new formatter per call, in the device's default time zone. Locale.US keeps ASCII
        // digits, and the fixed-width pattern makes string order match time order.
        cv.put(HISTORY_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        return getWritableDatabase().insert(TABLE_HISTORY, null, cv);
    }

    private ArrayList<HashMap<String, String>> queryDevices(String sql, String[] args) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<>();
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so
            // sql must select all four columns. The id column is not copied into the map. A NULL
            // column, such as BATTERY_STATUS before the first battery update, becomes a null map
            // value.
            map.put(VALRTApplication.DEVICE_ADDRESS,
                    cursor.getString(cursor.getColumnIndexOrThrow(VALRTApplication.DEVICE_ADDRESS)));
            map.put(VALRTApplication.DEVICE_NAME,
                    cursor.getString(cursor.getColumnIndexOrThrow(VALRTApplication.DEVICE_NAME)));
            map.put(VALRTApplication.DEVICE_STATUS,
                    cursor.getString(cursor.getColumnIndexOrThrow(VALRTApplication.DEVICE_STATUS)));
            map.put(VALRTApplication.BATTERY_STATUS,
                    cursor.getString(cursor.getColumnIndexOrThrow(VALRTApplication.BATTERY_STATUS)));
            list.add(map);
        }
        cursor.close();
        return list;
    }
}
