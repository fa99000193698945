/*
 * Fields are public and unvalidated; is_invited is the only field that is not a String.
 */
package cn.sytarex.sdk.model;

/**
 * 服务器返回的手机通讯录联系人状态，以号码的 MD5 (phone_key) 对应
 */
public class PhoneContactInfo {
    public String phone_key;
    public String phone_uid;
    public String status;
    public boolean is_invited;
    public String head_image;
}
