/*
 * Lays out a contact list as pager pages of up to four people, each page showing a name and avatar
 * per person. instantiateItem inflates a page with four slots, initHolder gathers those slots into
 * the shared dialContacts map keyed 0 to 3, and doBindView takes the page's slice of contacts and
 * consumes one map entry per person. doBindView positions, shows and binds each consumed slot,
 * then hides whatever is left in the map. Because dialContacts is rebuilt for every page,
 * initHolder has to run before doBindView on the same view. Avatars come from the application's
 * image cache, which can hand back a bitmap now or later through a listener.
 */
package cn.sytarex.banhui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.service.contact.ContactData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.appspot.apprtc.PercentFrameLayout;

public class DialContactsAdapter extends PagerAdapter {

    private Context mContext;
    /**
     * Page size used by both getCount and doBindView; it matches the four slots that the page
     * layout provides.
     */
    private static final int CUR_PAGE_SIZE = 4;
    /**
     * The caller's list is held directly, so the pages read whatever it holds when they are next
     * built.
     */
    private ArrayList<ContactData> mItems;
    private ImageCache mImageCache;
    /**
     * Last avatar view and URI bound through doBindUser; mLoadListener reads both when a bitmap
     * arrives.
     */
    private ImageView mImageView = null;
    private String mAvatar = null;

    // 为位置的更新用
    private HashMap<Integer,DialHolder> dialContacts = new HashMap<>();


    /**
     * The image cache is looked up as a named system service on the application context.
     */
    public DialContactsAdapter(Context context,ArrayList<ContactData> mContacts) {
        mContext = context;
        this.mItems = mContacts;
        mImageCache = (ImageCache) context.getApplicationContext().getSystemService("ImageCacheService");
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is the inflated view itself, so removing it from the container is all
        // the cleanup a page needs.
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page gets a fresh inflated view; slot views are never shared between pages.
        View view = View.inflate(mContext, R.layout.item_dial_multi,null);
        initHolder(view);
        doBindView(position,view);
        container.addView(view);
        return view;
    }

    @Override
    public int getItemPosition(Object obj) {
        // POSITION_NONE makes the pager destroy and rebuild every page on notifyDataSetChanged, so
        // any change to the list shows up.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Rounds up: 9 contacts give 9/4 = 2 with remainder 1, so 3 pages. A null list or an empty
        // one gives 0.
        int mSize = 0;
        if (mItems != null) {
            int userCount = mItems.size();
            mSize = userCount/CUR_PAGE_SIZE;
            if (userCount % CUR_PAGE_SIZE >0) {
                mSize++;
            }
        }
        return mSize;
    }

    private int getTotalUserCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    /**
     * Finds the four slot containers and their avatar and name views, then stores them in
     * dialContacts keyed 0 to 3.
     */
    private void  initHolder( View view) {
        PercentFrameLayout first = (PercentFrameLayout) view.findViewById(R.id.first_percent);
        PercentFrameLayout second = (PercentFrameLayout) view.findViewById(R.id.second_percent);
        PercentFrameLayout three = (PercentFrameLayout) view.findViewById(R.id.third_percent);
        PercentFrameLayout four = (PercentFrameLayout) view.findViewById(R.id.fourth_percent);
        // 装载participant view的布局
        // 1.初始化运用到的view
        RelativeLayout firstPar = (RelativeLayout) view.findViewById(R.id.first);
        RelativeLayout secondPar = (RelativeLayout) view.findViewById(R.id.second);
        RelativeLayout threePar = (RelativeLayout) view.findViewById(R.id.third);
        RelativeLayout fourPar = (RelativeLayout) view.findViewById(R.id.fourth);

        // 将所有的参与人view插入到holder中


        ImageView f_avatar = (ImageView) firstPar.findViewById(R.id.avatar);
        TextView f_name = (TextView) firstPar.findViewById(R.id.name);

        ImageView s_avatar = (ImageView) secondPar.findViewById(R.id.avatar);
        TextView s_name = (TextView) secondPar.findViewById(R.id.name);

        ImageView t_avatar = (ImageView) threePar.findViewById(R.id.avatar);
        TextView t_name = (TextView) threePar.findViewById(R.id.name);

        ImageView fo_avatar = (ImageView) fourPar.findViewById(R.id.avatar);
        TextView fo_name = (TextView) fourPar.findViewById(R.id.name);

        // Drops the entries left over from the page built before, so the map only refers to this
        // view's slots.
        if (dialContacts.size()>0) dialContacts.clear();

        dialContacts.put(0, new DialHolder(first,f_avatar,f_name,0));
        dialContacts.put(1, new DialHolder(second,s_avatar,s_name,1));
        dialContacts.put(2, new DialHolder(three,t_avatar,t_name,2));
        dialContacts.put(3, new DialHolder(four,fo_avatar,fo_name,3));
    }

    /**
     * Copies the contacts for this page. For example, with 9 contacts and position 2, start is 8
     * and the loop stops at the end of the list, so the page gets one contact.
     */
    private void doBindView(int position,View pageItem) {// position pageindex

        ArrayList<ContactData> curPageParticipants = new ArrayList<>();
        int mTotalCount = getTotalUserCount();
        int start = position* CUR_PAGE_SIZE;
        for (int i=start;i<mTotalCount && i<(position+1)*CUR_PAGE_SIZE;i++) {
            curPageParticipants.add(mItems.get(i));
        }

        int userCount = curPageParticipants.size();
        // Only the first page chooses a layout by head count; an empty slice falls through with
        // every slot left in the map and hidden below.
        if(position==0){
            if(userCount == 1){
                DialHolder holder =  dialContacts.remove(0);
                Log.e("holder.index",holder.index+"");
                // A lone contact gets a single larger slot, and its avatar is sized to the 120 dp
                // variant.
                holder.layout.setPosition(15, 13, 70, 70);
                holder.layout.setVisibility(View.VISIBLE);
                updateFirst(true, holder.avatar);
                doBindUser(curPageParticipants.get(0),holder.avatar,holder.name);

            }
            else if(userCount==2){
                // 2个人都用小的，不可变
                for (int i=0;i<userCount;i++){
                    // Each used holder is removed from the map, so the loop that follows hides
                    // only the slots no one uses.
                    DialHolder holder =  dialContacts.remove(i);
                    Log.e("holder.index",holder.index+"");
                    // Two contacts sit side by side: i = 0 gives left 0 and i = 1 gives left 50,
                    // both at top 25 with size 50.
                    int left = i%2*50;
                    int top = 25;
                    holder.layout.setPosition(left, top, 50, 50);
                    holder.layout.setVisibility(View.VISIBLE);
                    if(i==0)  updateFirst(false,holder.avatar);

                    doBindUser(curPageParticipants.get(i),holder.avatar,holder.name);

                }
            }else if(userCount == 3){

                // 大参与人视窗
                for (int i=0;i<userCount;i++){
                    DialHolder holder =  dialContacts.remove(i);
                    Log.e("holder.index",holder.index+"");
                    int left = 0;
                    int top = 0;
                    // 第一个居中放在上方
                    if(i==0){
                        // With three contacts, the first slot is centred on the top row at left
                        // 25. The other two fill the bottom row at left 0 and 50.
                        left = 25;
                        top = 0;
                        holder.layout.setPosition(left, top, 50, 50);

                        updateFirst(false,holder.avatar);
                    }else{
                        left = i%2*50;
                        top = 50;
                        holder.layout.setPosition(left, top, 50, 50);
                    }
                    holder.layout.setVisibility(View.VISIBLE);
                    doBindUser(curPageParticipants.get(i),holder.avatar,holder.name);

                }
            }else if(userCount == 4){
                for (int i=0;i<userCount;i++){
                    // A 2x2 grid: i = 0 gives (0,0), 1 gives (50,0), 2 gives (0,50) and 3 gives
                    // (50,50).
                    int left = i%2*50;
                    int top =  i/2*50;


                    DialHolder holder =  dialContacts.remove(i);
                    Log.e("holder.index",holder.index+"");
                    // 设置样式
                    holder.layout.setPosition(left, top, 50, 50);
                    holder.layout.setVisibility(View.VISIBLE);
                    // Only the first slot's avatar is resized, here to 90 dp; the other slots keep
                    // the size given in the layout.
                    if(i==0)  updateFirst(false,holder.avatar);

                    doBindUser(curPageParticipants.get(i),holder.avatar,holder.name);

                }
            }
        }else{
            // Pages after the first always use the 2x2 grid cells in order, even when they hold
            // fewer than four contacts.
            for (int i=0;i<userCount;i++){
                int left = i%2*50;
                int top =  i/2*50;

                DialHolder holder =  dialContacts.remove(i);
                Log.e("holder.index",holder.index+"");
                // 设置样式
                holder.layout.setPosition(left, top, 50, 50);
                holder.layout.setVisibility(View.VISIBLE);
                if(i==0)  updateFirst(false,holder.avatar);

                doBindUser(curPageParticipants.get(i),holder.avatar,holder.name);

            }
        }

        // 绑定多余空余位置
        if(dialContacts.size()>0){
            // The entries still in the map are slots with no contact. They are shrunk to size 1
            // and set GONE so they take no space.
            Iterator<Map.Entry<Integer, DialHolder>> iter = dialContacts.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, DialHolder> entry = iter.next();
                DialHolder holder  = entry.getValue();
                Log.e("holder.index",holder.index+"");
                holder.layout.setPosition(0, 0, 1, 1);
                holder.layout.setVisibility(View.GONE);

            }
        }

    }


    /**
     * Bundles one slot's container, avatar and name views; index is the same as its key in
     * dialContacts.
     */
    public  class DialHolder{
        private PercentFrameLayout layout;
        private int index;
        private ImageView avatar;
        private TextView name;

        public DialHolder(PercentFrameLayout layout,ImageView avatar,TextView name,int index) {
            this.layout = layout;
            this.avatar = avatar;
            this.name = name;
            this.index = index;
        }
    }

    /**
     *  大的View
     * @param isFullScreen
     */
    private void updateFirst(boolean isFullScreen,ImageView avatar){
        // Rewrites the avatar's width and height in place: 120 dp for the single-contact layout
        // and 90 dp otherwise.
        if(isFullScreen){
            ViewGroup.LayoutParams params =  avatar.getLayoutParams();
            params.height = dp2px(120);
            params.width = dp2px(120);
            avatar.setLayoutParams(params);
        }else{
            ViewGroup.LayoutParams params =  avatar.getLayoutParams();
            params.height = dp2px(90);
            params.width = dp2px(90);
            avatar.setLayoutParams(params);
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dp2px(float dpValue) {
        final float scale =  mContext.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel; at density 2.0, 90 dp gives
        // 180.5, which becomes 180.
        return (int) (dpValue * scale + 0.5f);
    }

    // TODO 压缩Image
    private void doBindUser(ContactData participant,ImageView avatar,TextView name) {
        // Sets the name, then shows either a cached avatar or the default icon.
        name.setText(participant.getString("name"));
        mImageView = avatar;
        mAvatar = participant.getString("avatar");
        // The final copies pin this call's view and URI, so the listener updates only its own
        // avatar whatever is bound later.
        final ImageView target = avatar;
        final String uri = mAvatar;
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(mAvatar)) {
            // The bitmap is requested at 150x150 with centre crop. A null result shows the default
            // icon, and the bitmap may arrive later through a listener bound to this avatar.
            OnLoadedListener<Uri, Bitmap> listener = new OnLoadedListener<Uri, Bitmap>() {
                        @Override
                        public void onLoaded(Uri key, final Bitmap data) {
                            // Ignores empty results and any bitmap whose key differs from the URI
                            // this avatar asked for.
                            if (data != null && TextUtils.equals(uri, key.toString())) {
                                target.setImageBitmap(data);
                            }
                        }
                    };
            // The image cache keeps listeners weakly; the avatar view keeps this one.
            avatar.setTag(listener);
            bitmap = mImageCache.getBitmap(Uri.parse(mAvatar),
                    150, 150, ImageView.ScaleType.CENTER_CROP, listener);
        }
        if (bitmap != null) {
            avatar.setImageBitmap(bitmap);
        } else {
            avatar.setImageResource(R.mipmap.icon_user_man); // default
        }
    }

    /**
     * One listener shared by every call to the View-based doBindUser. It compares against the
     * mAvatar and mImageView fields, so only the most recently bound avatar can receive a bitmap
     * that arrives later.
     */
    private OnLoadedListener<Uri, Bitmap> mLoadListener =
            new OnLoadedListener<Uri, Bitmap>() {
                @Override
                public void onLoaded(Uri key, final Bitmap data) {
                    if (data != null && TextUtils.equals(mAvatar, key.toString())) {
                        mImageView.setImageBitmap(data);
                    }
                }
            };

    /**
     * Binds a contact into a view that holds the name_left and image_left children and makes that
     * view visible; avatar handling follows the same steps as the other overload.
     */
    private void doBindUser(View userItem, ContactData participant) {
        userItem.setVisibility(View.VISIBLE);
        TextView name = (TextView) userItem.findViewById(R.id.name_left);
        name.setText(participant.getString("name"));
        ImageView icon = (ImageView) userItem.findViewById(R.id.image_left);
        mImageView = icon;
        mAvatar = participant.getString("avatar");
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(mAvatar)) {
            bitmap = mImageCache.getBitmap(Uri.parse(mAvatar),
                    150, 150, ImageView.ScaleType.CENTER_CROP,
                    mLoadListener);
        }
        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
        } else {
            icon.setImageResource(R.mipmap.icon_user_man); // default
        }
    }





}
