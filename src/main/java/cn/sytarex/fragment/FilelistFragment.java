/*
 * Shows the stored files in a list and passes the file the user picks to the host activity through
 * IFileSelectedListener. The "cloud_disk" argument switches between browse mode, where back
 * finishes the activity and a tap opens a viewer, and select mode, where back or cancel notifies
 * the listener. On view creation it registers a broadcast receiver and asks the conference service
 * to update files once the service is ready. The loader started in onResume reads the file table
 * newest first and swaps the cursor into SelectFileAdapter. Broadcasts either end the refresh
 * spinner or cancel selection, and the receiver is unregistered in onDestroyView.
 */
package cn.sytarex.fragment;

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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sytarex.ContainerActivity;
import cn.sytarex.SearchContactFragment;
import cn.sytarex.banhui.R;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.account.IOnlineInterviewService;
import cn.sytarex.service.conference.File;
import cn.sytarex.support.DelayedCursorLoader;

public class FilelistFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Call id passed to callAfterReady and matched in afterServiceReady.
     */
    private static final int ACTION_UPDDATE_FILES = 1200;
    /**
     * onCreateLoader returns null for any loader id other than this one.
     */
    private static final int LOADER_ID_GET_FILES = 1300;

    private RecyclerView mRecycleView;
    private SelectFileAdapter mAdapter;
    private RelativeLayout mDefaultDoucmentView;
    private IFileSelectedListener mFileSelectedListener;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Created with the fragment, so it is bound to that thread's looper; it posts the refresh
     * timeout in onRefresh.
     */
    private Handler mHandler = new Handler();
    private Bundle mBundle;
    private TextView mTextTitle;
    private boolean mCloudDisk;
    /**
     * Argument key; when the key or the whole Bundle is missing, mCloudDisk stays false and the
     * fragment runs in select mode.
     */
    private static final String CLOUD_DISK = "cloud_disk";

    public interface IFileSelectedListener {
        /**
         * Notifies the host that a file was chosen.
         */
        void onFileSelected(boolean needUpload, File file);
        /**
         * Called on back press, on the toolbar navigation in select mode, and on the file-finish
         * broadcast.
         */
        void onCancelSelectFile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_list, container, false);
        mTextTitle = (TextView) view.findViewById(R.id.title_file);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_test);
        mBundle = getArguments();
        if (mBundle != null) {
            mCloudDisk = mBundle.getBoolean(CLOUD_DISK);
        }
        if (mCloudDisk) mTextTitle.setText(R.string.cloud_disk);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The listener is set only when the host implements the interface; otherwise every call on
        // it is skipped by the null checks.
        if (getHostActivity() instanceof IFileSelectedListener) {
            mFileSelectedListener = (IFileSelectedListener) getHostActivity();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCloudDisk) {
                    getHostActivity().finish();
                } else {
                    if (mFileSelectedListener != null) {
                        mFileSelectedListener.onCancelSelectFile();
                    }
                }
            }
        });
        mRecycleView = (RecyclerView) view.findViewById(R.id.file_list);
        mDefaultDoucmentView = (RelativeLayout) view.findViewById(R.id.default_doucment_view);
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefresh.setOnRefreshListener(this);

        // Must run after the listener lookup above, because the adapter captures the listener when
        // it is constructed.
        setupRecyclerView(mRecycleView);
        initBroadcast();

        // The updated files do not come back from this call; they reach the list through the
        // content provider and the loader.
        callAfterReady(ACTION_UPDDATE_FILES);
        return view;
    }

    private void setupRecyclerView(RecyclerView contact_item) {
        mAdapter = new SelectFileAdapter(getHostActivity(), mFileSelectedListener);
        mAdapter.setCloudDisk(mCloudDisk);
        contact_item.setLayoutManager(new LinearLayoutManager(contact_item.getContext()));
        contact_item.setAdapter(mAdapter);
    }

    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.orangelab.ACTION_FILE_UPDATED");
        filter.addAction("cn.orangelab.ACTION_FILE_FINISH");
        // Registered on the host activity, so it has to be matched by the unregister in
        // onDestroyView.
        getHostActivity().registerReceiver(mFinishLoadFiles, filter);
    }

    public void removeBroadcast() {
        getHostActivity().unregisterReceiver(mFinishLoadFiles);
    }

    /**
     * The finish action cancels selection; any other action ends a running refresh with a toast,
     * and does nothing if no refresh is running.
     */
    BroadcastReceiver mFinishLoadFiles = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "cn.orangelab.ACTION_FILE_FINISH")) {
                if (mFileSelectedListener != null) {
                    mFileSelectedListener.onCancelSelectFile();
                }
            } else {
                if (mSwipeRefresh.isRefreshing()) {
                    toast(getString(R.string.toast_refresh_file));
                    mSwipeRefresh.setRefreshing(false);
                }
            }
        }
    };

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        switch (callId) {
            case ACTION_UPDDATE_FILES:
                IOnlineInterviewService service = caller.getOnlineService();
                // With no signed-in user, the swipe layout is hidden and no update is requested,
                // so the list cannot be refreshed.
                if (service.getUser() != null) {
                    mSwipeRefresh.setVisibility(View.VISIBLE);
                    caller.getConferenceService().updateFile();
                } else {
                    mSwipeRefresh.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_contacts_float:
                ContainerActivity.startFragment(getActivity(), SearchContactFragment.class, null);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DelayedCursorLoader loader = null;
        switch (id) {
            case LOADER_ID_GET_FILES:
                // Sorts by the "time" column with the newest first.
                String creatTimeDesc = "time DESC";
                loader = new DelayedCursorLoader(getHostActivity(), File.getContentUri(), null, null, null, creatTimeDesc);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor shows the placeholder, and the cursor is still swapped so that
        // stale rows are cleared.
        if (data == null || data.getCount() == 0) {
            mDefaultDoucmentView.setVisibility(View.VISIBLE);
        } else {
            mDefaultDoucmentView.setVisibility(View.GONE);
        }
        mAdapter.swapCursor(data);
    }

    @Override
    public boolean onBackPressed() {
        if (mFileSelectedListener != null) {
            mFileSelectedListener.onCancelSelectFile();
        }
        // Returns false in cloud-disk mode and true in select mode; the listener is notified in
        // both modes.
        return !mCloudDisk;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onDestroyView() {
        removeBroadcast();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with this id, so repeated resumes do not start a
        // new query.
        getLoaderManager().initLoader(LOADER_ID_GET_FILES, null, this);
    }

    @Override
    public void onRefresh() {
        // If callAfterReady returns false, the spinner is stopped at once.
        if (!callAfterReady(ACTION_UPDDATE_FILES)) {
           mSwipeRefresh.setRefreshing(false);
        }
        // The timeout is posted in every case: 15 * 1000 = 15000 ms, so a spinner that no
        // broadcast stops is cleared after 15 seconds.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefresh.setRefreshing(false);
            }
        }, 15 * 1000);
    }
}
