/*
 * Builds the enterRoom message, marked as sent from android, which carries the room and a cloned
 * user for JSON serialization.
 */
package cn.sytarex.apprtc.model;

import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;
import cn.sytarex.support.GsonHelper;

public class EnterRoom extends BaseModel {

	private String action = "enterRoom";
	private String from = "android";
	private RoomInfo roomInfo;
	private User userInfo;

	public EnterRoom(RoomInfo info, User user) {
		roomInfo = info;
		userInfo = user.clone();
		// The clone's name is replaced with the JSON of the clone itself, serialized before the
		// name changes.
		userInfo.setName(GsonHelper.getGson().toJson(userInfo));
	}

	public User getUserInfo() {
		return userInfo;
	}

}
