/*
 * Bundles an SDP answer with the room and user it belongs to; only the answer text and connector
 * id can be read back.
 */
package cn.sytarex.connect.model;

import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;

public class MediaAnswer extends BaseModel {

	private String action = "meidaAnswer";
	private String role;
	private int connectorId;
	private RoomInfo roomInfo;
	private User userInfo;

	private String sdpAnswer;

	/**
	 * role is never assigned in this class, so it remains null.
	 */
	public MediaAnswer(RoomInfo info, User user, String sdpAnswer) {

		roomInfo = info;
		userInfo = user;

		this.sdpAnswer = sdpAnswer;

	}

	public String getSdpAnswer() {

		return sdpAnswer;
	}

	/**
	 * Nothing in this class assigns connectorId, so this returns its default of 0 unless the field
	 * is filled some other way, such as by reflection.
	 */
	public int getConnectorId() {
		return connectorId;
	}
}
