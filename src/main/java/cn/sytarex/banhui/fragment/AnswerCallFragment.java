/*
 * Shows an incoming-call screen for a push message passed in the fragment arguments, rings through
 * ReceiveCallService, and resolves the call by answering, refusing, a 45-second timeout or a
 * finish-call broadcast. Backend work goes through callAfterReady with an id, and
 * afterServiceReady switches on that id once the service caller is ready. The first such request
 * loads the signed-in user into mUser, which history records and reply pushes depend on. A Handler
 * drives both the timeout and a 500 ms waiting-dots animation. The boolean flags marks the call as
 * dealt with; if the screen stops while it is still false, a ringing notification is posted that
 * reopens ContainerActivity with the same push.
 */
package cn.sytarex.banhui.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.sytarex.ContainerActivity;
import cn.sytarex.banhui.MainActivity;
import cn.sytarex.banhui.Manifest;
import cn.sytarex.banhui.R;
import cn.sytarex.connect.ReceiveCallService;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.GetAudioServerResult;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.service.push.PushMessage;
import cn.sytarex.support.DateUtil;
import cn.sytarex.support.GsonHelper;

import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AnswerCallFragment extends BaseFragment implements View.OnClickListener, Handler.Callback, IUmengEventDefines {

    /**
     * Ids passed to callAfterReady and switched on in afterServiceReady; MSG_ANSWER_DELAY and
     * CONNECTING are Handler message codes instead, a separate space of values.
     */
    private static final int ALREADY_ON_MEETING = 1021;

    private static final int CALL_ID_GET_INFO = 2000;

    private static final int MSG_ANSWER_DELAY = 3;

    private static final int CONNECTING = 1003;

    /**
     * Last CONNECTING message posted; the handler removes these by code, not by this reference, so
     * replacing it on each tick is harmless.
     */
    private Message message;

    public static final String FRAGMENT = "fragment";

    private PushMessage mCallPush;

    private String mRoomUrl;

    private String mServerType;

    /**
     * Raw turn-server list from the server lookup, passed on unchanged as the turn_servers extra.
     */
    private ArrayList mturnServers;

    /**
     * Intent to ReceiveCallService reused for both start and stop requests; extras accumulate on
     * it, so after a stop it carries both the start and the stop keys.
     */
    private Intent mIntent;

    private Intent mEnterRoomIntent;

    private static final String STARTMEDIAPLAYER = "startMedia";

    private static final String STOPMEDIA = "stopMedia";

    private User mUser;

    /**
     * Push of a second incoming call that arrives by broadcast while this screen is up; the busy
     * reply goes to its caller.
     */
    private PushMessage mOnAnswerPush = null;

    private Handler mHandler = new Handler(this);

    /**
     * Set to 1 once the user answers or refuses; the timeout records a missed call only while it
     * is still 0.
     */
    private int mFlags = 0;

    /**
     * Dot counter for the waiting animation, cycling 1, 2, 3 and then back to 0.
     */
    private int mContactCount = 0;

    private static final String LOG_TAG = "AnswerCallFragment";

    private CircleImageView mContactIcon;

    private ImageCache mImageCache;

    private String mAvatar;

    private TextView mRoomType;

    private TextView mContactName;

    private TextView mContactPrompt;

    private static final int REFUSE_CALL = 1000;

    private static final int CREATE_HISTORY_RECORD = 4;

    private static final int GET_AUDIO_SERVER = 6;

    /**
     * Id of the ringing notification posted from onStop; cancelled on create, answer, refuse,
     * timeout and finish-call broadcast.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Separate id, so the missed-call notice does not replace the ringing notification.
     */
    public static final int NOTIFICATION_ID_NO_ANSWER = 5;

    private static final String NOTIFICATION_SERVICE = "notification";

    private NotificationManager notificationManager;

    private static final int REQUEST_CODE = 1;

    private static final String ACTION_TYPE = "action_type";

    private static final String NOTIFICATION = "notification";

    public static final String MISS_PEER_CALL = "MISS_PEER_CALL";

    /**
     * True once the call was answered, refused, timed out or ended by the finish-call broadcast;
     * onStop posts the ringing notification only while it is false. On the answer path that needs
     * a server lookup it becomes true only when the lookup returns.
     */
    private boolean flags;

    /**
     * Currently resumed instance; set in onResume and cleared whenever the screen stops or the
     * call is resolved.
     */
    public static AnswerCallFragment mAnswerCallFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgment_answer, container, false);

        // If the fragment has no arguments this line throws; a missing push leaves mCallPush null,
        // which initAvatar tolerates but the click, timeout and notification paths require
        // non-null.
        mCallPush = (PushMessage) getArguments().getSerializable("EXTRA_CALL_PUSH");

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getHostActivity().getSystemService(NOTIFICATION_SERVICE);
        }

        mContactPrompt = (TextView) view.findViewById(R.id.contact_waitting);

        view.findViewById(R.id.refuse).setOnClickListener(this);
        view.findViewById(R.id.answer).setOnClickListener(this);
        mIntent = new Intent(getHostActivity(), ReceiveCallService.class);
        // Clears a ringing notification left by an earlier stop, for example when the screen was
        // reopened from that notification.
        notificationManager.cancel(NOTIFICATION_ID);
        // Loads the signed-in user asynchronously; until it arrives mUser is null and history
        // records are skipped.
        callAfterReady(CALL_ID_GET_INFO);
        initAvatar(view);
        initCall();
        initBroadcast();
        Message msg = Message.obtain();
        msg.what = MSG_ANSWER_DELAY;
        // Unanswered timeout: after 45 000 ms handleMessage ends the call as missed, unless a
        // click or the finish-call broadcast removes this message first.
        mHandler.sendMessageDelayed(msg, 45 * 1000);

        message = Message.obtain();
        message.what = CONNECTING;
        // Starts the waiting-dots animation, which reposts itself every 500 ms.
        mHandler.sendMessageDelayed(message, 500);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mAnswerCallFragment = this;
    }

    private void initAvatar(View view) {
        mContactIcon = (CircleImageView) view.findViewById(R.id.avatar);
        mImageCache = (ImageCache) getHostActivity().getApplication().getSystemService("ImageCacheService");
        mContactName = (TextView) view.findViewById(R.id.contact_name);
        mRoomType = (TextView) view.findViewById(R.id.hint_type);
        String type = "";

        // A room type other than video or audio leaves type empty, so the hint is formatted with
        // an empty string.
        if (mCallPush != null && TextUtils.equals("video", mCallPush.room.getType())) {
            type = getString(R.string.title_type_video);
        } else if (mCallPush != null && TextUtils.equals("audio", mCallPush.room.getType())) {
            type = getString(R.string.title_type_audio);
        }

        String roomType = String.format(getResources().getString(R.string.title_answer_hint), type);
        mRoomType.setText(roomType);
        if (mCallPush != null) {
            mAvatar = mCallPush.user.getImg();
            String gender = mCallPush.user.getGender();
            mContactName.setText(mCallPush.user.getName());
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(mAvatar)) {
                // Requests a 300×300 center-cropped bitmap; a null result means it is not cached
                // yet, so the gender placeholder is shown and mLoadListener replaces it once the
                // load finishes.
                bitmap = mImageCache.getBitmap(Uri.parse(mAvatar), 300, 300, ImageView.ScaleType.CENTER_CROP, mLoadListener);
            }
            if (bitmap != null) {
                mContactIcon.setImageBitmap(bitmap);
            } else {
                // Any gender other than exactly female, including null, gets the male placeholder.
                if (TextUtils.equals(gender, "female")) {
                    mContactIcon.setImageResource(R.mipmap.icon_user_woman);
                } else {
                    mContactIcon.setImageResource(R.mipmap.icon_user_man);
                }
            }
        }
    }

    private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {
        @Override
        public void onLoaded(Uri key, Bitmap data) {
            // Ignores loads whose key no longer matches the current avatar URL, so a late result
            // cannot overwrite a newer image.
            if (data != null && TextUtils.equals(mAvatar, key.toString())) {
                mContactIcon.setImageBitmap(data);
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen by any route finishes the host activity; an unresolved call then
        // survives only as the ringing notification.
        getHostActivity().finish();
        mAnswerCallFragment = null;
        if (!flags) {
            sendNotification();
        }
    }

    private void initCall() {
        // Asks the service to start ringing; onClick, the timeout and the finish-call broadcast
        // send the stop key on the same intent.
        mIntent.putExtra(STARTMEDIAPLAYER, STARTMEDIAPLAYER);
        getHostActivity().startService(mIntent);
    }

    @Override
    public void onClick(View view) {

        // Stops ringing and cancels the timeout and the dot animation before either button's
        // branch runs, so neither can fire after a choice is made.
        mIntent.putExtra(STOPMEDIA, STOPMEDIA);
        getHostActivity().startService(mIntent);
        mHandler.removeMessages(MSG_ANSWER_DELAY);

        mHandler.removeMessages(CONNECTING);

        switch (view.getId()) {
            case R.id.answer:
                mFlags = 1;
                notificationManager.cancel(NOTIFICATION_ID);

                String roomType = mCallPush.room.getType();
                String time = DateUtil.convertMillsToDataTime(System.currentTimeMillis());

                if (mUser != null) {
                    // Records the call as answered; skipped if the user lookup has not finished
                    // yet.
                    callAfterReady(false, CREATE_HISTORY_RECORD, mCallPush.room.getId(), mCallPush.user.getID(), mUser.getID(),
                            roomType, time, true);
                }

                String type;
                // Room type audio maps to multi_audio; any other value, null included, opens a
                // simple_video conversation.
                if (TextUtils.equals(roomType, "audio")) {
                    type = "multi_audio";
                } else {
                    type = "simple_video";
                }

                mEnterRoomIntent = VideoConversationActivity.getConversationIntent(getHostActivity(), type,
                        mCallPush.room.getId(), mUser);

                // Uses the media server and turn servers from the push only when both are present;
                // otherwise fetches them by room id, and the GET_AUDIO_SERVER callback fills and
                // starts the same mEnterRoomIntent.
                if (!TextUtils.isEmpty(mCallPush.roomUrl) && mCallPush.turnServers.size() > 0) {
                    mEnterRoomIntent.putExtra("media_server", mCallPush.roomUrl);
                    mEnterRoomIntent.putExtra("turn_servers", mCallPush.turnServers);
                    mEnterRoomIntent.putExtra("server_type", mCallPush.serverType);
                    mEnterRoomIntent.putExtra("executor", "answer_call");
                    startActivity(mEnterRoomIntent);
                    flags = true;
                    getHostActivity().finish();
                } else {
                    callAfterReady(GET_AUDIO_SERVER, mCallPush.room.getId());
                }
                MobclickAgent.onEvent(getHostActivity(), "answer_call");
                mAnswerCallFragment = null;
                break;
            case R.id.refuse:
                String timer = DateUtil.convertMillsToDataTime(System.currentTimeMillis());
                if (mUser != null) {
                    callAfterReady(false, CREATE_HISTORY_RECORD, mCallPush.room.getId(), mCallPush.user.getID(), mUser.getID(),
                            mCallPush.room.getType(), timer, false);
                }
                mFlags = 1;
                // Repeats the stop request already sent at the top of onClick.
                mIntent.putExtra(STOPMEDIA, STOPMEDIA);
                getHostActivity().startService(mIntent);

                notificationManager.cancel(NOTIFICATION_ID);
                // Sends the refuse push to the caller; that branch of afterServiceReady also
                // finishes the screen.
                callAfterReady(REFUSE_CALL);
                flags = true;
                MobclickAgent.onEvent(getHostActivity(), "reject_call");
                mAnswerCallFragment = null;
                break;

            default:
                break;
        }
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {

        switch (callId) {
            case REFUSE_CALL:
                // The refusal reply is addressed only to the caller's id and carries this user and
                // the same room.
                PushMessage msg = new PushMessage();
                msg.type = "refuse";
                msg.push_time = System.currentTimeMillis();
                msg.user = mUser;
                msg.room = mCallPush.room;
                ArrayList<String> destUsers = new ArrayList<String>();
                destUsers.add(mCallPush.user.getID());
                caller.getPushService().pushMessage(destUsers, GsonHelper.getGson().toJson(msg), "对方暂时不方便接听您的会议", null,
                        new ICallback() {
                            @Override
                            public void done(Result result) {
                            }
                        });
                getHostActivity().finish();
                mAnswerCallFragment = null;
                break;
            case CALL_ID_GET_INFO:
                // Read of the signed-in user; later paths use mUser rather than fetching it again.
                mUser = caller.getOnlineService().getUser();
                break;
            case CREATE_HISTORY_RECORD:
                // Arguments come in callAfterReady order: room id, caller id, own id, room type,
                // formatted time, then true for answered or false for refused or missed.
                caller.getConferenceService().createHistoryRecord((String) args[0], (String) args[1], (String) args[2],
                        (String) args[3], (String) args[4], (Boolean) args[5], new ICallback() {
                            @Override
                            public void done(Result result) {
                            }
                        });
                break;
            case GET_AUDIO_SERVER:
                caller.getConferenceService().getAudioServer((String) args[0], new ICallback() {
                    @Override
                    public void done(Result result) {
                        // On failure only a toast is shown; either way flags is set before finish,
                        // so onStop posts no ringing notification.
                        if (result.getError() == null) {
                            GetAudioServerResult.TurnServerList list = (GetAudioServerResult.TurnServerList) result
                                    .getResult();
                            mRoomUrl = list.mediaserver;
                            mturnServers = list.turnservers;
                            mServerType = list.server_type;
                            mEnterRoomIntent.putExtra("media_server", mRoomUrl);
                            mEnterRoomIntent.putExtra("turn_servers", mturnServers);
                            mEnterRoomIntent.putExtra("server_type", mServerType);
                            mEnterRoomIntent.putExtra("executor", "answer_call");
                            startActivity(mEnterRoomIntent);
                        } else {
                            toast(getString(R.string.toast_get_info_failed));
                        }
                        flags = true;
                        getHostActivity().finish();
                    }
                });
                break;
            case ALREADY_ON_MEETING:
                // Replies busy to the second caller using mUser, which is still null if the user
                // lookup has not finished.
                pushAlreadyOnMeeting(caller, mUser, mOnAnswerPush);
                break;
            default:
                break;
        }
        // Base handling runs after the case-specific work, for every id.
        super.afterServiceReady(callId, caller, args);
    }

    /**
     * Answers a call that came in while the user is busy (ringing or in a meeting): the caller
     * gets an "anotherOneOnCall" push.
     */
    public static void pushAlreadyOnMeeting(ServiceCaller caller, User user, PushMessage call) {
        // The reply is addressed only to the given call's caller and carries the given user and
        // that call's room.
        PushMessage msgOnAnswer = new PushMessage();
        msgOnAnswer.type = "anotherOneOnCall";
        msgOnAnswer.push_time = System.currentTimeMillis();
        msgOnAnswer.user = user;
        msgOnAnswer.room = call.room;
        ArrayList<String> Users = new ArrayList<>();
        Users.add(call.user.getID());
        caller.getPushService().pushMessage(Users, GsonHelper.getGson().toJson(msgOnAnswer), "对方正在通话中，请稍后再试", null,
                new ICallback() {
                    @Override
                    public void done(Result result) {
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Stops the dot animation; the receiver registered on the host activity in onCreateView is
        // unregistered here to pair with it.
        mHandler.removeMessages(CONNECTING);
        removeBroadcast();
        super.onDestroyView();
    }

    private void sendNotification() {
        Context context = getHostActivity();
        notificationManager = (NotificationManager) getHostActivity().getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.mipmap.ic_contact_phone);
        notification = mBuilder.build();
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.item_notification);
        contentView.setImageViewResource(R.id.iv_logo_icon, R.mipmap.ic_contact_phone);
        contentView.setTextViewText(R.id.tv_title, mCallPush.user.getName() + getString(R.string.title_notification));
        contentView.setTextViewText(R.id.tv_number, mCallPush.user.getPhone());
        notification.contentView = contentView;

        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        // FLAG_NO_CLEAR keeps the notification until it is cancelled by id, which onCreateView
        // does when the screen opens again.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.when = System.currentTimeMillis();
        notification.tickerText = mCallPush.user.getName();
        Intent intent = new Intent(getHostActivity(), ContainerActivity.class);
        intent.putExtra(ACTION_TYPE, NOTIFICATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_CALL_PUSH", mCallPush);
        // FLAG_UPDATE_CURRENT with a fixed request code makes each posting overwrite the extras of
        // one PendingIntent, so a tap delivers the newest push.
        PendingIntent pi = PendingIntent.getActivity(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pi;

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xiaobanhui.android.ACTION_PUSH_FINISH_CALL");
        filter.addAction("com.xiaobanhui.android.ACTION_RECEIVE_CALL_WHEN_MEETING");
        // Only broadcasts from senders holding APP_BROADCAST are delivered to this receiver.
        getHostActivity().registerReceiver(mFinishCallReceiver, filter, Manifest.permission.APP_BROADCAST, null);
    }

    public void removeBroadcast() {
        getHostActivity().unregisterReceiver(mFinishCallReceiver);
    }

    BroadcastReceiver mFinishCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finish-call action: the same teardown as the timeout plus a missed-call notice, but
            // no history record is written; flags is set first so onStop posts no ringing
            // notification.
            if (TextUtils.equals(intent.getAction(), "com.xiaobanhui.android.ACTION_PUSH_FINISH_CALL")) {
                notificationManager.cancel(NOTIFICATION_ID);
                mIntent.putExtra(STOPMEDIA, STOPMEDIA);
                getHostActivity().startService(mIntent);
                flags = true;
                sendNoAnswerNotification();
                mHandler.removeMessages(MSG_ANSWER_DELAY);
                mHandler.removeMessages(CONNECTING);
                getHostActivity().finish();
                mAnswerCallFragment = null;
            } else {
                // Any other action is the during-meeting one: the new call's push is stored and
                // answered with a busy reply.
                mOnAnswerPush = (PushMessage) intent
                        .getSerializableExtra("EXTRA_CALL_PUSH");
                callAfterReady(ALREADY_ON_MEETING);
            }
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ANSWER_DELAY:
                // Timeout path: flags is set before finish, so onStop does not post the ringing
                // notification.
                flags = true;
                mIntent.putExtra(STOPMEDIA, STOPMEDIA);
                getHostActivity().startService(mIntent);
                sendNoAnswerNotification();
                notificationManager.cancel(NOTIFICATION_ID);
                getHostActivity().finish();
                mAnswerCallFragment = null;
                String time = DateUtil.convertMillsToDataTime(System.currentTimeMillis());
                // Records a missed call only if no button was pressed and the user is known.
                if (mFlags == 0) {
                    if (mUser != null) {
                        callAfterReady(false, CREATE_HISTORY_RECORD, mCallPush.room.getId(), mCallPush.user.getID(),
                                mUser.getID(), mCallPush.room.getType(), time, false);
                    }
                }
                break;
            case CONNECTING:
                mContactCount++;
                // Example: ticks 1, 2 and 3 show ".", ".." and "..."; the counter then resets, so
                // tick 4 shows "." again. Each tick reposts itself, so the loop runs until a
                // message removal stops it.
                if (mContactCount == 1) {
                    mContactPrompt.setText(".");
                } else if (mContactCount == 2) {
                    mContactPrompt.setText("..");
                } else if (mContactCount == 3) {
                    mContactPrompt.setText("...");
                    mContactCount = 0;
                }
                message = mHandler.obtainMessage();
                message.what = CONNECTING;
                mHandler.sendMessageDelayed(message, 500);
                break;

            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run too, which a plain Handler
        // leaves empty.
        return false;
    }

    private void sendNoAnswerNotification() {
        // Exceptions are logged and swallowed, so the caller's remaining teardown steps still run.
        try {
            Context context = getHostActivity();
            notificationManager = (NotificationManager) getHostActivity().getSystemService(NOTIFICATION_SERVICE);
            Notification notification;
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notification = mBuilder.build();
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.item_notification);
            // Hides the action_detail view, which the ringing notification leaves visible.
            contentView.setViewVisibility(R.id.action_detail, View.GONE);
            contentView.setImageViewResource(R.id.iv_logo_icon, R.mipmap.ic_launcher);
            contentView.setTextViewText(R.id.tv_title, mCallPush.user.getName() + getString(R.string.title_no_answer));
            contentView.setTextViewText(R.id.tv_number, mCallPush.user.getPhone());
            notification.contentView = contentView;

            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            // FLAG_AUTO_CANCEL removes this notice when it is tapped, unlike the ringing one.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.when = System.currentTimeMillis();
            notification.tickerText = mCallPush.user.getName();

            Intent intent = new Intent(getHostActivity(), MainActivity.class);
            // Tapping opens MainActivity with MISS_PEER_CALL set to true.
            intent.putExtra(MISS_PEER_CALL, true);
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = pi;

            notificationManager.notify(NOTIFICATION_ID_NO_ANSWER, notification);
        } catch (Exception exc) {
            Log.e(LOG_TAG, "sendNotification ", exc);
        }
    }

}
