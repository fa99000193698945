/*
 * Carries an ICE candidate between the WebRTC object and JSON with room, user and connector ID.
 * setCandidate flattens a WebRTC candidate into the nested Candidate; getIceCandidate rebuilds one
 * from it.
 */
package cn.sytarex.connect.model;

import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;

public class IceCandidate extends BaseModel {
    private String action = "iceCandidate";
    private Candidate candidate;
    private RoomInfo roomInfo;
    private User userInfo;
    private int connectorId;

    public class Candidate {
        String candidate;
        String sdpMid;
        int sdpMLineIndex;

        public String getSdp() {
            return candidate;
        }
    }

    /**
     * Copies sdp into the field named candidate, along with sdpMid and sdpMLineIndex, replacing
     * any earlier Candidate.
     */
    public void setCandidate(org.webrtc.IceCandidate iceCandidate) {
        candidate = new Candidate();
        candidate.candidate = iceCandidate.sdp;
        candidate.sdpMid = iceCandidate.sdpMid;
        candidate.sdpMLineIndex = iceCandidate.sdpMLineIndex;
    }

    public void setConnectorId(int connectorId) {
        this.connectorId = connectorId;
    }

    public void setRoomInfo(RoomInfo roomInfo) {
        this.roomInfo = roomInfo;
    }

    public void setUserInfo(User user) {
        this.userInfo = user;
    }

    /**
     * Needs candidate to be set, through setCandidate or by parsing, or this throws
     * NullPointerException; note that WebRTC's constructor takes sdpMid, line index, then sdp.
     */
    public org.webrtc.IceCandidate getIceCandidate() {
        org.webrtc.IceCandidate iceCandidate = new org.webrtc.IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate);
        return iceCandidate;
    }

    public int getConnectorId() {
        return connectorId;
    }
}
