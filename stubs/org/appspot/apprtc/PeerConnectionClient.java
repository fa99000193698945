// Stand-in for org.appspot.apprtc.PeerConnectionClient of the AppRTC demo as this app modified it
// (not served anywhere): the peer connection of the WebRTC media engine, which needs native code.
// Plain stand-in: no camera, microphone or media. It still answers like the engine so that
// signalling runs: createOffer/createAnswer hand back SDP text through onLocalDescription, then
// one local candidate through onIceCandidate; once both local and remote descriptions are set it
// reports onIceConnected; close() reports onPeerConnectionClosed.
package org.appspot.apprtc;

import android.content.Context;
import android.util.Log;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";
    private static final PeerConnectionClient INSTANCE = new PeerConnectionClient();

    private PeerConnectionParameters mParameters;
    private PeerConnectionEvents mEvents;
    private SessionDescription mLocalSdp;
    private SessionDescription mRemoteSdp;
    private boolean mIceConnected;

    /** Settings of a call; the stand-in uses only whether video is on. */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                int videoWidth, int videoHeight, int videoFps, int videoStartBitrate,
                String videoCodec, boolean videoCodecHwAcceleration, boolean captureToTexture,
                int audioStartBitrate, String audioCodec, boolean noAudioProcessing,
                boolean aecDump, boolean useOpenSLES) {
            this.videoCallEnabled = videoCallEnabled;
        }
    }

    /** Events of the peer connection, raised to the call screen. */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    public static PeerConnectionClient getInstance() {
        return INSTANCE;
    }

    public void createPeerConnectionFactory(Context context, PeerConnectionParameters parameters,
            PeerConnectionEvents events) {
        mParameters = parameters;
        mEvents = events;
    }

    public void createPeerConnection(EglBase.Context eglContext, VideoRenderer.Callbacks localRender,
            VideoRenderer.Callbacks remoteRender, AppRTCClient.SignalingParameters signalingParameters) {
        mLocalSdp = null;
        mRemoteSdp = null;
        mIceConnected = false;
    }

    public void createOffer() {
        createLocalDescription(SessionDescription.Type.OFFER);
    }

    public void createAnswer() {
        createLocalDescription(SessionDescription.Type.ANSWER);
    }

    public void setRemoteDescription(SessionDescription sdp) {
        mRemoteSdp = sdp;
        checkIceConnected();
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
    }

    public void stopVideoSource() {
    }

    public void startVideoSource() {
    }

    public void stopAudioSource() {
    }

    public void resumeAudioSource() {
    }

    public void switchCamera() {
    }

    public void enableStatsEvents(boolean enable, int periodMs) {
    }

    public void close() {
        Log.d(TAG, "Closing peer connection.");
        mLocalSdp = null;
        mRemoteSdp = null;
        mIceConnected = false;
        if (mEvents != null) {
            mEvents.onPeerConnectionClosed();
        }
    }

    private void createLocalDescription(SessionDescription.Type type) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.currentTimeMillis())
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
                .append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\n")
                .append("a=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n");
        if (mParameters != null && mParameters.videoCallEnabled) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 100\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\n")
                    .append("a=sendrecv\r\na=rtpmap:100 VP8/90000\r\n");
        }
        mLocalSdp = new SessionDescription(type, sdp.toString());
        mEvents.onLocalDescription(mLocalSdp);
        mEvents.onIceCandidate(new IceCandidate("audio", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        checkIceConnected();
    }

    private void checkIceConnected() {
        if (!mIceConnected && mLocalSdp != null && mRemoteSdp != null) {
            mIceConnected = true;
            mEvents.onIceConnected();
        }
    }
}
