/*
 * Lets the user change the password: both fields are validated locally, then the old and new
 * password go to the online service through callAfterReady. The service result either shows its
 * error message or finishes the host activity. A progress dialog covers the request and is
 * dismissed in the callback whatever the outcome.
 */
package cn.sytarex.banhui.fragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.sytarex.banhui.R;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;

import com.umeng.analytics.MobclickAgent;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener, IUmengEventDefines {

    private final int ACTION_ID_CHANGE_PASSWORD = 1001;

    private EditText mOldPassword;

    private EditText mNewPassword;

    /**
     * Error text that isPasswordValid sets as a side output; it is meaningful only right after a
     * failed check.
     */
    private String wrongPwd = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_change_password);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().finish();
            }
        });

        mOldPassword = (EditText) view.findViewById(R.id.password);
        mNewPassword = (EditText) view.findViewById(R.id.new_password);
        view.findViewById(R.id.save_password).setOnClickListener(this);
        return view;
    }

    private void doChangePassword() {
        View focusView = null;
        boolean cancel = false;
        // Both inputs are trimmed, so leading or trailing spaces never reach validation or the
        // server.
        String oldPassword = mOldPassword.getText().toString().trim();
        String newPassword = mNewPassword.getText().toString().trim();

        // Checks run in order and stop at the first failure: an empty old password, then the new
        // password's rules with their specific message, then the old password against the same
        // pattern with a generic message.
        if (TextUtils.isEmpty(oldPassword)) {
            toast(R.string.toast_error_password);
            focusView = mOldPassword;
            cancel = true;
        } else if (!isPasswordValid(newPassword)) {
            toast(wrongPwd);
            focusView = mNewPassword;
            cancel = true;
        } else if (!isPasswordValid(oldPassword)) {
            toast(R.string.toast_error_password);
            focusView = mOldPassword;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The progress dialog is shown only if callAfterReady returns true.
            if (callAfterReady(ACTION_ID_CHANGE_PASSWORD, oldPassword, newPassword)) {
                showProgressDialog(R.string.progress_changing_password);
            }
        }
    }

    private boolean isPasswordValid(String password) {
        boolean pass;
        if (TextUtils.isEmpty(password)) {
            wrongPwd = getString(R.string.error_password_empty);
            pass = false;
        } else {
            // Accepts 6 to 16 letters, digits, underscores or hyphens. For example, "abc12" fails
            // with 5 characters while "my_pass-01" passes; any other character, or more than 16,
            // fails.
            pass = password.matches("[a-zA-Z_0-9-]{6,16}");
            if (!pass) {
                wrongPwd = getString(R.string.error_password_regular);
            }

        }
        return pass;
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        // callId is not checked because this screen issues only one request; args hold the old
        // password, then the new one.
        caller.getOnlineService().changePassword((String) args[0], (String) args[1], new ICallback() {
            @Override
            public void done(Result result) {
                dismissProgressDialog();
                if (result.getError() != null) {
                    toast(result.getMessage());
                } else {
                    getHostActivity().finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_password:
                doChangePassword();
                MobclickAgent.onEvent(getHostActivity(), "save_password");
                break;

            default:
                break;
        }
    }
}
