/*
 * Resolves cache directories, using external storage when asked and available. It also deletes
 * files or directories recursively and moves files, falling back to copy-and-delete when a rename
 * fails.
 */
package cn.sytarex.support;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件与缓存目录工具
 */
public class FileUtils {

    /**
     * 应用的缓存目录
     *
     * @param external 尽量使用外部存储；不可用时使用内部缓存目录
     * @param check    为 true 时确保目录存在
     */
    public static File getCacheDir(Context context, boolean external, boolean check) {
        // getExternalCacheDir returns null when external storage is unavailable, in which case the
        // internal cache directory is used.
        File dir = external ? context.getExternalCacheDir() : null;
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (check) {
            dir.mkdirs();
        }
        return dir;
    }

    /** 缓存目录下的子目录，目录会被创建 */
    public static File getCacheDir(Context context, String name, boolean external) {
        File dir = new File(getCacheDir(context, external, true), name);
        dir.mkdirs();
        return dir;
    }

    /** 删除文件或整个目录 */
    public static boolean deletes(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are deleted first because a directory can only be deleted once it is
                // empty; their results are ignored, and only the top-level delete result is
                // returned.
                deletes(child);
            }
        }
        return file.delete();
    }

    /** 移动文件；不能直接改名时复制后删除源文件 */
    public static boolean move(File src, File dest) {
        // renameTo fails across file systems, for example from external to internal storage, which
        // sends the move into the copy below.
        if (src.renameTo(dest)) {
            return true;
        }
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = null;
            try {
                out = new FileOutputStream(dest);
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            // The result reports whether the source was removed; false here still leaves a full
            // copy at dest.
            return src.delete();
        } catch (IOException e) {
            // A failed copy removes the partial destination file.
            dest.delete();
            return false;
        }
    }
}
