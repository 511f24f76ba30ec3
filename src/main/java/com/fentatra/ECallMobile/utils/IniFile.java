/*
 * Migrates settings from an older config.ini into the app's preferences. LoadOldIniFile first
 * calls load, which copies config.ini from the app's files directory into Newconfig.ini with
 * non-ASCII characters removed, then parses that copy with ini4j into the configuration field.
 * Each value is then read through get, which passes it through decrypt, a rotation of ASCII
 * letters and digits. Non-empty results are stored with Pref.setStringValue. The configuration
 * field is only set inside load, so load must run before get.
 */
package com.fentatra.ECallMobile.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;

import org.ini4j.Profile;

public class IniFile {
    /**
     * Null until load runs, so calling get first throws NullPointerException.
     */
    private org.ini4j.Ini configuration;
    /**
     * Joined to getFilesDir() for both the source and the cleaned copy, giving config.ini and
     * Newconfig.ini in the same directory.
     */
    private String configurationFile = "config.ini";

    /**
     * Writes preferences only when load returns true; if parsing fails nothing is written,
     * PREF_FIRST_OPEN included. A key that decodes to an empty string leaves its existing
     * preference untouched.
     */
    public void LoadOldIniFile(Context context){
        String value;
        boolean result = load(context);
        Log.d("INI","loading old ini file");
        if (result) {

            value = (get("TCP", "Host", ""));
            if(!value.isEmpty())
            {
                Pref.setStringValue(context,Config.PREF_SERVER_HOST,value);
                Log.d("INI","Previous version Host:"+value);
            }

            value = get("TCP", "Port", "");
            if(!value.isEmpty())
            {
                Pref.setStringValue(context,Config.PREF_SERVER_PORT,value);
                Log.d("INI","Previous version Port:"+value);
            }

            value = get("TCP", "SystemKey", "");
            if(!value.isEmpty())
            {
                Pref.setStringValue(context,Config.PREF_SYSTEM_KEY,value);
                Log.d("INI","Previous version SystemKey set");
            }

            // This flag and the two CurrentUser flags below store the yes/true form only for
            // exactly "1"; any other non-empty value, such as "0" or "Y", is stored as no/false.
            value = get("Notifications", "VibrateOnAlarm", "");
            if(!value.isEmpty())
            {
                //allowed values yes or no

                if(value.equals("1"))
                {
                    Pref.setStringValue(context,Config.PREF_VIBRATE,"yes");
                }
                else
                {
                    Pref.setStringValue(context,Config.PREF_VIBRATE,"no");
                }
                Log.d("INI","Previous version VibrateOnAlarm:"+value);
            }


            value = get("CurrentUser", "DisableUserLogin", "");
            if(!value.isEmpty())
            {
                //allowed values true or false

                if(value.equals("1"))
                {
                    Pref.setStringValue(context,Config.PREF_DISABLE_USER_LOGIN,"true");
                }
                else
                {
                    Pref.setStringValue(context,Config.PREF_DISABLE_USER_LOGIN,"false");
                }
                Log.d("INI","Previous version DisableUserLogin:"+value);
            }

            value = get("CurrentUser", "VirtualCallPointEnable", "");
            if(!value.isEmpty())
            {
                //allowed values true or false

                if(value.equals("1"))
                {
                    Pref.setStringValue(context,Config.PREF_VIRTUAL_CALL_POINT,"true");
                }
                else
                {
                    Pref.setStringValue(context,Config.PREF_VIRTUAL_CALL_POINT,"false");
                }
                Log.d("INI","Previous version VirtualCallPointEnable:"+value);
            }

            value = get("CurrentUser", "LanguageID", "");
            if(!value.isEmpty())
            {
                Pref.setStringValue(context,Config.PREF_DEVICE_LANGUAGE,value);

                Log.d("INI","Previous version LanguageID:"+value);
            }

            value = get("CurrentUser", "DeviceMode", "");
            if(!value.isEmpty())
            {
                Pref.setStringValue(context,Config.PREF_DEVICE_MODE,value);
                Log.d("INI","Previous version DeviceMode:"+value);
            }

            // DeviceName is read twice: the TCP section fills PREF_DEVICE_NAME and the CurrentUser
            // section below fills PREF_CURRENT_USER.
            value = get("TCP", "DeviceName", "");
            if(!value.isEmpty())
            {
                Pref.setStringValue(context,Config.PREF_DEVICE_NAME,value);
                Log.d("INI","Previous version DeviceName:"+value);
            }

            value = get("CurrentUser", "MobileDeviceID", "");
            if(!value.isEmpty())
            {
                Pref.setStringValue(context,Config.PREF_CURRENT_USER_ID,value);
                Log.d("INI","Previous version MobileDeviceID:"+value);
            }

            value = get("CurrentUser", "DeviceID", "");
            if(!value.isEmpty())
            {
                Pref.setStringValue(context,Config.PREF_DEVICE_ID,value);
                Log.d("INI","Previous version DeviceID:"+value);
            }

            value = get("CurrentUser", "DeviceName", "");
            if(!value.isEmpty())
            {
                Pref.setStringValue(context,Config.PREF_CURRENT_USER,value);
                Log.d("INI","Previous version DeviceName:"+value);
            }

            value = get("CurrentUser", "PINNumber", "");
            if(!value.isEmpty())
            {
                Pref.setStringValue(context,Config.PREF_PIN_NUMBER,value);
                Log.d("INI","Previous version PINNumber set");
            }


            // Reached after any successful parse, even if no key above was found, so an empty but
            // parseable file still sets this to "no".
            Pref.setStringValue(context,Config.PREF_FIRST_OPEN,"no");



        }
    }

    /**
     * Returns true only when the cleaned copy parses. The copy step and the parse step have
     * separate try blocks, so an error while copying is only logged and the parse step still runs.
     */
    public boolean load(Context context) {

        File f = new File(context.getFilesDir()
                + "//"+configurationFile);

        try {
            Log.d("IniFile", "attempting to load old file");
            // A missing config.ini makes Scanner throw FileNotFoundException, which is caught
            // below, so the method goes on to the parse step.
            Scanner reader = new Scanner(f);

            // Opening the PrintWriter creates or truncates Newconfig.ini before any line is
            // copied.
            PrintWriter out = new PrintWriter(context.getFilesDir()
                    +"//New" + configurationFile);
            String a = "";
            while (reader.hasNextLine()) {
                a = reader.nextLine();
                // strip non-ASCII characters

                a = (a.replaceAll("[^\\x00-\\x7F]", ""));
                // The lines carry the PIN and system key, so only their size is logged
                Log.d("INI","processed line:"+a.length());
                // println ends each line with the platform line separator, keeping one INI entry
                // per line in the copy.
                out.println(a);
            }

            // Closing the writer flushes it, and the FileReader below reads the file from disk, so
            // the close must come before that read.
            out.close();
            reader.close();
            Log.d("IniFile", "finished load old ini file");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("IniFile", "Error Loading", e);
        }


        Log.d("loading ini file", "");

        // A fresh Ini is created on every call, so entries from an earlier load do not carry over.
        configuration = new org.ini4j.Ini();
        try {

            FileReader newConfig = new FileReader(context.getFilesDir()
                    + "//New"+configurationFile);
            configuration.load(newConfig);
            newConfig.close();
            Log.d("loading ini file", "Loaded OK for parsing");
            return true;
        } catch (IOException e) {

            Log.e("IniFile", "Error Loading", e);
        }

        return false;


    }

    /**
     * Rotates ASCII letters by 13 within their case and digits by 5, leaving every other character
     * unchanged; for example "Ab3!" becomes "No8!". Because 13 is half of 26 and 5 is half of 10,
     * applying it twice returns the input. For null it returns "".
     */
    public String decrypt(String data) {
        String output = "";
        int key = 13;
        int key2 = 5;
        if (data == null) {
            return output;
        }
        for (int i = 0; i < data.length(); i++) {
            int t = data.charAt(i);
            if ((t >= 65 && t <= 77) // <- Checking A - M
                    || (t >= 97 && t <= 109)) {// <- Checking a - m
                // No wrap-around is needed: the highest letter in this range, 'M' (77), plus 13
                // gives 90, which is 'Z'.
                t = (char) (t + key);
                output = output + (char) t;
            } else if ((t >= 78 && t <= 90) // <- Checking N - Z
                    || (t >= 110 && t <= 122)) {// <- Checking n - z
                // 'Z' (90) minus 13 gives 77, which is 'M', so results stay within A-M or a-m.
                t = (char) (t - key);
                output = output + (char) t;
            } else if ((t >= 48 && t <= 52)) {// <- Checking 0 - 4
                // '4' (52) plus 5 gives 57, which is '9', the top of the digit range.
                t = (char) (t + key2);
                output = output + (char) t;
            } else if ((t >= 53 && t <= 57)) {// <- Checking 5 - 9
                // '5' (53) minus 5 gives 48, which is '0'.
                t = (char) (t - key2);
                output = output + (char) t;
            } else {
                output = output + (char) t;
            }
        }

        return output;
    }

    /**
     * Returns Default only when the section is missing. If the section exists but fetch gives null
     * for the key, decrypt turns that into "", so the caller sees "" rather than Default.
     */
    public String get(String Section, String Key, String Default) {
        Profile.Section configurationSection = configuration.get(Section);
        String value = Default;
        if (configurationSection != null) {
            String encryptedText = configurationSection.fetch(Key);
            // Logs only the encoded length, with 0 for null, rather than the text.
            Log.d(Key, "undecoded ini value:" + (encryptedText == null ? 0 : encryptedText.length()));
            value = decrypt(encryptedText);
        }


        return value;
    }


}
