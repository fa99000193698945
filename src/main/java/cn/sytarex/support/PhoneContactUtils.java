/*
 * Derives lowercase MD5 hex keys through StringUtil.md5: one from a phone number, and one from six
 * Build fields joined without separators, so equal inputs give the same key.
 */
package cn.sytarex.support;

import android.os.Build;

/**
 * 手机通讯录相关工具
 */
public class PhoneContactUtils {

    /** 号码的 MD5，作为与服务器对应的 phone_key */
    public static String getMD5(String number) {
        return StringUtil.md5(number);
    }

    /** 由设备硬件信息生成的设备 ID，不需要任何权限，同一设备上不变 */
    public static String getUniquePsuedoID() {
        return StringUtil.md5(Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT);
    }
}
