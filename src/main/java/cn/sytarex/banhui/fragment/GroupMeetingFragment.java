/*
 * Lets the user pick contacts for a group audio or video call and start that call. Contacts whose
 * type column is 1 are loaded through a loader into GroupMeetingAdapter. The adapter reports each
 * change in the selection through OnCountsChanged. That count drives the hint text, the colour and
 * clickability of the two start buttons, and the checks made on tap. A service call made when the
 * view is created stores the online service's user, which later goes into the call intent with the
 * adapter's selected contacts. Confirming the dialog starts VideoConversationActivity and closes
 * the host activity.
 */
package cn.sytarex.banhui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sytarex.ContainerActivity;
import cn.sytarex.SearchContactFragment;
import cn.sytarex.banhui.R;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.support.DelayedCursorLoader;
import cn.sytarex.support.NetworkHelpers;
import cn.sytarex.widget.MaterialButton;
import cn.sytarex.widget.MaterialDialog;

import com.umeng.analytics.MobclickAgent;

public class GroupMeetingFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
        , GroupMeetingAdapter.IGroupCountsChanged, IUmengEventDefines {

    /**
     * Loader id passed to initLoader and matched in onCreateLoader; any other id gets a null
     * loader.
     */
    private final static int LOADER_ID_GET_CONTACTS = 1300;
    /**
     * Call id for callAfterReady; afterServiceReady uses it to store the user.
     */
    private static final int ACTION_GET_PROFILE = 1400;
    private User mUser;
    private GroupMeetingAdapter mAdapter;
    private TextView mHintCounts;
    private MaterialButton mAudioBtn;
    private MaterialButton mVideoBtn;
    /**
     * Number of contacts selected in the adapter, updated only by OnCountsChanged. Every check
     * adds one to it for the caller, so a count of 3 means four participants.
     */
    private int mSelectedCounts;
    private View mDefaultContactsView;
    private TextView mMaxVideo;
    private TextView mVideoMeeting;
    private ImageView mVideo;
    private TextView mAudioMeeting;
    private TextView mMaxAudio;
    private ImageView mAudio;
    /**
     * The limits include the caller, so at most 19 contacts can be picked for audio and 3 for
     * video.
     */
    private final static int AUDIO_MAX = 20;
    private final static int VIDEO_MAX = 4;
    private MaterialDialog mStartGroupConfDialog;
    /**
     * Read by the confirm listener when it fires, not when the dialog is built.
     */
    private String mCategory;
    private CardView mBottom;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_meeting, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().finish();
            }
        });
        mDefaultContactsView = view.findViewById(R.id.default_contacts_empty);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.recyclerview);
        mHintCounts = (TextView) view.findViewById(R.id.counts);
        mAudioBtn = (MaterialButton) view.findViewById(R.id.start_audio_button);
        mVideoBtn = (MaterialButton) view.findViewById(R.id.start_video_button);
        mBottom = (CardView) view.findViewById(R.id.card_view);
        mVideoMeeting = (TextView) view.findViewById(R.id.video_meeting);
        mMaxVideo = (TextView) view.findViewById(R.id.max_video_meeting);
        mVideo = (ImageView) view.findViewById(R.id.ic_group_video);
        mAudioMeeting = (TextView) view.findViewById(R.id.audio_meeting);
        mMaxAudio = (TextView) view.findViewById(R.id.max_audio_meeting);
        mAudio = (ImageView) view.findViewById(R.id.ic_group_audio);
        ((TextView) view.findViewById(R.id.max_audio_meeting)).setText(String.format(getString(R.string.hint_audio_meeting), AUDIO_MAX));
        ((TextView) view.findViewById(R.id.max_video_meeting)).setText(String.format(getString(R.string.hint_video_meeting), VIDEO_MAX));
        // Stays hidden until the adapter reports a non-zero selection.
        mHintCounts.setVisibility(View.GONE);
        mAudioBtn.setOnClickListener(this);
        mVideoBtn.setOnClickListener(this);
        view.findViewById(R.id.add_contacts).setOnClickListener(this);
        setupRecyclerView(rv);
        // Starts the contact query; its result arrives in onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID_GET_CONTACTS, null, this);
        // Fetches the user asynchronously; mUser stays null until afterServiceReady runs with
        // ACTION_GET_PROFILE.
        callAfterReady(ACTION_GET_PROFILE);
        return view;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        mAdapter = new GroupMeetingAdapter(getActivity(), this);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        // The base class handles the call first; only ACTION_GET_PROFILE is handled here.
        super.afterServiceReady(callId, caller, args);
        switch (callId) {
            case ACTION_GET_PROFILE:
                mUser = caller.getOnlineService().getUser();
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DelayedCursorLoader loader = null;
        switch (id) {
            case LOADER_ID_GET_CONTACTS: {
                // Only rows whose type column equals 1 are loaded, sorted by the pinyin column in
                // ascending order.
                String typeSelection = "type = 1";
                loader = new DelayedCursorLoader(getHostActivity(), ContactData.getContentUri(), null,
                        typeSelection, null, "pinyin  ASC");
                break;
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A cursor with zero rows shows the empty view and hides the bottom card that holds the
        // call buttons. A null cursor falls to the else branch and shows the card.
        if (data != null && data.getCount() == 0) {
            mDefaultContactsView.setVisibility(View.VISIBLE);
            mBottom.setVisibility(View.GONE);
        } else {
            mDefaultContactsView.setVisibility(View.GONE);
            //只有联系人不为空的时候才显示拨打语音，视频的按钮
            mBottom.setVisibility(View.VISIBLE);
        }
        // The adapter gets the cursor in both branches, so an empty result also clears the list.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_contacts:
                ContainerActivity.startFragment(getHostActivity(), SearchContactFragment.class, null);
                break;
            case R.id.start_audio_button:
                // For audio, zero selected gives the empty-selection toast. With 20 selected, 20 +
                // 1 = 21 exceeds AUDIO_MAX and the limit toast shows. A selection of 1 to 19 opens
                // the dialog.
                if (mSelectedCounts == 0) {
                    toast(R.string.hint_select_empty);
                } else {
                    if (mSelectedCounts + 1 > AUDIO_MAX) {
                        toast(R.string.exceed_audio_max);
                    } else {
                        showStartGroupConfDialog("multi_audio");
                    }
                }
                // The analytics event is sent on every tap, whether or not the dialog opens.
                MobclickAgent.onEvent(getHostActivity(), "group_audio_call");
                break;
            case R.id.start_video_button:
                if (mSelectedCounts == 0) {
                    toast(R.string.hint_select_empty);
                } else {
                    // Same checks against VIDEO_MAX: 3 selected gives 4, which is allowed, while 4
                    // selected gives 5 and the limit toast.
                    if (mSelectedCounts + 1 > VIDEO_MAX) {
                        toast(R.string.exceed_video_max);
                    } else {
                        showStartGroupConfDialog("multi_video");
                    }
                }
                MobclickAgent.onEvent(getHostActivity(), "group_video_call");
                break;
        }
    }

    private void showStartGroupConfDialog(final String category) {
        // The dialog is built on the first tap and shown again on later taps; confirm starts the
        // category of the latest tap.
        mCategory = category;
        if (mStartGroupConfDialog == null) {
            mStartGroupConfDialog = new MaterialDialog(getActivity());
            mStartGroupConfDialog.setTitle(R.string.start_group_conference);
            mStartGroupConfDialog.setMessage(R.string.des_group_conference);
            mStartGroupConfDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mStartGroupConfDialog.dismiss();
                }
            });
            mStartGroupConfDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The network is checked when the user confirms, not when the dialog opens.
                    if (NetworkHelpers.isNetworkAvailable(getHostActivity())) {
                        // mUser is passed as stored, so it is null if the profile call has not
                        // finished. The adapter's selected contacts go in under EXTRA_DEST_USER.
                        Intent intent = VideoConversationActivity.getConversationIntent(getHostActivity(), mCategory, null, mUser);
                        intent.putParcelableArrayListExtra("EXTRA_DEST_USER", mAdapter.getmSelectedContactsDial());
                        intent.putExtra("EXTRA_ENTER_FROM_CALL", true);
                        intent.putExtra("executor", "call");
                        getHostActivity().startActivity(intent);
                        // The host activity is finished after the launch, so leaving the call does
                        // not return to this screen.
                        getHostActivity().finish();
                    } else {
                        // Without a network the dialog only closes; the adapter's selection is
                        // left as it was.
                        mStartGroupConfDialog.dismiss();
                        toast(R.string.toast_network_is_not_available);
                    }
                }
            });
        }
        mStartGroupConfDialog.show();
    }

    @Override
    public void OnCountsChanged(int count, boolean isAdd) {
        // The count is the new total from the adapter, and isAdd tells whether it grew.
        mSelectedCounts = count;
        if (count == 0) {
            mHintCounts.setVisibility(View.GONE);
        } else {
            mHintCounts.setVisibility(View.VISIBLE);
            mHintCounts.setText(String.format(getString(R.string.selected_counts), count));
        }
        //判断音频和视频会议是否可用，是显示不同颜色的文字
        if (count + 1 > AUDIO_MAX) {
            audioVisible(true);
        } else if (count + 1 > VIDEO_MAX) {
            audioVisible(false);
            videoVisible(true);
        } else {
            videoVisible(false);
        }
        // The warning fires when an addition reaches a limit exactly: count 19 gives 20 ==
        // AUDIO_MAX, and count 3 gives 4 == VIDEO_MAX. Removals never toast.
        if (isAdd && count + 1 == AUDIO_MAX) {
            toast(R.string.exceed_audio_max);
        } else if (isAdd && count + 1 == VIDEO_MAX) {
            toast(R.string.exceed_video_max);
        }
    }

    private void audioVisible(boolean isOverMax) {
        // Over the limit, the labels take the error colour, the icon changes and the button is
        // marked not clickable through setmIsClickable. Otherwise the normal colour and
        // clickability come back.
        if (isOverMax) {
            mMaxAudio.setTextColor(getResources().getColor(R.color.group_meeting_error));
            mAudioMeeting.setTextColor(getResources().getColor(R.color.group_meeting_error));
            mAudio.setImageResource(R.mipmap.ic_audio_group);
            mAudioBtn.setmIsClickable(false);
        } else {
            mMaxAudio.setTextColor(getResources().getColor(R.color.group_meeting_corr));
            mAudioMeeting.setTextColor(getResources().getColor(R.color.group_meeting_corr));
            mAudio.setImageResource(R.mipmap.ic_audio_corr);
            mAudioBtn.setmIsClickable(true);
        }
    }

    /**
     * Video counterpart of audioVisible, using the same colours with the video icons and button.
     */
    private void videoVisible(boolean isOverMax) {
        if (isOverMax) {
            mMaxVideo.setTextColor(getResources().getColor(R.color.group_meeting_error));
            mVideoMeeting.setTextColor(getResources().getColor(R.color.group_meeting_error));
            mVideo.setImageResource(R.mipmap.ic_video_group);
            mVideoBtn.setmIsClickable(false);
        } else {
            mMaxVideo.setTextColor(getResources().getColor(R.color.group_meeting_corr));
            mVideoMeeting.setTextColor(getResources().getColor(R.color.group_meeting_corr));
            mVideo.setImageResource(R.mipmap.ic_video_contact);
            mVideoBtn.setmIsClickable(true);
        }
    }
}
