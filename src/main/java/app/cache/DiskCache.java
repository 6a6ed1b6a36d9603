package app.cache;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import x2.b_2;

/**
 * Maps cache keys to files; the write methods report success as a boolean.
 */
public interface DiskCache {
    File get(String cacheKey);

    boolean write(String cacheKey, InputStream stream, b_2.a_2 callback) throws IOException;

    boolean writeBitmap(String key, Bitmap bitmap) throws IOException;
}
