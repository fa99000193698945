/*
 * Reads a Java system property as a boolean, falling back to def only when the property is unset.
 */
package cn.sytarex.support;

/**
 * 读取系统属性（Java 系统属性，例如 -Dsytarex.debug=true）
 */
public class SystemProperties {

    public static boolean getBoolean(String key, boolean def) {
        String value = System.getProperty(key);
        // Any set value other than "true", in any letter case, parses as false.
        return value == null ? def : Boolean.parseBoolean(value);
    }
}
