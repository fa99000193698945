/*
 * Holds a room response: the result code and message, this client's role, the connector id, an
 * offer SDP and the user list. code starts at "0", so an instance whose code is never overwritten
 * counts as valid.
 */
package cn.sytarex.apprtc.model;

import android.text.TextUtils;

import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;

import java.util.List;

public class RtcRoom  {
	public static final String ROLE_OFFER = "offer";
	public static final String ROLE_ANSWER = "answer";

	private String code = "0";
	private String message;
	private String action;
	private RoomInfo roomInfo;
	private User self;
	private String connectorId;
	private String role;
	private String sdpOffer;
	private List<User> userList;

	public String getConnectorId() {
		return connectorId;
	}

	public User getSelf() {
		return self;
	}

	public String getSdpOffer() {
		return sdpOffer;
	}

	public String getRole() {
		return role;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return message;
	}

	public boolean isValidRoom() {
		// Valid only when code is exactly "0"; a null code never matches.
		return TextUtils.equals(code, "0");
	}

	public boolean isNeedAnswer(){
		
		// True only when role equals ROLE_ANSWER; a null or "offer" role gives false.
		return TextUtils.equals(role, ROLE_ANSWER);
	}
}
