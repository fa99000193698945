/*
 * Downloads thumbnails for urls in the background, with at most MAX_THREAD_COUNT downloads running
 * at once. addTask puts a ThumbTask into mTaskMap, keyed by its url, and queues the url in
 * mTaskList. It then sends MSG_HANDLE_NEXT; each such message starts at most one queued task on
 * the executor if a slot is free. A task first asks ThumbService for a cached thumbnail, or else
 * downloads into a temporary file and moves it into the cache. It then removes itself from the
 * map, reports to its callback and sub-tasks, and calls taskComplete to free its slot and ask for
 * the next task.
 */
package cn.sytarex.service.thumb;

import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.sytarex.sdk.SytarexApi;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.SytarexService;
import cn.sytarex.service.Result;
import cn.sytarex.service.account.OnlineInterviewService;
import cn.sytarex.support.NetCacheManager;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThumbTaskHandler extends SytarexService.CommonHandler implements IThumbServiceDef {

    private static final String LOG_TAG = "ThumbTaskHandler";

    private static final long MAX_DOWNLOAD_SIZE = 1024L * 128;

    private static final String TEMP_DIR = "thumb_temp";
    private final ThumbService mThumbServ;
    private final LinkedList<String> mTaskList;
    private final HashMap<String, ThumbTask> mTaskMap;
    private final ExecutorService mExecutor;
    /**
     * Counts submitted tasks that haven't yet called taskComplete; this counter, not the cached
     * thread pool, bounds concurrency.
     */
    private final AtomicInteger mRunningThread;
    private static final int MSG_HANDLE_NEXT = 1;
    private static final int MAX_THREAD_COUNT = 3;
    private static final int MAX_TASK_COUNT = 20;
    public ThumbTaskHandler(ThumbService serv) {
        super("ThumbTask Handler");
        mThumbServ = serv;
        mRunningThread = new AtomicInteger(0);
        mExecutor = Executors.newCachedThreadPool();
        mTaskList = new LinkedList<String>();
        mTaskMap = new HashMap<String, ThumbTaskHandler.ThumbTask>();



    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_HANDLE_NEXT: {
                // Each message starts at most one task. addTask and taskComplete each send a new
                // message, so free slots refill one at a time.
                if (mRunningThread.get() < MAX_THREAD_COUNT) {
                    ThumbTask task = nextTask();
                    if (task != null) {
                        mExecutor.submit(task);
                        mRunningThread.incrementAndGet();
                    }
                }
            }
                break;

            default: {
                super.handleMessage(msg);
            }
                break;
        }
    }

    private void taskComplete() {
        mRunningThread.decrementAndGet();
        sendEmptyMessage(MSG_HANDLE_NEXT);
    }

    /**
     * Runs under the mTaskMap lock, which also guards mTaskList.
     */
    void addTask(ThumbTask task, boolean urgent) {
        String key = task.url;
        synchronized (mTaskMap) {
            ThumbTask old = mTaskMap.get(key);
            // Tasks are keyed by url. A request for a url already queued or still running is not
            // added, but is kept as a sub-task of that entry. An urgent duplicate only moves the
            // queued entry to the front.
            if (old == null) {
                mTaskMap.put(key, task);
            } else {
                // The sub-task list is replaced by a copy with the new task added, so a callback
                // loop already iterating the previous list isn't changed under it.
                LinkedList<ThumbTask> subs = old.subTasks == null ? new LinkedList<ThumbTask>()
                        : new LinkedList<ThumbTask>(old.subTasks);
                subs.add(task);
                old.subTasks = subs;
            }
            boolean changed = false;

            if (old == null) {
                if (urgent) {
                    mTaskList.add(0, key);
                } else {
                    mTaskList.add(key);
                }
            } else {
                if (urgent && mTaskList.remove(key)) {
                    mTaskList.add(0, key);
                } else if (changed && !mTaskList.contains(key)) {
                    mTaskList.add(key);
                }
            }
            // Beyond MAX_TASK_COUNT, urls at the tail are dropped from both the queue and the map.
            // With 20 queued, a 21st normal url is dropped at once, while an urgent one pushes out
            // the url that was last in the queue.
            while (mTaskList.size() > MAX_TASK_COUNT) {
                key = mTaskList.removeLast();
                mTaskMap.remove(key);
            }

        }
        sendEmptyMessage(MSG_HANDLE_NEXT);

    }

    private ThumbTask nextTask() {
        ThumbTask ret = null;
        synchronized (mTaskMap) {
            if (mTaskList.isEmpty()) {
                ret = null;
            } else {
                // The key leaves the queue, but the task stays in mTaskMap until it finishes. That
                // is why duplicate requests for a running url attach to it as sub-tasks.
                String key = mTaskList.remove(0);
                if (!TextUtils.isEmpty(key)) {
                    ret = mTaskMap.get(key);
                }
            }
        }
        return ret;
    }

    /**
     * Once the task is removed, a new request for the same url creates a fresh task instead of
     * attaching as a sub-task.
     */
    private void removeTask(ThumbTask task) {
        if (task != null) {
            String key = task.url;
            synchronized (mTaskMap) {
                mTaskMap.remove(key);
            }
        }

    }

    /**
     * One download request, run on an executor thread.
     */
    public final class ThumbTask implements Runnable {
        private final String url;
        private final SytarexService mService;
        private final int width;
        private final int height;
        private final ICallback callback;
        private final int runLevel;
        private String fileID;
        private SytarexApi api;
        boolean orig = false;
        private LinkedList<ThumbTask> subTasks;

        public ThumbTask(SytarexService serv, int width, int height, String url,
                ICallback callback, int runLevel, String fileID) {
            mService = serv;
            this.url = url;
            this.callback = callback;
            this.runLevel = runLevel;
            this.width = width;
            this.height = height;
            this.fileID = fileID;
            // The download API comes from the online_interview sub-service, cast to
            // OnlineInterviewService.
            api = ((OnlineInterviewService) serv.getSubService("online_interview"))
                    .getSytarexApi();
        }

        /**
         * An exception thrown by a callback is logged and swallowed so that sub-tasks are still
         * notified. Sub-tasks get the same path and error, but only when this task has a callback
         * of its own.
         */
        void callback(String imgPath, Throwable t) {
            if (callback != null) {
                Result ret = new Result(null);
                ret.setError(t);
                ret.setResult(imgPath);
                try {
                    callback.done(ret);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Exception on ThumbTask#callback(String)", e);
                }
                if (subTasks != null) {
                    for (ThumbTask task : subTasks) {
                        task.callback(imgPath, t);
                    }
                }
            }
        }

        /**
         * Lowest run level among this task and its sub-tasks, never below 0. Own level 3 with
         * sub-tasks at 2 and 5 gives 2, and an own level of 0 or less returns 0 at once.
         */
        public int getRunLevel() {
            if (subTasks == null || runLevel <= 0) {
                return Math.max(0, runLevel);
            }

            int ret = runLevel;
            for (ThumbTask task : subTasks) {
                ret = Math.min(ret, task.runLevel);
                if (ret <= 0) {
                    break;
                }
            }
            return Math.max(0, ret);
        }

        @Override
        public void run() {
            ThumbService thumbServ = mThumbServ;
            // A cached result ends the task without a download.
            String imgPath = thumbServ.fetchThumb(url);
            boolean valid = !TextUtils.isEmpty(imgPath);
            if (valid) {
                removeTask(this);
                callback(imgPath, null);
                taskComplete();
                return;
            }

            // The mounted state picks external or internal storage for both the temporary file and
            // the cache.
            boolean storageMounted = TextUtils.equals(Environment.getExternalStorageState(),
                    Environment.MEDIA_MOUNTED);
            // The task's own size (0 from ThumbService) names the file that fetchThumb looks up,
            // also when sub-tasks are attached.
            getThumb(storageMounted, url, width, height);
        }

        private void getThumb(boolean external, String url, int width, int height) {

            NetCacheManager tempMgr = NetCacheManager.getInstance(mService, external, TEMP_DIR);
            File temp = tempMgr.assignCache();
            String thumbPath = null;
            Throwable ex = null;
            try {
                // The download goes into the temp file, which is then stored under fileID, not the
                // url. A null thumb leaves thumbPath null without an error.
                api.downloadPDF(temp.getAbsolutePath(), url, null);
                File thumb = mThumbServ.moveToCache(fileID, width, height, temp, external);

                thumbPath = thumb == null ? null : thumb.getAbsolutePath();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception on getThumb()" + url, e);
                ex = e;
            } finally {
                // The temp slot is released even after a failed download or move.
                tempMgr.releaseCache(temp);
            }
            // The task is removed before the callbacks run, so a request arriving meanwhile starts
            // a new task instead of joining one whose sub-tasks were already notified.
            removeTask(this);
            callback(thumbPath, ex);
            taskComplete();

        }



    }

}
