/*
 * Carries an ICE candidate between WebRTC and the signalling JSON. setCandidate copies a WebRTC
 * candidate into the nested Candidate, and getIceCandidate builds a new one from it.
 * getIceCandidate therefore needs candidate filled first, either by setCandidate or by
 * deserialization.
 */
package cn.sytarex.apprtc.model;

import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;

public class IceCandidate extends BaseModel {

	private String action = "iceCandidate";
	private String connectorId;
	private Candidate candidate;
	private RoomInfo roomInfo;
	private User userInfo;

	public void setCandidate(org.webrtc.IceCandidate ic) {
		this.candidate = new Candidate();
		candidate.candidate = ic.sdp;
		candidate.sdpMid = ic.sdpMid;
		candidate.sdpMLineIndex = ic.sdpMLineIndex;
	}

	public class Candidate {

		String candidate;
		String sdpMid;
		int sdpMLineIndex;
		
		public String getSdp(){
			
			return candidate;
		}
		
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	

	public void setRoomInfo(RoomInfo roomInfo) {
		this.roomInfo = roomInfo;
	}

	public void setUserInfo(User userInfo) {
		this.userInfo = userInfo;
	}

	public org.webrtc.IceCandidate getIceCandidate() {

		// WebRTC takes mid, then line index, then the candidate string stored in
		// candidate.candidate.
		org.webrtc.IceCandidate ice = new org.webrtc.IceCandidate(
				candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate);

		return ice;
	}

	

}
