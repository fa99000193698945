// Stand-in for org.appspot.apprtc.util.LooperExecutor of the AppRTC demo (not served anywhere):
// an Executor that runs its tasks one after another on its own thread with a Looper, so code
// run there may use Handlers and check that it is on that thread.
package org.appspot.apprtc.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

public class LooperExecutor extends Thread implements Executor {
    private static final String TAG = "LooperExecutor";
    private final Object mLock = new Object();
    private Handler mHandler;

    @Override
    public void run() {
        Looper.prepare();
        synchronized (mLock) {
            mHandler = new Handler();
            mLock.notifyAll();
        }
        Looper.loop();
    }

    /** Starts the thread once and waits until it can take tasks. */
    public void requestStart() {
        synchronized (mLock) {
            if (mHandler != null || isAlive()) {
                return;
            }
            start();
            while (mHandler == null) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interrupted while starting the looper thread.");
                    return;
                }
            }
        }
    }

    /** Ends the thread after the tasks already queued have run. */
    public void requestStop() {
        synchronized (mLock) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Looper.myLooper().quit();
                    }
                });
            }
        }
    }

    public boolean checkOnLooperThread() {
        return Thread.currentThread() == this;
    }

    @Override
    public void execute(Runnable command) {
        synchronized (mLock) {
            if (mHandler == null || !mHandler.post(command)) {
                Log.w(TAG, "Task dropped: the looper thread is not running.");
            }
        }
    }
}
