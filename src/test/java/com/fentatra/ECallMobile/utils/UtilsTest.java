/*
 * These tests run under Robolectric, so each one gets an application Context with a files folder
 * and preferences, without a device. They call the app's helpers directly and share nothing but
 * that Context: CryptLib with a key built the way the protocol builds it, the Utils compress pair,
 * IniFile writing a file and then importing it, the AlarmHistoryDataBase singleton, and Pref. No
 * test relies on another running first.
 */
package com.fentatra.ECallMobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.fentatra.ECallMobile.databases.AlarmHistoryDataBase;
import com.fentatra.ECallMobile.models.ModelAlarmHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/** The rules the app rests on: the protocol's cipher, the UI frames' compression, config.ini, history and secured prefs. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void cryptLibRoundTripsAndRefusesPlainText() throws Exception {
        CryptLib c = new CryptLib();
        // The key is the system key followed by Config.PREF_STATIC_ENCRYPTION_KEY read as UTF-8
        // text, the same shape of key that EcallServer's cipher derives.
        String key = "demo-system-key" + new String(Config.PREF_STATIC_ENCRYPTION_KEY, "UTF-8");
        String a = c.encryptPlainTextWithRandomIV("{\"ObjectID\":\"x\"}\0", key);
        // Two encryptions of the same text must differ, which holds only if each call draws a
        // fresh IV.
        assertNotEquals(a, c.encryptPlainTextWithRandomIV("{\"ObjectID\":\"x\"}\0", key));
        assertEquals("{\"ObjectID\":\"x\"}\0", c.decryptCipherTextWithRandomIV(a, key));
        // Empty, too-short and plain JSON input must each throw rather than return text, and
        // fail(notCipher) names the input that was wrongly accepted.
        for (String notCipher : new String[] {"", "1234", "{\"ObjectID\":\"x\"}"}) {
            try {
                c.decryptCipherTextWithRandomIV(notCipher, key);
                fail(notCipher);
            } catch (Exception expected) {
            }
        }
        // A wrong key must also throw instead of returning garbled text.
        try {
            c.decryptCipherTextWithRandomIV(a, "wrong key");
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void compressRoundTripsAndDecompressRefusesRawText() throws Exception {
        // The frame carries a non-ASCII character and the trailing NUL, so the round trip must
        // keep both.
        String frame = "{\"ObjectID\":\"VFNEQWxlcnRNZXNzYWdl\",\"MsgLine1\":\"\u00e9\"}\0";
        assertEquals(frame, Utils.decompressString(Utils.compressString(frame)));
        try {
            // Text that was never compressed must raise IOException, which is the only exception
            // type this catch accepts.
            Utils.decompressString("disconnected");
            fail();
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void oldConfigIniIsImportedIntoThePrefs() throws Exception {
        IniFile ini = new IniFile();
        try (FileWriter w = new FileWriter(new File(ctx.getFilesDir(), "config.ini"))) {
            // Each value is written through ini.decrypt and expected back as plain text after the
            // import, so the test relies on LoadOldIniFile undoing that transform.
            w.write("[TCP]\nHost=" + ini.decrypt("10.1.2.3") + "\nPort=" + ini.decrypt("9050") + "\nSystemKey="
                    + ini.decrypt("Key42") + "\n[Notifications]\nVibrateOnAlarm=" + ini.decrypt("0")
                    + "\n[CurrentUser]\nDisableUserLogin=" + ini.decrypt("1") + "\nDeviceID=" + ini.decrypt("bob") + "\n");
        }
        ini.LoadOldIniFile(ctx);
        assertEquals("10.1.2.3", Pref.getStringValue(ctx, Config.PREF_SERVER_HOST, ""));
        assertEquals("9050", Pref.getStringValue(ctx, Config.PREF_SERVER_PORT, ""));
        assertEquals("Key42", Pref.getStringValue(ctx, Config.PREF_SYSTEM_KEY, ""));
        // The import maps flags to the prefs' own words rather than copying them: VibrateOnAlarm 0
        // becomes "no" and DisableUserLogin 1 becomes "true".
        assertEquals("no", Pref.getStringValue(ctx, Config.PREF_VIBRATE, ""));
        assertEquals("true", Pref.getStringValue(ctx, Config.PREF_DISABLE_USER_LOGIN, ""));
        assertEquals("bob", Pref.getStringValue(ctx, Config.PREF_DEVICE_ID, ""));
    }

    @Test
    public void alarmHistoryStoresReadsAndDeletesRows() {
        AlarmHistoryDataBase.clearInstance();    // the singleton outlives a test's app
        AlarmHistoryDataBase db = AlarmHistoryDataBase.getInstance(ctx);
        for (String line : new String[] {"first", "second"}) {
            ModelAlarmHistory h = new ModelAlarmHistory();
            h.setUserID("101");
            h.setCallPointID("10101");
            h.setTextOne(line);
            db.insertDataAlarmHistory(h);
        }
        List<ModelAlarmHistory> rows = db.getDataAlarmsHistory();
        assertEquals(2, rows.size());
        // Rows come back in insert order, so index 1 is the "second" row.
        assertEquals("second", rows.get(1).getTextOne());
        assertEquals("10101", rows.get(1).getCallPointID());
        // Deleting by the id that was read back must remove only that row.
        db.deleteSingleAH(rows.get(0).getId());
        rows = db.getDataAlarmsHistory();
        assertEquals(1, rows.size());
        assertEquals("second", rows.get(0).getTextOne());
        AlarmHistoryDataBase.clearInstance();
    }

    @Test
    public void securedPrefsStayReadable() {
        Pref.setStringValue(ctx, Config.PREF_SYSTEM_KEY_V2, "demo-system-key");
        Pref.setStringValue(ctx, Config.PREF_PIN_NUMBER, "1234");
        assertEquals("demo-system-key", Pref.getStringValue(ctx, Config.PREF_SYSTEM_KEY_V2, ""));
        assertEquals("1234", Pref.getStringValue(ctx, Config.PREF_PIN_NUMBER, ""));
        // PREF_DEVICE_ID is not set in this test and is a secured key type, so a secured key with
        // no value must still give back the default.
        assertEquals("", Pref.getStringValue(ctx, Config.PREF_DEVICE_ID, ""));
        assertTrue(Config.getSecuredKeyValueTypes(Config.PREF_DEVICE_ID));
    }
}
