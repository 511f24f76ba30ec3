/*
 * Lets the user edit lone-worker settings (vibration, extra sound, which sound, motion sensitivity
 * and send-help timeout), filling each widget from Pref in onCreate and writing each change back
 * to Pref. Changes to vibration, extra sound, sound choice and timeout are also sent with
 * sendBroadcast, using intents built by Utils. Motion sensitivity is only stored in Pref, and its
 * value is handed back as a result extra when the back arrow is pressed. Both seek bars swallow
 * direct touches, so their values move only through the plus and minus buttons, in steps of 5 for
 * sensitivity and 10 for the timeout. The spinner's rows each carry an image whose tap broadcasts
 * a test-sound request for that row, and the screen finishes itself when the whole app process
 * pauses.
 */
package com.fentatra.ECallMobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.Utils;
import com.thekhaeng.pushdownanim.PushDownAnim;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.SeekParams;
import com.warkiz.tickseekbar.TickSeekBar;

public class LoneWorkerSettingsActivity extends AppCompatActivity {
    public static final String TAG = "LoneWorkerSettingsTag";

    ImageView ivBack, ivCheckInTimePlus, ivCheckInTimeMinus, ivSendHelpTimeOutPlus, ivSendHelpTimeOutMinus;
    CheckBox cbVibrateSettings, cbAddSound;
    private Spinner spinnerDropDownSound;
    TextView txt_motion_sensitivity, txtSendHelpTimeOut;
    TickSeekBar tsbMotionSensitivity, tsbSendHelpTimeOut;
    /**
     * Sensitivity string read from Pref in onCreate; it is not refreshed when the bar changes
     * later.
     */
    String motion;
    /**
     * Kept in a field so onDestroy can remove the same instance it added to the process lifecycle.
     */
    DefaultLifecycleObserver processObserver;

    /**
     * A row's position in this array is the sound id saved in Pref and broadcast, so reordering or
     * inserting entries changes which sound an already saved id points to.
     */
    private static final String[] soundList = {
            "None",
            "Notify 1",
            "Notify 2",
            "Door Bell",
            "Bell 1",
            "Bell 2",
            "Bell 3",
            "Bing 1",
            "Bing 2",
            "Bing 3",
            "Alarm 1",
            "Alarm 2",
            "Alarm 3",
            "Siren"
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        setContentView(R.layout.activity_lone_worker_setting);
        ivBack = findViewById(R.id.ivBack);
        tsbMotionSensitivity = findViewById(R.id.tsbCheckIn);
        txt_motion_sensitivity = findViewById(R.id.txt_motion_sensitivity);
        ivCheckInTimePlus = findViewById(R.id.ivPlus);
        ivCheckInTimeMinus = findViewById(R.id.ivMinus);
        tsbSendHelpTimeOut = findViewById(R.id.tsbSendHelp);
        txtSendHelpTimeOut = findViewById(R.id.txt_send_help_timeout);
        ivSendHelpTimeOutPlus = findViewById(R.id.ivSendHelpTimeOutPlus);
        ivSendHelpTimeOutMinus = findViewById(R.id.ivSendHelpTimeOutMinus);
        cbVibrateSettings = findViewById(R.id.cbVibrateSettings);
        cbAddSound = findViewById(R.id.cbAddSound);
        spinnerDropDownSound = findViewById(R.id.spinner);

        // Timeout range is 0 to 60 and sensitivity range is 0 to 100; the plus and minus handlers
        // hide their buttons at these same bounds.
        tsbSendHelpTimeOut.setMax(60);
        tsbSendHelpTimeOut.setMin(0);
        tsbMotionSensitivity.setMax(100);
        tsbMotionSensitivity.setMin(0);

        // Stored as "1" or "0" strings; any value other than "0", including the default "1", shows
        // the box checked.
        String vibrateSetting = Pref.getStringValue(this, Config.PREF_LONE_WORKER_VIBRATE, "1");
        // The checked state is set before the listener is attached further down, so filling the
        // box here does not write Pref back or send a broadcast.
        if (vibrateSetting.equals("0")) cbVibrateSettings.setChecked(false);
        else cbVibrateSettings.setChecked(true);

        String addSound = Pref.getStringValue(this, Config.PREF_LONE_WORKER_ADD_SOUND, "0");
        if (addSound.equals("0")) cbAddSound.setChecked(false);
        else cbAddSound.setChecked(true);

        CustomAdapter customAdapter = new CustomAdapter(this, android.R.layout.simple_spinner_item, soundList);
        customAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDropDownSound.setAdapter(customAdapter);

        // Saved spinner position, default 7, which is "Bing 1" in soundList; parseInt throws if
        // the stored string is not a whole number.
        int selectedDropDownSound = Integer.parseInt(Pref.getStringValue(this, Config.PREF_LONE_WORKER_SOUND_ID, "7"));
        spinnerDropDownSound.setSelection(selectedDropDownSound);

        motion = Pref.getStringValue(this, Config.PREF_MOTION_SENSITIVITY, "50");
        // Pref holds the value as text, so it is parsed to a float for the bar and shown unchanged
        // in the label.
        tsbMotionSensitivity.setProgress(Float.parseFloat(motion));
        txt_motion_sensitivity.setText(motion);

        String sendHelpTimeOut = Pref.getStringValue(this, Config.PREF_SEND_HELP_TIME_OUT, "60");
        tsbSendHelpTimeOut.setProgress(Float.parseFloat(sendHelpTimeOut));
        txtSendHelpTimeOut.setText(sendHelpTimeOut);

        // Returns the bar's current progress to the caller as the "Motion" string extra; setResult
        // must run before finish for the caller to receive it.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int sensitivity = tsbMotionSensitivity.getProgress();
                Intent intent = new Intent();
                intent.putExtra("Motion", String.valueOf(sensitivity));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Raises sensitivity by 5. The button checks work on the new value: from 0 the result 5
        // shows the minus button again, and from 95 the result 100 hides this plus button.
        ivCheckInTimePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int val = tsbMotionSensitivity.getProgress();
                int value = val + 5;
                // The label is set from getProgress after setProgress, so it shows whatever value
                // the bar accepted rather than the computed sum.
                if (value == 5) ivCheckInTimeMinus.setVisibility(View.VISIBLE);
                if (value == 100) ivCheckInTimePlus.setVisibility(View.GONE);
                tsbMotionSensitivity.setProgress(value);
                txt_motion_sensitivity.setText(String.valueOf(tsbMotionSensitivity.getProgress()));
            }
        });

        // Lowers sensitivity by 5: reaching 95 (from 100) shows the plus button again, reaching 0
        // hides this minus button, and any other result keeps it visible.
        ivCheckInTimeMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("src", "Decreasing value...");
                int val = tsbMotionSensitivity.getProgress();
                int value = val - 5;
                if (value == 95) {
                    ivCheckInTimePlus.setVisibility(View.VISIBLE);
                } else {
                    if (value == 0) {
                        ivCheckInTimeMinus.setVisibility(View.GONE);
                    } else ivCheckInTimeMinus.setVisibility(View.VISIBLE);
                }
                tsbMotionSensitivity.setProgress(value);
                txt_motion_sensitivity.setText(String.valueOf(tsbMotionSensitivity.getProgress()));
            }
        });

        // Raises the timeout by 10, treating a negative progress as 0. From 0 the result 10 shows
        // the minus button; from 50 the result 60 hides this plus button. Only setProgress is
        // called here, so the label, Pref and broadcast depend on the bar's onSeeking listener.
        ivSendHelpTimeOutPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int valueToAdd = 10;
                int val = tsbSendHelpTimeOut.getProgress();
                if (val < 0) val = 0;
                int value = val + valueToAdd;
                if (value <= 10) ivSendHelpTimeOutMinus.setVisibility(View.VISIBLE);
                if (value >= 60) ivSendHelpTimeOutPlus.setVisibility(View.GONE);
                tsbSendHelpTimeOut.setProgress(value);
            }
        });

        // Lowers the timeout by 10. Any result under 60 shows the plus button again; a result of 0
        // or less hides this minus button and is then clamped to 0, so from 10 or 0 the bar ends
        // at 0.
        ivSendHelpTimeOutMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int valueToSub = 10;
                int val = tsbSendHelpTimeOut.getProgress();
                if (val < 0) val = 0;
                int value = val - valueToSub;
                if (value < 60) ivSendHelpTimeOutPlus.setVisibility(View.VISIBLE);
                if (value <= 0) {
                    ivSendHelpTimeOutMinus.setVisibility(View.GONE);
                } else ivSendHelpTimeOutMinus.setVisibility(View.VISIBLE);
                if (value < 0) value = 0;
                tsbSendHelpTimeOut.setProgress(value);
            }
        });

        // Each progress change updates the label and saves the new value straight to Pref; nothing
        // is broadcast for sensitivity, so anything that uses it must read Pref or the result
        // extra.
        tsbMotionSensitivity.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                String s = String.valueOf(seekParams.progress);
                Log.d(TAG, "tsbMotionSensitivity-onSeeking " + s);
                txt_motion_sensitivity.setText(s);
                Pref.setStringValue(LoneWorkerSettingsActivity.this, Config.PREF_MOTION_SENSITIVITY, s);
            }

            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {
            }
        });

        // Returning true consumes every touch, so the bar never handles drags and changes only
        // through the plus and minus buttons.
        tsbMotionSensitivity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            //Disable touch events
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Each timeout change updates the label, saves it to Pref and broadcasts a settings update
        // built with -1 and the new progress.
        tsbSendHelpTimeOut.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            synchronized public void onSeeking(SeekParams seekParams) {
                txtSendHelpTimeOut.setText(String.valueOf(seekParams.progress));
                Pref.setStringValue(LoneWorkerSettingsActivity.this, Config.PREF_SEND_HELP_TIME_OUT, String.valueOf(seekParams.progress));
                sendBroadcast(Utils.sendUpdateToServiceSettings(LoneWorkerSettingsActivity.this, -1, seekParams.progress));
            }

            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {
            }
        });

        // Consumes every touch in the same way as the sensitivity bar, so the timeout changes only
        // by the buttons in steps of 10.
        tsbSendHelpTimeOut.setOnTouchListener(new View.OnTouchListener() {
            @Override
            //Disable touch events
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Saves "1" or "0" to match the box and broadcasts the same true or false through Utils.
        cbVibrateSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    Pref.setStringValue(LoneWorkerSettingsActivity.this, Config.PREF_LONE_WORKER_VIBRATE, "1");
                    sendBroadcast(Utils.sendUpdateToServiceVibrate(LoneWorkerSettingsActivity.this, true));
                } else {
                    Pref.setStringValue(LoneWorkerSettingsActivity.this, Config.PREF_LONE_WORKER_VIBRATE, "0");
                    sendBroadcast(Utils.sendUpdateToServiceVibrate(LoneWorkerSettingsActivity.this, false));
                }
            }
        });

        // Same pattern as vibration: stores "1" or "0" and broadcasts the new flag.
        cbAddSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    Pref.setStringValue(LoneWorkerSettingsActivity.this, Config.PREF_LONE_WORKER_ADD_SOUND, "1");
                    sendBroadcast(Utils.sendUpdateToServiceAddSound(LoneWorkerSettingsActivity.this, true));
                } else {
                    Pref.setStringValue(LoneWorkerSettingsActivity.this, Config.PREF_LONE_WORKER_ADD_SOUND, "0");
                    sendBroadcast(Utils.sendUpdateToServiceAddSound(LoneWorkerSettingsActivity.this, false));
                }
            }
        });

        // Stores the selected position as a string, the same form onCreate parses, and broadcasts
        // the position as the sound id.
        spinnerDropDownSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Pref.setStringValue(LoneWorkerSettingsActivity.this, Config.PREF_LONE_WORKER_SOUND_ID, String.valueOf(i));
                sendBroadcast(Utils.sendUpdateToServiceSoundID(LoneWorkerSettingsActivity.this, i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Gives the back arrow and the four step buttons the same press animation: scale 1.2, 50
        // ms push and 125 ms release.
        PushDownAnim.setPushDownAnimTo(ivBack).setScale(PushDownAnim.MODE_SCALE, 1.2f).setDurationPush(50).setDurationRelease(125).setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR).setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR);
        PushDownAnim.setPushDownAnimTo(ivCheckInTimePlus).setScale(PushDownAnim.MODE_SCALE, 1.2f).setDurationPush(50).setDurationRelease(125).setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR).setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR);
        PushDownAnim.setPushDownAnimTo(ivCheckInTimeMinus).setScale(PushDownAnim.MODE_SCALE, 1.2f).setDurationPush(50).setDurationRelease(125).setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR).setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR);
        PushDownAnim.setPushDownAnimTo(ivSendHelpTimeOutPlus).setScale(PushDownAnim.MODE_SCALE, 1.2f).setDurationPush(50).setDurationRelease(125).setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR).setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR);
        PushDownAnim.setPushDownAnimTo(ivSendHelpTimeOutMinus).setScale(PushDownAnim.MODE_SCALE, 1.2f).setDurationPush(50).setDurationRelease(125).setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR).setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR);

        // This observer is on the whole process, not this screen. When the app as a whole goes to
        // the background, onPause closes this settings screen, so it is never left open behind
        // other apps. It is added on every onCreate and removed in onDestroy.
        processObserver = new DefaultLifecycleObserver() {
            @Override
            synchronized public void onStart(@NonNull LifecycleOwner owner) {
            }

            @Override
            synchronized public void onResume(@NonNull LifecycleOwner owner) {
            }

            @Override
            synchronized public void onPause(@NonNull LifecycleOwner owner) {
                finish();
            }
        };
        // Registers on the process-wide lifecycle; the matching removal is in onDestroy.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(processObserver);
    }

    @Override
    protected void onDestroy() {
        // Removing the observer stops the process lifecycle from keeping this finished activity
        // and calling finish on it at later app pauses.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(processObserver);
        super.onDestroy();
    }

    /**
     * Asks for a preview of sound id with a test-sound broadcast carrying the saved device id, or
     * an empty string if none is saved. setPackage limits delivery to receivers in this app's own
     * package.
     */
    private void playSound(int id) {
        String devId = Pref.getStringValue(this, Config.PREF_DEVICE_ID, "");
        Intent intent = new Intent("com.fentatra.ECallMobile.action.test_sound");
        intent.setPackage(getPackageName());
        intent.putExtra("device_id", devId);
        intent.putExtra("com.fentatra.ECallMobile.settings.sound_id", id);
        sendBroadcast(intent);
    }

    /**
     * Draws spinner rows from spinneritems with a text and a tappable image; getView and
     * getDropDownView share one builder, so the closed spinner and the open list look alike.
     */
    public class CustomAdapter extends ArrayAdapter<String> {
        Context context;
        int rid;
        String[] items = new String[]{};
        LayoutInflater inflater;
        /**
         * The text and image fields are overwritten on every row built and only hold the views of
         * the last row drawn.
         */
        TextView textview;
        CustomImageView imageview = null;

        public CustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.context = context;
            this.rid = textViewResourceId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Row count comes from the array passed in, which for this screen is soundList.
            return items.length;
        }

        @Override
        public View getDropDownView(int i, View convertView, ViewGroup parent) {
            return getCustomView(i, convertView, parent);
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            return getCustomView(i, convertView, parent);
        }

        /**
         * Reuses convertView when given and inflates a new row only when it is null. Because
         * reused views keep old state, the text, image index, click listener, font and color are
         * all set again on every call.
         */
        public View getCustomView(int i, View convertView, ViewGroup parent) {
            // Inflating the layout for the custom Spinner
            View layout = convertView;
            if (layout == null)
                layout = inflater.inflate(R.layout.spinneritems, parent, false);

            textview = (TextView) layout.findViewById(R.id.spinneritem_txt);
            imageview = (CustomImageView) layout.findViewById(R.id.spinneritem_iv);
            assignSound(imageview, i);
            textview.setText(items[i]);

            // Compares the row to the spinner's current selection: the selected row is drawn bold
            // and black, all others regular and gray.
            int pos = spinnerDropDownSound.getSelectedItemPosition();
            Typeface regularTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
            Typeface boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
            if (i == pos) {
                textview.setTypeface(boldTypeface);
                textview.setTextColor(Color.BLACK);
            } else {
                textview.setTypeface(regularTypeface);
                textview.setTextColor(Color.GRAY);
            }
            return layout;
        }

        /**
         * Tags the image with its row position and adds a press animation.
         */
        private void assignSound(CustomImageView imageView, int position) {
            imageView.setImageIndex(position);
            Utils.assignPushDownAnimationToButton(imageView, 1.2f);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The id is read back from the tapped view rather than captured from position,
                    // so a recycled view plays the sound of the row it shows now.
                    int id = ((CustomImageView) view).getImageIndex();
                    playSound(id);
                }
            });
        }
    }
}
