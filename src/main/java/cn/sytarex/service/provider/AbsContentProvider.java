/*
 * Holds the provider authority in a static field shared by every subclass, so data classes can
 * build Uris without a provider instance. The framework sets it through attachInfo when it creates
 * the provider, and that always overwrites the field. init can set it earlier by scanning the
 * package's manifest provider entries for the given class or a subclass. getAuthority throws until
 * one of these two paths has run.
 */
package cn.sytarex.service.provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.text.TextUtils;
import android.util.Log;

import cn.sytarex.service.ContentProviderCompat;

abstract public class AbsContentProvider extends ContentProviderCompat {
    private static final String LOG_TAG = "AbsContentProvider";

    private static String sAuthority;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        sAuthority = info.authority;
        super.attachInfo(context, info);
    }

    /**
     * Returns null for any class name that cannot be loaded, so the scan just skips that entry.
     */
    private static Class<?> findClass(String name) {
        Class<?> cls = null;
        try {
            cls = Class.forName(name);
        } catch (Throwable e) {
        }
        return cls;
    }

    public static void init(Context c, Class<? extends AbsContentProvider> curClass) {
        // Does nothing once an authority is known, whichever path set it.
        if (sAuthority == null) {
            ProviderInfo info = null;
            ProviderInfo[] infos = null;
            try {
                infos = c.getPackageManager()
                        .getPackageInfo(c.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(LOG_TAG, "Failed get Package info.", e);
            }
            if (infos != null) {
                final String thisClsName = curClass.getName();
                for (int i = 0; i < infos.length; i++) {
                    if (TextUtils.equals(infos[i].name, thisClsName)) {
                        info = infos[i];
                        break;
                    } else {
                        Class<?> cls = findClass(infos[i].name);
                        // Accepts an entry whose class is curClass or a subclass of it; the first
                        // match in manifest order wins.
                        if (cls != null && curClass.isAssignableFrom(cls)) {
                            info = infos[i];
                            break;
                        }
                    }
                }
            }
            // Also reached when the package info lookup failed and infos stayed null.
            if (info == null) {
                throw new IllegalArgumentException(
                        "Not found the definition for this Provider in AndroidManifest.xml.");
            }

            sAuthority = info.authority;
        }
    }

    public static String getAuthority() {
        if (sAuthority == null) {
            throw new RuntimeException("The method must call after class instantiated by framework.");
        }
        return sAuthority;
    }
}
