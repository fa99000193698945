/*
 * Lets the user pick contacts to invite into an existing audio or video group room, then sends
 * them a call push. The arguments supply the room type, the room ID and a join count that is added
 * to the number selected. A cursor loader fills GroupMeetingAdapter with contacts, and the adapter
 * reports selection changes through OnCountsChanged. The confirm button checks the total against
 * the limit for the room type and opens a dialog; confirming runs ACTION_PUSH_CONFERENCE through
 * callAfterReady. That step uses mUser, which ACTION_GET_PROFILE loads earlier when the view is
 * created. A broadcast receiver registered in onCreateView and removed in onDestroyView finishes
 * the host activity.
 */
package cn.sytarex.banhui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.sytarex.banhui.fragment.GroupMeetingAdapter;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.service.push.PushMessage;
import cn.sytarex.support.DelayedCursorLoader;
import cn.sytarex.support.GsonHelper;
import cn.sytarex.support.NetworkHelpers;
import cn.sytarex.widget.MaterialDialog;

import java.util.ArrayList;

/**
 * 从联系人列表选择成员、发起群会议或分享群会议List调用
 * 群会议使用
 */
public class InviteFriendsFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, GroupMeetingAdapter.IGroupCountsChanged {
    private final static int LOADER_ID_GET_CONTACTS = 1300;
    private final static int ACTION_PUSH_CONFERENCE = 1101;
    private final static int ACTION_GET_PROFILE = 1400;
    private static final String SHARE_ROOM_TYPE = "share_room_type";
    private static final String SHARE_ROOM_ID = "share_room_id";
    private static final String SHARE_JOIN_COUNT = "share_join_count";
    public static final String SELECTED_CONTACTS = "SELECTED_CONTACTS";
    /**
     * Limits are exclusive: an audio room allows a total of up to 20 people and a video room up to
     * 3.
     */
    private static final int EXCEED_AUDIO_COUNT = 21;
    private static final int EXCEED_VIDEO_COUNT = 4;
    private GroupMeetingAdapter mAdapter;
    private boolean mAudioConference;
    private int mRefusedCounts = 0;
    private int mJoinCount;
    /**
     * Updated only by OnCountsChanged; it starts at 0, so confirming before any selection shows
     * the no-selection toast.
     */
    private int mSelectedCounts; //选择的联系人数量
    private String mRoomID;
    private View mDefaultContactsView;
    private MaterialDialog mStartGroupConfDialog;
    private User mUser;
    private ImageView mDoConfirm;

    public InviteFriendsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_friends, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().finish();
            }
        });

        // getArguments is assumed non-null; the fragment must be created with these three keys
        // set.
        mAudioConference = getArguments().getBoolean(SHARE_ROOM_TYPE);
        mRoomID = getArguments().getString(SHARE_ROOM_ID);
        mJoinCount = getArguments().getInt(SHARE_JOIN_COUNT);
        mDefaultContactsView = view.findViewById(R.id.default_contacts_empty);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.recyclerview);
        mDoConfirm = (ImageView) view.findViewById(R.id.do_confirm);
        mDoConfirm.setOnClickListener(this);
        setupRecyclerView(rv);
        // Starts the contacts query and asks for the user profile, so mUser is normally set before
        // a push is built.
        getLoaderManager().initLoader(LOADER_ID_GET_CONTACTS, null, this);
        callAfterReady(ACTION_GET_PROFILE);
        initBroadcast();
        return view;
    }

    /**
     * Closes the host activity when the file-finish action is broadcast.
     */
    BroadcastReceiver mFinishLoadFiles = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (TextUtils.equals(intent.getAction(), "cn.orangelab.ACTION_FILE_FINISH")){

                getHostActivity().finish();

            }

        }
    };

    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.orangelab.ACTION_FILE_FINISH");
        // Registration is paired with removeBroadcast in onDestroyView; if the view were destroyed
        // without it, the receiver would stay registered on the activity.
        getHostActivity().registerReceiver(mFinishLoadFiles,filter);
    }


    public void removeBroadcast() {
        getHostActivity().unregisterReceiver(mFinishLoadFiles);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        mAdapter = new GroupMeetingAdapter(getActivity(), this);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void afterServiceReady(int callId, final ServiceCaller caller, Object... args) {
        super.afterServiceReady(callId, caller, args);
        switch (callId) {
            // Builds a call message for the room, naming the current user as caller and stamping
            // the send time in milliseconds.
            case ACTION_PUSH_CONFERENCE:
                PushMessage msg = new PushMessage();
                msg.type = "call";
                RoomInfo roomInfo =
                        new RoomInfo(mRoomID, null, mAudioConference ? "audio" : "video");
                msg.user = mUser;
                msg.room = roomInfo;
                msg.push_time = System.currentTimeMillis();
                ArrayList<String> userIDs = new ArrayList<>();
                // Copies the adapter's selected contact IDs to use as push targets.
                for (int i = 0; i < mAdapter.getmSelectedContacts().size(); i++) {
                    userIDs.add(mAdapter.getmSelectedContacts().get(i));
                }
                caller.getPushService().pushMessage(userIDs, GsonHelper.getGson()
                        .toJson(msg), mUser.getName() + "正在呼叫您...", null, new ICallback() {
                    @Override
                    public void done(Result result) {
                        /* 群会议呼叫请求完成后，广播所选联系人 */
                        Intent intent = new Intent();
                        // Runs from done without looking at the result, so the selected contacts
                        // are broadcast whether or not the push succeeded.
                        intent.putStringArrayListExtra(SELECTED_CONTACTS, mAdapter.getmSelectedContacts());
                        intent.setAction("com.xiaobanhui.android.ACTION_CALL_PROMPT");
                        getHostActivity().sendBroadcast(intent);
                    }
                });
                break;
            case ACTION_GET_PROFILE:
                // Caches the signed-in user for later push messages.
                mUser = caller.getOnlineService().getUser();
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DelayedCursorLoader loader = null;
        switch (id) {
            case LOADER_ID_GET_CONTACTS:
                // Only rows with type 1, ordered by the pinyin column, are loaded; any other
                // loader ID returns null.
                String typeSelection = "type = 1";
                loader = new DelayedCursorLoader(getHostActivity(),
                        ContactData.getContentUri(), null, typeSelection, null,
                        "pinyin  ASC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Shows the empty-state view when the cursor is null or has no rows; the adapter gets the
        // cursor in both cases.
        if (data == null || data.getCount() == 0) { // 绑定无数据界面
            mDefaultContactsView.setVisibility(View.VISIBLE);
        } else {
            mDefaultContactsView.setVisibility(View.GONE);
        }
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // ignore
    }

    @Override
    public void onDestroyView() {
        removeBroadcast();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.do_confirm:
                // Example: a video room with a join count of 2 and 2 selected gives 4, which is
                // not below 4, so the exceed_video toast shows.
                int totalCount = mJoinCount + mSelectedCounts;
                if (mSelectedCounts > 0) {
                    if (mAudioConference) {
                        if (totalCount < EXCEED_AUDIO_COUNT) {
                            showStartGroupConfDialog("multi_audio");
                        } else {
                            toast(R.string.exceed_audio);
                        }
                    } else {
                        if (totalCount < EXCEED_VIDEO_COUNT) {
                            showStartGroupConfDialog("multi_audio");
                        } else {
                            toast(R.string.exceed_video);
                        }
                    }
                } else {
                    toast(R.string.error_no_selected);
                }
                break;
        }
    }

    private void showStartGroupConfDialog(final String category) {
        // The dialog is built once and reused on later confirms, so its button handlers are
        // attached only the first time.
        if (mStartGroupConfDialog == null) {
            mStartGroupConfDialog = new MaterialDialog(getActivity());
            mStartGroupConfDialog.setTitle(R.string.title_invite_friends);
            mStartGroupConfDialog.setMessage(R.string.dialog_invite_friends);
            mStartGroupConfDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mStartGroupConfDialog.dismiss();
                }
            });
            mStartGroupConfDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The push is only requested when the network is available; after that the
                    // fragment shows the invited names and finishes the host activity.
                    if (NetworkHelpers.isNetworkAvailable(getHostActivity())) {
                        callAfterReady(ACTION_PUSH_CONFERENCE);
                        // Strips the brackets from the list's toString, so the names read as a
                        // comma-separated string.
                        String selectedUserNames = mAdapter.getmSelectedContactNames()
                                .toString().replace("[", "").replace("]", "");
                        toast(getString(R.string.join_group_meeting_prompt, selectedUserNames));
                        getHostActivity().finish();
                    } else {
                        mStartGroupConfDialog.dismiss();
                        toast(R.string.toast_network_is_not_available);
                    }
                }
            });
        }
        mStartGroupConfDialog.show();
    }

    @Override
    public void OnCountsChanged(int counts, boolean isAdd) {
        // Called by the adapter when the selection changes. It only warns once the limit is
        // reached and does not undo the selection; the confirm check enforces the limit.
        mSelectedCounts = counts;
        int totalCount = mJoinCount + mSelectedCounts;
        // TODO 选择成员逻辑进一步完善
        if (mAudioConference) {
            if (totalCount >= EXCEED_AUDIO_COUNT) {
                toast(R.string.exceed_audio);
            }
        } else {
            if (totalCount >= EXCEED_VIDEO_COUNT) {
                toast(R.string.exceed_video);
            }
        }
    }
}
