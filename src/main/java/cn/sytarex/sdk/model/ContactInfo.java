/*
 * Serializable holder of one contact's fields; every field, sex and status included, is a String.
 */
package cn.sytarex.sdk.model;

import java.io.Serializable;

/**
 * 联系人信息
 */
public class ContactInfo implements Serializable {
    public String user_id;
    public String contact_id;
    public String name;
    public String sex;
    public String email;
    public String phone;
    public String head_image;
    public String status;
}
