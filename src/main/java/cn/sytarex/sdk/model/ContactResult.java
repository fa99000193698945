/*
 * Response result whose data holds one page of contacts plus last_page.
 */
package cn.sytarex.sdk.model;

import java.util.ArrayList;

/**
 * 联系人分页列表
 */
public class ContactResult extends ResponseResult {

    public ContactList data;

    public static class ContactList {
        public int last_page;
        public ArrayList<ContactInfo> lists;
    }
}
