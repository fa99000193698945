/*
 * Feeds a ViewPager with pages of up to six voice-conference participants, the current user first.
 * updateUsers rebuilds the ordered list and triggers a refresh. Because getItemPosition reports
 * every page as changed, the pager then calls instantiateItem again, which inflates a page and
 * lays out its slice through doBindView and doBindUser. Avatars load through the shared image
 * cache, and mBoundImages links each avatar view to its URL so mLoadListener can fill views when a
 * bitmap arrives. Tapping the current user's mute icon flips mMuted, forwards it to the fragment
 * and logs an analytics event.
 */
package cn.sytarex.connect;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sytarex.apprtc.BaseRtcFragment;
import cn.sytarex.banhui.R;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 语音会议参会人界面的适配器，每页最多显示6位参会人，超出的部分以分页形式显示。
 * 左下角图标显示其他参会人的静音状态。
 * 右下角图标显示当前用户的静音状态，点击可切换自己的静音。
 */
public class AudioPartiAdapter extends PagerAdapter implements View.OnClickListener, IUmengEventDefines {
    /**
     * Matches the page layout's six slots, three rows of two; getCount and doBindView both slice
     * mItems by this size.
     */
    private static final int CUR_PAGE_SIZE = 6;         //每页最多显示6位参会人

    private Context mContext;
    private BaseRtcFragment mFragment;
    private ImageCache mImageCache;
    private String mAvatar = null;                      //用户的头像
    /**
     * Weak keys mean entries for page views no longer referenced elsewhere can drop out without
     * explicit removal.
     */
    private final Map<ImageView, String> mBoundImages = new WeakHashMap<>(); //每个头像图片对应的头像地址
    /**
     * Participants in display order with the current user at index 0; null until updateUsers first
     * runs.
     */
    private ArrayList<JanusParticipant> mItems;
    /**
     * The current user's mute state, refreshed on each bind and flipped by onClick.
     */
    private boolean mMuted = false;

    public AudioPartiAdapter(Context context, BaseRtcFragment fragment) {
        mContext = context;
        mFragment = fragment;
        // Looked up by name from the application context; the no-argument constructor leaves this,
        // mContext and mFragment null.
        mImageCache = (ImageCache)context.getApplicationContext().getSystemService("ImageCacheService");
    }

    public AudioPartiAdapter() {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View pageItem = View.inflate(mContext, R.layout.item_audio_partici, null);
        doBindView(position, pageItem);
        container.addView(pageItem);
        return pageItem;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and re-create all pages,
        // which is how updated participants get rebound.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        int ret_value = 0;
        if (mItems != null) {
            // Ceiling division: 13 participants give 13/6 = 2 with remainder 1, so 3 pages; a null
            // or empty list gives 0.
            ret_value = mItems.size() / CUR_PAGE_SIZE;
            if (mItems.size() % CUR_PAGE_SIZE > 0)
                ret_value++;
        }
        return ret_value;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * 用户信息更新
     */
    public void updateUsers(HashMap<String, JanusParticipant> participants, String userId) {
        if (mItems == null)
            mItems = new ArrayList<>();
        else
            mItems.clear();
        if (participants != null) {
            // The current user goes first; the rest follow the HashMap's iteration order, which is
            // not fixed, and the identity check keeps the current user from appearing twice.
            JanusParticipant janusUser = participants.get(userId);
            //将自己加入到列表中并显示在第一位
            mItems.add(janusUser);
            for (JanusParticipant user: participants.values()) {
                if (user != janusUser) {
                    mItems.add(user);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 参会人总数
     * @return 返回参会人总数
     */
    private int getTotalUserCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private void doBindView(int position, View pageItem) {
        int totalPageCount = getCount();
        View firstGourp = pageItem.findViewById(R.id.first_group);
        View secondGroup = pageItem.findViewById(R.id.second_group);
        View thirdGroup = pageItem.findViewById(R.id.third_group);
        View[] userItems = {firstGourp.findViewById(R.id.first), firstGourp.findViewById(R.id.second),
          secondGroup.findViewById(R.id.third), secondGroup.findViewById(R.id.forth),
          thirdGroup.findViewById(R.id.fifth), thirdGroup.findViewById(R.id.sixth)};
        //获取当前页中的参会人
        ArrayList<JanusParticipant> curPageData = new ArrayList<>();
        int totalUserCount = getTotalUserCount();
        // Takes indices from position*6 up to the next page start or the list end, whichever comes
        // first; page 2 of 13 holds only index 12.
        for (int i = position * CUR_PAGE_SIZE; (i < totalUserCount) && (i < (position + 1) * CUR_PAGE_SIZE); i++)
            curPageData.add(mItems.get(i));
        int pageUserCount = curPageData.size();
        // Multi-page or full pages fill slots in order and hide empty rows with INVISIBLE, so they
        // keep the spacing of a full page.
        if ((totalPageCount != 1) || (pageUserCount == CUR_PAGE_SIZE)) { //有多页或该页正好显示6人，保持正常显示
            for (int i = 0; i < pageUserCount; i++) {
                boolean bIsUser = (i == 0) && (position == 0);        //当前用户显示在第一位
                doBindUser(userItems[i], curPageData.get(i), bIsUser);
            }
            for (int i = pageUserCount; i < CUR_PAGE_SIZE; i++) {
                userItems[pageUserCount].setVisibility(View.INVISIBLE);
            }
            if (pageUserCount < 5) //第三行没有用户时
                thirdGroup.setVisibility(View.INVISIBLE);
            else
                thirdGroup.setVisibility(View.VISIBLE);
            if (pageUserCount < 3) //第二行没有用户时
                secondGroup.setVisibility(View.INVISIBLE);
            else
                secondGroup.setVisibility(View.VISIBLE);
            firstGourp.setVisibility(View.VISIBLE);
        } else {
            //只有一页并且用户个数不是6，如果是奇数，隐藏第一个位置
            if (pageUserCount % 2 != 0) {
                userItems[0].setVisibility(View.GONE);
                for (int i = 1; i <= pageUserCount; i++) {
                    boolean bIsUser = (i == 1);
                    doBindUser(userItems[i], curPageData.get(i - 1), bIsUser);
                }
                if (pageUserCount == 5)
                    thirdGroup.setVisibility(View.VISIBLE);
                else
                    thirdGroup.setVisibility(View.GONE);
                if (pageUserCount < 2)
                    secondGroup.setVisibility(View.GONE);
                else
                    secondGroup.setVisibility(View.VISIBLE);
                firstGourp.setVisibility(View.VISIBLE);
            } else {
                // An even count fills slots from 0, so 4 users make two full rows and the third
                // row collapses.
                for (int i = 0; i < pageUserCount; i++) {
                    boolean bIsUser = (i == 0);
                    doBindUser(userItems[i], curPageData.get(i), bIsUser);
                }
                if (pageUserCount < 5)
                    thirdGroup.setVisibility(View.GONE);
                else
                    thirdGroup.setVisibility(View.VISIBLE);
                if (pageUserCount < 3)
                    secondGroup.setVisibility(View.GONE);
                else
                    secondGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    private void doBindUser(View userItem, JanusParticipant item, boolean bIsCurrentUser) {
        userItem.setVisibility(View.VISIBLE);
        TextView userName = (TextView)userItem.findViewById(R.id.name_left);
        User user = item.getUser();
        userName.setText(user.getName());
        ImageView userImage = (ImageView)userItem.findViewById(R.id.image_left);
        if (bIsCurrentUser) {
            // Any rebind replaces a state toggled in onClick with the participant's own muted
            // flag.
            mMuted = item.muted;
        }
        mAvatar = user.getImg();
        // mLoadListener matches loaded bitmaps to views through this entry; rebinding the same
        // view overwrites it.
        mBoundImages.put(userImage, mAvatar);
        // The cache is asked for a 150x150 center-cropped bitmap; without one the default avatar
        // shows until mLoadListener applies a bitmap for this URI, and an empty URL skips the
        // cache.
        Bitmap bitmap = (!TextUtils.isEmpty(mAvatar)) ? mImageCache.getBitmap(Uri.parse(mAvatar), 150, 150, ImageView.ScaleType.CENTER_CROP, mLoadListener) : null;
        if (bitmap != null)
            userImage.setImageBitmap(bitmap);
        else
            userImage.setImageResource(R.mipmap.icon_user_man);

        ImageView voiceState = (ImageView)userItem.findViewById(R.id.voice_state_left);//左下角 其他参会人的静音状态
        if (!bIsCurrentUser) {
            voiceState.setVisibility(View.VISIBLE);
            if (item.muted)
                voiceState.setImageResource(R.mipmap.ic_audio_mute);
            else
                voiceState.setImageResource(R.mipmap.ic_audio_speak);
        } else {
            voiceState.setVisibility(View.INVISIBLE);
        }

        ImageView mute = (ImageView)userItem.findViewById(R.id.is_mute);//右下角 当前用户的静音状态，点击可切换
        if (bIsCurrentUser) {
            mute.setVisibility(View.VISIBLE);
            mute.setImageResource(mMuted ? R.mipmap.ic_mute : R.mipmap.ic_no_mute);
            mute.setOnClickListener(this);
        } else {
            mute.setVisibility(View.INVISIBLE);
        }
    }

    private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {
        public void onLoaded(Uri key, Bitmap bitmap) {
            if (bitmap != null) {
                // A loaded bitmap is applied to every bound image view whose URI matches its key.
                for (Map.Entry<ImageView, String> entry : mBoundImages.entrySet()) {
                    // The key's string form is compared with the stored URL text.
                    if (TextUtils.equals(entry.getValue(), key.toString()))
                        entry.getKey().setImageBitmap(bitmap);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.is_mute:
                // The state is flipped locally before the fragment is told; the icon is not
                // redrawn here and changes only when the page is rebound.
                mMuted = !mMuted;
                mFragment.mute(mMuted);
                Map<String, String> map_value = new HashMap<String, String>();
                map_value.put("TYPE", "audio_meeting");
                MobclickAgent.onEvent(mContext, "mute", map_value);
                break;
            default:
                break;
        }
    }

}
