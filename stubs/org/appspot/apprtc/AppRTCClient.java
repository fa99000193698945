// Stand-in for org.appspot.apprtc.AppRTCClient of the AppRTC demo as this app modified it (not
// served anywhere): the signalling client interface with int connector ids and the app's room,
// user and leave types. Written from its callers; the app's WebSocketRTCClient implements it.
package org.appspot.apprtc;

import cn.sytarex.connect.model.RtcRoom;
import cn.sytarex.connect.model.UserLeave;
import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public interface AppRTCClient {

    void connectToRoom(RoomInfo roomInfo);

    void sendOfferSdp(int connectorId, SessionDescription sdp);

    void sendAnswerSdp(int connectorId, SessionDescription sdp);

    void sendLocalIceCandidate(int connectorId, IceCandidate candidate);

    void disconnectFromRoom();

    /**
     * What the peer connection needs from signalling: ICE servers, role and server addresses. The
     * stand-in media engine uses none of them, so they are not kept.
     */
    class SignalingParameters {
        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator,
                String clientId, String wssUrl, String wssPostUrl, SessionDescription offerSdp,
                List<IceCandidate> iceCandidates) {
        }
    }

    /** Events raised by the signalling client for the call screen. */
    interface SignalingEvents {
        void onConnectedToRoom(RtcRoom room);

        void onConnectedUserStatus(int connectorId, User user);

        void onRemoteDescription(int connectorId, SessionDescription sdp);

        void onRemoteCandidate(int connectorId, IceCandidate candidate);

        void onUserJoined(User user);

        void onUserLeave(UserLeave leave);

        void onPeerClosed(int connectorId);

        void onMuteAll(String muteName);

        void onChangeMuteStatus(String uuid, boolean mute, boolean video);

        void onChannelClose();

        void onChannelError(String description);
    }
}
