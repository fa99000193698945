/*
 * Response result whose data holds the status string of an uploaded file.
 */
package cn.sytarex.sdk.model;

/**
 * 上传文件的处理状态：UPLOADED、COMPLETE 或 FAILED
 */
public class UploadStatusResult extends ResponseResult {

    public UploadStatus data;

    public static class UploadStatus {
        public String status;
    }
}
