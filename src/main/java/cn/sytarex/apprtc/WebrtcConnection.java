/*
 * Bridges a room signaling client with a WebRTC peer connection client for one call. startCall
 * connects to the room, while createPeerConnectionFactory builds the peer connection on the UI
 * thread. Whichever of the two finishes second starts the offer or answer, because an early room
 * join, early remote SDP and early remote ICE candidates are kept in fields and replayed once the
 * peer connection client exists. This side's role in the room decides whether it offers or
 * answers, and whether its local SDP is sent as an offer or an answer. Lifecycle and call-control
 * callbacks toggle media sources, and a closed channel or lost ICE shows a dialog whose confirm
 * button disconnects both clients and finishes the activity.
 */
package cn.sytarex.apprtc;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.sytarex.apprtc.model.RtcRoom;
import cn.sytarex.apprtc.model.UserLeave;
import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.RtcFragment;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;
import cn.sytarex.widget.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * Connects the room signaling channel with a WebRTC peer connection for a call.
 */
public class WebrtcConnection implements AppRTCClient.SignalingEvents,
        CallFragment.OnCallEvents, PeerConnectionEvents, IOnlineDefines {
    private static final String TAG = "WebrtcConnection";
    private Activity mActivity;

    private VideoRenderer.Callbacks mLocalRender;
    private VideoRenderer.Callbacks mRemoteRender;
    private WebSocketRTCClient mAppRtcClient;
    private PeerConnectionClient.PeerConnectionParameters mPeerConnectionParameters;

    /**
     * Remote SDP received before the room connection completed; onConnectedToRoomInternal applies
     * it when this side has the answer role.
     */
    private SessionDescription mRemoteSDP;

    /**
     * Room reported by signaling; kept so that a join arriving before the factory can be replayed,
     * and so that later callbacks can read this side's role.
     */
    private RtcRoom mRtcRoom;

    private Toast mToast;
    /**
     * These defaults go into the peer connection parameters built once in the constructor, so
     * changing them after construction has no effect.
     */
    private int mVideoWidth = 0;
    private int mVideoheight = 0;
    private int mVideoFPS = 15;
    int mVideoStartBitrate = 0;
    int mAudioStartBitrate = 0;
    private String mVideoCodec = "VP8";
    private String mAudioCodec = "OPUS";

    private boolean mIceConnected = false;
    private boolean mHWCodec = true;
    private boolean mNoAudioProcessingEnabled = false;
    public PeerConnectionClient mPeerConnectionClient = null;
    private RoomInfo mRoomInfo;
    private User mUser;

    /**
     * Becomes true only once a room has been reported and the peer connection client exists;
     * onRemoteDescription uses it to choose between applying SDP now and buffering it.
     */
    private boolean mConnectedToRoom = false;
    private RtcFragment.IUpdateViewListener mUpdateListener;

    /**
     * Remote ICE candidates that arrived before the peer connection client existed;
     * createPeerConnectionFactory adds them in arrival order.
     */
    private ArrayList<IceCandidate> mRemoteCandidate = new ArrayList<IceCandidate>();

    /**
     * Builds the peer connection parameters from the default fields above and creates the
     * signaling client with this object as its event sink; nothing connects until startCall.
     */
    public WebrtcConnection(Activity activity, RoomInfo roomInfo, User user, RtcFragment.IUpdateViewListener updateListener, boolean camera) {
        this.mActivity = activity;
        this.mRoomInfo = roomInfo;
        this.mUser = user;
        mPeerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                true, false, mVideoWidth, mVideoheight, mVideoFPS,
                mVideoStartBitrate, mVideoCodec, true, mAudioStartBitrate, mAudioCodec,
                mNoAudioProcessingEnabled, true);
        mAppRtcClient = new WebSocketRTCClient(this, new LooperExecutor(), mUser);
        this.mUpdateListener = updateListener;
    }

    /**
     * Must be called before createPeerConnectionFactory, because createPeerConnection hands these
     * renderers to the peer connection.
     */
    public void initRender(VideoRenderer.Callbacks local, VideoRenderer.Callbacks remote) {
        this.mLocalRender = local;
        this.mRemoteRender = remote;
    }

    void runOnUiThread(Runnable runnable) {
        mActivity.runOnUiThread(runnable);
    }

    /**
     * On the UI thread, the client is created only if none exists yet. The peer connection is then
     * built, a room join that already arrived is replayed so the offer or answer can start, and
     * buffered remote candidates are added.
     */
    public void createPeerConnectionFactory() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnectionClient == null) {
                    final long delta = System.currentTimeMillis() - callStartedTimeMs;
                    Log.d(TAG, "Creating peer connection factory, delay=" + delta + "ms");
                    mPeerConnectionClient = new PeerConnectionClient();
                    mPeerConnectionClient.createPeerConnectionFactory(mActivity,
                            VideoRendererGui.getEGLContext(), mPeerConnectionParameters,
                            WebrtcConnection.this);
                }
                createPeerConnection();
                if (mRtcRoom != null) {
                    onConnectedToRoomInternal(mRtcRoom);
                }

                if (mRemoteCandidate.size() > 0) {
                    for (IceCandidate candidate : mRemoteCandidate) {
                        mPeerConnectionClient.addRemoteIceCandidate(candidate);
                    }
                }
            }
        });
    }

    /**
     * Paired with onResume: video capture stops while the activity is paused, and the call does
     * nothing before the client exists or after disconnect.
     */
    public void onPause() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.stopVideoSource();
        }
    }


    // Start call when everything is set.
    public void startCall() {
        if (mAppRtcClient == null) {
            Log.e(TAG, "AppRTC client is not allocated for a call.");
            return;
        }
        // This timestamp only feeds the delay values logged when the factory and the peer
        // connection are created.
        callStartedTimeMs = System.currentTimeMillis();
        mAppRtcClient.connectToRoom(mRoomInfo);
    }

    /**
     * Uses the library's default ICE servers and fixed signaling parameters. It dereferences
     * mPeerConnectionClient, so it is called from createPeerConnectionFactory after the client is
     * created.
     */
    public void createPeerConnection() {
        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        iceServers.addAll(PeerConnection.IceServer.getDefaultIceService());
        AppRTCClient.SignalingParameters signalingParameters = new AppRTCClient.SignalingParameters(iceServers, true,
                null, "wss://ms1.media-host.example:3700/media", null, null, null);
        mPeerConnectionClient.createPeerConnection(mLocalRender, mRemoteRender, signalingParameters);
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
     * A true flag stops the video source and false restarts it; onStopAudio below follows the same
     * convention, using resume.
     */
    @Override
    public void onStopVideo(boolean stoped) {
        if (stoped) {
            mPeerConnectionClient.stopVideoSource();
        } else {
            mPeerConnectionClient.startVideoSource();
        }
    }

    @Override
    public void onStopAudio(boolean stoped) {
        if (stoped) {
            mPeerConnectionClient.stopAudioSource();
        } else {
            mPeerConnectionClient.resumeAudioSource();
        }
    }

    @Override
    public void onVideoScalingSwitch(VideoRendererGui.ScalingType scalingType) {
        mUpdateListener.updateViews(true);
    }

    /**
     * Closes signaling first, then the peer connection, and nulls both, so a repeat call does
     * nothing. After this, null-checking callbacks such as onLocalDescription and onIceCandidate
     * stop sending.
     */
    public void disconnect() {
        if (mAppRtcClient != null) {
            mAppRtcClient.disconnectFromRoom();
            mAppRtcClient = null;
        }
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.close();
            mPeerConnectionClient = null;
        }
    }

    /**
     * The connected flag is read on the calling thread. Before the room is connected, only the
     * latest SDP is kept. Once connected, the SDP is applied on the UI thread, and an answer is
     * created only for the answer role.
     */
    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        if (mConnectedToRoom) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnectionClient == null) {
                        Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
                        return;
                    }
                    mPeerConnectionClient.setRemoteDescription(sdp);
                    if (TextUtils.equals(mRtcRoom.getSelf().getRole(), "answer")) {
                        mPeerConnectionClient.createAnswer();
                    }
                }
            });
        } else {
            mRemoteSDP = sdp;
        }
    }

    /**
     * Shows a connection-error dialog on the UI thread; only its confirm button tears the call
     * down and finishes the activity.
     */
    @Override
    public void onChannelClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MaterialDialog dialog = new MaterialDialog(mActivity);
                dialog.setTitle(R.string.dialog_title_connection_error);
                dialog.setMessage(R.string.dialog_des_connection_error);
                dialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        disconnect();
                        mActivity.finish();
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void onChannelError(String description) {
    }

    private long callStartedTimeMs;

    /**
     * Records the room before any check, so createPeerConnectionFactory can replay it. If the
     * client is still missing, it returns and leaves mConnectedToRoom false. For a valid room, the
     * answer role applies any buffered remote SDP, while any other role creates an offer. An
     * invalid room shows its message and disconnects.
     */
    private void onConnectedToRoomInternal(final RtcRoom room) {
        long delta = System.currentTimeMillis() - callStartedTimeMs;
        this.mRtcRoom = room;
        if (mPeerConnectionClient == null) {
            Log.w(TAG, "Room is connected, but EGL context is not ready yet.");
            return;
        } else {
            mConnectedToRoom = true;
        }
        Log.v(TAG, "Creating peer connection, delay=" + delta + "ms");
        if (room.isValidRoom()) {
            if (TextUtils.equals(room.getSelf().getRole(), "answer")) {
                Log.v(TAG, "Creating ANSWER...");
                // If no SDP is buffered yet, onRemoteDescription creates the answer when the SDP
                // arrives, because mConnectedToRoom is now true.
                if (mRemoteSDP != null) {
                    mPeerConnectionClient.setRemoteDescription(mRemoteSDP);
                    mPeerConnectionClient.createAnswer();
                }
            } else {
                mPeerConnectionClient.createOffer();
            }
        } else {
            logAndToast(room.getMsg());
            disconnect();
        }
    }

    /**
     * Moves to the UI thread so that room state and peer connection calls run on the same thread
     * as createPeerConnectionFactory.
     */
    @Override
    public void onConnectedToRoom(final RtcRoom rtcRoom) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConnectedToRoomInternal(rtcRoom);
            }
        });
    }

    /**
     * Runs on the UI thread; each candidate is either applied directly or queued until the
     * client exists.
     */
    @Override
    public void onRemoteCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnectionClient != null) {
                    mPeerConnectionClient.addRemoteIceCandidate(candidate);
                } else {
                    mRemoteCandidate.add(candidate);
                }
            }
        });
    }

    /**
     * Null users are ignored; unlike onUserLeave, this notifies the listener on the calling
     * thread.
     */
    @Override
    public void onUserJoined(User user) {
        if (user != null) {
            if (mUpdateListener != null) {
                mUpdateListener.onUserJoined(user);
            }
        }

    }

    /**
     * Sends the SDP produced by createOffer or createAnswer as an answer when this side's role is
     * answer, and as an offer otherwise; it is dropped after disconnect.
     */
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        if (mAppRtcClient != null) {
            if (TextUtils.equals(mRtcRoom.getSelf().getRole(), "answer")) {
                mAppRtcClient.sendAnswerSdp(sdp);
            } else {
                mAppRtcClient.sendOfferSdp(sdp);
            }
        }
    }

    /**
     * Forwards locally gathered candidates through signaling; they are dropped once disconnect has
     * nulled the signaling client.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        if (mAppRtcClient != null) {
            mAppRtcClient.sendLocalIceCandidate(candidate);
        }
    }

    @Override
    public void onPeerConnectionClosed() {
        mActivity.finish();
    }

    @Override
    public void onPeerConnectionError(String description) {
    }

    /**
     * Passes the departed user, taken from the leave event, to the listener on the UI thread.
     */
    @Override
    public void onUserLeave(final UserLeave user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUpdateListener != null) {
                    mUpdateListener.onUserLeft(user.getLeaveUser());
                }
            }
        });
    }

    public void onResume() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.startVideoSource();
        }
    }

    /**
     * Empty or null messages are ignored. Any previous toast is cancelled before the new one is
     * shown, so only the latest message stays on screen.
     */
    private void logAndToast(final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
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
     * Period passed to enableStatsEvents; statistics are only requested once ICE connects.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;

    /**
     * Marks ICE as connected, refreshes the views and starts periodic statistics, all on the UI
     * thread.
     */
    @Override
    public void onIceConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIceConnected = true;
                if (mUpdateListener != null) {
                    mUpdateListener.updateViews(true);
                }
                if (mPeerConnectionClient != null) {
                    mPeerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
                }
            }
        });
    }

    /**
     * A loss of ICE is handled like a closed signaling channel, so the user sees the same
     * connection-error dialog.
     */
    @Override
    public void onIceDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "ICE disconnected");
                mIceConnected = false;
                onChannelClose();
            }
        });
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
