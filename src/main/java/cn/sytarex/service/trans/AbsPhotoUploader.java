/*
 * Base class for a cancellable upload job. It holds one UploadTask row, the content resolver used
 * to save that row's progress, and an API client taken from the online interview sub-service when
 * a user is signed in. The scheduler submits getRunner() to an executor and then passes the
 * resulting Future to setFuture, and stop cancels the job through that Future. taskComplete hands
 * the job to the listener with force false. commitChange writes pending row changes back, at most
 * once per second unless asked to write at once.
 */
package cn.sytarex.service.trans;

import android.content.ContentResolver;

import cn.sytarex.sdk.SytarexApi;
import cn.sytarex.service.SytarexService;
import cn.sytarex.service.account.OnlineInterviewService;

import java.util.concurrent.Future;

public abstract class AbsPhotoUploader implements Runnable, ITransServiceDef {

    public interface ITaskListener {
        public void taskCompleted(AbsPhotoUploader task, boolean force);
    }

    private static final int STATE_FLAG_WAITING = 0x1;
    private static final int STATE_FLAG_RUNNING = 0x2;
    private static final int STATE_FLAG_WAIT_SUBTASK = 0x4;
    private static final int STATE_FLAG_COMPLETED = 0x8;
    private static final int COMMIT_DURATION = 1000;

    public static final int STATE_COMPLETED = STATE_FLAG_COMPLETED;

    /**
     * Time in milliseconds of the last write made by commitChange. Starting at 0 means the first
     * non-immediate call always writes.
     */
    private long mPreCommintTime = 0;

    /**
     * 同步模式: 用户添加
     */
    public static final int SYNC_MODE_USER = 1;

    /**
     * 同步模式:系统自动添加
     */
    public static final int SYNC_MODE_AUTO = 2;

    private Future<?> mFuture;

    private boolean mCanceled = false;
    protected boolean mDeleted = false;
    private boolean mCompleteSent = false;

    private int mState;
    private int mSyncMode;

    private Throwable mError;

    private ITaskListener mTaskListener;

    protected SytarexService mContext;

    protected UploadTask mUploadTask;
    private ContentResolver mResolver;
    protected SytarexApi mApi;

    public AbsPhotoUploader(SytarexService context, UploadTask video)
    {
        mUploadTask = video;
        mContext = context;
        mSyncMode = SYNC_MODE_AUTO;
        mResolver = context.getContentResolver();
        // The cast assumes the sub-service registered as online_interview is an
        // OnlineInterviewService. mApi stays null when no user is signed in, so getApi can return
        // null.
        OnlineInterviewService onlineSer = (OnlineInterviewService)context.getSubService("online_interview");
        if (onlineSer.getUser() != null)
        {
            mApi = onlineSer.getSytarexApi();
        }
    }

    public abstract String getTaskKey();

    public UploadTask getVideo()
    {
        return mUploadTask;
    }

    public boolean isDelete()
    {
        return mDeleted;
    }

    public void setTaskListener(ITaskListener listener)
    {
        mTaskListener = listener;
    }

    public void setSyncMode(int mode)
    {
        mSyncMode = mode;
    }

    public int getSyncMode()
    {
        return mSyncMode;
    }

    public synchronized void startFailed(Throwable error)
    {
        mError = error;
    }

    protected Runnable getRunner()
    {
        return this;
    }

    public synchronized void setFuture(Future<?> future)
    {
        mFuture = future;
    }

    protected synchronized boolean isCanceled()
    {
        return mCanceled;
    }

    /**
     * This has an effect only after setFuture has run; before that the job is neither flagged nor
     * cancelled. cancel(true) interrupts the thread running the job, and unless mCompleteSent is
     * set, a ThreadDeath is recorded as the error.
     */
    public synchronized void stop(boolean delete)
    {

        if (mFuture != null)
        {
            mDeleted = delete;
            mCanceled = true;
            mFuture.cancel(true);
            if (!mCompleteSent)
            {
                mError = new ThreadDeath();
            }
        }
    }

    public SytarexApi getApi()
    {
        return mApi;
    }

    public void taskComplete()
    {
        if (mTaskListener != null)
        {
            mTaskListener.taskCompleted(this, false);
        }
    }

    /**
     * Example: if the last write was at 10000 ms, a call at 10800 skips, and a call at 11001
     * writes and moves the mark to 11001. imediately true writes regardless of the time, and
     * nothing is written while the task reports no pending change.
     */
    public void commitChange(boolean imediately)
    {
        if (mUploadTask.needCommitChange())
        {
            long current = System.currentTimeMillis();
            if (imediately || (current - mPreCommintTime) > COMMIT_DURATION)
            {
                mPreCommintTime = current;
                mUploadTask.commitChange(mResolver);
            }
        }
    }

}
