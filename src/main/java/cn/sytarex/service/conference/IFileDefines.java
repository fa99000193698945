/*
 * Column names of the file table, shared by File, its schema builder and FileSyncTask.
 */
package cn.sytarex.service.conference;

public interface IFileDefines {
    public static final String PAGE_COUNT = "page_count";

    public static final String BASE_URL = "base_url";

    public static final String SIZE = "size";

    /**
     * FileSyncTask resets this to 0 before a sync and deletes the rows still at 0 afterwards.
     */
    public static final String UPDATE_TIME = "update_time";



    public static final String FILE_ID = "file_id";

    public static final String FILE_NAME = "file_name";

    public static final String FILE_LINK = "file_link";

    public static final String STATUS = "status";

    public static final String TIME = "time";

    public static final String FILE_TYPE = "file_type";
}
