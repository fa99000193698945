/*
 * Response that wraps one page of conferences. Only last_page and lists are public outside the
 * package; the counters stay package-private.
 */
package cn.sytarex.sdk.model;

import java.util.ArrayList;

/**
 * 视频会议列表
 */
public class ConferenceResult extends ResponseResult {

    public ConferenceList data;

    public class ConferenceList{
        int total;
        int count;
        long current_time;
        int current_page;
        public int last_page;
        public ArrayList<ConferenceInfo> lists;
    }
}
