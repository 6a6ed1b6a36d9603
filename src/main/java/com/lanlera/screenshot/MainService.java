/*
 * Runs as a service that takes screenshots and starts screen recordings. Requests come from start
 * intents (built by createCommandIntent and createScreenCaptureIntent), from the ServiceBinder, or
 * from a shake detected by the accelerometer listener. Every capture goes through scheduleCapture.
 * It uses the static projectionIntent directly when one is held and the needed permissions are
 * present; otherwise it opens ScreenshotActivity. A screenshot is saved by saveBitmap and then
 * shown in ScreenshotDialog. The foreground notification stays up while the screenshot setting is
 * on; otherwise it is removed after each capture.
 */
package com.lanlera.screenshot;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanlera.screenshot.recording.RecordingService;

import java.io.File;

import app.album.ScreenshotCallback;
import app.album.ScreenshotCapturer;
import app.album.ScreenshotUtils;
import app.album.SettingsStore;

import app.util.AnalyticsTracker;
import app.util.ScreenshotLog;

public class MainService extends Service {

    /**
     * Null means no projection grant is held. scheduleCapture passes a clone each time, so the
     * receivers never get this instance itself.
     */
    public static Intent projectionIntent;

    private Context context;
    private Binder binder;
    private SensorManager sensorManager;
    private Display display;
    private Handler handler;

    /**
     * Chooses the foreground service type in showForegroundNotification. It is overwritten by
     * every start intent and set to true by showScreenCaptureNotification.
     */
    private boolean screenCapture = false;
    private SensorEventListener shakeListener =
            new SensorEventListener() {

                // Time of the last counted peak and the number of peaks in the current burst. Both
                // are kept across events.
                private long lastShakeTime;
                private int shakeCount;

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (!SettingsStore.getInstance(context).isShakeOn()) {
                        return;
                    }
                    // Readings are divided by standard gravity. At rest the magnitude is about 1.
                    // Example: a reading of (24.5, 0, 9.81) m/s² gives sqrt(2.5² + 1²) ≈ 2.69,
                    // which is above the 2.5 threshold.
                    float gravityX = event.values[0] / SensorManager.GRAVITY_EARTH;
                    float gravityY = event.values[1] / SensorManager.GRAVITY_EARTH;
                    float gravityZ = event.values[2] / SensorManager.GRAVITY_EARTH;

                    float gForce = (float) Math.sqrt(gravityX * gravityX + gravityY * gravityY + gravityZ * gravityZ);
                    if (gForce > 2.5F) {
                        Log.d("LISTENER", "force: " + gForce + " count: " + shakeCount);
                        long now = System.currentTimeMillis();
                        // A peak within 200 ms of the last counted one is ignored as part of the
                        // same jolt. A gap of more than 500 ms starts a new burst.
                        if (lastShakeTime + 200L > now) {
                            return;
                        }

                        if (lastShakeTime + 500L < now) {
                            shakeCount = 0;
                        }

                        lastShakeTime = now;

                        // Example: peaks at 0, 300 and 600 ms count 1, 2 and 3 and trigger a
                        // capture. Peaks at 0, 300 and 900 ms reset the count at the third peak.
                        // The count keeps rising past 3 within one burst, so a burst can trigger
                        // at most one capture, and another needs a pause of more than 500 ms
                        // first.
                        if (3 == ++shakeCount) {
                            // No capture is taken while the display is off or the application's
                            // busy flag is set.
                            if (Display.STATE_OFF == display.getState() || ((MainApplication) getApplication()).isBusy()) {
                                return;
                            }
                            AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventShakeScreenshot);
                            Log.d("LISTENER", "doCapture");
                            scheduleCapture(0L, false);
                        }
                    }
                }
            };

    /**
     * The delay is in milliseconds. The direct path needs a projection intent, storage permission
     * below API 30 and, for recording on API 23 to 29, overlay permission. If any of these fails,
     * control falls through to ScreenshotActivity.
     */
    private void scheduleCapture(long delay, boolean isRecording) {
        if (projectionIntent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    || BaseActivity.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        || Settings.canDrawOverlays(context) || !isRecording) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isRecording) {
                                // -1 is the value of Activity.RESULT_OK.
                                startService(RecordingService.createStartIntent(MainService.this.context, -1, (Intent) MainService.projectionIntent.clone()));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (!SettingsStore.getInstance(MainService.this.context).isScreenshotOn()) {
                                        MainService.this.stopForeground(true);
                                    }
                                }
                            } else {
                                ScreenshotCapturer.getInstance().takeScreenshot(MainService.this.context, -1, (Intent) MainService.projectionIntent.clone(), new ScreenshotCallback() {
                                    @Override
                                    public void onScreenshot(Bitmap image) {
                                        Log.d("MainService", "onScreenshot called");
                                        MainApplication application = (MainApplication) MainService.this.getApplication();
                                        application.playCameraClickSound();
                                        // On success ScreenshotDialog opens with the URI string.
                                        // FLAG_ACTIVITY_NEW_TASK is required because the activity
                                        // is started from a service.
                                        Uri uri = saveBitmap(MainService.this.context, image);
                                        if (uri != null) {
                                            Intent popupIntent =
                                                    new Intent(MainService.this.context, ScreenshotDialog.class).putExtra("FileUri", uri.toString());
                                            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(popupIntent);
                                        } else {
                                            Toast.makeText(MainService.this.context, R.string.error, Toast.LENGTH_SHORT).show();
                                        }
                                        if (!SettingsStore.getInstance(MainService.this.context).isScreenshotOn()) {
                                            MainService.this.stopForeground(true);
                                        }
                                    }
                                });
                            }
                        }
                    }, delay);
                    // Skips the activity fallback below, since the capture is already scheduled.
                    return;
                }
            }
        }

        // The isRecording extra tells ScreenshotActivity which kind of capture was asked for.
        Intent i = new Intent(this, ScreenshotActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("isRecording", isRecording);
        startActivity(i);
        Log.d("MainService", "startActivity");
        // Applies the same rule as the direct path: unless the screenshot setting keeps the
        // notification, the foreground state ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!SettingsStore.getInstance(this.context).isScreenshotOn()) {
                this.stopForeground(true);
            }
        }
    }

    /**
     * The command values handled by onStartCommand are 0, 1, 2, 4 and 5.
     */
    public static Intent createCommandIntent(Context context, int command) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("command", command);
        return intent;
    }

    public static Intent createScreenCaptureIntent(Context context, int command, boolean screenCapture) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("command", command);
        intent.putExtra("ScreenCapture", screenCapture);
        return intent;
    }

    public static Uri saveBitmap(Context context, Bitmap image) {
        // The name is the current timestamp plus ".jpg".
        String fileName = ScreenshotUtils.currentTimestamp() + ".jpg";
        return saveBitmapToStorage(context, image, fileName);
    }

    /**
     * Returns the MediaStore URI, or null on failure. On API 30+ a row is inserted under
     * DCIM/Screenshots through RELATIVE_PATH and the image is written through its URI. Below that,
     * the file is written first and then indexed through the DATA column.
     */
    public static Uri saveBitmapToStorage(Context context, Bitmap image, String fileName) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Screenshots");
            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = context.getContentResolver();
            Uri insertedUri = resolver.insert(collection, values);
            ScreenshotLog.logErrorWithTag("MainService", "insert uri=" + insertedUri);
            if (insertedUri != null) {
                try {
                    if (ScreenshotUtils.saveBitmapToUri(context, image, insertedUri)) {
                        uri = insertedUri;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A row whose image was not written is removed, so no empty entry is left.
                if (uri == null) {
                    resolver.delete(insertedUri, null, null);
                }
            }
        } else {
            // Writing this path needs WRITE_EXTERNAL_STORAGE, which scheduleCapture checks below
            // API 30 before taking the direct path.
            File file = new File(ScreenshotUtils.getScreenshotDir(), fileName);
            try {
                if (ScreenshotUtils.saveBitmapToFile(context, image, file)) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    ScreenshotLog.logErrorWithTag("MainService", "insert uri=" + uri.toString());
                    ScreenshotLog.logErrorWithTag("MainService", "insert file=" + file.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return uri;
    }

    /**
     * Id 1 is used every time, so repeated calls update one notification. On API 34+ a service
     * type is required: media projection when screenCapture is set, falling back to short service
     * if that is refused. A null notification leaves the foreground state unchanged.
     */
    public void showForegroundNotification() {
        Notification notification = ScreenshotUtils.buildNotification(MainService.this.context);
        if (notification != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (this.screenCapture) {
                    try {
                        this.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Media projection type was refused; fall back to the short service type
                        this.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
                    }
                } else {
                    // Without screen capture, start with the short service type
                    this.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
                }
            } else {
                this.startForeground(1, notification);
            }
        }
    }

    /**
     * Applies only on API 26+. The screenshot setting keeps the notification pinned.
     */
    public void stopForegroundIfNotPinned() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!SettingsStore.getInstance(context).isScreenshotOn()) {
                MainService.this.stopForeground(true);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Called when a foreground service type's time limit, such as short service, runs out. The
     * service then stops itself.
     */
    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The application context is used for settings and activity starts so that these do not
        // hold the service itself.
        this.context = this.getApplicationContext();

        WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        this.display = mgr.getDefaultDisplay();

        this.sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        if (this.sensorManager != null) {
            Sensor accel = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accel != null) {
                // The listener stays registered for the whole life of the service. The shake
                // setting is checked on each event, so toggling it needs no re-registration.
                this.sensorManager.registerListener(this.shakeListener, accel, SensorManager.SENSOR_DELAY_GAME);
            }
        }

        // Created on the main thread, so delayed captures and their callbacks also run there.
        this.handler = new Handler();
        ScreenshotLog.logErrorWithTag("MainService", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and in that case there is nothing to do.
        if (intent == null) {
            return START_STICKY;
        }

        // A missing extra resets this to false.
        this.screenCapture = intent.getBooleanExtra("ScreenCapture", false);
        int command = intent.getIntExtra("command", 0);

        switch (command) {
            case 0:
                // Command 0 shows the notification only when the screenshot setting is on.
                if (SettingsStore.getInstance(context).isScreenshotOn()) {
                    showForegroundNotification();
                }
                break;
            case 1:
                // The delay defaults to 600 ms. A zero delay is logged as an overlay screenshot.
                // Any other delay is logged as a notification screenshot and collapses the status
                // bar, and the delay gives the bar time to close before the capture.
                final int delay = intent.getIntExtra("delayTime", 600);
                if (delay == 0) {
                    AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventOverlayScreenshot);
                } else {
                    AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventNotifyScreenshot);
                    ScreenshotUtils.collapseStatusBar(this.context);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    showForegroundNotification();
                }

                scheduleCapture(delay, false);
                break;
            case 2:
                // Command 2 starts a recording with no delay.
                AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventNotifyRecording);
                ScreenshotUtils.collapseStatusBar(this.context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    showForegroundNotification();
                }

                scheduleCapture(0L, true);
                break;
            case 4:
                // Command 4 shows the notification whatever the settings say. Command 5 cancels it
                // and leaves the foreground state. Any other value, such as 3, is ignored.
                showForegroundNotification();
                break;
            case 5:
                ScreenshotUtils.cancelNotification(context);
                stopForeground(true);
                break;
        }

        // Asks the system to restart the service after it is killed, which is why a null intent is
        // handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears MainActivity's projection-ready flag along with the service.
        MainActivity.projectionReady = false;
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this.shakeListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created on each bind. All of its methods forward to this service
        // instance.
        binder = new ServiceBinder();
        ScreenshotLog.logErrorWithTag("MainService", "onBind");
        return binder;
    }

    public class ServiceBinder extends Binder {
        public void showNotification() {
            MainService.this.showForegroundNotification();
        }

        public void showScreenCaptureNotification() {
            // Set before the call so that on API 34+ the media projection service type is
            // requested.
            MainService.this.screenCapture = true;
            MainService.this.showForegroundNotification();
        }

        public void stopForegroundNotification() {
            MainService.this.stopForegroundIfNotPinned();
        }
    }
}
