/*
 * Records the screen to an MPEG-4 file by routing a MediaProjection virtual display into a
 * MediaRecorder's input surface, with optional microphone audio. startRecording configures the
 * recorder from createVideoConfig, opens a new output file and moves the state inherited from
 * BaseRecorder to RUNNING. pauseRecording and resumeRecording switch between RUNNING and PAUSED.
 * stopRecording tears everything down once, then has the media scanner index the file and reports
 * it through notifyVideoSaved on the handler.
 */
package com.lanlera.screenshot.recording;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanlera.screenshot.R;

import java.io.File;
import java.util.Date;

import app.album.SettingsStore;
import app.model.MediaItem;
import app.util.AnalyticsTracker;
import app.util.ScreenshotLog;

public class ScreenRecorder extends BaseRecorder {
    private MediaRecorder recorder;

    /**
     * All arguments go to BaseRecorder; resultCode and resultData are used in startRecording to
     * obtain the projection.
     */
    public ScreenRecorder(final Context context, final ProjectionHost projectionHost, final int resultCode, final Intent resultData) {
        super(context, projectionHost, resultCode, resultData);
    }

    @Override
    protected void pauseRecording() {
        // Only a running recording pauses; in any other state the recorder is left untouched.
        if (state == RecordingState.RUNNING) {
            recorder.pause();
            state = RecordingState.PAUSED;
        }
    }

    @Override
    protected void resumeRecording() {
        // Only a paused recording resumes, which keeps pause/resume calls balanced on the
        // recorder.
        if (state == RecordingState.PAUSED) {
            recorder.resume();
            state = RecordingState.RUNNING;
        }
    }

    @Override
    public void startRecording() {
        ScreenshotLog.logLong("Starting screen recording...");

        // A missing directory that cannot be created ends the attempt before any recorder exists.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            ScreenshotLog.logLong(String.format("Unable to create output directory '%s'.", outputDir.getAbsolutePath()));
            Toast.makeText(context, "Unable to create output directory.\nCannot record screen.", Toast.LENGTH_SHORT).show();
            return;
        }

        final VideoConfig videoConfig = createVideoConfig();
        ScreenshotLog.logLong(String.format("Recording: %s x %s @ %s", videoConfig.width, videoConfig.height, videoConfig.dpi));
        recorder = new MediaRecorder();
        final boolean rec = SettingsStore.getInstance(context).isRecordAudio();
        final boolean hasPerm =
                ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
        // Audio needs both the setting and a granted RECORD_AUDIO permission. The same test guards
        // the audio encoder below, because the audio source and encoder must be set together.
        if (rec && hasPerm) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        // The SURFACE source takes frames from getSurface(), which the virtual display draws into.
        // Sources must be set before setOutputFormat, and encoders after it.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoFrameRate(videoConfig.frameRate);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(videoConfig.width, videoConfig.height);
        // Bitrate steps up with width: 2 Mb/s below 720, 6 Mb/s from 720, 10 Mb/s from 1080 and 12
        // Mb/s from 1440. For example, a config 1080 wide gets 10000000.
        int bitrate = 2000000;

        if (videoConfig.width >= 1440) {
            bitrate = 12000000;
        } else if (videoConfig.width >= 1080) {
            bitrate = 10000000;
        } else if (videoConfig.width < 1080 && videoConfig.width >= 720) {
            bitrate = 6000000;
        }
        recorder.setVideoEncodingBitRate(bitrate);

        // Profile and level are applied only on API 26 and above, and only when profileLevel is
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && profileLevel != null) {

            ScreenshotLog.logInfo("setVideoEncodingProfileLevel profile = " + profileLevel.profile + " level=" + profileLevel.level);
            recorder.setVideoEncodingProfileLevel(profileLevel.profile, profileLevel.level);
        }
        if (rec && hasPerm) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(128000);
        }

        // The file name is the current time formatted by dateFormat.
        final String fileName = dateFormat.format(new Date());
        final File outputFile = new File(outputDir, fileName);

        outputPath = outputFile.getAbsolutePath();
        ScreenshotLog.logInfo(String.format("Output file '%s'.", outputPath));

        recorder.setOutputFile(outputPath);

        try {
            // prepare() must come before getSurface(), which returns a usable surface only after
            // it.
            recorder.prepare();

            // An existing projection is reused; otherwise the host creates one from the capture
            // permission result.
            if (mediaProjection == null) {
                mediaProjection = projectionHost.getMediaProjection(resultData, resultCode);
            }

            final int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
            final Surface surface = recorder.getSurface();
            // The virtual display matches the encoder size, so frames map one to one onto the
            // recorder surface.
            virtualDisplay = mediaProjection.createVirtualDisplay("Screenshot", videoConfig.width, videoConfig.height, videoConfig.dpi, flags, surface, null, null);
            recorder.start();

            state = RecordingState.RUNNING;
            startTime = System.currentTimeMillis();

            listener.onStart();
            startTimer();
        } catch (final Exception e) {
            try {
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                    virtualDisplay = null;
                }
                if (mediaProjection != null) {
                    mediaProjection.stop();
                    mediaProjection = null;
                }
                if (recorder != null) {
                    try {
                        // Throws when start() was not reached; the release still runs.
                        recorder.stop();
                    } catch (final Exception notStarted) {
                        notStarted.printStackTrace();
                    }
                    recorder.release();
                }
            } catch (final Exception ignore) {
                ignore.printStackTrace();
            }
            Toast.makeText(appContext, R.string.error, Toast.LENGTH_SHORT).show();
            releaseResources();
            listener.onFailed();
        }

        ScreenshotLog.logLong("Screen recording started.");
    }

    /**
     * Stops at most once per recording: INIT means nothing was started, and DESTROY means the
     * recording was already stopped.
     */
    @Override
    public void stopRecording() {
        ScreenshotLog.logLong("Stopping screen recording...");

        if (state == RecordingState.INIT) {
            return;
        }
        if (state == RecordingState.DESTROY) {
            return;
        }
        state = RecordingState.DESTROY;
        stopping = true;
        releaseResources();

        // Stopping the projection first ends the flow of frames, then recorder.stop() finalizes
        // the file. If either call throws, the rest of this block is skipped, but onStop still
        // runs.
        try {
            mediaProjection.stop();
            recorder.stop();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                listener.onStop();
            } catch (final RuntimeException ignore) {
            }
        }

        final long endTime = System.currentTimeMillis();

        // Released whether or not stop() succeeded.
        recorder.release();
        virtualDisplay.release();

        final Bundle bundle = new Bundle();
        // Elapsed wall time in whole seconds: 65400 ms gives 65.
        bundle.putLong("video_duration", (endTime - startTime) / 1000L);
        AnalyticsTracker.getInstance(appContext).logEventWithParams(AnalyticsTracker.eventRecordFinish, bundle);
        ScreenshotLog.logLong("Screen recording stopped. Notifying media scanner of new video.");
        // Only a non-null uri, meaning the file was indexed, leads to a MediaItem and the saved
        // notification.
        MediaScannerConnection.scanFile(context, new String[]{outputPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(final String path, final Uri uri) {
                if (uri != null) {
                    ScreenshotLog.logLong("Media scanner completed. uri=" + uri);
                    // The scanner callback runs off the caller's thread; posting moves building
                    // and reporting the item onto the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final File file = new File(path);
                                final MediaItem mediaItem = new MediaItem();
                                mediaItem.isVideo = true;
                                mediaItem.uri = uri.toString();
                                mediaItem.size = file.length();
                                mediaItem.name = file.getName();
                                mediaItem.filePath = path;
                                mediaItem.duration = duration * 1000L;
                                mediaItem.path = path;
                                mediaItem.folder = file.getParent();
                                mediaItem.modified = file.lastModified();
                                notifyVideoSaved(uri, mediaItem, null);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }
        });
    }
}
