/*
 * Response result whose data wraps the User object under a user field.
 */
package cn.sytarex.sdk.model;

/**
 * 用户详情
 */
public class UserInfoResult extends ResponseResult {

    public UserInfo data;

    public static class UserInfo {
        public User user;
    }
}
