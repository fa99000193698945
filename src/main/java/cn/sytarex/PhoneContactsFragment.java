/*
 * Shows the device's phone contacts in a RecyclerView, read through a cursor loader, either to
 * pick participants or to invite them. onCreateView reads the mode flags and any preselected
 * participants from the fragment arguments, builds the adapter, starts the loader and queues a
 * profile fetch. onLoadFinished swaps each loaded cursor into the adapter and switches between the
 * list and the empty view. A swipe refresh or updateContacts queues a contact-service update whose
 * completion arrives as a broadcast to mFinishLoadContacts. The save button either sends invites
 * through the contact service or returns the selected participants and registered user ids to the
 * host activity.
 */
package cn.sytarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.PhoneContactsAdapter;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.ContactInfo;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.PhontContact.PhoneContact;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.support.DelayedCursorLoader;
import cn.sytarex.support.PermissionUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneContactsFragment extends BaseFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener, IUmengEventDefines {

    /**
     * Call ids used with callAfterReady and afterServiceReady; LOADER_ID_GET_CONTACTS is the only
     * loader id handled in onCreateLoader.
     */
    private static final int ACTION_GET_CONTACT_LIST = 1200;
    private static final int ACTION_GET_PROFILE = 1201;
    private static final int LOADER_ID_GET_CONTACTS = 1300;
    private static final int ACTION_DELETE_CONTACT = 1400;
    private static final int ACTION_UPDDATE_CONTACT = 1401;
    private static final int ACTION_ID_UPDATE = 1402;
    private static final int ACTION_ID_INVITE = 1403;

    /**
     * Result code and extra keys shared with the host activity. SELECT_PARTICIPANTS serves both as
     * an argument key and as a result extra key.
     */
    public static final int SELECT_PHONE_CONTACTS_SUCCESS = 200;
    public static final String SELECT_PARTICIPANTS = "SELECT_PARTICIPANTS";
    public static final String INVITE_PHONE_CONTACTS = "INVITE_PHONE_CONTACTS";
    public static final String SELECT_REGISTERED = "SELECT_REGISTERED";
    private static final String SHARE_PHONE_CONTACTS = "share_phone_contacts";

    /**
     * Created with the fragment; onRefresh uses it to post the timeout that stops the refresh
     * indicator.
     */
    private Handler mHandler = new Handler();

    private RecyclerView mContactItem;

    private PhoneContactsAdapter mAdapter;

    private int lastVisibleItem;
    private LinearLayoutManager mLayoutManager;

    private View mDefaultContactsView;

    private SwipeRefreshLayout mSwipeRefresh;

    private boolean mIsInvitePhoneContacts;
    private boolean mSharePhoneContacts;

    private ImageView mSaveContacts;
    private Toolbar toolbar;

    /**
     * Replaced in onCreateView by the argument value, which may be null; the adapter receives it
     * only when it is non-null.
     */
    private HashMap<String, ContactInfo> mSelectedParticipants = new HashMap<>();

    /**
     * The finish action closes the host activity. Any other registered action ends a contact
     * update. If the swipe indicator is spinning, the receiver toasts the updated_count extra and
     * stops the indicator; otherwise the update came from updateContacts, so it dismisses the
     * progress dialog.
     */
    BroadcastReceiver mFinishLoadContacts = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(),
                    "cn.orangelab.ACTION_FILE_FINISH")) {
                getHostActivity().finish();
            } else {
                if (mSwipeRefresh.isRefreshing()) {
                    int count = intent.getIntExtra("updated_count", 0);
                    // A missing extra defaults to 0 and gives the "none" message; for example, a
                    // count of 5 gives the numbered message with 5.
                    if (count == 0) {
                        PhoneContactsFragment.this.toast(
                                R.string.update_contact_none);
                    } else {
                        PhoneContactsFragment.this.toast(getString(
                                R.string.update_contact_numbers, count));
                    }
                    mSwipeRefresh.setRefreshing(false);
                } else {
                    dismissProgressDialog();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_contacts,
                container, false);
        mContactItem = (RecyclerView) view.findViewById(R.id.recyclerview);

        mSwipeRefresh = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe_refresh_widget);
        mSwipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefresh.setOnRefreshListener(this);
        mDefaultContactsView = view.findViewById(R.id.empty_view);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().finish();
            }
        });
        mSaveContacts = (ImageView) view.findViewById(R.id.save_phone_contacts);
        mSaveContacts.setOnClickListener(this);

        // Missing flags read as false. getArguments() must be non-null here, or these calls throw.
        mIsInvitePhoneContacts = getArguments().getBoolean(INVITE_PHONE_CONTACTS);
        mSharePhoneContacts = getArguments().getBoolean(SHARE_PHONE_CONTACTS);

        if (mIsInvitePhoneContacts) {
            mSaveContacts.setVisibility(View.VISIBLE);
        } else {
            mSaveContacts.setVisibility(View.GONE);
        }
        mSelectedParticipants = (HashMap<String, ContactInfo>) getArguments()
                .getSerializable(SELECT_PARTICIPANTS);
        // The adapter must exist before the loader starts, because onLoadFinished and the profile
        // callback both use mAdapter.
        setupRecyclerView(mContactItem);
        getLoaderManager().initLoader(LOADER_ID_GET_CONTACTS, null, this);
        callAfterReady(ACTION_GET_PROFILE);

        // Registered with each new view and unregistered in onDestroyView, so every registration
        // is paired with one removal.
        initBroadcast();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The contacts-permission check runs again each time the fragment starts.
        PermissionUtils.readContactsPermission(getHostActivity());
    }

    public void updateContacts() {
        // The progress dialog is shown only when the call was accepted; the receiver dismisses it
        // when the update broadcast arrives while no swipe refresh is active.
        if (callAfterReady(ACTION_ID_UPDATE)) {
            showProgressDialog(R.string.dialog_address_ist);
        }
    }

    private void initBroadcast() {
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("cn.orangelab.ACTION_MOBILE_CONTACT_UPDATED");
        actionFilter.addAction("cn.orangelab.ACTION_FILE_FINISH");
        getHostActivity().registerReceiver(mFinishLoadContacts, actionFilter);
    }

    public void removeBroadcast() {
        getHostActivity().unregisterReceiver(mFinishLoadContacts);
    }

    @Override
    public void onDestroyView() {

        removeBroadcast();

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupRecyclerView(RecyclerView contact_item) {

        mAdapter = new PhoneContactsAdapter(getActivity(),
                mIsInvitePhoneContacts, this);
        if (mSelectedParticipants != null) {
            mAdapter.setParticipants(mSelectedParticipants);
        }
        mLayoutManager = new LinearLayoutManager(contact_item.getContext());
        contact_item.setLayoutManager(mLayoutManager);
        contact_item.setAdapter(mAdapter);

    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller,
                                  Object... args) {
        switch (callId) {
            case ACTION_GET_PROFILE:
                // The user is read directly from the online service and handed to the adapter.
                User user = caller.getOnlineService().getUser();
                mAdapter.setUser(user);
                break;
            case ACTION_ID_UPDATE:
                // No callback is passed; completion is reported through the broadcast that
                // mFinishLoadContacts handles.
                caller.getContactService().updatePhoneContacts();
                break;
            case ACTION_ID_INVITE:
                // args[0] is the phone-number list taken from the adapter in onClick. On error a
                // message is shown; on success the fragment toasts and closes the host only if it
                // is still added.
                caller.getContactService().invitePhoneContacts((ArrayList) args[0], new ICallback() {
                    @Override
                    public void done(Result result) {
                        dismissProgressDialog();
                        if (result.getError() != null) {
                            toast(result.getMessage());
                        } else if (isAdded()) {
                            toast(getString(R.string.result_invite_success));
                            getHostActivity().finish();
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A rejected call stops the indicator at once. In every case a timeout of 15 * 1000 =
        // 15000 ms also stops it, even if no broadcast arrives.
        if (!callAfterReady(ACTION_ID_UPDATE)) {
            mSwipeRefresh.setRefreshing(false);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefresh.setRefreshing(false);
            }
        }, 15 * 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_phone_contacts:
                // Share mode sends invites; otherwise the selection is returned to the host
                // activity under result code 200, and the caller must check for that code.
                if (mSharePhoneContacts) {
                    callAfterReady(true, ACTION_ID_INVITE, mAdapter.getmPhoneNumbers());
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(SELECT_PARTICIPANTS, mAdapter.getParticipants());
                    intent.putExtra(SELECT_REGISTERED, mAdapter.getmUserIDs());
                    getHostActivity().setResult(SELECT_PHONE_CONTACTS_SUCCESS, intent);
                    getHostActivity().finish();
                    MobclickAgent.onEvent(getHostActivity(), "save_phone_participants");
                }
                break;

            default:
                break;
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DelayedCursorLoader loader = null;
        // Any other id yields a null loader. The contacts query takes every column and row of
        // PhoneContact.getContentUri().
        switch (id) {
            case LOADER_ID_GET_CONTACTS:
                loader = new DelayedCursorLoader(getHostActivity(),
                        PhoneContact.getContentUri(), null, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor shows the empty view and hides both the list and the save button.
        if (data == null || data.getCount() == 0) {
            mDefaultContactsView.setVisibility(View.VISIBLE);
            mSaveContacts.setVisibility(View.GONE);
            mContactItem.setVisibility(View.GONE);
        } else {
            mDefaultContactsView.setVisibility(View.GONE);
            mSaveContacts.setVisibility(View.VISIBLE);
            mContactItem.setVisibility(View.VISIBLE);
        }
        // Passed even when null, so the adapter stops using the previous cursor.
        mAdapter.swapCursor(data);
    }

}
