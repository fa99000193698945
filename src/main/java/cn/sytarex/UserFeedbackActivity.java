/*
 * Shows a simple layout and at once opens the feedback library's own feedback screen through
 * FeedbackAgent, after setting its welcome text and turning on its log flag.
 */
package cn.sytarex;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.sytarex.banhui.R;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.util.Log;

public class UserFeedbackActivity extends FragmentActivity {
    private static final String TAG = UserFeedbackActivity.class.getName();
    FeedbackAgent fb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("UserFeedbackActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_feedback);
        Log.LOG = true;
        // 友盟反馈系统
        setUpUmengFeedback();
    }

    private void setUpUmengFeedback() {
        fb = new FeedbackAgent(this);
        fb.setWelcomeInfo("Welcome to use umeng feedback app");
        // The feedback screen is launched from onCreate, so each time this activity is created it
        // opens again.
        fb.startFeedbackActivity();
    }

}
