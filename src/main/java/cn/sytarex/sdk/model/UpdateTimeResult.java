/*
 * Response result whose data carries the server's last update time as a string.
 */
package cn.sytarex.sdk.model;

/**
 * 服务器端数据的最后更新时间
 */
public class UpdateTimeResult extends ResponseResult {

    public UpdateTime data;

    public static class UpdateTime {
        public String update_time;
    }
}
