package cn.sytarex.sdk.model;

import java.io.Serializable;

/**
 * png_count is an int here but a String in FileInfo, so the two types do not map field for field.
 */
public class UploadPhoto implements Serializable{
    /**
     * 视频id
     * */
    public String file_id;
    /**
     * 视频截图的数量
     * */
    public int png_count;
    /**
     * 视频处理状态 NONE PROCCESSING PROCESSED FAIL
     * */
    public String status;
    /**
     * 视频截图的base url
     * */
    public String base_url;

    /**
     * 文件原始名称
     */
    public String filename;

    public String file_type;
}
