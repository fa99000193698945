/*
 * Common base of the response types, holding a result code and message that can only be read; each
 * subclass adds its own data field.
 */
package cn.sytarex.sdk.model;

/**
 * 请求结果
 */
public class ResponseResult {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
