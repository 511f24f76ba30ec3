/*
 * Defines the shared string keys and small enums used across the app, with no state and no running
 * code. The strings sit in nested interfaces that group them by area: actions, settings, the
 * no-movement, send-help and check-in timers, and Bluetooth LE. Every value starts with the
 * package name, then the group, then a lowercase key. Keys in different groups therefore stay
 * distinct even when their member names match; ON_TICK, for example, appears in three groups with
 * three different strings. All fields are compile-time constants, so code that uses them has the
 * values inlined and must be recompiled when one changes.
 */
package com.fentatra.ECallMobile.utils;

public class Constants {
    /**
     * Fields declared in an interface are implicitly public, static and final, so none of these
     * strings can be reassigned at run time even though final is not written.
     */
    public interface ACTION {
        public static String STOP_TIMER = "com.fentatra.ECallMobile.action.stop_timer";
        public static String STOP_TIMER_TILE = "com.fentatra.ECallMobile.action.stop_timer_tile";
        public static String START_TIMER = "com.fentatra.ECallMobile.action.start_timer";
        public static String TIMER_INACTIVE = "com.fentatra.ECallMobile.action.timer_inactive";
        /**
         * ACTION.TIMER_TYPE ends in action.timer_type while TIMER_SEND_HELP.TIMER_TYPE ends in
         * timer_send_help.timer_type, so the sending and receiving side must use the same constant
         * for a match.
         */
        public static String TIMER_TYPE = "com.fentatra.ECallMobile.action.timer_type";
        public static String GET_TIMER_STATUS = "com.fentatra.ECallMobile.action.get_timer_status";
        public static String GET_SENDHELP_TIMER_STATUS = "com.fentatra.ECallMobile.action.get_send_help_timer_status";
        /**
         * This string differs from TIMER_SEND_HELP.ADD_SOUND, so the two are not interchangeable
         * when matched with equals.
         */
        public static String SEND_HELP_ADD_SOUND = "com.fentatra.ECallMobile.action.send_help_add_sound";
        public static String SEND_HELP_I_AM_OK = "com.fentatra.ECallMobile.action.send_help_i_am_ok";
        public static String LONE_WORKER_SETTINGS = "com.fentatra.ECallMobile.action.lone_worker_settings";
        public static String SET_SEND_HELP_SETTINGS ="com.fentatra.ECallMobile.action.send_help_settings";
        public static String BLE = "com.fentatra.ECallMobile.action.ble";
        public static String ACTIVATE_ALARM = "com.fentatra.ECallMobile.action.activate_alarm";
        public static String UPDATE_PHONE_STATE = "com.fentatra.ECallMobile.action.update_phone_state";
        public static String BLE_UI = "com.fentatra.ECallMobile.action.ble_ui";
        public static String CANCEL_BLE_NOTIFICATION = "com.fentatra.ECallMobile.action.cancel_ble_notification";
        public static String SEND_BLE_NOTIFICATION = "com.fentatra.ECallMobile.action.send_ble_notification";
        public static String BT_LOCATION = "com.fentatra.ECallMobile.action.bt_location";
        public static String BT_LOCATION_SERVICE = "com.fentatra.ECallMobile.action.bt_location_service";
        public static String BT_LOCATION_NOTIFICATION_TITLE = "com.fentatra.ECallMobile.action.bt_location_notification_title";
        public static String BT_LOCATION_NOTIFICATION_CONTENT = "com.fentatra.ECallMobile.action.bt_location_notification_content";
        public static String BT_LOCATION_ON = "com.fentatra.ECallMobile.action.bt_location_on";
        public static String BT_LOCATION_OFF = "com.fentatra.ECallMobile.action.bt_location_off";
        public static String BT_LOCATION_SCANNING = "com.fentatra.ECallMobile.action.bt_location_scanning";
        public static String BT_LOCATION_SCANNED_ADDRESS = "com.fentatra.ECallMobile.action.bt_location_scanned_address";
        public static String TEST_SOUND = "com.fentatra.ECallMobile.action.test_sound";
        public static String SEND_HELP_NOTIFICATION = "com.fentatra.ECallMobile.action.send_help_notification";
        public static String APP_IN_FOREGROUND = "com.fentatra.ECallMobile.action.app_in_foreground";
        public static String APP_IN_BACKGROUND = "com.fentatra.ECallMobile.action.app_in_background";

    }
    /**
     * SOUND_ID here and TIMER_SEND_HELP.SOUND_ID differ in their middle segment (settings versus
     * timer_send_help), so a value stored under one key is not found under the other.
     */
    public interface SETTINGS{
        public static String WORKER_CHECK_IN = "com.fentatra.ECallMobile.settings.worker_check_in";
        public static String WORKER_NO_MOVEMENT = "com.fentatra.ECallMobile.settings.worker_no_movement";
        public static String WORKER_LOCATION = "com.fentatra.ECallMobile.settings.worker_location";
        public static String SOUND_ID = "com.fentatra.ECallMobile.settings.sound_id";

    }
    /**
     * The three timer groups reuse ON_TICK, ON_FINISHED, TIME_LEFT and SEND_HELP_TIMEOUT, and two
     * of them also reuse ON_START, INPUT_NAME or DURATION. Every string still differs by its group
     * segment, so these names should be written qualified, because after importing two groups the
     * simple names are ambiguous.
     */
    public interface TIMER_NO_MOVEMENT{
        public static String INPUT_NAME = "com.fentatra.ECallMobile.timer_no_movement.input_name";
        public static String DURATION = "com.fentatra.ECallMobile.timer_no_movement.duration";
        public static String ON_TICK = "com.fentatra.ECallMobile.timer_no_movement.tick";
        public static String ON_START = "com.fentatra.ECallMobile.timer_no_movement.start";
        public static String ON_FINISHED = "com.fentatra.ECallMobile.timer_no_movement.finished";
        public static String TIME_LEFT = "com.fentatra.ECallMobile.timer_no_movement.time_left";
        public static String SEND_HELP_TIMEOUT = "com.fentatra.ECallMobile.timer_no_movement.send_help_time_out";
        public static String MOTION_SENSITIVITY = "com.fentatra.ECallMobile.timer_no_movement.motion_sensitivity";



    }
    public interface TIMER_SEND_HELP{
        public static String ON_TICK = "com.fentatra.ECallMobile.timer_send_help.tick";
        public static String ON_TICK10 = "com.fentatra.ECallMobile.timer_send_help.tick10";
        public static String ON_START = "com.fentatra.ECallMobile.timer_send_help.start";
        public static String ON_FINISHED = "com.fentatra.ECallMobile.timer_send_help.finished";
        public static String TIME_LEFT = "com.fentatra.ECallMobile.timer_send_help.time_left";
        public static String TIMER_TYPE = "com.fentatra.ECallMobile.timer_send_help.timer_type";
        public static String VIBRATE= "com.fentatra.ECallMobile.timer_send_help.vibrate";
        public static String SEND_HELP_TIMEOUT = "com.fentatra.ECallMobile.timer_send_help.send_help_time_out";
        public static String CANCEL = "com.fentatra.ECallMobile.timer_send_help.cancel";
        /**
         * The last segment is send_help_play_sound, not play_sound, so a typed literal built from
         * the member name would not match this value.
         */
        public static String PLAY_SOUND = "com.fentatra.ECallMobile.timer_send_help.send_help_play_sound";
        public static String SOUND_ID = "com.fentatra.ECallMobile.timer_send_help.sound_id";
        public static String ADD_SOUND= "com.fentatra.ECallMobile.timer_send_help.add_sound";

    }

    public interface CHECK_IN_TIMER{
        public static String INPUT_NAME = "com.fentatra.ECallMobile.check_in_timer.input_name";
        public static String DURATION = "com.fentatra.ECallMobile.check_in_timer.duration";
        public static String ON_TICK = "com.fentatra.ECallMobile.check_in_timer.tick";
        public static String ON_FINISHED = "com.fentatra.ECallMobile.check_in_timer.finished";
        public static String TIME_LEFT = "com.fentatra.ECallMobile.check_in_timer.time_left";
        public static String SEND_HELP_TIMEOUT = "com.fentatra.ECallMobile.check_in_timer.send_help_time_out";

    }
    /**
     * Declaration order fixes ordinal(): CHECK_IN is 0, NO_MOVEMENT 1 and BOTH 2. Inserting or
     * reordering constants changes those numbers and the order returned by values().
     * Constants.TIMER_TYPE is this enum, while ACTION.TIMER_TYPE and TIMER_SEND_HELP.TIMER_TYPE
     * are strings.
     */
    public enum TIMER_TYPE{
        CHECK_IN,NO_MOVEMENT,BOTH
    }
    public enum ACTIVITY_ACTION {
        CREATE,RESUME,PAUSE
    }
    /**
     * Ordinals follow declaration order, from DEFAULT at 0 to BLUETOOTH_LOCATION at 5, so adding a
     * constant in the middle shifts every later ordinal.
     */
    public enum NotificationID{
        DEFAULT,
        TCP_CONNECTION,
        ALARM,
        LONE_WORKER,
        BLUETOOTH_LE,
        BLUETOOTH_LOCATION
    }
    /**
     * Constants.BLE is this interface, while Constants.ACTION.BLE is a single string; the same
     * holds for BLE_UI, and the names only coincide.
     */
    public interface BLE {
        public static String STOP_SERVICE = "com.fentatra.ECallMobile.ble.stop_service";
        public static String FORGET_DEVICE = "com.fentatra.ECallMobile.ble.forget_device";
        public static String STOP_SCAN = "com.fentatra.ECallMobile.ble.stop_scan";
        public static String START_SCAN = "com.fentatra.ECallMobile.ble.start_scan";
        public static String CANCEL_BL_ALARM = "com.fentatra.ECallMobile.ble.cancel_bl_alarm";
    }
    public interface BLE_UI{
        /**
         * The value ends in update_battery_Status with a capital S, and equals is case-sensitive,
         * so only this exact string matches.
         */
        public static String UPDATE_UI = "com.fentatra.ECallMobile.ble_ui.update_battery_Status";
        public static String BATTERY_STATUS = "com.fentatra.ECallMobile.ble_ui.battery_status";
        public static String SCANNED_DEVICE = "com.fentatra.ECallMobile.ble_ui.scanned_device";
        public static String ACTIVE_ALARM_UI = "com.fentatra.ECallMobile.ble_ui.active_alarm_ui";

    }
}
