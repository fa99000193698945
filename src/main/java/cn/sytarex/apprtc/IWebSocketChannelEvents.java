/*
 * Callbacks through which a WebSocket channel reports connecting, each text message, closing with
 * its code and reason, and errors.
 */
package cn.sytarex.apprtc;

import de.tavendo.autobahn.WebSocket;

public interface IWebSocketChannelEvents {

    void onWebSocketConnected();

    void onWebSocketMessage(final String message);

    void onWebSocketClose(final WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code,
                          final String reason);

    void onWebSocketError(final String description);
}
