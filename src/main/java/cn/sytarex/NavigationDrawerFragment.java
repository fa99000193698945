/*
 * Shows the current user's avatar, name and phone in the side drawer and sends each drawer item to
 * its screen. On every resume it asks the service layer for the user, and afterServiceReady
 * receives that call by its id and refreshes the header. Each item click opens a screen or a share
 * sheet, records an analytics event with MobclickAgent and then closes the drawer.
 */
package cn.sytarex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.fragment.FilelistFragment;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.ConversationActivity;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.util.Res;

import java.util.HashMap;
import java.util.Map;

/**
 * 侧滑Fragment
 */
public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener,
        IUmengEventDefines {

    //请求本地用户
    private static final int ACTION_GET_USER_INFO = 1000;

    //用户头像
    private ImageView mAvatar;

    //用户姓名
    private TextView mName;

    //用户手机号
    private TextView mNumber;

    //本地用户
    private User mUser;

    //Log标志位
    private static final String LOG_TAG = "NavigationDrawerFragmen";

    //分享链接地址
    private static final String SHARE_MESSAGE_URL = "www.meeting-app.example/support/download";

    //存储用户名
    private final static String USERNAME = "username";

    //用户头像URL
    private final static String USERICON = "usericon";

    //用户性别
    private final static String USERGENDER = "usergender";

    //图片缓存
    private ImageCache mImageCache;

    //云盘
    private final static String CLOUD_DISK = "cloud_disk";

    //头像URL地址
    private String mImgSrc;

    //加载图片返回监听
    private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {
        @Override
        public void onLoaded(Uri key, Bitmap data) {
            // A load that finishes after the user's picture has changed carries a URI different
            // from mImgSrc and is ignored.
            if(data != null && TextUtils.equals(mImgSrc, key.toString())) {
                mAvatar.setImageBitmap(data);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myself_drawer, container, false);
        mAvatar = (ImageView) view.findViewById(R.id.self_avatar);
        // The image cache is obtained by name from the application context, so that context must
        // return an ImageCache for this name.
        mImageCache = (ImageCache) getHostActivity().getApplicationContext().getSystemService(
                "ImageCacheService");
        mName = (TextView) view.findViewById(R.id.name_navigation);
        mNumber = (TextView) view.findViewById(R.id.number_navigation);

        // The outer wrapper has no case in onClick, so a click on it only closes the drawer.
        view.findViewById(R.id.outer_wrap).setOnClickListener(this);
        view.findViewById(R.id.recommend_myself).setOnClickListener(this);
        view.findViewById(R.id.feedback_myself).setOnClickListener(this);
        view.findViewById(R.id.setting_myself).setOnClickListener(this);
        view.findViewById(R.id.myself_info).setOnClickListener(this);
        view.findViewById(R.id.help_center).setOnClickListener(this);
        view.findViewById(R.id.cloud_disk).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the user again on each resume, so the header shows the service's current user
        // every time the fragment returns; the result arrives in afterServiceReady under this id.
        callAfterReady(false, ACTION_GET_USER_INFO);
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        // Only ACTION_GET_USER_INFO is handled; any other id passes through the switch with no
        // effect.
        switch (callId) {
            case ACTION_GET_USER_INFO:
                mUser = caller.getOnlineService().getUser();
                updateUserInfo();
                break;
        }
    }

    //更新用户信息
    private void updateUserInfo() {
        // A null user leaves the whole header unchanged.
        if(mUser != null) {
            mImgSrc = mUser.getImg();
            Bitmap bitmap = null;
            if(!TextUtils.isEmpty(mImgSrc)) {
                Log.v(LOG_TAG, "updateUserInfo mImgSrc: " + mImgSrc);
                bitmap = mImageCache.getBitmap(Uri.parse(mImgSrc), 150, 150,
                        ImageView.ScaleType.CENTER_CROP, mLoadListener);
            }
            // Without a cached bitmap, the code shows a placeholder chosen by gender until
            // mLoadListener sets the loaded picture; any gender other than "female", null
            // included, gets the male icon.
            if (bitmap != null) {
                mAvatar.setImageBitmap(bitmap);
            } else {
                //更换头像
                mUser.getGender();
                Log.v(LOG_TAG, "mUser.getGender(): " + mUser.getGender());
                if (TextUtils.equals(mUser.getGender(), "female")) {
                    mAvatar.setImageResource(R.mipmap.icon_user_woman);
                } else {
                    mAvatar.setImageResource(R.mipmap.icon_user_man);
                }
            }
            //更新用户姓名以及电话号码
            mName.setText(mUser.getName());
            mNumber.setText(mUser.getPhone());
        }
    }

    //点击事件
    @Override
    public void onClick(View v) {
        // Items that need the user do nothing except close the drawer while mUser is still null.
        switch (v.getId()) {
            case R.id.myself_info:
                //用户设置
                if (mUser == null) {
                    // The break only leaves the switch, so the drawer is still closed below.
                    break;
                }
                Intent intent = new Intent(getHostActivity(), PersonalInformationActivity.class);
                intent.putExtra(USERNAME, mUser.getName());
                intent.putExtra(USERICON, mUser.getImg());
                intent.putExtra(USERGENDER, mUser.getGender());
                startActivity(intent);

                //umeng事件添加
                MobclickAgent.onEvent(getHostActivity(), "manage_account");
                break;

            case R.id.cloud_disk:
                //云盘
                Bundle bundle = new Bundle();
                bundle.putBoolean(CLOUD_DISK, true);
                ContainerActivity.startFragment(getActivity(), FilelistFragment.class, bundle);

                //umeng事件添加
                MobclickAgent.onEvent(getHostActivity(), "cloud_storage");
                break;

            case R.id.recommend_myself:
                //邀请朋友
                if (mUser == null) {
                    break;
                }
                // The share text is the share_message_navigation string, filled with the user's
                // name and the download address.
                ShareActivity2.shareMessage(getHostActivity(),
                        getString(R.string.share_message_navigation, mUser.getName(),
                                SHARE_MESSAGE_URL));

                //umeng事件添加
                Map<String, String> map_value = new HashMap<String, String>();
                // The TYPE parameter marks this drawer as the source of the recommend event.
                map_value.put("TYPE", "personal_detail");
                MobclickAgent.onEvent(getHostActivity(), "recommend_friend_entry", map_value);
                break;

            case R.id.feedback_myself:
                //问题反馈
                Res.setPackageName("cn.sytarex.banhui");
                FeedbackAgent agent2 = new FeedbackAgent(getHostActivity());
                Intent intent2 = new Intent(getHostActivity(), ConversationActivity.class);
                startActivity(intent2);

                //umeng事件添加
                MobclickAgent.onEvent(getHostActivity(), "feedback");
                break;

            case R.id.help_center:
                //帮助中心
                Intent helpCenterIntent = new Intent(getHostActivity(), WebViewActivity.class);
                helpCenterIntent.putExtra("extra_url", URI_HELP_CENTER);
                helpCenterIntent.putExtra("extra_title",
                        getString(R.string.title_help_center));
                startActivity(helpCenterIntent);

                //umeng事件添加
                MobclickAgent.onEvent(getHostActivity(), "help");
                break;

            case R.id.setting_myself:
                //设置
                ContainerActivity.startFragment(getActivity(), SettingMyselfFragment.class, null);

                //umeng事件添加
                MobclickAgent.onEvent(getHostActivity(), "settings");
                break;
        }

        // Runs after every click, including the outer wrapper and the early breaks; the lookup is
        // null-checked so that a host activity without a drawer_layout view is tolerated.
        DrawerLayout drawer = ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout));
        if (drawer != null) {
            drawer.closeDrawer(Gravity.START);
        }
    }
}
