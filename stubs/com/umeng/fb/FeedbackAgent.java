// Stand-in for com.umeng.fb.FeedbackAgent of the Umeng feedback SDK (not served on Maven
// Central): opens the feedback screen, com.umeng.fb.ConversationActivity.
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

public class FeedbackAgent {
    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context;
    }

    public void setWelcomeInfo(String welcomeInfo) {
    }

    public void startFeedbackActivity() {
        mContext.startActivity(new Intent(mContext, ConversationActivity.class));
    }
}
