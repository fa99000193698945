/*
 * Binds rows of a conference cursor to meeting cards in a RecyclerView, using a wrapped
 * CursorAdapter from the RecyclerViewCursorAdapter base. Each card shows the title, host, room,
 * start time and duration. It also shows a video or audio icon and an in-progress, not-started or
 * finished badge computed from the current clock. Tapping a card opens a bottom popup with enter,
 * details and share actions. A delete action appears only when the signed-in user owns the
 * meeting; it asks for confirmation and then hands the conference id to MeetingFragment.
 * convertCategory and convertPassword fill in the share text.
 */
package cn.sytarex;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.EnterConferenceFragment;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.conference.Conference;
import cn.sytarex.support.DateUtil;
import cn.sytarex.widget.MaterialDialog;
import cn.sytarex.widget.RecyclerViewCursorAdapter;
import cn.sytarex.widget.RecyclerViewCursorViewHolder;

import com.umeng.analytics.MobclickAgent;

public class MeetingAdapter extends RecyclerViewCursorAdapter<MeetingAdapter.ViewHolder> implements IUmengEventDefines{
    private static final String LOG_TAG = "MeetingAdapter";
    private Activity mContext;
    private final User mUser;
    /**
     * Colour of the in-progress badge, looked up once in the constructor.
     */
    private int mLivingColor;
    private MeetingFragment mFragment;

    /**
     * Download link inserted into both share message formats.
     */
    private static final String SHARE_URL = "www.meetapp.example/support/download";
    public MeetingAdapter(Activity context, User user, MeetingFragment meetingFragment) {
        super(context);
        mContext = context;
        mFragment = meetingFragment;
        mUser = user;
        mLivingColor = context.getResources().getColor(R.color.colorPrimary);

        // Starts with a null cursor and uses item_meeting as the row layout.
        setupCursorAdapter(null, 0, R.layout.item_meeting, false);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row view is created by the wrapped CursorAdapter against its current cursor.
        ViewHolder holder = new ViewHolder(mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A single cursor is shared by all rows, so it is moved to this position first. The holder
        // is then registered, and bindView reads whichever row the cursor now points at, so this
        // order must be kept.
        mCursorAdapter.getCursor().moveToPosition(position);
        setViewHolder(holder);
        mCursorAdapter.bindView(null, mContext, mCursorAdapter.getCursor());
    }

    public class ViewHolder extends RecyclerViewCursorViewHolder {

        private static final String LOG_TAG = "MeetingAdapter";
        private ImageView mMeetingType;
        private TextView mMeetingName;
        private TextView mMeetingHost;
        private TextView mMeetingRoomNumber;
        private TextView mMeetingStartTime;
        private TextView mMeetingDuration;
        private RelativeLayout mTypeColor;
        private TextView mTypeText;
        private CardView mCardView;
        /**
         * Holders are recycled, so typeImg and mIsOwnedMeeting are recomputed on every bind.
         */
        private int typeImg = -1;
        private boolean mIsOwnedMeeting = true;
        public ViewHolder(View view) {
            super(view);

            mMeetingType = (ImageView) view.findViewById(R.id.iv_meeting_type);
            mMeetingName = (TextView) view.findViewById(R.id.meeting_name);
            mMeetingHost = (TextView) view.findViewById(R.id.meeting_host);
            mMeetingRoomNumber = (TextView) view.findViewById(R.id.meeting_room_number);
            mMeetingStartTime = (TextView) view.findViewById(R.id.meeting_start_time);
            mMeetingDuration = (TextView) view.findViewById(R.id.meeting_duration);
            mTypeColor = (RelativeLayout) view.findViewById(R.id.type_color);
            mTypeText = (TextView) view.findViewById(R.id.type_text);
            mCardView = (CardView)view.findViewById(R.id.card_view);
        }

        @Override
        public void bindCursor(Cursor cursor) {
            // Conference reads the cursor's current row. The final locals below capture that row's
            // values for the popup listeners, which run long after the cursor has moved on.
            final Conference conference = new Conference(cursor);
            Log.v(LOG_TAG, "owner_id: " + conference.getString("owner_id"));

            if (mUser != null) {
                // TextUtils.equals treats two nulls as equal, so a null owner_id and a null user
                // ID count as owned. With no user at all, nothing is owned.
                mIsOwnedMeeting = TextUtils.equals(conference.getString("owner_id"), mUser.getID());
            } else {
                mIsOwnedMeeting = false;
            }
            final String category = conference.getString("category");
            final String type = conference.getString("type");
            final String password = conference.getString("password");
            final String sStartTime = DateUtil.convertMillsToDataTime(conference.getLong("start_time"), true);
            long duration = conference.getLong("duration");
            // duration uses the same unit as start_time, because the two are added below to get
            // the end time.
            final String sDuration = DateUtil.getDisplayDuration( (int) duration, mContext.getString(R.string.hour), mContext.getString(R.string.minute));
            final String roomNumber = conference.getString("room_name");
            final String managerName = conference.getString("manager_name");
            final String title = conference.getString("title");
            mMeetingRoomNumber.setText(mContext.getString(R.string.home_number_meeting, roomNumber));
            mMeetingHost.setText(mContext.getString(R.string.host_name_meeting, managerName));
            mMeetingStartTime.setText(mContext.getString(R.string.start_time_meeting, sStartTime));
            mMeetingName.setText(title);
            mMeetingDuration.setText(sDuration);
            Long startTime = conference.getLong("start_time");
            // For example, a start of 10:00 plus a duration of 3,600,000 ms gives an end of 11:00,
            // so a current time of 10:30 shows as in progress.
            Long endTime = conference.getLong("start_time") +conference.getLong("duration");
            Long currentTime = System.currentTimeMillis();
            // Both comparisons are strict, so a current time exactly equal to the start or the end
            // falls through to the finished branch.
            if (currentTime < endTime && currentTime > startTime) {
                mTypeColor.setBackgroundColor(mLivingColor);
                mTypeText.setText(R.string.on_process);
            } else if (currentTime < startTime){
                mTypeColor.setBackgroundColor(mContext.getResources().getColor(R.color.not_start));//未开始
                mTypeText.setText(R.string.not_start);
            } else {
                mTypeColor.setBackgroundColor(mContext.getResources().getColor(R.color.finished));//已结束
                mTypeText.setText(R.string.finished);
            }
            // Only "simple_video" gets the video icon; every other category, including multi_audio
            // and wx_live, gets the audio icon.
            if (TextUtils.equals(category, "simple_video")) {
                typeImg = R.mipmap.ic_video;
            } else {
                typeImg = R.mipmap.ic_audio;
            }
            mMeetingType.setImageResource(typeImg);
            // The click listener is replaced on each bind so it uses this row's captured values.
            mCardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The popup layout is filled in through the initView callback, which wires
                    // each action to this row's data.
                    BottomPopupWindow.startBottomWindow(mContext,R.layout.item_bottom_meeting, new IBottomPopupWindow() {
                        @Override
                        public void initView(View view) {
                            if (TextUtils.equals(category, "simple_video")) {
                                ((ImageView) view.findViewById(R.id.iv_meeting_state_bottom)).setImageResource(R.mipmap.ic_video_bottom);
                            } else {
                                ((ImageView) view.findViewById(R.id.iv_meeting_state_bottom)).setImageResource(R.mipmap.ic_audio_bottom);
                            }
                            ((TextView) view.findViewById(R.id.tv_meeting_state_bottom)).setText(title);
                            view.findViewById(R.id.ll_meeting_enter).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Bundle bundle = new Bundle();
                                    // All of the row's values go to the target fragment as one
                                    // parcelable under EXTRA_VALUES.
                                    bundle.putParcelable("EXTRA_VALUES", conference.getAllValues());
                                    ContainerActivity.startFragment(mContext, EnterConferenceFragment.class, bundle);
                                }
                            });
                            view.findViewById(R.id.ll_meeting_look).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("EXTRA_VALUES", conference.getAllValues());
                                    ContainerActivity.startFragment(mContext, MeetingDetailFragment.class, bundle);
                                    MobclickAgent.onEvent(mContext,"view_meeting");
                                }
                            });
                            // Delete is wired only for the owner; for everyone else the action is
                            // hidden.
                            if (mIsOwnedMeeting) {
                                view.findViewById(R.id.ll_meeting_delete).setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // The popup is closed through its static window reference
                                        // before the confirmation dialog appears.
                                        BottomPopupWindow.mThisWindow.finish();
                                        final MaterialDialog deleteDialog = new MaterialDialog(mContext);
                                        deleteDialog.setTitle(R.string.delete_meeting_title);
                                        deleteDialog.setMessage(R.string.delete_meeting_message);
                                        deleteDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {

                                            @Override
                                            public void onClick(View view) {
                                                deleteDialog.dismiss();
                                            }
                                        });
                                        deleteDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                // The conference id is handed to the fragment, and
                                                // then the dialog is dismissed.
                                                mFragment.deleteConference(conference.getString("conference_id"));
                                                deleteDialog.dismiss();
                                            }
                                        });

                                        deleteDialog.show();
                                        MobclickAgent.onEvent(mContext,"delete_meeting");
                                    }
                                });
                            } else {
                                view.findViewById(R.id.ll_meeting_delete).setVisibility(View.GONE);
                            }

                            view.findViewById(R.id.ll_meeting_share).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Temporary meetings share a short message with the host,
                                    // category, room and link. Other meetings also include the
                                    // title, start time, duration and password. Both formats
                                    // receive the room number twice.
                                    if (TextUtils.equals(type, "temporary")) {
                                        ShareActivity2.shareMessage(mContext, 
                                                mContext.getString(R.string.share_message_meeting, managerName,
                                                        convertCategory(category), roomNumber, SHARE_URL,roomNumber));
                                    } else {
                                        ShareActivity2.shareMessage(mContext, 
                                                mContext.getString(R.string.share_message_meeting_create, managerName,
                                                        convertCategory(category),
                                                        title, SHARE_URL,
                                                        sStartTime, sDuration,
                                                        roomNumber, convertPassword(password),roomNumber));
                                    }
                                    
                                    MobclickAgent.onEvent(mContext,"share_conference");
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Known category codes map to localized labels; any other value, including null, is returned
     * unchanged.
     */
    public String convertCategory(String category) {
        if (TextUtils.equals(category, "simple_video")) {
            return mContext.getString(R.string.category_video);
        } else if (TextUtils.equals(category, "multi_audio")){
            return mContext.getString(R.string.category_audio);
        } else if (TextUtils.equals(category, "wx_live")) {
            return mContext.getString(R.string.category_live);
        } else {
            return category;
        }
    }

    /**
     * A null password is shown as the password_empty text; any other value is passed through as
     * is.
     */
    public String convertPassword(String password) {
        return (password == null ? mContext.getString(R.string.password_empty) : password);
    }
}
