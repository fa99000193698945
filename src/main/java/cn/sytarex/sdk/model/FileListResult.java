/*
 * Response result whose data holds one page of files and the last_page number.
 */
package cn.sytarex.sdk.model;

import java.util.ArrayList;

/**
 * 文件分页列表
 */
public class FileListResult extends ResponseResult {

    public FileList data;

    public static class FileList {
        public int last_page;
        public ArrayList<FileInfo> lists;
    }
}
