/*
 * Holds a room reference and the value of user.clone(), not the caller's object; passing a null
 * user throws NullPointerException.
 */
package cn.sytarex.connect.model;

import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;

public class EnterRoom extends BaseModel {

    private String action = "enterRoom";
    public RoomInfo roomInfo;
    private User userInfo;

    public EnterRoom(RoomInfo roomInfo, User user) {
        super();
        this.roomInfo = roomInfo;
        userInfo = user.clone();
    }

    public User getUserInfo() {
        return userInfo;
    }

}
