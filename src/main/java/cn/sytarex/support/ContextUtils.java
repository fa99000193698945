/*
 * Reads the versionName of the app's own package; a not-found package is caught and mapped to
 * null.
 */
package cn.sytarex.support;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Context 相关工具
 */
public class ContextUtils {

    /** 应用的 versionName，取不到时返回 null */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
