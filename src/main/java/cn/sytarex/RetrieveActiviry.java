/*
 * Drives the phone step of two flows chosen by the access_type extra: creating an account
 * (register) or resetting a password (any other value, including none). The user requests a
 * verification code, which starts a 60-second countdown on the code button, then submits phone,
 * code and password. attemptRegister validates these and queues a service call through
 * callAfterReady. afterServiceReady maps each call id to an online-service request, and the
 * register success path chains a second call that uploads the avatar before returning RESULT_CODE
 * and opening MainActivity. mHandler delivers countdown ticks on the thread that created it, and
 * onDestroy drops any pending tick.
 */
package cn.sytarex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sytarex.banhui.MainActivity;
import cn.sytarex.banhui.R;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.widget.MaterialButton;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 找回密码
 */
public class RetrieveActiviry extends BasicActivity implements
        View.OnClickListener, IOnlineDefines, Handler.Callback  , IUmengEventDefines{

    private static final String REGISTER = "register";
    private static final String ACCESS_TYPE = "access_type";
    private static final int ACTION_RESET_PASSWORD = 8;
    private static final int ACTION_SET_AVATER = 5;
    private static final int ACTION_REQUEST_REGISTER_CODE = 1;


    private static final int MSG_UPDATE_TIME = 4;
    /**
     * Countdown length in milliseconds; the code button stays disabled while less than this has
     * passed since mStartCountDown.
     */
    private static final int DELAY_DURATION = 60 * 1000;
    private static final int ACTION_REQUEST_RESET_PASSWORD_CODE = 7;
    private static final String RETRIEVE = "retrieve";
    private static final String USER_AGGREMENT_URL = "http://app.example/html/userAgreement.html";
    private TextInputLayout mTextInputLayout;

    private MaterialButton mMaterialButton;


    private String mType;
    private EditText mPasswordView;
    private MaterialButton mVerificationCode;
    private AutoCompleteTextView mPhoneNumber;
    private TextView mCompact;
    private static final int ACTION_REGISTER = 3;
    /**
     * Time of the last code request, or 0 before any. With 0 the elapsed time is far above
     * DELAY_DURATION, so no countdown runs at start.
     */
    private long mStartCountDown = 0;
    private static final int RESULT_CODE = 6;
    private Handler mHandler;
    private String mQRCode;
    /**
     * Avatar reference from the image_name extra, stored at submit time so the ACTION_SET_AVATER
     * call after a successful registration can send it.
     */
    private String mHeadIcon;
    private Toolbar mToolbar;
    /**
     * True only when access_type equals register; TextUtils.equals treats a missing extra as
     * unequal, so that case runs reset mode.
     */
    private boolean mRegisterVerification;
    private LinearLayout mCompactView;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve);
        mType = getIntent().getStringExtra(ACCESS_TYPE);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        initView();
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mContext = this;
    }

    private void initView() {
        // Created with this activity as callback before checkAndStartCountDown at the end of
        // initView sends through it; ticks arrive in handleMessage.
        mHandler = new Handler(this);


        mPhoneNumber = (AutoCompleteTextView) findViewById(R.id.phone);

        mCompactView =(LinearLayout)findViewById(R.id.ll_compact_view) ;
        mVerificationCode = (MaterialButton) findViewById(R.id.get_register_code);
        mVerificationCode.setOnClickListener(this);


        mPasswordView = (EditText) findViewById(R.id.password);


        mMaterialButton = (MaterialButton) findViewById(R.id.start_button);
        mMaterialButton.setOnClickListener(this);
        mTextInputLayout = (TextInputLayout) findViewById(R.id.hint_text_input);
        mCompact = (TextView)findViewById(R.id.compact);
        // setFlags replaces all paint flags with the underline flag alone, so anti-aliasing has to
        // be switched back on in the next step.
        mCompact.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mCompact.getPaint().setAntiAlias(true);
        mCompact.setOnClickListener(this);

        mRegisterVerification = TextUtils.equals((mType), REGISTER);

        // Register mode shows the agreement row and register labels; reset mode leaves the row as
        // laid out and uses save and new-password labels.
        if (mRegisterVerification) {
            mCompactView.setVisibility(View.VISIBLE);
            mToolbar.setTitle(R.string.title_toolbar);
            mMaterialButton.setText(getString(R.string.action_register));
            mTextInputLayout.setHint(getString(R.string.password));
        } else {
            mToolbar.setTitle(R.string.title_retrieve);
            mMaterialButton.setText(getString(R.string.action_save));
            mTextInputLayout.setHint(getString(R.string.new_password));
        }

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submitting from the keyboard, by the login action id or IME_NULL (the enter
                // key), runs the same validation as the start button and consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });
        // With false it ticks only if a countdown is still within its 60 seconds, which cannot
        // hold here while mStartCountDown is still 0.
        checkAndStartCountDown(false);
    }

    private void checkAndStartCountDown(boolean start) {
        long current = System.currentTimeMillis();
        // Starting records now and sends a tick at once; with about 0 ms elapsed the button first
        // shows (60).
        if (start) {
            mStartCountDown = current;
            mHandler.sendEmptyMessage(MSG_UPDATE_TIME);
        } else {
            if (current - mStartCountDown < DELAY_DURATION) {
                mHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }
    }

    private boolean isValideNumber(String number) {
        return number.length() > 10;
    }


    private String wrongPwd = null;

    /**
     * Besides returning the verdict, sets wrongPwd to the message attemptRegister shows; wrongPwd
     * is written only on failure, and it is read only after this returns false. Empty input gets a
     * register- or reset-specific message. Otherwise 6 to 16 letters, digits, underscores or
     * hyphens are required: 'abc12' fails on length and 'pass_word-1' passes.
     */
    private boolean isPasswordValid(String password) {
        boolean isFlag;

        if (TextUtils.isEmpty(password)) {
            isFlag = false;
            if (mRegisterVerification) {
                wrongPwd = getString(R.string.error_password_input_empty);
            } else {
                wrongPwd = getString(R.string.error_password_empty);
            }


        } else {
            isFlag = password.matches("[a-zA-Z_0-9-]{6,16}");
            if (!isFlag) {
                wrongPwd = getString(R.string.error_password_regular);
            }
        }
        return isFlag;
    }

    private void attemptRegister() {
        // Checks run in the order phone, code, password, and only the first failure is reported
        // and focused. Phone and password are trimmed, so surrounding spaces neither count toward
        // length nor get sent.
        EditText register_code = (EditText) findViewById(R.id.register_code);
        // Store values at the time of the login attempt.
        String number = mPhoneNumber.getText().toString().trim();
        String password = mPasswordView.getText().toString().trim();


        boolean cancel = false;
        View focusView = null;

        String register_code_input = register_code.getText().toString().trim();
        // Check for a valid phone number, if the user entered one.
        if (!isValideNumber(number)) {
            // Empty and too-short numbers get different messages; both move focus to the phone
            // field.
            if (TextUtils.isEmpty(number)) {
                toast(R.string.error_empty_phone_number);
            } else {
                toast(R.string.error_invalid_phone_number);
            }
            focusView = mPhoneNumber;
            cancel = true;
        } else if (TextUtils.isEmpty(register_code_input)) {
            toast(R.string.retrieve_code);
            focusView = register_code;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            toast(wrongPwd);
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login
            // and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Register mode sends phone, password, code, sex and name in the order
            // afterServiceReady unpacks for register(); reset mode sends only the first three. The
            // progress dialog is shown only when callAfterReady returns true, and the service
            // callbacks dismiss it.
            if (mRegisterVerification) {
                String sex = getIntent().getStringExtra("sex");
                String name = getIntent().getStringExtra("name");
                mHeadIcon = getIntent().getStringExtra("image_name");
                if (callAfterReady(ACTION_REGISTER, number, password, register_code_input, sex, name)) {
                    showProgressDialog(getString(R.string.toast_register));
                }
            } else {
                if (callAfterReady(ACTION_RESET_PASSWORD, number, password, register_code_input)) {
                    showProgressDialog(getString(R.string.toast_reset_password));
                }
            }
        }
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        // Each case reads args in the order attemptRegister or doGetRegisterCode passed them to
        // callAfterReady.
        super.afterServiceReady(callId, caller, args);
        switch (callId) {
            case ACTION_REQUEST_REGISTER_CODE:
                caller.getOnlineService().getMobileVerifyCode((String) args[0], new ICallback() {
                    @Override
                    public void done(final Result result) {
                        // On failure the countdown is cancelled and the button is re-enabled with
                        // its normal label, so the user can request again without waiting out the
                        // 60 seconds; these view changes are posted with runOnUiThread.
                        if (result.getError() != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toast(result.getMessage());
                                    mVerificationCode.setEnabled(true);
                                    mVerificationCode.setText(getString(R.string.action_get_code));
                                    mHandler.removeMessages(MSG_UPDATE_TIME);
                                }
                            });
                        } else {
                            toast(R.string.toast_toast_des_code_sended);
                        }
                    }
                });
                break;
            // Handled like the registration code request, with the reset-specific success message.
            case ACTION_REQUEST_RESET_PASSWORD_CODE:
                caller.getOnlineService().getResetPasswordCode((String) args[0], new ICallback() {
                    @Override
                    public void done(final Result result) {
                        if (result.getError() != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toast(result.getMessage());
                                    mVerificationCode.setEnabled(true);
                                    mVerificationCode.setText(getString(R.string.action_get_code));
                                    mHandler.removeMessages(MSG_UPDATE_TIME);
                                }
                            });
                        } else {
                            toast(R.string.toast_pin_sended);
                        }
                    }
                });
                break;
            case ACTION_RESET_PASSWORD:
                caller.getOnlineService().resetPassword((String) args[0], (String) args[1], (String) args[2], new ICallback() {
                    @Override
                    public void done(Result result) {
                        // The dialog is dismissed for either outcome; success closes this screen
                        // and opens MainActivity, while failure keeps the form open with the
                        // server message.
                        dismissProgressDialog();
                        if (result.getError() == null) {
                            finish();

                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            RetrieveActiviry.this.startActivity(intent);
                        } else {
                            toast(result.getMessage());
                        }
                    }
                });
                break;
            case ACTION_REGISTER:
                caller.getOnlineService().register((String) args[0], (String) args[1], (String) args[2], (String) args[3], (String) args[4], new ICallback() {
                    @Override

                    public void done(Result result) {
                        // On success the progress dialog stays up and the queued avatar upload
                        // dismisses it when it completes; on failure it is dismissed here and the
                        // server message is shown.
                        if (result.getError() == null) {
                            callAfterReady(ACTION_SET_AVATER, mHeadIcon);
                            toast(getString(R.string.toast_register_succeed));
                        } else {
                            dismissProgressDialog();
                            toast(result.getMessage());
                        }
                    }
                });
                break;
            case ACTION_SET_AVATER:
                // This callback runs the same steps whatever the upload's result: it closes the
                // dialog, reports RESULT_CODE (6), which RegisterActivity answers by finishing
                // itself, and opens MainActivity.
                caller.getOnlineService().setAvatar((String) args[0], new ICallback() {
                    @Override
                    public void done(Result result) {
                        dismissProgressDialog();
                        // The result must be set before finishing so the caller receives it.
                        setResult(RESULT_CODE);
                        finish();
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        RetrieveActiviry.this.startActivity(intent);
                    }
                });
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.get_register_code:
                doGetRegisterCode();
                break;
            case R.id.start_button:
                attemptRegister();
                MobclickAgent.onEvent(mContext,"register");
                break;
            case R.id.compact:
                // Opens the user agreement page in WebViewActivity, passing its address and title
                // as extras, and logs user_agreement tagged TYPE=register.
                Intent intent2 = new Intent(this,WebViewActivity.class);
                intent2.putExtra("extra_url", USER_AGGREMENT_URL);
                intent2.putExtra("extra_title",getString(R.string.user_aggrement));
                startActivity(intent2);
                Map<String, String> map_value = new HashMap<String, String>();
                map_value.put("TYPE", "register");
                MobclickAgent.onEvent(mContext, "user_agreement", map_value);
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_TIME:
                doUpdateCountDown();
                break;
        }
        // Returning false lets the Handler's own handleMessage see the message as well.
        return false;
    }

    private void doGetRegisterCode() {
        // Uses the raw text with the same more-than-10-characters rule as attemptRegister, which
        // trims first.
        String number = mPhoneNumber.getText().toString();
        if (isValideNumber(number)) {
            // The countdown and the disabled button start before the request is sent; the error
            // callbacks in afterServiceReady undo both.
            checkAndStartCountDown(true);
            mVerificationCode.setEnabled(false);
            // Register mode asks for a registration code and reset mode for a reset code; both log
            // send_verification_code, tagged register or password.
            if (mRegisterVerification) {
                callAfterReady(ACTION_REQUEST_REGISTER_CODE, number);
                Map<String, String> map_value = new HashMap<String, String>();
                map_value.put("TYPE", "register");
                MobclickAgent.onEvent(mContext, "send_verification_code", map_value);
            } else {
                callAfterReady(ACTION_REQUEST_RESET_PASSWORD_CODE, number);
                Map<String, String> map_value = new HashMap<String, String>();
                map_value.put("TYPE", "password");
                MobclickAgent.onEvent(mContext, "send_verification_code", map_value);

            }
        } else {
            mPhoneNumber.requestFocus();
            toast(R.string.error_invalid_phone_number);
        }
    }


    private void doUpdateCountDown() {
        long current = System.currentTimeMillis();
        long duration = current - mStartCountDown;
        // Each tick shows whole seconds left and reschedules itself a second later. With 12,345 ms
        // elapsed, integer division gives (60000 - 12345) / 1000 = 47, shown as (47). Once 60 s
        // have passed the button is re-enabled and no further tick is queued.
        if (duration < DELAY_DURATION) {
            mVerificationCode.setText("(" + (DELAY_DURATION - duration) / 1000 + ")");
            mVerificationCode.setEnabled(false);
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
        } else {
            mVerificationCode.setEnabled(true);
            mVerificationCode.setText(getString(R.string.action_get_code));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any queued tick so a delayed message can't run doUpdateCountDown against a
        // destroyed activity's views.
        mHandler.removeMessages(MSG_UPDATE_TIME);
        super.onDestroy();
    }


}
