/*
 * Declares the callbacks a peer connection client raises toward its owner: local SDP and ICE
 * candidates to signal, ICE state changes, closure, periodic statistics and errors.
 */
package cn.sytarex.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public interface PeerConnectionEvents {
    public void onLocalDescription(final SessionDescription sdp);

    public void onIceCandidate(final IceCandidate candidate);

    public void onIceConnected();

    public void onIceDisconnected();

    public void onPeerConnectionClosed();

    public void onPeerConnectionStatsReady(final StatsReport[] reports);

    public void onPeerConnectionError(final String description);
}
