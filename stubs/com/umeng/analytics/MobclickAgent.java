// Stand-in for com.umeng.analytics.MobclickAgent of the Umeng analytics SDK (not served on Maven
// Central). Records nothing, except that reportError keeps the last reported error, which a test
// may read from sLastReportedError.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {
    public static volatile Throwable sLastReportedError;

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void openActivityDurationTrack(boolean enabled) {
    }

    public static void reportError(Context context, Throwable error) {
        sLastReportedError = error;
    }
}
