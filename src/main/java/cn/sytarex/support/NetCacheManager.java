/*
 * Hands out temporary file paths inside one cache subdirectory fixed at construction, and deletes
 * them on release. assignCache only names a file with a random UUID and a .tmp suffix; it creates
 * nothing on disk.
 */
package cn.sytarex.support;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * 网络下载用的临时文件：在缓存目录的子目录中分配，用完释放（删除）
 */
public class NetCacheManager {

    private final File mDir;

    private NetCacheManager(File dir) {
        mDir = dir;
    }

    public static NetCacheManager getInstance(Context context, boolean external, String dir) {
        return new NetCacheManager(FileUtils.getCacheDir(context, dir, external));
    }

    public File assignCache() {
        return new File(mDir, UUID.randomUUID() + ".tmp");
    }

    public void releaseCache(File file) {
        FileUtils.deletes(file);
    }
}
