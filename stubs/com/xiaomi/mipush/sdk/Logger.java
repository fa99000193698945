// Stand-in for com.xiaomi.mipush.sdk.Logger of the Xiaomi MiPush SDK (not served on Maven
// Central): keeps the logger the app installs; the stand-in SDK writes no log lines of its own.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    public static LoggerInterface sLogger;

    public static void setLogger(Context context, LoggerInterface logger) {
        sLogger = logger;
    }
}
