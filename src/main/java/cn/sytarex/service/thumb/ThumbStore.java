/*
 * Keeps a disk cache of thumbnail files in one root directory, bounded by a file count and a total
 * byte size. It is indexed in memory by the key at the front of each file name: mCacheMap maps
 * each key to its file name, and mCacheList holds the keys from least to most recently used. The
 * index is built lazily by _init from the files already on disk, either posted to the handler by
 * init or run on the first fetch. moveIn and moveOut add and remove files through addToCache and
 * removeFromCache, which keep mCount and mSize in step. Adding a new file asks for a trim, which
 * runs on the handler's looper when one was given, or inline otherwise, and shrinks the cache to
 * three quarters of its limits.
 */
package cn.sytarex.service.thumb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.sytarex.support.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.http.util.LangUtils;

public class ThumbStore {

    private static final String LOG_TAG = "ThumbStore";
    /**
     * Cache file names are forty lowercase letters or digits, then the width and the height as
     * decimal numbers, each after an underscore, then the .tmp suffix written by moveIn. Files
     * that don't match, empty files and subdirectories are returned by addToCache as invalid, and
     * _init deletes them.
     */
    private static final String PATTERN_FILENAME = "[a-z0-9]{40}_[\\d]+_[\\d]+.tmp";
    // Orders files from the most recently modified to the oldest.
    private static final Comparator<File> sFileTimeComparator = new Comparator<File>() {
        @Override
        public int compare(File object1, File object2) {
            int ret = 0;
            // A null file counts as time 0, so it sorts after every real file; equal times compare
            // as 0.
            if (!(LangUtils.equals(object1, object2))) {
                long t1 = object1 == null ? 0L : object1.lastModified();
                long t2 = object2 == null ? 0L : object2.lastModified();
                if (t1 < t2) {
                    ret = 1;
                } else if (t1 != t2) {
                    ret = -1;
                }
            }
            return ret;
        }
    };

    private final File mRoot;
    private final ThumbStoreHandler mHandler;
    /**
     * Maps a key (the part of the name before the first underscore) to its full file name, so at
     * most one file per key is indexed.
     */
    private final TreeMap<String, String> mCacheMap;
    /**
     * Keys run from least recently used at index 0 to most recently used at the end; removeOldest
     * takes from the front.
     */
    private final ArrayList<String> mCacheList;

    /**
     * Volatile so updateLimit can change the limits from any thread; in _trim, a limit of 0 or
     * less disables that bound.
     */
    private volatile int mLimitCount;
    private volatile long mLimitSize;
    /**
     * False until _init has scanned the root; reset sets it back so the next fetch rescans.
     */
    private boolean mInited = false;

    /**
     * Number of indexed files; together with mSize it is kept by addToCache, removeFromCache,
     * removeOldest and the trims.
     */
    private int mCount;

    private long mSize;

    ThumbStore(Context context, Looper looper, File root, int countLimit, long sizeLimit) {
        super();
        if (root == null) {
            throw new NullPointerException("Root of ThumbStore can't be NULL.");
        }
        mRoot = root;
        // Without a looper, both init and trim run on the calling thread.
        mHandler = looper == null ? null : new ThumbStoreHandler(looper);
        mLimitCount = countLimit;
        mLimitSize = sizeLimit;

        mCacheMap = new TreeMap<String, String>();
        mCacheList = new ArrayList<String>();

    }

    /**
     * Posts the scan to the front of the handler queue so it runs before any pending trim; with no
     * handler, or if posting fails, the scan runs here synchronously.
     */
    public void init() {
        runInHandler(new Runnable() {
            public void run() {
                _init();
            }
        }, true);
    }

    public void deleteCache(String sha1) {
        if (mRoot != null && mRoot.isDirectory()) {
            String[] list = mRoot.list();
            if (list != null) {
                for (String name : list) {
                    // Files are matched by name prefix on disk. The index entry for the key is
                    // dropped before the file is deleted.
                    if (name.startsWith(sha1)) {
                        removeFromCache(sha1, true);
                        File target = new File(mRoot, name);
                        boolean res = target.delete();
                        Log.i(LOG_TAG, name + " Delete = " + res);
                    }
                }
            }
        }

    }

    /**
     * The new limits apply from the next trim; nothing is trimmed now, even if the cache is
     * already over them.
     */
    public void updateLimit(int limitCount, long limitSize) {
        mLimitCount = limitCount;
        mLimitSize = limitSize;
    }

    /**
     * Returns null when the key is unknown or its file is gone or unreadable, and the stale entry
     * stays in the index. With bumpAccessTime the file's mtime is set to now and the key moves to
     * the end of mCacheList, so it is the last to be trimmed and keeps that place across the next
     * _init.
     */
    public synchronized File fetch(String sha1, boolean bumpAccessTime) {
        if (!mInited) {
            _init();
        }

        String name = mCacheMap.get(sha1);
        File ret = TextUtils.isEmpty(name) ? null : new File(mRoot, name);
        if (ret != null && !(ret.exists() && ret.isFile() && ret.canRead())) {
            ret = null;
        }
        if (ret != null && bumpAccessTime) {
            updateAccessTime(ret);
            mCacheList.remove(sha1);
            mCacheList.add(sha1);
        }
        return ret;
    }

    public File moveIn(String sha1, int width, int height, File temp) {
        File ret = null;
        if (!TextUtils.isEmpty(sha1) && temp != null && temp.exists() && temp.isFile() && temp.canRead()) {
            width = Math.max(width, 0);
            height = Math.max(height, 0);
            // Negative sizes were clamped to 0 above, so key k with width 120 and height -5
            // becomes k_120_0.tmp.
            File target = new File(mRoot, String.format("%s_%d_%d.tmp", sha1, width, height));
            FileUtils.deletes(target);
            if (FileUtils.move(temp, target)) {
                addToCache(target, false);

                // addToCache deletes the new file when the indexed one is at least as large, so
                // the result then falls back to the file already in the cache.
                ret = target.exists() ? target : fetch(sha1, false);
            }
        }
        return ret;
    }

    /**
     * The entry leaves the index before the move while the file stays on disk. If the move fails,
     * the source is indexed again, which touches its mtime and may request a trim.
     */
    public synchronized File moveOut(String sha1, File dest) {
        File ret = null;
        if (!TextUtils.isEmpty(sha1) && dest != null) {
            String name = mCacheMap.get(sha1);
            File src = TextUtils.isEmpty(name) ? null : new File(mRoot, name);
            if (src != null && src.exists() && src.isFile()) {

                removeFromCache(sha1, true);

                FileUtils.deletes(dest);
                if (FileUtils.move(src, dest)) {
                    ret = dest;
                } else {
                    addToCache(src, false);
                }
            }
        }
        return ret;
    }

    /**
     * Unsynchronized read of the tracked byte total, not a fresh measure of the directory.
     */
    public long size() {
        return mSize;
    }

    /**
     * Deletes everything in the root, indexed or not, and marks the store uninitialized so the
     * next fetch builds a new, empty index.
     */
    public synchronized void clean() {
        File[] files = mRoot.listFiles();
        if (files != null) {
            for (File f : files) {
                FileUtils.deletes(f);
            }
            reset();
        }
    }

    private void reset() {
        mInited = false;
        mSize = 0;
        mCount = 0;
        mCacheMap.clear();
        mCacheList.clear();

    }

    /**
     * Only clears the in-memory index; the files stay on disk and a later fetch scans them again.
     */
    public synchronized void close() {
        reset();
    }

    private void runInHandler(Runnable r, boolean urgent) {
        if (r != null) {
            boolean sended = false;
            if (mHandler != null) {
                if (urgent) {
                    sended = mHandler.postAtFrontOfQueue(r);
                } else {
                    sended = mHandler.post(r);
                }
            }
            if (!sended) {
                r.run();
            }
        }
    }

    private static final int MSG_TRIM = 1;

    /**
     * Files are sorted newest first and each is inserted at the front of mCacheList, so the list
     * ends up oldest first. In fillup mode, addToCache neither touches mtimes nor triggers trims
     * during the scan.
     */
    private final synchronized void _init() {
        if (!mInited) {
            mSize = 0;
            mCount = 0;
            mCacheMap.clear();
            mCacheList.clear();
            File[] children = mRoot.listFiles();
            if (children != null) {
                Arrays.sort(children, sFileTimeComparator);
                for (File file : children) {
                    File toDel = addToCache(file, true);
                    if (toDel != null) {
                        FileUtils.deletes(toDel);
                    }
                }

            }
            mInited = true;
        }
    }

    /**
     * Returns the file when it is not a valid cache entry and should be deleted, otherwise null.
     */
    private synchronized File addToCache(File target, boolean fillup) {
        File ret = null;
        // Only existing files directly inside mRoot are considered; anything else yields null, so
        // _init leaves it alone.
        if (target == null || !target.exists() || !mRoot.equals(target.getParentFile())) {
            ret = null;
        } else if (target.length() > 0 && target.isFile()) {
            String name = target.getName();

            if (Pattern.matches(PATTERN_FILENAME, name)) {

                // Strips the four-character suffix and splits the rest, so k_120_90.tmp gives the
                // keys k, 120 and 90.
                String key = name.substring(0, name.length() - 4);
                String[] keys = key.split("_");

                String oldName = mCacheMap.put(keys[0], name);
                if (oldName != null) {
                    mCacheList.remove(keys[0]);
                }
                if (fillup) {
                    // During the scan files arrive newest first, so inserting at index 0 leaves
                    // the oldest at the front; later additions go to the end as most recently
                    // used.
                    mCacheList.add(0, keys[0]);
                } else {
                    mCacheList.add(keys[0]);
                }

                // Same name again: the index is already right, so the counters are left unchanged.
                if (TextUtils.equals(oldName, name)) {
                    ret = null;
                } else if (TextUtils.isEmpty(oldName)) {
                    mSize += target.length();
                    mCount += 1;
                    if (!fillup) {
                        updateAccessTime(target);
                        trim();
                    }
                } else {
                    int width = Integer.parseInt(keys[1]);
                    int height = Integer.parseInt(keys[2]);
                    File oldFile = new File(mRoot, oldName);
                    String oldKey = oldName.substring(0, oldName.length() - 4);
                    keys = oldKey.split("_");
                    int oldW = Integer.parseInt(keys[1]);
                    int oldH = Integer.parseInt(keys[2]);
                    // The new file replaces the indexed one only when an old side is known (above
                    // 0) and smaller. For example, old 100x80 and new 200x160 swap, while old 0x0
                    // or old 300x300 keeps the old file and deletes the new one.
                    if ((oldW < width && oldW > 0) || (oldH < height && oldH > 0)) {
                        mSize -= oldFile.length();
                        mCount -= 1;
                        oldFile.delete();

                        mSize += target.length();
                        mCount += 1;
                        if (!fillup) {
                            updateAccessTime(target);
                            trim();
                        }
                    } else {
                        // Restores the old name that the put above overwrote.
                        mCacheMap.put(keys[0], oldName);
                        target.delete();
                        ret = null;
                    }
                }

            } else {
                ret = target;
            }

        } else {
            ret = target;
        }
        return ret;
    }

    /**
     * With dbOnly the file stays on disk. The counters drop only if the file still exists, and
     * never below zero.
     */
    private synchronized void removeFromCache(String key, boolean dbOnly) {

        String name = mCacheMap.remove(key);
        if (!TextUtils.isEmpty(name)) {
            mCacheList.remove(key);
            File target = new File(mRoot, name);

            if (target.exists()) {
                mCount = Math.max(0, mCount - 1);
                mSize = Math.max(0, mSize - target.length());
                if (!dbOnly) {
                    FileUtils.deletes(target);
                }
            }

        }

    }

    private void updateAccessTime(File file) {
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
        }
    }

    /**
     * The handler coalesces repeated trim messages; with no handler the trim runs inline, under
     * this store's lock.
     */
    private void trim() {
        boolean sended = false;
        if (mHandler != null) {
            sended = mHandler.sendEmptyMessage(MSG_TRIM);
        }
        if (!sended) {
            _trim();
        }
    }

    private final synchronized void _trim() {
        int countLimit = mLimitCount;
        long sizeLimit = mLimitSize;
        if (countLimit > 0 && mCount > countLimit || sizeLimit > 0 && mSize > sizeLimit) {
            // Trims to three quarters of each limit to leave room before the next trim. Limits of
            // 100 files and 1000 bytes give 75 and 750, and integer division turns a limit of 10
            // files into 6.
            sizeLimit = sizeLimit <= 0 ? Long.MAX_VALUE : sizeLimit / 4L * 3L;
            countLimit = countLimit <= 0 ? Integer.MAX_VALUE : countLimit / 4 * 3;
            trimWithDB(countLimit, sizeLimit);
            // If removing indexed entries alone couldn't reach the targets, for example because
            // some files on disk aren't indexed, the directory itself is trimmed.
            if (mCount > countLimit || mSize > sizeLimit) {
                trimWithoutDB(countLimit, sizeLimit);
            }
        }
    }

    /**
     * Returns false only when there is nothing left to remove, which ends trimWithDB's loop.
     */
    private boolean removeOldest() {
        boolean ret = true;
        if (!mCacheList.isEmpty() && !mCacheMap.isEmpty()) {
            String key = mCacheList.remove(0);
            String name = mCacheMap.remove(key);
            if (!TextUtils.isEmpty(name)) {
                File target = new File(mRoot, name);
                if (target.exists()) {
                    mCount = Math.max(0, mCount - 1);
                    mSize = Math.max(0, mSize - target.length());
                    FileUtils.deletes(target);
                }
            }
        } else {
            ret = false;
        }
        return ret;
    }

    private void trimWithDB(int countLimit, long sizeLimit) {
        while (mCount > countLimit || mSize > sizeLimit) {
            if (!removeOldest()) {
                break;
            }
        }
    }

    /**
     * Works from a directory listing rather than the index. It sorts the files newest first and
     * sums all their lengths, then deletes from the oldest end until both the size and the number
     * of remaining files are within the targets. It stores the recomputed totals but does not
     * update the map or list.
     */
    private void trimWithoutDB(int countLimit, long sizeLimit) {
        File[] children = mRoot.listFiles();
        if (children == null) {
            mSize = 0;
            mCount = 0;
        } else {
            Arrays.sort(children, sFileTimeComparator);
            long size = 0;
            for (File file : children) {
                size += file == null ? 0 : file.length();
            }
            int index = children.length;
            while (index > 0) {
                if (size > sizeLimit || index > countLimit) {
                    File file = children[--index];
                    size -= file == null ? 0 : file.length();
                    file.delete();
                    continue;
                } else {
                    break;
                }
            }
            mSize = Math.max(0, size);
            mCount = Math.max(0, index);
        }
    }

    private class ThumbStoreHandler extends Handler {

        public ThumbStoreHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TRIM: {
                    _trim();
                    // One pass already reaches the targets, so queued duplicate trim requests are
                    // dropped.
                    removeMessages(MSG_TRIM);
                }
                    break;
                default: {
                    super.handleMessage(msg);
                }

                    break;
            }
        }

    }
}
