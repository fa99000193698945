// Stand-in for org.webrtc.SessionDescription of the WebRTC media engine (libjingle), which needs
// native code and can't load on the JVM. Holds an SDP offer or answer as text.
package org.webrtc;

public class SessionDescription {
    public enum Type {
        OFFER, ANSWER;

        /** The lower-case name used in signalling ("offer", "answer"). */
        public String canonicalForm() {
            return name().toLowerCase();
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
