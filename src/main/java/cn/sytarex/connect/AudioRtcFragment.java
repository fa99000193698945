/*
 * Runs an audio-only group call inside a fragment. It reads the room, user, media server and TURN
 * servers from the host activity's intent, connects to the room through the Janus websocket
 * client, and builds a WebRTC peer connection whose local offer and ICE candidates go back through
 * that client. Signaling callbacks set the order: connect, attach the plugin, join the room with
 * the user as JSON, then create the offer. Participants live in one map keyed by participant ID,
 * with the local user under the room ID, and changes are pushed to the pager adapter on the UI
 * thread. Errors and lost channels end in dialogs that close the client, peer connection and audio
 * manager and finish the activity.
 */
package cn.sytarex.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.sytarex.apprtc.BaseRtcFragment;
import cn.sytarex.banhui.R;
import cn.sytarex.connect.model.RtcRoom;
import cn.sytarex.connect.model.UserLeave;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.sdk.model.AudioServerInfo;
import cn.sytarex.sdk.model.User;
import cn.sytarex.support.GsonHelper;
import cn.sytarex.widget.CirclePageIndicator;
import cn.sytarex.widget.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.appspot.apprtc.AppRTCAudioManager;
import org.appspot.apprtc.AppRTCClient;
import org.appspot.apprtc.PeerConnectionClient;
import org.appspot.apprtc.util.LooperExecutor;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class AudioRtcFragment extends BaseRtcFragment implements JanusRTCClient.SignalingEvents, IOnlineDefines, View.OnClickListener, ViewPager.OnPageChangeListener {
    private String TAG = "RtcFragment";
    private final int TOTAL_PAGES = 2;

    private Activity mActivity;

    private PeerConnectionClient mPeerConnectionClient = null;
    private AppRTCAudioManager mAudioManager = null;
    private Toast mToast;
    /**
     * Set in startCall; the delays logged at factory creation, remote SDP arrival and ICE
     * connection are measured from this value.
     */
    private long callStartedTimeMs = 0;
    private boolean iceConnected;
    /**
     * Makes reportError show only the first error dialog; nothing in this class sets it back to
     * false.
     */
    private boolean isError;

    /**
     * Created with the fragment; its context is handed to createPeerConnection, and it is released
     * in onDestroy only after disconnect has run.
     */
    private EglBase rootEglBase = EglBase.create();

    private final static int STAT_CALLBACK_PERIOD = 1000;

    private int mVideoWidth = 0;
    private int mVideoheight = 0;
    private int mVideoFPS = 0;
    int mVideoStartBitrate = 0;
    int mAudioStartBitrate = 24000;
    private String mVideoCodec = "VP8";
    private String mAudioCodec = "OPUS";
    private boolean mNoAudioProcessingEnabled = false;

    private JanusWebsocketRtcClient mAppRtcClient;
    private String mMediaServer;

    private PeerConnectionClient.PeerConnectionParameters mPeerConnectionParameters;

    private static final String[] MANDATORY_PERMISSIONS = {"android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.RECORD_AUDIO", "android.permission.INTERNET"};


    /**
     * Holds remote participants under their own IDs and the local user under mRoomID; muteAll and
     * the adapter use that key to tell the local entry apart from the others.
     */
    private HashMap<String, JanusParticipant> mUsers;
    private ViewPager mViewPager;
    private AudioPartiAdapter mAdapter;
    private String mConnectWay;
    private MaterialDialog mMaterialDialog;
    private CirclePageIndicator mPageIndicator;
    private View mMinAudio;
    private TextView mPromptContent;
    private ArrayList mServers;
    private User mUser;
    private String mRoomID;

    private RendererCommon.ScalingType scalingType;
    /**
     * Remembers an offer request made before the peer connection client existed, so a later
     * createOffer(false) still sends it; cleared once the offer is created.
     */
    private boolean mNeedCreateOffer = false;

    private static final String CELLER = "celler";
    private static final String CONNECT_TYPE = "connect_type";

    public AudioRtcFragment() {
    }

    /**
     * Sets up the call in a fixed order: read the intent, build the signaling client, start the
     * call (which connects), add the local participant, then create the factory and peer
     * connection on the UI thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (Activity) inflater.getContext();
        // Microphone access is requested with request code 0, and setup continues at once without
        // waiting for the user's answer.
        ActivityCompat.requestPermissions(mActivity, new String[]{"android.permission.RECORD_AUDIO"}, 0);
        View inflate = inflater.inflate(R.layout.fragment_webrtc_audio, null);
        mPromptContent = (TextView) inflate.findViewById(R.id.prompt_content);

        iceConnected = false;
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        // Get setting keys.

        Intent intent = mActivity.getIntent();

        // The room ID must hold a decimal long, because onAttachedToRoom passes
        // Long.parseLong(mRoomID) to joinRoom.
        String roomUrl = intent.getStringExtra("EXTRA_ROOMID");
        mRoomID = roomUrl;

        mConnectWay = intent.getStringExtra(CONNECT_TYPE);


        mMediaServer = intent.getStringExtra("media_server");

        mServers = intent.getStringArrayListExtra("turn_servers");

        // The first three flags are false, and video width, height, frame rate and start bitrate
        // are all zero; audio uses OPUS at a start bitrate of 24000, with audio processing left on
        // because mNoAudioProcessingEnabled is false.
        mPeerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(false,
                false, false, mVideoWidth, mVideoheight, mVideoFPS, mVideoStartBitrate, mVideoCodec, true,
                false, mAudioStartBitrate, mAudioCodec, mNoAudioProcessingEnabled, false, false);


        mUser = (User) intent.getSerializableExtra("EXTRA_USER");

        mAppRtcClient = new JanusWebsocketRtcClient(this, new LooperExecutor(),
                mUser, mMediaServer);


        mViewPager = (ViewPager) inflate.findViewById(R.id.audio_participant);
        mAdapter = new AudioPartiAdapter(mActivity, this);
        mViewPager.setAdapter(mAdapter);

        mPageIndicator = (CirclePageIndicator) inflate.findViewById(R.id.indicator_circle);
        mPageIndicator.setViewPager(mViewPager);

        mMinAudio = inflate.findViewById(R.id.audio);

        // Must come after mAppRtcClient is built; if the client were null, startCall would log and
        // return without connecting.
        startCall();

        // The local user is stored under the room ID, not a participant ID; onUserJoined and
        // onUserUpdated overwrite this same entry when the server reports the local user's ID.
        JanusParticipant user = new JanusParticipant(mUser, mRoomID);
        if (mUsers == null) {
            mUsers = new HashMap<>();
        }
        mUsers.put(mRoomID, user);
        updateUser();

        // Besides building the peer connection, this calls createOffer(false), which sends an
        // offer only if onJoinedRoom asked for one while the client was still null.
        createPeerConnectionFactory();
        return inflate;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Capture is paused while the fragment is hidden and restarted in onResume; both steps are
        // skipped until the factory has created the client.
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.stopVideoSource();
        }
    }


    /**
     * Builds one IceServer per entry in mServers. An empty url, username or credential keeps the
     * value from the previous entry, or "" for the first one. For example, entries (A, u, p) and
     * (B, empty, empty) give servers (A, u, p) and (B, u, p). The caller must ensure mServers is
     * non-null.
     */
    public ArrayList<PeerConnection.IceServer> getIceServer() {
        ArrayList<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
        String server = "";
        String username = "";
        String password = "";

        for (int i = 0; i < mServers.size(); i++) {
            AudioServerInfo object = (AudioServerInfo) mServers.get(i);
            if (!TextUtils.isEmpty(object.url)) {
                server = object.url;
            }
            if (!TextUtils.isEmpty(object.username)) {
                username = object.username;
            }
            if (!TextUtils.isEmpty(object.credential)) {
                password = object.credential;
            }
            PeerConnection.IceServer item = new PeerConnection.IceServer(server, username, password);
            peerIceServers.add(item);
        }
        return peerIceServers;
    }

    private void createPeerConnection() {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // The servers from the intent are used when there are any; otherwise the default list is
        // used.
        if (mServers != null && mServers.size() > 0) {
            iceServers.addAll(getIceServer());
        } else {
            iceServers.addAll(getDefaultIceServer());
        }

        // When the intent gave no media server, a fixed websocket address is stored in
        // mMediaServer and used in the signaling parameters.
        if (TextUtils.isEmpty(mMediaServer)) {
            mMediaServer = "wss://media.example:3700/media";
        }

        AppRTCClient.SignalingParameters signalingParameters = new AppRTCClient.SignalingParameters(iceServers, true, null,
                mMediaServer,
                null, null, null);

        // Both render targets are null; only the EGL context and signaling parameters are passed.
        // This requires mPeerConnectionClient to be set, which createPeerConnectionFactory ensures
        // before calling.
        mPeerConnectionClient.createPeerConnection(rootEglBase.getEglBaseContext(), null, null, signalingParameters);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.startVideoSource();
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the UI thread, where runOnUiThread executes at once, so disconnect
        // closes the client, peer connection and audio manager before the EGL base is released.
        disconnect();
        rootEglBase.release();
        super.onDestroy();
    }

    @Override
    public void onCallHangUp() {
        disconnect();
    }

    @Override
    public void onCameraSwitch() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.switchCamera();
        }
    }

    @Override
    public void onStopVideo(boolean needStop) {
        if (needStop) {
            mPeerConnectionClient.stopVideoSource();
        } else {
            mPeerConnectionClient.startVideoSource();
        }
    }

    @Override
    public void onStopAudio(boolean needStop) {
        if (needStop) {
            mPeerConnectionClient.stopAudioSource();
        } else {
            mPeerConnectionClient.resumeAudioSource();
        }
    }

    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    /**
     * Records the call start time, connects to the room, and creates and initialises the audio
     * manager, whose state-change callback goes to onAudioManagerChangedState.
     */
    private void startCall() {
        if (mAppRtcClient == null) {
            Log.e(TAG, "AppRTC client is not allocated for a call.");
            return;
        }
        callStartedTimeMs = System.currentTimeMillis();

        // Starts the signaling chain: onConnectedToRoom attaches the plugin, onAttachedToRoom
        // joins, and onJoinedRoom requests the offer.
        mAppRtcClient.connectToRoom(null);

        mAudioManager = AppRTCAudioManager.create(mActivity, new Runnable() {
            @Override
            public void run() {
                AudioRtcFragment.this.onAudioManagerChangedState();
            }
        });

        Log.d(TAG, "Initializing the audio manager...");
        mAudioManager.init();
    }

    private void callConnected() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log.i(TAG, "Call connected: delay=" + delta + "ms");
        if (mPeerConnectionClient != null) {
            // Stats reports are requested every STAT_CALLBACK_PERIOD (1000) ms and arrive in
            // onPeerConnectionStatsReady.
            mPeerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        }
    }

    private void onAudioManagerChangedState() {
    }

    private void createPeerConnectionFactory() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The factory is created only when there is no client yet, but
                // createPeerConnection and createOffer(false) run each time this runnable runs.
                if (mPeerConnectionClient == null) {
                    final long delta = System.currentTimeMillis() - callStartedTimeMs;
                    Log.d("Janus", "Creating peer connection factory, delay=" + delta + "ms");

                    mPeerConnectionClient = PeerConnectionClient.getInstance();
                    mPeerConnectionClient.createPeerConnectionFactory(mActivity, mPeerConnectionParameters, AudioRtcFragment.this);
                }
                createPeerConnection();

                createOffer(false);
            }
        });
    }

    @Override
    public void disconnect() {
        // Each resource is set to null after it is closed, so a repeated call from hang-up, a
        // dialog or onDestroy skips it; the host activity is finished on every call.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAppRtcClient != null) {
                    mAppRtcClient.disconnectFromRoom();
                    mAppRtcClient = null;
                }

                if (mPeerConnectionClient != null) {
                    mPeerConnectionClient.close();
                    mPeerConnectionClient = null;
                }
                if (mAudioManager != null) {
                    mAudioManager.close();
                    mAudioManager = null;
                }
                getHostActivity().finish();
            }
        });

    }

    private void disconnectWithErrorMessage(final String errorMessage) {
        // The dialog cannot be cancelled, so OK is the only way out; it dismisses the dialog and
        // disconnects.
        new AlertDialog.Builder(mActivity)
                .setTitle("Error")
                .setMessage(errorMessage)
                .setCancelable(false)
                .setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                disconnect();
                            }
                        }).create().show();
    }

    private void logAndToast(String msg) {
        Log.d(TAG, msg);
        // Cancelling the previous toast makes a new message replace the old one instead of waiting
        // behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void reportError(final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is checked and set on the UI thread, so channel and peer connection
                // errors that arrive together produce one dialog.
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    @Override
    public void onConnectedToRoom(RtcRoom rtcRoom) {
        // The next step in the chain; attaching the plugin leads to onAttachedToRoom.
        mAppRtcClient.attachPlugin();
    }

    @Override
    public void onJoinedRoom(ArrayList<JanusParticipant> users) {
        if (mUsers == null) {
            mUsers = new HashMap<>();
        }
        for (JanusParticipant user : users) {
            mUsers.put(user.getID(), user);
        }
        updateUser();
        Log.e("Janus", "before createOffer");
        // Passing true forces an offer even when none is pending; if the client is still null, the
        // request is saved in mNeedCreateOffer.
        createOffer(true);
    }

    /**
     * Offers are created on the UI thread. For example, if the join arrives before the factory
     * exists, createOffer(true) only sets the flag; the factory runnable then calls
     * createOffer(false), finds the flag set, creates the offer and clears it. createOffer(false)
     * with no saved request does nothing.
     */
    private void createOffer(final boolean realNeed) {
        Log.e("Janus", "createOffer -----");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnectionClient == null) {
                    mNeedCreateOffer = true;
                    Log.e("Janus", "peerConnection is null");
                } else {
                    if (realNeed || mNeedCreateOffer) {
                        Log.e("Janus", "peerConnection is not null");
                        mPeerConnectionClient.createOffer();
                        mNeedCreateOffer = false;
                    }
                }
            }
        });
    }

    @Override
    public void onAttachedToRoom() {
        // The local user is serialized with the shared Gson instance and sent with the join
        // request.
        String json = GsonHelper.getGson().toJson(mUser);
        // Long.parseLong throws NumberFormatException when mRoomID is null or not a decimal long.
        mAppRtcClient.joinRoom(Long.parseLong(mRoomID), json);
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        // The delay is measured on the calling thread, before the work is posted.
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A description that arrives after disconnect, or before the factory has run, is
                // logged and dropped.
                if (mPeerConnectionClient == null) {
                    Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                Log.v(TAG, "Received remote " + sdp.type + ", delay=" + delta + "ms");
                mPeerConnectionClient.setRemoteDescription(sdp);
            }
        });
    }


    @Override
    public void onChannelClose(boolean finish) {
        // When finishing is requested or already under way, the activity is finished without a
        // dialog.
        if (finish || getHostActivity().isFinishing()) {
            getHostActivity().finish();
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One dialog is built and reused; confirming disconnects and broadcasts a
                // network-disconnect action through the host activity.
                if (mMaterialDialog == null) {
                    mMaterialDialog = new MaterialDialog(mActivity);
                    mMaterialDialog.setTitle(R.string.dialog_title_connection_error);
                    mMaterialDialog.setMessage(R.string.dialog_des_connection_error);
                    mMaterialDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            disconnect();
                            Intent intent = new Intent();
                            intent.setAction("com.xiaobanhui.android.ACTION_NETWORK_DISCONNECT");
                            getHostActivity().sendBroadcast(intent);
                        }
                    });
                }
                mMaterialDialog.show();
            }
        });
    }

    @Override
    public void onChannelError(final String description) {
        reportError(description);
    }

    @Override
    public void onUserLeave(UserLeave user) {
    }

    @Override
    public void onUserJoined(ArrayList<JanusParticipant> users) {
        // If the reported user ID matches the local user, the participant replaces the room-ID
        // entry so the local user keeps one slot. Every joined entry, the local one included,
        // shows a toast.
        for (JanusParticipant user : users) {
            if (TextUtils.equals(user.getUser().getID(), mUser.getID())) {
                mUsers.put(mRoomID, user);
            } else {
                mUsers.put(user.getID(), user);
            }
            toast(getString(R.string.toast_user_joined, user.getUser().getName()));
        }
        updateUser();
    }

    @Override
    public void onUserUpdated(ArrayList<JanusParticipant> users, String operUserID, String actionName) {
        // Uses the same merge as onUserJoined but shows no toasts.
        for (JanusParticipant user : users) {
            if (TextUtils.equals(user.getUser().getID(), mUser.getID())) {
                mUsers.put(mRoomID, user);
            } else {
                mUsers.put(user.getID(), user);
            }
        }
        updateUser();

        // Finds the first participant whose ID, as a string, equals operUserID; for "mute_all" it
        // shows a toast with that participant's name, and the return stops the search after that
        // match.
        if (!TextUtils.isEmpty(operUserID)) {
            Iterator<Map.Entry<String, JanusParticipant>> iterator = mUsers.entrySet().iterator();
            JanusParticipant janusParticipant;
            while (iterator.hasNext()) {
                Map.Entry<String, JanusParticipant> next = iterator.next();
                janusParticipant = next.getValue();
                if (TextUtils.equals(operUserID, String.valueOf(janusParticipant.getID()))) {
                    if (TextUtils.equals(actionName, "mute_all")) {
                        Toast.makeText(mActivity, String.format(getString(R.string.start_mute_all), janusParticipant.getUser().getName()), Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(actionName, "mute")) {

                    }
                    return;
                }
            }
        }
    }


    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        Log.e("Janus", "onLocalDescription");
        // Each local description produced by createOffer is sent to the server as the offer SDP.
        mAppRtcClient.sendOfferSdp(sdp);
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check skips candidates that arrive after disconnect has cleared the client.
                if (mAppRtcClient != null) {
                    mAppRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceConnected() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPromptContent.setVisibility(View.GONE);
                // The success toast appears unless the intent's connect type equals CELLER.
                if (!TextUtils.equals(mConnectWay, CELLER)) {
                    toast(R.string.toast_connect_success);
                }
                Log.v(TAG, "ICE connected, delay=" + delta + "ms");
                iceConnected = true;
                callConnected();
            }
        });
    }

    @Override
    public void onIceDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "ICE disconnected");
                iceConnected = false;
                // Losing ICE is handled as a channel close with finish false, so the
                // connection-error dialog appears unless the activity is already finishing.
                onChannelClose(false);
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    /**
     * Delegates to the activity, which runs the task at once on the UI thread and posts it from
     * other threads; mActivity must already be set, which onCreateView does.
     */
    public void runOnUiThread(Runnable runnable) {
        mActivity.runOnUiThread(runnable);
    }

    @Override
    public void onPeerConnectionError(String description) {
        reportError(description);
    }

    @Override
    public void onUserLeft(String userID) {
        JanusParticipant remove = mUsers.remove(userID);
        // The list is refreshed only when the removed entry has a user; an entry without one is
        // removed silently.
        if (remove != null) {
            User user = remove.getUser();
            if (user != null) {
                toast(getString(R.string.toast_user_left, user.getName()));
                updateUser();
            }
        }
    }

    private void updateUser() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The count includes the local entry, so a size above one means at least one other
                // participant.
                if (mUsers.size() > 1) {
                    ((VideoConversationActivity)getHostActivity()).onUserJoined();
                }
                // The page indicator is shown only above six entries; with six or fewer it is
                // hidden but keeps its layout space.
                if (mUsers.size() > 6) {
                    mPageIndicator.setVisibility(View.VISIBLE);
                } else {
                    mPageIndicator.setVisibility(View.INVISIBLE);
                }
                // The room ID is passed with the map so the adapter can find the local entry.
                mAdapter.updateUsers(mUsers, mRoomID);
            }
        });
    }

    @Override
    public void minFragment() {
        // Swaps the participant pager for the compact audio view; maxFragment swaps them back.
        mMinAudio.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.GONE);
    }

    @Override
    public void maxFragment() {
        mMinAudio.setVisibility(View.GONE);
        mViewPager.setVisibility(View.VISIBLE);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void mute(boolean bool) {
        // Only the local entry's flag is changed here for display; the server is told through
        // mAppRtcClient, and the list is then redrawn.
        JanusParticipant janusParticipant = mUsers.get(mRoomID);
        if (janusParticipant != null) {
            janusParticipant.setMuted(bool);
        }
        mAppRtcClient.mute(bool);
        updateUser();
    }

    @Override
    public void muteAll(boolean bool) {
        Iterator<Map.Entry<String, JanusParticipant>> iterator = mUsers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JanusParticipant> next = iterator.next();
            String key = next.getKey();
            // Skips the entry under mRoomID, so only the other participants are marked muted.
            if (!TextUtils.equals(key, mRoomID)) {
                JanusParticipant value = next.getValue();
                if (value != null) {
                    value.setMuted(bool);
                }
            }
        }
        mAppRtcClient.muteAll(bool);
        updateUser();
    }

    @Override
    public int getJoinCount() {
        // Counts the local entry too, so one means the local user is alone.
        return mUsers.size();
    }
}
