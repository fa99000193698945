// Stand-in for org.webrtc.EglBase of the WebRTC media engine (the shared OpenGL context of the
// renderers). Nothing is drawn, so the context is an empty token.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context mContext = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return mContext;
    }

    public void release() {
    }
}
