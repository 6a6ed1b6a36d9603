/*
 * Captures a single screen frame. takeScreenshot turns a MediaProjection consent result into a
 * projection, mirrors the screen into a virtual display that draws onto an ImageReader surface,
 * and turns the first frame that arrives into a bitmap. One shared instance holds the projection,
 * display, reader and callback, and each new request releases the previous set first. deliver
 * passes the result, or null on failure, to the callback on the main-thread handler and releases
 * everything, so a later deliver finds no callback.
 */
package app.album;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Takes one frame of the screen through a MediaProjection consent result and hands it over on the
 * main thread.
 */
public class ScreenshotCapturer {
    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls get the
     * same object.
     */
    private static ScreenshotCapturer instance;
    /**
     * Image-available events, projection callbacks and result delivery are all posted to the main
     * looper through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private ScreenshotCallback callback;

    public static synchronized ScreenshotCapturer getInstance() {
        if (instance == null) {
            instance = new ScreenshotCapturer();
        }
        return instance;
    }

    public ScreenshotCapturer takeScreenshot(Context context, int resultCode, Intent data, ScreenshotCallback cb) {
        // Stops any earlier capture and clears its callback, so an earlier request that is still
        // pending is dropped without being delivered.
        releaseResources();
        // The listener lambda captures this context and outlives the call, so the application
        // context is used instead of the caller's.
        final Context app = context.getApplicationContext();
        callback = cb;
        try {
            projection = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                    .getMediaProjection(resultCode, data);
            // getMediaProjection returns null when the consent result is not RESULT_OK, and the
            // callback then gets null.
            if (projection == null) {
                deliver(null);
                return this;
            }
            // Android 14 refuses a virtual display before a callback is registered.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                }
            }, handler);
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
            final int width = metrics.widthPixels;
            final int height = metrics.heightPixels;
            // The reader is RGBA_8888 at the real screen size, matching the ARGB_8888 bitmap that
            // toBitmap copies into.
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            reader.setOnImageAvailableListener(r -> {
                Image image = r.acquireNextImage();
                // acquireNextImage returns null when no frame is ready, and the listener then
                // waits for its next call.
                if (image == null) {
                    return;
                }
                // deliver closes the reader and stops the projection, so only this first frame is
                // used.
                deliver(toBitmap(app, image, width, height));
            }, handler);
            // AUTO_MIRROR shows the default display's content on the virtual display, so the
            // reader receives screen frames.
            display = projection.createVirtualDisplay("screenshot", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        } catch (Exception e) {
            // Any setup failure delivers null, and deliver releases whatever was already created.
            e.printStackTrace();
            deliver(null);
        }
        return this;
    }

    /** Copies the padded rows of the frame, then crops to the screen (less the status bar if set). */
    static Bitmap toBitmap(Context context, Image image, int width, int height) {
        Image.Plane plane = image.getPlanes()[0];
        int pixelStride = plane.getPixelStride();
        // Rows can be longer than width pixels. For example, width 1080, pixelStride 4 and
        // rowStride 4352 give a rowPadding of 32 bytes, which is 8 extra pixels, so the padded
        // bitmap is 1088 wide and the buffer copies row for row.
        int rowPadding = plane.getRowStride() - pixelStride * width;
        Bitmap padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        // The image is closed once its pixels are copied, which frees its buffer for the reader.
        image.close();
        int top = ScreenshotUtils.excludedStatusBarHeight(context);
        // Drops the padding columns on the right and top rows on the top. If createBitmap hands
        // back the source itself, the check below keeps it from being recycled.
        Bitmap out = Bitmap.createBitmap(padded, 0, top, width, height - top);
        if (out != padded) {
            padded.recycle();
        }
        return out;
    }

    private void deliver(final Bitmap bitmap) {
        // Reads the callback before releaseResources clears it.
        final ScreenshotCallback cb = callback;
        releaseResources();
        if (cb != null) {
            // The callback is posted rather than called, so it runs on the main thread even when
            // deliver is reached from the caller's thread in the catch block.
            handler.post(() -> cb.onScreenshot(bitmap));
        }
    }

    /**
     * The display is released before the reader whose surface it draws on is closed, and then the
     * projection is stopped. Removing the listener means a frame that is already queued is not
     * delivered.
     */
    public void releaseResources() {
        callback = null;
        if (display != null) {
            display.release();
            display = null;
        }
        if (reader != null) {
            reader.setOnImageAvailableListener(null, null);
            reader.close();
            reader = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }
}
