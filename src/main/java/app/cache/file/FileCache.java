/*
 * Concrete file cache with no behaviour of its own; it exposes two BaseFileCache constructors, so
 * writes and lookups use the inherited temp-file-and-rename logic.
 */
package app.cache.file;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;

/**
 * 基于文件存储实现的缓存。
 */
public class FileCache extends BaseFileCache {

    /**
     * Uses the generator from DefaultConfigurationFactory.createFileNameGenerator() and no reserve directory.
     */
    public FileCache(File cacheDir) {
        super(cacheDir);
    }

    public FileCache(File cacheDir, File reserveCacheDir,
                     FileNameGenerator fileNameGenerator) {
        super(cacheDir, reserveCacheDir, fileNameGenerator);
    }

}
