/*
 * Stores cache entries as files named by a FileNameGenerator, placed in cacheDir or, when cacheDir
 * can't be created, in an optional reserve directory. Both write paths resolve the target through
 * buildFile and write a sibling ".tmp" file. They rename that file into place only when the copy
 * or compression reported success, and delete it otherwise. get resolves the path through the same
 * buildFile without checking that the file exists, so callers must test it themselves.
 */
package app.cache.file;

import android.graphics.Bitmap;

import app.cache.DiskCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.utils.IoUtils;

public abstract class BaseFileCache implements DiskCache {

    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    protected final File cacheDir;
    protected final File reserveCacheDir;
    protected final FileNameGenerator fileNameGenerator;
    /**
     * Buffer size in bytes for both the buffered output stream and IoUtils.copyStream: 32 * 1024 =
     * 32768.
     */
    protected int bufferSize = 32 * 1024;
    protected Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
    /**
     * compressFormat and quality feed Bitmap.compress in writeBitmap; the defaults give PNG at
     * quality 100.
     */
    protected int quality = 100;

    public BaseFileCache(File cacheDir) {
        this(cacheDir, null);
    }

    public BaseFileCache(File cacheDir, File reserveCacheDir) {
        this(cacheDir, reserveCacheDir, DefaultConfigurationFactory.createFileNameGenerator());
    }

    /**
     * The other constructors chain into this one, which rejects a null cacheDir or generator;
     * reserveCacheDir may stay null, which turns off the fallback in buildFile.
     */
    public BaseFileCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator) {
        if (cacheDir == null) {
            throw new IllegalArgumentException("cacheDir argument must be not null");
        }
        if (fileNameGenerator == null) {
            throw new IllegalArgumentException("fileNameGenerator argument must be not null");
        }

        this.cacheDir = cacheDir;
        this.reserveCacheDir = reserveCacheDir;
        this.fileNameGenerator = fileNameGenerator;
    }

    @Override
    public boolean write(String key, InputStream stream, IoUtils.CopyListener callback)
            throws IOException {
        File file = buildFile(key);
        File outputTmpFile = new File(file.getAbsolutePath() + ".tmp");
        // Copy into a temporary file first, then move it into place
        boolean save = false;
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(outputTmpFile), bufferSize);
            try {
                save = IoUtils.copyStream(stream, os, callback, bufferSize);
            } finally {
                IoUtils.closeSilently(os);
            }
        } finally {
            // The rename runs only after the stream is closed, and a failed rename turns a
            // successful copy into a false result.
            if (save && !outputTmpFile.renameTo(file)) {
                save = false;
            }
            if (!save) {
                outputTmpFile.delete();
            }
        }
        return save;
    }

    @Override
    public boolean writeBitmap(String key, Bitmap bitmap) throws IOException {
        File file = buildFile(key);
        File tmpFile = new File(file.getAbsolutePath() + ".tmp");
        OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
        boolean saved = false;
        try {
            saved = bitmap.compress(compressFormat, quality, os);
        } finally {
            IoUtils.closeSilently(os);
            if (saved && !tmpFile.renameTo(file)) {
                saved = false;
            }
            if (!saved) {
                tmpFile.delete(); // 失败时删除tmp file
            }
        }
        // Reached on every normal return whether or not saving worked, so the caller must not use
        // the bitmap after this call.
        bitmap.recycle();
        return saved;
    }

    protected File buildFile(String key) {
        String fileName = fileNameGenerator.generate(key);
        File dir = cacheDir;
        // Example: if cacheDir is missing and mkdirs fails, a reserve directory that exists or can
        // be created is used; otherwise the path still points into cacheDir and the later write
        // fails there.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            if (reserveCacheDir != null && (reserveCacheDir.exists() || reserveCacheDir.mkdirs())) {
                dir = reserveCacheDir;
            }
        }
        return new File(dir, fileName);
    }

    @Override
    public File get(String key) {
        return buildFile(key);
    }
}
