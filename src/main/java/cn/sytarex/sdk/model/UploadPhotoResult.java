/*
 * Response result with the uploaded document's id, base URL, file type and file name.
 */
package cn.sytarex.sdk.model;

/**
 * 上传文件结果
 */
public class UploadPhotoResult extends ResponseResult {

    public UploadInfo data;

    public static class UploadInfo {
        public String document_id;
        public String base_url;
        public String file_type;
        public String filename;
    }
}
