/*
 * Lets the user edit their display name, gender and avatar, starting from the name, gender and
 * avatar URI passed as extras of the launching intent. onCreate fills the views. The gender dialog
 * and its radio callback update the pending gender, and the base class's image-selection callbacks
 * show a newly picked avatar. On the confirm menu item, onOptionsItemSelected queues an avatar
 * upload, a profile update or both through callAfterReady, and afterServiceReady sends them to the
 * online service. mDismissAction records which queued request owns the progress dialog, so only
 * that request's callback dismisses it and closes the screen on success.
 */
package cn.sytarex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.MaskDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.widget.MaterialButton;
import cn.sytarex.widget.MaterialDialog;

import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PersonalInformationActivity extends BaseSelectImageActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, IUmengEventDefines {

    /**
     * Call ids passed to callAfterReady and switched on in afterServiceReady; the same values are
     * stored in mDismissAction.
     */
    private static final int ACTION_UPDATE_AVATER = 1;
    private static final int ACTION_UPDATE_PERSONAL = 2;

    /**
     * Set to 0 at the start of each confirm and left at 0 if nothing is queued. Otherwise it holds
     * the id of the request whose callback dismisses the progress dialog and finishes.
     */
    private int mDismissAction = 0;

    /**
     * Intent extra keys read in onCreate for the starting name, avatar URI string and gender.
     */
    private static final String USERNAME = "username";
    private static final String USERICON = "usericon";
    private static final String USERGENDER = "usergender";

    private RadioButton radioButtonMan, radioButtonWoman;
    private EditText mDisplayName;
    private CircleImageView mDisplayIcon;
    private TextView mDisplayGender;
    private MaterialDialog materialDialog;
    private MaterialButton materialButton, mChooseHeadIcon;

    /**
     * gender is the pending value sent on save. mOldName and mOldGender keep the launch values, so
     * a profile update is sent only when the name or the gender differs from them.
     */
    private String userName, gender;
    /**
     * Launch avatar URI string; compared with getAvatarFile() on save and with the key of each
     * bitmap the cache delivers.
     */
    private String mAvatar;
    private String mOldName, mOldGender;
    private ImageCache mImageCache;
    private Context mContext;

    private ImageView mSavePersonalInfo;

    /**
     * Receives bitmaps the image cache delivers later. A bitmap is applied only if it is non-null
     * and its URI still equals mAvatar, so a load for another key cannot overwrite the icon.
     */
    private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {
        @Override
        public void onLoaded(Uri key, Bitmap data) {
            if (data != null && TextUtils.equals(mAvatar, key.toString())) {
                mDisplayIcon.setImageBitmap(data);
            }
        }
    };
    /**
     * Starts at 0 and stays 0 until the dialog's radio group reports a check; after that it is 1
     * for man and 2 for woman.
     */
    private int mStatusGender = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_information);
        mDisplayName = (EditText) findViewById(R.id.display_name);
        mDisplayIcon = (CircleImageView) findViewById(R.id.user_icon);
        materialButton = (MaterialButton) findViewById(R.id.action_gender);

        mDisplayGender = (TextView) findViewById(R.id.tv_gender);
        mChooseHeadIcon = (MaterialButton) findViewById(R.id.action_choose_head);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mContext = this;

        mDisplayName.setOnClickListener(this);
        materialButton.setOnClickListener(this);
        mChooseHeadIcon.setOnClickListener(this);

        // Moves the cursor to the end of the prefilled name; skipped for a null or empty name.
        mOldName = getIntent().getStringExtra(USERNAME);
        mDisplayName.setText(mOldName);
        if (!TextUtils.isEmpty(mOldName)) {
            mDisplayName.setSelection(mOldName.length());
        }

        // Any gender other than "male", including null, shows the woman label.
        mOldGender = getIntent().getStringExtra(USERGENDER);
        gender = mOldGender;
        if (TextUtils.equals(gender, "male")) {
            mDisplayGender.setText(R.string.action_man);
        } else {
            mDisplayGender.setText(R.string.action_woman);
        }

        mAvatar = getIntent().getStringExtra(USERICON);
        // The cache is looked up by a custom service name on the application context. A non-null
        // bitmap from getBitmap is shown at once; otherwise the gender's default icon is shown and
        // mLoadListener can replace it later.
        mImageCache = (ImageCache) getApplicationContext().getSystemService("ImageCacheService");
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(mAvatar)) {
            bitmap = mImageCache.getBitmap(Uri.parse(mAvatar), 150, 150, ImageView.ScaleType.CENTER_CROP, mLoadListener);
        }

        if (bitmap != null) {
            mDisplayIcon.setImageBitmap(bitmap);
        } else if (TextUtils.equals(mOldGender, "male")) {
            mDisplayIcon.setImageResource(R.mipmap.icon_user_man);
        } else {
            mDisplayIcon.setImageResource(R.mipmap.icon_user_woman);
        }
    }


    /**
     * The picked bitmap is drawn through the portrait_mask drawable before it is displayed; null
     * data leaves the current icon unchanged.
     */
    @Override
    public void onImageSelected(Bitmap data, File filePath) {
        if (data != null) {
            MaskDrawable drawable = new MaskDrawable(new BitmapDrawable(data),
                    getResources().getDrawable(R.mipmap.portrait_mask));
            mDisplayIcon.setImageDrawable(drawable);
        }
    }

    @Override
    public void onImageSelected(int resId){
        mDisplayIcon.setImageResource(resId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The dialog is built lazily on first use and then reused, so later calls only show it and the
     * radio buttons keep their last state.
     */
    private void showSelectGenderDialog() {
        if (materialDialog == null) {
            View view = View.inflate(this, R.layout.dialog_select_gender, null);
            RadioGroup mSexRadioGroup = (RadioGroup) view.findViewById(R.id.sex_radio_group);
            mSexRadioGroup.setOnCheckedChangeListener(this);
            radioButtonMan = (RadioButton) view.findViewById(R.id.action_man);
            radioButtonWoman = (RadioButton) view.findViewById(R.id.action_woman);
            materialDialog = new MaterialDialog(PersonalInformationActivity.this);
            materialDialog.setContentView(view);

            materialDialog.setTitle(R.string.title_dial_gender);
            materialDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    materialDialog.dismiss();
                    // If no radio button has been checked since the dialog was built, confirming
                    // sets gender to "male". For example, launched with "female" and confirmed
                    // untouched, the label becomes man.
                    if (mStatusGender == 0) {
                        gender = "male";
                    }
                    if (TextUtils.equals(gender, "male")) {
                        mDisplayGender.setText(R.string.action_man);
                    } else {
                        mDisplayGender.setText(R.string.action_woman);
                    }
                }
            });
            // Cancel only dismisses. A gender already set by onCheckedChanged stays in gender,
            // although the label is not updated.
            materialDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    materialDialog.dismiss();
                }
            });
        }
        materialDialog.show();
    }

    @Override
    public void onClick(View v) {
        // mDisplayName also uses this listener, but its id has no case here, so clicks on it do
        // nothing.
        switch (v.getId()) {
            // Opens the base class's image picker and logs an analytics event tagged with the
            // account-management type.
            case R.id.action_choose_head:
                showSelectDialog();
                Map<String, String> value = new HashMap<>();
                value.put("TYPE", "manage_account");
                MobclickAgent.onEvent(mContext, "set_head_image", value);
                break;
            case R.id.action_gender:
                showSelectGenderDialog();
                break;
        }
    }


    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        super.afterServiceReady(callId, caller, args);
        switch (callId) {
            case ACTION_UPDATE_AVATER:
                // args[0] is the value of getAvatarFile() from the confirm handler.
                caller.getOnlineService().setAvatar((String) args[0], new ICallback() {
                    @Override
                    public void done(Result result) {
                        // Acts only while this request owns the dialog. When both requests were
                        // queued, mDismissAction is ACTION_UPDATE_PERSONAL, so this result is
                        // ignored.
                        if (mDismissAction == ACTION_UPDATE_AVATER) {
                            dismissProgressDialog();
                            if (result.getError() == null) {
                                finish();
                                toast(R.string.title_cheaged_success);
                            } else {
                                toast(result.getMessage());
                            }
                        }
                    }
                });
                break;
            case ACTION_UPDATE_PERSONAL:
                // args are userName, gender and two nulls, in the order given in
                // onOptionsItemSelected.
                caller.getOnlineService().updateProfile(
                        (String) args[0], (String) args[1], (String) args[2],
                        (String) args[3], new ICallback() {
                            @Override
                            public void done(Result result) {
                                if (mDismissAction == ACTION_UPDATE_PERSONAL) {
                                    dismissProgressDialog();
                                    if (result.getError() != null) {
                                        toast(result.getMessage());
                                    } else {
                                        finish();
                                        toast(R.string.title_cheaged_success);
                                    }
                                }
                            }
                        });
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Updates gender and mStatusGender as soon as a button is checked, before the dialog's
        // confirm is pressed.
        if (checkedId == R.id.action_man) {
            radioButtonMan.setChecked(true);
            gender = "male";
            mStatusGender = 1;
        } else if (checkedId == R.id.action_woman) {
            radioButtonWoman.setChecked(true);
            mStatusGender = 2;
            gender = "female";
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the confirm item acts, but true is returned for every item.
        if (item.getItemId() == R.id.action_confirm) {
            MobclickAgent.onEvent(mContext, "save_personal_information");
            userName = mDisplayName.getText().toString().trim();
            mDismissAction = 0;
            // The avatar step runs only when an image was picked, it differs from the launch
            // avatar, and callAfterReady accepted the call.
            if (getAvatarFile() != null &&
                    !TextUtils.equals(mAvatar, getAvatarFile()) &&
                    callAfterReady(ACTION_UPDATE_AVATER, getAvatarFile())) {
                showProgressDialog(R.string.dialog_saving);
                mDismissAction = ACTION_UPDATE_AVATER;
            }

            // The profile step runs only if the name or the gender changed; an empty trimmed name
            // shows an error instead. The progress dialog is shown only when the avatar step did
            // not already show it, and ownership then passes to the profile request.
            if (!TextUtils.equals(mOldName, userName) || !TextUtils.equals(mOldGender, gender)) {
                if (TextUtils.isEmpty(userName)) {
                    toast(R.string.error_input_display_name);
                } else if (callAfterReady(ACTION_UPDATE_PERSONAL, userName, gender, null, null)) {
                    if (mDismissAction != ACTION_UPDATE_AVATER) {
                        showProgressDialog(R.string.dialog_saving);
                    }
                    mDismissAction = ACTION_UPDATE_PERSONAL;
                }
            }
            // Nothing was queued, so the screen closes at once.
            if (mDismissAction == 0) {
                finish();
            }
        }
        return true;
    }
}
