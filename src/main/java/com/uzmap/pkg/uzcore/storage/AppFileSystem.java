/*
 * Builds and hands out the app's storage paths as one shared instance that `init(Context)` creates
 * and `getInstance()` returns. Fixed paths (the box directory under the environment root, the
 * external cache directory and its `datacache` child) are computed once at construction. Per-user
 * paths (user, wgt, cache, download, media, picture) are delegated to a `StoragePaths` object,
 * which can re-resolve them when external storage mounts. `cleanup` and `getCacheSize` act on the
 * same four per-user directories, and `indexOfPath` tests a path against three roots in a fixed
 * order.
 */
package com.uzmap.pkg.uzcore.storage;

import android.content.Context;

import com.deepe.core.util.FileUtil;
import com.deepe.core.util.TextUtil;
import com.uzmap.pkg.uzapp.AppConfig;
import com.uzmap.pkg.uzcore.AppEnvironment;
import com.uzmap.pkg.uzcore.UZCoreUtil;

import java.io.File;

/**
 * 管理应用和用户数据存储路径；<br>
 * 用户数据存储路径由{@link StoragePaths}负责，并具备存储目录名定制功能；
 */
public class AppFileSystem {

    /**
     * Set only by `init`, and replaced on every call to it; `getInstance` refuses to return it
     * while it is still null.
     */
    private static AppFileSystem instance;

    private Context context;

    private String storageRoot;
    /**
     * 盒子目录
     */
    private String boxPath;

    /**
     * SD卡内存储缓存，此目录挂载于SD卡Android/data/[app_id]/cache/目录下
     */
    private String externalCachePath;

    /**
     * 数据缓存，位于外部存储缓存目录下的datacache目录；
     */
    private String dataCachePath;

    private StoragePaths paths;

    private AppFileSystem(Context context, String storageDirName) {
        initPaths(context, storageDirName);
    }

    /**
     * Throws a `RuntimeException` when `init(Context)` has not run yet, so `init` must come first.
     */
    public static final AppFileSystem getInstance() {
        if (instance == null) {
            throw new RuntimeException("APP FileSystem not initialize!");
        }
        return instance;
    }

    /**
     * Normalises the configured directory name so `StoragePaths` can append child names directly:
     * "myapp" becomes "myapp/", while an empty or null name becomes null and selects the default
     * directory name.
     */
    public static final void init(Context context) {
        String storageDirName = AppConfig.getStorageDirName();

        if (!TextUtil.isEmpty(storageDirName)) {
            if (!storageDirName.endsWith(File.separator)) {
                storageDirName = storageDirName + File.separator;
            }
        } else {
            storageDirName = null;
        }

        instance = new AppFileSystem(context, storageDirName);
    }

    private void initPaths(Context context, String storageDirName) {
        // The application context is kept instead of the caller's context; the same application
        // context is also what `StoragePaths` receives.
        this.context = context.getApplicationContext();

        this.paths = new StoragePaths(this.context, storageDirName);

        this.storageRoot = AppEnvironment.getInstance().getRootPath() + File.separator;

        this.boxPath = storageRoot + "box" + File.separator;
        // Needs external storage to be available, since `getExternalCacheDir()` returns null when
        // it is not.
        this.externalCachePath = context.getExternalCacheDir().getAbsolutePath() + File.separator;

        // Every stored path ends with a separator, for example ".../cache/datacache/", so callers
        // can append file names directly.
        this.dataCachePath = externalCachePath + "datacache" + File.separator;
    }

    /**
     * 获取存储根目录
     */
    public static String getStorageRoot(Context context) {
        return StoragePaths.getStorageRoot(context);
    }

    /**
     * When a custom storage directory name is configured, `StoragePaths` ignores the key and every
     * user shares one directory.
     */
    public final String getUserDir(String key) {
        return this.paths.getUserPath(key);
    }

    /**
     * Each getter below creates its directory if it is missing, so cleanup may create empty
     * folders before deleting from them.
     */
    public final void cleanup(String key, long time) {
        File cacheDir = new File(getCachePath(key));
        File downloadDir = new File(this.getDownloadPath(key));
        File mediaDir = new File(this.getMediaPath(key));
        File pictureDir = new File(this.getPicturePath(key));

        // A positive time is passed to `UZCoreUtil.delete` along with each directory; zero or a
        // negative value takes the overload without it.
        if (time > 0) {
            UZCoreUtil.delete(cacheDir, time);
            UZCoreUtil.delete(downloadDir, time);
            UZCoreUtil.delete(mediaDir, time);
            UZCoreUtil.delete(pictureDir, time);
        } else {
            UZCoreUtil.delete(cacheDir);
            UZCoreUtil.delete(downloadDir);
            UZCoreUtil.delete(mediaDir);
            UZCoreUtil.delete(pictureDir);
        }
    }

    public final String getWgtPath() {
        return this.paths.getWgtPath();
    }

    public final String getCachePath(String key) {
        return this.paths.getCachePath(key);
    }

    /**
     * @return 盒子路径
     */
    public final String getBoxPath() {
        return boxPath;
    }

    public final String getMediaPath(String key) {
        return this.paths.getMediaPath(key);
    }

    public final String getDataCachePath() {
        return dataCachePath;
    }

    public final String getDownloadPath(String key) {
        return this.paths.getDownloadPath(key);
    }

    public final String getExternalCachePath() {
        return externalCachePath;
    }

    public final String getPicturePath(String key) {
        return this.paths.getPicturePath(key);
    }

    /**
     * @param path 缓存地址，包含存储目录，和用户指定换成目录;
     * @return 若在存储中，则返回存储路径的index, 可用substring截取；若不在，返回-1；
     */
    public final int indexOfPath(String path) {
        // A null or empty path is never treated as being inside storage.
        if (TextUtil.isEmpty(path)) {
            return -1;
        }

        // The result is the start index of the first matching root, not its length. For example,
        // "/sdcard/UZMap/a.png" checked against current root "/sdcard/" gives 0. The current
        // `StoragePaths` root is tried first, then `storageRoot`.
        int index = this.paths.indexOfBasePath(path);

        if (index >= 0) {
            return index;
        }

        index = path.indexOf(this.storageRoot);
        if (index >= 0) {
            return index;
        }

        // Last fallback is a literal emulated-storage prefix, which matches even when neither
        // known root does.
        return path.indexOf("/storage/emulated/");
    }

    /**
     * 判断路径是否在存储目录里面；
     */
    public final boolean isInStorage(String path) {
        int index = this.indexOfPath(path);
        return index >= 0;
    }

    /**
     * Sums the same four directories that `cleanup` deletes from; like `cleanup`, it creates any
     * of them that are missing.
     */
    public final long getCacheSize(String key) {
        long size = 0;

        File cacheDir = new File(this.getCachePath(key));

        size += FileUtil.getSize(cacheDir);

        File downloadDir = new File(this.getDownloadPath(key));
        size += FileUtil.getSize(downloadDir);
        File mediaDir = new File(this.getMediaPath(key));
        size += FileUtil.getSize(mediaDir);
        File pictureDir = new File(this.getPicturePath(key));
        size += FileUtil.getSize(pictureDir);

        return size;
    }

}
