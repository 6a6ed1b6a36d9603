package app.album;

import android.graphics.Bitmap;

public interface ScreenshotCallback {
    /** Runs on the main thread with a new bitmap, or null when the capture failed. */
    void onScreenshot(Bitmap bitmap);
}
