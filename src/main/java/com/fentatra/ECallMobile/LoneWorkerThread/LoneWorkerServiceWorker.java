/*
 * A WorkManager worker that watches the accelerometer for as long as its work runs. Each strong
 * enough reading restarts a 10-second countdown. When the countdown ends, a sound resource plays
 * every 3 seconds on a background thread until the work is stopped or
 * MyApplication.isServiceOngoing turns false. doWork blocks on a one-count latch that only
 * stopMedia opens, after it has stopped playback, cancelled the app's notifications, unregistered
 * the listener and written the result. stopMedia runs through onStopped, which WorkManager calls
 * on cancellation and which the playback thread also calls when its loop ends.
 */
package com.fentatra.ECallMobile.LoneWorkerThread;

import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fentatra.ECallMobile.R;
import com.fentatra.ECallMobile.utils.MyApplication;

import java.util.concurrent.CountDownLatch;

public class LoneWorkerServiceWorker extends Worker {
    /**
     * Id under which addNotification posts, so a second post replaces the first rather than adding
     * another.
     */
    public static final int NOTIFICATION_ID = 101;
    NotificationCompat.Builder builder;
    private SensorManager sensorManager;
    SensorEventListener listener;
    MediaPlayer player;
    CountDownTimer timer;
    /**
     * Holds the value doWork returns; it stays null until stopMedia or the early-stop branch sets
     * it to success.
     */
    final Result[] result = {null};
    /**
     * Count of one: the first countDown releases doWork, and later calls from a repeated stopMedia
     * have no further effect.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1);

    public LoneWorkerServiceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {

                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    LoneWorkerServiceWorker.this.getAccelerometer(event);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // The listener is removed in stopMedia, which doWork waits for.
        sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);


        // If a stop was already requested, tear down at once so the await below returns without
        // waiting for a sensor event.
        if (isStopped()) {
            stopMedia();
            result[0] = Result.success();
            countDownLatch.countDown();
        }

        // The work lasts until stopMedia releases the latch and sets the result.
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result[0];
    }



    private void stopMedia() {
           Log.e("Broadcast received", "DDDDDD");
            if (player != null) {
                player.stop();
            }

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        sensorManager.unregisterListener(listener);
        result[0] = Result.success();
        // The result is written before the latch opens, so doWork never reads it before it is set.
        countDownLatch.countDown();
        // Cancelling a pending countdown keeps it from starting playback after the worker has
        // stopped.
        if (timer != null) {
            timer.cancel();
        }
    }

    private void  getAccelerometer(SensorEvent event) {
        float[] values = event.values;
        // Movement
        float x = values[0];
        float y = values[1];
        float z = values[2];



        // Squared acceleration magnitude divided by g squared, so a device at rest gives about 1.
        // Example: x=0, y=0, z=14 gives 196 / 96.17 ≈ 2.04, which reaches the threshold; the
        // threshold equals a magnitude of about 13.9 m/s².
        float accelerator = (x * x + y * y + z * z) / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);


        if (accelerator >= 2)
        {
            // Any earlier countdown is dropped, so the sound starts 10 seconds after the last
            // strong reading, not the first.
            if (timer != null) {
                timer.cancel();
            }
            // 10000 ms in total, ticking once per second only to log the seconds left.
            timer = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.e("DDDDDD", "seconds remaining: " + millisUntilFinished / 1000);
                }

                @Override
                public void onFinish() {
                    try {
                        // A player left by an earlier countdown is stopped before a new one
                        // replaces it.
                        if (player != null) {
                            player.stop();
                        }
                        player = MediaPlayer.create(getApplicationContext(), R.raw.sms);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Replays the same player every 3 seconds; both conditions are
                                // checked again on each pass.
                                while (!isStopped() && MyApplication.isServiceOngoing) {
                                    player.setLooping(false);
                                    player.setVolume(1.0f, 1.0f);
                                    player.start();
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Runs stopMedia through onStopped, which opens the latch and lets
                                // doWork return.
                                onStopped();
                            }
                        }).start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            timer.cancel();
            timer.start();


        }
    }

    /**
     * Builds a max-priority notification on the "lone_worker_notification" channel and posts it
     * under NOTIFICATION_ID; nothing is posted when the manager is null.
     */
    private void addNotification() {
        builder = new NotificationCompat.Builder(getApplicationContext(), "lone_worker_notification")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Lone Worker Mode")
                .setPriority(NotificationCompat.PRIORITY_MAX);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Called by WorkManager on cancellation and by the playback thread. Either way, stopMedia
     * releases doWork.
     */
    @Override
    public void onStopped() {

        Log.e("DDDDDD", "called");
        stopMedia();
        super.onStopped();
    }
}
