/*
 * Runs a one-to-one video call inside a fragment. onCreateView sets up the local and remote
 * renderers on one shared EGL context, adds the call-controls child fragment, starts the audio
 * manager, builds the peer connection factory and connection, and then joins the room named in the
 * activity intent. Signaling and peer-connection callbacks, mostly moved onto the UI thread, carry
 * SDP and ICE candidates between the WebSocketRTCClient and the PeerConnectionClient. The room's
 * self role decides whether this side creates an offer or answers a remote SDP. disconnect tears
 * everything down and is reached from errors, user leave, channel close and onDestroy.
 */
package cn.sytarex.banhui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sytarex.apprtc.BaseRtcFragment;
import cn.sytarex.apprtc.CallFragment;
import cn.sytarex.apprtc.HudFragment;
import cn.sytarex.apprtc.WebSocketRTCClient;
import cn.sytarex.banhui.R;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.connect.model.RtcRoom;
import cn.sytarex.connect.model.UserLeave;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;
import cn.sytarex.support.GsonHelper;
import cn.sytarex.widget.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.appspot.apprtc.AppRTCAudioManager;
import org.appspot.apprtc.AppRTCClient;
import org.appspot.apprtc.PeerConnectionClient;
import org.appspot.apprtc.PercentFrameLayout;
import org.appspot.apprtc.util.LooperExecutor;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

public class RtcFragment extends BaseRtcFragment implements AppRTCClient.SignalingEvents,
        CallFragment.OnCallEvents,
        IOnlineDefines,Handler.Callback {
    private String TAG = "RtcFragment";
    private AppRTCAudioManager mAudioManager = null;
    /**
     * Set by minFragment and maxFragment and read by toggleCallControlFragmentVisibility.
     */
    private boolean mShowCallButtons = true;
    private Toast mToast;
    /**
     * The size, frame rate, bitrates and codecs below are passed as they are into the
     * PeerConnectionParameters built in onCreateView.
     */
    private int mVideoWidth = 0;
    private int mVideoheight = 0;
    private int mVideoFPS = 15;
    int mVideoStartBitrate = 0;
    int mAudioStartBitrate = 0;
    private String mVideoCodec = "VP8";
    private String mAudioCodec = "OPUS";
    /**
     * Written only on the UI thread by the ICE callbacks; onVideoScalingSwitch reads it to choose
     * the local preview layout.
     */
    private boolean mIceConnected = false;
    private boolean mHWCodec = true;
    private boolean mNoAudioProcessingEnabled = false;
    /**
     * Holds the shared instance from PeerConnectionClient.getInstance(); disconnect sets it to
     * null, so each later use checks for null first.
     */
    public PeerConnectionClient mPeerConnectionClient = null;
    private WebSocketRTCClient mAppRtcClient;
    /**
     * Holds a remote SDP that arrives before the room is joined; only the latest one is kept.
     */
    private SessionDescription mRemoteSDP;
    private PeerConnectionClient.PeerConnectionParameters mPeerConnectionParameters;
    /**
     * Set to true only in onConnectedToRoomInternal; until then onRemoteDescription buffers SDPs
     * instead of applying them.
     */
    private boolean mConnectedToRoom = false;

    // Controls
    private CallFragment mCallFragment;
    private HudFragment hudFragment;
    private String mRoomId ;

    /**
     * Taken from the inflater's context in onCreateView; runOnUiThread and the dialogs depend on
     * it.
     */
    private Activity mActivity;
    /**
     * Set when the room is joined; its self role picks offer or answer in several callbacks.
     */
    private RtcRoom mRtcRoom;
    private User mUser;
    /**
     * The connector id from the joined room, used as the target when sending SDP and ICE
     * candidates.
     */
    private int mConnectID;


    /**
     * One EGL context shared by both renderers and the peer connection; onDestroy releases it
     * after the renderers.
     */
    private EglBase rootEglBase;
    private SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;
    private VideoRenderer.Callbacks  mLocalRender;
    private VideoRenderer.Callbacks mRemoteRender;

    private PercentFrameLayout localRenderLayout;
    private PercentFrameLayout remoteRenderLayout;
    /**
     * Always applied to the remote view, and to the local view only while connecting.
     */
    private RendererCommon.ScalingType scalingType;

    private static final int GET_AUDIO_SERVER = 1;
    private static final int MSG_STOP_CALL = 2000;

    /**
     * The order is needed: the renderers are initialised before updateVideoView and
     * createPeerConnection use them, the factory is created before the connection, and startCall
     * comes last so that signaling callbacks find the peer connection ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflater's context must be an Activity, or this cast fails.
        mActivity = (Activity) inflater.getContext();
        // The request uses request code 0 and returns at once; the setup below goes on without
        // waiting for the user's answer.
        ActivityCompat.requestPermissions(mActivity,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
        // Inflated with a null parent, so the view is not attached until the fragment returns it.
        View view = inflater.inflate(R.layout.fragment_webrtc,null);
        // Create video renderers.
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        rootEglBase = EglBase.create();
        localRender = (SurfaceViewRenderer) view.findViewById(R.id.local_video_view);
        remoteRender = (SurfaceViewRenderer) view.findViewById(R.id.remote_video_view);
        localRenderLayout = (PercentFrameLayout)view.findViewById(R.id.local_video_layout);
        remoteRenderLayout = (PercentFrameLayout)view.findViewById(R.id.remote_video_layout);
        // Both renderers share the root EGL context and pass no renderer-events listener.
        localRender.init(rootEglBase.getEglBaseContext(), null);
        remoteRender.init(rootEglBase.getEglBaseContext(), null);
        // Draws the small local preview above the full-screen remote surface.
        localRender.setZOrderMediaOverlay(true);
        // Starts in the connecting layout, where the local preview fills the screen at 0,0 with
        // size 100x100.
        updateVideoView(false);
        Intent intent = mActivity.getIntent();
        // A missing extra leaves mRoomId or mUser null; both are passed on unchecked.
        mRoomId = intent.getStringExtra("EXTRA_ROOMID");
        mUser = (User) intent.getSerializableExtra("EXTRA_USER");
        mCallFragment = new CallFragment();
        mCallFragment.setOnCallEvents(this);
        // The call controls get the same extras as the host activity.
        mCallFragment.setArguments(intent.getExtras());

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.call_fragment_container, mCallFragment);
        hudFragment = new HudFragment();
        // The callback runs each time the audio devices change, but onAudioManagerChangedState has
        // an empty body.
        mAudioManager = AppRTCAudioManager.create(mActivity, new Runnable() {
            // This method will be called each time the audio state (number and
            // type of devices) has been changed.
            @Override
            public void run() {
                onAudioManagerChangedState();
            }
        });
        Log.d(TAG, "Initializing the audio manager...");
        mAudioManager.init();
        // This transaction adds only the call-controls fragment.
        ft.commit();
        // Create peer connection factory.
        mPeerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                true, false, false, mVideoWidth, mVideoheight, mVideoFPS,
                mVideoStartBitrate, mVideoCodec, true, false, mAudioStartBitrate, mAudioCodec,
                mNoAudioProcessingEnabled, false, false);
        // The host must be a VideoConversationActivity for the audio flag, or this cast throws;
        // the media server comes from the "media_server" extra.
        mAppRtcClient = new WebSocketRTCClient(this,new LooperExecutor(),mUser,
                intent.getStringExtra("media_server"),((VideoConversationActivity) mActivity).isAduio());
        mPeerConnectionClient = PeerConnectionClient.getInstance();
        // This fragment receives the peer connection events, and the factory must exist before
        // createPeerConnection runs.
        mPeerConnectionClient.createPeerConnectionFactory(mActivity, mPeerConnectionParameters,this);
        createPeerConnection();
        startCall();
        return view;
    }

    /**
     * The joined user's name may itself hold a JSON-encoded User.
     */
    @Override
    public void onUserJoined(final User user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String name = user.getName();
                // If parsing succeeds, the inner name is shown; any exception while parsing or
                // reading it falls back to the raw name.
                try {
                    User remote = GsonHelper.getGson().fromJson(name,User.class);
                    name = remote.getName();
                }catch (Exception e){

                }
                Toast.makeText(getHostActivity(), getString(R.string.toast_user_joined, name), Toast.LENGTH_SHORT).show();
                ((VideoConversationActivity)(getHostActivity())).onUserJoined();
            }
        });
    }

    @Override
    public void onPeerClosed(int connectorId) {

    }

    @Override
    public void onMuteAll(String muteName) {

    }

    @Override
    public void onChangeMuteStatus(String uuid, boolean mute, boolean video) {

    }

    /**
     * Disconnects first, then releases the two renderers, then the EGL base they were initialised
     * with.
     */
    @Override
    public void onDestroy() {
        disconnect();
        localRender.release();
        remoteRender.release();
        rootEglBase.release();
        super.onDestroy();
    }


    /**
     * Does nothing until the call fragment is added. Showing also shows hudFragment, while hiding
     * hides only the call fragment.
     */
    private void toggleCallControlFragmentVisibility() {
        if (mCallFragment.isAdded()) {
            // Show/hide call control fragment
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (mShowCallButtons) {
                ft.show(mCallFragment);
                ft.show(hudFragment);
            } else {
                ft.hide(mCallFragment);
            }
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }



    /**
     * Positions are percentages of the parent. Connected, the local preview sits at x=73, y=2 with
     * size 25x25, so it spans 73–98% of the width and 2–27% of the height. Connecting, it fills
     * the screen like the remote view. Only the local view is mirrored.
     */
    private void updateVideoView(boolean isConnected) {
        remoteRenderLayout.setPosition(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT);
        remoteRender.setScalingType(scalingType);
        remoteRender.setMirror(false);

        if (isConnected) {
            localRenderLayout.setPosition(
                    LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED);
            // Once connected, the small preview always uses ASPECT_FIT, whatever scalingType is.
            localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        } else {
            localRenderLayout.setPosition(
                    LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
            localRender.setScalingType(scalingType);
        }
        localRender.setMirror(true);

        localRender.requestLayout();
        remoteRender.requestLayout();
    }



    private void onAudioManagerChangedState() {

    }

    // Show an error dialog and disconnect when it is closed.
    private void disconnectWithErrorMessage(final String errorMessage) {
        // The dialog cannot be cancelled, so disconnect runs only when the close button is
        // pressed.
        final MaterialDialog dialog = new MaterialDialog(getHostActivity());
        dialog.setTitle("Error").setMessage(errorMessage).setCancelable(false);
        dialog.setNegativeButton(R.string.action_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                disconnect();
            }
        });
        dialog.show();
    }

    /**
     * Latches after the first error and is never reset, so later errors show no dialog.
     */
    private boolean isError;

    /**
     * The check and the set both run on the UI thread, so errors reported from several threads
     * still produce only one dialog.
     */
    private void reportError(final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();



    }

    /**
     * MSG_STOP_CALL shows a toast and finishes the host activity; false is returned for every
     * message.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case MSG_STOP_CALL:
                Toast.makeText(getHostActivity(), R.string.toast_peer_can_not_answer, Toast.LENGTH_SHORT).show();
                getHostActivity().finish();
                break;
        }
        return false;
    }

    /**
     * Hides the call controls and leaves the HUD as it is.
     */
    @Override
    public void minFragment() {
        mShowCallButtons = false;
        toggleCallControlFragmentVisibility();
    }

    @Override
    public void maxFragment() {
        mShowCallButtons = true;
        toggleCallControlFragmentVisibility();
    }
    public void initRender(VideoRenderer.Callbacks localRender,VideoRenderer.Callbacks remoteRender){
        mLocalRender = localRender;
        mRemoteRender = remoteRender;
    }

    /**
     * Activity.runOnUiThread runs the task at once if already on the UI thread, and otherwise
     * posts it.
     */
    void runOnUiThread(Runnable runnable){
        mActivity.runOnUiThread(runnable);
    }

    /**
     * Video capture stops while the fragment is paused; onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.stopVideoSource();
        }
    }

    /**
     * The start time recorded here gives the join delay logged in onConnectedToRoomInternal.
     */
    public void startCall(){
        if (mAppRtcClient == null) {
            Log.e(TAG, "AppRTC client is not allocated for a call.");
            return;
        }
        callStartedTimeMs = System.currentTimeMillis();
        mAppRtcClient.connectToRoom(new RoomInfo(mRoomId,null,"1"));
    }

    private long callStartedTimeMs;

    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    // Local preview position and size when call is connected.
    private static final int LOCAL_X_CONNECTED = 73;
    private static final int LOCAL_Y_CONNECTED = 2;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    // Remote video screen position
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;

    /**
     * ICE servers come from getDefaultIceServer and are copied into a new list before they go into
     * fixed signaling parameters.
     */
    public void createPeerConnection(){
        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        List<PeerConnection.IceServer> defaultServer = getDefaultIceServer();
        iceServers.addAll(defaultServer);
        AppRTCClient.SignalingParameters signalingParameters =
                new AppRTCClient.SignalingParameters(iceServers, true,
                        null, "wss://media.rtc.example:3700/media", null, null, null);
        // Frames are drawn straight into the two SurfaceViewRenderers.
        mPeerConnectionClient.createPeerConnection(rootEglBase.getEglBaseContext(), localRender, remoteRender, signalingParameters);
    }

    @Override
    public void onCallHangUp() {

    }

    @Override
    public void onCameraSwitch() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.switchCamera();
        }
    }

    /**
     * Both this and onStopAudio do nothing after disconnect has cleared the client.
     */
    @Override
    public void onStopVideo(boolean isStop) {
        if (mPeerConnectionClient == null) return;
        if (isStop) {
            mPeerConnectionClient.stopVideoSource();
        } else {
            mPeerConnectionClient.startVideoSource();
        }
    }

    @Override
    public void onStopAudio(boolean isStop) {
        if (mPeerConnectionClient == null) return;
        if (isStop) {
            mPeerConnectionClient.stopAudioSource();
        } else {
            mPeerConnectionClient.resumeAudioSource();
        }
    }

    /**
     * The new type takes effect at once on the remote view, and on the local view only while ICE
     * is not connected.
     */
    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        updateVideoView(mIceConnected);
    }

    /**
     * Each resource is released and then set to null, so repeated calls (for example after
     * onUserLeave and again in onDestroy) skip what is already gone. The audio manager is closed
     * on the UI thread.
     */
    @Override
    public void disconnect(){
        if (mAppRtcClient != null) {
            mAppRtcClient.disconnectFromRoom();
            mAppRtcClient = null;
        }
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.close();
            mPeerConnectionClient = null;
        }
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (mAudioManager != null) {
                    mAudioManager.close();
                    mAudioManager = null;
                }
            }
        });
    }

    /**
     * Before the join, the SDP is only stored and onConnectedToRoomInternal applies it. After the
     * join, it is applied at once and an answer is created only when this side's role is "answer".
     */
    @Override
    public void onRemoteDescription(final int connectId, final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mConnectedToRoom) {
                    mRemoteSDP = sdp;
                    return;
                }
                    if (mPeerConnectionClient == null) {
                        Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
                        return;
                    }
                    mPeerConnectionClient.setRemoteDescription(sdp);
                    // mRtcRoom is set here because mConnectedToRoom is already true.
                    String roleAnswer = mRtcRoom.getSelf().getRole();
                    if (TextUtils.equals(roleAnswer, "answer")){
                        mPeerConnectionClient.createAnswer();
                    }
            }
        });
    }

    /**
     * Also reached from onIceDisconnected. On confirm, it disconnects, finishes the activity and
     * broadcasts a network-disconnect action.
     */
    @Override
    public void onChannelClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MaterialDialog dialog = new MaterialDialog(mActivity);
                dialog.setTitle(R.string.dialog_title_connection_error);
                dialog.setMessage(R.string.dialog_des_connection_error);
                dialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        disconnect();
                        mActivity.finish();
                        Intent intent = new Intent();
                        intent.setAction("com.xiaobanhui.android.ACTION_NETWORK_DISCONNECT");
                        getHostActivity().sendBroadcast(intent);
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void onChannelError(String description) {
        reportError(description);
    }

    /**
     * Example: joining 350 ms after startCall logs "delay=350ms". An answerer with no buffered SDP
     * does nothing here and waits for onRemoteDescription. An offerer creates an offer whose SDP
     * comes back through onLocalDescription. An invalid room shows its message and disconnects.
     */
    private void onConnectedToRoomInternal(final RtcRoom rtcRoom) {
        long delta = System.currentTimeMillis() - callStartedTimeMs;
        mRtcRoom = rtcRoom;
        mConnectID = rtcRoom.getConnectorId();
        mConnectedToRoom = true;
        Log.v(TAG,"Creating peer connection, delay=" + delta + "ms");
        if (rtcRoom.isValidRoom()) {
            String role = rtcRoom.getSelf().getRole();
            if (TextUtils.equals(role, "answer")) {
                Log.v(TAG,"Creating ANSWER...");
                // Create answer. Answer SDP will be sent to offering client in
                // PeerConnectionEvents.onLocalDescription event.
                if(mRemoteSDP != null){
                    mPeerConnectionClient.setRemoteDescription(mRemoteSDP);
                    mPeerConnectionClient.createAnswer();
                }
            } else {
                mPeerConnectionClient.createOffer();
            }
        }else{
            logAndToast(rtcRoom.getMsg());
            disconnect();
        }

    }

    @Override
    public void onConnectedToRoom(final RtcRoom rtcRoom) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConnectedToRoomInternal(rtcRoom);
            }
        });
    }

    @Override
    public void onConnectedUserStatus(int connectotId, User user) {

    }

    /**
     * Runs on the calling thread rather than the UI thread; the connector id is not checked, and
     * candidates are dropped after disconnect.
     */
    @Override
    public void onRemoteCandidate(int connectID,final IceCandidate candidate) {
        if(mPeerConnectionClient != null)
            mPeerConnectionClient.addRemoteIceCandidate(candidate);
    }

    /**
     * The role picks which send is used; mRtcRoom is set because an offer or answer is only
     * created after the room is joined.
     */
    @Override

    public void onLocalDescription(final SessionDescription sdp) {
        if (mAppRtcClient != null) {
            if (TextUtils.equals(mRtcRoom.getSelf().getRole(),"answer")){
                mAppRtcClient.sendAnswerSdp(mConnectID, sdp);
            }else{
                mAppRtcClient.sendOfferSdp(mConnectID, sdp);
            }
        }
    }

    /**
     * Local candidates are sent to the room's connector id, and are dropped once the signaling
     * client is cleared.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        if (mAppRtcClient != null) {
            mAppRtcClient.sendLocalIceCandidate(mConnectID,candidate);
        }
    }

    /**
     * Finishes the host activity.
     */
    @Override
    public void onPeerConnectionClosed() {
        mActivity.finish();
    }

    @Override
    public void onPeerConnectionError(String description) {
        reportError(description);
    }

    /**
     * The toast is shown only for a non-null user, but disconnect always runs.
     */
    @Override
    public void onUserLeave(final UserLeave user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (user != null)
                    Toast.makeText(getHostActivity(), R.string.toast_peer_left, Toast.LENGTH_SHORT).show();
                disconnect();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.startVideoSource();
        }
    }
    // Log |msg| and Toast about it.
    private void logAndToast(final String msg) {
        if (TextUtils.isEmpty(msg)) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, msg);
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }
    /**
     * Switches to the connected layout and starts stats callbacks every STAT_CALLBACK_PERIOD (1000
     * ms).
     */
    @Override
    public void onIceConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIceConnected = true;
                updateVideoView(mIceConnected);
                if (mPeerConnectionClient != null) {
                    mPeerConnectionClient.enableStatsEvents(true,STAT_CALLBACK_PERIOD);
                }

            }
        });
    }

    /**
     * An ICE disconnect is treated like a channel close and shows the connection-error dialog.
     */
    @Override
    public void onIceDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG,"ICE disconnected");
                mIceConnected = false;
                onChannelClose();
            }
        });
    }

    private static final int STAT_CALLBACK_PERIOD = 1000;

    /**
     * The posted runnable has an empty body, so the reports are not used.
     */
    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
