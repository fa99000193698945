/*
 * Feeds a RecyclerView with the participant row of a meeting: the current user first, then each
 * invitee, then an add cell and a remove cell. Callers pass the user, selected contacts,
 * participant map, phone count and video flag through the setters; rows read these values when
 * they bind or when a cell is clicked. Avatars come from the shared image cache, which either
 * returns a bitmap at once or calls a listener later, so each listener checks the URL it asked for
 * before it sets an image. The add and remove cells pack the selection state into a Bundle and
 * open SelectContactsFragment with it.
 */
package cn.sytarex;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.SelectContactsFragment;
import cn.sytarex.sdk.model.ContactInfo;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.widget.RecyclerViewCursorViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 加入会议参会人列表
 */
public class MeetingParticipantsAdapter extends RecyclerView.Adapter<MeetingParticipantsAdapter.ViewHolder> {

    //构造方法带的Activity
    private Context mContext;

    //图片缓存
    private ImageCache mImageCache;

    //添加参会人调用 SelectContactsFragment 要传递的Key
    public final static String SELECTED_CONTACTS = "SELECTED_CONTACTS";

    /**
     * Bundle key under which the mParticipants map is sent to SelectContactsFragment.
     */
    public final static String SELECT_PARTICIPANTS = "SELECT_PARTICIPANTS";

    /**
     * Bundle key for mSelectPhoneCount in the same Bundle.
     */
    public final static String SELECT_PHONE_COUNT = "SELECT_PHONE_COUNT";

    //是否是添加参会人，还是剔除参会人
    public final static String IS_ADD_PERSON = "IS_ADD_PERSON";

    //是否是视频通话
    public final static String IS_VIDEO = "IS_VIDEO";

    //Log打印
    public final static String LOG_TAG = "MeetingParticipAdapter";

    //已经选择的联系人名单
    private ArrayList<String> mSelectedContacts = new ArrayList<String>();

    //已经选择的联系人数据
    private HashMap<String, ContactInfo> mParticipants = new HashMap<String, ContactInfo>();

    //参会人数据
    private ArrayList<ContactInfo> mInvitees = new ArrayList<ContactInfo>();

    //获取是否是视频会议标志
    private boolean mIsVideo;

    //当前用户信息
    private User mUser = null;

    //头像URL地址
    private String mAvatar;

    //当前用户头像URI地址
    private String mImgSrc;

    //当前用户头像
    private ImageView mMyselfAvatar;

    //是否选择参会人 标志位
    private boolean mIsNoneParticipants = true;

    //选择通讯录的数量
    private int mSelectPhoneCount;

    /**
     * Delivers late avatar loads for the current user's cell, and drops the result unless its URI
     * still equals mImgSrc, so a load started for an earlier picture cannot overwrite a newer one.
     */
    private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {
        @Override
        public void onLoaded(Uri key, Bitmap data) {
            if (data != null && TextUtils.equals(mImgSrc, key.toString())) {
                mMyselfAvatar.setImageBitmap(data);
            }
        }
    };

    public void setmIsVideo(boolean isVideo) {
        mIsVideo = isVideo;
    }

    public void setmIsNoneParticipants(boolean isNoneParticipants) {
        mIsNoneParticipants = isNoneParticipants;
    }

    /**
     * Stores the list itself, not a copy, so later changes by the caller appear in the Bundle
     * built when the add or remove cell is clicked.
     */
    public void setSelectedContacts(ArrayList<String> selectedContacts) {
        mSelectedContacts = selectedContacts;
    }

    public void setParticipants(HashMap<String, ContactInfo> participants) {
        mParticipants = participants;
    }

    public void setUser(User user) {
        mUser = user;
    }

    /**
     * Count sent under SELECT_PHONE_COUNT when the add or remove cell is clicked.
     */
    public void setCount(int count) {
        mSelectPhoneCount = count;
    }

    //构造方法
    public MeetingParticipantsAdapter(Context context, ArrayList<ContactInfo> invitees){
        // The context is later cast to Activity in onBindViewHolder and in the click handlers, so
        // it must be an Activity.
        mContext = context;
        mInvitees = invitees;

        // The cache is looked up by name on the application context and cast, so that context must
        // return an ImageCache for this name.
        mImageCache = (ImageCache) context.getApplicationContext().getSystemService(
                "ImageCacheService");
    }

    //View Holder
    public class ViewHolder extends RecyclerViewCursorViewHolder {

        //主页整个View，关联参会人
        public LinearLayout mRlParticipants;

        //参会人头像
        public ImageView mIvParticipants;

        //参会人名称
        public TextView mTvNameParticipant;

        //默认显示文字
        private TextView mTextNoPic;

        //联系方式
        private ContactData mData;

        /**
         * Holds the listener that setData creates for the current invitee; each new bind replaces
         * it and drops the previous one.
         */
        private OnLoadedListener<Uri, Bitmap> mInviteeLoadListener;

        /**
         * Used by bindCursor; it compares against the adapter-wide mAvatar field, so it applies
         * the bitmap only if no other bind has changed mAvatar since the request.
         */
        private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {
            @Override
            public void onLoaded(Uri key, Bitmap data) {
                if(data != null && TextUtils.equals(mAvatar, key.toString())) {
                    mIvParticipants.setImageBitmap(data);
                }
            }
        };

        //构造方法，初始化控件
        public ViewHolder(View view) {
            super(view);
            mIvParticipants = (ImageView) view.findViewById(cn.sytarex.sdk.R.id.icon);
            mTvNameParticipant = (TextView) view.findViewById(cn.sytarex.sdk.R.id.text);
            mRlParticipants = (LinearLayout) view.findViewById(R.id.item_container);
            mTextNoPic = (TextView) view.findViewById(R.id.text_no_pic);
        }

        /**
         * Binds a contact row from a cursor: the avatar and name come from the "avatar" and "name"
         * columns, and a click opens ContactDetailFragment with all row values under EXTRA_USER.
         */
        @Override
        public void bindCursor(final Cursor cursor) {
            mData = new ContactData(cursor);
            Log.v(LOG_TAG, "SelectContactAdapter SelectContactAdapter SelectContactAdapter");
            mAvatar = mData.getString("avatar");
            Bitmap bitmap = null;
            if(!TextUtils.isEmpty(mAvatar)) {
                bitmap = mImageCache.getBitmap(Uri.parse(mAvatar), 150, 150,
                        ImageView.ScaleType.CENTER_CROP, mLoadListener);
            }
            if(bitmap != null) {
                mIvParticipants.setImageBitmap(bitmap);
            } else {
                mIvParticipants.setImageResource(R.mipmap.icon_self);
            }
            mTvNameParticipant.setText(mData.getString("name"));
            mRlParticipants.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("EXTRA_USER",
                            mData.getAllValues());
                    ContainerActivity.startFragment((Activity) mContext,
                            ContactDetailFragment.class, bundle);
                }
            });
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_participant, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Stores the holder as the view's tag so that code holding only the view can reach it.
        view.setTag(holder);
        return holder;
    }

    /**
     * Chooses the cell by position. With two invitees getItemCount is 5: 0 is the current user, 1
     * and 2 are invitees, 3 (count minus 2) is the add cell and 4 (count minus 1) is the remove
     * cell. With no invitees the count is 3, and only the user, add and remove cells exist.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Activity temp = (Activity) mContext;
        if (position == 0) {
            // Keeps this cell's ImageView so that mLoadListener can set the user's avatar when it
            // loads later.
            mMyselfAvatar = holder.mIvParticipants;
            // Holders are recycled, so a click listener left from an add or remove cell must be
            // cleared here.
            holder.mRlParticipants.setOnClickListener(null);
            // With no user set, the name text is left as it is and mImgSrc keeps its earlier
            // value.
            if (mUser != null) {
                mImgSrc = mUser.getImg();
                holder.mTvNameParticipant.setText(mUser.getName());
            }
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(mImgSrc)) {
                bitmap = mImageCache.getBitmap(Uri.parse(mImgSrc), 150, 150,
                        ImageView.ScaleType.CENTER_CROP, mLoadListener);
            }
            if (bitmap != null) {
                mMyselfAvatar.setImageBitmap(bitmap);
                holder.mTextNoPic.setVisibility(View.GONE);
            } else {
                mMyselfAvatar.setImageResource(R.mipmap.icon_user_logo);
                holder.mTextNoPic.setVisibility(View.GONE);
            }
        } else if (position == getItemCount() - 1 || position == getItemCount() - 2) {
            holder.mTextNoPic.setVisibility(View.GONE);
                if (position == getItemCount() - 1) {
                    holder.mIvParticipants.setImageResource(R.mipmap.ic_content_remove_c);
                }else {
                    holder.mIvParticipants.setImageResource(R.mipmap.ic_content_add_c);
                }
                holder.mTvNameParticipant.setText("");
                holder.mRlParticipants.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList(SELECTED_CONTACTS, mSelectedContacts);
                        bundle.putSerializable(SELECT_PARTICIPANTS, mParticipants);
                        bundle.putInt(SELECT_PHONE_COUNT, mSelectPhoneCount);
                        // True for the add cell and false for the remove cell; position is the
                        // value captured at bind time, while getItemCount is read when the click
                        // happens.
                        bundle.putBoolean(IS_ADD_PERSON, position ==  getItemCount() - 2);
                        bundle.putBoolean(IS_VIDEO, mIsVideo);
                        ContainerActivity.startFragment(temp, SelectContactsFragment.class,
                                bundle);
                    }
                });
        } else {
            // Removes a click listener left over from an add or remove cell before the holder
            // shows an invitee.
            holder.mRlParticipants.setOnClickListener(null);
            setData(holder, position);
        }
    }

    //设置与会者图片
    private void setData(ViewHolder holder, final int position) {
        if(mInvitees.size() > 0) {
            // Writes the shared mAvatar field, which the holder listener used by bindCursor also
            // compares against.
            mAvatar = mInvitees.get(position - 1).head_image;
            String name = mInvitees.get(position - 1).name;
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(mAvatar)) {
                // Captures the holder and URL so the later callback can tell whether this holder
                // still shows the same row and picture.
                final ViewHolder target = holder;
                final String url = mAvatar;
                // The image cache keeps listeners weakly, so the holder keeps this one.
                holder.mInviteeLoadListener = new OnLoadedListener<Uri, Bitmap>() {
                            @Override
                            public void onLoaded(Uri key, Bitmap data) {
                                // The holder may be recycled for another row before the load
                                // finishes; checking both adapter position and URL keeps the old
                                // image out of it.
                                if (data != null && target.getAdapterPosition() == position
                                        && TextUtils.equals(url, key.toString())) {
                                    target.mIvParticipants.setImageBitmap(data);
                                    target.mTextNoPic.setVisibility(View.GONE);
                                }
                            }
                        };
                bitmap = mImageCache.getBitmap(Uri.parse(mAvatar) , 150, 150, ImageView.ScaleType.CENTER_CROP,
                        holder.mInviteeLoadListener);
            }
            holder.mTextNoPic.setVisibility(View.GONE);
            if (bitmap != null) {
                holder.mIvParticipants.setImageBitmap(bitmap);
                holder.mTextNoPic.setVisibility(View.GONE);
            } else {
                // No bitmap yet, so the cell shows a placeholder image with a one-character label
                // over it.
                holder.mIvParticipants.setImageResource(R.mipmap.ic_back_nopic);
                holder.mTextNoPic.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(name)) {
                    holder.mTextNoPic.setText("N");
                } else {
                    // Takes the last character and shows it if it falls in the range U+4E00 to
                    // U+9FA5; otherwise the first character is shown. For "Alice" the last
                    // character e is outside that range, so A is shown, and a null or empty name
                    // shows N.
                    String lastName = String.valueOf(name.charAt(name.length() - 1));
                    Pattern pat = Pattern.compile(".*[\\u4e00-\\u9fa5]");
                    Matcher mat = pat.matcher(lastName);
                    boolean rs = mat.matches();
                    if (rs) {
                        holder.mTextNoPic.setText(lastName);
                    } else {
                        holder.mTextNoPic.setText(name.substring(0, 1));
                    }

                }
            }
            holder.mTvNameParticipant.setText(name);
        }
    }

    @Override
    public int getItemCount() {
        // Adds three cells to the invitees: the current user, the add cell and the remove cell.
        return mInvitees.size() + 3;
    }

}
