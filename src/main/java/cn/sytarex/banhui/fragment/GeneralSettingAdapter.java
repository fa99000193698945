/*
 * Shows a fixed list of seven on/off settings, each a text label with a switch, in a RecyclerView.
 * The constructor reads every setting once through UniversalSettingUtiles into one boolean field
 * per row. Binding copies the matching field onto the row's switch. A click on the switch writes
 * the new state both to UniversalSettingUtiles and back to that field. The row position is the
 * only link between a label, its field and its setter, so the label array and both switch
 * statements must keep the same order.
 */
package cn.sytarex.banhui.fragment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.support.UniversalSettingUtiles;
import cn.sytarex.widget.SwitchButton;

public class GeneralSettingAdapter extends RecyclerView.Adapter<GeneralSettingAdapter.ViewHolder> {
    /**
     * Row labels by position: index 0 is the transmitter row and index 6 the shake row. The array
     * length sets the item count, so a new entry also needs a matching case in both switch
     * statements, or its switch will neither show nor save a value.
     */
    int[] textContent = {R.string.title_transmitter, R.string.title_voice, R.string.title_volume,
            R.string.title_camera, R.string.title_message, R.string.title_sound, R.string.titl_shake};

    private Context mContent;
    private boolean transmitterStatus;
    private boolean voiceStatus;
    private boolean volumeStatus;
    private boolean cameraStatus;
    private boolean messageStatus;
    private boolean soundStatus;
    private boolean shakeStatus;
    private ViewGroup mGroup;

    /**
     * Reads all seven values up front, so binding never calls UniversalSettingUtiles. The shake
     * getter alone is passed false; every other getter is passed true.
     */
    public GeneralSettingAdapter(Context context) {
        this.mContent = context;
        transmitterStatus = UniversalSettingUtiles.getTransmitterStatus(mContent, true);
        voiceStatus = UniversalSettingUtiles.getVoiceStatus(mContent, true);
        volumeStatus = UniversalSettingUtiles.getVolumeStatus(mContent, true);
        cameraStatus = UniversalSettingUtiles.getCameraStatus(mContent, true);
        messageStatus = UniversalSettingUtiles.getMessageStatus(mContent, true);
        soundStatus = UniversalSettingUtiles.getSoundStatus(mContent, true);
        shakeStatus = UniversalSettingUtiles.getShakeStatus(mContent, false);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mGroup = parent;
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_general_setting, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mTextView.setText(textContent[position]);
        setFunctionStutas(holder, position);
        holder.mSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFunctionStutas(position, holder);
            }
        });

    }

    /**
     * Takes the switch's checked state at click time, hands it to the setter for this position,
     * and copies it into the cached field. The field matters because setFunctionStutas reads only
     * the fields: without it, a row scrolled away and back would show its old value. For example,
     * a click on position 3 updates the camera setting and cameraStatus. A position outside 0 to 6
     * falls through and changes nothing.
     */
    private void saveFunctionStutas(final int position, final ViewHolder holder) {
        switch (position) {
            case 0:
                if (holder.mSwitchButton.isChecked()) {
                    UniversalSettingUtiles.setTransmitterStatus(mContent, true);
                } else {
                    UniversalSettingUtiles.setTransmitterStatus(mContent, false);
                }
                transmitterStatus = holder.mSwitchButton.isChecked();
                break;
            case 1:
                if (holder.mSwitchButton.isChecked()) {
                    UniversalSettingUtiles.setVoiceStatus(mContent, true);
                } else {
                    UniversalSettingUtiles.setVoiceStatus(mContent, false);
                }
                voiceStatus = holder.mSwitchButton.isChecked();
                break;
            case 2:
                if (holder.mSwitchButton.isChecked()) {
                    UniversalSettingUtiles.setVolumeStatus(mContent, true);
                } else {
                    UniversalSettingUtiles.setVolumeStatus(mContent, false);
                }
                volumeStatus = holder.mSwitchButton.isChecked();
                break;
            case 3:
                if (holder.mSwitchButton.isChecked()) {
                    UniversalSettingUtiles.setCameraStatus(mContent, true);
                } else {
                    UniversalSettingUtiles.setCameraStatus(mContent, false);
                }
                cameraStatus = holder.mSwitchButton.isChecked();
                break;
            case 4:
                if (holder.mSwitchButton.isChecked()) {
                    UniversalSettingUtiles.setMessageStatus(mContent, true);
                } else {
                    UniversalSettingUtiles.setMessageStatus(mContent, false);
                }
                messageStatus = holder.mSwitchButton.isChecked();
                break;
            case 5:
                if (holder.mSwitchButton.isChecked()) {
                    UniversalSettingUtiles.setSoundStatus(mContent, true);
                } else {
                    UniversalSettingUtiles.setSoundStatus(mContent, false);
                }
                soundStatus = holder.mSwitchButton.isChecked();
                break;
            case 6:
                if (holder.mSwitchButton.isChecked()) {
                    UniversalSettingUtiles.setShakeStatus(mContent, true);
                } else {
                    UniversalSettingUtiles.setShakeStatus(mContent, false);
                }
                shakeStatus = holder.mSwitchButton.isChecked();
                break;
        }
    }

    /**
     * Mirror of saveFunctionStutas. It maps each position to its cached field and sets the switch
     * from it. An unmatched position leaves the switch in whatever state the recycled view had.
     */
    private void setFunctionStutas(ViewHolder holder, final int position) {
        switch (position) {
            case 0:
                holder.mSwitchButton.setChecked(transmitterStatus);
                break;
            case 1:
                holder.mSwitchButton.setChecked(voiceStatus);
                break;
            case 2:
                holder.mSwitchButton.setChecked(volumeStatus);
                break;
            case 3:
                holder.mSwitchButton.setChecked(cameraStatus);
                break;
            case 4:
                holder.mSwitchButton.setChecked(messageStatus);
                break;
            case 5:
                holder.mSwitchButton.setChecked(soundStatus);
                break;
            case 6:
                holder.mSwitchButton.setChecked(shakeStatus);
        }
    }

    @Override
    public int getItemCount() {
        return textContent.length;
    }



    /**
     * Holds the label and the switch of one inflated item_general_setting row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView mTextView;
        private final SwitchButton mSwitchButton;

        public ViewHolder(View view) {
            super(view);
            mTextView = (TextView) view.findViewById(R.id.content);
            mSwitchButton = (SwitchButton) view.findViewById(R.id.switch_button);
        }

    }
}
