package app.cache.file;

import java.io.File;

/**
 * 基于文件存储实现的缓存。
 */
public class FileCache extends BaseFileCache {

    /**
     * Uses the generator from o2.a_2.d() and no reserve directory.
     */
    public FileCache(File cacheDir) {
        super(cacheDir);
    }

    public FileCache(File cacheDir, File reserveCacheDir,
                     l2.a_2 fileNameGenerator) {
        super(cacheDir, reserveCacheDir, fileNameGenerator);
    }

}
