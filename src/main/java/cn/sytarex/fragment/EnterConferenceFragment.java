/*
 * Shows one conference's details, read from a ContentValues argument, and lets the user join it.
 * onCreateView fills in the fixed fields. onStart requests the conference detail through
 * callAfterReady and starts the camera and microphone permission probes, which the Handler polls
 * for results. afterServiceReady routes each call id: the detail result fills the participant
 * line, the report call records entry, and the audio-server result opens the conversation screen.
 * onClick allows joining only when the probed permissions allow it; otherwise it shows a dialog
 * that points the user to permission settings.
 */
package cn.sytarex.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sytarex.WebViewActivity;
import cn.sytarex.banhui.R;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.sdk.model.AudioServerInfo;
import cn.sytarex.sdk.model.ConferenceInfo;
import cn.sytarex.sdk.model.GetAudioServerResult;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.support.DateUtil;
import cn.sytarex.support.PermissionUtils;
import cn.sytarex.widget.MaterialDialog;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 描述： 会议详情界面
 */
public class EnterConferenceFragment extends BaseFragment implements OnClickListener, IUmengEventDefines {
    public static final int OPEN_TYPE_OPEN = 1;
    public static final int OPEN_TYPE_VIEW = 2;

    public static final String EXTRA_OPEN_TYPE = "EXTRA_OPEN_TYPE";
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TITLE = "extra_title";
    /**
     * Category value that marks a live conference. It is compared in onCreateView for the label
     * and in onClick to choose the web page path instead of the conversation screen.
     */
    private static final CharSequence CATEGORY_LIVE = "wx_live";

    /**
     * Call ids passed to callAfterReady and matched again in afterServiceReady, so each one must
     * be distinct.
     */
    public static final int ACTION_GET_CONFERENCE_DETAIL = 2000;
    public static final int ACTION_REPORT = 2001;
    private static final int GET_AUDIO_SERVER = 2002;

    /**
     * Handler message codes used to poll the permission probes.
     */
    public static final int VIDEO_PERMISSION = 101;
    public static final int AUDIO_PERMISSION = 102;

    private View mContainer;
    private TextView mMeetingStartTime;
    private TextView mMeetingDurationTime;
    private TextView mMeetingType, mConferenceID;
    private TextView mParticipants, mMeetingPassword;
    private TextView mVideoPermission, mAudioPermission;

    private MaterialDialog mProgressDialog, mOpenAppInfoDialog, mGuideSetPermDialog;

    private ContentValues mValues;
    private User mUser;
    private String mRoomID, mID;
    /**
     * Results of the PermissionUtils probes, copied in by the Handler. Both start false, so
     * joining is refused until each probe reports back.
     */
    private int mPermissionCount = 0;

    private ConferenceInfo mConference;
    private String mBrand;

    private boolean mIsAudioPermission;
    private boolean mIsVideoPermission;
    /**
     * True for audio-only conferences, which need just the microphone permission to join.
     */
    private boolean mIsAudio = false;
    /**
     * Delay in milliseconds between polls of a probe that has not finished yet.
     */
    private static final int REPEAT_TIME = 50;

    /**
     * Polls PermissionUtils until its GetState flag for the probe is set, reposting itself every
     * REPEAT_TIME ms. If a probe takes 120 ms, the label is updated on the fourth run, at about
     * 150 ms.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VIDEO_PERMISSION:
                    if (PermissionUtils.mVideoGetState) {
                        mVideoPermission.setText(PermissionUtils.mVideoPermission ? R.string.usable : R.string.not_usable);
                        mIsVideoPermission = PermissionUtils.mVideoPermission;
                    } else {
                        mHandler.sendEmptyMessageDelayed(VIDEO_PERMISSION, REPEAT_TIME);
                    }
                    break;
                case AUDIO_PERMISSION:
                    if (PermissionUtils.mAudioGetState) {
                        mAudioPermission.setText(PermissionUtils.mAudioPermission ? R.string.usable : R.string.not_usable);
                        mIsAudioPermission = PermissionUtils.mAudioPermission ? true : false;
                    } else {
                        mHandler.sendEmptyMessageDelayed(AUDIO_PERMISSION, REPEAT_TIME);
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_fragment, container, false);
        // Keys read from this argument below are title, start_time, duration, category,
        // conference_id and room_name.
        mValues = getArguments().getParcelable("EXTRA_VALUES");
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_test);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        toolbar.setTitle(R.string.title_meeting_detail);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        mMeetingStartTime = (TextView) view.findViewById(R.id.tv_meeting_start_time);
        mMeetingDurationTime = (TextView) view.findViewById(R.id.tv_meeting_duration_time);
        mMeetingType = (TextView) view.findViewById(R.id.tv_meeting_type);
        mContainer = view.findViewById(R.id.participant_container);
        mConferenceID = (TextView) view.findViewById(R.id.conference_id);
        mParticipants = (TextView) view.findViewById(R.id.participants);
        mContainer.setVisibility(View.GONE);
        mVideoPermission = (TextView) view.findViewById(R.id.video_permission);
        mAudioPermission = (TextView) view.findViewById(R.id.audio_permission);

        toolbar.setTitle(mValues.getAsString("title"));
        mMeetingStartTime.setText(DateUtil.convertMillsToDataTime(mValues.getAsLong("start_time")));
        mMeetingDurationTime.setText(DateUtil.getDisplayDuration(mValues.getAsInteger("duration"), getString(R.string.hour), getString(R.string.minute)));
        String type = mValues.getAsString("category");
        // Maps the category string to a label. Any unmatched value keeps R.string.unknown and is
        // handled as a video conference when joining.
        int typeString = R.string.unknown;
        if (TextUtils.equals(type, "multi_audio")) {
            typeString = R.string.meeting_audio_conference;
            mIsAudio = true;
        } else if (TextUtils.equals(type, "simple_video")) {
            typeString = R.string.meeting_video_conference;
        } else if (TextUtils.equals(type, CATEGORY_LIVE)) {
            typeString = R.string.meeting_live_conference;
        }
        // Kept for onClick, which shows a manual settings guide instead of opening the app details
        // screen for two specific manufacturers.
        mBrand = Build.MANUFACTURER;
        view.findViewById(R.id.enter).setOnClickListener(this);

        mMeetingType.setText(typeString);
        // conference_id is the key for the detail request, while room_name is shown to the user
        // and used to join.
        mID = mValues.getAsString("conference_id");
        mConferenceID.setText(mValues.getAsString("room_name"));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen refreshes the participants. Each probe
        // is started before its first poll message so that the Handler has state to wait on.
        callAfterReady(ACTION_GET_CONFERENCE_DETAIL);
        PermissionUtils.videoPermission(getHostActivity());
        mHandler.sendEmptyMessage(VIDEO_PERMISSION);
        PermissionUtils.audioRecorderPermission(getHostActivity());
        mHandler.sendEmptyMessage(AUDIO_PERMISSION);
    }

    @Override
    public void afterServiceReady(final int callId, ServiceCaller caller, Object... args) {
        switch (callId) {
            case ACTION_GET_CONFERENCE_DETAIL:
                // The user is saved here because onClick needs it later for the live URL and the
                // conversation intent.
                mUser = caller.getOnlineService().getUser();
                caller.getConferenceService().getConferenceDetail(mID, new ICallback() {
                    @Override
                    public void done(Result result) {
                        // On error mConference keeps its previous value, which is null on first
                        // load, and setupRecyclerView then hides the participant container.
                        if (result.getError() == null) {
                            mConference = (ConferenceInfo) result.getResult();
                        }
                        // The view update is posted to the UI thread because this result arrives
                        // through a service callback.
                        getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupRecyclerView();
                            }
                        });
                    }

                });
                break;
            case ACTION_REPORT:
                caller.getConferenceService().reportEnterRoom(mValues.getAsString("room_name"));
                break;

            case GET_AUDIO_SERVER:
                caller.getConferenceService().getAudioServer((String) args[0], new ICallback() {
                    @Override
                    public void done(Result result) {
                        // On failure the progress dialog shown by onClick is closed, and the user
                        // stays on this screen.
                        if (result.getError() != null) {
                            dismissProgressDialog();
                            toast(getString(R.string.toast_get_info_failed));
                            return;
                        }
                        GetAudioServerResult.TurnServerList turnServerList = (GetAudioServerResult.TurnServerList) result.getResult();
                        String mRoomUrl = turnServerList.mediaserver;
                        ArrayList<AudioServerInfo> mturnServers = turnServerList.turnservers;
                        String serverType = turnServerList.server_type;

                        dismissProgressDialog();

                        // Finishing the host first closes this detail screen once the conversation
                        // starts. getHostActivity is still used afterwards, and its cached
                        // fallback covers a null getActivity.
                        getHostActivity().finish();
                        String category = mValues.getAsString("category");
                        String roomID = mValues.getAsString("room_name");
                        Intent intent = VideoConversationActivity.getConversationIntent(getHostActivity(), category,
                                roomID, mUser);
                        intent.putExtra("media_server", mRoomUrl);
                        intent.putExtra("turn_servers", mturnServers);
                        intent.putExtra("server_type", serverType);
                        intent.putExtra("executor", "meeting_record");
                        getHostActivity().startActivity(intent);
                    }
                });
                break;
        }
    }

    private void setupRecyclerView() {
        // Hides the container when there is no detail or the participant list is empty.
        if (mConference == null || mConference.participants == null || mConference.participants.size() <= 0) {
            mContainer.setVisibility(View.GONE);
        } else {
            final StringBuilder names = new StringBuilder();
            final int size = mConference.participants.size();
            int index = 0;
            String comma = "";

            // getString needs an attached fragment, and this runs from a network callback that may
            // arrive after detach. In that case the names are joined with no separator.
            if (isAdded()) {
                comma = getString(R.string.comma);
            }
            for (ConferenceInfo.ParticipantInfo participantInfo : mConference.participants) {
                names.append(participantInfo.name);
                index++;
                // A separator is added after every name except the last. For three names A, B, C,
                // index 1 and 2 are below 3, so the result is A, B and C joined by two commas.
                if (index < size) {
                    names.append(comma);
                }
            }
            mParticipants.setText(names.toString());
            mContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enter:
                // Audio conferences need only the microphone, and every other category needs both
                // permissions. For example, a video conference with the microphone granted but the
                // camera denied goes to the settings dialogs.
                if ((mIsAudio && mIsAudioPermission) || (!mIsAudio && (mIsAudioPermission && mIsVideoPermission))) {
                    String category = mValues.getAsString("category");
                    String roomID = mValues.getAsString("room_name");
                    // Stored before doMeetingLive runs, because that method builds its URL from
                    // mRoomID.
                    mRoomID = roomID;
                    if (TextUtils.equals(category, CATEGORY_LIVE)) {
                        doMeetingLive(mUser.getName(), mUser.getID(), mUser.getImg());
                        getHostActivity().finish();
                    } else {
                        // The entry report is sent separately and its result is ignored. The
                        // progress dialog is shown only when the server request was actually
                        // dispatched, because callAfterReady returns false without network.
                        callAfterReady(ACTION_REPORT);
                        if (callAfterReady(GET_AUDIO_SERVER, roomID)) {
                            showProgressDialog(getString(R.string.dialog_des_geting_room_info));
                        }
                    }
                } else {
                    if (TextUtils.equals(mBrand, "HUAWEI") || TextUtils.equals(mBrand, "Meizu")) {
                        showGuideSetPermDialog();
                    } else {
                        showOpenAppInfoDialog();
                    }
                }
                // The analytics event is logged on every tap of the enter button, whether or not
                // joining goes ahead.
                Map<String, String> map_value = new HashMap<>();
                map_value.put("TYPE", "meeting_detail");
                MobclickAgent.onEvent(getHostActivity(), "enter_meeting", map_value);
                break;

            default:
                break;
        }
    }

    @Override
    protected void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void showProgressDialog(String text) {
        if (mProgressDialog == null) {
            mProgressDialog = new MaterialDialog(getHostActivity());
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
            mProgressDialog.setContentView(view);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
        }
        TextView textView = (TextView) mProgressDialog.getContentView().findViewById(R.id.text_progress_des);
        textView.setText(text);
        mProgressDialog.show();
    }

    private void doMeetingLive(String userName, String userId, String userImg) {
        Intent intent = new Intent(getHostActivity(), WebViewActivity.class);
        // The user name and image are URL-encoded with Uri.encode, while the room id and user id
        // are appended as they are.
        String url = URI_WX_LIVE + mRoomID + "?system=app&user_id=" + userId + "&user_name=" + Uri.encode(userName) + "&user_img="
                + Uri.encode(userImg);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, getString(R.string.meeting_live_conference));
        intent.putExtra("wx_live", true);
        startActivity(intent);
    }

    /**
     * A plain instruction dialog: both buttons only close it, leaving the user to change
     * permissions by hand.
     */
    private void showGuideSetPermDialog() {
        if (mGuideSetPermDialog == null) {
            mGuideSetPermDialog = new MaterialDialog(getHostActivity());
            mGuideSetPermDialog.setTitle(R.string.title_open_app_info)
                    .setMessage(R.string.des_guide_setting_permission)
                    .setPositiveButton(R.string.action_confirm, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mGuideSetPermDialog.dismiss();
                        }
                    }).setNegativeButton(R.string.action_cancel, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGuideSetPermDialog.dismiss();
                }
            });
        }
        mGuideSetPermDialog.show();
    }

    public void showOpenAppInfoDialog() {
        if (mOpenAppInfoDialog == null) {
            mOpenAppInfoDialog = new MaterialDialog(getHostActivity());
            mOpenAppInfoDialog.setTitle(R.string.title_open_app_info).setMessage(R.string.des_open_app_info)
                    .setPositiveButton(R.string.action_confirm, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Opens the system app details screen for this package. Any
                                // exception from starting it is ignored, so the dialog still
                                // closes.
                                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.parse("package:" + getHostActivity().getPackageName()));
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                            mOpenAppInfoDialog.dismiss();
                        }
                    }).setNegativeButton(R.string.action_cancel, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOpenAppInfoDialog.dismiss();
                }
            });
        }
        mOpenAppInfoDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result so that PermissionUtils can set the state flags the Handler is
        // polling.
        PermissionUtils.requestPermissionsResult(requestCode, permissions, grantResults);
    }
}
