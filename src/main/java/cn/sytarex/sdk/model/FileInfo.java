package cn.sytarex.sdk.model;

import java.io.Serializable;

/**
 * <p/>
 * 文件信息
 */
public class FileInfo implements Serializable {

    /**
     * 视频id
     */
    public String fid;


    /**
     * 文件类型
     */
    public String file_type;

    /**
     * 文件原始名称
     */
    public String filename;

    /**
     * 视频文件原始地址
     */
    public String filelink;

    /**
     * 视频文件截图的数量
     */
    public String png_count;

    /**
     * 视频处理状态 NONE PROCCESSING PROCESSED FAIL
     */
    public String status;

    /**
     * 视频处理时间
     */
    public String time;

    /**
     * 视频截图的base url
     */
    public String base_url;
}
