/*
 * Holds the preference file name and key strings used across the app, static in-memory alarm
 * lists, and the logic that produces the preference encryption key. Below Android 6.0 (M),
 * getPrefDynamicEncryptionKey returns the static key bytes as they are. From M on, it encrypts
 * them with an AES-256 key kept in the Android Keystore under the alias PREF_ENC_MASTER, creating
 * that key on first use. Failures in Keystore lookup, key generation and encryption are caught and
 * printed, so callers get null or the unchanged input instead of an exception.
 * getSecuredKeyValueTypes tells which preference keys are treated as secured, again only from M
 * on.
 */
package com.fentatra.ECallMobile.utils;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.fentatra.ECallMobile.models.ModelAlarmActivate;
import com.fentatra.ECallMobile.models.ModelAlarmHistory;
import com.fentatra.ECallMobile.models.ModelAlarms;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Config {
    public static final String MY_PREF = "prefECALL";
    /**
     * Input to getPrefDynamicEncryptionKey: returned directly below M, encrypted from M on.
     */
    public static final byte[] PREF_STATIC_ENCRYPTION_KEY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * 16-byte IV, one AES block, used by encrypt, so with the same Keystore key the same input
     * always gives the same ciphertext; the key is generated with
     * setRandomizedEncryptionRequired(false) because the Keystore would otherwise reject an IV
     * supplied by the caller.
     */
    private static final byte[] PREF_StaticIV = {'/', '1', 9, 'D', '/', '1', 9, 'D', '/', '1', 9, 'D', '/', '1', 9, 'D'};

    public static String PREF_FIRST_OPEN = "firstOpen";
    public static String PREF_UPGRADE_SYSTEM_KEY = "upgradeSystemKey";

    public static String PREF_SERVER_HOST = "serverHost";
    public static String PREF_SERVER_PORT = "serverPort";
    public static String PREF_SYSTEM_KEY = "systemKey";
    public static String PREF_SYSTEM_KEY_V2 = "systemKey2";
    public static String PREF_VIBRATE = "vibrate";
    public static String PREF_SILENT_ON_CHARGE = "silentOnCharge";
    public static String PREF_BLUETOOTH_LOCATION = "bluetoothLocation";
    public static String PREF_BLUETOOTH_LOCATION_ADDRESS = "bluetoothLocationAddress";
    public static String PREF_CURRENT_USER = "currentUser";
    public static String PREF_CURRENT_USER_ID = "currentUserID";

    public static String PREF_DEVICE_NAME = "deviceName";
    public static String PREF_DEVICE_ID = "deviceID";

    public static String PREF_DEVICE_LANGUAGE = "deviceLanguage";
    public static String PREF_PIN_NUMBER = "pinNumber";
    public static String PREF_SCREEN_SCALE = "screenScale";
    public static String PREF_NOTIFY_DISCONNECT_MINS = "notifyAfterDisconnectMins";
    public static String PREF_DEVICE_MODE = "deviceMode";
    public static String PREF_VIRTUAL_CALL_POINT = "virtualCallPoint";
    public static String PREF_DISABLE_USER_LOGIN = "disableUserLogin";
    public static String PREF_LOGIN_METHOD = "LoginMethod";
    public static String PREF_CONNECTED = "connected";
    /**
     * TimerTileService compares this value with "yes" and forces its tile off on a match.
     */
    public static String PREF_LOGOUT_CLICKED = "logoutClicked";
    public static String PREF_SOUND_ALL_ALARMS = "soundAllAlarms";
    public static String PREF_AUTO_START = "autoStart";
    public static String PREF_AUTHENTICATED = "authenticated";
    public static String PREF_WORKER_LOCATION = "loneworkerlocation";
    /**
     * Stored as ints in minutes and read with Pref.getintValue; 0 disables that timer in
     * TimerTileService.startTimers.
     */
    public static String PREF_LONE_WORKER_CHECK_IN = "loneworkercheckin";
    public static String PREF_LONE_WORKER_NO_MOVEMENT = "loneworkernomovement";
    /**
     * Stored as strings and parsed to numbers by TimerTileService, which uses the defaults "60"
     * and "50".
     */
    public static String PREF_SEND_HELP_TIME_OUT = "sendHelpTimeOut";
    public static String PREF_MOTION_SENSITIVITY = "motion_sensitivity";
    /**
     * String flags where "0" means off; the sound ID is a numeric string that the tile service
     * reads with default "7".
     */
    public static String PREF_LONE_WORKER_ADD_SOUND = "lone_worker_add_sound";
    public static String PREF_LONE_WORKER_VIBRATE = "lone_worker_vibrate";
    public static String PREF_LONE_WORKER_SOUND_ID = "lone_worker_sound_id";

    //Keystore alias used for encryption
    public static String PREF_ENC_MASTER = "PREF_ENC_MASTER_1";


    //Lone worker
    public static  String PREF_TIMER_ENABLED = "loneWorkerEnabled";

    public static String PREF_IS_APP_IN_BACKGROUND = "isAppInBackground";

    public static String PREF_IS_SEND_FOR_HELP_ACTIVE = "isSendHelpActive";

    public static String PREF_CHECK_ALARMS = "checkAlarms";
    //Default menu
    public static String PREF_DEFAULT_MENU = "defaultMenu";
    //Lone worker tile state
    public static String PREF_TIMER_TILE_STATE = "false";

    /**
     * Shared static lists created once when the class loads; ArrayList is not thread-safe, so code
     * on different threads must coordinate its access.
     */
    public static ArrayList<ModelAlarms> LIST_ALARMS = new ArrayList<>();
    public static ArrayList<ModelAlarms> LIST_ALARMS_SERVICE = new ArrayList<>();
    public static ArrayList<ModelAlarmActivate> LIST_ALARMS_ACTIVATE = new ArrayList<>();
    public static ArrayList<ModelAlarmHistory> LIST_ALARMS_HISTORY = new ArrayList<>();


    private static byte[] PREF_DYNAMIC_ENCRYPTION_KEY = new byte[]{};


    /**
     * Returns false on every device below M, so nothing counts as secured there; from M on only
     * PREF_SYSTEM_KEY_V2, PREF_PIN_NUMBER and PREF_DEVICE_ID give true. A null keyName throws
     * NullPointerException on M and later.
     */
    public static Boolean getSecuredKeyValueTypes(final String keyName){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return  false;
        }else{
            if (keyName.equals(PREF_SYSTEM_KEY_V2) || keyName.equals(PREF_PIN_NUMBER) || keyName.equals(PREF_DEVICE_ID)){
                return true;
            }
        }
        return false;
    }


    /**
     * Loads the Android Keystore (load(null) must run before any lookup) and returns the secret
     * stored under PREF_ENC_MASTER, or null when there is no entry or a keystore exception occurs.
     * The cast expects a secret-key entry; another entry type would throw ClassCastException,
     * which is not caught here.
     */
    private static SecretKey getKeyValue() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secretKey = null;
            try {
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(PREF_ENC_MASTER, null);
                if (secretKeyEntry != null){
                    secretKey = secretKeyEntry.getSecretKey();
                }
            } catch (UnrecoverableEntryException e) {
                e.printStackTrace();
                secretKey = null;
            }
            return secretKey;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Runs lookup, generate, lookup: generateKey stores the new key in the Keystore and its return
     * value is dropped, so the second getKeyValue call is what picks it up. Below M nothing is
     * generated, so the result is null unless an entry already exists.
     */
    private static SecretKey getEncryptionKey() {

        SecretKey secretKey = getKeyValue();
        if (secretKey != null){
            return secretKey;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // AES-256 with CBC and PKCS7 padding; these settings must match the
                // "AES/CBC/PKCS7Padding" transformation in encrypt and decrypt, or the Keystore
                // refuses to initialize the cipher.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(PREF_ENC_MASTER,
                        KeyProperties.PURPOSE_ENCRYPT| KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(false)
                        .setKeySize(256);
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(builder.build());
                keyGenerator.generateKey();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        secretKey = getKeyValue();
        if (secretKey != null){
            return secretKey;
        }

        return null;

    }


    /**
     * Returns ciphertext when the key and cipher work, null when no key is available, and the
     * unchanged input if any cipher step throws. Example: an 11-byte input pads to one 16-byte
     * block, giving 16 bytes of ciphertext.
     */
    private static byte[] encrypt(final byte[] prefMasterKey) {
        byte[] clear = prefMasterKey;
        try {
            SecretKey secretKey = getEncryptionKey();
            if (secretKey != null){
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", getKeyStoreProvider());
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(PREF_StaticIV));
                clear = cipher.doFinal(prefMasterKey);
            } else {
                clear = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clear;
    }

    /**
     * Follows the same return rules as encrypt: output when it works, null without a key, the
     * input unchanged on an exception.
     */
    private static byte[] decrypt(final byte[] prefMasterKey) {
        byte[] clear = prefMasterKey;
        try {
            SecretKey secretKey = getEncryptionKey();
            if (secretKey != null){
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", getKeyStoreProvider());
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                clear = cipher.doFinal(prefMasterKey);
            } else {
                clear = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clear;
    }

    /**
     * Below M this returns the static bytes; from M on it returns the result of encrypt, which may
     * also be null or the unchanged bytes. With the fixed IV and a persisted Keystore key,
     * repeated calls on one install give the same bytes.
     */
    public static byte[] getPrefDynamicEncryptionKey() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return PREF_STATIC_ENCRYPTION_KEY;
        }else{
            return encrypt(PREF_STATIC_ENCRYPTION_KEY);
        }
    }


    /**
     * Provider name passed to Cipher.getInstance; if no provider with this name is registered, the
     * exception is caught inside encrypt or decrypt.
     */
    private static String getKeyStoreProvider() {
        return "AndroidKeyStoreBCWorkaround";
    }

}
