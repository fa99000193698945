/*
 * Queues keyed sync tasks and runs at most three at a time on a cached thread pool. addTask stores
 * the task in mTaskMap and its key in mTaskList, then posts MSG_HANDLE_NEXT; each such message
 * starts at most one task, and onComplete frees a slot and posts another. Both collections are
 * guarded by locking mTaskMap. A key stays in the map from queuing until completion, so the same
 * key is not queued twice in that time.
 */
package cn.sytarex.service.provider;

import android.os.Message;
import android.text.TextUtils;

import cn.sytarex.service.SytarexService;
import cn.sytarex.service.thumb.IThumbServiceDef;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 同步任务队列，最多同时运行 MAX_THREAD_COUNT 个任务
 */
public class SyncTaskHandler<T extends AbsSyncTask> extends SytarexService.CommonHandler implements IThumbServiceDef,
        OnTaskCompleteListener {
    private final AtomicInteger mRunningThread = new AtomicInteger(0);
    private final ExecutorService mExecutor;
    private final static int MAX_TASK_COUNT = 20; // 总任务数
    private final static int MAX_THREAD_COUNT = 3; // 最大线程数
    private final LinkedList<String> mTaskList; // 所有任务
    private final HashMap<String, T> mTaskMap; // 任务表

    private static final int MSG_HANDLE_NEXT = 1;
    private static final String LOG_TAG = "ThumbTaskHandler";

    public SyncTaskHandler() {
        super("ThumbTask Handler");
        mExecutor = Executors.newCachedThreadPool();
        mTaskList = new LinkedList<String>();
        mTaskMap = new HashMap<String, T>();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_HANDLE_NEXT:
            // At the limit the message is simply dropped; the next onComplete posts a new one.
            if (mRunningThread.get() < MAX_THREAD_COUNT) {
                T task = nextTask();
                if (task != null) {
                    mExecutor.submit(task);
                    mRunningThread.incrementAndGet();
                }
            }
            break;
        default:
            super.handleMessage(msg);
            break;
        }
    }

    public void addTask(T task, boolean front) {
        String key = task.getKey();
        boolean needNotReorder = false;
        synchronized (mTaskMap) {
            T oldTask = mTaskMap.get(key);
            if (oldTask == null) {
                mTaskMap.put(key, task);
            }
            // A known key is not added again; with front it moves to the head only if it is still
            // waiting, and a key that is already running is left alone.
            if (oldTask == null)
                if (front)
                    mTaskList.add(0, key);
                else
                    mTaskList.add(key);
            else if (front && mTaskList.remove(key))
                mTaskList.add(0, key);
            else if (needNotReorder && !mTaskList.contains(key))
                mTaskList.add(key);
            // Trims from the tail; with 20 keys waiting, a new key added at the back is the one
            // evicted, along with its map entry.
            while (mTaskList.size() > MAX_TASK_COUNT) {
                mTaskMap.remove(key = mTaskList.removeLast());
            }
        }
        sendEmptyMessage(MSG_HANDLE_NEXT);
    }

    private T nextTask() {
        T task = null;
        synchronized (mTaskMap) {
            // Takes the key off the queue but leaves the task in the map until onComplete removes
            // it.
            String key = mTaskList.isEmpty() ? null : mTaskList.remove(0);
            if (!TextUtils.isEmpty(key))
                task = mTaskMap.get(key);
        }
        return task;
    }

    private void removeTask(AbsSyncTask task) {
        if (task == null)
            return;
        String key = task.getKey();
        synchronized (mTaskMap) {
            mTaskMap.remove(key);
        }
    }

    @Override
    public void onComplete(AbsSyncTask task, boolean success) {
        // Removing the key first lets the same key be queued again before the next task starts.
        removeTask(task);
        mRunningThread.decrementAndGet();
        sendEmptyMessage(MSG_HANDLE_NEXT);
    }
}
