package cn.sytarex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class provides a compatibility layer on older devices that allows you to
 * use the new {@link android.app.Service#startForeground(int, Notification)}
 * and {@link android.app.Service#stopForeground(boolean)} API's.
 * <p>
 * It will use the older {@link android.app.Service#setForeground(boolean)}
 * method if the new methods are not available.
 */
public abstract class Service extends android.app.Service {
    /**
     * These parameter lists must match the platform method signatures exactly, or getMethod throws
     * NoSuchMethodException.
     */
    private static final Class<?>[] mSetForegroundSignature     = new Class[] { boolean.class };
    private static final Class<?>[] mStartForegroundSignature   = new Class[] { int.class, Notification.class };
    private static final Class<?>[] mStopForegroundSignature    = new Class[] { boolean.class };

    private static final int        SDK_INT_JELLY_BEAN_MR2      = 18;
    /**
     * The same id is used both to post the foreground notification and to cancel it.
     */
    private int                     FOREGROUND_NOTIFY_ID        = 2147383647;

    private Method                  mStartForeground;
    private Method                  mStopForeground;
    private Method                  mSetForeground;

    /**
     * getMethod resolves public methods on the runtime subclass, including inherited ones. If both
     * new methods exist, the early return leaves mSetForeground null. Otherwise mSetForeground is
     * the only path, and construction fails when it is missing too.
     */
    public Service() {
        try {
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
            return;
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
        try {
            mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
        }
    }

    /**
     * Invokes the given method on this service, logging any failure.
     */
    protected void invokeMethod(Method method, Object[] args) {
        try {
            // Failures are only logged, so callers cannot tell whether the foreground state
            // actually changed.
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Log.w("Compated Service", "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            Log.w("Compated Service", "Unable to invoke method", e);
        }
    }

    /**
     * Enters or leaves the foreground state, using whichever API is available.
     */
    protected void setForegroundCompat(boolean isForeground, Notification notification) {
        if (isForeground) {
            startForeground(notification);
        } else {
            stopForeground();
        }
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs to achieve the same behavior.
     */
    private void startForeground(Notification notification) {
        if (mStartForeground != null) {
            Object[] args = new Object[2];
            args[0] = FOREGROUND_NOTIFY_ID;
            // The caller's notification is used only when it is non-null and the SDK is 18 or
            // above. Otherwise a blank notification with an empty broadcast intent is supplied.
            if (notification != null && Build.VERSION.SDK_INT >= SDK_INT_JELLY_BEAN_MR2) {
                args[1] = notification;
            } else {
                // Without a usable notification, post a placeholder one.
                NotificationCompat.Builder n = new NotificationCompat.Builder(this);
                n.setContentIntent(PendingIntent.getBroadcast(this, 0, new Intent(), 0));
                args[1] = n.getNotification();
            }
            invokeMethod(mStartForeground, args);

            // Make sure the notification is cancelled.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(FOREGROUND_NOTIFY_ID);
            }
        } else if (mSetForeground != null) {
            // Fall back on the old API.
            Object[] args = new Object[] { Boolean.TRUE };
            invokeMethod(mSetForeground, args);
        }
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs to achieve the same behavior.
     */
    private void stopForeground() {
        // For stopForeground, true also asks the platform to remove the notification.
        Object[] args = new Object[] { Boolean.TRUE };
        if (mStopForeground != null) {
            invokeMethod(mStopForeground, args);

            // Make sure the notification is cancelled.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(FOREGROUND_NOTIFY_ID);
            }
        } else if (mSetForeground != null) {
            // Fall back on the old API.
            invokeMethod(mSetForeground, args);
        }
    }

    @Override
    public void onDestroy() {
        // A destroyed service always leaves the foreground state here, with no notification.
        setForegroundCompat(false, null);
    }
}
