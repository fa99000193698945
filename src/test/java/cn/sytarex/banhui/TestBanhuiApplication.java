package cn.sytarex.banhui;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;

import cn.sytarex.service.SytarexService;
import cn.sytarex.service.provider.SytarexProvider;

/**
 * The app as Robolectric hosts it, with the system's part that Robolectric leaves out: Android
 * creates the manifest's provider before the application starts and binds the app's own
 * {@link SytarexService} in-process.
 */
public class TestBanhuiApplication extends BanhuiApplication {
    private SytarexService mService;

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(SytarexProvider.class, "cn.sytarex.banhui.provider");
        super.onCreate();
    }

    @Override
    public boolean bindService(final Intent service, final ServiceConnection conn, int flags) {
        if (service.getComponent() != null
                && SytarexService.class.getName().equals(service.getComponent().getClassName())) {
            if (mService == null) {
                mService = Robolectric.buildService(SytarexService.class, service).create().get();
            }
            final IBinder binder = mService.onBind(service);
            new Handler(Looper.getMainLooper()).post(() -> conn.onServiceConnected(service.getComponent(), binder));
            return true;
        }
        return super.bindService(service, conn, flags);
    }
}
