/*
 * Shows an incoming conference invitation from a push message and lets the user join or ignore it.
 * onCreateView fills the screen from the message and asks the service layer for the current user.
 * onClick either closes the host or builds a conversation intent, which it starts at once when the
 * message already carries server details and otherwise starts after afterServiceReady fetches
 * them. When the fragment stops before a choice is made, onStop posts a persistent notification
 * that reopens this screen.
 */
package cn.sytarex.banhui.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.sytarex.ContainerActivity;
import cn.sytarex.banhui.R;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.GetAudioServerResult;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.push.PushMessage;
import cn.sytarex.support.DateUtil;

import java.util.ArrayList;

public class ConferencePushFragment extends BaseFragment implements View.OnClickListener, IUmengEventDefines {

    /**
     * Call id matched in afterServiceReady to load the signed-in user.
     */
    private static final int CALL_ID_GET_INFO = 2000;

    /**
     * Extra key and value that let ContainerActivity tell it was opened from this notification.
     */
    private static final String PUSH_NOTIFICATION = "push_notification";
    private static final String ACTION_TYPE = "action_type";

    /**
     * Same value as Context.NOTIFICATION_SERVICE.
     */
    private static final String NOTIFICATION_SERVICE = "notification";
    private static final int REQUEST_CODE = 2;
    /**
     * Shared by notify and every cancel here, so a new notification replaces the old one and any
     * cancel removes it.
     */
    private static final int NOTIFICATION_ID = 3;
    /**
     * Call id matched in afterServiceReady to fetch media and TURN server details for a room.
     */
    private static final int GET_AUDIO_SERVER = 6;

    private NotificationManager notificationManager;

    private PushMessage mConferencePush;
    private TextView mConferenceName;
    private TextView mConferenceCreator;
    private TextView mConferenceID;
    private TextView mConferenceStartTime;

    private User mUser;
    /**
     * Set once the user joins or ignores; onStop posts the reminder only while this is still
     * false.
     */
    private boolean flags = false;
    private String mRoomUrl;
    private String mServerType;
    private ArrayList mturnServers;
    /**
     * Built in onClick and completed in the GET_AUDIO_SERVER callback, so that callback depends on
     * onClick having set it.
     */
    private Intent mEnterRoomIntent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conference_push, container, false);
        // The views below are filled straight from this message's room and user, so it must be
        // present under this key.
        mConferencePush = (PushMessage) getArguments().getSerializable("EXTRA_CALL_PUSH");

        if (null == notificationManager) {
            notificationManager = (NotificationManager) getHostActivity().getSystemService(NOTIFICATION_SERVICE);
        }

        // The user arrives later in afterServiceReady and is needed when building the conversation
        // intent.
        callAfterReady(CALL_ID_GET_INFO);
        // 点击进入会议后，会议通知栏消失
        notificationManager.cancel(NOTIFICATION_ID);
        mConferenceStartTime = (TextView) view.findViewById(R.id.conference_start_time);
        mConferenceName = (TextView) view.findViewById(R.id.conference_name);
        mConferenceCreator = (TextView) view.findViewById(R.id.conference_creator);
        mConferenceID = (TextView) view.findViewById(R.id.conference_id);
        // The id and host name go into formatted string resources, while the title and start time
        // are shown as given.
        mConferenceID.setText(getString(R.string.title_conference_id, mConferencePush.room.getId()));
        mConferenceCreator.setText(getString(R.string.title_host, mConferencePush.user.getName()));
        mConferenceName.setText(mConferencePush.room.getTitle());
        mConferenceStartTime.setText(mConferencePush.room.getStartTime());
        view.findViewById(R.id.ignore_conference).setOnClickListener(this);
        view.findViewById(R.id.into_conference).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ignore_conference:
                // Marks a decision so the onStop that follows finish does not post the reminder.
                flags = true;
                notificationManager.cancel(NOTIFICATION_ID);
                getHostActivity().finish();
                break;
            case R.id.into_conference:
                //进入会议后，会议通知栏消失
                flags = true;
                notificationManager.cancel(NOTIFICATION_ID);

                String roomType = mConferencePush.room.getType();
                DateUtil.convertMillsToDataTime(System.currentTimeMillis());

                // Only the exact type audio maps to multi_audio; any other value, including null,
                // becomes simple_video.
                if (TextUtils.equals(roomType, "audio")) {
                    roomType = "multi_audio";
                } else {
                    roomType = "simple_video";
                }

                mEnterRoomIntent = VideoConversationActivity.getConversationIntent(getHostActivity(), roomType, mConferencePush.room.getId(), mUser);
                // A media server URL plus at least one TURN server in the push lets the room open
                // directly, tagged meeting_record; otherwise the details are requested by room id
                // and the intent is started in the callback.
                if (!TextUtils.isEmpty(mConferencePush.roomUrl) && mConferencePush.turnServers.size() > 0) {
                    mEnterRoomIntent.putExtra("media_server", mConferencePush.roomUrl);
                    mEnterRoomIntent.putExtra("turn_servers", mConferencePush.turnServers);
                    mEnterRoomIntent.putExtra("server_type", mConferencePush.serverType);
                    mEnterRoomIntent.putExtra("executor", "meeting_record");
                    startActivity(mEnterRoomIntent);
                    flags = true;
                    getHostActivity().finish();
                } else {
                    callAfterReady(GET_AUDIO_SERVER, mConferencePush.room.getId());
                }
                break;
        }

    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        switch (callId) {
            case CALL_ID_GET_INFO:
                // Kept for building the conversation intent in onClick.
                mUser = caller.getOnlineService().getUser();
                break;
            case GET_AUDIO_SERVER:
                // args[0] is the room id from onClick; on success the same extras as the direct
                // path are set, but the executor is meeting_notification.
                caller.getConferenceService().getAudioServer((String) args[0], new ICallback() {
                    @Override
                    public void done(Result result) {
                        if (result.getError() == null) {
                            GetAudioServerResult.TurnServerList turnServerList = (GetAudioServerResult.TurnServerList) result.getResult();
                            mRoomUrl = turnServerList.mediaserver;
                            mturnServers = turnServerList.turnservers;
                            mServerType = turnServerList.server_type;
                            mEnterRoomIntent.putExtra("media_server", mRoomUrl);
                            mEnterRoomIntent.putExtra("turn_servers", mturnServers);
                            mEnterRoomIntent.putExtra("server_type", mServerType);
                            mEnterRoomIntent.putExtra("executor", "meeting_notification");
                            startActivity(mEnterRoomIntent);
                        } else {
                            toast(getString(R.string.toast_get_info_failed));
                        }
                        // Success or failure both count as a decision, so no reminder is posted
                        // and the host closes; on failure the user only sees the toast.
                        flags = true;
                        getHostActivity().finish();
                    }
                });
                break;
        }
        super.afterServiceReady(callId, caller, args);
    }

    /**
     * Posts a notification with a custom layout showing the conference title, using the default
     * light, sound and vibration; tapping it opens ContainerActivity with the same push message.
     */
    private void sendNotification() {
        Context context = getHostActivity();
        notificationManager = (NotificationManager) getHostActivity().getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        Notification notification = mBuilder.build();
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.item_notification_conference);
        contentView.setImageViewResource(R.id.iv_logo_icon,
                R.mipmap.ic_launcher);
        contentView.setTextViewText(R.id.tv_title, context.getString(R.string.title_conference_push, mConferencePush.room.getTitle()));
        notification.contentView = contentView;
        notification.defaults = Notification.DEFAULT_LIGHTS
                | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        // It cannot be cleared by the user and goes away through cancel with NOTIFICATION_ID, as
        // in onCreateView and onClick.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.when = System.currentTimeMillis();
        notification.tickerText = mConferencePush.user.getName();
        Intent intent = new Intent(getHostActivity(), ContainerActivity.class);
        intent.putExtra(ACTION_TYPE, PUSH_NOTIFICATION);
        // Required because the activity is started from a notification, outside any existing task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_CALL_PUSH", mConferencePush);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so a tap opens the most recently posted push.
        PendingIntent pi = PendingIntent.getActivity(context, REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pi;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The host closes whenever the fragment stops, so leaving without a choice relies on the
        // notification to bring the screen back.
        getHostActivity().finish();
        if (false == flags) {
            sendNotification();
        }

    }
}
