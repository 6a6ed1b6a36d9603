/*
 * Foreground service that runs one screen recording from a media-projection result. onCreate
 * enters the foreground with an initial notification and, when the setting is on, listens for
 * shakes. onStartCommand either forwards stop, pause or resume to the existing recorder, or builds
 * the recorder once from the projection result. The recorder reports back through the callbacks
 * object, which switches the notification to running, plays sounds, marks the application busy and
 * stops the service on shutdown.
 */
package com.lanlera.screenshot.recording;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import app.album.SettingsStore;
import app.util.ScreenshotLog;

import com.lanlera.screenshot.MainApplication;

public class RecordingService extends Service {

    private BaseRecorder recorder;
    /**
     * Guards the start path, so a second start intent is ignored for the life of this instance.
     */
    private boolean started;
    private SensorManager sensorManager;
    private Display display;
    /**
     * Passed to the recorder's constructor; each override runs when the recorder reports that
     * event.
     */
    private final ProjectionHost callbacks = new ProjectionHost() {
        @Override
        public void onStart() {
            ScreenshotLog.logLong("Moving service into the foreground with recording notification.");
            Notification notification = BaseRecorder.buildNotification(getApplicationContext(), null, BaseRecorder.RecordingState.RUNNING);
            // From API 34, startForeground takes the service types, built from the permissions
            // granted now.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                int foregroundServiceType = recordingServiceType();
                RecordingService.this.startForeground(BaseRecorder.NOTIFICATION_ID, notification, foregroundServiceType);
            } else {
                RecordingService.this.startForeground(BaseRecorder.NOTIFICATION_ID, notification);
            }
            ((MainApplication) getApplication()).setBusy(true);
        }


        @Override
        public void onShutdown() {
            ScreenshotLog.logLong("Shutting down.");
            stopSelf();
        }

        @Override
        public void onRefresh() {
            ((MainApplication) getApplication()).playCamStartSound();
        }

        @Override
        public void onStop() {
            Context context = getApplicationContext();
            // Before API 23, when the show-touches setting is on, the system touch indicator is
            // switched back off at stop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && SettingsStore.getInstance(context).isShowTouches()) {
                Settings.System.putInt(context.getContentResolver(), "show_touches", 0);
            }
            ((MainApplication) getApplication()).playCamStopSound();
            ((MainApplication) getApplication()).setBusy(false);
        }

        @Override
        public void onResume() {
            ((MainApplication) getApplication()).playCamStartSound();
        }

        @Override
        public void onPause() {

        }
    };
    /**
     * Stops the recording after three peaks above 2.5 g, each peak at least 200 ms after the last
     * and no more than 500 ms after it. Example: peaks at 0, 300 and 600 ms count 1, 2, 3 and
     * stop. A peak at 100 ms is dropped without moving lastShakeTime, and a gap over 500 ms
     * restarts the count at 1. The setting is read again on every event.
     */
    private SensorEventListener shakeListener = new SensorEventListener() {
        private long lastShakeTime;
        private int shakeCount;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!SettingsStore.getInstance(getApplicationContext()).isShakeStopRecording()) {
                return;
            }
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // gForce will be close to 1 when there is no movement.
            float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

            if (gForce > 2.5f) {
                Log.d("LISTENER", "force: " + gForce + " count: " + shakeCount);
                final long now = System.currentTimeMillis();
                if (lastShakeTime + 200 > now) {
                    return;
                }
                // reset the shake count after 500 ms
                if (lastShakeTime + 500 < now) {
                    shakeCount = 0;
                }
                lastShakeTime = now;
                shakeCount++;
                if (3 == shakeCount) {
                    // With the display off, a third peak does not stop the recording.
                    if (Display.STATE_OFF == display.getState()) {
                        return;
                    }

                    if (recorder != null) {
                        recorder.stopRecording();
                    }
                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Carries no "command" extra, so onStartCommand reads 0 and takes the start path.
     */
    public static Intent createStartIntent(Context context, int resultCode, Intent data) {
        Intent intent = new Intent(context, RecordingService.class);
        intent.putExtra("result-code", resultCode);
        intent.putExtra("data", data);
        return intent;
    }

    /**
     * Media projection is always included, and microphone and camera only when their runtime
     * permission is granted, because from API 34 the platform rejects a camera or microphone type
     * whose permission is missing.
     */
    private int recordingServiceType() {
        boolean hasAudio = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean hasCamera = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
        if (hasAudio) {
            type = type | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        if (hasCamera) {
            type = type | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        return type;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        throw new AssertionError("Not supported.");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The listener is registered only if the setting is on when the service is created; the
        // display is kept for the screen-state check.
        if (SettingsStore.getInstance(getApplicationContext()).isShakeStopRecording()) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_GAME);
            }
        }

        // Enters the foreground at once with the INIT notification, before any start command is
        // handled, as startForegroundService requires.
        Notification notification = BaseRecorder.buildNotification(getApplicationContext(), null, BaseRecorder.RecordingState.INIT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int foregroundServiceType = recordingServiceType();
            startForeground(BaseRecorder.NOTIFICATION_ID, notification, foregroundServiceType);
        } else {
            startForeground(BaseRecorder.NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        // The recorder is stopped before teardown, and busy is cleared here even if onStop never
        // ran.
        if (recorder != null) {
            recorder.stopRecording();
            recorder = null;
        }
        super.onDestroy();
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
        }
        ((MainApplication) getApplication()).setBusy(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands 1, 2 and 3 stop, pause and resume an existing recorder and do nothing if there
        // is none. Other nonzero values are ignored, and none of them touch started.
        int command = intent.getIntExtra("command", 0);
        if (command == 1) {
            if (recorder != null) {
                recorder.stopRecording();
            }
            return Service.START_NOT_STICKY;
        } else if (command == 2) {
            if (recorder != null) {
                recorder.pauseRecording();
            }
            return Service.START_NOT_STICKY;
        } else if (command == 3) {
            if (recorder != null) {
                recorder.resumeRecording();
            }
            return Service.START_NOT_STICKY;
        } else if (command != 0) {
            return Service.START_NOT_STICKY;
        }


        if (started) {
            ScreenshotLog.logLong("Already running! Ignoring...");
            return Service.START_NOT_STICKY;
        }

        ScreenshotLog.logLong("Starting up!");
        started = true;

        // 0 is Activity.RESULT_CANCELED and also the default when the extra is absent, so a
        // cancelled or incomplete request throws below.
        int resultCode = intent.getIntExtra("result-code", 0);
        Intent data = intent.getParcelableExtra("data");

        if (resultCode != 0 && data != null) {
            // Android Q and later get ModernScreenRecorder; older versions get ScreenRecorder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                recorder = new ModernScreenRecorder(this, callbacks, resultCode, data);
            } else {
                recorder = new ScreenRecorder(this, callbacks, resultCode, data);
            }

            // From Android R, prepareRecorder and startRecording are deferred 100 ms on a
            // main-thread Handler; older versions call startRecording at once without
            // prepareRecorder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                new Handler().postDelayed(()->this.startCapture(), 100L);
            } else {
                recorder.startRecording();
            }

        } else {
            throw new IllegalStateException("Result code or data missing.");
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Runs from the posted Runnable; prepareRecorder must come before startRecording.
     */
    private void startCapture() {
        recorder.prepareRecorder();
        recorder.startRecording();
    }

}
