/*
 * Shows the login form, checks the phone number and password on the device, and only then asks the
 * online service to log in. attemptLogin and afterServiceReady are tied by the call id
 * ACTION_LOGIN: the number and password go into callAfterReady and come back by position in args.
 * The service answers on its own thread, so the result is moved to the UI thread before the
 * progress dialog is dismissed. On success the screen broadcasts the login inside the app's
 * package, sets RESULT_OK and finishes.
 */
package cn.sytarex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.sytarex.banhui.MainActivity;
import cn.sytarex.banhui.R;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录界面。账号和密码的检查与找回密码界面相同；成功后返回 RESULT_OK（LogoActivity 收到后关闭自己）。
 */
public class LoginActivity extends BasicActivity implements View.OnClickListener, IOnlineDefines,
        IUmengEventDefines {

    /**
     * Extra key and value handed to RetrieveActiviry to pick its mode.
     */
    private static final String ACCESS_TYPE = "access_type";
    private static final String RETRIEVE = "retrieve";
    /**
     * The only call id this screen passes to callAfterReady; afterServiceReady switches on it.
     */
    private static final int ACTION_LOGIN = 1;

    private EditText mPhoneNumber;
    private EditText mPasswordView;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Kept so the analytics calls pass this activity as their context.
        mContext = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.login);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        setSupportActionBar(toolbar);
        // The back arrow finishes without setResult, so a caller waiting for a result gets
        // Android's default RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mPhoneNumber = (EditText) findViewById(R.id.phone);
        mPasswordView = (EditText) findViewById(R.id.password);
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.forget_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                attemptLogin();
                break;
            case R.id.register:
                startActivity(new Intent(this, RegisterActivity.class));
                // Records that the registration screen was opened from the login screen.
                Map<String, String> map_value = new HashMap<>();
                map_value.put("TYPE", "login");
                MobclickAgent.onEvent(mContext, "registry_entry", map_value);
                break;
            case R.id.forget_password:
                // Any access_type but "register" opens the reset-password mode.
                Intent intent = new Intent(this, RetrieveActiviry.class);
                intent.putExtra(ACCESS_TYPE, RETRIEVE);
                startActivity(intent);
                MobclickAgent.onEvent(mContext, "forget_password");
                break;
        }
    }

    private void attemptLogin() {
        // Both fields are trimmed, so surrounding spaces count neither toward the length test nor
        // the password pattern.
        String number = mPhoneNumber.getText().toString().trim();
        String password = mPasswordView.getText().toString().trim();
        // The same rules as RetrieveActiviry: more than 10 digits, and 6 to 16 of
        // [a-zA-Z_0-9-] for the password.
        if (number.length() <= 10) {
            // The length test counts characters: an empty entry gets error_empty_phone_number, a
            // 10-character one error_invalid_phone_number, and an 11-character one such as
            // "12345678901" passes on.
            toast(TextUtils.isEmpty(number) ? R.string.error_empty_phone_number
                    : R.string.error_invalid_phone_number);
            mPhoneNumber.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            toast(R.string.error_password_empty);
            mPasswordView.requestFocus();
        } else if (!password.matches("[a-zA-Z_0-9-]{6,16}")) {
            toast(R.string.error_password_regular);
            mPasswordView.requestFocus();
        } else if (callAfterReady(ACTION_LOGIN, number, password)) {
            hideKeyboard(mPasswordView);
            showProgressDialog(R.string.dialog_des_logging_in);
            MobclickAgent.onEvent(mContext, "login");
        }
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        switch (callId) {
            case ACTION_LOGIN:
                // args[0] and args[1] are the number and password, in the order attemptLogin
                // passed them.
                caller.getOnlineService().login((String) args[0], (String) args[1], new ICallback() {
                    @Override
                    public void done(final Result result) {
                        // Called on the service's thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                // A null error is success; otherwise the service's message is
                                // shown and the form stays for another try.
                                if (result.getError() == null) {
                                    onLoginSucceed();
                                } else {
                                    toast(result.getMessage());
                                }
                            }
                        });
                    }
                });
                break;
        }
    }

    private void onLoginSucceed() {
        // setPackage keeps the broadcast to this app's own receivers.
        Intent logined = new Intent(ACTION_USER_LOGINED);
        logined.setPackage(getPackageName());
        sendBroadcast(logined);
        // LogoActivity started this screen for a result and closes on RESULT_OK; then, as when
        // nothing is under this screen, the home screen opens.
        setResult(RESULT_OK);
        // getCallingActivity() is non-null only when this screen was started for a result, and
        // isTaskRoot() is true when no screen of this task lies below it; in any other case
        // finishing simply returns to the screen below.
        if (getCallingActivity() != null || isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
