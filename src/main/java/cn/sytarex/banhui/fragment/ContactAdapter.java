/*
 * Backs a RecyclerView list of contacts read from a Cursor, in one of two modes chosen by the type
 * string: the user's own contact list, or a list of suggested contacts to add or ignore. Adapter
 * position 0 is a header row of shortcut buttons in both modes, and each later position p binds
 * cursor row p - 1 through ViewHolder.bindCursor. Row buttons go through callAfterReady, which
 * waits for the service connection and then lands in afterServiceReady, whose callbacks close the
 * shared progress dialog and toast the outcome. Click handlers read state that setUser and, for
 * the contact list, the four-argument constructor must supply beforehand.
 */
package cn.sytarex.banhui.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sytarex.AddressListFragment;
import cn.sytarex.BottomPopupWindow;
import cn.sytarex.ContactDetailFragment;
import cn.sytarex.ContactsFragment;
import cn.sytarex.ContainerActivity;
import cn.sytarex.DoSearchContactsFragment;
import cn.sytarex.IBottomPopupWindow;
import cn.sytarex.SearchContactFragment;
import cn.sytarex.ShareActivity2;
import cn.sytarex.banhui.R;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.AbsCallback;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.support.NetworkHelpers;
import cn.sytarex.widget.MaterialButton;
import cn.sytarex.widget.MaterialDialog;
import cn.sytarex.widget.RecyclerViewCursorAdapter;
import cn.sytarex.widget.RecyclerViewCursorViewHolder;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ContactAdapter extends RecyclerViewCursorAdapter<ContactAdapter.ViewHolder> implements View.OnClickListener ,IUmengEventDefines {

    /**
     * Type string that selects contact-list mode in the constructor; any other value, null
     * included, selects the suggestion mode.
     */
    private static final String CONTACT_ADAPTER_TYPE = "contacts";

    public static final String IS_GROUP_CONFERENCE="is_group_conference";

    /**
     * View types returned by getItemViewType: HEADER for position 0 in contact-list mode,
     * REFERRER_HEADER for position 0 in suggestion mode, NORMAL for every cursor-backed row.
     */
    private static final int HEADER = 1;

    private static final int NORMAL = 2;

    private static final int REFERRER_HEADER = 3;

    /**
     * Created lazily on the first showProgressDialog call and reused afterwards, so at most one
     * progress dialog exists per adapter.
     */
    private MaterialDialog mProgressDialog;

    private Activity mContext;

    /**
     * Builds the dialog only once, then only swaps its text, so calling this repeatedly shows the
     * same dialog with a new message. The dialog cannot be dismissed by the user, so it stays
     * until a service callback in afterServiceReady calls dismissProgressDialog.
     */
    protected void showProgressDialog(String text) {
        if (mProgressDialog == null) {
            mProgressDialog = new MaterialDialog(mContext);
            View view = mContext.getLayoutInflater().inflate(R.layout.dialog_progress, null);
            mProgressDialog.setContentView(view);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
        }
        TextView textView = ((TextView) mProgressDialog.getContentView().findViewById(
                R.id.text_progress_des));
        textView.setText(text);
        mProgressDialog.show();
    }

    /**
     * Does nothing if no dialog was ever shown, which is why the service callbacks can call it
     * unconditionally.
     */
    protected void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Inserted into the invite text shared from the contact-list header.
     */
    private static final String SHARE_MESSAGE_URL = "www.app-download.example/support/download";

    /**
     * Obtained from the application context under a custom service name in the constructor; used
     * for both the row avatars and the popup avatar.
     */
    private ImageCache mImageCache;

    private SearchContactFragment mSearchFragment;

    /**
     * Set only through setUser; the invite button reads its name, and the call and detail actions
     * pass it on, so setUser must be called before those are clicked.
     */
    private User mUser;

    private String mType;

    /**
     * True only when the type string equals CONTACT_ADAPTER_TYPE; it fixes the row layout, the
     * header layout and which click handlers bindCursor attaches.
     */
    private boolean IS_Contacts;

    private ContactsFragment mFragment;

    /**
     * The items list is not read here; rows come only from the cursor later given to swapCursor.
     * The inner cursor adapter starts with no cursor and inflates item_my_contact in contact-list
     * mode or item_search_contact otherwise.
     */
    public ContactAdapter(Activity context,
            List<User> items,String type) {
        super(context);
        mContext = context;
        mType=type;
        IS_Contacts=(TextUtils.equals(type, CONTACT_ADAPTER_TYPE) ? true : false);
        if (IS_Contacts) {
            setupCursorAdapter(null, 0, R.layout.item_my_contact, false);
        } else {
            setupCursorAdapter(null, 0, R.layout.item_search_contact, false);
        }
        mImageCache = (ImageCache) context.getApplicationContext().getSystemService(
                "ImageCacheService");
    }

    /**
     * Needed for contact-list mode, since the phone-contacts and group-meeting header buttons and
     * the delete confirmation all call into mFragment; with the three-argument constructor it
     * stays null.
     */
    public ContactAdapter(Activity context, List<User> items,String type, ContactsFragment contactsFragment) {
        this(context, items,type);
        mFragment = contactsFragment;
    }

    /**
     * Call ids passed through callAfterReady to pick the branch in afterServiceReady; both ignore
     * ids end in deleteContact and differ only in how many ids they send.
     */
    private static final int ACTION_CONTACTS_ADD = 1000;

    private static final int ACTION_CONTACTS_IGNORE = 1001;

    private static final int ACTION_CONTACTS_IGNORE_ALL = 1002;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        if (IS_Contacts&&viewType==HEADER) {
            holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_contact_head, parent, false));
        } else if(viewType==REFERRER_HEADER){
            holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_heard_search_contacts,parent,false));
        }
        else {
            holder = new ViewHolder(mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (IS_Contacts) {
            if (position == 0) {
                holder.mInviteContacts.setOnClickListener(this);
                holder.mPhoneContacts.setOnClickListener(this);
                holder.mGroupMeeting.setOnClickListener(this);
            } else {
                mCursorAdapter.getCursor().moveToPosition(position - 1);
                // bindView receives a null view, so the row is bound through the holder handed
                // over just before; moving the cursor first and then registering the holder must
                // stay in this order.
                setViewHolder(holder);
                mCursorAdapter.bindView(null, mContext, mCursorAdapter.getCursor());
            }
        } else {
            if (position == 0) {
                holder.mPhoneContacts.setOnClickListener(this);
                holder.mSearch.setOnClickListener(this);
            } else {
                mCursorAdapter.getCursor().moveToPosition(position - 1);
                setViewHolder(holder);
                mCursorAdapter.bindView(null, mContext, mCursorAdapter.getCursor());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bg_invite_contacts:
                ShareActivity2.shareMessage(mContext, mContext.getString(R.string.share_message_navigation,
                        mUser.getName(), SHARE_MESSAGE_URL));
                Map<String,String> value=new HashMap<String,String>();
                value.put("TYPE","app_contact");
                MobclickAgent.onEvent(mContext,"recommend_friend_entry",value);
                break;
            // The same button id appears in both headers; the mode decides whether the fragment is
            // started from the host fragment's activity or from mContext, and which TYPE tag is
            // logged.
            case R.id.bg_phone_contacts:
                if (IS_Contacts) {
                    ContainerActivity.startFragment(mFragment.getHostActivity(),AddressListFragment.class,null);
                    Map<String,String> map_value=new HashMap<String,String>();
                    map_value.put("TYPE","app_contact");
                    MobclickAgent.onEvent(mContext,"phone_contact",map_value);

                } else {
                    ContainerActivity.startFragment(mContext,AddressListFragment.class,null);
                    Map<String,String> map_value=new HashMap<String,String>();
                    map_value.put("TYPE","search_app_contact");
                    MobclickAgent.onEvent(mContext,"phone_contact",map_value);
                }
                break;
            case R.id.bg_group_meeting:
                ContainerActivity.startFragment(mFragment.getHostActivity(),GroupMeetingFragment.class,null);
                MobclickAgent.onEvent(mContext,"group_meeting");
                break;
            case R.id.search_phone:
                ContainerActivity.startFragment(mContext,DoSearchContactsFragment.class,null);
                Map<String,String> map_value=new HashMap<String,String>();
                map_value.put("TYPE","search_app_contact");
                MobclickAgent.onEvent(mContext,"search_contact",map_value);
                break;
        }
    }

    private static final int MSG_START_CALL = 2000;

    /**
     * Defers the work until ServiceCaller reports the service is ready, then forwards the id, the
     * callback's caller and the arguments to afterServiceReady; no network check is made.
     */
    protected void callAfterReady(final int callId, final Object... args) {
        ServiceCaller.call(new AbsCallback() {
            @Override
            public void onServiceReady() {
                afterServiceReady(callId, mCaller, args);
            }
        });
    }

    /**
     * Returns false and toasts without calling the service when a network check is asked for and
     * no network is available. The row click handlers show the progress dialog only when this
     * returns true, since only then will a callback arrive to dismiss it.
     */
    protected boolean callAfterReady(boolean needCheckNetwork, final int callId, final Object... args) {
        boolean called = true;
        if (needCheckNetwork && !NetworkHelpers.isNetworkAvailable(mContext)) {
            called = false;
            Toast.makeText(mContext, R.string.toast_network_is_not_available, Toast.LENGTH_SHORT).show();
        } else {
            ServiceCaller.call(new AbsCallback() {
                @Override
                public void onServiceReady() {
                    afterServiceReady(callId, mCaller, args);
                }
            });
        }
        return called;
    }

    /**
     * Expects args[0] to be a user id String for ACTION_CONTACTS_ADD and an ArrayList of contact
     * id Strings for both ignore ids; a wrong type there fails with a ClassCastException. Every
     * callback first dismisses the progress dialog, then toasts the result's message on error or a
     * fixed success string otherwise.
     */
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        switch (callId) {

            case ACTION_CONTACTS_ADD: {
                ICallback callback = new ICallback() {
                    @Override
                    public void done(Result result) {
                        dismissProgressDialog();
                        if (result.getError() != null) {
                            Toast.makeText(mContext, result.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, R.string.result_add_success, Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                caller.getContactService().addContact((String) args[0], callback);

            }
                break;
            case ACTION_CONTACTS_IGNORE: {
                final ICallback callback = new ICallback() {
                    @Override
                    public void done(Result result) {
                        dismissProgressDialog();
                        if (result.getError() != null) {
                            Toast.makeText(mContext, result.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, R.string.result_ignore_success, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                };
                caller.getContactService().deleteContact((ArrayList<String>) args[0], callback);

            }
                break;
            case ACTION_CONTACTS_IGNORE_ALL:
                final ICallback callback = new ICallback() {

                    @Override
                    public void done(Result result) {
                        dismissProgressDialog();
                        if (result.getError() != null) {
                            Toast.makeText(mContext, result.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, R.string.result_ignore_success, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                };
                // Ignore-all sends the whole id list built in the ViewHolder click handler, for
                // example three ids for a three-row cursor, in one deleteContact call.
                caller.getContactService().deleteContact((ArrayList<String>) args[0], callback);
                break;
        }
    }

    /**
     * Contact ids of every cursor row except the first, rebuilt on each swapCursor; it is never
     * null after the first swap, and an empty or null cursor leaves it empty.
     */
    private ArrayList<String> mAllContactIDs;

    @Override
    public void swapCursor(Cursor cursor) {
        super.swapCursor(cursor);
        mAllContactIDs = new ArrayList<String>();
        // The first row is skipped here; its id is added when "ignore all" is clicked on it
        if (cursor != null && cursor.moveToPosition(0)) {
            while (cursor.moveToNext()) {
                ContactData contactData = new ContactData(cursor);
                mAllContactIDs.add(contactData.getString("contact_id"));
            }
        }
    }

    /**
     * Holds the views for every row type; findViewById returns null for ids missing from the
     * inflated layout, so header holders have only their header buttons set and cursor rows only
     * their row views.
     */
    public class ViewHolder extends RecyclerViewCursorViewHolder implements View.OnClickListener {

        public TextView mName;

        public ImageView mImageView;

        public TextView mSex;

        public ViewGroup mGroup;

        public View mView;

        public View mSearch;


        public RelativeLayout mSearch_heard;

        private MaterialButton mAddContacts;

        private MaterialButton mIgnoreContacts;

        private TextView mIgnoreAll;

        private MaterialButton mInviteContacts;

        private MaterialButton mPhoneContacts;

        private MaterialButton mGroupMeeting;

        private TextView mTextNoPic;

        /**
         * The current row's data, replaced on every bindCursor; the popup and click handlers read
         * it when clicked, so they act on the row the holder shows at that moment.
         */
        private ContactData data;

        /**
         * Avatar URI string of the row currently bound, compared by mLoadListener to reject
         * bitmaps for rows this holder no longer shows.
         */
        private String mAvatar;

        private String contactName;

        private static final String CONTACTS_NAME = "contacts_name";

        private static final String CONTACTS_ICON = "contacts_icon";

        private static final String CONTACTS_EMAIL = "contacts_email";

        private static final String CONTACTS_MOBILE = "contacts_mobile";

        public ViewHolder(View view) {
            super(view);
            mGroup = (ViewGroup)view;
            mName = (TextView)view.findViewById(R.id.tv_name);
            mImageView = (ImageView)view.findViewById(R.id.avatar_mycontact);
            mTextNoPic = (TextView)view.findViewById(R.id.text_no_pic);
            mView = view.findViewById(R.id.rl_item_contact);
            mSearch_heard = (RelativeLayout)view.findViewById(R.id.search_heard);
            mAddContacts = (MaterialButton)view.findViewById(R.id.add);
            mIgnoreContacts = (MaterialButton)view.findViewById(R.id.ignore);
            mIgnoreAll = (TextView)view.findViewById(R.id.ignore_all);
            mInviteContacts = (MaterialButton)view.findViewById(R.id.bg_invite_contacts);
            mPhoneContacts = (MaterialButton)view.findViewById(R.id.bg_phone_contacts);
            mGroupMeeting = (MaterialButton) view.findViewById(R.id.bg_group_meeting);
            mSearch=view.findViewById(R.id.search_phone);
        }

        @Override
        public void bindCursor(final Cursor cursor) {
            data = new ContactData(cursor);
            contactName = data.getString("name");
            final String contactId=data.getString("contact_id");
            mName.setText(contactName);
            if (IS_Contacts) {
                // In contact-list mode a tap on the row opens a bottom popup whose actions all use
                // this row's data.
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BottomPopupWindow.startBottomWindow(mContext, R.layout.item_bottom_contacts,  new IBottomPopupWindow() {
                            @Override
                            public void initView(View view) {
                                final TextView noPicBottom=(TextView)view.findViewById(R.id.no_pic_bottom);
                                final ImageView contactPic=(ImageView)view.findViewById(R.id.iv_contact_pic_bottom);
                                // A missing or empty avatar skips the image cache and goes
                                // straight to the placeholder with an initial.
                                String picRes= data.getString("avatar");
                                Bitmap bitmap = null;
                                if (!TextUtils.isEmpty(picRes)) {
                                    OnLoadedListener<Uri, Bitmap> listener = new OnLoadedListener<Uri, Bitmap>() {
                                        @Override
                                        public void onLoaded(Uri key, Bitmap loaded) {
                                            if (loaded != null) {
                                                contactPic.setImageBitmap(loaded);
                                                noPicBottom.setVisibility(View.GONE);
                                            }
                                        }
                                    };
                                    // The image cache keeps listeners weakly; the popup's view keeps this one.
                                    contactPic.setTag(listener);
                                    bitmap = mImageCache.getBitmap(Uri.parse(picRes), 150, 150, ImageView.ScaleType.CENTER_CROP, listener);
                                }
                                // The initial is hidden first and shown again only if the cache
                                // had no bitmap ready; an asynchronous load later hides it through
                                // the listener above.
                                noPicBottom.setVisibility(View.GONE);
                                if (bitmap != null) {
                                    contactPic.setImageBitmap(bitmap);
                                } else {
                                    contactPic.setImageResource(R.mipmap.ic_back_nopic);
                                    noPicBottom.setVisibility(View.VISIBLE);
                                    // An empty or null name shows "N". Otherwise a name ending in
                                    // a CJK unified ideograph shows that last character, and any
                                    // other name shows its first character, so "Alice" shows "A".
                                    if (TextUtils.isEmpty(contactName)) {
                                        noPicBottom.setText("N");
                                    } else {
                                        String lastName = String
                                                .valueOf(contactName.charAt(contactName.length()-1));
                                        boolean isChinese = Pattern.compile(".*[\\u4e00-\\u9fa5]").matcher(lastName).matches();
                                        if (isChinese) {
                                            noPicBottom.setText(lastName);
                                        } else {
                                            noPicBottom.setText(contactName.substring(0, 1));
                                        }
                                    }
                                }
                                ((TextView)view.findViewById(R.id.tv_contact_name_bottom)).setText(data.getString("name"));
                                view.findViewById(R.id.ll_audio_call).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The network is checked when the button is tapped; the
                                        // conversation intent carries this contact's values as a
                                        // one-element list under EXTRA_DEST_USER, with
                                        // "multi_audio" as the mode here.
                                        if (NetworkHelpers.isNetworkAvailable(mContext)) {
                                            Intent intent = VideoConversationActivity.getConversationIntent(mContext,
                                                    "multi_audio",
                                                    null,mUser);
                                            ArrayList<ContentValues> users = new ArrayList<>();
                                            users.add(data.getAllValues());
                                            intent.putParcelableArrayListExtra("EXTRA_DEST_USER", users);
                                            intent.putExtra("EXTRA_ENTER_FROM_CALL",true);
                                            mContext.startActivity(intent);
                                            Map<String,String> map_value=new HashMap<String,String>();
                                            map_value.put("TYPE","app_contact");
                                            MobclickAgent.onEvent(mContext,"audio_call",map_value);
                                        } else {
                                            Toast.makeText(mContext, R.string.toast_network_is_not_available,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                view.findViewById(R.id.ll_video_call).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Same flow as the audio call, but with the "simple_video"
                                        // mode and a different analytics event.
                                        if (NetworkHelpers.isNetworkAvailable(mContext)) {
                                            Intent intent =  VideoConversationActivity.getConversationIntent(mContext,
                                                    "simple_video",
                                                    null,mUser);
                                            ArrayList<ContentValues> users = new ArrayList<ContentValues>();
                                            users.add(data.getAllValues());
                                            intent.putParcelableArrayListExtra("EXTRA_DEST_USER", users);
                                            intent.putExtra("EXTRA_ENTER_FROM_CALL",true);
                                            mContext.startActivity(intent);
                                            Map<String,String> map_value=new HashMap<String,String>();
                                            map_value.put("TYPE","app_contact");
                                            MobclickAgent.onEvent(mContext,"video_call",map_value);
                                        } else {
                                            Toast.makeText(mContext, R.string.toast_network_is_not_available,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                view.findViewById(R.id.ll_look_contact).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The detail fragment gets the contact's values and the
                                        // current user in one bundle.
                                        Bundle bundle=new Bundle();
                                        bundle.putParcelable("EXTRA_USER",data.getAllValues());
                                        bundle.putSerializable("user",mUser);
                                        ContainerActivity.startFragment(mContext, ContactDetailFragment.class,bundle);
                                        MobclickAgent.onEvent(mContext,"view_app_contact");
                                    }
                                });
                                view.findViewById(R.id.delete_contact).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The popup is closed through its static handle before the
                                        // confirmation dialog opens, so only the dialog remains on
                                        // screen.
                                        BottomPopupWindow.mThisWindow.finish();
                                        final MaterialDialog deleteDialog = new MaterialDialog(mContext);
                                        deleteDialog.setTitle(R.string.delete_contact_title);
                                        deleteDialog.setMessage(R.string.delete_contact_message);
                                        deleteDialog.setNegativeButton(R.string.action_cancel,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        deleteDialog.dismiss();
                                                    }
                                                });
                                        deleteDialog.setPositiveButton(R.string.action_confirm,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Deletion is left to the host fragment, which needs
                                                        // the four-argument constructor to be set.
                                                        mFragment.deleteContact(contactId);
                                                        deleteDialog.dismiss();
                                                    }
                                                });
                                        deleteDialog.show();
                                        MobclickAgent.onEvent(mContext,"delete_app_contact");
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                // In suggestion mode only the first cursor row shows the search header area, so
                // the ignore-all control sits on row 0, whose id is left out of mAllContactIDs by
                // swapCursor.
                if (cursor.getPosition()==0) {
                    mSearch_heard.setVisibility(View.VISIBLE);
                } else {
                    mSearch_heard.setVisibility(View.GONE);
                }
                mAddContacts.setOnClickListener(this);
                mIgnoreContacts.setOnClickListener(this);
                mIgnoreAll.setOnClickListener(this);

            }
            // Avatar loading mirrors the popup: a cached bitmap is shown at once, otherwise the
            // placeholder and an initial appear until mLoadListener replaces them.
            mImageView.setImageResource(R.mipmap.ic_back_nopic);
            mAvatar = data.getString("avatar");
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(mAvatar)) {
                bitmap = mImageCache.getBitmap(Uri.parse(mAvatar), 150, 150, ImageView.ScaleType.CENTER_CROP, mLoadListener);
            }
            mTextNoPic.setVisibility(View.GONE);
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            } else {
                mImageView.setImageResource(R.mipmap.ic_back_nopic);
                mTextNoPic.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(contactName)) {
                    mTextNoPic.setText("N");
                } else {
                    String lastName = String.valueOf(contactName.charAt(contactName.length()-1));
                    boolean isChinese = Pattern.compile(".*[\\u4e00-\\u9fa5]").matcher(lastName).matches();
                    if (isChinese) {
                        mTextNoPic.setText(lastName);
                    } else {
                        mTextNoPic.setText(contactName.substring(0, 1));
                    }
                }
            }
        }

        /**
         * Kept in a field so it stays reachable as long as the holder does. It applies a bitmap
         * only if its key still matches mAvatar: if the holder is rebound from contact A to B
         * before A's image arrives, A's bitmap is ignored.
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
            // Adds the shown name to the default text to make holders easier to tell apart when
            // logged.
            return super.toString() + " '" + mName.getText();
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.add:
                    // Adding uses the row's user_id, while both ignore actions use contact_id.
                    if (callAfterReady(true, ACTION_CONTACTS_ADD, data.getString("user_id"))) {
                        showProgressDialog(mContext.getString(R.string.dialog_add_contact));
                    }
                    Map<String,String> map_value=new HashMap<String,String>();
                    map_value.put("TYPE","recommend");
                    MobclickAgent.onEvent(mContext,"add_contact",map_value);
                    break;
                case R.id.ignore_all:
                    // Copies the shared list so adding this row's id leaves mAllContactIDs
                    // unchanged for later clicks; from row A of rows A, B, C the request carries
                    // [B, C, A].
                    ArrayList<String> allIDs = new ArrayList<String>(mAllContactIDs);
                    allIDs.add(data.getString("contact_id"));
                    if (callAfterReady(true, ACTION_CONTACTS_IGNORE_ALL, allIDs)) {
                        showProgressDialog(mContext.getString(R.string.dialog_ignore_contact));
                    }
                    MobclickAgent.onEvent(mContext,"ignore_all_app_contact");
                    break;
                case R.id.ignore:
                    // A single ignore sends a one-element list so it shares the deleteContact path
                    // with ignore-all.
                    ArrayList<String> contactIDs = new ArrayList<String>();
                    String id = (String)data.get("contact_id");
                    contactIDs.add(id);
                    if (callAfterReady(true, ACTION_CONTACTS_IGNORE,contactIDs)) {
                        showProgressDialog(mContext.getString(R.string.dialog_ignore_contact));
                    }
                    MobclickAgent.onEvent(mContext,"ignore_single_app_contact");
                    break;
            }
        }
    }

    /**
     * Must be called before the invite, call or detail actions are used, since they read mUser
     * when clicked.
     */
    public void setUser(User user) {
        mUser = user;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        if (IS_Contacts) {
            if (position==0) {
                type=HEADER;
            } else {
                type=NORMAL;
            }
        } else {
            if (position==0) {
                type=REFERRER_HEADER;
            } else {
                type=NORMAL;
            }
        }
        return type;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header
        return mCursorAdapter != null ? (mCursorAdapter.getCursor() != null ? mCursorAdapter
                .getCursor().getCount() + 1 : 1) : 1;
    }

}
