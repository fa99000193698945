/*
 * Control panel fragment for a call, with floating buttons to stop video, mute audio and switch
 * camera. Each click flips a local state flag, updates the button icon, forwards the new state to
 * the OnCallEvents listener, and logs an analytics event through MobclickAgent. setOnCallEvents
 * must be called before the user can press a button, because the handlers call the listener
 * without a null check. stopVoice is public so the host can also force mute from outside.
 */
package cn.sytarex.apprtc;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.sytarex.banhui.R;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.RendererCommon;

public class CallFragment extends BaseFragment implements IOnlineDefines, View.OnClickListener,
        IUmengEventDefines {

    // Scaling of the video
    private RendererCommon.ScalingType mScalingType;
    private FloatingActionButton mBtStopVideo;
    private FloatingActionButton mBtStopAudio;
    private FloatingActionButton mBtSwitchCamera;
    /**
     * Starts true, matching the initial camera-on icon; it flips on each stop-camera click.
     */
    private boolean mVideoRendering = true;
    private boolean mAudioStopped = false;
    private boolean mFrontCamera = true;
    private RelativeLayout mOuterBg;
    /**
     * When true, onCreateView hides the camera-switch button.
     */
    private boolean isIsTable;
    private LinearLayout buttons_call_container;
    private OnCallEvents mCallEvents;
    private View mContentView;

    public void setOnCallEvents(OnCallEvents callEvents) {
        mCallEvents = callEvents;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.button_stop_camera:
                // The listener receives the new mVideoRendering value, so true means video is now
                // on.
                mVideoRendering = !mVideoRendering;
                mBtStopVideo.setImageResource(mVideoRendering ? R.mipmap.icon_camera_on : R.mipmap
                        .icon_camera_off);
                mCallEvents.onStopVideo(mVideoRendering);
                //没有打开摄像头的情况下，切换前后摄像头的按钮不可点击
                mBtSwitchCamera.setEnabled(mVideoRendering);
                MobclickAgent.onEvent(getHostActivity(), "camera_toggle");
                break;

            case R.id.button_stop_voice:
                //音量按钮静音的事件
                stopVoice(false);
                // The mute event is logged with a TYPE attribute, which the other events do not
                // carry.
                Map<String, String> map_value = new HashMap<>();
                map_value.put("TYPE", "video_meeting");
                MobclickAgent.onEvent(getHostActivity(), "mute", map_value);
                break;

            case R.id.refuse:
                getActivity().finish();
                break;

            case R.id.snap:
                snapShot();
                break;
            case R.id.button_call_switch_camera:
                // Switching is ignored while video is stopped, but the analytics event is still
                // logged.
                if (mVideoRendering) {
                    mFrontCamera = !mFrontCamera;
                    mBtSwitchCamera.setImageResource(mFrontCamera ? R.mipmap
                            .icon_switch_front_camera : R.mipmap.icon_switch_front_camera);
                    mCallEvents.onCameraSwitch();
                }
                MobclickAgent.onEvent(getHostActivity(), "switch_front_back_camera");
                break;
        }
    }

    /**
     * @param isMuteAll 是否是静音全部
     */
    public void stopVoice(boolean isMuteAll) {

        // Muting all forces the state to muted, while a normal click toggles it. Example: starting
        // unmuted, stopVoice(false) twice gives muted and then unmuted, whereas stopVoice(true)
        // twice leaves it muted.
        if (isMuteAll) {
            mAudioStopped = true;
        } else {
            mAudioStopped = !mAudioStopped;
        }
        // Without an attached activity the flag still changes, but neither the icon nor the
        // listener is updated.
        if (getActivity() != null) {
            // The icon change is posted through runOnUiThread, so callers on other threads can
            // call stopVoice; on the UI thread it runs at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBtStopAudio.setImageResource(mAudioStopped ? R.mipmap.icon_audio_off : R
                            .mipmap.icon_audio_on);
                }
            });

            mCallEvents.onStopAudio(mAudioStopped);
        }
    }

    private void snapShot() {


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        mContentView = inflater.inflate(R.layout.fragment_call, container, false);

        mOuterBg = (RelativeLayout) mContentView.findViewById(R.id.outer_bg);

        mBtSwitchCamera = (FloatingActionButton) mContentView.findViewById(R.id
                .button_call_switch_camera);
        mBtSwitchCamera.setOnClickListener(this);
        // The visibility check depends on isIsTable being set before the view is created.
        if (isIsTable) {
            mBtSwitchCamera.setVisibility(View.GONE);
        }

        mBtStopVideo = (FloatingActionButton) mContentView.findViewById(R.id.button_stop_camera);
        mBtStopVideo.setOnClickListener(this);
        mBtStopAudio = (FloatingActionButton) mContentView.findViewById(R.id.button_stop_voice);
        mBtStopAudio.setOnClickListener(this);

        return mContentView;
    }


    /**
     * Implemented by the host, which BaseRtcFragment also provides, to carry button actions to the
     * media side.
     */
    public interface OnCallEvents {
        void onCallHangUp();

        void onCameraSwitch();

        void onStopVideo(boolean stop);

        void onStopAudio(boolean stop);

        void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);
    }
}
