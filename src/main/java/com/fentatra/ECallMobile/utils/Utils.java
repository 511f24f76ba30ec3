/*
 * Groups static helpers used across the app: language and locale, custom toasts, GZIP plus Base64
 * text, intents for the timer and TCP services, permission and running-service checks, and view
 * helpers. Most read or write settings through Pref under Config keys. The only state kept between
 * calls is the last custom toast, which lets short toasts replace one another. The intent builders
 * only create intents addressed to this package; callers send them.
 */
package com.fentatra.ECallMobile.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fentatra.ECallMobile.R;
import com.thekhaeng.pushdownanim.PushDownAnim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Static helpers shared by the screens and services.
 */
public class Utils {

    /**
     * The server's language ids (PREF_DEVICE_LANGUAGE holds the raw LanguageID) and their language
     * codes. The app ships English strings only, and English is the default for any other id.
     */
    private static final String[][] LANGUAGES = {{"1", "en"}};
    /**
     * Id used when no language is stored, and returned for a language code that has no entry.
     */
    private static final String DEFAULT_LANGUAGE_ID = "1";

    /**
     * Static, so it outlives any single screen; showCustomToast overwrites it on every call.
     */
    private static Toast lastCustomToast;

    /** Applies the stored language to the context's resources; safe on any thread. */
    public static void setLanguage(Context context) {
        String languageId = Pref.getStringValue(context, Config.PREF_DEVICE_LANGUAGE, DEFAULT_LANGUAGE_ID);
        // Starts from the first entry's code, so an unknown stored id keeps that language; if ids
        // repeated, the last match would win.
        String code = LANGUAGES[0][1];
        for (String[] language : LANGUAGES) {
            if (language[0].equals(languageId)) {
                code = language[1];
            }
        }
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        // Updates only when the language differs. For example, stored id "1" on a locale that is
        // already "en" changes nothing.
        if (!code.equals(config.getLocales().get(0).getLanguage())) {
            config.setLocale(new Locale(code));
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /** The server's language id for an ISO 639 language code, English's when it has none. */
    public static String getLocaleLanguage(String languageCode) {
        // Case-insensitive, so "EN" and "en" both give "1"; a code with no entry, such as "fr",
        // gives DEFAULT_LANGUAGE_ID.
        for (String[] language : LANGUAGES) {
            if (language[1].equalsIgnoreCase(languageCode)) {
                return language[0];
            }
        }
        return DEFAULT_LANGUAGE_ID;
    }

    /** The phone's own locale, whatever language the app applied to its resources. */
    public static Locale GetOSLocale() {
        // Resources.getSystem() is not touched by setLanguage's update to the app's resources, so
        // this stays the phone's setting.
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /**
     * A toast with the custom_toast layout on the named colour: "red", "orange", "green", any other
     * name black-light. With shortToast it is shown briefly and replaces the previous custom toast
     * at once (countdowns); otherwise it is shown long.
     */
    public static void showCustomToast(Context context, String text, String colorName, boolean shortToast) {
        int color;
        if ("red".equals(colorName)) {
            color = R.color.toast_red;
        } else if ("orange".equals(colorName)) {
            color = R.color.toast_orange;
        } else if ("green".equals(colorName)) {
            color = R.color.toast_green;
        } else {
            color = R.color.toast_colorBlackLight;
        }
        // Inflated without a parent, because the view becomes the toast's own content.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
        TextView textView = view.findViewById(R.id.tvCustomToast);
        textView.setText(text);
        textView.setBackgroundColor(context.getResources().getColor(color, null));
        // Only short toasts cancel the previous one. A long toast cancels nothing, but it still
        // becomes the one that the next short toast cancels.
        if (shortToast && lastCustomToast != null) {
            lastCustomToast.cancel();
        }
        // Uses the application context, so a toast still on screen keeps no activity alive.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(shortToast ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
        lastCustomToast = toast;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** GZIP of the UTF-8 bytes, as Base64 without line breaks. */
    public static String compressString(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the GZIP stream at the end of the try block writes its trailer; reading the
        // buffer before the close would yield an incomplete stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /** The inverse of compressString; throws IOException on text that compressString did not make. */
    public static String decompressString(String compressed) throws IOException {
        byte[] bytes;
        try {
            // Base64.decode signals bad input with IllegalArgumentException; wrapping it means
            // callers only handle IOException.
            bytes = Base64.decode(compressed, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("not compressed text", e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The GZIPInputStream constructor throws an IOException when the bytes do not begin with a
        // GZIP header.
        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; with a non-empty
            // buffer it never returns 0.
            while ((n = gzip.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void setTimerTileState(Context context, boolean state) {
        Pref.setBooleanValue(context, Config.PREF_TIMER_TILE_STATE, state);
    }

    public static boolean getTimerTileState(Context context) {
        return Pref.getBooleanValue(context, Config.PREF_TIMER_TILE_STATE, false);
    }

    /** For TCPConnectionService: whether the send-for-help alarm adds a sound. */
    public static Intent sendUpdateToServiceAddSound(Context context, boolean addSound) {
        return sendHelpNotificationIntent(context).putExtra(Constants.TIMER_SEND_HELP.ADD_SOUND, addSound);
    }

    /** For TCPConnectionService: whether the send-for-help alarm vibrates. */
    public static Intent sendUpdateToServiceVibrate(Context context, boolean vibrate) {
        return sendHelpNotificationIntent(context).putExtra(Constants.TIMER_SEND_HELP.VIBRATE, vibrate);
    }

    /** For TCPConnectionService: the send-for-help alarm's sound. */
    public static Intent sendUpdateToServiceSoundID(Context context, int soundID) {
        return sendHelpNotificationIntent(context).putExtra(Constants.TIMER_SEND_HELP.SOUND_ID, soundID);
    }

    private static Intent sendHelpNotificationIntent(Context context) {
        Intent intent = new Intent(Constants.ACTION.SEND_HELP_NOTIFICATION);
        // setPackage restricts delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /**
     * For TimerService: the send-for-help time-out in seconds, and the motion sensitivity unless it
     * is -1.
     */
    public static Intent sendUpdateToServiceSettings(Context context, int motionSensitivity, int sendHelpTimeOut) {
        Intent intent = new Intent(Constants.ACTION.SET_SEND_HELP_SETTINGS);
        intent.setPackage(context.getPackageName());
        // -1 leaves the sensitivity out of the intent, so only the time-out is sent.
        if (motionSensitivity != -1) {
            intent.putExtra(Constants.TIMER_NO_MOVEMENT.MOTION_SENSITIVITY, motionSensitivity);
        }
        intent.putExtra(Constants.TIMER_SEND_HELP.SEND_HELP_TIMEOUT, sendHelpTimeOut);
        return intent;
    }

    /** Milliseconds as "HH:MM:SS". */
    public static String hmsTimeFormatter(long millis) {
        // Hours do not wrap at 24. For example, 90061000 ms is 90061 s, which gives 25:01:01.
        return String.format(Locale.US, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % 60,
                TimeUnit.MILLISECONDS.toSeconds(millis) % 60);
    }

    public static void assignPushDownAnimationToButton(View view, float scale) {
        // While pressed, the view scales by the given factor, using the library's default timings
        // and interpolator.
        PushDownAnim.setPushDownAnimTo(view)
                .setScale(PushDownAnim.MODE_SCALE, scale)
                .setDurationPush(PushDownAnim.DEFAULT_PUSH_DURATION)
                .setDurationRelease(PushDownAnim.DEFAULT_RELEASE_DURATION)
                .setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR)
                .setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR);
    }

    /** The phone's own number, or null without permission or when it cannot be read. */
    public static String getPhoneNumber(TelephonyManager telephonyManager, Context context, String tag, String method) {
        try {
            // Either permission is enough. getLine1Number can still give null or an empty string
            // when the SIM stores no number.
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                return telephonyManager.getLine1Number();
            }
        } catch (Exception e) {
            // Exceptions such as a SecurityException are logged under the caller's tag and method
            // name, and the method then returns null.
            Log.e(tag, method + " getPhoneNumber", e);
        }
        return null;
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists every running service the system reports, and each is compared
        // by fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Enables or disables the view and, for a ViewGroup, all views inside it. */
    public static void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recurses depth-first, so layouts nested at any depth are changed too.
                enableDisableView(group.getChildAt(i), enabled);
            }
        }
    }

    public static void cancelNotify(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    public static void setBluetoothLocationAddress(Context context, String address) {
        Pref.setStringValue(context, Config.PREF_BLUETOOTH_LOCATION_ADDRESS, address);
    }

    public static boolean isBluetoothLocationEnabled(Context context) {
        // Only the exact value "yes" enables it; a missing pref reads "" and means off.
        return Pref.getStringValue(context, Config.PREF_BLUETOOTH_LOCATION, "").equals("yes");
    }

    /** A supported panic button advertises a name that begins "V.ALRT". */
    public static boolean isVSNDevice(String name, String address) {
        // The name alone decides, and the address plays no part; a null name is never a match.
        return name != null && name.startsWith("V.ALRT");
    }

    public static float tryParseFloat(String value, float defaultValue) {
        try {
            // parseFloat throws on both null and malformed text, and both cases return
            // defaultValue.
            return Float.parseFloat(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The icon for a priority icon index "1".."5", else 0. */
    public static int GetPriorityIconID(String index) {
        int[] icons = {R.drawable.ic_priority_1, R.drawable.ic_priority_2, R.drawable.ic_priority_3,
                R.drawable.ic_priority_4, R.drawable.ic_priority_5};
        for (int i = 0; i < icons.length; i++) {
            // "1" maps to icons[0] and "5" to icons[4]; "0", "6" or " 1" match no entry and give
            // 0.
            if (String.valueOf(i + 1).equals(index)) {
                return icons[i];
            }
        }
        return 0;
    }

    public static boolean CheckLocationPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean CheckChangeWifiStatePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
    }
}
