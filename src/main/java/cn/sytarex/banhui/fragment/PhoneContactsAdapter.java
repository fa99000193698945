/*
 * Binds phone-contact rows from a cursor into RecyclerView items with a checkbox, an avatar and a
 * one-letter placeholder, and tracks which contacts are checked. Binding goes through the
 * inherited cursor adapter, which the constructor sets up with R.layout.item_contact. Each
 * ViewHolder reads its row, restores the check state from mParticipants and installs a listener
 * that updates the collections shared by all rows. Those collections are exposed through getters.
 * A separate service path, from callAfterReady to afterServiceReady, adds a contact through the
 * contact service and reports the result in a toast.
 */
package cn.sytarex.banhui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sytarex.PhoneContactsFragment;
import cn.sytarex.banhui.R;
import cn.sytarex.sdk.model.ContactInfo;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.AbsCallback;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.PhontContact.PhoneContact;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.support.NetworkHelpers;
import cn.sytarex.widget.MaterialCheckBox;
import cn.sytarex.widget.RecyclerViewCursorAdapter;
import cn.sytarex.widget.RecyclerViewCursorViewHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Adapter of {@link cn.sytarex.PhoneContactsFragment}.
 */

public class PhoneContactsAdapter extends RecyclerViewCursorAdapter<PhoneContactsAdapter.ViewHolder> {

    private final static String CONTACT_ADAPTER_TYPE = "contacts";
    private static final String PHONE_CONTACTS = "PHONE_CONTACTS";

    private static final int ACTION_CONTACTS_ADD = 1000;
    private static final int ACTION_CONTACTS_IGNORE = 1001;
    private static final int ACTION_CONTACTS_IGNORE_ALL = 1002;
    private final static int MSG_START_CALL = 2000;
    private CursorAdapter mAdapter;
    private ImageCache mImageCache;
    private User mUser;
    private Activity mContext;
    private PhoneContactsFragment mFragment;
    private boolean mIsInvitePhoneContacts;
    /**
     * Holds the checked contacts, keyed by user id, or by phone number when the contact has no
     * user id. setParticipants replaces the whole map, so a caller can restore an earlier
     * selection.
     */
    private HashMap<String, ContactInfo> mParticipants = new HashMap<>();
    /**
     * Holds keys of contacts unchecked in this adapter: a key is added on uncheck and removed on
     * check. ArrayList.remove drops only one matching entry.
     */
    public ArrayList<String> mUserIDs = new ArrayList<>();
    /**
     * Holds the phone numbers of checked contacts in the order they were checked; a number is
     * added again if another row with the same number is checked.
     */
    public ArrayList<String> mPhoneNumbers = new ArrayList<>();

    public HashMap<String, ContactInfo> getParticipants() {
        return mParticipants;
    }

    public ArrayList<String> getmUserIDs() {
        return mUserIDs;
    }

    public ArrayList<String> getmPhoneNumbers(){
        return mPhoneNumbers;
    }

    public void setParticipants(HashMap<String, ContactInfo> participants) {
        mParticipants = participants;
    }

    public PhoneContactsAdapter(Activity context, boolean invitePhoneContacts) {
        super(context);
        mContext = context;
        mIsInvitePhoneContacts = invitePhoneContacts;
        // Starts with no cursor; the last three arguments configure the inherited cursor adapter.
        setupCursorAdapter(null, 0, R.layout.item_contact, false);
        // Looks up the image cache as a system service on the application context, under the name
        // "ImageCacheService".
        mImageCache = (ImageCache) context.getApplicationContext().getSystemService("ImageCacheService");
    }

    public PhoneContactsAdapter(Activity context, boolean invitePhoneContacts, PhoneContactsFragment phonecontactsfragment) {
        this(context, invitePhoneContacts);
        mFragment = phonecontactsfragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cursor is moved first because bindView reads the current row.
        mCursorAdapter.getCursor().moveToPosition(position);
        // bindView receives null as its view, so the holder to fill must be handed over by
        // setViewHolder beforehand.
        setViewHolder(holder);
        mCursorAdapter.bindView(null, mContext, mCursorAdapter.getCursor());
    }

    protected void callAfterReady(final int callId, final Object... args) {
        ServiceCaller.call(new AbsCallback() {
            @Override
            public void onServiceReady() {
                afterServiceReady(callId, mCaller, args);
            }
        });
    }

    protected boolean callAfterReady(boolean needCheckNetwork, final int callId, final Object... args) {
        // When a network check is requested and there is no network, a toast shows, nothing is
        // queued and false is returned. Otherwise the call is queued, and true means only that it
        // was queued, not that it succeeded.
        if (needCheckNetwork && !NetworkHelpers.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, R.string.toast_network_is_not_available, Toast.LENGTH_SHORT).show();
            return false;
        }
        ServiceCaller.call(new AbsCallback() {
            @Override
            public void onServiceReady() {
                afterServiceReady(callId, mCaller, args);
            }
        });
        return true;
    }

    /**
     * Runs once the service is ready. Only ACTION_CONTACTS_ADD is handled, with args[0] as the
     * String passed to addContact; other ids do nothing.
     */
    public void afterServiceReady(final int callId, ServiceCaller caller, final Object... args) {
        switch (callId) {
            case ACTION_CONTACTS_ADD:
                caller.getContactService().addContact((String) args[0], new ICallback() {
                    @Override
                    public void done(Result result) {
                        // A non-null error shows the result's message; otherwise a fixed success
                        // text is shown.
                        if (result.getError() != null) {
                            Toast.makeText(mContext, result.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, R.string.result_add_success, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
        }
    }


    public void setUser(User user) {
        mUser = user;
    }


    public class ViewHolder extends RecyclerViewCursorViewHolder implements View.OnClickListener {
        public MaterialCheckBox mSelectContact;
        public ViewGroup mGroup;
        public TextView mName;
        public CircleImageView mImageView;
        private String mAvatar;
        private ContactData data;
        private TextView mTextNoPic;
        private String contactName;
        private String mUserID;
        private String mPhoneNumber;
        public boolean mIsSelected;

        public ViewHolder(final View view) {
            super(view);
            mGroup = (ViewGroup) view;
            mTextNoPic = (TextView) view.findViewById(R.id.text_no_pic);
            mName = (TextView) view.findViewById(R.id.tv_name_select_contact);
            mImageView = (CircleImageView) view.findViewById(R.id.avatar);
            mSelectContact = (MaterialCheckBox) view.findViewById(R.id.select_contact);
        }

        @Override
        public void bindCursor(Cursor cursor) {
            // Holders are reused, so these fields are reassigned on every bind. Both listeners
            // read the fields and therefore act on the row bound last.
            PhoneContact data = new PhoneContact(cursor);
            mUserID = data.getString("phone_uid");
            contactName = data.getString("display_name");
            mName.setText(contactName);
            mImageView.setImageResource(R.mipmap.ic_back_nopic);
            mAvatar = data.getString("head_image");
            mPhoneNumber = data.getString("number");
            // A new listener is installed on each bind. Unchecking removes the key (user id, or
            // phone number when the id is empty) from mParticipants and adds it to mUserIDs;
            // checking does the reverse and also records the phone number. For a contact without a
            // user id, the number is the key in both collections.
            mSelectContact.setOncheckListener(new MaterialCheckBox.OnCheckListener() {
                @Override
                public void onCheck(MaterialCheckBox view, boolean check) {
                    ContactInfo mSelectedParticipants = new ContactInfo();
                    mSelectedParticipants.name = contactName;
                    mSelectedParticipants.head_image = mAvatar;
                    mSelectedParticipants.phone = mPhoneNumber;
                    mSelectedParticipants.user_id = mUserID;
                    if (!check) {
                        if(TextUtils.isEmpty(mUserID)){
                            mParticipants.remove(mPhoneNumber);
                            mUserIDs.add(mPhoneNumber);
                        }else{
                            mParticipants.remove(mUserID);
                            mUserIDs.add(mUserID);
                        }
                        mPhoneNumbers.remove(mPhoneNumber);
                    }else{
                        if(TextUtils.isEmpty(mUserID)){
                            mParticipants.put(mPhoneNumber, mSelectedParticipants);
                            mUserIDs.remove(mPhoneNumber);
                        }else{
                            mParticipants.put(mUserID, mSelectedParticipants);
                            mUserIDs.remove(mUserID);
                        }
                        mPhoneNumbers.add(mPhoneNumber);
                    }
                }
            });
            // The row shows as checked if either its phone number or its user id is a key in
            // mParticipants.
            if (!mParticipants.containsKey(mPhoneNumber) && !mParticipants.containsKey(mUserID)) {
                mIsSelected = false;
            }else{
                mIsSelected = true;
            }
            mSelectContact.setChecked(mIsSelected);
            Bitmap bitmap = null;
            // A cached bitmap is shown at once. If the cache returns null, this bind falls back to
            // the placeholder, and mLoadListener is passed along for a later result.
            if (!TextUtils.isEmpty(mAvatar)) {
                bitmap = mImageCache.getBitmap(Uri.parse(mAvatar), 150, 150,
                        ImageView.ScaleType.CENTER_CROP, mLoadListener);
            }
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);

                mTextNoPic.setVisibility(View.GONE);
            } else {
                mImageView.setImageResource(R.mipmap.ic_back_nopic);

                mTextNoPic.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(contactName)) {
                    mTextNoPic.setText("N");
                } else {
                    String lastName = String.valueOf(contactName.charAt(contactName.length() - 1));
                    boolean isChinese = Pattern.compile(".*[\\u4e00-\\u9fa5]").matcher(lastName).matches();
                    if(isChinese){
                        mTextNoPic.setText(lastName);
                    } else{
                        mTextNoPic.setText(contactName.substring(0, 1));
                    }
                }
            }
        }

        /**
         * A load can finish after the holder has been rebound to another contact. Comparing the
         * key with the current mAvatar drops such a late bitmap.
         */
        private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {
            @Override
            public void onLoaded(Uri key, Bitmap data) {
                if (data != null && TextUtils.equals(mAvatar, key.toString())) {
                    mImageView.setImageBitmap(data);
                    mTextNoPic.setVisibility(View.GONE);
                }
            }

        };

        @Override
        public String toString() {
            return super.toString() + " '" + mName.getText();
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_name_select_contact:

                    break;
                default:
                    break;
            }
        }
    }
}
