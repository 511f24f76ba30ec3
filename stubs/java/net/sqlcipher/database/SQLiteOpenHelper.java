package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for SQLCipher for Android's SQLiteOpenHelper (net.zetetic:android-database-sqlcipher):
 * its native library cannot load on a desktop JVM. It wraps an android.database.sqlite
 * SQLiteOpenHelper for the same file name and version. The password given to getWritableDatabase
 * is accepted and not used: the database file is plain SQLite. The factory argument is not used
 * either. Only the members the app calls.
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    /**
     * Each call wraps the platform database in a new SQLiteDatabase object, while SQLCipher's
     * helper returns its cached open database object, so two calls here never give the same
     * instance.
     */
    public synchronized SQLiteDatabase getWritableDatabase(byte[] password) {
        return new SQLiteDatabase(helper.getWritableDatabase());
    }

    public synchronized void close() {
        helper.close();
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
