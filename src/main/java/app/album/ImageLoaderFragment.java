/*
 * Loads images into ImageViews on background tasks and marks each view with a placeholder drawable
 * that points back to its task. loadImage cancels an older load for a different URL, shows the
 * default bitmap and starts a task. When the task finishes, it sets the drawable only if the view
 * still points to that same task, then adds the bitmap to an LRU cache measured in kilobytes.
 * Bitmaps evicted from that cache move into a map of weak references until the fragment is
 * destroyed. Subclasses supply fetchDrawable, which does the actual fetch.
 */
package app.album;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;

import app.util.ScreenshotLog;
import app.util.SerialAsyncTask;

import com.lanlera.screenshot.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class ImageLoaderFragment extends Fragment {
    protected Bitmap defaultBitmap;
    /**
     * Holds bitmaps pushed out of memoryCache. Each entry stays usable only while something else
     * still holds a strong reference to the bitmap.
     */
    protected HashMap<String, WeakReference<Bitmap>> weakCache = new HashMap<>();
    protected LruCache<String, Bitmap> memoryCache = null;
    protected boolean destroyed = false;

    /**
     * Returns true when a new load should start: when no task is attached, when the task has no
     * URL yet, or when its URL differs, in which case that task is cancelled. Returns false only
     * when the attached task is already loading the same URL.
     */
    public static boolean cancelPotentialLoad(String url, ImageView imageView) {
        LoadImageTask loadImageTask = getLoadTask(imageView);

        if (loadImageTask != null) {
            final String bitmapData = loadImageTask.url;
            if (bitmapData == null) {
                return true;
            } else if (bitmapData.equals(url)) {
                // The same work is already in progress
                return false;
            } else {
                // cancel previous task
                loadImageTask.cancel(true);
            }
        }
        return true;
    }

    private static LoadImageTask getLoadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            // Only a TaskDrawable links a view to a task. After a real image has been set, the
            // view has no task and null is returned.
            if (drawable instanceof TaskDrawable) {
                TaskDrawable downloadedDrawable = (TaskDrawable) drawable;
                return downloadedDrawable.getTask();
            }
        }
        return null;
    }

    public void loadImage(String url, ImageView imageView) {
        if (cancelPotentialLoad(url, imageView)) {
            LoadImageTask task = new LoadImageTask(imageView);
            // The placeholder shows the default bitmap during the load and holds only a weak
            // reference to the task.
            TaskDrawable downloadedDrawable = new TaskDrawable(getResources(), defaultBitmap, task);
            imageView.setImageDrawable(downloadedDrawable);
            task.executeOnPool(new String[]{url});
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        destroyed = false;

        // The default_pic resource must be a bitmap drawable; any other drawable type makes this
        // cast throw.
        defaultBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_pic)).getBitmap();

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        ScreenshotLog.logErrorWithTag("LruCache", "cacheSize=" + cacheSize);

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                //put into weak cache unless destroyed
                ScreenshotLog.logErrorWithTag("LruCache", "entryRemoved key=" + key + " oldVaue=" + (oldValue.getByteCount() / 1024));
                // After onDestroy sets destroyed, evictAll removes the entries without copying
                // them into weakCache.
                if (!destroyed) {
                    weakCache.put(key, new WeakReference<>(oldValue));
                }
            }
        };
    }

    public abstract Drawable fetchDrawable(String urlString);

    class LoadImageTask extends SerialAsyncTask<String, Void, Drawable> {
        private final WeakReference<ImageView> imageViewRef;
        private String url;

        public LoadImageTask(ImageView imageView) {
            imageViewRef = new WeakReference<>(imageView);
        }

        @Override
        protected Drawable doInBackground(String... params) {
            // The URL is set only when the background work starts, so until then
            // cancelPotentialLoad sees a null URL for this task. Such a task is neither matched
            // nor cancelled.
            url = params[0];
            return fetchDrawable(url);
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Drawable value) {
            // A result from a cancelled task is dropped by treating it as null.
            if (isCancelled()) {
                value = null;
            }

            if (imageViewRef != null && value != null) {
                ImageView imageView = imageViewRef.get();
                LoadImageTask task = getLoadTask(imageView);
                // The same view may have started a newer load since this one began. The result is
                // applied only if this task is still the one attached to the view.
                if (this == task) {
                    if (imageView != null) {
                        imageView.setImageDrawable(value);
                        //put into memory cache
                        synchronized (memoryCache) {
                            // Only BitmapDrawable results go into the cache, keyed by URL; other
                            // drawable types are shown but not cached.
                            if (value instanceof BitmapDrawable) {
                                memoryCache.put(url, ((BitmapDrawable) value).getBitmap());
                            }
                        }
                    }
                }
            }
        }
    }

    static class TaskDrawable extends BitmapDrawable {
        private final WeakReference<LoadImageTask> taskRef;

        public TaskDrawable(Resources res, Bitmap bitmap, LoadImageTask loadBitmapTask) {
            super(res, bitmap);
            taskRef = new WeakReference<>(loadBitmapTask);
        }

        public LoadImageTask getTask() {
            return taskRef.get();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must be set before evictAll, so that the removed entries are not copied into weakCache.
        destroyed = true;
        weakCache.clear();
        memoryCache.evictAll();
    }

}
