/*
 * A cursor-backed RecyclerView adapter that lists contacts, each with an avatar, a name and a
 * checkbox, and records which ones are selected. Each selection change updates three lists
 * together: user IDs, names, and the contact's full value set. It then reports the new count to
 * the IGroupCountsChanged callback. Selection is looked up by user ID on every bind, so checked
 * rows stay correct when views are recycled. Avatars come from an ImageCache service that may
 * answer later through a listener.
 */
package cn.sytarex.banhui.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.widget.MaterialCheckBox;
import cn.sytarex.widget.RecyclerViewCursorAdapter;
import cn.sytarex.widget.RecyclerViewCursorViewHolder;

import java.util.ArrayList;

public class GroupMeetingAdapter extends RecyclerViewCursorAdapter<GroupMeetingAdapter.ViewHolder> {

    private static final String LOG_TAG = "SelectContactAdapter";
    private ArrayList<String> mSelectedContacts = new ArrayList<>();
    private ArrayList<String> mSelectedContactNames = new ArrayList<>();
    private ArrayList<ContentValues> mSelectedContactsDial = new ArrayList<>();
    private Activity mContext;
    private ImageCache mImageCache;
    private IGroupCountsChanged mGroupCountsChanged;

    public GroupMeetingAdapter(Activity context,IGroupCountsChanged groupCountsChanged) {
        super(context);
        mContext = context;
        // Starts with no cursor, using item_contact as the row layout.
        setupCursorAdapter(null, 0, R.layout.item_contact, false);
        mImageCache = (ImageCache) context.getApplicationContext().getSystemService("ImageCacheService");
        mGroupCountsChanged = groupCountsChanged;
    }

    /**
     * These getters return the adapter's own lists rather than copies, so callers see the live
     * selection, and any change they make alters it too.
     */
    public ArrayList<String> getmSelectedContacts() {
        return mSelectedContacts;
    }

    public ArrayList<String> getmSelectedContactNames() {
        return mSelectedContactNames;
    }

    public ArrayList<ContentValues> getmSelectedContactsDial() {
        return mSelectedContactsDial;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The shared cursor is moved first because the row is read from whatever position the
        // cursor is on. setViewHolder then comes before bindView.
        mCursorAdapter.getCursor().moveToPosition(position);
        setViewHolder(holder);
        mCursorAdapter.bindView(null, mContext, mCursorAdapter.getCursor());
    }


    public class ViewHolder extends RecyclerViewCursorViewHolder {

        public ImageView mImageView;
        public TextView mTvName;
        public boolean mIsSelected;
        private String mAvatar;
        private String mUserName;
        private String mUserID;
        private ContactData mData;
        public MaterialCheckBox mSelectContact;

        /**
         * An avatar can arrive after this holder has been rebound to another contact. The key
         * check drops a bitmap whose URI no longer matches the current mAvatar, so a late load
         * cannot show the wrong face.
         */
        private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {

            @Override
            public void onLoaded(Uri key, Bitmap data) {
                if (data != null && TextUtils.equals(mAvatar, key.toString())) {
                    mImageView.setImageBitmap(data);
                }
            }

        };

        public ViewHolder(View view) {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.avatar);
            mTvName = (TextView) view.findViewById(R.id.tv_name_select_contact);
            mSelectContact = (MaterialCheckBox) view.findViewById(R.id.select_contact);
        }

        @Override
        public void bindCursor(Cursor cursor) {
            mData = new ContactData(cursor);
            mAvatar = mData.getString("avatar");
            mUserID = mData.getString("user_id");
            mUserName = mData.getString("name");
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(mAvatar))
                bitmap = mImageCache.getBitmap(Uri.parse(mAvatar), 150, 150, ImageView.ScaleType.CENTER_CROP, mLoadListener);
            if (null != bitmap)
                mImageView.setImageBitmap(bitmap);
            else mImageView.setImageResource(R.mipmap.icon_user_logo);
            mTvName.setText(mUserName);
            // The check listener is replaced on every bind, so it always acts on this row's
            // current ID, name and values. On uncheck, List.remove(Object) drops the first equal
            // entry from each list. The count passed on is the size of the values list: selecting
            // two contacts and then unchecking one reports 1 with checked false.
            mSelectContact.setOncheckListener(new MaterialCheckBox.OnCheckListener() {
                @Override
                public void onCheck(MaterialCheckBox view, boolean check) {
                    if (check == false) {
                        mSelectedContacts.remove(mUserID);
                        mSelectedContactNames.remove(mUserName);
                        mSelectedContactsDial.remove(mData.getAllValues());
                    } else {
                        mSelectedContacts.add(mUserID);
                        mSelectedContactsDial.add(mData.getAllValues());
                        mSelectedContactNames.add(mUserName);
                    }
                    mGroupCountsChanged.OnCountsChanged(mSelectedContactsDial.size(),check);
                }
            });
            // Selection is decided by membership in the ID list, not by the recycled checkbox's
            // previous state.
            mIsSelected = mSelectedContacts.contains(mUserID);
            mSelectContact.setChecked(mIsSelected);

        }
    }

    /**
     * Called after each check change with the current number of selected contacts and whether that
     * change was a check or an uncheck.
     */
    public interface IGroupCountsChanged{
        public void OnCountsChanged(int counts ,boolean checked);
    }

}
