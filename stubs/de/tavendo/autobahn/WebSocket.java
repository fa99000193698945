// Stand-in for de.tavendo.autobahn.WebSocket of the Autobahn Android WebSocket client (not served
// anywhere): holds the observer interface through which a connection reports open, messages and
// close. The connection itself is WebSocketConnection, which hands on to Java-WebSocket.
package de.tavendo.autobahn;

public interface WebSocket {

    interface WebSocketConnectionObserver {
        /** Why a connection closed. */
        enum WebSocketCloseNotification {
            NORMAL, CANNOT_CONNECT, CONNECTION_LOST, PROTOCOL_ERROR
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
