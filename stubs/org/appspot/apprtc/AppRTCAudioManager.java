// Stand-in for org.appspot.apprtc.AppRTCAudioManager of the AppRTC demo (not served anywhere):
// the call's audio device. Plain stand-in: no device is switched; init() reports the device state
// once through the given callback, as a device change would.
package org.appspot.apprtc;

import android.content.Context;

public class AppRTCAudioManager {
    private final Runnable mOnStateChange;

    private AppRTCAudioManager(Runnable onStateChange) {
        mOnStateChange = onStateChange;
    }

    public static AppRTCAudioManager create(Context context, Runnable onStateChange) {
        return new AppRTCAudioManager(onStateChange);
    }

    public void init() {
        if (mOnStateChange != null) {
            mOnStateChange.run();
        }
    }

    public void close() {
    }
}
