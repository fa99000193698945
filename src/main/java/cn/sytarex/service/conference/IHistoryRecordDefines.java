/*
 * Column names for the historyrecord table, used by HistoryRecord's typed sets and schema.
 */
package cn.sytarex.service.conference;

public interface IHistoryRecordDefines {
    public static final String RECORD_ID = "record_id";

    public static final String NAME = "name";

    public static final String TYPE = "type";

    public static final String ROOM_NAME = "room_name";

    public static final String TIME = "time";

    public static final String CALLER = "caller";

    public static final String CALLEE = "callee";

    /**
     * Stored as BOOLEAN and grouped with the boolean columns.
     */
    public static final String CONNECT_STATUS = "connect_status";
}
