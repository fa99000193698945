/*
 * Logs an uncaught exception with its thread's name under the tag UncaughtException, then passes
 * the same thread and exception on to the handler it wraps, if one was given.
 */
package cn.sytarex.support;

import android.util.Log;

/**
 * 记录未捕获的异常，再交给原来的处理器
 */
public class SytarexUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "UncaughtException";

    private final Thread.UncaughtExceptionHandler mOldHandler;

    public SytarexUncaughtExceptionHandler(Thread.UncaughtExceptionHandler oldHandler) {
        mOldHandler = oldHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(LOG_TAG, "Uncaught exception in thread " + thread.getName(), e);
        if (mOldHandler != null) {
            // Forwarding after the log line keeps the wrapped handler's own behaviour.
            mOldHandler.uncaughtException(thread, e);
        }
    }
}
