/*
 * Serializable room description whose fields are package-private Strings; only type can be changed
 * after construction.
 */
package cn.sytarex.sdk.model;

import java.io.Serializable;

/**
 * 房间信息：随推送消息和信令消息一起发送
 */
public class RoomInfo implements Serializable {

    String id;
    String title;
    String type;
    /**
     * The constructor leaves this null, so getStartTime returns null until it is filled in some
     * other way.
     */
    String start_time;

    public RoomInfo(String id, String title, String type) {
        this.id = id;
        this.title = title;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStartTime() {
        return start_time;
    }
}
