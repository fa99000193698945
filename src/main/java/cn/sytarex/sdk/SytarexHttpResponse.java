/*
 * Thin view over an HttpClient response. It exposes the status code and the body, either as UTF-8
 * text or as a raw stream. Both body methods return null when the response has no entity.
 */
package cn.sytarex.sdk;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 响应
 */
public class SytarexHttpResponse {

    private final HttpResponse mResponse;

    public SytarexHttpResponse(HttpResponse response) {
        mResponse = response;
    }

    public int getStatusCode() {
        return mResponse.getStatusLine().getStatusCode();
    }

    /** 响应内容按 UTF-8 读成字符串；没有内容时返回 null */
    public String getContentAsString() throws IOException {
        HttpEntity entity = mResponse.getEntity();
        // Reads the body to its end, so a non-repeatable entity cannot be read again through
        // getContent afterwards.
        return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
    }

    /** 响应内容的输入流；没有内容时返回 null */
    public InputStream getContent() throws IOException {
        HttpEntity entity = mResponse.getEntity();
        return entity == null ? null : entity.getContent();
    }
}
