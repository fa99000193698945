// Stand-in for com.xiaomi.channel.commonutils.logger.LoggerInterface of the Xiaomi MiPush SDK (not
// served on Maven Central): where the SDK writes its log lines.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
