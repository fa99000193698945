/*
 * Chooses which call screen fragment to create from the room type and, for audio rooms only, the
 * server type.
 */
package cn.sytarex.connect;

import android.text.TextUtils;

import cn.sytarex.apprtc.BaseRtcFragment;
import cn.sytarex.banhui.fragment.RtcFragment;
import cn.sytarex.sdk.SytarexApiDefines;

public class RtcFragmentFractory extends SytarexApiDefines {
    /**
     * Audio rooms give AudioRtcFragment when serverType is "janus" and OrbitAudioRtcFragment
     * otherwise; video rooms give RtcFragment whatever the server. Any other roomType, including
     * null, returns null, e.g. ("simple_audio", "janus") yields AudioRtcFragment.
     */
    public static BaseRtcFragment getRtcFragment(String roomType, String serverType) {
        BaseRtcFragment rtcFragment = null;
        if (TextUtils.equals(roomType, "multi_audio")
                || TextUtils.equals(roomType, "simple_audio")
                ) {
            if (TextUtils.equals(serverType, "janus")) {
                rtcFragment = new AudioRtcFragment();
            } else {
                rtcFragment = new OrbitAudioRtcFragment();
            }

        } else if ((TextUtils.equals(roomType, "simple_video"))
                || (TextUtils.equals(roomType, "multi_video"))) {
            rtcFragment = new RtcFragment();
        }

        return rtcFragment;

    }



}
