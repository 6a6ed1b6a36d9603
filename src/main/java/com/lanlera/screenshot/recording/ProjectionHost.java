package com.lanlera.screenshot.recording;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import com.lanlera.screenshot.MainApplication;
import com.lanlera.screenshot.ScreenshotActivity;

/**
 * The recorder's host: it hands out the media projection and hears the recorder's events.
 */
public abstract class ProjectionHost implements RecordingCallbacks {

    /** On API 34 the consent step already redeemed the intent, so its projection is used once. */
    public MediaProjection getMediaProjection(Intent resultData, int resultCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ScreenshotActivity.mediaProjection != null) {
            MediaProjection projection = ScreenshotActivity.mediaProjection;
            ScreenshotActivity.mediaProjection = null;
            return projection;
        }
        return ((MediaProjectionManager) MainApplication.getAppContext()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, resultData);
    }

    /** The recorder's releaseResources, which runs just before, has already ended the service. */
    public void onFailed() {
    }

    @Override
    public void onSurfaceResized(int width, int height) {
    }
}
