package cn.sytarex.sdk.model;

/**
 * 需要同步到服务器的手机联系人：号码 MD5 和操作
 */
public class SyncPhoneContactInfo {
    public String phone_key;
    public String opt;
}
