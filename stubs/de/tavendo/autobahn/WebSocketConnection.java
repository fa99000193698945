// Stand-in for de.tavendo.autobahn.WebSocketConnection of the Autobahn Android WebSocket client
// (not served anywhere): a working WebSocket client that hands on to Java-WebSocket
// (org.java_websocket). Callbacks are delivered on the looper of the thread that called connect().
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

public class WebSocketConnection implements WebSocket {
    private static final String TAG = "WebSocketConnection";
    private WebSocketClient mClient;
    private Handler mHandler;
    private WebSocketConnectionObserver mObserver;
    private volatile WebSocketConnectionObserver.WebSocketCloseNotification mFailCode;

    /**
     * The options argument is ignored in this stub, while Autobahn applies its settings, such as
     * frame and payload size limits and whether text messages arrive raw through onRawTextMessage;
     * this stub never calls onRawTextMessage.
     */
    public void connect(URI uri, String[] protocols, WebSocketConnectionObserver observer,
            WebSocketOptions options) {
        mObserver = observer;
        mHandler = new Handler(Looper.myLooper());
        List<IProtocol> offered = new ArrayList<IProtocol>();
        if (protocols != null) {
            for (String protocol : protocols) {
                offered.add(new Protocol(protocol));
            }
        }
        // Also accepts a server that picks none of the offered protocols.
        offered.add(new Protocol(""));
        mClient = new WebSocketClient(uri, new Draft_6455(Collections.emptyList(), offered)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mObserver.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mObserver.onTextMessage(message);
                    }
                });
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                final byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mObserver.onBinaryMessage(payload);
                    }
                });
            }

            @Override
            public void onClose(int code, final String reason, boolean remote) {
                final WebSocketConnectionObserver.WebSocketCloseNotification notification;
                if (mFailCode != null) {
                    notification = mFailCode;
                } else if (code == CloseFrame.NORMAL) {
                    notification = WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL;
                } else if (code == CloseFrame.NEVER_CONNECTED) {
                    notification = WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT;
                } else {
                    notification = WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mObserver.onClose(notification, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                Log.e(TAG, "WebSocket error: " + ex);
            }
        };
        mClient.connect();
    }

    /** Sends a text frame; on a connection that is not open the message is dropped. */
    public void sendTextMessage(String payload) {
        if (mClient.isOpen()) {
            mClient.send(payload);
        } else {
            Log.w(TAG, "Not open, message dropped: " + payload);
        }
    }

    /** Closes the connection with a close handshake. */
    public void disconnect() {
        mClient.close();
    }

    /** Tears the connection down at once and reports the given code to the observer. */
    public void failConnection(WebSocketConnectionObserver.WebSocketCloseNotification code,
            String reason) {
        mFailCode = code;
        mClient.closeConnection(CloseFrame.ABNORMAL_CLOSE, reason);
    }
}
