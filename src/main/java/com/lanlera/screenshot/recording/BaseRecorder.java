/*
 * Base for screen recorders. Subclasses implement start, stop, pause and resume. This class gets
 * the MediaProjection from the ProjectionHost, sizes the video from the display and settings, and
 * runs a one-second main-thread tick. The tick counts recorded seconds while RUNNING, refreshes
 * the overlay and notification when the state changes, and calls stopRecording at the configured
 * maximum. releaseResources undoes startTimer and prepareRecorder and tells the host to shut down,
 * and notifyVideoSaved posts a notification that opens the finished video.
 */
package com.lanlera.screenshot.recording;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaCodecInfo;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjection;
import android.hardware.display.VirtualDisplay;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lanlera.screenshot.PlayActivity;
import com.lanlera.screenshot.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.album.ScreenshotUtils;
import app.album.SettingsStore;
import app.model.MediaItem;
import app.util.TimeFormatter;

/**
 * What every screen recorder shares: the projection, the output place and name, the one-second
 * timer behind the overlays and the notification, and the saved-video notification.
 */
public abstract class BaseRecorder {
    /**
     * buildNotification offers Pause and Stop for RUNNING, Resume and Stop for PAUSED, and no
     * actions for INIT or DESTROY.
     */
    public enum RecordingState { INIT, RUNNING, PAUSED, DESTROY }

    /**
     * Filled by createVideoConfig, with even width and height.
     */
    static class VideoConfig {
        int width;
        int height;
        int dpi;
        int frameRate;
    }

    /**
     * Separate ids keep the saved-video notification from replacing the recording one. The tick's
     * updates replace the recording notification in place.
     */
    static final int NOTIFICATION_ID = 99118822;
    static final int SAVED_NOTIFICATION_ID = 99118823;

    protected final Context context;
    protected final Context appContext;
    protected final ProjectionHost projectionHost;
    /**
     * Holds the same object as projectionHost, and releaseResources calls onShutdown through it.
     */
    protected final ProjectionHost listener;
    protected final int resultCode;
    protected final Intent resultData;
    /**
     * volatile, because the tick reads it on the main thread, so a write from any thread is seen
     * by the next tick.
     */
    protected volatile RecordingState state = RecordingState.INIT;
    /**
     * The record directory is read once, when the recorder is created.
     */
    protected final File outputDir = ScreenshotUtils.getRecordDir();
    protected String outputPath;
    /**
     * Produces names like Screenrecord_yyyyMMdd-HHmmss.mp4 with the quoted parts literal.
     * Locale.US keeps the digits ASCII in every locale.
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("'Screenrecord_'yyyyMMdd-HHmmss'.mp4'", Locale.US);
    protected MediaCodecInfo.CodecProfileLevel profileLevel;
    protected MediaProjection mediaProjection;
    protected VirtualDisplay virtualDisplay;
    protected long startTime;
    /** Recorded seconds, pauses left out. */
    protected long duration;
    /**
     * Checked by the projection callback: while it is true, onStop does not call stopRecording
     * again.
     */
    protected volatile boolean stopping;
    /**
     * Main-looper handler that runs the tick and the projection callback.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private MediaProjection.Callback projectionCallback;
    private OverlayView overlayView;
    private CameraOverlayView cameraOverlayView;
    /**
     * The state last shown. startTimer sets it to the current state, so a tick reposts only after
     * a change.
     */
    private RecordingState shownState;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Only RUNNING seconds count, so paused time stays out of duration and out of the
            // maximum check.
            if (state == RecordingState.RUNNING) {
                duration++;
            }
            if (overlayView != null) {
                // duration is in seconds and is turned into milliseconds for the formatter, so 75
                // becomes 75000.
                overlayView.tvDuration.setText(TimeFormatter.formatDuration(duration * 1000L));
            }
            // The overlay state and notification are refreshed only when the state changes, not
            // every second.
            if (state != shownState) {
                shownState = state;
                if (overlayView != null) {
                    overlayView.showState(state);
                }
                NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, buildNotification(context, null, state));
            }
            // The setting is multiplied by 60 to compare it with seconds, so 5 stops at 300
            // recorded seconds. Returning without reposting ends the tick loop.
            if (duration >= SettingsStore.getInstance(context).getMaxRecordTime() * 60L) {
                stopRecording();
                return;
            }
            // Reposting itself keeps the tick running about once a second until a stop or
            // releaseResources removes it.
            handler.postDelayed(this, 1000L);
        }
    };

    protected BaseRecorder(Context context, ProjectionHost projectionHost, int resultCode, Intent resultData) {
        this.context = context;
        this.appContext = context.getApplicationContext();
        this.projectionHost = projectionHost;
        this.listener = projectionHost;
        this.resultCode = resultCode;
        this.resultData = resultData;
    }

    public abstract void startRecording();

    public abstract void stopRecording();

    protected abstract void pauseRecording();

    protected abstract void resumeRecording();

    /** Takes the projection and registers its callback, which capture needs from API 34. */
    void prepareRecorder() {
        // The projection is fetched once per recorder, and later calls reuse it.
        if (mediaProjection == null) {
            mediaProjection = projectionHost.getMediaProjection(resultData, resultCode);
        }
        if (projectionCallback == null) {
            projectionCallback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // The user ended the capture from the system UI.
                    if (!stopping) {
                        stopRecording();
                    }
                }
            };
            // Registered only once. The handler makes onStop run on the main thread, the same
            // thread as the tick.
            mediaProjection.registerCallback(projectionCallback, handler);
        }
    }

    /** The real display size scaled by the video-size setting, rounded down to even numbers. */
    protected VideoConfig createVideoConfig() {
        // Real metrics include the system bars, so the video covers the whole screen.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        int percentage = SettingsStore.getInstance(context).getVideoSizePercentage();
        VideoConfig config = new VideoConfig();
        // Dividing by 2 and multiplying by 2 drops an odd pixel. At 75%, a width of 1080 gives
        // 810, and a height of 2340 gives 1755, which becomes 1754.
        config.width = metrics.widthPixels * percentage / 100 / 2 * 2;
        config.height = metrics.heightPixels * percentage / 100 / 2 * 2;
        config.dpi = metrics.densityDpi;
        config.frameRate = 30;
        return config;
    }

    protected void startTimer() {
        SettingsStore settings = SettingsStore.getInstance(context);
        // Overlays need the draw-over-apps grant from API 23. Without it neither overlay is added,
        // though the timer still runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(appContext)) {
            if (!settings.isHideRecordingIcon()) {
                overlayView = new OverlayView(appContext, this);
                addOverlay(overlayView, Gravity.TOP | Gravity.END);
            }
            // The camera overlay needs both the setting and a held CAMERA permission.
            if (settings.isShowCamera() && ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                cameraOverlayView = new CameraOverlayView(appContext);
                addOverlay(cameraOverlayView, Gravity.BOTTOM | Gravity.START);
            }
        }
        // The system show_touches value is written only below API 23, matching the settings
        // screen, which hides this option from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && settings.isShowTouches()) {
            Settings.System.putInt(appContext.getContentResolver(), "show_touches", 1);
        }
        // Set before the first tick, so that tick posts a notification only if the state changed
        // in between.
        shownState = state;
        // The first tick comes one second after start, so a duration of 1 means one recorded
        // second.
        handler.postDelayed(tick, 1000L);
    }

    private void addOverlay(View view, int gravity) {
        // TYPE_APPLICATION_OVERLAY is needed from API 26, where apps can no longer use
        // TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE lets keys and outside touches reach the apps
        // below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
    }

    /** Removes the timer, the overlays and the projection callback, then ends the service. */
    protected void releaseResources() {
        // Removing the tick first keeps it from reposting or touching overlays that are being
        // removed.
        handler.removeCallbacks(tick);
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        for (View view : new View[]{overlayView, cameraOverlayView}) {
            // isAttachedToWindow skips a view that was never added or is already removed, which
            // WindowManager.removeView would reject.
            if (view != null && view.isAttachedToWindow()) {
                windowManager.removeView(view);
            }
        }
        overlayView = null;
        cameraOverlayView = null;
        // Only unregisters the callback; the projection itself is not stopped here.
        if (mediaProjection != null && projectionCallback != null) {
            mediaProjection.unregisterCallback(projectionCallback);
        }
        projectionCallback = null;
        // The host is told last, after the overlays and the callback are gone.
        listener.onShutdown();
    }

    /** Posts the notification that opens the saved video in PlayActivity. */
    protected void notifyVideoSaved(Uri uri, MediaItem item, Bitmap thumbnail) {
        ScreenshotUtils.createNotificationChannel(context);
        // Without a given thumbnail, one is made from the file path. If neither exists, the
        // notification has no large icon.
        if (thumbnail == null && item.path != null) {
            thumbnail = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("video", item);
        Intent intent = new Intent(context, PlayActivity.class).putExtra("videoBundle", bundle)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier saved-video intent, so the
        // notification opens the newest video. From API 31 a PendingIntent must declare its
        // mutability, hence FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, "channel1")
                .setSmallIcon(R.drawable.notify_icon)
                .setLargeIcon(thumbnail)
                .setContentTitle(context.getString(R.string.video_saved))
                .setContentText(context.getString(R.string.video_saved_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManagerCompat.from(context).notify(SAVED_NOTIFICATION_ID, notification);
    }

    /** The recording notification, with Pause/Resume and Stop actions by state. */
    public static Notification buildNotification(Context context, String text, RecordingState state) {
        ScreenshotUtils.createNotificationChannel(context);
        // INIT and DESTROY both show the preparing text.
        int stateText = state == RecordingState.RUNNING ? R.string.recording
                : state == RecordingState.PAUSED ? R.string.recording_paused : R.string.recording_preparing;
        // A given text replaces the state text, and the tick passes null. setOnlyAlertOnce keeps
        // the per-state updates silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel1")
                .setSmallIcon(R.drawable.notify_icon)
                .setContentTitle(context.getString(R.string.screen_record))
                .setContentText(text != null ? text : context.getString(stateText))
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (state == RecordingState.RUNNING) {
            builder.addAction(R.drawable.pause_button, context.getString(R.string.pause), command(context, 2));
        } else if (state == RecordingState.PAUSED) {
            builder.addAction(R.drawable.play_button, context.getString(R.string.resume), command(context, 3));
        }
        if (state == RecordingState.RUNNING || state == RecordingState.PAUSED) {
            builder.addAction(R.drawable.ic_stop, context.getString(R.string.stop), command(context, 1));
        }
        return builder.build();
    }

    /** Each command has its own request code, so the actions do not share one intent. */
    private static PendingIntent command(Context context, int command) {
        // The command numbers match the action labels: 1 stop, 2 pause, 3 resume.
        Intent intent = new Intent(context, RecordingService.class).putExtra("command", command);
        return PendingIntent.getService(context, command, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
