/*
 * Application subclass that records itself as a process-wide singleton and works out whether it
 * runs in the app's main process. Only in that process does it register MiPush and build the
 * ServiceManager. In every process it routes MiPush SDK logging to Logcat and answers
 * getSystemService("ImageCacheService") with one lazily created ImageCache. The
 * ServiceManager.ServiceCallback hooks do nothing.
 */
package cn.sytarex.service;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import cn.sytarex.service.cache.ImageCache;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class SytarexApplication extends Application implements ServiceManager.ServiceCallback {

    private static final String LOG_TAG = "SytarexApplication";
    private static SytarexApplication sInstance;
    /**
     * Stays null in any process other than the main one, so getServiceManager returns null there.
     */
    private ServiceManager mServiceManager;
    ImageCache mImageCache;
    private boolean mRunInUIProcess;

    public static SytarexApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before isUIProcess, because it is the only code that sets mRunInUIProcess.
        checkRunningProcess();
        if (isUIProcess()) {
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
            mServiceManager = new ServiceManager(this, this);
        }
        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d("MiPush", content, t);
            }

            @Override
            public void log(String content) {
                Log.d("MiPush", content);
            }
        };
        // Set outside the process check, so MiPush log output goes to Logcat under the "MiPush"
        // tag in every process.
        Logger.setLogger(this, newLogger);
    }

    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onServiceDisconnected() {

    }

    public boolean isUIProcess() {
        return mRunInUIProcess;
    }

    public ServiceManager getServiceManager() {
        return mServiceManager;
    }

    @Override
    public Object getSystemService(String name) {
        // The first request builds the cache with a 30,000 ms timeout and keeps it, so later
        // requests get the same ImageCache; other names go to the platform lookup.
        if ("ImageCacheService".equals(name)) {
            if (mImageCache == null) {
                mImageCache = new ImageCache(this);
                mImageCache.setTimeout(30 * 1000L);
            }
            return mImageCache;
        }
        return super.getSystemService(name);
    }

    private boolean checkRunningProcess() {
        // This passes through the getSystemService override above and, since the name differs,
        // reaches the platform ActivityManager.
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        boolean isApplicationProcess = false;
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            // Both pid and name must match: a process whose name differs from the package name is
            // not treated as the main one, even though it is the same app.
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                isApplicationProcess = true;
                break;
            }
        }
        if (isApplicationProcess) {
            mRunInUIProcess = true;
        }
        return isApplicationProcess;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here rather than in onCreate, so getInstance already returns this object during the
        // rest of startup, including onCreate.
        sInstance = this;
    }
}
