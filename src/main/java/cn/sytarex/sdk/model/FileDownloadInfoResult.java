/*
 * Response result whose data holds the download URL of one file.
 */
package cn.sytarex.sdk.model;

public class FileDownloadInfoResult extends ResponseResult {

    public FileDownloadInfo data;
}
