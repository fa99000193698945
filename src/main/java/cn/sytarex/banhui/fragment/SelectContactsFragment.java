/*
 * Lets the user pick contacts for a meeting or a group call. Contacts of type 1 are queried from
 * the local contact provider into one list, and the chosen participants are shown in a horizontal
 * strip above it. On save it either returns the selection to the calling activity or, for a group
 * conference, confirms and starts a multi-party audio call. The shared state is
 * mSelectedParticipants, a map keyed by id: entries picked in the list adapter are merged into it,
 * the adapter's user-id list and registered are removed from it, and mParticipantInfos is rebuilt
 * from it for the strip. Broadcasts either refresh the strip or open the phone-contacts screen,
 * and a result code of 200 replaces the selection. The receiver registered in onCreateView is
 * released in onDestroyView.
 */
package cn.sytarex.banhui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sytarex.ContainerActivity;
import cn.sytarex.MeetingDetailParticipantsAdapter;
import cn.sytarex.PhoneContactsFragment;
import cn.sytarex.SearchContactFragment;
import cn.sytarex.SelectContactAdapter;
import cn.sytarex.banhui.R;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.ConferenceInfo;
import cn.sytarex.sdk.model.ContactInfo;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.support.DelayedCursorLoader;
import cn.sytarex.support.SQLUtility;
import cn.sytarex.widget.MaterialDialog;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SelectContactsFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, IUmengEventDefines {

    /**
     * Loader id for the contact query; the two ACTION ids are passed to callAfterReady and come
     * back as callId in afterServiceReady.
     */
    private static final int LOADER_ID_GET_CONTACTS = 1300;
    private static final int ACTION_GET_PROFILE = 1400;
    private static final int ACTION_GET_CONTACT_LIST = 1200;
    private static final String PARTICIPANTS_CHANGED_ACTION = "com.xiaobanhui.android.ACTION_PARTICIPANTS_CHANGED";
    private static final String PHONECONTACT_ACTION = "com.xiaobanhui.android.ACTION_PPHONECONTACT";

    public static final String SELECT_PHONE_COUNT = "SELECT_PHONE_COUNT";
    public static final int SELECT_CONTACTS_SUCCESS = 220;
    public static final String SELECTED_CONTACTS = "SELECTED_CONTACTS";
    public static final String SELECT_PARTICIPANTS = "SELECT_PARTICIPANTS";
    public static final String SELECT_REGISTERED = "SELECT_REGISTERED";

    private RecyclerView mRecyclerView;
    private RecyclerView mParticipantsRecyclerView;
    private SelectContactAdapter mAdapter;

    private View mDefaultContactsView;

    private MaterialDialog mStartGroupConfDialog;

    private MeetingDetailParticipantsAdapter mParticipantsAdapter;

    /**
     * Ids that restrict the query to already chosen users, applied only when the screen is neither
     * a group conference nor in add mode.
     */
    public ArrayList<String> mSelectedContacts = new ArrayList<String>();
    /**
     * Map returned by the child screen; after a 200 result, mSelectedParticipants refers to this
     * same instance, so removals from one show in the other.
     */
    private HashMap<String, ContactInfo> mParticipants = new HashMap<String, ContactInfo>();
    private HashMap<String, ContactInfo> mSelectedParticipants = new HashMap<String, ContactInfo>();

    // 群聊参数对象
    private ArrayList<ConferenceInfo.ParticipantInfo> mParticipantInfos = new ArrayList<>();

    /**
     * Ids removed from the selection whenever it is filtered; null until a 200 result supplies
     * them.
     */
    private ArrayList<String> registered;

    /**
     * Defaults to true only when no arguments were given; with arguments, a missing IS_ADD_PERSON
     * key reads as false.
     */
    private boolean isAdd = true;
    private boolean mIsVideo = false;
    private boolean mIsGroupConference = false;
    private FloatingActionButton mSearchContacts;
    private User mUser;
    private int mSelectedPhoneCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        if (b != null) {
            // Replaces the empty default map with the caller's map before the adapters are built,
            // so the list adapter and this fragment share one instance.
            mSelectedParticipants = (HashMap<String, ContactInfo>) b
                    .getSerializable(SELECT_PARTICIPANTS);
            ArrayList<String> selectedContacts = b.getStringArrayList(SELECTED_CONTACTS);
            if (selectedContacts != null) {
                mSelectedContacts = selectedContacts;
            }
            isAdd = b.getBoolean("IS_ADD_PERSON");
            mIsVideo = b.getBoolean("IS_VIDEO");
            mIsGroupConference = b.getBoolean("is_group_conference");
            mSelectedPhoneCount = b.getInt(SELECT_PHONE_COUNT);
        }
        View view = inflater.inflate(R.layout.fragment_select_contacts, container, false);
        if (mIsGroupConference) {
            TextView name = (TextView) view.findViewById(R.id.title);
            name.setText(R.string.group_conference);
        }
        view.findViewById(R.id.save_contacts).setOnClickListener(this);
        mSearchContacts = (FloatingActionButton) view.findViewById(R.id.search_contacts_float);
        mSearchContacts.setOnClickListener(this);
        mDefaultContactsView = view.findViewById(R.id.default_contacts_empty);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        mParticipantsRecyclerView = (RecyclerView) view.findViewById(R.id.selected_participants);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getHostActivity().finish();
            }
        });
        // The list adapter must exist before the strip is set up, because building the strip
        // filters through mAdapter; both adapters must exist before the receiver and loader can
        // call back.
        setupRecyclerView(mRecyclerView);
        setupParticipantsRecyclerView(mParticipantsRecyclerView);
        registerBroadcast();
        getLoaderManager().initLoader(LOADER_ID_GET_CONTACTS, null, this);
        // Only the profile call is handled below; the contact-list call falls to the default
        // branch after the base class handles it.
        callAfterReady(ACTION_GET_CONTACT_LIST);
        callAfterReady(ACTION_GET_PROFILE);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // change view
        if (mSelectedParticipants.size() > 0) {
            mParticipantsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mParticipantsRecyclerView.setVisibility(View.GONE);
        }
    }

    private void setupParticipantsRecyclerView(RecyclerView mParticipantsRecyclerView) {
        mParticipantsAdapter = new MeetingDetailParticipantsAdapter(getHostActivity());
        // Fills the strip from the initial selection before the adapter is attached.
        doGrgodicParticipants();
        mParticipantsRecyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity(),
                LinearLayoutManager.HORIZONTAL, false));
        mParticipantsRecyclerView.setAdapter(mParticipantsAdapter);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        mAdapter = new SelectContactAdapter(getActivity(), mSelectedParticipants);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... result) {
        super.afterServiceReady(callId, caller, result);
        switch (callId) {
            case ACTION_GET_PROFILE:
                // The user fetched here is passed to the call screen when a group conference is
                // confirmed.
                mUser = caller.getOnlineService().getUser();
                break;
            default:
                break;
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;

        switch (id) {
            case LOADER_ID_GET_CONTACTS:
                // Base filter on type 1. For a plain edit with selected ids, it becomes "type = 1
                // and user_id IN ( … )" with the list built by SQLUtility. Results are sorted by
                // the pinyin column, ascending.
                String selection = "type = 1";
                if (!mIsGroupConference && !isAdd) {
                    String[] items = new String[mSelectedContacts.size()];
                    mSelectedContacts.toArray(items);
                    String selectSelected = String.format("%s IN ( %s )", "user_id",
                            SQLUtility.genInValue(items));
                    selection += " and " + selectSelected;
                }
                loader = new DelayedCursorLoader(getHostActivity(), ContactData.getContentUri(),
                        null, selection, null, "pinyin  ASC");
                break;
        }

        // Any other loader id yields null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With no rows, the empty view and the search button are shown; once contacts exist, both
        // are hidden.
        if (data == null || data.getCount() == 0) {
            mDefaultContactsView.setVisibility(View.VISIBLE);
            mSearchContacts.setVisibility(View.VISIBLE);
        } else {
            mDefaultContactsView.setVisibility(View.GONE);
            mSearchContacts.setVisibility(View.GONE);
        }
        // The adapter receives the cursor even when it is null or empty, so the list is cleared to
        // match.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_contacts_float :
                ContainerActivity.startFragment(getActivity(), SearchContactFragment.class, null);
                break;
            case R.id.save_contacts : // 选中完成
                // A group conference needs at least one pick in the adapter before the confirm
                // dialog opens. In video mode, more than three entries show a hint: four entries
                // stop here, three go on to save.
                if (mIsGroupConference) {
                    if(mAdapter.getmSelectedContacts().isEmpty()) {
                        toast(R.string.hint_select_empty);
                    } else {
                        showStartGroupConfDialog();
                    }
                } else if (mIsVideo && mSelectedParticipants.size() > 3) {
                    toast(R.string.hint_video_two_people);
                } else {
                    Intent intent = new Intent();
                    // Merges and prunes before writing, so the returned map and its size match
                    // what will be shown.
                    doFilterParticipants();
                    intent.putExtra(SELECTED_CONTACTS, mSelectedParticipants);
                    intent.putExtra(SELECT_PHONE_COUNT, mSelectedParticipants.size());
                    getHostActivity().setResult(SELECT_CONTACTS_SUCCESS, intent);
                    getHostActivity().finish();
                }
                // The analytics event is logged for every save tap, including those that only show
                // a hint.
                MobclickAgent.onEvent(getHostActivity(), "save_participants");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on the result code, not the request code, so any child screen returning
        // 200 replaces the selection.
        switch (resultCode) {
            case 200:
                mParticipants = (HashMap<String, ContactInfo>) data
                        .getSerializableExtra(SELECT_PARTICIPANTS);
                registered = data.getStringArrayListExtra(SELECT_REGISTERED);
                // Aliases the two maps, so pruning registered ids also shrinks mParticipants. For
                // example, five returned entries with two of their ids in registered leave both
                // maps at three, and the count is set to 3.
                mSelectedParticipants = mParticipants;
                if (registered != null) {
                    for (int i = 0; i < registered.size(); i++) {
                        mSelectedParticipants.remove(registered.get(i));
                    }
                }
                mAdapter.setSelectedContacts(mSelectedParticipants);
                mSelectedPhoneCount = mParticipants.size();
                // Re-runs the contact query so the list reflects the new selection.
                getLoaderManager().restartLoader(LOADER_ID_GET_CONTACTS, null, this);
                // The rebuild appends, so the old strip entries are cleared first to avoid
                // duplicates.
                mParticipantInfos.clear();
                doGrgodicParticipants();
                break;

            default:
                break;
        }
    }

    private void showStartGroupConfDialog() {
        // Built once and reused; the confirm handler reads the adapter's selection and mUser at
        // click time, not at creation.
        if (mStartGroupConfDialog == null) {
            mStartGroupConfDialog = new MaterialDialog(getActivity());
            mStartGroupConfDialog.setTitle(R.string.start_group_conference);
            mStartGroupConfDialog.setMessage(R.string.des_group_conference);
            mStartGroupConfDialog.setNegativeButton(R.string.action_cancel,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            mStartGroupConfDialog.dismiss();
                        }
                    });
            mStartGroupConfDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 跳转到多人语音
                    Intent intent = VideoConversationActivity.getConversationIntent(getHostActivity(),
                            "multi_audio", null, mUser);
                    intent.putParcelableArrayListExtra("EXTRA_DEST_USER", mAdapter.getmSelectedContactsDial());
                    intent.putExtra("EXTRA_ENTER_FROM_CALL", true);
                    getHostActivity().startActivity(intent);
                    getHostActivity().finish();
                }
            });
        }
        mStartGroupConfDialog.show();
    }

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PARTICIPANTS_CHANGED_ACTION);
        filter.addAction(PHONECONTACT_ACTION);
        // Registered on the host activity and unregistered in onDestroyView; the two calls must
        // stay paired.
        getHostActivity().registerReceiver(mSelectPhonesReceiver, filter);
    }

    BroadcastReceiver mSelectPhonesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, PARTICIPANTS_CHANGED_ACTION)) {
                // Cleared before rebuilding, since doGrgodicParticipants only appends.
                mParticipantInfos.clear();
                doGrgodicParticipants();
            } else if (TextUtils.equals(action, PHONECONTACT_ACTION)) {
                // Before opening the phone-contacts screen, the adapter's picks are merged and its
                // user ids removed, but registered ids are not removed here, unlike
                // doFilterParticipants.
                Bundle b = new Bundle();
                b.putBoolean("INVITE_PHONE_CONTACTS", true);
                if (mAdapter.getmSelectedContacts().size() > 0) {
                    mSelectedParticipants.putAll(mAdapter.getmSelectedContacts());
                }
                ArrayList<String> mUsers = mAdapter.getmUserIDs();
                if (mUsers != null) {
                    for (int i = 0; i < mUsers.size(); i++) {
                        mSelectedParticipants.remove(mUsers.get(i));
                    }
                }
                b.putSerializable(SELECT_PARTICIPANTS, mSelectedParticipants);
                ContainerActivity.startFragment(getActivity(), PhoneContactsFragment.class, b);
                Map<String, String> map_value = new HashMap<String, String>();
                map_value.put("TYPE", "meeting_participan");
                MobclickAgent.onEvent(getHostActivity(), "phone_contact", map_value);
            }
        }

    };

    /**
     * Filters the selection, then adds one strip entry per map entry, carrying only the name and
     * avatar. The strip follows HashMap iteration order, not pick order, and callers must clear
     * mParticipantInfos first.
     */
    private void doGrgodicParticipants() {
        doFilterParticipants();
        Iterator<Map.Entry<String, ContactInfo>> iter = mSelectedParticipants.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ContactInfo> entry = iter.next();
            ContactInfo contactInfo = entry.getValue();
            ConferenceInfo.ParticipantInfo participantInfo = new ConferenceInfo.ParticipantInfo();
            participantInfo.head_image = contactInfo.head_image;
            participantInfo.name = contactInfo.name;
            mParticipantInfos.add(participantInfo);
        }
        mParticipantsAdapter.setParticipant(mParticipantInfos);
        if (mSelectedParticipants.size() > 0) {
            mParticipantsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mParticipantsRecyclerView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Removals run after the merge, so an id that is both picked in the adapter and listed in
     * getmUserIDs or registered ends up excluded. For example, picks {a, b} with user ids [b]
     * leave only a.
     */
    private void doFilterParticipants() {
        mSelectedParticipants.putAll(mAdapter.getmSelectedContacts());
        ArrayList<String> mUsers = mAdapter.getmUserIDs();
        if (mUsers != null) {
            for (int i = 0; i < mUsers.size(); i++) {
                mSelectedParticipants.remove(mUsers.get(i));
            }
        }
        if (registered != null) {
            for (int i = 0; i < registered.size(); i++) {
                mSelectedParticipants.remove(registered.get(i));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registration made in onCreateView; without it the host activity would keep
        // delivering broadcasts to this view.
        getHostActivity().unregisterReceiver(mSelectPhonesReceiver);
    }
}
