/*
 * Room reply with the peers, this user, the SDP offer and a status code; the helpers below read
 * the code and role.
 */
package cn.sytarex.connect.model;

import android.text.TextUtils;

import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;

import java.util.List;

public class RtcRoom {
    private int connectorId;
    private String action;
    public static final String ROLE_OFFER = "offer";
    public static final String ROLE_ANSWER = "answer";

    private List<User> userList;
    private User self;
    private User toUserInfo;

    private String sdpOffer;
    private String role;
    /**
     * Defaults to "0", so a reply without a code field counts as valid.
     */
    private String code = "0";
    private String message;
    private RoomInfo roomInfo;

    public int getConnectorId() {
        return connectorId;
    }

    public User getSelf() {
        return self;
    }

    public User getToUserInfo() {
        return toUserInfo;
    }


    public List<User> getUserList() {
        return userList;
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

    /**
     * Valid only when code is exactly "0"; any other value, or null, is invalid.
     */
    public boolean isValidRoom() {
        return TextUtils.equals(code, "0");
    }

    /**
     * True only for role "answer"; "offer", null or anything else gives false.
     */
    public boolean isNeedAnswer() {
        return TextUtils.equals(role, ROLE_ANSWER);
    }
}
