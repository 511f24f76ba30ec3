/*
 * Keeps a local history of alarm records in one SQLCipher-encrypted table, reached through a
 * process-wide singleton. getInstance must run first: it builds the helper and stores the writable
 * handle in the static dbMain, which every data method then uses directly. clearInstance closes
 * the helper and resets both statics, so the next getInstance opens the database again with the
 * key from Config. Records go in through insertDataAlarmHistory and come back as ModelAlarmHistory
 * objects from getDataAlarmsHistory. updateAH rewrites rows by their user and message pair, and
 * deleteSingleAH removes a row by id.
 */
package com.fentatra.ECallMobile.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.fentatra.ECallMobile.models.ModelAlarmHistory;
import com.fentatra.ECallMobile.utils.Config;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class AlarmHistoryDataBase extends SQLiteOpenHelper {

    /**
     * Writable handle shared by all data methods, opened with the key from Config; it is null
     * until getInstance succeeds and again after clearInstance.
     */
    private static SQLiteDatabase dbMain;

    // Database Name
    public static final String DB_NAME = "dbAlarmHistory";

    // Tables Version
    public static final int DB_VERSION = 2;

    // Tables Names
    public static final String TABLE_AH = "tableAlarmHistory";

    //Tables Columns Names
    public static final String ID_AH = "id";
    public static final String CALLPOINT_ID = "callPointID";
    public static final String ECALL_MSG_ID = "ecallMsgID";
    public static final String USER_ID_AH = "userID";
    public static final String DATE_AH = "date";
    public static final String PRIORITY_COLOR_AH = "priorityColor";
    public static final String TEXT_COLOR_AH = "textColor";
    public static final String ACCEPTED_AH = "accepted";
    public static final String ACTIVATION_AH = "activation";
    public static final String UPDATED_AH = "updated";
    public static final String TEXT_ONE_AH = "textOne";
    public static final String TEXT_TWO_AH = "textTwo";
    public static final String TEXT_THREE_AH = "textThree";
    public static final String TEXT_FOUR_AH = "textFour";

    /**
     * Single helper for the process, created lazily by getInstance and reset by clearInstance.
     */
    private static AlarmHistoryDataBase instance;

    /**
     * The name, factory and version arguments are not passed on: the superclass always receives
     * DB_NAME, no cursor factory and DB_VERSION.
     */
    public AlarmHistoryDataBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that two first calls cannot build two helpers; later calls return the
     * existing instance without reopening, whatever context they pass.
     */
    public static synchronized AlarmHistoryDataBase getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new AlarmHistoryDataBase(context, DB_NAME, null, DB_VERSION);
                dbMain = instance.getWritableDatabase(Config.getPrefDynamicEncryptionKey());

            } catch (Exception e) {
                // Database could not be opened with the current key: recreate it
                File dbFile = context.getDatabasePath(DB_NAME);

                // Deleting the file makes the retry create a new empty database under the current
                // key through onCreate, so all stored history is lost.
                if (dbFile.exists()) {
                    dbFile.delete();
                }
                dbMain = instance.getWritableDatabase(Config.getPrefDynamicEncryptionKey());
            }
        }
        return instance;
    }

    /**
     * Afterwards the data methods have no open handle until getInstance is called again.
     */
    public static synchronized void clearInstance() {
        Log.d("AlarmHistoryDB", "clearInstance called");
        if (instance != null) {
            instance.close();
        }
        dbMain = null;
        instance = null;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An INTEGER PRIMARY KEY column aliases SQLite's rowid, so an insert that leaves id out
        // gets the next number automatically; every other column is stored as TEXT.
        db.execSQL("CREATE TABLE " + TABLE_AH
                + "(" + ID_AH + " INTEGER PRIMARY KEY,"
                + CALLPOINT_ID + " TEXT,"
                + ECALL_MSG_ID + " TEXT,"
                + USER_ID_AH + " TEXT,"
                + DATE_AH + " TEXT,"
                + PRIORITY_COLOR_AH + " TEXT,"
                + TEXT_COLOR_AH + " TEXT,"
                + ACCEPTED_AH + " TEXT,"
                + ACTIVATION_AH + " TEXT,"
                + UPDATED_AH + " TEXT,"
                + TEXT_ONE_AH + " TEXT,"
                + TEXT_TWO_AH + " TEXT,"
                + TEXT_THREE_AH + " TEXT,"
                + TEXT_FOUR_AH + " TEXT"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change, for example from 1 to DB_VERSION 2, drops the table with all its
        // rows and recreates it empty; no data is carried over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AH);
        onCreate(db);
    }

    public void insertDataAlarmHistory(ModelAlarmHistory modelAlarmHistory) {

        dbMain.beginTransaction();

        // id is deliberately not put, so SQLite assigns it, and the new value is not copied back
        // into the model.
        ContentValues cv = new ContentValues();
        cv.put(USER_ID_AH, modelAlarmHistory.getUserID());
        cv.put(CALLPOINT_ID, modelAlarmHistory.getCallPointID());
        cv.put(ECALL_MSG_ID, modelAlarmHistory.getEcallMsgID());
        cv.put(DATE_AH, modelAlarmHistory.getDate());
        cv.put(PRIORITY_COLOR_AH, modelAlarmHistory.getPriorityColor());
        cv.put(TEXT_COLOR_AH, modelAlarmHistory.getTextColor());
        cv.put(ACCEPTED_AH, modelAlarmHistory.getAccepted());
        cv.put(ACTIVATION_AH, modelAlarmHistory.getActivation());
        cv.put(UPDATED_AH, modelAlarmHistory.getUpdated());
        cv.put(TEXT_ONE_AH, modelAlarmHistory.getTextOne());
        cv.put(TEXT_TWO_AH, modelAlarmHistory.getTextTwo());
        cv.put(TEXT_THREE_AH, modelAlarmHistory.getTextThree());
        cv.put(TEXT_FOUR_AH, modelAlarmHistory.getTextFour());

        dbMain.insert(TABLE_AH, null, cv);

        dbMain.setTransactionSuccessful();
        dbMain.endTransaction();

    }

    public ArrayList<ModelAlarmHistory> getDataAlarmsHistory() {
        ArrayList<ModelAlarmHistory> arrayList = new ArrayList<>();

        String select = "SELECT * FROM " + TABLE_AH;
        Cursor cursor = dbMain.rawQuery(select, null);
        // On an empty table getCount is 0 and the loop is skipped, so an empty list is returned.
        // With no ORDER BY, the row order is whatever SQLite's scan yields, not sorted by date.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                ModelAlarmHistory modelAlarmHistory = new ModelAlarmHistory();

                // Each column is looked up by name, so the column order of SELECT * does not
                // matter; id is read as an int while every other field is read as a string.
                modelAlarmHistory.setId(cursor.getInt(cursor.getColumnIndex(ID_AH)));
                modelAlarmHistory.setCallPointID(cursor.getString(cursor.getColumnIndex(CALLPOINT_ID)));
                modelAlarmHistory.setEcallMsgID(cursor.getString(cursor.getColumnIndex(ECALL_MSG_ID)));
                modelAlarmHistory.setUserID(cursor.getString(cursor.getColumnIndex(USER_ID_AH)));
                modelAlarmHistory.setDate(cursor.getString(cursor.getColumnIndex(DATE_AH)));
                modelAlarmHistory.setPriorityColor(cursor.getString(cursor.getColumnIndex(PRIORITY_COLOR_AH)));
                modelAlarmHistory.setTextColor(cursor.getString(cursor.getColumnIndex(TEXT_COLOR_AH)));
                modelAlarmHistory.setAccepted(cursor.getString(cursor.getColumnIndex(ACCEPTED_AH)));
                modelAlarmHistory.setActivation(cursor.getString(cursor.getColumnIndex(ACTIVATION_AH)));
                modelAlarmHistory.setUpdated(cursor.getString(cursor.getColumnIndex(UPDATED_AH)));
                modelAlarmHistory.setTextOne(cursor.getString(cursor.getColumnIndex(TEXT_ONE_AH)));
                modelAlarmHistory.setTextTwo(cursor.getString(cursor.getColumnIndex(TEXT_TWO_AH)));
                modelAlarmHistory.setTextThree(cursor.getString(cursor.getColumnIndex(TEXT_THREE_AH)));
                modelAlarmHistory.setTextFour(cursor.getString(cursor.getColumnIndex(TEXT_FOUR_AH)));

                arrayList.add(modelAlarmHistory);

            } while (cursor.moveToNext());
        }
        // Closed only after every row has been copied into models, since the models hold no
        // reference to the cursor.
        cursor.close();

        return arrayList;
    }

    public void deleteSingleAH(int id) {
        // The id is bound as a string parameter; if no row has that id, nothing is deleted and the
        // caller is not told.
        dbMain.delete(TABLE_AH, ID_AH + "=?", new String[]{String.valueOf(id)});
    }

    public void updateAH(ModelAlarmHistory modelAlarmHistory) {

        dbMain.beginTransaction();

        ContentValues cv = new ContentValues();
        cv.put(USER_ID_AH, modelAlarmHistory.getUserID());
        // id is included in the values, so each matched row also takes the model's id.
        cv.put(ID_AH, modelAlarmHistory.getId());
        cv.put(CALLPOINT_ID, modelAlarmHistory.getCallPointID());
        cv.put(ECALL_MSG_ID, modelAlarmHistory.getEcallMsgID());
        cv.put(DATE_AH, modelAlarmHistory.getDate());
        cv.put(PRIORITY_COLOR_AH, modelAlarmHistory.getPriorityColor());
        cv.put(TEXT_COLOR_AH, modelAlarmHistory.getTextColor());
        cv.put(ACCEPTED_AH, modelAlarmHistory.getAccepted());
        cv.put(ACTIVATION_AH, modelAlarmHistory.getActivation());
        cv.put(UPDATED_AH, modelAlarmHistory.getUpdated());
        cv.put(TEXT_ONE_AH, modelAlarmHistory.getTextOne());
        cv.put(TEXT_TWO_AH, modelAlarmHistory.getTextTwo());
        cv.put(TEXT_THREE_AH, modelAlarmHistory.getTextThree());
        cv.put(TEXT_FOUR_AH, modelAlarmHistory.getTextFour());

        // Rows are matched on userID plus ecallMsgID, not on id. Every row with that pair is
        // rewritten, and if none match, nothing is inserted.
        // A rejected update still ends the transaction.
        try {
            dbMain.update(TABLE_AH, cv, USER_ID_AH + "=? AND " + ECALL_MSG_ID + "=?", new String[]{modelAlarmHistory.getUserID(), modelAlarmHistory.getEcallMsgID()});

            // Marked successful only after update returns; if update throws, the finally block
            // ends the transaction without this mark and the change is rolled back.
            dbMain.setTransactionSuccessful();
        } finally {
            dbMain.endTransaction();
        }
    }
}
