/*
 * Binds rows of a phone-contacts cursor into list items that show a name, a number, an avatar and
 * an action button whose label depends on the row's status. Tapping the button asks the owning
 * fragment either to add a registered user or to invite the number. onBindViewHolder moves the
 * wrapped cursor adapter's cursor to the row and hands it this holder, and the holder's bindCursor
 * reads the row's columns. Avatars come from an application-wide image cache, which may return a
 * bitmap at once or deliver one later through the holder's listener.
 */
package cn.sytarex.banhui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sytarex.SearchPhoneContactsFragment;
import cn.sytarex.banhui.R;
import cn.sytarex.service.PhontContact.PhoneContact;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.widget.MaterialButton;
import cn.sytarex.widget.RecyclerViewCursorAdapter;
import cn.sytarex.widget.RecyclerViewCursorViewHolder;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SearchPhoneContactsAdapter extends RecyclerViewCursorAdapter<SearchPhoneContactsAdapter.ViewHolder> {

    /**
     * Used both for string lookups and as the context the wrapped cursor adapter inflates item
     * views with.
     */
    private Activity mContext;
    private SearchPhoneContactsFragment mFragment;
    private ImageCache mImageCache;

    public class ViewHolder extends RecyclerViewCursorViewHolder implements View.OnClickListener {

        public TextView mName;
        public TextView mNumber;
        public ImageView mImageView;
        private TextView mTextNoPic;
        /**
         * Avatar URI string of the contact currently bound; the load listener compares against it
         * to tell whether a late bitmap still belongs to this row.
         */
        private String mAvatar;
        private PhoneContact data;
        private String contactName;
        private String mPhoneNumber;
        private String mUserId;
        /**
         * Drives the click path and is set from status_num, separately from the status string that
         * picks the button label.
         */
        private boolean mIsRegister = false;

        private MaterialButton mAddContacts; // 添加好友按钮
        private TextView mAdded; // 已添加

        private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {

            @Override
            public void onLoaded(Uri key, Bitmap data) {
                // A recycled holder may be rebound before an earlier load finishes, so a bitmap is
                // applied only when its key still equals the current mAvatar.
                if (data != null && TextUtils.equals(mAvatar, key.toString())) {
                    mImageView.setImageBitmap(data);
                    mTextNoPic.setVisibility(View.GONE);
                }
            }
        };

        public ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.tv_name);
            mNumber = (TextView) view.findViewById(R.id.tv_number);
            mImageView = (ImageView) view.findViewById(R.id.avatar_mycontact);
            mTextNoPic = (TextView) view.findViewById(R.id.text_no_pic);
            mAddContacts = (MaterialButton) view.findViewById(R.id.add);
            mAdded = (TextView) view.findViewById(R.id.added);
        }

        @Override
        public void bindCursor(Cursor cursor) {
            // Wraps the cursor's current row; every value below is read by column name from that
            // row.
            data = new PhoneContact(cursor);

            contactName = data.getString("display_name");
            mPhoneNumber = data.getString("number");

            mName.setText(contactName);
            mNumber.setText(mPhoneNumber);

            mUserId = data.getString("phone_uid");
            // Only a status_num of exactly 1 sends a click to addContact; any other value sends it
            // to the invite path.
            mIsRegister = (data.getInt("status_num") == 1);

            // Any status outside these four cases leaves the button and label views as the
            // previous binding of this recycled holder left them.
            switch (data.getString("status")) {
                case "registered":
                    mAddContacts.setVisibility(View.VISIBLE);
                    mAddContacts.setText(mContext.getString(R.string.action_add_contacts));
                    mAdded.setVisibility(View.GONE);
                    break;
                case "added":
                    mAddContacts.setVisibility(View.GONE);
                    mAdded.setText(mContext.getString(R.string.action_added_contacts));
                    mAdded.setVisibility(View.VISIBLE);
                    break;
                case "unregistered":
                    mAddContacts.setVisibility(View.VISIBLE);
                    mAddContacts.setText(mContext.getString(R.string.action_invite_contacts));
                    mAdded.setVisibility(View.GONE);
                    break;
                case "invited":
                    mAddContacts.setVisibility(View.GONE);
                    mAdded.setText(mContext.getString(R.string.action_inviteed_contacts));
                    mAdded.setVisibility(View.VISIBLE);
                    break;
                 default:
                    break;
            }
            // The holder itself is the listener, so a click reads mIsRegister, mUserId and
            // mPhoneNumber from the latest bind.
            mAddContacts.setOnClickListener(this);

            // Resets the image so a recycled row does not keep showing the previous contact's
            // avatar while a new one loads.
            mImageView.setImageResource(R.mipmap.ic_back_nopic);
            mAvatar = data.getString("head_image");
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(mAvatar)) {
                // A non-null result is a bitmap available now; null means none yet, and
                // mLoadListener may supply it later.
                bitmap = mImageCache.getBitmap(Uri.parse(mAvatar), 150, 150,
                        ImageView.ScaleType.CENTER_CROP, mLoadListener);
            }
            mTextNoPic.setVisibility(View.GONE);
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            } else {
                mImageView.setImageResource(R.mipmap.ic_back_nopic);
                mTextNoPic.setVisibility(View.VISIBLE);
                // Without a bitmap, the placeholder text shows one character: "N" for an empty
                // name, the last character if it falls in the pattern's ideograph range, otherwise
                // the first. For example, "王伟" shows "伟" and "Alice" shows "A".
                if (TextUtils.isEmpty(contactName)) {
                    mTextNoPic.setText("N");
                } else {
                    String nameChar = String.valueOf(contactName.charAt(contactName.length() - 1));
                    Pattern pattern = Pattern.compile(".*[\\u4e00-\\u9fa5]");
                    // The pattern is tried on a single character, so the leading .* matches
                    // nothing and the result depends only on whether that character is in the
                    // range.
                    boolean chinese = pattern.matcher(nameChar).matches();
                    if(chinese){
                        mTextNoPic.setText(nameChar);
                    } else {
                        mTextNoPic.setText(contactName.substring(0, 1));
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add :
                    if (mIsRegister) {  // 已注册加联系人
                        mFragment.addContact(mUserId);
                    } else {            // 未注册邀请
                        // inviteContact takes a list, so the single number is wrapped in one.
                        ArrayList<String> phones = new ArrayList<String>();
                        phones.add(mPhoneNumber);
                        mFragment.inviteContact(phones);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public SearchPhoneContactsAdapter(Activity context, SearchPhoneContactsFragment phoneContactsfragment) {
        super(context);
        mContext = context;
        // Starts with no cursor, so the list is empty until a cursor is supplied to the wrapped
        // adapter.
        setupCursorAdapter(null, 0, R.layout.item_phone_contacts, false);
        mFragment = phoneContactsfragment;
        // The cache is looked up by service name on the application context and cast, so it is
        // shared with other screens using the same lookup.
        mImageCache = (ImageCache) context.getApplicationContext().getSystemService("ImageCacheService");
    }

    @Override
    public SearchPhoneContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        return new ViewHolder(mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent));
    }

    @Override
    public void onBindViewHolder(SearchPhoneContactsAdapter.ViewHolder holder, int position) {
        // The cursor must sit on the row before binding, and the holder is registered first
        // because bindView is given no view of its own to fill.
        mCursorAdapter.getCursor().moveToPosition(position);
        setViewHolder(holder);
        mCursorAdapter.bindView(null, mContext, mCursorAdapter.getCursor());
    }

}
