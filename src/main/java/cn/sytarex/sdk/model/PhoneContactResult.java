/*
 * Response result whose data holds matched phone contacts and the server's update_time string.
 */
package cn.sytarex.sdk.model;

import java.util.ArrayList;

/**
 * 手机通讯录查询/同步结果
 */
public class PhoneContactResult extends ResponseResult {

    public PhoneContactList data;

    public static class PhoneContactList {
        public String update_time;
        public ArrayList<PhoneContactInfo> lists;
    }
}
