/*
 * Binds a contact cursor to a RecyclerView with a header at position 0 and a checkable contact row
 * for each cursor row, and tracks which contacts are selected. Each adapter position above 0 shows
 * cursor row position minus one. The header button broadcasts PHONECONTACT_ACTION. Ticking or
 * unticking a contact updates mSelectedContacts (user id to ContactInfo), mUserIDs and
 * mSelectedContactsDial, then broadcasts PARTICIPANTS_CHANGED_ACTION; listeners can read the new
 * state through the getters. Avatars come from ImageCache, with a one-letter placeholder shown
 * while there is none.
 */
package cn.sytarex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.sdk.model.ContactInfo;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.widget.MaterialButton;
import cn.sytarex.widget.MaterialCheckBox;
import cn.sytarex.widget.RecyclerViewCursorAdapter;
import cn.sytarex.widget.RecyclerViewCursorViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class SelectContactAdapter extends RecyclerViewCursorAdapter<SelectContactAdapter.ViewHolder> implements View.OnClickListener {
    private static final String LOG_TAG = SelectContactAdapter.class.getSimpleName();
    private static final String PHONECONTACT_ACTION = "com.xiaobanhui.android.ACTION_PPHONECONTACT";
    private static final String PARTICIPANTS_CHANGED_ACTION = "com.xiaobanhui.android.ACTION_PARTICIPANTS_CHANGED";
    private static final String CONTACTS = "CONTACTS";
    private static final int HEADER = 1;
    private static final int NORMAL = 2;

    /**
     * Gains an id each time a contact is unticked and loses it when ticked again; getmUserIDs
     * returns this same list object.
     */
    public ArrayList<String> mUserIDs = new ArrayList<String>();

    // 通过HashMap建立 id 与 ContactInfo 之间的映射
    public HashMap<String, ContactInfo> mSelectedContacts = new HashMap<String, ContactInfo>();
    /**
     * Holds the full column values of each ticked row, and ContentValues equality decides which
     * entry an untick removes.
     */
    public ArrayList<ContentValues> mSelectedContactsDial = new ArrayList<ContentValues>();
    private Activity mContext;
    private ImageCache mImageCache;

    public SelectContactAdapter(Activity context, HashMap<String, ContactInfo> selectedContacts){
        super(context);
        mContext = context;
        // Only entries with a non-empty user_id are copied, since selections are keyed and looked
        // up by user id; the caller's map itself is not kept.
        Iterator iter = selectedContacts.entrySet().iterator();
        while (iter.hasNext()) {
            @SuppressWarnings("rawtypes")
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            ContactInfo info = (ContactInfo) entry.getValue();
            if(!TextUtils.isEmpty(info.user_id)){
                mSelectedContacts.put(key, info);
            }
        }
        // No cursor at first, so getItemCount reports only the header until one is swapped in.
        setupCursorAdapter(null, 0, R.layout.item_contact, false);
        // The image cache is looked up by service name from the application context, and
        // bindCursor uses it for every row that has an avatar.
        mImageCache = (ImageCache) context.getApplicationContext().getSystemService("ImageCacheService");
    }

    public ArrayList<String> getmUserIDs() {
        return mUserIDs;
    }

    public HashMap<String, ContactInfo> getmSelectedContacts() {
        return mSelectedContacts;
    }

    public ArrayList<ContentValues> getmSelectedContactsDial() {
        return mSelectedContactsDial;
    }

    @Override
    public void onClick(View v) {
        // Only the header button is given this listener; a tap just broadcasts
        // PHONECONTACT_ACTION.
        Intent intent = new Intent();
        intent.setAction(PHONECONTACT_ACTION);
        mContext.sendBroadcast(intent);
    }

    public void setSelectedContacts(HashMap<String, ContactInfo> selectedContacts) {
        // An empty argument clears the current map in place, but a non-empty one replaces it by
        // reference, so later ticks write straight into the caller's map.
        if (selectedContacts.size() == 0) {
            mSelectedContacts.clear();
        } else {
            mSelectedContacts = selectedContacts;
        }
    }

    @Override
    public SelectContactAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SelectContactAdapter.ViewHolder holder;
        if (viewType == HEADER) {
            holder = new SelectContactAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_invite_head, parent, false));
        } else {
            // Contact rows are built by the wrapped cursor adapter's newView, using whatever
            // cursor it holds at the time.
            holder =  new SelectContactAdapter.ViewHolder(mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(SelectContactAdapter.ViewHolder holder, int position) {
        // Position 0 is always the header, matching getItemViewType, and only its phone-contacts
        // button is wired.
        if (position == 0) {
            holder.mPhoneContacts.setOnClickListener(this);
        } else {
            // 第0项为头部，游标位置需减一
            mCursorAdapter.getCursor().moveToPosition(position - 1);
            // Binding happens after the cursor is moved, so the data comes from that row. For
            // example, adapter position 3 shows cursor row 2.
            setViewHolder(holder);
            mCursorAdapter.bindView(null, mContext, mCursorAdapter.getCursor());
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER;
        } else {
            return NORMAL;
        }
    }

    @Override
    public int getItemCount() {
        // Adds one item for the header: a cursor of 5 rows gives 6 items, and no adapter or no
        // cursor gives 1.
        return mCursorAdapter != null && mCursorAdapter.getCursor() != null
                ? mCursorAdapter.getCursor().getCount() + 1 : 1;
    }

    public class ViewHolder extends RecyclerViewCursorViewHolder {

        public ImageView mImageView;
        public TextView mTvName;
        public MaterialCheckBox mSelectContact;
        private TextView mTextNoPic;
        private MaterialButton mPhoneContacts;
        private TextView mTitleContacts;
        private String mAvatar;
        private ContactData mData;
        /**
         * 判断当前viewholder是否被选中
         **/
        public boolean mIsSelected ;

        private String contactName, mUserID, mPhoneNumber;

        /**
         * Kept as a field so each holder uses the same listener for every avatar request it makes.
         */
        private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {
            @Override
            public void onLoaded(Uri key, Bitmap data) {
                // 如果这个时候图片还没有加载成功，而用户又去查看别的联系人了，那么图片就不应该被显示了
                if (data != null && TextUtils.equals(mAvatar, key.toString())) {
                    mImageView.setImageBitmap(data);
                    mTextNoPic.setVisibility(View.GONE);
                }
            }
        };

        public ViewHolder(View view) {
            super(view);

            mImageView = (ImageView)view.findViewById(R.id.avatar);
            mTvName = (TextView)view.findViewById(R.id.tv_name_select_contact);
            mSelectContact = (MaterialCheckBox )view.findViewById(R.id.select_contact);

            mTextNoPic = (TextView)view.findViewById(R.id.text_no_pic);
            mPhoneContacts = (MaterialButton)view.findViewById(R.id.bg_phone_contacts);
            mTitleContacts = (TextView)view.findViewById(R.id.title_contacts);
        }

        @Override
        public void bindCursor(Cursor cursor) {
            mData = new ContactData(cursor);
            // Cursor row 0 is the first contact, so the title shows only on that row.
            if (cursor.getPosition() == 0) {
                mTitleContacts.setVisibility(View.VISIBLE);
            } else {
                mTitleContacts.setVisibility(View.GONE);
            }

            mUserID = mData.getString("user_id");
            mPhoneNumber = mData.getString("mobile");
            contactName = mData.getString("name");

            mTvName.setText(contactName);

            // Reset to the placeholder first so a recycled holder does not keep showing the
            // previous contact's image.
            mImageView.setImageResource(R.mipmap.ic_back_nopic);
            mAvatar= mData.getString("avatar");

            Bitmap bitmap = null;
            // A bitmap returned here is drawn at once; a later onLoaded call is applied only if
            // mAvatar still matches its key.
            if (!TextUtils.isEmpty(mAvatar)) {
                bitmap = mImageCache.getBitmap(
                        Uri.parse(mAvatar),
                        150,
                        150,
                        ImageView.ScaleType.CENTER_CROP,
                        mLoadListener);
            }
            mTextNoPic.setVisibility(View.GONE);
            if (bitmap != null) {
                mTextNoPic.setVisibility(View.GONE);
                mImageView.setImageBitmap(bitmap);
            } else {
                mImageView.setImageResource(R.mipmap.ic_back_nopic);
                mTextNoPic.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(contactName)) {
                    // An empty or null name falls back to the letter N.
                    mTextNoPic.setText("N");
                } else {
                    // 中文名取最后一个字，否则取首字母
                    String lastName = String.valueOf(contactName.charAt(contactName.length() - 1));
                    // The pattern tests one character against the CJK range u4e00 to u9fa5. For
                    // example, Alice ends in e, which fails, so A is shown.
                    boolean isChinese = Pattern.compile(".*[\\u4e00-\\u9fa5]").matcher(lastName)
                            .matches();
                    if (isChinese) {
                        mTextNoPic.setText(lastName);
                    } else {
                        mTextNoPic.setText(contactName.substring(0, 1));
                    }
                }
            }

            // A new listener is set on every bind, and it reads the holder's fields when the box
            // changes, so it acts on the contact bound last.
            mSelectContact.setOncheckListener(new MaterialCheckBox.OnCheckListener() {
                @Override
                public void onCheck(MaterialCheckBox view, boolean check) {
                    ContactInfo mSelectedParticipants = new ContactInfo();
                    mSelectedParticipants.name = contactName;
                    mSelectedParticipants.head_image = mAvatar;
                    mSelectedParticipants.phone = mPhoneNumber;
                    mSelectedParticipants.user_id = mUserID;

                    // Unticking removes the id from the map and adds it to mUserIDs; ticking does
                    // the reverse. The row's ContentValues are removed from or added to the dial
                    // list to match.
                    if (!check) {
                        mSelectedContacts.remove(mUserID);
                        getmUserIDs().add(mUserID);
                        mSelectedContactsDial.remove(mData.getAllValues());
                    } else {
                        getmUserIDs().remove(mUserID);
                        mSelectedContacts.put(mUserID, mSelectedParticipants);
                        mSelectedContactsDial.add(mData.getAllValues());
                    }
                    // Sent after every change, whether the box was ticked or unticked.
                    Intent intent = new Intent();
                    intent.setAction(PARTICIPANTS_CHANGED_ACTION);
                    mContext.sendBroadcast(intent);
                }
            });

            // The tick comes from mSelectedContacts rather than the view, so a recycled holder
            // shows the right state for its new row.
            mIsSelected = mSelectedContacts.containsKey(mUserID);
            mSelectContact.setChecked(mIsSelected);
        }
    }
}
