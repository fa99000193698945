/*
 * Screen for arranging a meeting: name, start time, duration, type, an optional password and a
 * participant grid. onCreateView routes the clickable rows to onClick, which opens dialogs, and
 * each dialog writes its result back into a TextView. The start time is chosen in two steps:
 * onDateSet writes the date, then opens the time picker, and onTimeSet appends the time.
 * openSwitch and isPasswordVisible are shared by the password switch and the visibility toggle, so
 * the eye icon shows only while editing is on and visibility is on.
 */
package cn.sytarex.banhui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sytarex.MeetingParticipantsAdapter;
import cn.sytarex.banhui.R;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.widget.MaterialDialog;
import cn.sytarex.widget.SwitchButton;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

public class MeetingInfoFragment extends BaseFragment implements View.OnClickListener,
        TimePickerDialog.OnTimeSetListener,
        DatePickerDialog.OnDateSetListener {

    RelativeLayout mRlSettingPassword;
    EditText mEtSettingPassword;
    SwitchButton mPasswordSwitchButton;
    ImageView mIvPasswordVisible;
    RecyclerView mRvMeetingParticipants;
    TextView mEtMeetingName;
    TextView mMeetingStartTime;
    TextView mMeetingDurationTime;
    TextView mMeetingType;

    /**
     * Recreated by each showSelectTypeDialog call; onClick dismisses it once a type is picked.
     */
    MaterialDialog mSelectTypeDialog;
    /**
     * Holds the duration dialog, built on the first showDurationDialog call and reused after that.
     */
    MaterialDialog mPasswordDialog;
    MeetingParticipantsAdapter mAdapter;
    /**
     * Replaced by a new dialog on each showNoCompleteDialog call.
     */
    MaterialDialog mNoCompleteDialog;

    /**
     * True while the password field is editable. It starts true, showEditPassword flips it, and it
     * gates setPasswordVisible.
     */
    boolean openSwitch = true;
    /**
     * Whether the password shows as plain text; it survives switch toggles, so re-enabling the
     * field restores the icon state.
     */
    boolean isPasswordVisible = false;

    /**
     * 记录未填完的项
     */
    public static final int MEETING_NAME = R.string.name_not_complete;
    /**
     * Each constant is a string resource id meant for showNoCompleteDialog's hintType.
     */
    public static final int MEETING_TYPE = R.string.type_not_complete;
    public static final int MEETING_PASSWORD = R.string.password_not_complete;
    public static final int MEETING_PARTICIPANTS = R.string.participants_not_complete;

    /**
     * Unit suffixes that showHour and getCurrentTime add to the display text.
     */
    public static final String HOUR = "小时";
    public static final String MINUTE = "分钟";
    public static final String YEAR = "年";
    public static final String MONTH = "月";
    public static final String DAY = "日";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_arrange_meeting, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_test);
        // The icon is set before the toolbar becomes the support action bar, and the cast below
        // needs the host to be an AppCompatActivity.
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation closes the whole host activity.
                getActivity().finish();
            }
        });
        // These rows, and the two options in the type dialog, all lead to this fragment's onClick.
        view.findViewById(R.id.set_meeting_start_time).setOnClickListener(this);
        view.findViewById(R.id.set_meeting_duration_time).setOnClickListener(this);
        view.findViewById(R.id.set_meeting_type).setOnClickListener(this);
        view.findViewById(R.id.password_switch_button).setOnClickListener(this);
        view.findViewById(R.id.invite_participant).setOnClickListener(this);
        view.findViewById(R.id.fl_password_visibility).setOnClickListener(this);

        mEtMeetingName = (TextView) view.findViewById(R.id.et_meeting_name);
        mMeetingStartTime = (TextView) view.findViewById(R.id.tv_meeting_start_time);
        mMeetingDurationTime = (TextView) view.findViewById(R.id.tv_meeting_duration_time);
        mMeetingType = (TextView) view.findViewById(R.id.tv_meeting_type);
        mRlSettingPassword = (RelativeLayout) view.findViewById(R.id.rl_setting_password);
        mPasswordSwitchButton = (SwitchButton) view.findViewById(R.id.password_switch_button);
        mEtSettingPassword = (EditText) view.findViewById(R.id.et_setting_password);
        mIvPasswordVisible = (ImageView) view.findViewById(R.id.iv_password_visible);
        mRvMeetingParticipants = (RecyclerView) view.findViewById(R.id.rv_meeting_participants);
        // The start time shows the current moment in getCurrentTime's format until the pickers
        // replace it.
        mMeetingStartTime.setText(getCurrentTime());
        setupRecyclerView();
        return view;
    }

    private void setupRecyclerView() {
        // The adapter starts with an empty contact list.
        mAdapter = new MeetingParticipantsAdapter(getHostActivity(), new java.util.ArrayList<cn.sytarex.sdk.model.ContactInfo>());
        // The grid shows seven participants per row.
        mRvMeetingParticipants.setLayoutManager(new GridLayoutManager(getHostActivity(), 7));
        mRvMeetingParticipants.setAdapter(mAdapter);
    }

    /**
     * 获取当前的时间
     * @return  当前的时间
     */
    private String getCurrentTime() {
        StringBuffer curremntTime = new StringBuffer();
        Calendar now = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1. Minutes get no zero padding, so 9:05 shows
        // as 9:5.
        curremntTime.append(now.get(Calendar.YEAR))
                .append(YEAR)
                .append(now.get(Calendar.MONTH) + 1)
                .append(MONTH)
                .append(now.get(Calendar.DAY_OF_MONTH))
                .append(DAY)
                .append(now.get(Calendar.HOUR_OF_DAY))
                .append(":")
                .append(now.get(Calendar.MINUTE));
        return curremntTime.toString();
    }

    /**
     * 点击事件的处理
     * @param v 所点击的View
     */
    @Override
    public void onClick(View v) {
        // Dispatch is by view id, and ids not listed are ignored.
        switch (v.getId()) {
            // The two type options live in the type dialog's view, so mSelectTypeDialog is already
            // set when they fire.
            case R.id.meeting_video_conference:
                mMeetingType.setText(R.string.meeting_video_conference);
                mSelectTypeDialog.dismiss();
                Toast.makeText(getActivity().getApplicationContext(), R.string.meeting_password, Toast.LENGTH_SHORT).show();
                break;
            case R.id.meeting_audio_conference:
                mMeetingType.setText(R.string.meeting_audio_conference);
                mSelectTypeDialog.dismiss();
                Toast.makeText(getActivity().getApplicationContext(), R.string.invite_participant, Toast.LENGTH_SHORT).show();
                break;
            case R.id.set_meeting_start_time:
                pickMeetingStartTime();
                Toast.makeText(getActivity().getApplicationContext(), R.string.meeting_start_time, Toast.LENGTH_SHORT).show();
                break;
            case R.id.set_meeting_duration_time:
                showDurationDialog();
                Toast.makeText(getActivity().getApplicationContext(), R.string.meeting_duration_time, Toast.LENGTH_SHORT).show();
                break;
            case R.id.set_meeting_type:
                showSelectTypeDialog();
                Toast.makeText(getActivity().getApplicationContext(), R.string.meeting_type, Toast.LENGTH_SHORT).show();
                break;
            case R.id.password_switch_button:
                showEditPassword();
                Toast.makeText(getActivity().getApplicationContext(), R.string.meeting_password, Toast.LENGTH_SHORT).show();
                break;
            case R.id.fl_password_visibility:
                setPasswordVisible();
                break;
        }
    }

    /**
     * 在检测到布局填写不完全时显示的弹窗
     * @param hintType  提醒内容
     */
    private void showNoCompleteDialog(int hintType) {
        // message_not_complete is a format string, and the resolved hint text is its single
        // argument.
        mNoCompleteDialog = new MaterialDialog(getActivity());
        String message = getResources().getString(R.string.message_not_complete);
        String hint = getResources().getString(hintType);
        String hintString = String.format(message, hint);
        mNoCompleteDialog.setMessage(String.format(message, hint));
        mNoCompleteDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNoCompleteDialog.dismiss();
            }
        });
        mNoCompleteDialog.show();
    }

    /**
     * 设置显示密码
     */
    private void setPasswordVisible() {
        // Does nothing while the password switch is off.
        if (openSwitch) {
            if (isPasswordVisible) {
                isPasswordVisible = false;
                mIvPasswordVisible.setVisibility(View.GONE);
                // Hides the eye icon and masks the input.
                mEtSettingPassword.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                isPasswordVisible = true;
                mIvPasswordVisible.setVisibility(View.VISIBLE);
                mEtSettingPassword.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            // Moves the cursor back to the end of the text after the input type changes.
            mEtSettingPassword.setSelection(mEtSettingPassword.getText().length());
        }
    }

    /**
     * 切换密码的编辑状态
     */
    private void showEditPassword() {
        // openSwitch starts true, so the first click disables the field.
        if (openSwitch){
            openSwitch = false;
            // The disabled field is greyed out and its eye icon hidden.
            mEtSettingPassword.setEnabled(false);
            mEtSettingPassword.setTextColor(Color.GRAY);
            mIvPasswordVisible.setVisibility(View.GONE);
        } else {
            openSwitch = true;
            mEtSettingPassword.setEnabled(true);
            mEtSettingPassword.setTextColor(Color.parseColor("#00aa6e"));
            // Re-enabling shows the icon only if visibility was on before.
            mIvPasswordVisible.setVisibility(isPasswordVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 显示设置时长Dialog
     */
    private void showDurationDialog() {
        // Each call inflates a fresh content view and seek bar listener.
        View view = View.inflate(getActivity(), R.layout.dialog_set_duration, null);
        final TextView tvDuration = (TextView) view.findViewById(R.id.tv_duration_dialog);
        // The label takes the current duration if there is one; the seek bar is not moved to match
        // it.
        if (!TextUtils.isEmpty(mMeetingDurationTime.getText())) {
            tvDuration.setText(mMeetingDurationTime.getText());
        }
        final SeekBar seekbarDuration = (SeekBar) view.findViewById(R.id.seekbar_duration_dialog);
        seekbarDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress counts minutes, so 135 becomes 2小时15分钟.
                tvDuration.setText(showHour(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The dialog is built once and reused on later calls; its content and confirm action are
        // set again each time.
        if (mPasswordDialog == null) {
            mPasswordDialog = new MaterialDialog(getActivity());
            mPasswordDialog.setTitle(R.string.meeting_duration_time);
            mPasswordDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPasswordDialog.dismiss();
                }
            });
        }
        // Content and confirm action are set again on every call because tvDuration belongs to the
        // newly inflated view.
        mPasswordDialog.setContentView(view);
        mPasswordDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the formatted label text, not the minute count.
                mMeetingDurationTime.setText(tvDuration.getText());
                mPasswordDialog.dismiss();
            }
        });
        mPasswordDialog.show();
    }

    /**
     *  把所设置的分钟数转化为String类型
     * @param progress  分钟数
     * @return  转化后的String类型
     */
    private String showHour(int progress) {
        StringBuffer time = new StringBuffer();
        int hours = progress / 60;
        int minutes = progress % 60;
        // Hours are left out under 60 minutes: 45 gives 45分钟, and 60 gives 1小时0分钟.
        if (hours > 0) {
            time.append(hours).append(HOUR);
        }
        time.append(minutes).append(MINUTE);
        return time.toString();
    }

    /**
     * 类型选择dialog
     */
    private void showSelectTypeDialog() {
        View view = View.inflate(getActivity(), R.layout.dialog_select_meeting_type, null);
        view.findViewById(R.id.meeting_video_conference).setOnClickListener(this);
        view.findViewById(R.id.meeting_audio_conference).setOnClickListener(this);
        // A new dialog is created on each call; picking an option goes through onClick, which sets
        // the type text and dismisses it.
        mSelectTypeDialog = new MaterialDialog(getActivity());
        mSelectTypeDialog.setContentView(view);
        mSelectTypeDialog.setTitle(R.string.title_select_meeting_type);
        mSelectTypeDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectTypeDialog.dismiss();
            }
        });
        mSelectTypeDialog.show();
    }

    private void pickMeetingStartTime() {
        // Picking starts with the date, and onDateSet then opens the time picker.
        showDatePicker();
    }

    /**
     * 显示选择日期弹窗
     */
    private void showDatePicker() {
        Calendar now = Calendar.getInstance();
        // The picker opens on today with this fragment as its callback, and Calendar's zero-based
        // month is passed unchanged.
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show(getActivity().getFragmentManager(), null);
    }

    /**
     * 显示选择时间弹窗
     */
    private void showTimePicker() {
        Calendar now = Calendar.getInstance();
        // The final true selects 24-hour mode.
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                this,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                true
        );
        tpd.show(getActivity().getFragmentManager(), null);
    }

    /**
     * 选择时间后的回调
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        String time;
        // Both parts are padded to two digits, so 9 and 5 give 09 and 05.
        String hourString = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;
        String minuteString = minute < 10 ? "0" + minute : "" + minute;
        // Uses a full-width colon, unlike the ASCII colon in getCurrentTime.
        time = hourString + "：" + minuteString;
        // Appends to the date text that onDateSet just wrote.
        mMeetingStartTime.setText(mMeetingStartTime.getText() + time);
    }

    /**
     * 选择日期后的回调
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, hence the +1. This replaces the whole start-time text,
        // including any earlier time.
        String date = "" + year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日";
        mMeetingStartTime.setText(date);
        // The time picker opens only after a date is chosen.
        showTimePicker();
    }

}
