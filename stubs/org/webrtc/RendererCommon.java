// Stand-in for org.webrtc.RendererCommon of the WebRTC media engine: the scaling types and the
// renderer event interface that the video renderers take.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL
    }
}
