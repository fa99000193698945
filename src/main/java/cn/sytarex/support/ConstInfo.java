/*
 * Looks up one app or device constant by ConstKey: package name, version name, SDK level, channel,
 * device ID, model or language. Values are read fresh on each call, and some can be null, such as
 * a missing version name or channel.
 */
package cn.sytarex.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * 应用与设备的常量信息
 */
public class ConstInfo {

    private static final String META_CHANNEL = "UMENG_CHANNEL";

    public enum ConstKey {
        APP_PACKAGE, APP_VERSION, SDK_VERSION, CHANNEL, DEVICE_ID, DEVICE_MODEL, PHONE_LANGUAGE
    }

    public static String getValue(Context context, ConstKey key) {
        switch (key) {
            case APP_PACKAGE:
                return context.getPackageName();
            case APP_VERSION:
                return ContextUtils.getAppVersion(context);
            case SDK_VERSION:
                return String.valueOf(Build.VERSION.SDK_INT);
            case CHANNEL:
                return getChannel(context);
            case DEVICE_ID:
                return PhoneContactUtils.getUniquePsuedoID();
            case DEVICE_MODEL:
                return Build.MODEL;
            case PHONE_LANGUAGE:
                // Only the language code, such as "zh", without the country.
                return Locale.getDefault().getLanguage();
            default:
                return null;
        }
    }

    /** 渠道号：清单中的 UMENG_CHANNEL meta-data，没有时为 null */
    private static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest with no meta-data gives a null metaData bundle, which is why it is
            // checked first.
            return info.metaData == null ? null : info.metaData.getString(META_CHANNEL);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
