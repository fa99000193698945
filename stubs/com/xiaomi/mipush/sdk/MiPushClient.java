// Stand-in for com.xiaomi.mipush.sdk.MiPushClient of the Xiaomi MiPush SDK (not served on Maven
// Central). There is no push service; it records the registration, alias and user account in
// static fields that a test may read (null once unset).
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static String sAppId;
    public static String sAppKey;
    public static String sAlias;
    public static String sUserAccount;

    public static void registerPush(Context context, String appId, String appKey) {
        sAppId = appId;
        sAppKey = appKey;
    }

    public static void setAlias(Context context, String alias, String category) {
        sAlias = alias;
    }

    public static void unsetAlias(Context context, String alias, String category) {
        sAlias = null;
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        sUserAccount = userAccount;
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        sUserAccount = null;
    }
}
