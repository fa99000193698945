/*
 * Lists stored conferences from a content provider through a cursor loader into a RecyclerView,
 * and shows an empty-state view when the cursor has no rows. Pull-to-refresh asks the conference
 * service to update, and a conference-updated broadcast ends the refresh with a toast that gives
 * the updated count. Deleting and refreshing both go through callAfterReady, and afterServiceReady
 * dispatches on the action id to the conference service. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, so those two calls must stay paired.
 */
package cn.sytarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sytarex.banhui.MainActivity;
import cn.sytarex.banhui.R;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.conference.Conference;
import cn.sytarex.support.DelayedCursorLoader;

import java.util.ArrayList;

/**
 * Display all current meeting.
 */
public class MeetingFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
        , SwipeRefreshLayout.OnRefreshListener {


    private User mUser = null;
    private RecyclerView mMeetings;
    private MeetingAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    private SwipeRefreshLayout mSwipeRefresh;
    private View mDefaultMeetingEmpty;
    /**
     * Created on the main thread, so the delayed refresh timeout runs there.
     */
    private Handler mHandler = new Handler();
    private int lastVisibleItem;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meetings, container, false);
        // The host must be MainActivity, otherwise this cast fails.
        mUser = ((MainActivity) getHostActivity()).getmUser();
        mMeetings = (RecyclerView) view.findViewById(R.id.fragment_rv_meetings);
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefresh.setOnRefreshListener(this);
        mDefaultMeetingEmpty = view.findViewById(R.id.default_meeting_empty);
        setupRecyclerView(mMeetings);
        initBroadcast();
        return view;
    }

    private void initBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.orangelab.ACTION_CONFERENCE_UPDATED");
        getHostActivity().registerReceiver(mFinishLoadConferences, intentFilter);
    }

    public void removeBroadcast() {
        getHostActivity().unregisterReceiver(mFinishLoadConferences);
    }


    /**
     * Broadcast to reciver message that the conferences have been load finished!
     */
    BroadcastReceiver mFinishLoadConferences = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only while the spinner is showing, so updates not started by pull-to-refresh
            // produce no toast; a missing count is read as 0, so a count of 3 gives the numbered
            // message and 0 gives the "none" message.
            if (mSwipeRefresh.isRefreshing()) {
                int updatedConferencesCount = intent.getIntExtra("updated_count", 0);
                if (updatedConferencesCount == 0) {
                    toast(R.string.update_conference_none);
                } else {
                    toast(getString(R.string.update_conference_numbers, updatedConferencesCount));
                }
                mSwipeRefresh.setRefreshing(false);
            }
        }
    };


    @Override
    public void onDestroyView() {
        // Unregistered before super, so the receiver stops before the views it touches are torn
        // down.
        removeBroadcast();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // initLoader reuses an existing loader with this id, so resuming again does not start a
        // second query.
        getLoaderManager().initLoader(LOADER_ID_GET_CONFERENCE_LIST, null, this);

    }

    private void setupRecyclerView(RecyclerView meetings) {
        mAdapter = new MeetingAdapter(getHostActivity(), mUser, this);
        // Set the layout manager
        mLayoutManager = new LinearLayoutManager(meetings.getContext());
        meetings.setLayoutManager(mLayoutManager);
        meetings.setAdapter(mAdapter);
    }


    @Override
    public void afterServiceReady(int actionId, ServiceCaller caller, Object... args) {
        switch (actionId) {
            case ACTION_DELETE_CONFERENCE:
                ArrayList<String> conferenceIdsToDelete = new ArrayList<>();
                // The service takes a list, so the single id from deleteConference is wrapped in
                // one.
                conferenceIdsToDelete.add((String) args[0]);
                ICallback mDeleteCallback = new ICallback() {
                    @Override
                    public void done(Result result) {
                        // Closes the progress dialog opened by deleteConference on both success
                        // and error.
                        dismissProgressDialog();
                        if (result.getError() != null) {
                            toast(result.getMessage());
                        } else {
                            toast(R.string.delete_success);
                        }
                    }
                };
                caller.getConferenceService().deleteConference(conferenceIdsToDelete, mDeleteCallback);
                break;
            case ACTION_UPDDATE_CONFERENCE:
                caller.getConferenceService().updateConference();
                break;
        }
    }

    /**
     * Delete conference with its id.
     */
    public void deleteConference(final String id) {
        boolean isReady = callAfterReady(ACTION_DELETE_CONFERENCE, id);
        // The progress dialog is shown only when callAfterReady returns true.
        if (isReady) {
            showProgressDialog(R.string.delete_meeting_progress);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DelayedCursorLoader loader = null;
        switch (id) {
            case LOADER_ID_GET_CONFERENCE_LIST:

                String where = null;
                where = "(start_time + duration) DESC";
                loader = new DelayedCursorLoader(getHostActivity(), Conference.getContentUri(), null, null, null, where);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is treated like an empty one and is still passed to swapCursor.
        if (data == null || data.getCount() == 0) {
            mDefaultMeetingEmpty.setVisibility(View.VISIBLE);
        } else {
            mDefaultMeetingEmpty.setVisibility(View.GONE);
        }
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onRefresh() {
        boolean isReady = callAfterReady(ACTION_UPDDATE_CONFERENCE);
        // When callAfterReady returns false the spinner stops at once; otherwise it waits for the
        // broadcast.
        if (!isReady) {
            mSwipeRefresh.setRefreshing(false);
        }
        // As a fallback, the spinner is cleared after 15 seconds even if no broadcast arrives, and
        // this timer is posted in every case.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefresh.setRefreshing(false);
            }
        }, 15000);
    }

    /**
     * These ids only need to differ from each other within the switch of afterServiceReady.
     */
    private static final int ACTION_DELETE_CONFERENCE = 1300;
    private static final int LOADER_ID_GET_CONFERENCE_LIST = 1200;
    private static final int ACTION_UPDDATE_CONFERENCE = 1301;

}
