/*
 * Serves thumbnail files cached on disk and queues downloads for missing ones. fetchThumb looks in
 * the thumb cache folder for a readable file named from the URL's md5. loadThumb answers the
 * callback at once with that path, or else hands a ThumbTask to ThumbTaskHandler. Two ThumbStore
 * instances, internal and external, share a database looper thread created in the constructor.
 * onCreate initializes the stores, and onDestroy closes them before quitting that thread; size,
 * cleanup and moving files into the cache are passed to the matching store.
 */
package cn.sytarex.service.thumb;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import cn.sytarex.service.ICallback;
import cn.sytarex.service.ISytarexService;
import cn.sytarex.service.SytarexService;
import cn.sytarex.support.FileUtils;
import cn.sytarex.support.StringUtil;

import java.io.File;

public class ThumbService implements IThumbService, ISytarexService, IThumbServiceDef {

    private static final String PREF_KEY_DEF_THUMB_HEIGHT = "def_thumb_height";
    private static final String PREF_KEY_DEF_THUMB_WIDTH  = "def_thumb_width";
    private static final String PREF_KEY_NORMAL_NETWORK   = "normal_network";
    private static final String PREF_KEY_SYNC_NETWORK     = "sync_network";
    private static final String PREF_KEY_INT_CACHE_COUNT  = "int_cache_count";
    private static final String PREF_KEY_EXT_CACHE_COUNT  = "ext_cache_count";
    private static final String PREF_KEY_INT_CACHE_SIZE   = "int_cache_size";
    private static final String PREF_KEY_EXT_CACHE_SIZE   = "ext_cache_size";

    private static final int    DEF_THUMB_HEIGHT = 240;
    private static final int    DEF_THUMB_WIDTH  = 240;
    private static final int    DEF_NORMAL_NETWORK = NETWORK_LEVEL_ALL;
    private static final int    DEF_SYNC_NETWORK    = NETWORK_LEVEL_WIFI;
    private static final int    DEF_INT_CACHE_COUNT = 30;
    private static final int    DEF_EXT_CACHE_COUNT = 3000;
    /**
     * 200 * 1024 is 204800 and 20 * 1024 * 1024 is 20971520; the constructor passes these same
     * figures, with 30 and 3000, to the stores as literals.
     */
    private static final long  DEF_INT_CACHE_SIZE  = 200 * 1024;
    private static final long  DEF_EXT_CACHE_SIZE   = 20 * 1024 * 1024;

    /**
     * Values for loadThumb's level argument; the one-argument loadThumb passes 0, which equals
     * LEVEL_UI.
     */
    public static final int LEVEL_UI                   = 0;
    public static final int LEVEL_BACKGOUND            = 1;
    public static final int LEVEL_SYNC                 = 2;

    private static final String PREF_NAME = "ksc_thumb_serv";

    private static final String CACHE_THUMB_FOLDER = "thumb";

    private ThumbTaskHandler mHandler;
    private Looper mServiceLooper;
    private final ThumbStore mExternal;
    private final ThumbStore mInternal;

    private File mExternalCacheDir = null;
    private File mInternalCacheDir = null;
    public final SytarexService mService;

    /**
     * mService must be set before getCacheDir runs, because getCacheDir reads it to find the cache
     * roots; with check false, getCacheDir does not create the folders here.
     */
    public ThumbService(SytarexService mainService) {
        mService = mainService;
        HandlerThread thread = new HandlerThread("Servic - Thumb (DB)");
        thread.start();
        mServiceLooper = thread.getLooper();
        mInternal = new ThumbStore(mainService, mServiceLooper, getCacheDir(false, false), 30, 200 * 1024);
        mExternal = new ThumbStore(mainService, mServiceLooper, getCacheDir(true, false), 3000, 20 * 1024 * 1024);
        mHandler = new ThumbTaskHandler(this);
    }

    @Override
    public void onCreate() {
        mInternal.init();
        mExternal.init();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDestroy() {
        mInternal.close();
        mExternal.close();
        if (mServiceLooper != null) {
            mServiceLooper.quit();
            mServiceLooper = null;
        }
    }

    @Override
    public void onEventSent(Intent intent) {
    }

    @Override
    public void onReceiveAction(Intent action) {
    }

    @Override
    public void onReceiveEvent(ISytarexService source, Intent event) {
    }

    public long needKeepService() {
        return 0;
    }

    @Override
    public void configNetwork(int normal, int sync) {

    }

    /**
     * Names the file "<md5 of url>_0_0.tmp" in the thumb cache folder, so each URL maps to one
     * file whatever its size; the zeros match the width and height 0 that loadThumb gives its
     * tasks.
     */
    public File getThumbFile(String url) {
        File thumbDIr = FileUtils.getCacheDir(mService, CACHE_THUMB_FOLDER, true);
        String sha1 = StringUtil.md5(url);
        File file = new File(thumbDIr, String.format("%s_%d_%d.tmp", sha1, 0, 0));
        return file;
    }

    @Override
    public String fetchThumb(String url) {
        // Returns the absolute path only for an existing, readable regular file; a null or empty
        // URL, or a missing file, gives null.
        if (!TextUtils.isEmpty(url)) {
            File file = getThumbFile(url);
            if (file != null && file.exists() && file.isFile() && file.canRead()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    @Override
    public void loadThumb(String url, ICallback cb) {
        loadThumb(url, cb, 0);
    }

    /**
     * A cached file skips the download: task.callback is called at once on the caller's thread
     * with the path and null. Otherwise the task, keyed by the URL's md5 with width and height 0,
     * is queued on ThumbTaskHandler.
     */
    public void loadThumb(String url, ICallback cb, int level) {
        String existFile = fetchThumb(url);
        ThumbTaskHandler.ThumbTask task = mHandler.new ThumbTask(mService, 0, 0, url, cb, level, StringUtil.md5(url));
        if (!TextUtils.isEmpty(existFile)) {
            task.callback(existFile, null);
        } else {
            mHandler.addTask(task, true);
        }
    }

    /**
     * Get cache directory.
     *
     * @param external true if need put file to external storage when possible, or
     *                 false.
     * @param check    true if need check existens, or no verify.
     */
    private File getCacheDir(boolean external, boolean check) {
        // The resolved directory is remembered per storage kind; an exception while resolving
        // returns null without remembering anything, so the next call tries again.
        File base = external ? mExternalCacheDir : mInternalCacheDir;
        if (base == null) {
            try {
                base = new File(FileUtils.getCacheDir(mService, external, false), CACHE_THUMB_FOLDER);
                if (external) {
                    mExternalCacheDir = base;
                } else {
                    mInternalCacheDir = base;
                }
            } catch (Exception e) {
                base = null;
                return null;
            }
        }
        // With check false the path is returned without touching the file system.
        if (!check) {
            return base;
        }
        try {
            // A plain file at the path is deleted to make room, and null is returned if the delete
            // fails; a missing directory is created with mkdirs, and null is returned if that
            // fails.
            if (base.exists() && !base.isDirectory()) {
                if (!base.delete()) {
                    base = null;
                }
            }
            if (base != null && !base.exists()) {
                if (!base.mkdirs()) {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return base;
    }

    /**
     * Sums both stores' sizes; accountName does not affect the result.
     */
    private long computeUserDataSize(String accountName) {
        long size = 0;
        size += mInternal.size();
        size += mExternal.size();
        return size;
    }

    /**
     * Clears both stores; accountName is not used.
     */
    private void cleanData(String accountName) {
        mInternal.clean();
        mExternal.clean();
    }

    /**
     * Reports the network as usable for both modes.
     */
    public boolean checkNetwork(boolean sync) {
        return true;
    }

    /**
     * Picks the external or internal store by the flag and lets it move the file in under the sha1
     * key and dimensions, returning the result of moveIn.
     */
    File moveToCache(String sha1, int width, int height, File file, boolean external) {
        ThumbStore store = external ? mExternal : mInternal;
        return store.moveIn(sha1, width, height, file);
    }
}
