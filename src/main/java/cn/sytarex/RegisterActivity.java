/*
 * Collects a display name, gender and avatar for a new account and forwards them to
 * RetrieveActiviry, which asks for phone, code and password and performs the registration. onClick
 * checks the name through attemptRegister, which starts that activity for a result. When it comes
 * back with RESULT_CODE (6, the value RetrieveActiviry sets after the avatar upload), this screen
 * finishes too. Gender follows the radio group, and the avatar view follows whichever
 * onImageSelected overload is called.
 */
package cn.sytarex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.MaskDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import cn.sytarex.banhui.R;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.widget.MaterialButton;
import cn.sytarex.widget.ToastUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseSelectImageActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, IUmengEventDefines {

    private ImageView mAvatarView;
    private static final int REQUEST_READ_CONTACTS = 0;
    private static final int REQUEST_SELECT_IMAGE = 2;

    private RadioGroup mSexRadioGroup;
    /**
     * Defaults to male, so a form submitted without touching the radio group sends male.
     */
    private String mGender = "male";

    private static final String REGISTER = "register";

    private static final String ACCESS_TYPE = "access_type";

    private static final int ACTION_REQUEST_REGISTER_CODE = 1;


    private static final int MSG_UPDATE_TIME = 4;
    private static final int DELAY_DURATION = 60 * 1000;
    /**
     * REQUEST_CODE tags the step started in attemptRegister; RESULT_CODE matches the value
     * RetrieveActiviry passes to setResult once registration and avatar upload are done.
     */
    private static final int REQUEST_CODE = 3;
    private static final int RESULT_CODE = 6;
    private View mLoginFormView;
    private EditText mDisplayName;
    private String mQRCode;
    private String type;
    private static final String REVISE = "revise";
    private ToastUtil mToastUtil;
    private Context mContext;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mAvatarView = (ImageView) findViewById(R.id.avatar);
        mAvatarView.setOnClickListener(this);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(toolbar);
                finish();
            }
        });
        mContext = this;
        mDisplayName = (EditText) findViewById(R.id.display_name);
        mSexRadioGroup = (RadioGroup) findViewById(R.id.sex_radio_group);
        mSexRadioGroup.setOnCheckedChangeListener(this);

        MaterialButton mEmailSignInButton = (MaterialButton) findViewById(R.id.email_sign_in_button);
        // A null or other access_type keeps the button text from the layout; revise only relabels
        // it to confirm, and onClick then skips registration.
        type = getIntent().getStringExtra(ACCESS_TYPE);
        if (TextUtils.equals(type, REVISE)) {
            mEmailSignInButton.setText(getString(R.string.action_confirm));
        }
        mEmailSignInButton.setOnClickListener(this);

        mLoginFormView = findViewById(R.id.login_form);
        mToastUtil = new ToastUtil(this);

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match; any other outcome, such as backing out of the next screen without
        // a result, leaves this screen open for another try.
        if (resultCode == RESULT_CODE) {
            if (requestCode == REQUEST_CODE) {
                finish();
            }
        }
    }


    private void attemptRegister() {
        // Store values at the time of the login attempt.
        String display_name = mDisplayName.getText().toString();


        // cancel and focusView are set only for an empty name; a name of the wrong length just
        // shows a toast, and a valid one starts the next step.
        boolean cancel = false;
        View focusView = null;


        // Check for a valid name, if the user entered one.
        if (TextUtils.isEmpty(display_name)) {
            cancel = true;
            toast(R.string.error_input_display_name);
            focusView = mDisplayName;
        } else if (display_name.length() < 2 || display_name.length() > 6) {
            // Lengths 2 to 6 pass: 'Li' (2) goes on, while 'Alexandra' (9) stops here with a
            // toast.
            toast(R.string.toast_reset_nickname);
        } else {
            // These extras carry all that RetrieveActiviry's register mode reads: access_type
            // register picks that flow, and name, sex and image_name are read back when it submits
            // the registration.
            Intent intent = new Intent(RegisterActivity.this, RetrieveActiviry.class);
            intent.putExtra("access_type", "register");
            intent.putExtra("name",display_name);
            intent.putExtra("sex",mGender);
            intent.putExtra("image_name",getAvatarFile());
            startActivityForResult(intent, REQUEST_CODE);
        }
        if (cancel) {
            focusView.requestFocus();
        }
    }

    private boolean isValideNumber(String number) {
        // A number passes when longer than 10 characters, so 11 digits is the shortest accepted.
        return number.length() > 10;
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }



    private void doGetRegisterCode() {
    }

    @Override
    public void onImageSelected(Bitmap data, File filePath) {
        if (data != null) {
            // The picked bitmap is drawn through the portrait mask drawable; a null bitmap leaves
            // the current avatar in place.
            MaskDrawable drawable = new MaskDrawable(new BitmapDrawable(data), getResources().getDrawable(R.mipmap.portrait_mask));
            mAvatarView.setImageDrawable(drawable);
        }
    }

    @Override
    public void onImageSelected(int resId) {
        mAvatarView.setImageResource(resId);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the two radio buttons, including -1 when the group is cleared, leave
        // mGender unchanged.
        if (checkedId == R.id.action_man) {
            mGender = "male";
        } else if (checkedId == R.id.action_woman) {
            mGender = "female";
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.email_sign_in_button:
                // In revise mode the click does nothing here; in every other mode it runs
                // validation and logs register_next, whether or not validation passes.
                if (!TextUtils.equals(type, REVISE)) {
                    attemptRegister();
                    MobclickAgent.onEvent(mContext, "register_next");
                }
                break;
            case R.id.avatar:
                showSelectDialog();
                // Logs set_head_image tagged TYPE=register after opening the picker dialog.
                Map<String, String> value = new HashMap<String, String>();
                value.put("TYPE", "register");
                MobclickAgent.onEvent(mContext, "set_head_image", value);
                break;
            default:
                break;
        }

    }
}
