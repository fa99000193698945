package cn.sytarex.orbit;

import cn.sytarex.connect.model.RtcRoom;
import cn.sytarex.connect.model.UserLeave;
import cn.sytarex.sdk.model.User;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Callback interface for messages delivered on signaling channel.
 */
public interface SignalingEvents {
 /**
  * Callback fired once the room's signaling parameters are extracted.
  */
 void onConnectedToRoom(final RtcRoom params);

 /**
  * Callback fired once remote SDP is received.
  */
 void onRemoteDescription(final SessionDescription sdp);

 /**
  * Callback fired once remote Ice candidate is received.
  */
 void onRemoteCandidate(final IceCandidate candidate);

 /**
  * Callback fired once channel is closed.
  */
 void onChannelClose();

 /**
  * Callback fired once channel error happened.
  */
 void onChannelError(final String description);
 
 /**
  * Membership changes arrive on the same signaling channel as SDP and candidates. A join passes
  * the User, and a leave passes a UserLeave record.
  */
 void onUserJoined(final User user);
 
 void onUserLeave(final UserLeave leave);
}
