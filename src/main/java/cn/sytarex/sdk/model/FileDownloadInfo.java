/*
 * download_url is package-private, so outside code reads it only through getDownloadUrl.
 */
package cn.sytarex.sdk.model;

/**
 * 文件下载信息
 */
public class FileDownloadInfo {

    String download_url;

    public String getDownloadUrl() {
        return download_url;
    }
}
