/*
 * Runs the main screen: a toolbar, a side drawer, a tab strip and a view pager whose pages depend
 * on whether the service reports a current user. onCreate and each onResume send
 * ACTION_GET_USER_INFO through callAfterReady, with a lifecycle tag as the last argument.
 * afterServiceReady stores the user, and updateUserInfo either builds the first layout
 * ("onCreate") or switches layouts when mUser and mIsLogin disagree ("onStart"). While signed out,
 * the pager holds only the input page, the other two tabs open a login dialog and the drawer is
 * locked. Signing in appends the contacts and meeting pages to the existing adapter; signing out
 * builds a new single-page adapter.
 */
package cn.sytarex.banhui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sytarex.BaseImageLoaderActivity;
import cn.sytarex.ContactsFragment;
import cn.sytarex.LoginActivity;
import cn.sytarex.MeetingFragment;
import cn.sytarex.OnlineInputFragment;
import cn.sytarex.qrcode.CaptureActivity;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.utils.CacheUtiles;
import cn.sytarex.widget.MaterialDialog;

import com.umeng.fb.util.Res;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseImageLoaderActivity implements View.OnClickListener {
    /**
     * Milliseconds within which a second back press exits; 1500 means presses 1.2 s apart exit and
     * presses 2 s apart do not.
     */
    private static final long BACK_DURATION = 1500;
    private DrawerLayout mDrawerLayout;
    public TextView mTvTitleMain;
    TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Call id for the user lookup; it is also used as the request code when the QR capture screen
     * is started.
     */
    private final static int ACTION_GET_USER_INFO = 1000;
    // 点击后退按钮，退出app，“再按一次返回键” 提示给用户
    private long mBackPressTime;
    /**
     * Set by the first back press and never cleared, so every later press is judged only by
     * mBackPressTime.
     */
    private boolean mBackPressed = false;
    /**
     * Outlives adapter rebuilds: setupViewPagerNotLogin reuses it when present, and
     * onActivityResult forwards QR results to it.
     */
    private OnlineInputFragment mOnlineInputFragment;
    private User mUser;
    /**
     * Icons indexed by page position 0 to 2, matching the pager order input, contacts, meeting;
     * mResTabIdNotLogin uses the same order, and the tab loops index both up to 2.
     */
    private static int[] mResTabId = {R.drawable.tab_icon_home, R.drawable.tab_icon_contact, R.drawable.tab_icon_meeting};
    private static int[] mResTabIdNotLogin = {R.drawable.tab_icon_home, R.mipmap.tab_icon_contact_notlogin, R.mipmap.tab_icon_meeting_notlogin};

    private View mNotLoginShade;
    /**
     * Records which layout is built, apart from mUser, so a resume can detect a change;
     * currentLogin and nowIsLogin set it, loginToNot clears it.
     */
    private boolean mIsLogin = false;
    /**
     * Built on first use and then kept; later calls only swap its text view.
     */
    MaterialDialog mLoginHintDialog;
    /**
     * Current pager adapter: replaced whenever the signed-out layout is built, extended in place
     * by nowIsLogin.
     */
    Adapter adapter;

    /**
     * Keys for showNotLoginDialog's text; any other key, MYSELF_TYPE included, gets the "myself"
     * text.
     */
    private static final String MEETING_TYPE = "meeting_type";
    private static final String CONTACT_TYPE = "contact_type";
    private static final String MYSELF_TYPE = "myself_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Res.setPackageName("cn.sytarex.banhui");

        UmengUpdateAgent.update(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mTvTitleMain = (TextView) findViewById(R.id.tv_title_main);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mNotLoginShade = findViewById(R.id.not_login_shade);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_test);
        toolbar.setNavigationIcon(R.mipmap.ic_menu);
        setSupportActionBar(toolbar);
        mTvTitleMain.setText(R.string.tab_home_page);
        // TabLayout takes this height in pixels, so it does not scale with screen density.
        mTabLayout.setSelectedTabIndicatorHeight(9);
        mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.main_tab_color));

        // Tagged "onCreate", so the result builds the first layout. The "onStart" call from
        // onResume then finds mUser and mIsLogin in agreement and changes nothing, unless the user
        // changed between the two results.
        callAfterReady(false, ACTION_GET_USER_INFO, "onCreate");
        // Handles the launching intent the same way as a later one, so its data URI is saved too.
        onNewIntent(getIntent());
    }

    public TextView getmTvTitleMain() {
        return mTvTitleMain;
    }

    /**
     * 没有登陆的时候tab的设置
     */
    private void notLogin() {
        // Three tabs are added by hand and not linked to the pager, which has only one page here;
        // taps on the locked tabs reach onClick through the two views registered below.
        for (int i = 0; i < 3; i++) {
            RelativeLayout rl_tab_icon = (RelativeLayout) View.inflate(this, R.layout.item_tab, null);
            ImageView test_iv = (ImageView) rl_tab_icon.findViewById(R.id.test_iv);
            test_iv.setImageResource(mResTabIdNotLogin[i]);
            mTabLayout.addTab(mTabLayout.newTab().setCustomView(rl_tab_icon));
        }
        if (mViewPager != null) {
            setupViewPagerNotLogin(mViewPager);
        }
        findViewById(R.id.tab_conatct_unlogin).setOnClickListener(this);
        findViewById(R.id.tab_meeting_unlogin).setOnClickListener(this);
        // Locked closed so it cannot be swiped open; while mUser is null the toolbar button shows
        // the login dialog instead.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * 当前已经登陆 tab的设置
     */
    private void currentLogin() {
        if (mViewPager != null) {
            setupViewPager(mViewPager);
        }
        // setupWithViewPager replaces all tabs with one per adapter page, so the custom icon views
        // must be set after it.
        mTabLayout.setupWithViewPager(mViewPager);
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                RelativeLayout rl_tab_icon = (RelativeLayout) View.inflate(this, R.layout.item_tab, null);
                ImageView test_iv = (ImageView) rl_tab_icon.findViewById(R.id.test_iv);
                test_iv.setImageResource(mResTabId[i]);
                tab.setCustomView(rl_tab_icon);
            }
        }
        mIsLogin = true;

    }

    public User getmUser() {
        return mUser;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, such as after LoginActivity, and is tagged
        // "onStart" so that only a change of sign-in state rebuilds the tabs.
        callAfterReady(ACTION_GET_USER_INFO, "onStart");

    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        switch (callId) {
            case ACTION_GET_USER_INFO:
                mUser = caller.getOnlineService().getUser();// 获取当前登陆属性
                // args[0] is the tag passed to callAfterReady; it is cast to String, so any other
                // argument type would throw here.
                updateUserInfo((String) args[0]);
                break;
            default:
                break;
        }
    }

    /**
     * 更新当前状态
     *
     * @param lifeCycle 当前生命周期
     */
    private void updateUserInfo(String lifeCycle) {
        // Example for "onStart": returning from LoginActivity with a user while mIsLogin is false
        // calls nowIsLogin; losing the user while mIsLogin is true calls loginToNot; the other two
        // combinations keep the layout.
        switch (lifeCycle) {
            case "onStart":
                // 当前没有登陆
                if (mUser == null && !mIsLogin) {
                } else if (mUser == null && mIsLogin) { // 当前已经登陆,获取到的用户信息仍为null
                    loginToNot();
                } else if (mUser != null && !mIsLogin) { // 当前已经登陆
                    nowIsLogin();
                } else if (mUser != null && mIsLogin){

                }

                break;
            case "onCreate":
                if (mUser != null) {
                    currentLogin();
                } else {
                    notLogin();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 登陆态变成非登陆态
     */
    private void loginToNot() {
        mIsLogin = false;
        mNotLoginShade.setVisibility(View.VISIBLE);
        findViewById(R.id.tab_conatct_unlogin).setOnClickListener(this);
        findViewById(R.id.tab_meeting_unlogin).setOnClickListener(this);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (mViewPager != null) {
            // Installs a new adapter holding only the input page, reusing mOnlineInputFragment so
            // its state survives.
            setupViewPagerNotLogin(mViewPager);
        }
        adapter.notifyDataSetChanged();
        // Tabs are rebuilt by hand because the pager now has one page, and three icons are still
        // wanted.
        mTabLayout.removeAllTabs();
        for (int i = 0; i < 3; i++) {
            RelativeLayout rlTabIcon = (RelativeLayout) View.inflate(this, R.layout.item_tab, null);
            ImageView testIv = (ImageView) rlTabIcon.findViewById(R.id.test_iv);
            testIv.setImageResource(mResTabIdNotLogin[i]);
            mTabLayout.addTab(mTabLayout.newTab().setCustomView(rlTabIcon));
        }

    }

    @Override
    public void onBackPressed() {
        // 说明没按后退键，第一次按后退键
        if (!mBackPressed) {
            mBackPressed = true;
            mBackPressTime = System.currentTimeMillis();
            toast(getString(R.string.toast_press_back_again_to_exit));
            // 说明按过后退按钮 判断是否没有超过1.5s，没有超过执行父类退出，超过从新计时
        } else {
            if (System.currentTimeMillis() - mBackPressTime < BACK_DURATION) {
                super.onBackPressed();
            } else {
                mBackPressTime = System.currentTimeMillis();
                toast(getString(R.string.toast_press_back_again_to_exit));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The toolbar navigation icon set in onCreate; the drawer opens only when a user is
            // loaded.
            case android.R.id.home:
                if (mUser != null) {
                    mDrawerLayout.openDrawer(Gravity.START);
                    // Hides the soft keyboard so it does not stay over the opened drawer.
                    hideKeyboard(mDrawerLayout);
                } else {
                    showNotLoginDialog(MYSELF_TYPE);
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * 三个界面的
     *
     * @param viewPager
     */
    private void setupViewPager(ViewPager viewPager) {
        // Always a new input page here, unlike setupViewPagerNotLogin, which reuses the existing
        // one.
        mOnlineInputFragment = new OnlineInputFragment();
        adapter = new Adapter(getSupportFragmentManager());
        adapter.addFragment(mOnlineInputFragment);
        adapter.addFragment(new ContactsFragment());
        adapter.addFragment(new MeetingFragment());
        viewPager.setAdapter(adapter);
        // A limit of 3 with three pages keeps every page alive off screen, so switching tabs does
        // not recreate them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(new ViewPagerListener());
        viewPager.setCurrentItem(0);
    }

    /**
     * 没有登陆的时候只显示联网界面
     *
     * @param viewPager
     */
    private void setupViewPagerNotLogin(ViewPager viewPager) {
        adapter = new Adapter(getSupportFragmentManager());
        if (mOnlineInputFragment == null) {
            mOnlineInputFragment = new OnlineInputFragment();
        }
        adapter.addFragment(mOnlineInputFragment);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_conatct_unlogin:
                showNotLoginDialog(CONTACT_TYPE);
                break;
            case R.id.tab_meeting_unlogin:
                showNotLoginDialog(MEETING_TYPE);
                break;
        }
    }

    /**
     * 点击没有登陆的tab标签时会lead出dialog显示没有登陆
     */
    private void showNotLoginDialog(String dialogType) {

        // 显示文本的view，可以另外单独一个布局
        TextView tv_login_hint = new TextView(this);
        // TextUtils.equals accepts null, so a null key falls through to the "myself" text.
        if (TextUtils.equals(dialogType, MEETING_TYPE)) {
            tv_login_hint.setText(R.string.not_login_meeting);
        } else if (TextUtils.equals(dialogType, CONTACT_TYPE)) {
            tv_login_hint.setText(R.string.not_login_contact);
        } else {
            tv_login_hint.setText(R.string.not_login_myself);
        }
        // Button listeners are bound only on first creation; they read the field, so they still
        // act on the same dialog later.
        if (mLoginHintDialog == null) {
            mLoginHintDialog = new MaterialDialog(this);
            mLoginHintDialog.setContentView(tv_login_hint);
            mLoginHintDialog.setTitle(R.string.not_login_title);
            mLoginHintDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLoginHintDialog.dismiss();
                }
            });
            mLoginHintDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLoginHintDialog.dismiss();
                    // After login, onResume re-reads the user and nowIsLogin switches the tabs.
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            mLoginHintDialog.setContentView(tv_login_hint);
        }
        mLoginHintDialog.show();

    }

    /**
     * 跳转到会议纪要
     *
     * @param item
     */
    public void toMeetingFragment(int item) {
        // item is a pager index; ViewPager clamps it to the last page, so while signed out any
        // index lands on the input page.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(item);
        }
    }

    private void nowIsLogin() {
        mIsLogin = true;// tab状态装换时只有一个fragment，添加tab后变成3个，所以只有当3个时切换fragment，避免多次重绘
        mNotLoginShade.setVisibility(View.INVISIBLE);
        mViewPager.setCurrentItem(0);// 避免停留在会议纪要界面而出现空白
        // Relies on the adapter holding just the signed-out input page, so appending yields the
        // order input, contacts, meeting that mResTabId expects.
        adapter.addFragment(new ContactsFragment());
        adapter.addFragment(new MeetingFragment());
        adapter.notifyDataSetChanged();
        // Links the tabs to the pager, replacing the three hand-made signed-out tabs with one per
        // page.
        mTabLayout.setupWithViewPager(mViewPager);
        for (int i = 0; i < 3; i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                RelativeLayout rl_tab_icon = (RelativeLayout) View.inflate(this, R.layout.item_tab, null);
                ImageView test_iv = (ImageView) rl_tab_icon.findViewById(R.id.test_iv);
                test_iv.setImageResource(mResTabId[i]);
                tab.setCustomView(rl_tab_icon);
            }
        }

        // Reopens the drawer that notLogin and loginToNot lock.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

    }

    /**
     * FragmentPagerAdapter keeps each page's fragment by position, so list order is page order;
     * changing the list needs notifyDataSetChanged.
     */
    class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment) {
            mFragments.add(fragment);
        }

        public void removeFragment(int location) {
            mFragments.remove(location);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

    }

    @Override
    public void onLoaded(Uri key, Bitmap data) {
        super.onLoaded(key, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The QR result is passed to the input page by hand, keyed by that page's request code.
        if (requestCode == OnlineInputFragment.REQUEST_CODE_QRCODE) {
            mOnlineInputFragment.onActivityResult(requestCode, resultCode, data);
        }
        // A result code of 320 from any request selects page index 2, the meeting page.
        switch (resultCode) {
            case 320:
                mViewPager.setCurrentItem(2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults == null) {
            return;
        }
        switch (requestCode) {
            case 107:
                // Only the first result is checked; an empty array, as when the request is
                // cancelled, is treated as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent eIntent = new Intent(MainActivity.this, CaptureActivity.class);
                    // The capture screen is started with ACTION_GET_USER_INFO as its request code.
                    startActivityForResult(eIntent, ACTION_GET_USER_INFO);
                } else {
                    toast(R.string.no_permission_qr);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return this one.
        setIntent(intent);
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                // The full data URI string is handed to CacheUtiles.saveCode with this activity as
                // context.
                CacheUtiles.saveCode(data.toString(), this);
            }
        }
    }

    class ViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int index) {
            // Sets the toolbar title for the selected page; an index above 2 leaves the title
            // unchanged, and the keyboard is hidden on every page change.
            if (index == 0) {
                mTvTitleMain.setText(R.string.tab_home_page);
            } else if (index == 1) {
                mTvTitleMain.setText(R.string.tab_contacts);
            } else if (index == 2) {
                mTvTitleMain.setText(R.string.tab_conference_record);
            }
            hideKeyboard(mTvTitleMain);
        }
    }
}
