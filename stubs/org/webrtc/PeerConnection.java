// Stand-in for org.webrtc.PeerConnection of the WebRTC media engine. Only its nested IceServer
// (a STUN/TURN address with optional credentials) is used by the callers.
package org.webrtc;

public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }
}
