/*
 * Screen showing the user's phone contacts. On view creation it registers a receiver for the
 * contact-sync broadcast, asks for the user profile, and, if `READ_CONTACTS` is granted, starts a
 * sync through the contact service. When the sync finishes (or when no sync call is made), a
 * cursor loader reads the contacts table sorted by `status_num` and `pinyin` and hands it to
 * `AddressListAdapter`. Service work goes through `callAfterReady` and comes back in
 * `afterServiceReady`, keyed by the action ids. The adapter calls `addContact` and `inviteContact`
 * when its buttons are tapped.
 */
package cn.sytarex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sytarex.banhui.R;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.PhontContact.PhoneContact;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.support.DelayedCursorLoader;
import cn.sytarex.widget.AutoSwipeRefreshLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class AddressListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, IUmengEventDefines {

    /**
     * `callAfterReady` takes the action ids below, and `afterServiceReady` dispatches on the same
     * values.
     */
    private static final int LOADER_ID_GET_CONTACTS = 1300;
    private static final int ACTION_ID_UPDATE = 1400;
    private static final int ACTION_ID_ADD = 1401;
    private static final int ACTION_ID_INVITE = 1402;
    private static final int ACTION_GET_PROFILE = 1403;

    private AddressListAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private AutoSwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mContactItem;
    private Handler mHandler = new Handler();
    private View mDefaultContactsView;
    private boolean mIsInitLoader = false;
    /**
     * Request code that `onRequestPermissionsResult` matches to resume loading after the user
     * answers.
     */
    public static final int CONTACTS_ASK_PERMISSIONS = 105;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_phone_contacts, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().finish();
            }
        });


        mContactItem = (RecyclerView) view.findViewById(R.id.recyclerview);
        mSwipeRefresh = (AutoSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefresh.setOnRefreshListener(this);
        mDefaultContactsView = view.findViewById(R.id.empty_view);
        // Starts on the empty view with refresh hidden, and `onLoadFinished` reveals the list once
        // rows exist.
        mDefaultContactsView.setVisibility(View.VISIBLE);
        mSwipeRefresh.setVisibility(View.GONE);

        // Registered once per view creation and removed in `onDestroyView`, so the two calls stay
        // paired.
        initBroadcast();

        setupRecyclerView(mContactItem);

        // Fetches the profile so the adapter can label the user's own number.
        callAfterReady(ACTION_GET_PROFILE);

        // Without permission the system dialog is shown, and loading resumes from
        // `onRequestPermissionsResult` if it is granted.
        if(isVersion23Contacts() > 0){
            updateContacts();
        }

        return view;
    }

    public void updateContacts(){
        // When `callAfterReady` accepts the sync, a progress dialog waits for the finish
        // broadcast, which starts the loader. Otherwise the loader starts directly on the stored
        // data, at most once because of `mIsInitLoader`.
        if (callAfterReady(ACTION_ID_UPDATE)) {
            showProgressDialog(R.string.dialog_address_ist);
        } else if(!mIsInitLoader) {
            getLoaderManager().initLoader(LOADER_ID_GET_CONTACTS, null, this);
            mIsInitLoader = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    // Returns 1 when contacts may be read; otherwise requests the permission and returns 0.
    private int isVersion23Contacts(){

        boolean value = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Below API 23 the permission is granted at install, so only M and later check at
            // runtime.
            int hasCameraPermission = ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.READ_CONTACTS);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getHostActivity(),
                        new String[]{Manifest.permission.READ_CONTACTS},
                        CONTACTS_ASK_PERMISSIONS);
            }else{
                value = true;
            }
        } else {
            value = true;
        }
        
        return (value ? 1 : 0);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Checks the result array for null and for being empty, which covers a permission request
        // that ends without an answer; only a grant for this request code starts loading.
        if (grantResults != null) {
            switch (requestCode) {

                case CONTACTS_ASK_PERMISSIONS:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        updateContacts();
                    }
                    break;
                default:
                    break;

            }
        }
    }


    /**
     * Runs when the contact service signals a finished sync. It reports the count only for a
     * pull-to-refresh and always closes the dialog from `updateContacts`.
     */
    BroadcastReceiver mFinishLoadContacts = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The toast shows only while the spinner is still on. After the 15-second timeout in
            // `onRefresh` has turned it off, a late broadcast stays silent.
            if (mSwipeRefresh.isRefreshing()) {
                int count = intent.getIntExtra("updated_count", 0);
                if(count == 0) {
                    toast(R.string.update_contact_none);
                } else {
                    toast(getString(R.string.update_contact_numbers,count));
                }
                mSwipeRefresh.setRefreshing(false);
            }
            dismissProgressDialog();
            // Shared with `updateContacts`, so the loader starts once whichever path comes first.
            if(!mIsInitLoader) {
                getLoaderManager().initLoader(LOADER_ID_GET_CONTACTS, null, AddressListFragment.this);
                mIsInitLoader = true;
            }
        }
    };

    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        // Sync-finished broadcast action that `mFinishLoadContacts` listens for.
        filter.addAction("cn.orangelab.ACTION_MOBILE_CONTACT_UPDATED");
        getHostActivity().registerReceiver(mFinishLoadContacts, filter);
    }

    /**
     * Must follow the registration in `initBroadcast`, since it undoes that registration.
     */
    public void removeBroadcast() {
        getHostActivity().unregisterReceiver(mFinishLoadContacts);
    }

    @Override
    public void onDestroyView() {
        removeBroadcast();
        super.onDestroyView();
    }

    private void setupRecyclerView(RecyclerView contacts) {
        mAdapter = new AddressListAdapter(getActivity(),this);
        mLayoutManager  = new LinearLayoutManager(contacts.getContext());
        contacts.setLayoutManager(mLayoutManager);
        contacts.setAdapter(mAdapter);
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... data) {
        // `data[0]` carries the argument given to `callAfterReady`: a user id string for add, and
        // a phone-number list for invite.
        switch (callId) {
            case ACTION_ID_UPDATE:
                caller.getContactService().updatePhoneContacts();
                break;
            case ACTION_ID_ADD:
                caller.getContactService().addContact((String) data[0], new ICallback() {
                    @Override
                    public void done(Result result) {
                        dismissProgressDialog();

                        if (result.getError() != null) {
                            toast(result.getMessage());
                        } else {
                            toast(R.string.result_add_success);
                        }
                    }
                });
                break;
            case ACTION_ID_INVITE:
                caller.getContactService().invitePhoneContacts((ArrayList<String>) data[0], new ICallback() {
                    @Override
                    public void done(Result result) {
                        dismissProgressDialog();

                        if (result.getError() != null) {
                            toast(result.getMessage());
                        } else {
                            toast(R.string.result_invite_success);
                        }
                    }
                });
                break;
            case ACTION_GET_PROFILE:
                // The user is passed to the adapter but only shows on rows bound after this point.
                final User user = caller.getOnlineService().getUser();
                mAdapter.setUser(user);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DelayedCursorLoader mCursorLoader = null;
        switch (id) {
            case LOADER_ID_GET_CONTACTS:
                // Sorting on `status_num` first keeps each status group contiguous, which the
                // adapter's first-row section titles rely on; `pinyin` orders names within a
                // group.
                String sortOrder = "status_num  ASC , pinyin  ASC";
                mCursorLoader = new DelayedCursorLoader(getHostActivity(), PhoneContact.getContentUri(), null, null, null, sortOrder);
                break;
        }
        // Any id other than `LOADER_ID_GET_CONTACTS` yields null.
        return mCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor shows the empty view and hides the list together with
        // pull-to-refresh.
        if (cursor == null || cursor.getCount() == 0) {
            mDefaultContactsView.setVisibility(View.VISIBLE);
            mContactItem.setVisibility(View.GONE);
            mSwipeRefresh.setVisibility(View.GONE);
        } else {
            mDefaultContactsView.setVisibility(View.GONE);
            mContactItem.setVisibility(View.VISIBLE);
            mSwipeRefresh.setVisibility(View.VISIBLE);
        }
        // The rows may have moved, so each group's first row takes its title anew.
        mAdapter.clearTitle();
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onRefresh() {
            // If the sync call is not accepted, no broadcast will come, so the spinner stops at
            // once.
            if (!callAfterReady(ACTION_ID_UPDATE)) {
                mSwipeRefresh.setRefreshing(false);
            }
            // Stops the spinner after 15 seconds even if the finish broadcast never arrives.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefresh.setRefreshing(false);
                }
            }, 15000L);
    }

    public void addContact(String userId) {
        // The progress dialog opens only when the call is accepted, and the callback in
        // `afterServiceReady` closes it.
        if(callAfterReady(true, ACTION_ID_ADD, userId)) {
            showProgressDialog(getString(R.string.dialog_add_contact));
        }
    }

    public void inviteContact(ArrayList<String> phones) {
        // The dialog and the analytics event both fire only when the invite call is accepted.
        if(callAfterReady(true, ACTION_ID_INVITE, phones)) {
            showProgressDialog(getString(R.string.dialog_invite_contact));
            MobclickAgent.onEvent(getHostActivity(), "invite_contact");
        }
    }


}
