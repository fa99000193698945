/*
 * Lists phone contacts from a cursor, with a fixed search row at position 0 and one row per cursor
 * record after it. For each record, `ViewHolder.bindCursor` sets the name and number, and an Add,
 * Invite or done label from the record's status. It also sets an avatar or a one-letter initial,
 * and a section title on the first registered and first unregistered row. Those first rows are
 * remembered in adapter fields that all holders share, and the fragment resets them through
 * `clearTitle` before each new cursor. Button taps go back to `AddressListFragment.addContact` or
 * `inviteContact`, and a tap on the search row opens the search screen.
 */
package cn.sytarex;

import android.app.Activity;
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
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.PhontContact.PhoneContact;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.widget.MaterialButton;
import cn.sytarex.widget.RecyclerViewCursorAdapter;
import cn.sytarex.widget.RecyclerViewCursorViewHolder;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class AddressListAdapter extends RecyclerViewCursorAdapter<AddressListAdapter.ViewHolder> implements View.OnClickListener, IUmengEventDefines {


    private boolean mHasFirstRegister = false;
    private boolean mHasFirstUnregister = false;
    /**
     * Number of the first registered row bound since the last `clearTitle`; all holders read and
     * write it, and the row holding this number shows the "add" section title.
     */
    private String mFirstRegister = null;
    /**
     * Same as `mFirstRegister` for unregistered rows, whose first row shows the "invite" section
     * title.
     */
    private String mFirstUnregister = null;
    private int mFirstRegisterPos = -1;
    private int mFirstUnregisterPos = -1;
    private Activity mContext;
    private User mUser;
    private AddressListFragment mFragment;
    private ImageCache mImageCache;
    /**
     * `getItemViewType` gives `HEADER` to position 0 only and `NORMAL` to every cursor row.
     */
    private static final int HEADER = 1;
    private static final int NORMAL = 2;
    private View mVisibleAddTitle;
    private View mVisibleInviteTitle;

    public class ViewHolder extends RecyclerViewCursorViewHolder implements View.OnClickListener{
        public TextView mName;
        public TextView mNumber;
        public ImageView mImageView;
        private MaterialButton mAddContacts;
        private TextView mAdded;
        private View mAddContactsTitle;
        private View mInviteContactsTitle;
        private String mAvatar;
        private TextView mTextNoPic;

        private String contactName;
        private boolean mIsRegister = false;
        private PhoneContact data;
        private String mPhoneNumber;
        private String mUserId;

        public View mItem;
        public View mSearch;

        /**
         * Async avatar callback, tied to this holder so a late load can still reach the row's
         * views.
         */
        private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {

            @Override
            public void onLoaded(Uri key, Bitmap data) {
                // A recycled holder may have been rebound to another contact while the load ran,
                // so the bitmap is applied only if its key still equals the holder's current
                // avatar string.
                if (data != null && TextUtils.equals(mAvatar, key.toString())) {
                    mImageView.setImageBitmap(data);
                    mTextNoPic.setVisibility(View.GONE);
                }
            }
        };


        /**
         * Both the search-row layout and the contact layout use this holder, so lookups for ids a
         * layout lacks stay null. Only `mSearch` is used for the header row.
         */
        public ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.tv_name);
            mNumber = (TextView) view.findViewById(R.id.tv_number);
            mImageView = (ImageView) view.findViewById(R.id.avatar_mycontact);
            mTextNoPic = (TextView) view.findViewById(R.id.text_no_pic);
            mAddContacts = (MaterialButton) view.findViewById(R.id.add);
            mAdded = (TextView) view.findViewById(R.id.added);
            mAddContactsTitle = view.findViewById(R.id.used_heard);
            mInviteContactsTitle = view.findViewById(R.id.invite_heard);
            mItem = view.findViewById(R.id.item_contact);
            mSearch = view.findViewById(R.id.search_phone);
        }

        @Override
        public void bindCursor(Cursor cursor) {
            // Wraps the row the cursor was moved to before this call, and every column is read by
            // name from it.
            data = new PhoneContact(cursor);
            contactName = data.getString("display_name");
            mPhoneNumber = data.getString("number");
            mUserId = data.getString("phone_uid");
            mName.setText(contactName);
            mNumber.setText(mPhoneNumber);

            // `status_num` 1 marks a registered user. It picks the title group here and, in
            // `onClick`, whether the button adds or invites.
            mIsRegister = data.getInt("status_num") == 1;
            if(mIsRegister) {
                // The first registered row bound claims the title, so titles depend on the sort
                // order keeping each group contiguous.
                if(mFirstRegister==null) {
                    mFirstRegister = data.getString("number");
                    mAddContactsTitle.setVisibility(View.VISIBLE);
                    mInviteContactsTitle.setVisibility(View.GONE);
                    mVisibleAddTitle = mAddContactsTitle;
                } else {
                    // Rebinding the same row, as when scrolling back, shows its title again; any
                    // other row with the same number would show it too.
                    if(TextUtils.equals(mFirstRegister,data.getString("number"))) {
                        mAddContactsTitle.setVisibility(View.VISIBLE);
                        mInviteContactsTitle.setVisibility(View.GONE);
                    } else {
                        mAddContactsTitle.setVisibility(View.GONE);
                        mInviteContactsTitle.setVisibility(View.GONE);
                    }
                }
            } else {
                if(mFirstUnregister == null) {
                    mFirstUnregister = data.getString("number");
                    mAddContactsTitle.setVisibility(View.GONE);
                    mInviteContactsTitle.setVisibility(View.VISIBLE);
                    mVisibleInviteTitle = mInviteContactsTitle;
                } else {
                    if(TextUtils.equals(mFirstUnregister,data.getString("number"))) {
                        mAddContactsTitle.setVisibility(View.GONE);
                        mInviteContactsTitle.setVisibility(View.VISIBLE);
                    } else {
                        mAddContactsTitle.setVisibility(View.GONE);
                        mInviteContactsTitle.setVisibility(View.GONE);
                    }
                }
            }

            // The status string picks the button or done label; a value outside these four leaves
            // both views as the recycled holder's previous bind set them.
            String status = data.getString("status");
            Boolean isInvited = data.getBoolean("is_invited");
            switch (status) {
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
                    // For an "invited" status, `is_invited` decides whether the row shows the done
                    // label or still offers Invite.
                    if(isInvited) {
                        mAddContacts.setVisibility(View.GONE);
                        mAdded.setText(mContext.getString(R.string.action_inviteed_contacts));
                        mAdded.setVisibility(View.VISIBLE);
                    } else {
                        mAddContacts.setVisibility(View.VISIBLE);
                        mAddContacts.setText(mContext.getString(R.string.action_invite_contacts));
                        mAdded.setVisibility(View.GONE);
                    }
                    break;
            }

            mAddContacts.setOnClickListener(this);

            // The signed-in user's own number gets a fixed label in place of any button,
            // overriding the status choice above; `mUser` comes from the fragment's profile call
            // and may still be null.
            if(mUser != null && TextUtils.equals(mUser.getPhone(),mPhoneNumber)) {
                mAddContacts.setVisibility(View.GONE);
                mAdded.setVisibility(View.VISIBLE);
                mAdded.setText("本人");
            }

            // Resets the placeholder first so a recycled row never keeps the previous contact's
            // avatar.
            mImageView.setImageResource(R.mipmap.ic_back_nopic);
            Bitmap bitmap = null;
            mAvatar = data.getString("head_image");
            if (!TextUtils.isEmpty(mAvatar)) {
                // Asks for a 150×150 center-cropped bitmap. A non-null return is shown at once;
                // otherwise the row shows the initial until `mLoadListener` swaps in the loaded
                // image.
                bitmap = mImageCache.getBitmap(Uri.parse(mAvatar), 150, 150, ImageView.ScaleType.CENTER_CROP, mLoadListener);
            }
            mTextNoPic.setVisibility(View.GONE);
            if(bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            } else {
                mImageView.setImageResource(R.mipmap.ic_back_nopic);
                mTextNoPic.setVisibility(View.VISIBLE);
                // Picks the initial shown in place of a photo. An empty name gives "N", "张三" ends
                // in a CJK character and gives "三", and "Alice" does not, so it gives "A".
                if(TextUtils.isEmpty(contactName)) {
                    mTextNoPic.setText("N");
                } else {
                    String lastName = String.valueOf(contactName.charAt(contactName.length()-1));
                    // Tests whether the single last character falls in the CJK ideograph range
                    // U+4E00 to U+9FA5.
                    boolean isChinese = Pattern.compile(".*[\\u4e00-\\u9fa5]").matcher(lastName).matches();
                    if(isChinese) {
                        mTextNoPic.setText(lastName);
                    } else {
                        mTextNoPic.setText(contactName.substring(0,1));
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add:
                    // A registered contact is added by user id; any other contact is invited by
                    // phone number.
                    if(mIsRegister) {
                        mFragment.addContact(mUserId);
                        Map<String, String> map_value = new HashMap<String, String>();
                        map_value.put("TYPE", "phone_contact");
                        MobclickAgent.onEvent(mContext, "add_contact", map_value);
                    } else {
                        // Invites take a list, so this single number is wrapped in one.
                        ArrayList<String> phones = new ArrayList<>();
                        phones.add(mPhoneNumber);
                        mFragment.inviteContact(phones);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Adapter-level click from the search row (bound in `onBindViewHolder`), opening the
        // phone-contact search screen and logging an analytics event.
        ContainerActivity.startFragment(mContext, SearchPhoneContactsFragment.class, null);
        Map<String, String> map_value = new HashMap<String, String>();
        map_value.put("TYPE", "phone_contact");
        MobclickAgent.onEvent(mContext, "search_contact", map_value);
    }

    public AddressListAdapter(Activity context, AddressListFragment fragment) {
        super(context);
        mContext = context;
        // Starts with no cursor, so only the header row shows until the fragment swaps one in.
        setupCursorAdapter(null, 0, R.layout.item_phone_contacts, false);
        mFragment = fragment;
        mImageCache = (ImageCache) context.getApplicationContext().getSystemService("ImageCacheService");
    }

    public void setUser(User user) {
        mUser = user;
    }

    /**
     * Must run before `swapCursor`, so the new data's first registered and unregistered rows take
     * the titles again.
     */
    public void clearTitle() {
        mFirstRegister = null;
        mFirstUnregister = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;
        if (viewType == HEADER) {
            vh = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_phone, parent, false));
        } else {
            vh = new ViewHolder(mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent));
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final AddressListAdapter.ViewHolder holder, int position) {
        // Header position 0 has no cursor row, so positions shift by one. With 5 records, position
        // 3 binds cursor row 2.
        if(position==0) {
            holder.mSearch.setOnClickListener(this);
        } else {
            mCursorAdapter.getCursor().moveToPosition(position - 1);
            // The holder is set first because the following bind passes a null view and relies on
            // the holder given here.
            setViewHolder(holder);
            mCursorAdapter.bindView(null,mContext,mCursorAdapter.getCursor());
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, so with no cursor the list holds just the search row, and
        // 5 records give 6 items.
        return (mCursorAdapter == null || mCursorAdapter.getCursor() == null) ? 1 : (mCursorAdapter.getCursor().getCount()) + 1 ;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? HEADER: NORMAL;
    }

}
