/*
 * Collects query and POST parameters for one GET or POST request and turns them into an HttpClient
 * request on the first getRequest call. Query parameters are URL-encoded in UTF-8 and appended to
 * the URI. POST parameters become a form entity, or a MultipartEntity as soon as any one of them
 * is a FileValuePair or InputStreamValuePair. The built request is cached, so every parameter must
 * be added before getRequest, addHeader or getUri is first called. Parameters added later stay in
 * the lists but are never sent.
 */
package cn.sytarex.sdk;

import cn.sytarex.http.multipart.FilePartSource;
import cn.sytarex.http.multipart.FileValuePair;
import cn.sytarex.http.multipart.ITransferListener;
import cn.sytarex.http.multipart.InputStreamValuePair;
import cn.sytarex.http.multipart.PartSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 一次 HTTP 请求：查询参数拼在 URL 上；POST 参数作为表单发送，含文件时作为 multipart/form-data 发送
 */
public class SytarexHttpRequest {

    private static final String CHARSET = "UTF-8";

    public enum HttpMethod {
        GET, POST
    }

    private final HttpMethod mMethod;
    private final String mUri;
    private final ITransferListener mTransListener;
    private final ArrayList<NameValuePair> mQueryParams = new ArrayList<NameValuePair>();
    private final ArrayList<NameValuePair> mPostParams = new ArrayList<NameValuePair>();
    private HttpRequestBase mRequest;
    private SytarexHttpResponse mResponse;

    public SytarexHttpRequest(HttpMethod method, String uri) {
        this(method, uri, null);
    }

    public SytarexHttpRequest(HttpMethod method, String uri, ITransferListener listener) {
        mMethod = method;
        mUri = uri;
        mTransListener = listener;
    }

    public void appendQueryParameter(String name, String value) {
        mQueryParams.add(new BasicNameValuePair(name, value));
    }

    public void appendPostParameters(NameValuePair pair) {
        mPostParams.add(pair);
    }

    public void addHeader(Header header) {
        // Builds the request if it does not exist yet, which freezes the parameters at this point.
        getRequest().addHeader(header);
    }

    /** 第一次调用时按已加入的参数生成请求，之后返回同一个请求 */
    public HttpRequestBase getRequest() {
        if (mRequest == null) {
            String uri = mUri;
            if (!mQueryParams.isEmpty()) {
                // Joins an existing query with & and otherwise starts one with ?; for example
                // "/a?x=1" plus b=2 gives "/a?x=1&b=2".
                uri += (uri.contains("?") ? "&" : "?") + URLEncodedUtils.format(mQueryParams, CHARSET);
            }
            if (mMethod == HttpMethod.GET) {
                // A GET ignores any POST parameters.
                mRequest = new HttpGet(uri);
            } else {
                HttpPost post = new HttpPost(uri);
                // A POST with no parameters is sent without a body entity.
                if (!mPostParams.isEmpty()) {
                    post.setEntity(isMultipart() ? new MultipartEntity(mPostParams)
                            : newFormEntity(mPostParams));
                }
                mRequest = post;
            }
        }
        return mRequest;
    }

    public URI getUri() {
        return getRequest().getURI();
    }

    public ITransferListener getTransListener() {
        return mTransListener;
    }

    public void setResponse(SytarexHttpResponse response) {
        mResponse = response;
    }

    private boolean isMultipart() {
        for (NameValuePair pair : mPostParams) {
            // A single file or stream part is enough to switch the whole body to multipart.
            if (pair instanceof FileValuePair || pair instanceof InputStreamValuePair) {
                return true;
            }
        }
        return false;
    }

    private static UrlEncodedFormEntity newFormEntity(ArrayList<NameValuePair> params) {
        try {
            return new UrlEncodedFormEntity(params, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * multipart/form-data 请求体：文本参数和文件按加入的顺序写出
     */
    private static class MultipartEntity extends AbstractHttpEntity {
        /**
         * The boundary is built from the creation time in milliseconds; it appears in the content
         * type and before every part.
         */
        private final String mBoundary = "----SytarexBoundary" + System.currentTimeMillis();
        private final ArrayList<NameValuePair> mParts;

        MultipartEntity(ArrayList<NameValuePair> parts) {
            // The list is held as given, not copied, so later changes to it change what is
            // written.
            mParts = parts;
            setContentType("multipart/form-data; boundary=" + mBoundary);
        }

        private static PartSource getSource(NameValuePair pair) throws IOException {
            if (pair instanceof FileValuePair) {
                // A new FilePartSource is built on every call, so getContentLength and writeTo
                // each get their own source.
                return new FilePartSource(((FileValuePair) pair).getFile());
            } else if (pair instanceof InputStreamValuePair) {
                return ((InputStreamValuePair) pair).getPartSource();
            }
            // null marks a plain text parameter.
            return null;
        }

        /** 一个部分的头；文本参数连同其值和结尾的换行 */
        private byte[] getHead(NameValuePair pair, PartSource source) throws IOException {
            StringBuilder sb = new StringBuilder("--").append(mBoundary)
                    .append("\r\nContent-Disposition: form-data; name=\"").append(pair.getName()).append('"');
            if (source != null) {
                sb.append("; filename=\"").append(source.getFileName())
                        .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            } else {
                // A text part's value and its trailing line break are included in the head, so the
                // part needs no separate body.
                sb.append("\r\n\r\n").append(pair.getValue()).append("\r\n");
            }
            return sb.toString().getBytes(CHARSET);
        }

        private byte[] getTail() throws IOException {
            return ("--" + mBoundary + "--\r\n").getBytes(CHARSET);
        }

        @Override
        public long getContentLength() {
            try {
                // Counts exactly the bytes that writeTo emits. A text part contributes only its
                // head. A file part adds its source length plus 2 for the CRLF after the data, so
                // a 100-byte file adds its head, 100 and 2.
                long length = getTail().length;
                for (NameValuePair pair : mParts) {
                    PartSource source = getSource(pair);
                    length += getHead(pair, source).length;
                    if (source != null) {
                        length += source.getLength() + 2;
                    }
                }
                return length;
            } catch (IOException e) {
                // -1 tells HttpClient that the length is unknown.
                return -1;
            }
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            byte[] buf = new byte[8192];
            for (NameValuePair pair : mParts) {
                PartSource source = getSource(pair);
                out.write(getHead(pair, source));
                if (source != null) {
                    InputStream in = source.createInputStream();
                    try {
                        int len;
                        // read returns -1 only at the end; zero-byte reads just loop again.
                        while ((len = in.read(buf)) >= 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        in.close();
                    }
                    // This CRLF ends the file data before the next boundary line; getContentLength
                    // counts it as the extra 2.
                    out.write("\r\n".getBytes(CHARSET));
                }
            }
            out.write(getTail());
            out.flush();
        }

        @Override
        public boolean isRepeatable() {
            // Reported as not repeatable, so HttpClient will not resend this body on a retry.
            return false;
        }

        @Override
        public boolean isStreaming() {
            return false;
        }

        @Override
        public InputStream getContent() {
            // The body exists only as output of writeTo and cannot be obtained as an input stream.
            throw new UnsupportedOperationException("Multipart entity is written by writeTo");
        }
    }
}
