/*
 * Schedules a meeting: the user sets a name, start time, duration, audio or video type, an
 * optional password and participants, and the fragment asks the conference service to create it.
 * Work that needs the service goes through callAfterReady with an action id, and afterServiceReady
 * dispatches on that id to load the current user or to create the conference. Pickers and dialogs
 * write into shared state (mCalendar, mTimeout, mIsAudio), and onActivityResult fills the
 * participant lists. The confirm menu item runs saveMeeting, which validates, sends the request
 * and, on success, returns a result to the host and opens the meeting detail screen.
 */
package cn.sytarex;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.ConferenceInfo;
import cn.sytarex.sdk.model.ContactInfo;
import cn.sytarex.sdk.model.CreateRoomServerResult;
import cn.sytarex.sdk.model.GetAudioServerResult;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.support.DateUtil;
import cn.sytarex.widget.MaterialDialog;
import cn.sytarex.widget.SwitchButton;

import com.umeng.analytics.MobclickAgent;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ArrangeMeetingFragment extends BaseFragment implements View.OnClickListener,
        TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, IUmengEventDefines {

    /**
     * Bundle key set to true in the extras handed to MeetingDetailFragment after a successful
     * create.
     */
    private final static String CALENDER = "calender";

    // 未输入会议名称
    public static final int MEETING_NAME = R.string.name_not_complete;
    // 未输入密码
    public static final int MEETING_PASSWORD = R.string.password_not_complete;
    // 未选择类型
    public static final int MEETING_TYPE = R.string.type_not_complete;
    /**
     * Result code the host activity receives once the conference has been created.
     */
    public final static int RESULT_ARRANGED = 320;
    /**
     * Action ids passed to callAfterReady; afterServiceReady switches on them to pick the service
     * call.
     */
    private static final int ACTION_SAVE_METTING = 1000;
    private static final int ACTION_GET_USER_INFO = 1100;
    private static final String LOG_TAG = "ArrangeMeetingFragment";

    private EditText mEtMeetingName;
    private TextView mMeetingStartTime;
    private TextView mMeetingDurationTime;
    private TextView mMeetingType;
    private SwitchButton mPasswordSwitchButton;
    private TextView mTvHintPasswordInput;
    private EditText mEtSettingPassword;
    private ImageView mIvPasswordVisible;
    private RecyclerView mRvMeetingParticipants;
    private User mUser;
    private boolean mOpenSwitch = true;
    private boolean mIsPasswordVisible = false;
    /**
     * Selected start time; it feeds both the on-screen label and the start time sent and stored on
     * save.
     */
    private Calendar mCalendar;
    private String mHour;
    private String mMinute;
    /**
     * Meeting duration in milliseconds; the default of one hour equals 4 seek bar steps of 15
     * minutes.
     */
    private long mTimeout = 3600000L;
    private MaterialDialog mDurationDialog;
    private MaterialDialog mSelectTypeDialog;
    /**
     * Filled in saveMeeting and read again in the create callback, so the stored record matches
     * what was sent.
     */
    private String mConferenceName, mConferencePwd, mConferenceCategory, mConferenceType, mConferenceStartTime;
    /**
     * Ids of participants with a user id; the organiser's own id is added on save. Contacts with
     * no user id go to mUnregisteredUsers instead, while mInvitees holds every picked contact for
     * display and the participant limit checks.
     */
    private ArrayList<String> mSelectedIDs = new ArrayList<>();
    private ArrayList<ContactInfo> mUnregisteredUsers = new ArrayList<>();
    private ArrayList<ContactInfo> mInvitees = new ArrayList<>();
    private MeetingParticipantsAdapter mAdapter;
    private final static int ACTION_GET_CONTACT_LIST = 2200;

    private HashMap<String, ContactInfo> mSelectedParticipants = new HashMap<>();
    private static final int LOADER_ID_GET_CONTACTS_BY_ID = 2300;
    private ArrayList<ConferenceInfo.ParticipantInfo> mParticipants = new ArrayList<>();
    /**
     * mIsAudio defaults to audio; mIsSelectedType stays false until a type is chosen in the
     * dialog, so the video participant limit is only enforced after an explicit choice.
     */
    private boolean mIsAudio = true;
    private boolean mIsSelectedType = false;
    private ImageView mIvMeetingType;
    public final static String SELECTED_CONTACTS = "SELECTED_CONTACTS";
    public static final String PARTICIPANTS_VALUE = "PARTICIPANTS_VALUE";
    public static final String SELECT_PHONE_COUNT = "SELECT_PHONE_COUNT";
    /**
     * Count returned by the contact picker and forwarded to the adapter.
     */
    private int mSelectedPhoneCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_arrange_meeting, container, false);
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_test);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(toolbar);
                getActivity().finish();
            }
        });
        rootView.findViewById(R.id.set_meeting_start_time).setOnClickListener(this);
        rootView.findViewById(R.id.set_meeting_duration_time).setOnClickListener(this);
        rootView.findViewById(R.id.set_meeting_type).setOnClickListener(this);
        rootView.findViewById(R.id.password_switch_button).setOnClickListener(this);
        rootView.findViewById(R.id.invite_participant).setOnClickListener(this);
        rootView.findViewById(R.id.fl_password_visibility).setOnClickListener(this);

        // Default start is one hour after the moment the view is created.
        mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis()
                + 3600000L);
        mHour = getString(R.string.hour);
        mMinute = getString(R.string.minute);
        mEtMeetingName = (EditText) rootView.findViewById(R.id.meeting_name);
        mMeetingStartTime = (TextView) rootView.findViewById(R.id.tv_meeting_start_time);
        mMeetingDurationTime = (TextView) rootView.findViewById(R.id.tv_meeting_duration_time);
        mMeetingType = (TextView) rootView.findViewById(R.id.tv_meeting_type);
        mPasswordSwitchButton = (SwitchButton) rootView.findViewById(R.id.password_switch_button);
        mEtSettingPassword = (EditText) rootView.findViewById(R.id.et_setting_password);
        mTvHintPasswordInput = (TextView) rootView.findViewById(R.id.hint_password_input);
        mIvPasswordVisible = (ImageView) rootView.findViewById(R.id.iv_password_visible);
        mRvMeetingParticipants = (RecyclerView) rootView.findViewById(R.id.rv_meeting_participants);
        mIvMeetingType = (ImageView) rootView.findViewById(R.id.iv_meeting_type);

        // Shows the default start time before the user picks one.
        mMeetingStartTime.setText(getCurrentTime());
        setupRecyclerView();

        callAfterReady(ACTION_GET_CONTACT_LIST);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Options menu is requested here and again in onCreateView; either call enables the
        // confirm item.
        setHasOptionsMenu(true);
    }

    private void setupRecyclerView() {
        mAdapter = new MeetingParticipantsAdapter(getHostActivity(), mInvitees);
        // Participants are laid out seven per row.
        mRvMeetingParticipants.setLayoutManager(new GridLayoutManager(getHostActivity(), 7));
        mRvMeetingParticipants.setAdapter(mAdapter);
        // Loads the current user; afterServiceReady then fills mUser and the default meeting name.
        callAfterReady(false, ACTION_GET_USER_INFO);
    }

    /**
     * Formats mCalendar, so the result is the chosen start time, not the clock time.
     */
    private String getCurrentTime() {
        return DateUtil.convertMillsToDataTime(mCalendar.getTimeInMillis());
    }

    @Override
    public void onClick(View v) {
        // Handles both the rows of the main layout and the two buttons inside the type dialog,
        // which register this fragment as their listener.
        switch (v.getId()) {
            case R.id.set_meeting_start_time:
                pickMeetingStartTime();
                break;
            case R.id.set_meeting_duration_time:
                showDurationDialog();
                break;
            case R.id.set_meeting_type:
                showSelectTypeDialog();
                break;
            case R.id.password_switch_button:
                showEditPassword();
                MobclickAgent.onEvent(getHostActivity(), "meeting_password");
                break;
            case R.id.fl_password_visibility:
                setPasswordVisible();
                MobclickAgent.onEvent(getHostActivity(), "display_password");
                break;
            // Choosing video switches the adapter to video mode and warns at once if the current
            // selection is over the video limit, but still accepts the choice; saveMeeting blocks
            // it later.
            case R.id.meeting_video_conference:
                mIsAudio = false;
                mIsSelectedType = true;
                mAdapter.setmIsVideo(true);
                mMeetingType.setText(R.string.meeting_video_conference);
                mSelectTypeDialog.dismiss();
                mIvMeetingType.setVisibility(View.INVISIBLE);
                boolean isWrongParticipants = false;
                // The limit depends on whether the organiser is already among the selected ids:
                // with the organiser counted, more than 4 invitees is too many, otherwise more
                // than 3. For example, 4 invitees without the organiser's id gives 4 > 3 and
                // triggers the hint. This relies on mUser having been loaded.
                if (mInvitees.size() > 4 && mSelectedIDs.contains(mUser.getID()) ||
                        mInvitees.size() > 3 && !mSelectedIDs.contains(mUser.getID())) {
                    isWrongParticipants = true;
                }
                if (isWrongParticipants) {
                    toast(R.string.hint_video_two_people);
                }
                break;
            // Audio has no participant limit here, so no check follows.
            case R.id.meeting_audio_conference:
                mIsAudio = true;
                mIsSelectedType = true;
                mAdapter.setmIsVideo(false);
                mMeetingType.setText(R.string.meeting_audio_conference);
                mSelectTypeDialog.dismiss();
                mIvMeetingType.setVisibility(View.INVISIBLE);
                break;
        }

    }

    /**
     * Runs the form checks first, then the start time check; nothing is sent unless both pass.
     */
    private void saveMeeting() {
        if (isMeetingMessageComplete()) {
            if (timeIsCorrect()) {
                // Every space is removed, not just the ends: "Weekly sync" becomes "Weeklysync".
                mConferenceName = mEtMeetingName.getText().toString().replaceAll(" ", "");
                // With the password switch off no password is saved.
                mConferencePwd = mPasswordSwitchButton.isChecked() ? mEtSettingPassword.getText().toString().trim() : "";
                // Category strings the service receives for the two meeting types.
                mConferenceCategory = mIsAudio ? "multi_audio" : "simple_video";
                // A meeting counts as private exactly when a non-empty password is being sent.
                mConferenceType = TextUtils.isEmpty(mConferencePwd) ?
                        "public" : "private";
                mConferenceStartTime = getCurrentTime();
                // The organiser is always included in the registered ids, without duplicating it.
                if (!mSelectedIDs.contains(mUser.getID())) {
                    mSelectedIDs.add(mUser.getID());
                }
                // An empty unregistered list is sent as null; onActivityResult allocates a new
                // list, so the next selection can still add to it.
                if (mUnregisteredUsers != null && mUnregisteredUsers.size() == 0) {
                    mUnregisteredUsers = null;
                }
                // Argument order must match the indices read in afterServiceReady: index 1 is
                // passed as null, index 5 is the boxed duration. The progress dialog appears only
                // when callAfterReady returns true.
                if (callAfterReady(ACTION_SAVE_METTING, mConferenceName, null, mConferenceCategory,
                        mConferenceType, mConferenceStartTime, mTimeout, mConferencePwd, mSelectedIDs,
                        mUnregisteredUsers)) {
                    showProgressDialog(R.string.progress_creating_conference);
                }
            }
        }
    }


    /**
     * Called with the action id and the arguments given to callAfterReady.
     */
    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        switch (callId) {
            case ACTION_SAVE_METTING:
                // The long duration was boxed to Long by the varargs call, which is why index 5 is
                // cast to Long.
                caller.getConferenceService().createConference((String) args[0], (String) args[1],
                        (String) args[2], (String) args[3], (String) args[4],
                        (Long) args[5], (String) args[6], (ArrayList<String>) args[7],
                        (ArrayList<ContactInfo>) args[8], new ICallback() {
                            @Override
                            public void done(Result result) {
                                dismissProgressDialog();
                                // On error the service message is shown and the form stays open so
                                // the user can retry.
                                if (result.getError() != null) {
                                    toast(result.getMessage());
                                } else {
                                    // The created room data comes from the nested create result;
                                    // the audio server result is read but not used further here.
                                    CreateRoomServerResult roomServerResult = (CreateRoomServerResult) result.getResult();
                                    ConferenceInfo info = roomServerResult.createRoomResult.data;
                                    GetAudioServerResult serverResult = roomServerResult.serverResult;
                                    toast(R.string.toast_create_conference_success);
                                    // The host gets RESULT_ARRANGED and is finished before the
                                    // detail screen is started from the same activity reference.
                                    getHostActivity().setResult(RESULT_ARRANGED, null);
                                    getHostActivity().finish();
                                    // Builds the record for the detail screen from the values
                                    // captured in saveMeeting rather than from the live form.
                                    ContentValues values = new ContentValues();
                                    values.put("room_name", info.room_name);
                                    values.put("conference_id", info.interview_id);
                                    values.put("type", mConferenceType);
                                    values.put("category", mConferenceCategory);
                                    values.put("title", mConferenceName);
                                    // Start time is stored as epoch milliseconds, while the
                                    // service received the formatted string.
                                    values.put("start_time", mCalendar.getTimeInMillis());
                                    values.put("duration", mTimeout);
                                    values.put("password", mConferencePwd);
                                    Bundle bundle = new Bundle();
                                    // The detail screen receives the registered ids (organiser
                                    // included), the record, the full invitee list and two flags.
                                    bundle.putStringArrayList("participant_ids", mSelectedIDs);
                                    bundle.putParcelable("EXTRA_VALUES", values);
                                    bundle.putSerializable(PARTICIPANTS_VALUE, mInvitees);
                                    bundle.putBoolean(CALENDER, true);
                                    bundle.putInt("EXTRA_OPEN_TYPE", 2);
                                    ContainerActivity.startFragment(getActivity(), MeetingDetailFragment.class, bundle);
                                }
                            }
                        });
                break;
            case ACTION_GET_USER_INFO:
                // mUser is required by the participant checks and by saveMeeting, so those paths
                // depend on this call having completed.
                mUser = caller.getOnlineService().getUser();
                mAdapter.setUser(mUser);
                mEtMeetingName.setText(String.format(getString(R.string.meeting_default_name), mUser.getName()));
                mEtMeetingName.setSelection(mEtMeetingName.getText().length());
                break;
        }
    }


    /**
     * Rejects a start time earlier than now; a start equal to the current millisecond passes.
     */
    private boolean timeIsCorrect() {
        long curTime = System.currentTimeMillis();
        long selectedTime = mCalendar.getTimeInMillis();
        if (curTime > selectedTime) {
            toast(R.string.wrong_time_meeting);
            return false;
        }
        return true;
    }

    /**
     * 判断会议信息是否都完整
     */
    private boolean isMeetingMessageComplete() {
        // Checks run in order: name, type, then password (only when the switch is on), then the
        // video participant limit; the first failure shows its toast and returns false.
        boolean isWrongParticipants = false;
        if (TextUtils.isEmpty(mEtMeetingName.getText())) {
            toast(MEETING_NAME);
        } else {
            if (TextUtils.isEmpty(mMeetingType.getText())) {
                toast(MEETING_TYPE);
            } else {
                // The password path is taken only when the switch is checked and the field differs
                // from the fixed string compared here; otherwise only the participant check runs.
                if (mPasswordSwitchButton.isChecked() && !(TextUtils.equals("\u53c2\u4f1a\u5bc6\u7801", mEtSettingPassword.getText()))) {
                    mConferencePwd = mEtSettingPassword.getText().toString().trim();
                    if (TextUtils.isEmpty(mConferencePwd)) {
                        toast(MEETING_PASSWORD);
                    } else {
                        // The trimmed password must have at least 6 characters; "12345" fails.
                        if (mConferencePwd.length() < 6) {
                            toast(R.string.error_conference_password);
                        } else {
                            // Same limit as the video selection in onClick: over 4 invitees with
                            // the organiser's id selected, or over 3 without it.
                            if (mInvitees.size() > 4 && mSelectedIDs.contains(mUser.getID()) ||
                                    mInvitees.size() > 3 && !mSelectedIDs.contains(mUser.getID())) {
                                isWrongParticipants = true;
                            }
                            if (!mIsAudio && mIsSelectedType && isWrongParticipants) {
                                toast(R.string.hint_video_two_people);
                            } else {
                                return true;
                            }
                            return false;
                        }
                    }
                } else {
                    // Same participant limit for the branch without a password.
                    if (mInvitees.size() > 4 && mSelectedIDs.contains(mUser.getID()) ||
                            mInvitees.size() > 3 && !mSelectedIDs.contains(mUser.getID())) {
                        isWrongParticipants = true;
                    }
                    if (!mIsAudio && mIsSelectedType && isWrongParticipants) {
                        toast(R.string.hint_video_two_people);
                    } else {
                        return true;
                    }
                    return false;
                }

            }
        }
        return false;
    }

    /**
     * Toggles the password between masked and plain text, but only while the password switch is
     * open.
     */
    private void setPasswordVisible() {
        if (mOpenSwitch) {
            if (mIsPasswordVisible) {
                mIsPasswordVisible = false;
                mIvPasswordVisible.setVisibility(View.GONE);
                // Masked text hides the eye icon; plain text shows it.
                mEtSettingPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            } else {
                mIsPasswordVisible = true;
                mIvPasswordVisible.setVisibility(View.VISIBLE);
                mEtSettingPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }
            // Puts the cursor back at the end of the password after the input type changes.
            mEtSettingPassword.setSelection(mEtSettingPassword.getText().length());
        }
    }

    /**
     * Flips mOpenSwitch on each tap of the switch, which starts open; closing it disables the
     * field and greys the hint.
     */
    private void showEditPassword() {
        if (mOpenSwitch) {
            mOpenSwitch = false;
            mEtSettingPassword.setEnabled(false);
            mTvHintPasswordInput.setTextColor(Color.GRAY);
            mIvPasswordVisible.setVisibility(View.GONE);
        } else {
            mOpenSwitch = true;
            mEtSettingPassword.setEnabled(true);
            mTvHintPasswordInput.setTextColor(Color.parseColor("#00aa6e"));
            // On reopening, the eye icon returns only if the password was left in plain-text mode.
            mIvPasswordVisible.setVisibility(mIsPasswordVisible ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Starts the dialog label from the current duration text when one has already been confirmed.
     */
    private void showDurationDialog() {
        View view = View.inflate(getActivity(), R.layout.dialog_set_duration, null);
        final TextView tvDuration = (TextView) view.findViewById(R.id.tv_duration_dialog);
        if (!TextUtils.isEmpty(mMeetingDurationTime.getText())) {
            tvDuration.setText(mMeetingDurationTime.getText());
        }
        final SeekBar seekbarDuration = (SeekBar) view.findViewById(R.id.seekbar_duration_dialog);
        seekbarDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the thumb position. Example: progress 6 gives 90
                // minutes, shown as 1 hour and 30 minutes.
                tvDuration.setText(showHour(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Places the thumb from mTimeout: the default 3600000 ms divided by 900000 gives progress
        // 4.
        seekbarDuration.setProgress((int) (mTimeout / (15 * 60 * 1000)));
        // The duration dialog is built only on first use, and later
        // calls show that same instance.
        if (mDurationDialog == null) {
            mDurationDialog = new MaterialDialog(getActivity());
            mDurationDialog.setContentView(view);
            mDurationDialog.setTitle(R.string.meeting_duration_time);
            mDurationDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDurationDialog.dismiss();
                }
            });
            mDurationDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm copies the label and sets mTimeout from the thumb position. Cancel
                    // changes neither.
                    mMeetingDurationTime.setText(tvDuration.getText());
                    // each step of the seek bar is 15 minutes
                    mTimeout = seekbarDuration.getProgress() * 15 * 60 * 1000;
                    mDurationDialog.dismiss();
                }
            });
        }
        mDurationDialog.show();
    }

    /**
     * Turns seek bar steps into a label: progress 5 is 75 minutes, giving 1 plus the hour word and
     * 15 plus the minute word; progress 3 gives only 45 plus the minute word; progress 4 still
     * appends 0 minutes.
     */
    private String showHour(int progress) {
        int newProgress = progress * 15;
        int hours = newProgress / 60;
        int minutes = newProgress % 60;
        StringBuilder time = new StringBuilder();
        if (hours > 0) {
            time.append(hours).append(mHour);
        }
        time.append(minutes).append(mMinute);
        return time.toString();
    }

    /**
     * A new type dialog is built on every tap; its two buttons route to onClick, which sets the
     * type and dismisses mSelectTypeDialog.
     */
    private void showSelectTypeDialog() {
        View view = View.inflate(getActivity(), R.layout.dialog_select_meeting_type, null);
        view.findViewById(R.id.meeting_video_conference).setOnClickListener(this);
        view.findViewById(R.id.meeting_audio_conference).setOnClickListener(this);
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

    /**
     * Picking a start time starts with the date picker; onDateSet then opens the time picker.
     */
    private void pickMeetingStartTime() {
        showDatePicker();
    }

    private void showDatePicker() {
        // The date picker opens on the date currently held in mCalendar.
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this, mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show(getActivity().getFragmentManager(), null);
    }

    private void showTimePicker() {
        // The time picker opens on the current hour and minute in 24-hour mode.
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                this, mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE), true
        );
        tpd.show(getActivity().getFragmentManager(), null);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        // Only the time fields change, so the date chosen earlier is kept.
        mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCalendar.set(Calendar.MINUTE, minute);
        mCalendar.set(Calendar.SECOND, second);
        setSelectedTime();
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Only the date fields change, and the label updates before the time is chosen.
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, monthOfYear);
        mCalendar.set(Calendar.DATE, dayOfMonth);
        setSelectedTime();
        // Chaining the time picker after the date makes a start time pick a two-step flow.
        showTimePicker();
    }

    /**
     * Refreshes the start time label from mCalendar.
     */
    private void setSelectedTime() {
        mMeetingStartTime.setText(getCurrentTime());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the result code, not the request code; only 220 is handled.
        switch (resultCode) {
            case 220:
                mSelectedIDs.clear();
                mInvitees.clear();
                // A new list replaces any null left by a previous saveMeeting call.
                mUnregisteredUsers = new ArrayList<>();
                // The picker returns a map of contacts; each value is sorted below into registered
                // ids or unregistered contacts, while every value is added to mInvitees.
                mSelectedParticipants = (HashMap<String, ContactInfo>) data.getSerializableExtra(SELECTED_CONTACTS);
                // HashMap iteration gives no defined order, so the invitee order on screen follows
                // the map, not the picking order.
                Iterator<Map.Entry<String, ContactInfo>> iter = mSelectedParticipants.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, ContactInfo> entry = iter.next();
                    ContactInfo contactInfo = entry.getValue();
                    mInvitees.add(contactInfo);
                    String userId = contactInfo.user_id;
                    // Contacts with an empty or null user id are treated as unregistered and sent
                    // separately on save.
                    if (!TextUtils.isEmpty(userId)) {
                        mSelectedIDs.add(userId);
                    } else {
                        mUnregisteredUsers.add(contactInfo);
                    }
                }
                mAdapter.setSelectedContacts(mSelectedIDs);
                mAdapter.setParticipants(mSelectedParticipants);
                // The adapter is told there are no participants when no registered id was picked,
                // even if unregistered contacts were.
                if (mSelectedIDs != null && mSelectedIDs.size() > 0) {
                    mAdapter.setmIsNoneParticipants(false);
                } else {
                    mAdapter.setmIsNoneParticipants(true);
                }
                // Defaults to 0 when the picker sent no count.
                mSelectedPhoneCount = data.getIntExtra(SELECT_PHONE_COUNT, 0);
                mAdapter.setCount(mSelectedPhoneCount);
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the confirm item that triggers saveMeeting.
        inflater.inflate(R.menu.menu_confirm, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the confirm item saves, but true is returned for every item, so all selections
        // count as handled here.
        if (item.getItemId() == R.id.action_confirm){
            saveMeeting();
            MobclickAgent.onEvent(getHostActivity(), "create_scheduled_meeting");
        }
        return true;
    }
}
