/*
 * Shows one conference's details from a ContentValues bundle in the fragment arguments, then asks
 * the conference service for the full record to fill in the participant grid and password.
 * onCreateView fills the header fields at once, caches title, start, duration and room name for
 * the calendar dialog, and queues ACTION_GET_CONFERENCE_DETAIL. afterServiceReady runs that
 * request, and its callback switches to the UI thread to call setupRecyclerView. When the
 * "calender" argument is true, a confirm dialog offers to pass the meeting to the system calendar
 * insert screen, and back navigation reports RESULT_DETAIL to the host only in view mode.
 */
package cn.sytarex;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.ConferenceInfo;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.support.DateUtil;
import cn.sytarex.widget.MaterialDialog;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class MeetingDetailFragment extends BaseFragment implements IUmengEventDefines{

    private View mContainer;

    public static final String PARTICIPANTS_VALUE = "PARTICIPANTS_VALUE";

    private TextView mMeetingPassword;
    public static final int OPEN_TYPE_OPEN = 1;
    public static final int OPEN_TYPE_VIEW = 2;
    public static final int RESULT_DETAIL = 310;

    public static final String EXTRA_OPEN_TYPE = "EXTRA_OPEN_TYPE";
    private TextView mEtMeetingName;
    private TextView mMeetingStartTime;
    private String mConferenceName;
    private Long mStartTime;
    /**
     * Set only when EXTRA_OPEN_TYPE is OPEN_TYPE_VIEW, and decides whether back navigation reports
     * RESULT_DETAIL.
     */
    private boolean mAfterArrange = false;
    private boolean needCalender = false;
    /**
     * Built on the first doCreateCalender call and reused afterwards, so its button listeners are
     * attached once.
     */
    private MaterialDialog mCreateCalenderDialog;
    private TextView mMeetingDurationTime;
    private TextView mMeetingType;
    private RecyclerView mRvMeetingParticipants;
    private MeetingDetailParticipantsAdapter mAdapter;
    private TextView mConferenceID;
    private String mRoomID;
    /**
     * Stays null until the detail request succeeds, and while it is null setupRecyclerView hides
     * the participant section.
     */
    private ConferenceInfo mConference;
    private String mID;
    /**
     * This and mStartTime are unboxed when passed to insertCalender, so both must be non-null by
     * the time the dialog is confirmed.
     */
    private Long nDuration;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_meeting_detail, container, false);
        Bundle arguments = getArguments();
        // The arguments must carry "EXTRA_VALUES", because every displayed field below is read
        // from it.
        final ContentValues values = arguments.getParcelable("EXTRA_VALUES");
        needCalender = arguments.getBoolean("calender");
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_test);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        toolbar.setTitle(R.string.title_meeting_detail);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("MeetingDetailFragment");
                if (mAfterArrange) {
                    System.out.println("MeetingDetailFragment mAfterArrange");
                    // setResult has to run before finish so the caller of the host activity
                    // receives RESULT_DETAIL; in open mode no result is set.
                    getHostActivity().setResult(RESULT_DETAIL, null);
                }
                getActivity().finish();

            }
        });
        mEtMeetingName = (TextView) view.findViewById(R.id.et_meeting_name);
        mMeetingStartTime = (TextView) view.findViewById(R.id.tv_meeting_start_time);
        mMeetingDurationTime = (TextView) view.findViewById(R.id.tv_meeting_duration_time);
        mMeetingType = (TextView) view.findViewById(R.id.tv_meeting_type);
        mMeetingPassword = (TextView) view.findViewById(R.id.tv_meeting_password);

        mRvMeetingParticipants = (RecyclerView) view.findViewById(R.id.rv_meeting_participants);
        mContainer = view.findViewById(R.id.participant_container);
        mConferenceID = (TextView) view.findViewById(R.id.conference_id);

        // Kept hidden until the detail response shows at least one participant.
        mContainer.setVisibility(View.GONE);
         //设置数据
        mEtMeetingName.setText(values.getAsString("title"));
        mMeetingStartTime.setText(DateUtil.convertMillsToDataTime(values.getAsLong("start_time")));
        mMeetingDurationTime.setText(DateUtil.getDisplayDuration(values.getAsInteger("duration"), getString(R.string.hour), getString(R.string.minute)));
        String password = values.getAsString("password");
         // A private meeting shows an empty password until the detail response supplies one, and
         // any other type shows the default password text.
         if (TextUtils.equals(values.getAsString("type"), "private")) {
             mMeetingPassword.setText(null);
         } else {
             mMeetingPassword.setText(R.string.default_meeting_password);
         }
        String category = values.getAsString("category");
        // Any category other than the three recognised strings, null included, keeps the unknown
        // label.
        int title = R.string.unknown;
        if (TextUtils.equals(category, "multi_audio")) {
            title = R.string.meeting_audio_conference;
        } else if (TextUtils.equals(category, "simple_video")) {
            title = R.string.meeting_video_conference;
        } else if (TextUtils.equals(category, "wx_live")) {
            title = R.string.meeting_live_conference;
        }
        mMeetingType.setText(title);
        //getData
        mID = values.getAsString("conference_id");
        mConferenceID.setText(values.getAsString("room_name"));
        // Queues the detail request, and afterServiceReady receives this action id and sends the
        // request to the conference service.
        callAfterReady(ACTION_GET_CONFERENCE_DETAIL);


        if (arguments.getInt(EXTRA_OPEN_TYPE) == OPEN_TYPE_VIEW) {
            mAfterArrange = true;

        }

        // Cached for the calendar dialog, whose confirm handler reads these fields and not the
        // ContentValues.
        mConferenceName = values.getAsString("title");
        mStartTime = values.getAsLong("start_time");
        nDuration = values.getAsLong("duration");
        mRoomID = values.getAsString("room_name");
        // The dialog is shown only after the cached fields above are set, because confirming it
        // reads them.
        if (needCalender) {
            doCreateCalender();

        }
        return view;
    }

    //Insert a single event into a calender.
    private void insertCalender(String name, long stareTime, long duration, String roomID) {
        // Starts a calendar insert activity instead of writing events directly, with the end time
        // set to start plus duration in the same units; for example, start 1000 and duration 500
        // give an end of 1500.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, stareTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, stareTime + duration)
                .putExtra(CalendarContract.Events.TITLE, name)
                .putExtra(CalendarContract.Events.DESCRIPTION, getString(R.string.des_conference_id) + roomID)
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                .putExtra(Intent.EXTRA_EMAIL, "organizer@mail.example");
        startActivity(intent);
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        switch (callId) {
            case ACTION_GET_CONFERENCE_DETAIL:
                ICallback callback = new ICallback() {
                    @Override
                    public void done(Result result) {
                        // On error mConference keeps its previous value, normally null, and the
                        // grid setup still runs so the section stays hidden.
                        if (result.getError() == null) {
                            mConference = (ConferenceInfo) result.getResult();
                        }
                        // runOnUiThread keeps the view changes in setupRecyclerView on the UI
                        // thread, whatever thread delivers the callback.
                        getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupRecyclerView();
                            }
                        });
                    }
                };
                caller.getConferenceService().getConferenceDetail(mID, callback);
                break;
        }
    }

    private void doCreateCalender() {
        if (mCreateCalenderDialog == null) {
            mCreateCalenderDialog = new MaterialDialog(getHostActivity());
            mCreateCalenderDialog.setTitle(R.string.dialog_title_create_calender);
            mCreateCalenderDialog.setMessage(R.string.dialog_content_create_calender);
            mCreateCalenderDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the values cached in onCreateView, and the analytics event records
                    // "confirm" after the calendar intent is started.
                    insertCalender(mConferenceName, mStartTime, nDuration, mRoomID);
                    mCreateCalenderDialog.dismiss();
                    Map<String, String> map = new HashMap<>();
                    map.put("TYPE", "confirm");
                    MobclickAgent.onEvent(getHostActivity(), "add_to_calendar", map);

                }
            });
            mCreateCalenderDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only dismisses the dialog and logs a "cancel" event; the dialog
                    // object is kept for the next show.
                    mCreateCalenderDialog.dismiss();
                    Map<String, String> map = new HashMap<>();
                    map.put("TYPE", "cancel");
                    MobclickAgent.onEvent(getHostActivity(), "add_to_calendar", map);
                }
            });
        }
        mCreateCalenderDialog.show();
    }


    private void setupRecyclerView() {
        // The section appears only for a loaded conference with a non-empty participant list;
        // otherwise it stays hidden and the password keeps the text set in onCreateView.
        if (mConference != null && mConference.participants != null && mConference.participants.size() > 0) {

            mAdapter = new MeetingDetailParticipantsAdapter(getHostActivity());
            mAdapter.setParticipant(mConference.participants);
            // Lays out seven participants per row.
            mRvMeetingParticipants.setLayoutManager(new GridLayoutManager(getHostActivity(), 7));
            mRvMeetingParticipants.setAdapter(mAdapter);
            mContainer.setVisibility(View.VISIBLE);
            // A non-empty server password replaces the placeholder, and an empty one falls back to
            // the default text, even for private meetings.
            if (!TextUtils.isEmpty(mConference.password)) {
                mMeetingPassword.setText(mConference.password);
            } else {
                mMeetingPassword.setText(R.string.default_meeting_password);
            }
        }else{
            mContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Request id passed to callAfterReady and matched in the switch of afterServiceReady.
     */
    public static final int ACTION_GET_CONFERENCE_DETAIL = 2000;
}
