package cn.sytarex.banhui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.sytarex.service.SytarexApplication;
import cn.sytarex.service.cache.CacheLoaderFactory;
import cn.sytarex.service.cache.FileThumbLoader;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.thumb.VideoThumbLoader;
import cn.sytarex.support.SytarexUncaughtExceptionHandler;

import com.firebase.client.Firebase;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;

public class BanhuiApplication extends SytarexApplication {
    private static final String CRASH_LOG = "CRASH_LOG";
    public  SharedPreferences mPreference;

    private static final String LOG_TAG = "BanhuiApplication";

    // Called when the application is starting, before any other application objects have been created.
    @Override
    public void onCreate() {
        super.onCreate();
        mPreference = getSharedPreferences(LOG_TAG, MODE_PRIVATE);

        setUncaughtExceptionHandler();

        // Firebase and the thumbnail loaders are set up only in the UI process. The crash handler
        // and the push logger are set up in every process.
        if (isUIProcess()) {
            Firebase.setAndroidContext(this);

            // 设置多媒体缓存加载策略.
            final ImageCache cache = (ImageCache) getSystemService("ImageCacheService");
            final CacheLoaderFactory factory = cache.getCacheLoaderFactory();
            factory.registerCacheLoader(new VideoThumbLoader(this));
            factory.registerCacheLoader(new FileThumbLoader());
        }
        initLogger();
    }

    private void setUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // An existing handler of the SytarexUncaughtExceptionHandler type is not passed on as the
        // previous handler, so the new handler never wraps another one of its own kind.
        if (oldHandler instanceof SytarexUncaughtExceptionHandler) {
            oldHandler = null;
        }
        Thread.UncaughtExceptionHandler handler = new
                ReportableUncaughtExceptionHandler(oldHandler);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // This is also set on the current thread, because a thread's own handler takes precedence
        // over the default handler.
        Thread.currentThread().setUncaughtExceptionHandler(handler);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    private void initLogger() {
        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(LOG_TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(LOG_TAG, content);
            }
        };
        // Sends the Xiaomi push SDK's log output to Logcat at debug level under this class's tag.
        // Tags the SDK asks for are ignored.
        Logger.setLogger(this, newLogger);
    }

    // This method is for use in emulated process environments. It will never be called on a production Android device, where 
    // processes are removed by simply killing them; no user code (including this callback) is executed when doing so.
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private class ReportableUncaughtExceptionHandler
            extends SytarexUncaughtExceptionHandler {

        public ReportableUncaughtExceptionHandler(
                Thread.UncaughtExceptionHandler oldHandler) {
            super(oldHandler);
        }

        @Override
        public void uncaughtException(Thread thread, final Throwable e) {
            // 抛出错误，供UMeng statistic使用
            MobclickAgent.reportError(BanhuiApplication.this, e);
            super.uncaughtException(thread, e);
        }


    }

}
