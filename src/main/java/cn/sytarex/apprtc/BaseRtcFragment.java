/*
 * Base fragment that implements the peer-connection, call-control, click and scale callbacks with
 * empty bodies. getJoinCount answers 0. A subclass that needs any of these events has to override
 * the method. It also offers a static helper that builds the default list of ICE servers, for use
 * when a peer connection is set up.
 */
package cn.sytarex.apprtc;

import android.view.View;

import cn.sytarex.connect.IScaleFragment;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.fragment.BaseFragment;

import java.util.ArrayList;

import org.appspot.apprtc.PeerConnectionClient;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class BaseRtcFragment extends BaseFragment implements IOnlineDefines, PeerConnectionClient
        .PeerConnectionEvents, CallFragment.OnCallEvents, View.OnClickListener, IScaleFragment {


    @Override
    public void onLocalDescription(SessionDescription sdp) {

    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {

    }

    @Override
    public void onIceConnected() {

    }

    @Override
    public void onIceDisconnected() {

    }

    @Override
    public void onPeerConnectionClosed() {

    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {

    }

    @Override
    public void onPeerConnectionError(String description) {

    }

    @Override
    public void maxFragment() {

    }

    @Override
    public void minFragment() {

    }

    @Override
    public void onCallHangUp() {
    }

    @Override
    public void onCameraSwitch() {

    }

    @Override
    public void onStopVideo(boolean stop) {

    }

    @Override
    public void onStopAudio(boolean mAudioStopped) {

    }

    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scaleType) {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Builds a new list on every call, so a caller may change it freely. The entries are, in
     * order, one STUN server, a TURN server over UDP on port 3479, and a TURN server over TCP on
     * port 443. Both TURN entries share one credential pair.
     */
    public static ArrayList<PeerConnection.IceServer> getDefaultIceServer() {

        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();

        PeerConnection.IceServer stun0 = new PeerConnection.IceServer("stun:stun1.rtc" +
                ".example:3478");

        PeerConnection.IceServer turn0 = new PeerConnection.IceServer("turn:turn1.rtc.example" +
                ":3479?transport=udp", "TURN_USERNAME", "TURN_PASSWORD");

        PeerConnection.IceServer turn1 = new PeerConnection.IceServer("turn:turn2.rtc.example" +
                ":443?transport=tcp", "TURN_USERNAME", "TURN_PASSWORD");

        iceServers.add(stun0);
        iceServers.add(turn0);
        iceServers.add(turn1);

        return iceServers;
    }

    /**
     * Both mute methods do nothing in this base class.
     */
    public void mute(boolean isMuteAll) {

    }

    public void muteAll(boolean isMuteAll) {

    }

    public void disconnect() {

    }

    /**
     * Always 0 here; only a subclass can report a real count.
     */
    public int getJoinCount() {
        return 0;
    }
}
