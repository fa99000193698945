// Stand-in for org.webrtc.VideoRenderer of the WebRTC media engine. The callers only hand
// VideoRenderer.Callbacks (a video sink) to the peer connection client.
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
    }
}
