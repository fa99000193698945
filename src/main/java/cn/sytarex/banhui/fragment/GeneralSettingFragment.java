/*
 * A settings screen with a toolbar whose back arrow finishes the host activity, and two switches,
 * sound and shake. Each switch is loaded from UniversalSettingUtiles and writes its new state back
 * through the same class when toggled. The values are read when the view is created and again on
 * every resume, so the switches match the stored values whenever the screen comes back.
 */
package cn.sytarex.banhui.fragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import cn.sytarex.banhui.R;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.support.UniversalSettingUtiles;
import cn.sytarex.widget.SwitchButton;

public class GeneralSettingFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {


    private SwitchButton mSwitchCamera, mMessage, mSwitchShake;
    private SwitchButton mSwitchVolume;
    private SwitchButton mSwitchSound;
    private boolean cameraStatus;
    private boolean messageStatus;
    private boolean soundStatus;
    private boolean shakeStatus;
    private boolean volumeStatus;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general_setting, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.toolbar_title_setting);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().finish();
            }
        });
        // initView must run before getFunctionStutas, because setFunctionStutas uses the switch
        // fields that initView assigns.
        initView(view);
        getFunctionStutas();

        return view;
    }


    private void initView(View view) {
        mSwitchSound = (SwitchButton) view.findViewById(R.id.switch_sound);
        mSwitchShake = (SwitchButton) view.findViewById(R.id.switch_shake);
        mSwitchSound.setOnCheckedChangeListener(this);
        mSwitchShake.setOnCheckedChangeListener(this);
    }

    /**
     * Sound is read with true and shake with false, the same arguments the list adapter uses. The
     * values are then pushed straight onto the switches.
     */
    private void getFunctionStutas() {
        soundStatus = UniversalSettingUtiles.getSoundStatus(getHostActivity(), true);
        shakeStatus = UniversalSettingUtiles.getShakeStatus(getHostActivity(), false);
        setFunctionStutas();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads on every resume. On first display this repeats the read already done in
        // onCreateView.
        getFunctionStutas();
    }


    /**
     * The listeners are already attached at this point, so a change made here can reach
     * onCheckedChanged, which writes back the value that was just read.
     */
    private void setFunctionStutas() {
        mSwitchSound.setChecked(soundStatus);
        mSwitchShake.setChecked(shakeStatus);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_sound:
                if (mSwitchSound.isChecked()) {
                    UniversalSettingUtiles.setSoundStatus(getHostActivity(), true);
                } else {
                    UniversalSettingUtiles.setSoundStatus(getHostActivity(), false);
                }
                break;
            case R.id.switch_shake:
                if (mSwitchShake.isChecked()) {
                    UniversalSettingUtiles.setShakeStatus(getHostActivity(), true);
                } else {
                    UniversalSettingUtiles.setShakeStatus(getHostActivity(), false);
                }
                break;
        }
    }
}
