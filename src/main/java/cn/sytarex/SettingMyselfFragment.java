/*
 * Builds the settings screen. onCreateView inflates the layout, wires each row to the single
 * onClick switch, and shows or hides the developer views depending on whether a marker path exists
 * on external storage. onClick opens the agreement, about, password and general-settings screens,
 * starts an update check or the logout dialog, and records an analytics event for each. Logout is
 * confirmed in a dialog, passes through callAfterReady and ends in afterServiceReady, which logs
 * out through the online service and finishes the host activity. Page timing is reported by hand
 * in onResume and onPause, because automatic activity tracking is switched off during view
 * creation.
 */
package cn.sytarex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.ChangePasswordFragment;
import cn.sytarex.banhui.fragment.GeneralSettingFragment;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.widget.MaterialDialog;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SettingMyselfFragment extends BaseFragment implements OnClickListener, IUmengEventDefines {
    private Toolbar toolbar;
    private TextView mDeveloperContact;
    private ImageView mClickImage;
    private RelativeLayout mDeveloperView;
    /**
     * Counts taps on the developer row and returns to zero each time the tenth tap toggles the
     * marker.
     */
    private int mClicks = 0;
    /**
     * Created lazily on the first toggle and reused by later toggles.
     */
    private File mFile;
    /**
     * Built on first use by doExit or showUpdateDialog and reused afterwards, so whichever call
     * builds it fixes its title, message and buttons.
     */
    private MaterialDialog mExitDialog;
    /**
     * Call id that doExit's confirm button hands to callAfterReady, and that afterServiceReady
     * matches to run the logout.
     */
    private static final int ACTION_ID_LOGOUT = 1000;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar_test);
        toolbar.setTitle(R.string.tab_myself_setting);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // Tapping the toolbar's navigation icon finishes the whole host activity.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().finish();
            }
        });
        mDeveloperView = (RelativeLayout) view.findViewById(R.id.developer_model);
        mClickImage = (ImageView) view.findViewById(R.id.click_icon);
        mDeveloperContact = (TextView) view.findViewById(R.id.developer_contact);
        

        view.findViewById(R.id.check_update).setOnClickListener(this);
        view.findViewById(R.id.user_aggrement).setOnClickListener(this);
        view.findViewById(R.id.about_application).setOnClickListener(this);
        view.findViewById(R.id.universal_setting).setOnClickListener(this);
        view.findViewById(R.id.change_password_myself).setOnClickListener(this);
        view.findViewById(R.id.exit_app).setOnClickListener(this);
        
        mDeveloperView.setOnClickListener(this);
        //禁止默认的页面统计方式
        MobclickAgent.openActivityDurationTrack(false);
        // The developer views depend only on whether this path exists. The tenth-tap toggle in
        // onClick creates or deletes it, so the views match it again whenever the view is rebuilt.
        File file = new File("/sdcard/sytarex/request_internal");
        if (file.exists()) {
            mClickImage.setVisibility(View.VISIBLE);
            mDeveloperContact.setVisibility(View.VISIBLE);
        } else {
            mClickImage.setVisibility(View.GONE);
            mDeveloperContact.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_aggrement:
                Intent intent = new Intent(getHostActivity(), WebViewActivity.class);
                intent.putExtra("extra_url", URI_USER_AGGREMENT);
                intent.putExtra("extra_title", getString(R.string.user_aggrement));
                startActivity(intent);
                // This is the only event here that carries an attribute map, with TYPE set to
                // settings.
                Map<String, String> map_value = new HashMap<String, String>();   
                map_value.put("TYPE", "settings"); 
                MobclickAgent.onEvent(getHostActivity(), "user_agreement", map_value);
                break;
            case R.id.about_application:
                ContainerActivity.startFragment(getActivity(), AboutApplicationFragment.class, null);
                MobclickAgent.onEvent(getHostActivity(), "about");
                break;
            case R.id.change_password_myself:
                ContainerActivity.startFragment(getActivity(), ChangePasswordFragment.class, null);
                MobclickAgent.onEvent(getHostActivity(), "edit_password");
                break;
            case R.id.universal_setting:
                ContainerActivity.startFragment(getActivity(), GeneralSettingFragment.class, null);
                MobclickAgent.onEvent(getHostActivity(), "universal");
                break;
            case R.id.exit_app:
                doExit();
                MobclickAgent.onEvent(getHostActivity(), "sign_out");
                break;
            case R.id.developer_model:
                // Taps one to nine only raise mClicks from 0 to 9. The tenth tap finds 9, flips
                // the marker and resets the count, so every ten taps toggle once.
                if (mClicks == 9) {
                    if (mFile == null) {
                        mFile = new File("/sdcard/sytarex/request_internal");
                    }
                    // The marker is created with mkdirs and removed with delete, and the views
                    // follow the same state that onCreateView reads.
                    if (mFile.exists()) {
                        mFile.delete();
                        mDeveloperContact.setVisibility(View.GONE);
                        mClickImage.setVisibility(View.GONE);
                    } else {
                        mFile.mkdirs();
                        mDeveloperContact.setVisibility(View.VISIBLE);
                        mClickImage.setVisibility(View.VISIBLE);
                    }
                    mClicks = 0;
                    break;
                }
                mClicks++;
                break;
            case R.id.check_update:
                // Auto popup is off so the listener below decides what to show for each status.
                // The listener is registered before update() starts the request so that the result
                // reaches it.
                com.umeng.update.UmengUpdateAgent.setUpdateAutoPopup(false);
                com.umeng.update.UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                    @Override
                    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                        // Status 0 passes updateInfo to the library's own dialog, and 1, 2 and 3
                        // each show their own toast. Any other status shows nothing.
                        switch (updateStatus) {
                            case 0:
                                // 有版本更新
                                UmengUpdateAgent.showUpdateDialog(getHostActivity(), updateInfo);
                                break;
                            case 1:
                                toast(R.string.has_no_update);
                                break;
                            case 2:
                                toast(R.string.none_wifi);
                                break;
                            case 3:
                                toast(R.string.update_time_out);
                                break;
                        }
                    }
                });
                // 检测更新接口
                UmengUpdateAgent.update(getHostActivity());
                MobclickAgent.onEvent(getHostActivity(), "check_update");
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page start here and the page end in onPause, both keyed by class name, take the
        // place of the activity tracking disabled in onCreateView, and the two must stay paired.
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    /**
     * 检查版本更新
     */
    private void checkVersion() {
        // Runs the same request as the update row, but limited to Wi-Fi and answered with this
        // fragment's own dialog. It acts only when the status is 0 and a response object came
        // back.
        com.umeng.update.UmengUpdateAgent.setUpdateOnlyWifi(true);
        com.umeng.update.UmengUpdateAgent.setUpdateAutoPopup(false);
        com.umeng.update.UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                if (updateStatus == 0 && updateInfo != null) {
                    showUpdateDialog(updateInfo.path, updateInfo.updateLog, true);
                }
            }
        });
        com.umeng.update.UmengUpdateAgent.update(getHostActivity());
    }

    /**
     * 显示更新对话框
     * @param downloadUrl
     * @param updateLog
     * @param isA
     */
    private void showUpdateDialog(final String downloadUrl, String updateLog, final boolean isA) {
        // The dialog is created only while the field is still null, so the URL and log captured
        // here belong to whichever call built it; later calls just show the existing instance
        // again.
        if (mExitDialog == null) {
            mExitDialog = new MaterialDialog(getHostActivity());
            mExitDialog.setTitle(cn.sytarex.sdk.R.string.app_name);
            mExitDialog.setMessage(updateLog);
            mExitDialog.setPositiveButton(R.string.action_confirm, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm opens the download URL with ACTION_VIEW and leaves the handling to
                    // whatever app resolves it; the dialog is not dismissed here.
                    Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                    startActivity(start);
                }
            });
            mExitDialog.setNegativeButton(R.string.action_cancel, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mExitDialog.dismiss();
                }
            });
        }
        mExitDialog.show();
    }

    /**
     * 退出
     */
    private void doExit() {
        // Confirming does not dismiss the dialog; it starts the logout through callAfterReady, and
        // the logout's completion in afterServiceReady finishes the activity.
        if (mExitDialog == null) {
            mExitDialog = new MaterialDialog(getHostActivity());
            mExitDialog.setTitle(R.string.logout);
            mExitDialog.setMessage(R.string.dialog_logout_des);
            mExitDialog.setPositiveButton(R.string.action_confirm, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    callAfterReady(false, ACTION_ID_LOGOUT);
                }
            });

            mExitDialog.setNegativeButton(R.string.action_cancel, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mExitDialog.dismiss();
                }
            });
        }
        mExitDialog.show();
    }

    /**
     * For ACTION_ID_LOGOUT, logs out through the supplied caller's online service and then
     * finishes the host activity; other ids are ignored.
     */
    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        switch (callId) {
            case ACTION_ID_LOGOUT:
                caller.getOnlineService().logout();
                getActivity().finish();
                break;
        }
    }

}
