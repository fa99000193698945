/*
 * Column names of the upload table, plus the integer codes stored in its status, net_status and
 * error_code columns.
 */
package cn.sytarex.service.trans;

public interface IVideoDefines {
    public final static String STATUS = "status";
    public static final String DEST_STATUS = "dest_status";

    public static final String NET_TYPE = "net_status";
    public static final String DOCUMENT_ID = "document_id";

    public static final String PATH = "path";
    public static final String UPLOAD_ID = "upload_id";
    public static final String BASE_URL = "base_url";
    public static final String TITLE = "title";

    public static final String FILE_TYPE = "file_type";
    public static final String FILE_NAME = "filename";
    public static final String CURRENNT_SIZE = "current_size";
    public static final String SIZE = "size";
    public static final String FILE_SIZE = "file_size";
    public static final String CREATE_TIME = "create_time";
    public static final String ROOM_NAME = "room_name";
    public static final String PNG_COUNT = "png_count";
    public static final String CURRENT_NUM = "current_num";

    public static final String ERROR_CODE = "error_code";

    /**
     * Values of the status column. Rows not at STATUS_FINISH are the ones the handler loads and
     * resets to waiting.
     */
    public static final int STATUS_FINISH = 0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_WAITING = 2;
    public static final int STATUS_FAILED = 3;

    /**
     * Values of net_status. WIFI lets a row run only on Wi-Fi; ALL lets it run on any available
     * network.
     */
    public static final int NET_TYPE_WIFI = 0;
    public static final int NET_TYPE_ALL = 1;

    /**
     * Values of the error_code column, defined as distinct bits.
     */
    public static final int ERROR_FILE_NOT_EXIST = 0x1;
    public static final int ERROR_FILE_ERROR = 0x2;
}
