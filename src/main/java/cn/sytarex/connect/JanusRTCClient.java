package cn.sytarex.connect;

import cn.sytarex.connect.model.RtcRoom;
import cn.sytarex.connect.model.UserLeave;
import cn.sytarex.sdk.model.RoomInfo;

import java.util.ArrayList;

import org.webrtc.SessionDescription;

/**
 * Signaling client for a Janus room.
 */

public interface JanusRTCClient {
    /**
     * The client reports room state to its owner here: connection, remote SDP, membership changes
     * and channel close or error.
     */
    public interface SignalingEvents {
        /**
         * Callback fired once connected to the room.
         */
        public void onConnectedToRoom(final RtcRoom params);
        public void onAttachedToRoom();
        /**
         * Callback fired once remote SDP is received.
         */
        public void onRemoteDescription(final SessionDescription sdp);

        public void onJoinedRoom(final ArrayList<JanusParticipant> list);

        public void onUserJoined(final ArrayList<JanusParticipant> list);

        public void onUserUpdated(final ArrayList<JanusParticipant> list, String id, String state);

        /**
         * There are two leave callbacks: one carries only the participant ID, the other a
         * UserLeave model.
         */
        public void onUserLeft(final String id);

        public void onUserLeave(final UserLeave user);

        /**
         * Callback fired once channel is closed.
         */
        public void onChannelClose(boolean remote);

        /**
         * Callback fired once channel error happened.
         */
        public void onChannelError(final String description);
    }

    /**
     * Room setup is split into connect, session creation, plugin attach and join, each a separate
     * call.
     */
    public void connectToRoom(RoomInfo info);
    public void createSession(String pin);
    public void attachPlugin();
    public void joinRoom(long roomId, String user);
    public void mute(boolean muted);
}
