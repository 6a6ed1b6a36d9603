/*
 * Contract for a string-keyed file cache: map a key to its file, or store a stream or a bitmap
 * under that key.
 */
package app.cache;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.nostra13.universalimageloader.utils.IoUtils;

public interface DiskCache {
    File get(String cacheKey);

    boolean write(String cacheKey, InputStream stream, IoUtils.CopyListener callback) throws IOException;

    boolean writeBitmap(String key, Bitmap bitmap) throws IOException;
}
