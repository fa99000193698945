/*
 * Builds DefaultHttpClient instances with 30-second connect and read timeouts, a caller-given user
 * agent and a UTF-8 content charset. newInstance registers TlsSocketFactory for the https scheme
 * on port 443. That factory connects a plain socket, then layers TLS from the platform's default
 * factory over it. It runs the handshake with host name checking turned on.
 */
package cn.sytarex.sdk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 创建 HTTP 客户端及其参数（超时、UA、编码）。
 * HTTPS 连接使用系统默认的 SSLSocketFactory（默认证书库）并校验主机名；不用 HttpClient 自带的
 * org.apache.http.conn.ssl.SSLSocketFactory，因为 Android 框架里有同名的旧版本类，会被优先加载。
 */
public class SytarexHttpClient {

    /**
     * In milliseconds; used for both the connection timeout and the socket read timeout.
     */
    private static final int TIMEOUT = 30 * 1000;

    public static DefaultHttpClient newInstance(String userAgent) {
        DefaultHttpClient client = new DefaultHttpClient(getHttpParams(userAgent));
        client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, new TlsSocketFactory()));
        return client;
    }

    public static HttpParams getHttpParams(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        return params;
    }

    private static class TlsSocketFactory implements SchemeLayeredSocketFactory {

        @Override
        public Socket createSocket(HttpParams params) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(Socket sock, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                HttpParams params) throws IOException {
            if (localAddress != null) {
                // Binding is optional; with no local address the system picks one when connecting.
                sock.bind(localAddress);
            }
            sock.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
            // The read timeout is set on the plain socket before TLS is layered on, so it also
            // bounds reads during the handshake.
            sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            return createLayeredSocket(sock, remoteAddress.getHostName(), remoteAddress.getPort(), params);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
                throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters sslParams = ssl.getSSLParameters();
            // HTTPS endpoint identification makes the handshake fail when the server certificate
            // does not match target.
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(sslParams);
            // Handshaking here makes certificate or host name failures surface as an IOException
            // while connecting, not on the first write.
            ssl.startHandshake();
            return ssl;
        }

        @Override
        public boolean isSecure(Socket sock) {
            return true;
        }
    }
}
