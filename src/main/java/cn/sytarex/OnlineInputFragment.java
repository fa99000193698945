/*
 * Runs the home screen for joining or starting conferences. The user types or scans a room code,
 * picks a past code from the drop-down, or taps create audio, create video or arrange. Joining
 * runs doCheckRoomType, then afterServiceReady fetches the room type and media servers. It may
 * switch the shared progress dialog into a password prompt, and startConference then opens either
 * the conversation activity or the live web page. Creating goes through createConference and the
 * same afterServiceReady switch, which stores the new room and servers before starting. A cursor
 * loader fetches the earliest running or upcoming conference, and displayStatus uses mUser and
 * mConferenceData to choose between the register hint, the share hint and that conference card.
 */
package cn.sytarex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sytarex.banhui.MainActivity;
import cn.sytarex.banhui.R;
import cn.sytarex.conference.RecentConferenceAdapter;
import cn.sytarex.conference.RecentConferenceItem;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.fragment.EnterConferenceFragment;
import cn.sytarex.qrcode.CaptureActivity;
import cn.sytarex.sdk.SytarexException;
import cn.sytarex.sdk.model.ConferenceInfo;
import cn.sytarex.sdk.model.CreateRoomServerResult;
import cn.sytarex.sdk.model.EnterRoomServerResult;
import cn.sytarex.sdk.model.GetAudioServerResult;
import cn.sytarex.sdk.model.RoomTypeResult;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.conference.Conference;
import cn.sytarex.support.DateUtil;
import cn.sytarex.support.DelayedCursorLoader;
import cn.sytarex.support.UriDecoder;
import cn.sytarex.utils.CacheUtiles;
import cn.sytarex.widget.MaterialDialog;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for every button on the screen and for the login prompt's close icon,
 * and supplies the loader callbacks that fill the next-conference card.
 */
public class OnlineInputFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> ,IUmengEventDefines{
    private static final String TAG = "OnlineInputFragment";
    /**
     * Request code for the scanner activity; onFragmentResult reacts only to this code.
     */
    public static final int REQUEST_CODE_QRCODE = 1000;
    /**
     * Call ids handed to callAfterReady; afterServiceReady switches on the same values to decide
     * which service request to make.
     */
    private static final int ACTION_CHECK_ROOM_TYPE = 1002;
    private static final int ACTION_GET_USER_INFO = 1003;
    private static final int ACTION_CHECK_AUTH = 1004;
    private static final int ACTION_CREATE_CONFERENCE = 1005;
    /**
     * Loader id for the next-conference query, restarted on every resume.
     */
    private static final int LOADER_ID_GET_CONFERENCE_FIRST = 1006;
    /**
     * Intent extra key from which onFragmentResult reads the scanned text.
     */
    public static final String EXTRA_QRCODE_RESULT = "qrcode_result";
    /**
     * Extra keys for the title and address that doMeetingLive hands to WebViewActivity.
     */
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_URL = "extra_url";

    /**
     * Room category for video rooms: sent when creating a video room, accepted by enterConference,
     * and used to choose the video icon on the conference card.
     */
    private static final String CATEGORY_VIDEO = "simple_video";
    /**
     * Room type sent as the first argument of createTempRoom.
     */
    private static final String TYPE_TEMP = "temporary";
    /**
     * Rooms of this category open the live web page through doMeetingLive instead of the
     * conversation activity.
     */
    private static final CharSequence CATEGORY_LIVE = "wx_live";
    /**
     * Request code used when asking for camera permission before scanning.
     */
    public static final int QR_SCANNER = 107;
    /**
     * Room code input; its drop-down lists recent rooms through mAdapter.
     */
    private AutoCompleteTextView mInterviewCode;
    /*定义的是输入fragment中的第一行*/
    private ImageView mPullDown;
    private View mQrScanner;
    private View mCreateVideo;
    private View mCreateAudio;
    private View mArrangeMeeting;
    /*定义第二行，是判断三个登录状态（登录，未登录，进行中）的相关组件*/
    private RelativeLayout mRlHintRegister;
    private RelativeLayout mRlPlaying;
    private RelativeLayout mRlHintShare;
    private ImageView mLogin;
    /*定义第三个fragment中的正在进行的会议*/
    private ImageView mMeetingType;
    private TextView mMeetingName;
    private TextView mMeetingHost;
    private TextView mMeetingRoomNumber;
    private TextView mMeetingStartTime;
    private TextView mMeetingDuration;
    private CardView mCardView;

    /**
     * Recent room codes, newest first, loaded from and saved to CacheUtiles; doSaveConference
     * moves a re-entered code to the front instead of adding a second entry.
     */
    private ArrayList<RecentConferenceItem> mRecentConferences = new ArrayList<>();
    /**
     * A single dialog that serves as both a progress view and a password prompt;
     * showInputableProgressDialog switches it to the progress layout and showEditDialog to the
     * password layout.
     */
    private MaterialDialog mInputadbleProgressDialog;
    private View mStartInterview;
    /**
     * Room details from the last room-type lookup; the password check and the nickname dialog read
     * them, so those steps only work after a lookup has succeeded.
     */
    private RoomTypeResult.RoomType mRoomType;
    private String mRoomUrl;
    /**
     * Room id sent to the services: first the typed code with dashes removed, then replaced by the
     * room_name the server returns from lookup or creation.
     */
    private String mRoomID;
    /**
     * Signed-in user, or null when logged out; refreshed on resume and before each room lookup,
     * and it decides the status panel, the login prompts and which name joins a live room.
     */
    private User mUser;
    private String mCategory;
    private MaterialDialog mLoginPromptDialog;
    private MaterialDialog mSetNickNameDialog;
    private EditText mSetNickName;
    private RecentConferenceAdapter mAdapter;
    /**
     * Turn server list from the last lookup or creation, passed on as the "turn_servers" extra.
     */
    private ArrayList mturnServers;
    private String mServerType;
    private LinearLayout mLlView;
    private EditText mEtPassword;
    private TextView mTvDialogTitle;
    private LinearLayout mLlInputPwdView;
    /*会议部分的获取*/
    private Conference mConferenceData;
    private RelativeLayout mTypeColor;
    private TextView mTypeText;
    private int typeImg = -1;
    /**
     * Start, end and current time of the loaded conference in milliseconds; onLoadFinished sets
     * them and the rl_playing click compares them.
     */
    private Long mStartTime;
    private Long mEndTime;
    private Long mCurrentTime;
    private View mDefaultStatus;
    /**
     * Host activity cast to MainActivity on first use when the user taps an upcoming conference.
     */
    private MainActivity mMainActivity;
    /*进来时是否创建的是音频会议*/
    private boolean mIsCreateAudio = false;
    /*进入会议的来源*/
    private String mFromType;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // initView must run before the listeners are attached, because it assigns every view field
        // used below.
        View view = inflater.inflate(R.layout.fragment_online_input, container, false);
        initView(view);
        mLogin.setOnClickListener(this);
        mRlHintShare.setOnClickListener(this);
        mStartInterview.setOnClickListener(this);
        mQrScanner.setOnClickListener(this);
        mCreateAudio.setOnClickListener(this);
        mCreateVideo.setOnClickListener(this);
        mArrangeMeeting.setOnClickListener(this);
        mPullDown.setOnClickListener(this);
        mPullDown.setOnClickListener(this);
        // Keeps the empty initial list when the cache holds no recent rooms.
        if (CacheUtiles.getRecentRooms(getHostActivity()) != null) {
            mRecentConferences = CacheUtiles.getRecentRooms(getHostActivity());
        }
        // The drop-down adapter is only attached when there is history to show.
        if (!(mRecentConferences.size() == 0) && !(mRecentConferences == null)) {
            mAdapter = new RecentConferenceAdapter(getHostActivity(), mRecentConferences);
            mInterviewCode.setAdapter(mAdapter);
        }
        // Suggestions appear after a single typed character.
        mInterviewCode.setThreshold(1);
        mPullDown.setOnClickListener(this);
        return view;
    }

    //初始化控件
    private void initView(View view) {
        mInterviewCode = (AutoCompleteTextView) view.findViewById(R.id.interview_code);
        mPullDown = (ImageView) view.findViewById(R.id.bg_pull_down);
        mStartInterview = view.findViewById(R.id.start_interview);
        mQrScanner = view.findViewById(R.id.qr_scanner);
        mCreateAudio = view.findViewById(R.id.create_audio);
        mCreateVideo = view.findViewById(R.id.create_video);
        mArrangeMeeting = view.findViewById(R.id.arrange_meeting);
        mRlHintRegister = (RelativeLayout) view.findViewById(R.id.rl_hint_register);
        mRlPlaying = (RelativeLayout) view.findViewById(R.id.rl_playing);
        mRlHintShare = (RelativeLayout) view.findViewById(R.id.rl_hint_share);
        mLogin = (ImageView) view.findViewById(R.id.iv_login);
        mMeetingType = (ImageView) view.findViewById(R.id.iv_meeting_type);
        mMeetingName = (TextView) view.findViewById(R.id.meeting_name);
        mMeetingHost = (TextView) view.findViewById(R.id.meeting_host);
        mMeetingRoomNumber = (TextView) view.findViewById(R.id.meeting_room_number);
        mMeetingStartTime = (TextView) view.findViewById(R.id.meeting_start_time);
        mMeetingDuration = (TextView) view.findViewById(R.id.meeting_duration);
        mCardView = (CardView) view.findViewById(R.id.card_view);
        mTypeColor = (RelativeLayout) view.findViewById(R.id.type_color);
        mTypeText = (TextView) view.findViewById(R.id.type_text);
        mDefaultStatus = view.findViewById(R.id.default_status);
    }

    /**
     * Chooses one of three panels. Logged out shows the default area plus the register hint.
     * Logged in with no conference loaded shows the default area plus the share hint. Logged in
     * with a conference loaded hides both and shows the conference card.
     */
    private void displayStatus() {
        /*如果当前没有登录，默认界面显示，提示注册的界面是显示的*/
        if (mUser == null) {
            mDefaultStatus.setVisibility(View.VISIBLE);
            mRlHintRegister.setVisibility(View.VISIBLE);
            mRlPlaying.setVisibility(View.GONE);
            mRlHintShare.setVisibility(View.GONE);
        } else {
            /*如果当前没有正在开始的会议,默认界面是显示的,
            提示分享的界面是显示的。*/
            if (mConferenceData == null) {
                mDefaultStatus.setVisibility(View.VISIBLE);
                mRlHintRegister.setVisibility(View.GONE);
                mRlPlaying.setVisibility(View.GONE);
                mRlHintShare.setVisibility(View.VISIBLE);
            } else {
                /*如果如果当前正在开始会议，上面的两个默认界面都会是消失的*/
                mDefaultStatus.setVisibility(View.GONE);
                mRlHintRegister.setVisibility(View.GONE);
                mRlPlaying.setVisibility(View.VISIBLE);
                mRlHintShare.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Public no-argument constructor, which the Android framework needs to re-create the fragment.
     */
    public OnlineInputFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the user on every resume. The loader is restarted because its query embeds the
        // current time. displayStatus runs right away with the previous values and again from
        // onLoadFinished.
        callAfterReady(false, ACTION_GET_USER_INFO, "onCreate");
        getLoaderManager().restartLoader(LOADER_ID_GET_CONFERENCE_FIRST, null, this);
        displayStatus();
        /*输入邀请码界面*/
        String code = CacheUtiles.getCode(getHostActivity());
        if (!TextUtils.isEmpty(code)) {
            Uri uri = Uri.parse(code);
            if (uri != null) {
                UriDecoder.CodeItem item = UriDecoder.decodeUri(uri);
                if (item != null && !TextUtils.isEmpty(item.sytarex_code)) {
                    if (TextUtils.equals(item.action, "meeting")) {
                    }
                    mInterviewCode.setText(item.sytarex_code);
                    if (!TextUtils.isEmpty(item.sytarex_code)) {
                        // Puts the cursor after the inserted code so the user can keep typing.
                        mInterviewCode.setSelection(item.sytarex_code.length());
                    }
                    CacheUtiles.saveCode(null, getHostActivity());
                }
            }
        }
    }

    /**
     * Fills the code field from the room code decoded from a new intent's data URI; the
     * mInterviewCode null check covers intents that arrive before the view exists.
     */
    public void onFragmentNewIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            UriDecoder.CodeItem item = UriDecoder.decodeUri(uri);
            if (item != null && !TextUtils.isEmpty(item.sytarex_code)) {
                if (TextUtils.equals(item.action, "meeting")) {
                }
                if (mInterviewCode != null) {
                    mInterviewCode.setText(item.sytarex_code);
                }
            }
        }
    }

    /**
     * Lets the host trigger a service call by id with no arguments; afterServiceReady handles the
     * result.
     */
    public void fragmentCallAfterReady(int callId) {
        callAfterReady(callId);
    }

    @Override
    public void onClick(View v) {
        // Each create or arrange button shows the login prompt for logged-out users, yet still
        // logs its analytics event.
        switch (v.getId()) {
            //从本地弹出的对话框中退出页面。
            case R.id.close_dialog:
                mLoginPromptDialog.dismiss();
                break;
            case R.id.create_video:
                if (mUser == null) {
                    showLoginPrompt();
                } else {
                    createConference(false);
                }
        /*判断点击创建视频会议的按钮*/
                MobclickAgent.onEvent(getHostActivity(), "create_video_meeting");
                // Marks the entry point, which enterConference later sends as the "executor"
                // extra.
                mFromType = "create_meeting";
                break;
            case R.id.create_audio:
                if (mUser == null) {
                    showLoginPrompt();
                } else {
                    createConference(true);

                }
                MobclickAgent.onEvent(getHostActivity(), "create_audio_meeting");
                mFromType = "create_meeting";
                break;
            case R.id.arrange_meeting:
                if (mUser == null) {
                    showLoginPrompt();
                } else {
                    ContainerActivity.startFragment(getActivity(), ArrangeMeetingFragment.class, null);
                }
                MobclickAgent.onEvent(getHostActivity(), "arrange_meeting");

                break;
            case R.id.bg_pull_down:
                mInterviewCode.showDropDown();
                MobclickAgent.onEvent(getHostActivity(), "meeting_history");
                break;
            case R.id.qr_scanner:
                // From Android 6.0 on without camera permission, this tap only asks for it; the
                // scanner is not opened now. The request goes through the host activity, so the
                // grant callback arrives there with code QR_SCANNER.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getHostActivity(), new String[]{Manifest.permission.CAMERA}, QR_SCANNER);
                } else {
                    Intent intent = new Intent(getActivity(), CaptureActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_QRCODE);
                }
                MobclickAgent.onEvent(getHostActivity(), "qr_code");
                break;
            case R.id.start_interview:
                // doCheckRoomType validates the code and starts the lookup, and doSaveConference
                // records the trimmed code in history; an empty code gets a toast and is not
                // saved.
                String roomId = mInterviewCode.getText().toString().trim();
                doCheckRoomType();
                doSaveConference(roomId);
                Map<String, String> map_value = new HashMap<>();
                map_value.put("TYPE", "homepage");
                MobclickAgent.onEvent(getHostActivity(), "enter_meeting", map_value);
                mFromType = "room_id";
                break;
            /*点击直接登录，跳转到登录的页面*/
            case R.id.iv_login:
                Intent intent = new Intent(getHostActivity(), LoginActivity.class);
                startActivity(intent);

                Map<String, String> enter_value = new HashMap<>();
                enter_value.put("TYPE", "homepage");
                MobclickAgent.onEvent(getHostActivity(), "login_entry", enter_value);
                break;
            /*点击邀请好友的按钮*/
            case R.id.rl_hint_share:
                // The share hint is only visible when mUser is set (see displayStatus), so a user
                // name is there to put in the message.
                ShareActivity2.shareMessage(getHostActivity(), mUser.getName() + getString(R.string.share_contact));
                Map<String, String> value = new HashMap<>();
                value.put("TYPE", "homepage");
                MobclickAgent.onEvent(getHostActivity(), "recommend_friend_entry", value);
                break;
            /*点击进入相应的会议*/
            case R.id.rl_playing:
                // The card is clickable only after onLoadFinished has set the times. A running
                // conference opens EnterConferenceFragment with the stored values. An upcoming one
                // calls MainActivity.toMeetingFragment with 2. A finished one does nothing.
                if ((mCurrentTime < mEndTime) && (mCurrentTime > mStartTime)) {
                    if (mConferenceData != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("EXTRA_VALUES", mConferenceData.getAllValues());
                        ContainerActivity.startFragment(getHostActivity(), EnterConferenceFragment.class, bundle);

                    }
                } else if (mCurrentTime < mStartTime) {
                    if (mMainActivity == null) {
                        mMainActivity = (MainActivity) getHostActivity();
                    }
                    mMainActivity.toMeetingFragment(2);
                }
                break;
        }
    }

    /**
     * Puts a code at the front of history with the current time. Example: list [A, B, C] and
     * saving B gives [B, A, C]. The list is then persisted and the drop-down adapter rebuilt.
     */
    private void doSaveConference(String conferenceID) {
        if (TextUtils.isEmpty(conferenceID)) {
            return;
        }
        if (mRecentConferences == null) {
            mRecentConferences = new ArrayList<>();
        }
        RecentConferenceItem item = new RecentConferenceItem(conferenceID, System.currentTimeMillis());
        // Only the first entry with the same room name is removed before the new one is inserted.
        for (int i = 0; i < mRecentConferences.size(); i++) {
            if (TextUtils.equals(mRecentConferences.get(i).getRoomName(), conferenceID)) {
                mRecentConferences.remove(i);
                break;
            }
        }
        mRecentConferences.add(0, item);
        CacheUtiles.saveRecentRooms(getHostActivity(), mRecentConferences);
        if (!(mRecentConferences.size() == 0) && !(mRecentConferences == null)) {
            mAdapter = new RecentConferenceAdapter(getHostActivity(), mRecentConferences);
            mInterviewCode.setAdapter(mAdapter);
        }
    }

    /**
     * Example: isAudio true sends "temporary" and "multi_audio", which afterServiceReady reads as
     * args[0] and args[1]. The progress dialog is shown only when callAfterReady returns true, and
     * mIsCreateAudio is kept for when the reply arrives.
     */
    private void createConference(boolean isAudio) {
        mIsCreateAudio = isAudio;
        if (callAfterReady(ACTION_CREATE_CONFERENCE, TYPE_TEMP, isAudio ? "multi_audio" : CATEGORY_VIDEO)) {
            ((BasicActivity) getActivity()).showProgressDialog(isAudio ? R.string.dialog_des_create_audio_conference : R.string.dialog_des_create_video_conference);
        }
    }

    /**
     * Example: "123-456-789" sets mRoomID to "123456789", while the lookup is sent the trimmed
     * code with dashes kept. An empty code only shows a toast.
     */
    private void doCheckRoomType() {
        String code = mInterviewCode.getText().toString().trim();
        mRoomID = code.replaceAll("-", "");
        if (TextUtils.isEmpty(code)) {
            ((BasicActivity) getActivity()).toast(R.string.toast_please_input_conference_code);
        } else {
            if (callAfterReady(ACTION_CHECK_ROOM_TYPE, code)) {
                showInputableProgressDialog(getString(R.string.dialog_des_geting_room_info));
            }
        }
    }

    /**
     * Logged-out users need a cached nickname. Without one the nickname dialog asks for it and
     * continues the join from its confirm button. Logged-in users join live rooms with their name,
     * id and image.
     */
    public void startConference(String type) {
        if (mUser == null) {
            String mNickName = CacheUtiles.getNickName(getHostActivity());
            if (TextUtils.isEmpty(mNickName)) {
                showSetNickNameDialog(getString(R.string.title_set_nickname));
            } else {
                if (TextUtils.equals(type, CATEGORY_LIVE)) {
                    doMeetingLive(mNickName, null, null);
                } else {
                    enterConference(type);
                }
            }
        } else {
            if (TextUtils.equals(type, CATEGORY_LIVE)) {
                doMeetingLive(mUser.getName(), mUser.getID(), mUser.getImg());
            } else {
                enterConference(type);
            }
        }
    }

    /**
     * Only the four media categories open the conversation activity, carrying the room id, user
     * and the servers from the last lookup or creation; any other type only shows a toast.
     */
    private void enterConference(String type) {
        if (TextUtils.equals(type, "multi_audio") ||
                TextUtils.equals(type, CATEGORY_VIDEO) ||
                TextUtils.equals(type, "multi_video") ||
                TextUtils.equals(type, "simple_audio")) {
            Intent intent = VideoConversationActivity.getConversationIntent(getActivity(), type, mRoomID, mUser);
            intent.putExtra("media_server", mRoomUrl);
            intent.putExtra("turn_servers", mturnServers);
            intent.putExtra("server_type", mServerType);
      /*标记进入会议的来源*/
            intent.putExtra("executor", mFromType);
            startActivity(intent);
        } else {
            toast("暂时不支持的会议类型 ：" + type);
        }

    }

    /**
     * Builds the live page address from URI_WX_LIVE, the room id and a query with the URL-encoded
     * user id, name and image; guests pass null for id and image.
     */
    private void doMeetingLive(String userName, String userId, String userImg) {
        Intent intent = new Intent(getHostActivity(), WebViewActivity.class);
        String url = URI_WX_LIVE + mRoomID + "?system=app&user_id=" + Uri.encode(userId) + "&user_name=" + Uri.encode(userName) + "&user_img=" + Uri.encode(userImg);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, getString(R.string.meeting_live_conference));
        intent.putExtra("wx_live", true);
        startActivity(intent);
    }

    @Override
    public void afterServiceReady(int callId, final ServiceCaller caller, Object... args) {
        switch (callId) {
            case ACTION_CHECK_ROOM_TYPE:
                // The user is re-read before the lookup so startConference sees the current login
                // state.
                mUser = caller.getOnlineService().getUser();
                caller.getOnlineService().getRoomType((String) args[0], new ICallback() {
                    @Override
                    public void done(Result result) {
                        // On failure the progress dialog closes. An exception whose message is
                        // meant for the user is shown; any other error shows a generic failure
                        // toast.
                        if (result.getError() != null) {
                            dismissEditableProgressDialog();
                            Throwable throwable = result.getError();
                            if (throwable instanceof SytarexException) {
                                // Expired-auth errors raise no toast here. Other SytarexExceptions
                                // show their own message.
                                Boolean isAutExpired = ((SytarexException) throwable).isAutExpired();
                                if (!isAutExpired) {
                                    ((BasicActivity) getActivity()).toast(((SytarexException) throwable).getMessage());
                                }

                            } else {
                                ((BasicActivity) getActivity()).toast(getString(R.string.toast_get_info_failed));
                            }

                        } else {
                            // A successful reply carries both the room type and the media server
                            // list; mRoomID is replaced by the server's room_name here.
                            EnterRoomServerResult enterRoomServerResult = (EnterRoomServerResult) result.getResult();
                            mRoomType = enterRoomServerResult.roomTypeResult.data;
                            GetAudioServerResult.TurnServerList serverList = enterRoomServerResult.serverResult.data;
                            mRoomID = mRoomType.room_name;
                            mCategory = mRoomType.room_category;
                            mRoomUrl = serverList.mediaserver;
                            mturnServers = serverList.turnservers;
                            mServerType = serverList.server_type;
                            // Password rooms keep the dialog open and switch it to the password
                            // layout; other rooms start right away and close the dialog.
                            if (mRoomType.password_required) {
                                showEditDialog();
                            } else {
                                startConference(mRoomType.room_category);

                                dismissEditableProgressDialog();
                            }
                        }
                    }
                });
                break;
            case ACTION_GET_USER_INFO:
                mUser = caller.getOnlineService().getUser();
                break;
            case ACTION_CHECK_AUTH:
                // The password comes from the dialog's confirm button. The check uses mRoomID and
                // mRoomType from the previous lookup, so it must follow a successful
                // ACTION_CHECK_ROOM_TYPE.
                String password = (String) args[0];
                caller.getOnlineService().checkRoomAuth(mRoomID, mRoomType.room_type, password, new ICallback() {
                    @Override
                    public void done(final Result result) {
                        // The reply is handled on the UI thread. An error or a false result
                        // returns the dialog to the password layout with an "incorrect password"
                        // toast; true starts the room with the looked-up category.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.getError() != null) {
                                    showEditDialog();
                                    toast(R.string.error_incorrect_password);
                                } else {
                                    dismissEditableProgressDialog();
                                    Boolean success = (Boolean) result.getResult();
                                    if (success) {
                                        startConference(mCategory);
                                    } else {
                                        showEditDialog();
                                        toast(R.string.error_incorrect_password);
                                    }
                                }
                            }
                        });

                    }
                });
                break;
            case ACTION_CREATE_CONFERENCE:
                // args[0] is the room type and args[1] the category, as passed by
                // createConference.
                caller.getConferenceService().createTempRoom((String) args[0], (String) args[1], null, new ICallback() {
                    @Override
                    public void done(final Result result) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BasicActivity) getActivity()).dismissProgressDialog();
                                if (result.getError() != null) {
                                    Throwable throwable = result.getError();
                                    if (throwable instanceof SytarexException) {
                                        Boolean isAutExpired = ((SytarexException) throwable).isAutExpired();
                                        if (!isAutExpired) {
                                            ((BasicActivity) getActivity()).toast(((SytarexException) throwable).getMessage());
                                        }

                                    } else {
                                        ((BasicActivity) getActivity()).toast(getString(R.string.toast_create_conference_failed));
                                    }
                                    // On failure nothing below runs, so the room fields keep their
                                    // previous values.
                                    return;
                                }
                                // On success the new room id and servers are stored, the room goes
                                // into history, and the category is chosen from mIsCreateAudio.
                                CreateRoomServerResult createRoomServerResult = (CreateRoomServerResult) result.getResult();
                                ConferenceInfo info = createRoomServerResult.createRoomResult.data;
                                mRoomID = info.room_name;
                                GetAudioServerResult.TurnServerList serverList = createRoomServerResult.serverResult.data;
                                mRoomUrl = serverList.mediaserver;
                                mturnServers = serverList.turnservers;
                                mServerType = serverList.server_type;
                                doSaveConference(mRoomID);
                                startConference(mIsCreateAudio ? "multi_audio" : CATEGORY_VIDEO);
                            }
                        });

                    }
                });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both this override and hosts that call onFragmentResult directly reach the same
        // handling.
        onFragmentResult(requestCode, resultCode, data);
    }

    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_QRCODE:
                // A cancelled scan does nothing; data is only read when the result is OK.
                if (Activity.RESULT_OK == resultCode) {
                    String qrcodeResult = data.getStringExtra(EXTRA_QRCODE_RESULT);
                    onQRresult(qrcodeResult);
                }
                break;
        }
    }

    /**
     * Only fills the code field; the user still has to tap start to join. Empty input is ignored,
     * and text that does not decode to a room code shows the invalid-QR toast.
     */
    public void onQRresult(String qrcodeResult) {
        if (TextUtils.isEmpty(qrcodeResult)) {
            return;
        }
        Uri uri = Uri.parse(qrcodeResult);
        UriDecoder.CodeItem codeItem = UriDecoder.decodeUri(uri);
        // Undecodable scans only show the "invalid" toast.
        if (codeItem == null || TextUtils.isEmpty(codeItem.sytarex_code)) {
            Toast.makeText(getActivity(), R.string.toast_invalid_qrcode, Toast.LENGTH_SHORT).show();
            return;
        }
        mInterviewCode.setText(codeItem.sytarex_code);
    }

    /**
     * 显示可编辑的进度框, 调用此处, 务必在非异步及主线程中
     *
     * @param content String
     */
    protected void showInputableProgressDialog(String content) {
        if (mInputadbleProgressDialog == null) {
            mInputadbleProgressDialog = new MaterialDialog(getActivity());
            View inputProgressView = getActivity().getLayoutInflater().inflate(R.layout.dialog_online_input_progress, null);
            mTvDialogTitle = (TextView) inputProgressView.findViewById(R.id.tv_dialog_title);
            mEtPassword = (EditText) inputProgressView.findViewById(R.id.et_pwd);
            mLlView = (LinearLayout) inputProgressView.findViewById(R.id.ll_view);
            mLlInputPwdView = (LinearLayout) inputProgressView.findViewById(R.id.ll_input_pwd_view);

            mInputadbleProgressDialog.setContentView(inputProgressView);
            mInputadbleProgressDialog.setCanceledOnTouchOutside(false);
            mInputadbleProgressDialog.setCancelable(false);
            mInputadbleProgressDialog.setPositiveButton(R.string.title_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = mEtPassword.getText().toString().trim();
                    if (TextUtils.isEmpty(password)) {
                        toast(R.string.password);
                    } else {
                        if (callAfterReady(ACTION_CHECK_AUTH, password)) {
                            showInputableProgressDialog(getString(R.string.dialog_des_confirming));
                        }
                    }
                }
            });
            mInputadbleProgressDialog.setNegativeButton(R.string.title_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInputadbleProgressDialog.dismiss();
                }
            });
        }
        // Every call resets the dialog to progress mode: both buttons, the password field and the
        // title are hidden, and the progress container shows the given text.
        mEtPassword.setFocusable(true);
        mEtPassword.setFocusableInTouchMode(true);
        mEtPassword.requestFocus();
        mInputadbleProgressDialog.getNegativeButton().setVisibility(View.GONE);
        mInputadbleProgressDialog.getPositiveButton().setVisibility(View.GONE);
        mEtPassword.setVisibility(View.GONE);
        mTvDialogTitle.setVisibility(View.GONE);
        mLlView.setVisibility(View.VISIBLE);
        TextView textView = (TextView) mInputadbleProgressDialog.getContentView().findViewById(R.id.text_progress_des);
        textView.setText(content);
        mInputadbleProgressDialog.show();
        // One second after showing, the keyboard is requested for the password field on the UI
        // thread. The field may be hidden at that point.
        mEtPassword.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(mEtPassword);
            }
        }, 1000);

    }

    /**
     * 关闭可编辑的进度框
     */
    protected void dismissEditableProgressDialog() {
        if (mInputadbleProgressDialog != null) {
            mInputadbleProgressDialog.dismiss();
        }
    }

    /**
     * Built once. Confirm saves a non-empty nickname and continues with mRoomType's category,
     * either the live page or enterConference, so mRoomType must already be set by a lookup.
     * Cancel closes both dialogs.
     */
    private void showSetNickNameDialog(String title) {
        if (mSetNickNameDialog == null) {
            mSetNickNameDialog = new MaterialDialog(getActivity());
            View v = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_set_nickname, null);
            mSetNickName = (EditText) v.findViewById(R.id.et_set_nickname);
            mSetNickNameDialog.setContentView(v);
            mSetNickNameDialog.setCanceledOnTouchOutside(false);
            mSetNickNameDialog.setCancelable(false);
            mSetNickNameDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String nickName = mSetNickName.getText().toString().trim();
                    if (TextUtils.isEmpty(nickName)) {
                        toast(R.string.dialod_promot);
                    } else {
                        mSetNickNameDialog.dismiss();
                        CacheUtiles.saveNickName(nickName, getActivity());
                        if (TextUtils.equals(mRoomType.room_category, CATEGORY_LIVE)) {
                            String mNickName = CacheUtiles.getNickName(getHostActivity());
                            doMeetingLive(mNickName, null, null);
                        } else {
                            enterConference(mRoomType.room_category);
                            dismissEditableProgressDialog();
                        }
                    }
                }
            });
            mSetNickNameDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSetNickNameDialog.dismiss();
                    dismissEditableProgressDialog();
                }
            });
        }
        mSetNickNameDialog.setTitle(R.string.title_set_nickname);
        mSetNickNameDialog.show();
        // Asks for the soft keyboard to stay visible on the host window while the nickname is
        // typed.
        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Built once. Its close icon goes through this fragment's onClick (the close_dialog case),
     * while the login and register buttons close the dialog, open the matching activity and log
     * which one was chosen.
     */
    private void showLoginPrompt() {
        if (mLoginPromptDialog == null) {
            mLoginPromptDialog = new MaterialDialog(getActivity());
            View v = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_login_prompt, null);
            ((TextView) v.findViewById(R.id.prompt_title)).setText(R.string.dialog_title_prompt_login);
            TextView content = (TextView) v.findViewById(R.id.prompt_content);
            v.findViewById(R.id.close_dialog).setOnClickListener(this);
            content.setText(R.string.dialog_content_prompt_login);
            mLoginPromptDialog.setContentView(v);
            mLoginPromptDialog.setCanceledOnTouchOutside(false);
            mLoginPromptDialog.setCancelable(false);
            mLoginPromptDialog.setPositiveButton(R.string.login, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLoginPromptDialog.dismiss();
                    Intent intent = new Intent(getHostActivity(), LoginActivity.class);
                    startActivity(intent);
                    Map<String, String> map_value = new HashMap<>();
                    map_value.put("TYPE", "dialog");
                    MobclickAgent.onEvent(getHostActivity(), "login_entry", map_value);
                }
            });
            mLoginPromptDialog.setNegativeButton(R.string.register, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLoginPromptDialog.dismiss();
                    Intent intent = new Intent(getHostActivity(), RegisterActivity.class);
                    startActivity(intent);
                    Map<String, String> map_value = new HashMap<>();
                    map_value.put("TYPE", "dialog");
                    MobclickAgent.onEvent(getHostActivity(), "registry_entry", map_value);
                }
            });
        }
        mLoginPromptDialog.show();
    }

    /**
     * Posts to the UI thread because service callbacks call it. It uses the views assigned in
     * showInputableProgressDialog, so that method must have run first.
     */
    protected void showEditDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLlView.setVisibility(View.GONE);
                mEtPassword.setVisibility(View.VISIBLE);
                mTvDialogTitle.setVisibility(View.VISIBLE);
                mInputadbleProgressDialog.getPositiveButton().setVisibility(View.VISIBLE);
                mInputadbleProgressDialog.getNegativeButton().setVisibility(View.VISIBLE);
                showAnimation();
            }
        });
    }

    /**
     * Fades the password area from fully transparent to opaque over one second.
     */
    protected void showAnimation() {
        AlphaAnimation alphaanimation = new AlphaAnimation(0.0F, 1.0F);
        alphaanimation.setDuration(1000L);
        mLlInputPwdView.startAnimation(alphaanimation);
    }

    /**
     * Only LOADER_ID_GET_CONFERENCE_FIRST builds a loader; any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DelayedCursorLoader loader = null;
        switch (id) {
      /*定义第三个部分的正在进行的会议,获取当前开始时间，
      会议的开始或者会议进行中。取会议的第一个*/
            case LOADER_ID_GET_CONFERENCE_FIRST:
                // Matches running conferences (start before now and end after now) or future ones.
                // Example: with now at 1000, start 500 and duration 1000 matches, start 2000
                // matches, and start 100 with duration 200 does not. The ascending sort makes the
                // first row the earliest.
                String selection = "(start_time < " + System.currentTimeMillis() + " and " + System.currentTimeMillis() + " <  ( start_time + duration )  )  or  ( start_time > " + System.currentTimeMillis() + " ) ";
                String sortStr = "start_time ASC";
                loader = new DelayedCursorLoader(getHostActivity(), Conference.getContentUri(), null, selection, null, sortStr);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // When the query returns no rows, mConferenceData becomes null and displayStatus falls
        // back to the default panels.
        if (data != null) {
            if (data.moveToFirst()) {

                mConferenceData = new Conference(data);
            } else {

                mConferenceData = null;
            }
            if (mConferenceData != null) {
                String category = mConferenceData.getString("category");
                mConferenceData.getString("type");
                mStartTime = mConferenceData.getLong("start_time");
                // End time is start plus duration, e.g. start 500 and duration 1000 give 1500.
                mEndTime = mConferenceData.getLong("start_time") + mConferenceData.getLong("duration");
                mCurrentTime = System.currentTimeMillis();
                // The state is worked out again against the current time, so a conference whose
                // end has passed since the query is labelled finished.
                if ((mCurrentTime < mEndTime) && (mCurrentTime > mStartTime)) {
                    mTypeColor.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    mTypeText.setText(R.string.on_process);
                } else if (mCurrentTime < mStartTime) {
                    mTypeColor.setBackgroundColor(getHostActivity().getResources().getColor(R.color.not_start));
                    mTypeText.setText(R.string.not_start);
                } else {
                    mTypeColor.setBackgroundColor(getHostActivity().getResources().getColor(R.color.finished));
                    mTypeText.setText(R.string.finished);
                }
                // Any category other than simple_video gets the audio icon.
                if (TextUtils.equals(category, CATEGORY_VIDEO)) {
                    typeImg = R.mipmap.ic_video;
                } else {
                    typeImg = R.mipmap.ic_audio;
                }
                mMeetingType.setImageResource(typeImg);
                String sStartTime = DateUtil.convertMillsToDataTime(mConferenceData.getLong("start_time"), true);
                String sDuration = convertMillisToHour(mConferenceData.getLong("duration"));
                mMeetingRoomNumber.setText(String.format(getHostActivity().getString(R.string.home_number_meeting), mConferenceData.getString("room_name")));
                mMeetingHost.setText(String.format(getHostActivity().getString(R.string.host_name_meeting), mConferenceData.getString("manager_name")));
                mMeetingStartTime.setText(String.format(getHostActivity().getString(R.string.start_time_meeting), sStartTime));
                mMeetingName.setText(mConferenceData.getString("title"));
                mMeetingDuration.setText(sDuration);
                // Makes the card clickable only once its data and times are filled in.
                mRlPlaying.setOnClickListener(this);
            }
        }
        // Runs even when data is null, so the panels always match the latest state.
        displayStatus();
    }

    /*将毫秒时长转换为小时分钟文本*/
    private String convertMillisToHour(long timelong) {
        return DateUtil.getDisplayDuration(timelong, getHostActivity().getString(R.string.hour),
                getHostActivity().getString(R.string.minute));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
