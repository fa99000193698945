// Stand-in for de.tavendo.autobahn.WebSocketConnectionHandler of the Autobahn Android WebSocket
// client (not served anywhere): an observer with empty callbacks to extend.
package de.tavendo.autobahn;

public class WebSocketConnectionHandler implements WebSocket.WebSocketConnectionObserver {
    @Override
    public void onOpen() {
    }

    @Override
    public void onClose(WebSocketCloseNotification code, String reason) {
    }

    @Override
    public void onTextMessage(String payload) {
    }

    @Override
    public void onRawTextMessage(byte[] payload) {
    }

    @Override
    public void onBinaryMessage(byte[] payload) {
    }
}
