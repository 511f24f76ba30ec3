/*
 * Sets up the app on launch, then hands over to the alarms screen after one second. On a fresh
 * install it seeds default preferences and then lets an old INI configuration, if found, load on
 * top of them. It also copies the system key into its second slot once, and resets a screen scale
 * that is not a number. While the splash shows, a timer reapplies the language every 500 ms, and
 * onPause cancels it. The first-open flag is written only after all of this, so each later launch
 * takes the else branch.
 */
package com.fentatra.ECallMobile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.IniFile;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {

    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout inflates in the chosen language.
        Utils.setLanguage(this);
        setContentView(R.layout.activity_splash);
        if(Pref.getStringValue(this,Config.PREF_FIRST_OPEN,"").equals("")) {
            Log.d("FIRST TIME>>>>", "yes");
            Pref.setStringValue(this, Config.PREF_SERVER_HOST, "192.168.1.200");
            Pref.setStringValue(this, Config.PREF_SERVER_PORT, "8081");
            Pref.setStringValue(this, Config.PREF_SYSTEM_KEY, "1234");
            Pref.setStringValue(this, Config.PREF_SYSTEM_KEY_V2, "1234");
            Pref.setStringValue(this, Config.PREF_VIBRATE, "yes");
            Pref.setStringValue(this, Config.PREF_SILENT_ON_CHARGE, "no");
            Pref.setStringValue(this, Config.PREF_CURRENT_USER, "");
            Pref.setStringValue(this, Config.PREF_CURRENT_USER_ID, "-1");
            Pref.setStringValue(this, Config.PREF_DEVICE_NAME, "");
            Pref.setStringValue(this, Config.PREF_SCREEN_SCALE, "3");
            String location = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
            // The device's language code goes through Utils.getLocaleLanguage before it is stored
            // as the device language.
            String tmpLang = Utils.getLocaleLanguage(location);
            Pref.setStringValue(this, Config.PREF_DEVICE_LANGUAGE, tmpLang);
            Log.d("SplashActivity", "setTempLanguage " + Config.PREF_DEVICE_LANGUAGE + "=" + location);
            Pref.setStringValue(this, Config.PREF_LOGOUT_CLICKED, "");
            Pref.setStringValue(this, Config.PREF_AUTO_START, "yes");
            Pref.setStringValue(this, Config.PREF_AUTHENTICATED, "no");
            // Runs after the defaults are written so that any values loaded from the old file
            // replace them.
            IniFile inif = new IniFile(); //Load old configuration if it exists
            inif.LoadOldIniFile(this);
        }else{
            // Auto-start is "yes" only on the very first launch and is turned off on every launch
            // after it.
            Pref.setStringValue(this, Config.PREF_AUTO_START, "no");
            Log.d("FIRST TIME>>>>", "no");
        }
        // The upgrade flag is empty only once, so the stored system key (or "1234" if none is
        // stored) is copied into the V2 key a single time; later launches set the flag to "no",
        // which keeps it non-empty.
        if(Pref.getStringValue(this,Config.PREF_UPGRADE_SYSTEM_KEY,"").equals("")) {
            Pref.setStringValue(this,Config.PREF_SYSTEM_KEY_V2,Pref.getStringValue(this,Config.PREF_SYSTEM_KEY,"1234"));
            Pref.setStringValue(this,Config.PREF_UPGRADE_SYSTEM_KEY,"yes");
        }else{
            Pref.setStringValue(this, Config.PREF_UPGRADE_SYSTEM_KEY, "no");
            Log.d("FIRST TIME>>>>", "no");
        }
        // reset the screen scale if the stored value is not a number
        try {
            // The parsed value is thrown away and only the exception matters: for example "abc" is
            // reset to "3", while "2" is kept.
            Integer.parseInt(Pref.getStringValue(this,Config.PREF_SCREEN_SCALE,"3"));
        } catch (Exception e) {
            Pref.setStringValue(this,Config.PREF_SCREEN_SCALE,"3");
        }
        Pref.setStringValue(this,Config.PREF_FIRST_OPEN,"no");
        // Cleared on every launch, not only the first.
        Pref.setStringValue(this, Config.PREF_LOGOUT_CLICKED, "");
        timer = new Timer();
        // With a delay of 0 and a period of 500 ms, the language is applied at once and then twice
        // a second on the timer's thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.d("SplashTimer","TimerFired");
                    Utils.setLanguage(SplashActivity.this);
                }catch(Exception e){
                    Log.e("Loading-Lang","Error",e);
                }
            }
        }, 0, 500);
        Log.d("HOST>>>>",Pref.getStringValue(this,Config.PREF_SERVER_HOST,""));
        Thread myThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The one-second wait runs off the UI thread, and the activity switch is
                    // posted back to the UI thread with runOnUiThread.
                    sleep(1000);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Left with Back during the delay: the alarms screen is not opened.
                            if (isFinishing()) {
                                return;
                            }
                            Intent alarms= new Intent(SplashActivity.this,HomeAlarmsActivity.class);
                            alarms.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(alarms);
                            // Finishing removes the splash from the back stack, so Back from the
                            // alarms screen does not return here.
                            finish();
                        }
                    });
                }catch (InterruptedException e)
                {e.printStackTrace();
                }
            }
        };
        myThread.start();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled Timer cannot schedule again, so the language refresh stops for good once
        // this activity is paused, including when the alarms screen opens.
        timer.cancel(); //stop timer
    }
}
