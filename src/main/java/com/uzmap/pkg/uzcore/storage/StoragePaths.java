/*
 * Works out where app data is stored and derives per-user directories under it. `init` picks the
 * external root when storage is mounted. That root is either an app-specific "fslegacy" directory
 * or the shared external root, with the custom or default directory name appended. `init` also
 * hides media with a `.nomedia` file and remembers the root in shared preferences. When storage is
 * not mounted, data falls back to the internal files directory, and the remembered root is kept
 * only for `indexOfBasePath`. As a mount listener, the object reruns `init` when an external
 * volume mounts. Each path getter creates its directory on demand.
 */
package com.uzmap.pkg.uzcore.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.deepe.base.device.DeviceInfo;
import com.deepe.core.android.StorageHelper;
import com.deepe.core.storage.MountListener;
import com.deepe.core.storage.MountMonitor;
import com.deepe.core.storage.StorageVolumes;
import com.deepe.core.util.TextUtil;

import java.io.File;
import java.util.List;

/**
 * 此类用来获取各种目录的路径，比如：外部存储，内部私有存储；<br>
 * 存储卡挂载变化时，通过监听对此实例做相应更新，即{@link #init(Context)}；<br>
 * 未指定存储目录名时，默认使用{@link #ROOT_DIR_NAME}存储应用数据文件，<br>
 * 其下为每个用户创建一个子目录；
 */

public class StoragePaths implements MountListener {

    /**
     * Used when no custom directory name is given; its trailing slash lets child names be appended
     * directly.
     */
    private static String ROOT_DIR_NAME = "UZMap/";

    private Context context;
    /**
     * When non-null, it must end with a separator (`AppFileSystem.init` ensures this), and it also
     * removes the per-user directory level.
     */
    private String customDir;

    /**
     * This is where data lives, while `currentPath` is the storage root used for path matching.
     * When unmounted, they are the internal files directory and the last remembered external root
     * (or "").
     */
    private String basePath;
    private String currentPath;

    /**
     * @param customDir 指定存储用户目录名
     */
    public StoragePaths(Context context, String customDir) {
        this.context = context.getApplicationContext();
        this.customDir = customDir;
        init(this.context);
    }

    /**
     * Uses the app-specific "fslegacy" directory when app files are requested or the device lacks
     * legacy storage; otherwise uses the shared external root.
     */
    public static String getStorageRoot(Context context) {
        if (StorageHelper.useAppFilesDir(context) || !DeviceInfo.isLegacyStorage()) {
            File dir = context.getExternalFilesDir("fslegacy");
            return dir.getAbsolutePath() + File.separator;
        } else {
            return StorageHelper.getExternalRoot();
        }
    }

    /**
     * Persisted so that while storage is unmounted, `indexOfBasePath` can still recognise paths
     * under the previously used root.
     */
    private static void saveLastStorage(Context context, String storageRoot) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("last_ext_storage", storageRoot);
        editor.apply();
    }

    private void init(Context context) {
        if (isExternalMounted(context)) {
            this.currentPath = getStorageRoot(context);
            this.basePath = currentPath + (this.customDir != null ? this.customDir : ROOT_DIR_NAME);
            createNoMediaDir(basePath);

            saveLastStorage(context, currentPath);
        } else {
            this.currentPath = loadLastStorage(context);
            // A missing stored root becomes "", which makes `indexOfBasePath` return -1.
            this.currentPath = (this.currentPath != null) ? currentPath : "";
            // The internal fallback does not append the custom or default directory name.
            this.basePath = context.getFilesDir().getAbsolutePath() + File.separator;
        }

        if (!MountMonitor.isDisabled(context)) {
            MountMonitor.getInstance().addListener(this);
        }
    }

    @Override
    public void onMounted(int storageType, List<String> mountPoints) {
        // A single mount point listed in `StorageVolumes.EXTERNAL` is enough to recompute the
        // paths; other volumes are ignored.
        for (String pt : mountPoints) {
            if (StorageVolumes.EXTERNAL.contains(pt)) {
                init(this.context);
                break;
            }
        }

    }

    @Override
    public void onUnmounted(int storageType, List<String> unmountPoints) {

    }

    private static String loadLastStorage(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("last_ext_storage", null);
    }

    private static boolean isExternalMounted(Context context) {
        String state = StorageHelper.getStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private void createNoMediaDir(String basePath) {
        try {
            File baseDir = new File(basePath);
            //不存在则创建文件夹
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
            //主目录下建立.nomedia文件,隐藏掉媒体文件
            String noMediaPath = basePath + ".nomedia";
            File noMediaFile = new File(noMediaPath);
            if (!noMediaFile.exists()) {
                noMediaFile.createNewFile();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns where the current root starts inside `input`, or -1 when the root is empty. `input`
     * must not be null.
     */
    public int indexOfBasePath(String input) {
        if (!TextUtil.isEmpty(currentPath)) {
            return input.indexOf(currentPath);
        }
        return -1;
    }

    /**
     * 获取基本路径；
     * 外部存储已挂载时使用外部存储，否则使用内部存储；
     */
    public final String getBasePath() {
        return basePath;
    }

    /**
     * @return 获取WGT存储路径
     */
    public final String getWgtPath() {
        // Created on every call if missing, so the directory exists once this returns.
        String path = getBasePath() + "wgt/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + File.separator;
    }

    /**
     * 获取用户数据存储路径；
     *
     * @param defId 若未指定自定义存储目录名，则使用此级目录区分用户；
     */
    public final String getUserPath(String defId) {
        // 指定了目录则无需user隔离
        String path = getBasePath() + (customDir != null ? "" : (defId + File.separator));
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        // `getAbsolutePath` drops the trailing slash, so it is added back; all getters return
        // paths ending in a separator.
        return file.getAbsolutePath() + File.separator;
    }

    /**
     * 获取用户缓存目录；
     */
    public final String getCachePath(String defId) {
        // Built on `getUserPath`, so the user directory is created as well; the media, download
        // and picture getters below follow the same steps.
        String path = getUserPath(defId) + "cache/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + File.separator;
    }

    /**
     * 获取用户媒体存储路径；
     */
    public final String getMediaPath(String defId) {
        String path = getUserPath(defId) + "media/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + File.separator;
    }

    /**
     * 获取用户下载路径；
     */
    public final String getDownloadPath(String defId) {
        String path = getUserPath(defId) + "download/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + File.separator;
    }

    /**
     * 获取用户图片路径；
     */
    public final String getPicturePath(String defId) {
        String path = getUserPath(defId) + "picture/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + File.separator;
    }

}
