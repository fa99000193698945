// Stand-in for com.umeng.update.UmengUpdateAgent of the Umeng update SDK (not served on Maven
// Central). There is no update server, so a check answers "no update" (status 1) through the
// listener set before it; the listener is then dropped, as every caller sets it anew right before
// its check.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    private static final int STATUS_NO_UPDATE = 1;
    private static UmengUpdateListener sListener;

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void update(Context context) {
        UmengUpdateListener listener = sListener;
        sListener = null;
        if (listener != null) {
            listener.onUpdateReturned(STATUS_NO_UPDATE, null);
        }
    }

    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }
}
