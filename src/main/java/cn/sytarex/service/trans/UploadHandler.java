/*
 * Scheduler that mirrors unfinished upload rows as in-memory jobs and runs them on a cached thread
 * pool. All bookkeeping happens in handleMessage on the handler's looper: the public methods only
 * post messages, and taskCompleted posts too. mTasks maps each row id to its job, mWaittingTasks
 * holds jobs not yet started (oldest create_time first), and mRunningTasks holds the submitted
 * ones. Each start message starts at most one job, so every queued job gets its own start message,
 * and each self-completion posts another.
 */
package cn.sytarex.service.trans;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.sytarex.service.SytarexService;
import cn.sytarex.support.NetworkHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class UploadHandler extends Handler implements AbsPhotoUploader.ITaskListener {

    private static final String LOG_TAG = "SyncTaskHandler";
    private static final boolean LOGV = true;
    /**
     * Cap on the size of mRunningTasks, checked before each start.
     */
    private static final int TOTAL_DOWNLOAD_SIZE = 2;

    public static final int MSG_STOP_ALL = 0;
    public static final int MSG_TASK_START = 2;
    /**
     * The codes after MSG_TASK_START are numbered consecutively from it, giving 3 to 7.
     */
    private static final int MSG_TASK_SELF_COMPLETE = MSG_TASK_START + 1;
    private static final int MSG_TASK_END = MSG_TASK_SELF_COMPLETE + 1;
    private static final int MSG_UPDATE_TASKS = MSG_TASK_END + 1;
    private static final int MSG_DELETE_TASK = MSG_UPDATE_TASKS + 1;
    private static final int MSG_RESET_STATE = MSG_DELETE_TASK + 1;

    private ExecutorService mExecutor = null;
    private SytarexService mService;

    /**
     * Cursor over unfinished rows, kept open and requeried on each update.
     */
    private Cursor mVideoCursor;

    private final ArrayList<AbsPhotoUploader> mWaittingTasks;
    private final ArrayList<AbsPhotoUploader> mRunningTasks;
    private final HashMap<String, AbsPhotoUploader> mTasks;
    private ContentResolver mResolver;

    public UploadHandler(Looper looper, SytarexService context) {
        super(looper);
        mService = context;
        mWaittingTasks = new ArrayList<AbsPhotoUploader>();
        mRunningTasks = new ArrayList<AbsPhotoUploader>();
        mTasks = new HashMap<String, AbsPhotoUploader>();
        mResolver = context.getContentResolver();
    }

    public void updateTasks() {
        sendEmptyMessage(MSG_UPDATE_TASKS);
    }

    public void resetState() {
        sendEmptyMessage(MSG_RESET_STATE);
    }

    public void deleteTasks(ArrayList<String> taskIds) {
        obtainMessage(MSG_DELETE_TASK, taskIds).sendToTarget();
    }

    /**
     * The runnable jumps ahead of queued messages. It queues MSG_STOP_ALL and strips pending start
     * and completion messages, so stale ones cannot act on jobs the stop is about to clear.
     */
    public void stopAll() {
        postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {

                sendEmptyMessage(MSG_STOP_ALL);
                removeMessages(MSG_TASK_START);
                removeMessages(MSG_TASK_END);
                removeMessages(MSG_TASK_SELF_COMPLETE);
            }
        });
    }

    @Override
    public void taskCompleted(AbsPhotoUploader task, boolean deleteed) {
        if (LOGV) {
            Log.v(LOG_TAG, "Complete task:" + task + deleteed);
        }
        sendMessage(obtainMessage(deleteed ? MSG_TASK_END : MSG_TASK_SELF_COMPLETE, task));
    }

    /**
     * 正在同步
     */
    public synchronized boolean isInSyncing() {
        // True while any job is tracked or while a start, completion or stop message is still
        // pending.
        return !mTasks.isEmpty()
                || hasMessages(MSG_TASK_START)
                || hasMessages(MSG_TASK_SELF_COMPLETE)
                || hasMessages(MSG_TASK_END)
                || hasMessages(MSG_STOP_ALL);
    }

    @Override
    public synchronized void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_STOP_ALL: {

                // stop(false) cancels without marking the job deleted. shutdownNow then interrupts
                // any remaining pool threads, and the wait of up to five seconds blocks this
                // handler thread.
                for (AbsPhotoUploader task : mRunningTasks) {
                    task.stop(false);
                }

                if (mExecutor != null) {
                    mExecutor.shutdownNow();

                    try {
                        long duration = System.currentTimeMillis();
                        boolean isOK = mExecutor.awaitTermination(5, TimeUnit.SECONDS);
                        duration = System.currentTimeMillis() - duration;
                        Log.d(LOG_TAG, String.format("Waited for stop sync duration:%d, status:%s", duration, String.valueOf(isOK)));
                    } catch (InterruptedException e) {
                        Log.w(LOG_TAG, "Interrupted when wait stop sync", e);
                    }
                    mExecutor = null;
                }

                mRunningTasks.clear();
                mWaittingTasks.clear();
                mTasks.clear();
            }
            break;

            case MSG_TASK_START: {

                // When two jobs are running, the message is consumed and the waiting job stays
                // queued until a completion posts another start.
                if (mRunningTasks.size() < TOTAL_DOWNLOAD_SIZE) {
                    AbsPhotoUploader task = nextTask();
                    if (task != null) {
                        if (networkReady(task.getVideo())) {
                            mRunningTasks.add(task);
                            runTask(task);
                        } else {
                            // Here the job has already left the waiting list and is not submitted;
                            // startFailed only stores the error.
                            task.startFailed(new Exception("Can't sync FileInfo on current network."));
                        }
                    }
                }
            }
            break;

            case MSG_TASK_SELF_COMPLETE: {
                if (msg.obj != null && (msg.obj instanceof AbsPhotoUploader)) {
                    AbsPhotoUploader task = (AbsPhotoUploader) msg.obj;
                    ArrayList<AbsPhotoUploader> tasks = mRunningTasks;
                    int index = -1;
                    // Jobs are matched by identity. A start attempt follows even if the job was
                    // not found in the list.
                    for (int i = 0, size = tasks.size(); i < size; i ++) {
                        if (tasks.get(i) == task) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        tasks.remove(index);
                    }
                    sendEmptyMessage(MSG_TASK_START);
                }
            }
            break;

            case MSG_TASK_END: {
                if (msg.obj != null && (msg.obj instanceof AbsPhotoUploader)) {
                    AbsPhotoUploader task = (AbsPhotoUploader) msg.obj;
                    endTask(task.getTaskKey());
                }
            }
            break;

            case MSG_UPDATE_TASKS: {
                _updateTasks();
            }
            break;

            case MSG_DELETE_TASK: {
                _deleteTasks((ArrayList<String>) msg.obj);
            }
            break;

            case MSG_RESET_STATE: {
                // Puts every unfinished row back to waiting. For example, a row left at
                // STATUS_UPLOADING (1) becomes STATUS_WAITING (2), while finished rows (0) are
                // untouched.
                ContentValues values = new ContentValues();
                values.put(UploadTask.STATUS, UploadTask.STATUS_WAITING);
                mResolver.update(UploadTask.getContentUri(), values , UploadTask.STATUS + "!="+UploadTask.STATUS_FINISH, null);
            }
            break;

            default:
                super.handleMessage(msg);
        }
    }

    private void _deleteTasks(ArrayList<String> taskIds) {
        if (taskIds != null) {
            for (String id : taskIds) {
                removeTask(id);
            }
        }
    }

    /**
     * keys starts as every tracked id. It loses each id whose row is still unfinished and allowed
     * on the current network, and whatever remains (rows finished, deleted or now blocked by the
     * network) is ended. An eligible row without a job gets a job, a place on the waiting list and
     * its own start message.
     */
    private void _updateTasks() {
        if (mVideoCursor == null || mVideoCursor.isClosed()) {
            mVideoCursor = mResolver.query(UploadTask.getContentUri(), null, UploadTask.STATUS + "!="+UploadTask.STATUS_FINISH, null, UploadTask.CREATE_TIME + " ASC ");
        } else {
            mVideoCursor.requery();
        }

        // Copied, so that removing ids leaves mTasks unchanged.
        Set<String> keys = new HashSet<String>(mTasks.keySet());
        while (mVideoCursor.moveToNext()) {
            UploadTask video = new UploadTask(mVideoCursor);
            String taskKey = video.getString("_id");
            if (networkReady(video)) {
                if (!mTasks.containsKey(taskKey)) {
                    Uploader task = new Uploader(mService, video);
                    task.setTaskListener(this);
                    mTasks.put(taskKey, task);
                    mWaittingTasks.add(task);
                    sendEmptyMessage(MSG_TASK_START);
                }
                keys.remove(taskKey);
            }
        }

        for (String key : keys) {
            endTask(key);
        }
    }

    private AbsPhotoUploader nextTask() {
        // Takes the oldest waiting job, or returns null when none are waiting.
        return mWaittingTasks.isEmpty() ? null : mWaittingTasks.remove(0);
    }

    private void endTask(String key) {
        // stop(false) has an effect only on submitted jobs, which is why the job is also taken off
        // the waiting list.
        AbsPhotoUploader task = mTasks.remove(key);
        task.stop(false);

        //在开始之前就被销毁的
        mWaittingTasks.remove(task);
    }

    private void removeTask(String key) {
        // Unknown ids are ignored. stop(true) marks the job deleted, which the job can read
        // through isDelete.
        AbsPhotoUploader task = mTasks.remove(key);
        if (task != null) {
            task.stop(true);

            //在开始之前就被销毁的
            mWaittingTasks.remove(task);
        }
    }

    private void runTask(final AbsPhotoUploader task) {
        // The pool is created on first use, and again after MSG_STOP_ALL has discarded it.
        // setFuture lets stop cancel the submitted work.
        if (mExecutor == null) {
            mExecutor = Executors.newCachedThreadPool();
        }
        Future<?> future = mExecutor.submit(task.getRunner());
        task.setFuture(future);
    }

    /**
     * Any net_status other than WIFI or ALL gives false, so such rows never run.
     */
    private boolean networkReady(UploadTask video) {
        boolean result = false;
        int networkType = video.getInt(UploadTask.NET_TYPE);
        switch (networkType) {
            case UploadTask.NET_TYPE_WIFI: {
                result = NetworkHelpers.isWifi(mService);
            }
            break;

            case UploadTask.NET_TYPE_ALL: {
                result = NetworkHelpers.isNetworkAvailable(mService);
            }
            break;
        }
        return result;
    }
}
