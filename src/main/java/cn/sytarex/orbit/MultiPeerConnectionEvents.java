package cn.sytarex.orbit;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * 多人通话的事件通道
 * */
public interface MultiPeerConnectionEvents {
 /**
  * Callback fired once local SDP is created and set.
  */
 void onLocalDescription(int peerId, final SessionDescription sdp);

 /**
  * Callback fired once local Ice candidate is generated.
  */
 void onIceCandidate(int peerId, final IceCandidate candidate);


 /**
  * Callback fired once peerConnection is closed.
  */
 void onPeerConnectionClosed(int peerId);

 /**
  * Callback fired once peerConnection statistics is ready.
  */
 void onPeerConnectionStatsReady(final StatsReport[] reports);

 /**
  * Callback fired once peerConnection error happened.
  */
 void onPeerConnectionError(final String description);

 /**
  * ICE state callbacks identify the peer by peerId. The stats and error callbacks above carry no
  * peer id.
  */
 void onIceConnected(int peerId);

 void onIceDisconnected(int peerId);

 void onIceFailed(int peerId);
}
