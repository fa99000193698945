/*
 * Serializable data holder for a call or meeting push: user, room, room URL, type string, push
 * time, server type and TURN server list. The TYPE_ constants are the type values, including the
 * meeting reminder.
 */
package cn.sytarex.service.push;

import cn.sytarex.sdk.model.AudioServerInfo;
import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;

import java.io.Serializable;
import java.util.ArrayList;

public class PushMessage implements Serializable {
    public static final String TYPE_ON_CALL = "anotherOneOnCall";
    public static final String TYPE_CALL = "call";
    public static final String TYPE_REFUSE = "refuse";
    public static final String TYPE_BUSY = "busy";
    public static final String TYPE_END_CALL = "end";

    public static final String TYPE_CONFERENCE_PUSH = "meeting_remind";

    public User user;
    public RoomInfo room;
    public String roomUrl;
    public String type;
    public long push_time;
    public String serverType;
    public ArrayList<AudioServerInfo> turnServers;
}
