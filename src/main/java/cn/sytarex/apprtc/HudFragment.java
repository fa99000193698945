package cn.sytarex.apprtc;

import cn.sytarex.fragment.BaseFragment;

/**
 * The call's head-up display, shown and hidden by RtcFragment together with the call controls.
 * It draws nothing of its own.
 */
public class HudFragment extends BaseFragment {
}
