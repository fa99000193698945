/*
 * Serializable call-history entry that names the caller and callee by UUID, with the time, room
 * name, a record id and a type string.
 */
package cn.sytarex.sdk.model;

import java.io.Serializable;

public class HistoryRecordInfo implements Serializable {
    public String type;
    /**
     * 通话记录Id, 挂断/拒绝/未接的情况
     * */
    public String record_id;
    /**
     * 主叫UUID
     * */
    public String caller;
    /**
     * 被叫UUID
     * */
    public String callee;
    /**
     * 时间
     * */
    public String time;
    /**
     * 房间名
     * */
    public String room_name;
}
