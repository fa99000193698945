// Stand-in for com.xiaomi.mipush.sdk.MiPushMessage of the Xiaomi MiPush SDK (not served on Maven
// Central): one pushed message with its content, topic and alias; passThrough 1 marks a
// pass-through message (delivered to the app, not shown as a notification).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private String mContent;
    private String mTopic;
    private String mAlias;
    private int mPassThrough;

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public int getPassThrough() {
        return mPassThrough;
    }

    public void setPassThrough(int passThrough) {
        mPassThrough = passThrough;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + mContent + ", topic=" + mTopic + ", alias=" + mAlias
                + ", passThrough=" + mPassThrough + "}";
    }
}
