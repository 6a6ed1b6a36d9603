/*
 * Takes a still screenshot or starts a screen recording after it has collected the permissions it
 * needs. On Android Q and later it first binds MainService, and the permission chain starts when
 * the service connects. On older versions the chain starts right away. checkPermissionsThenCapture
 * asks for storage, then screen-capture consent, then the overlay permission where recording needs
 * it, and the activity re-enters it after each answer. takeScreenshot then either passes the
 * consent intent to RecordingService or captures a bitmap, saves it through MainService and opens
 * ScreenshotDialog on the saved URI. Below API 34 the consent intent is kept in the static
 * MainService.projectionIntent, so later launches can reuse it.
 */
package com.lanlera.screenshot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.album.ScreenshotCallback;
import app.album.ScreenshotCapturer;
import app.album.SettingsStore;
import app.util.AnalyticsTracker;
import app.util.ScreenshotLog;

import com.lanlera.screenshot.recording.RecordingService;

public class ScreenshotActivity extends BaseActivity {

    /**
     * Public and static, so it outlives this activity instance. It is set only on API 34 and
     * above, for a recording, in onActivityResult.
     */
    public static MediaProjection mediaProjection;
    /**
     * Stays null until onServiceConnected. Below Q the service is never bound, so onDestroy skips
     * its notification step.
     */
    private MainService.ServiceBinder serviceBinder;
    /**
     * Non-null only while a bind is in place, which tells onDestroy it must unbind.
     */
    private ServiceConnection serviceConnection;

    /**
     * Each outcome of this dialog still leads to a capture. OK opens the overlay settings under
     * request 13, and that result calls takeScreenshot. The cancel button and back-cancel call
     * takeScreenshot directly.
     */
    private void showOverlayDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(R.layout.remind_drawoverlay);
        dialogBuilder.setPositiveButton(android.R.string.ok, (dialogInterface, which) ->
            onOverlaySettingsClicked(dialogInterface, which));
        dialogBuilder.setNegativeButton(android.R.string.cancel, (dialogInterface, which) ->
            onOverlayCancelled(dialogInterface, which));
        dialogBuilder.setOnCancelListener(dialogInterface -> onOverlayDismissed(dialogInterface));
        dialogBuilder.create().show();
    }

    /**
     * Built in a field initializer while the activity is constructed, so the delayed runnables
     * below run on that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Holds the capturer returned by takeScreenshot so that onDestroy can release its resources.
     */
    private ScreenshotCapturer screenshotHelper;

    private void takeScreenshot() {

        // A recording needs no still image. The consent intent goes to RecordingService and the
        // activity closes at once.
        if (isRecording) {
            Intent intent = RecordingService.createStartIntent(context, Activity.RESULT_OK, captureIntent);
            startService(intent);
            finish();
            return;
        }

        // The still capture runs 300 ms after this call. Added to scheduleCapture's 200 ms, it
        // starts about 500 ms after the permission chain finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    screenshotHelper = ScreenshotCapturer.getInstance().takeScreenshot(context,
                            Activity.RESULT_OK, captureIntent, new ScreenshotCallback() {
                                @Override
                                public void onScreenshot(Bitmap screenshot) {
                                    Log.d("ScreenshotActivity", "onScreenshot called");
                                    screenshotStore.prepare();
                                    try {
                                        // saveBitmap returns the stored image's URI, or null on
                                        // failure. The bitmap is recycled right after, so it must
                                        // not be touched afterwards.
                                        Uri uri = MainService.saveBitmap(context, screenshot);
                                        screenshot.recycle();
                                        if (uri != null) {
                                            Intent it = new Intent(context, ScreenshotDialog.class)
                                                    .putExtra("FileUri", uri.toString());
                                            // The dialog starts in a new task, and this activity
                                            // finishes below, so the dialog outlives it.
                                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(it);
                                        } else
                                            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                                    }
                                    // The activity finishes whether the save succeeded, returned
                                    // null or threw.
                                    finish();
                                }
                            });
                } catch (Exception e) {
                    // A failure to start the capture closes the activity without a toast.
                    e.printStackTrace();
                    finish();
                }
            }
        }, 300);
    }

    /**
     * On Q and later nothing is captured until the service connects, because onServiceConnected is
     * what calls checkPermissionsThenCapture.
     */
    private void bindMainService() {
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                serviceBinder = (MainService.ServiceBinder) service;
                // Below API 34 the notification is shown on connect. On API 34 and above,
                // onActivityResult shows the screen-capture notification only after consent.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    serviceBinder.showNotification();
                }
                ScreenshotLog.logErrorWithTag(TAG, "bindService onServiceConnected");
                checkPermissionsThenCapture();
            }

            // Left empty, so serviceBinder keeps the last binder it got.
            public void onServiceDisconnected(ComponentName className) {

            }
        };
        // BIND_AUTO_CREATE creates MainService if it is not already running.
        final boolean bound = bindService(new Intent(this, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Binding failed, force unbinding.
        if (!bound) {
            unbindService(serviceConnection);
            // Clearing the connection stops onDestroy from unbinding a second time.
            serviceConnection = null;
        }
    }

    /**
     * A chain that runs again from the start each time. Any step that must ask the user returns,
     * and the handler for the answer calls this method again. Example below R, with no storage
     * grant and no saved intent: the first call requests storage. onPermissionGranted re-enters
     * and requests consent. onActivityResult under request 11 re-enters, and scheduleCapture runs.
     */
    private void checkPermissionsThenCapture() {
        // write external storage permission required for Android 10 and lower
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        
        // On API 34 and above, onCreate never fills captureIntent, so each launch asks for consent
        // here.
        if (captureIntent == null) {
            requestCapturePermission();
            return;
        }
        
        scheduleCapture();
    }

    private void scheduleCapture() {
        // When needsOverlayPermission returns true it has shown the overlay dialog, whose handlers
        // start the capture. Nothing is scheduled here in that case.
        if (!needsOverlayPermission()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    takeScreenshot();
                }
            }, 200);
        }
    }

    /**
     * The system consent screen is launched under request 11, which onActivityResult matches. If
     * it can't start, the activity shows an error and closes.
     */
    private void requestCapturePermission() {
        if (captureIntent == null) {
            MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            try {
                startActivityForResult(mgr.createScreenCaptureIntent(), 11);
            } catch (Exception e) {
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void onOverlaySettingsClicked(android.content.DialogInterface dialog, int which) {
        // Opens the system overlay-permission page for this package under request 13.
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())), 13);
    }

    private void onOverlayCancelled(android.content.DialogInterface dialog, int which) {
        takeScreenshot();
    }

    private void onOverlayDismissed(android.content.DialogInterface dialog) {
        takeScreenshot();
    }

    /**
     * Returns true only when it has just shown the overlay dialog. Still screenshots never need
     * the overlay. Recordings need it only when the recording icon or the camera is shown.
     */
    private boolean needsOverlayPermission() {
        if (!isRecording || 
            (SettingsStore.getInstance(context).isHideRecordingIcon() && 
             !SettingsStore.getInstance(context).isShowCamera())) {
            return false;
        }
        
        // Below API 34, on R and later, the check is repeated while a projection built from a
        // clone of the stored intent is held, and that projection is then stopped. Below R this
        // block is skipped, so overlayGranted keeps its earlier value, false on a fresh activity,
        // and the dialog is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Check if overlay permission is granted
            if (!Settings.canDrawOverlays(context)) {
                // Re-check the overlay permission while a media projection is held
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    MediaProjectionManager projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    // Use a copy of the stored projection intent
                    Intent projectionIntentCopy = (Intent) MainService.projectionIntent.clone();
                    MediaProjection mp = projectionManager.getMediaProjection(RESULT_OK, projectionIntentCopy);
                    overlayGranted = Settings.canDrawOverlays(context);
                    if (mp != null) mp.stop();
                }
                
                if (!overlayGranted) {
                    showOverlayDialog();
                    return true;
                }
            }
        } else if (!Settings.canDrawOverlays(context)) {
            showOverlayDialog();
            return true;
        }
        return false;
    }

    /**
     * Sets translucent status first. From Lollipop on it clears the translucent flags and instead
     * draws both system bars itself in transparent color.
     */
    protected void setStatusBarTransparent() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    private static final String TAG = "ScreenshotActivity";

    public void setupWindow() {
        setStatusBarTransparent();
    }

    /**
     * A storage rationale shows a toast and closes the activity instead of asking again. Every
     * other permission returns false.
     */
    @Override
    protected boolean shouldShowPermissionRationale(String permission) {
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(context, R.string.storage_permission, Toast.LENGTH_LONG).show();
            finish();
            return true;
        }
        return false;
    }

    /**
     * Re-enters the chain, so the next missing step is handled.
     */
    @Override
    protected void onPermissionGranted(String permission) {
        super.onPermissionGranted(permission);
        checkPermissionsThenCapture();
    }

    /**
     * A clone of the consent result. Null means consent must still be asked for.
     */
    private Intent captureIntent;
    /**
     * Read from the "isRecording" extra in onCreate. It chooses the recording path or the still
     * path in takeScreenshot and needsOverlayPermission.
     */
    private boolean isRecording = false;
    /**
     * Updated only by the re-check in needsOverlayPermission, and kept across calls.
     */
    private boolean overlayGranted = false;
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 11) {
            // Screen Cast Permission Result
            if (resultCode == Activity.RESULT_OK) {
                // The activity keeps a clone. Below API 34 the original goes into
                // MainService.projectionIntent, so later launches and the tile's fast path can
                // skip consent.
                captureIntent = (Intent) data.clone();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    MainService.projectionIntent = data;
                }
                MainActivity.projectionReady = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // On API 34 and above, a recording gets its MediaProjection from the fresh
                    // consent here, stored in the static field.
                    serviceBinder.showScreenCaptureNotification();
                    if (isRecording) {
                        MediaProjectionManager projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, captureIntent);
                    }
                }
                checkPermissionsThenCapture();
            } else {
                // Denied consent ends the flow.
                Toast.makeText(this, "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == 13) {
            // Draw Overlay Permission Result
            if (Settings.canDrawOverlays(context)) {
                // A capture proceeds whether or not overlay permission was granted. Both branches
                // call takeScreenshot.
                takeScreenshot();
            } else {
                takeScreenshot();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            Log.e("Screenshot", "extras != null");
        }

        isRecording = getIntent().getBooleanExtra("isRecording", false);
        Log.e("Screenshot", "isRecording=" + isRecording);
        // A recording request that arrives while the application reports busy is dropped at once.
        if (isRecording && ((MainApplication)getApplication()).isBusy()) {
            finish();
            return;
        }
        // Below API 34 a stored consent is reused as a clone, which lets
        // checkPermissionsThenCapture skip the consent screen.
        if (MainService.projectionIntent != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.captureIntent = (Intent) MainService.projectionIntent.clone();
        }

        setupWindow();
        AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.eventShowScreenshotActivity);
        // From Q on, the chain starts in onServiceConnected after binding. Earlier versions start
        // it here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bindMainService();
        } else {
            checkPermissionsThenCapture();
        }
    }

    /**
     * Releases the capturer. From O on it stops the foreground notification unless the screenshot
     * setting is on. Unbinding comes last, after the binder's final use.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        if (screenshotHelper != null) {
            screenshotHelper.releaseResources();
        }

        if (serviceBinder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!SettingsStore.getInstance(context).isScreenshotOn())
                serviceBinder.stopForegroundNotification();
        }

        if (serviceConnection != null) { // Service was bound
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
