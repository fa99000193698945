/*
 * A userLeave event; getLeaveUser reads the leaving user through user_info, which must not be
 * null.
 */
package cn.sytarex.connect.model;

import cn.sytarex.sdk.model.User;

import java.util.ArrayList;

public class UserLeave extends BaseModel {

	String action = "userLeave";
	LeaveInfo user_info;

	public User getLeaveUser() {

		return user_info.leaveUser;

	}

	public class LeaveInfo {

		String uid;
		ArrayList<User> list;
		User leaveUser;
	}

}
