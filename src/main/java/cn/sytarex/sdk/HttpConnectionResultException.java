/*
 * IOException thrown for a non-200 status; its message is "HTTP " plus the code, for example "HTTP
 * 404".
 */
package cn.sytarex.sdk;

import java.io.IOException;

/**
 * 服务器返回的 HTTP 状态码不是 200
 */
public class HttpConnectionResultException extends IOException {

    public HttpConnectionResultException(int responseCode) {
        super("HTTP " + responseCode);
    }
}
