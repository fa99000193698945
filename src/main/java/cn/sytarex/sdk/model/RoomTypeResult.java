/*
 * Response result with the room's name, type, category and whether a password is required.
 */
package cn.sytarex.sdk.model;

/**
 * 房间类型查询结果
 */
public class RoomTypeResult extends ResponseResult {

    public RoomType data;

    public static class RoomType {
        public String room_name;
        public String room_type;
        public String room_category;
        public boolean password_required;
    }
}
