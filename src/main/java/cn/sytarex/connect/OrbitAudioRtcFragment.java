package cn.sytarex.connect;

import cn.sytarex.banhui.fragment.RtcFragment;

/**
 * Audio room on the media server (any server_type but janus). It is RtcFragment's call: the same
 * WebSocketRTCClient signalling and peer connection, entered as an audio room because the host's
 * isAduio() is true.
 */
public class OrbitAudioRtcFragment extends RtcFragment {
}
