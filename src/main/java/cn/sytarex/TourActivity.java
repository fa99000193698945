/*
 * Splash screen that waits 1500 ms, then asks the service layer for the current user and opens
 * LogoActivity when there is none or MainActivity when there is, finishing itself either way. The
 * delayed check runs through callAfterReady and comes back in afterServiceReady, and onDestroy
 * drops the pending callback.
 */
package cn.sytarex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import cn.sytarex.banhui.MainActivity;
import cn.sytarex.banhui.R;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.sdk.SytarexApiDefines;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.utils.CacheUtiles;

/**
 * 引导页
 */
public class TourActivity extends BasicActivity implements IOnlineDefines, IActionDefines {
    private static final long DURATION_SHOW_TOUR = 1500;

    private Handler mHandler;
    private boolean mGuide;

    private static final int ACTION_ID_CHECK_USER = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);

        mGuide = CacheUtiles.getBoolean("open_guide", true, this);

        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callAfterReady(false, ACTION_ID_CHECK_USER);
            }
        }, DURATION_SHOW_TOUR);

        // Shows a notice toast whenever the REQUEST_INTERNAL flag is set.
        if (SytarexApiDefines.REQUEST_INTERNAL) {
            Toast.makeText(this, "正在使用edu进行测试", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        switch (callId) {
            case ACTION_ID_CHECK_USER:
                User user = caller.getOnlineService().getUser();
                redirectScreen(user);
                break;
        }
        // The parent handler is still called after routing, for every call id.
        super.afterServiceReady(callId, caller, args);
    }

    private void redirectScreen(User user) {
        Intent intent = null;
        if (user == null) {
            intent = new Intent(this, LogoActivity.class);
            startActivity(intent);
        } else {
            intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onUserLogined() {
        super.onUserLogined();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removing all queued callbacks stops the delayed user check from running after the
        // activity is gone, for example when it is closed before the 1500 ms have passed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
