/*
 * Screen that lists the pictures uploaded for one creation time and lets the user confirm them.
 * Its arguments give a creation time, an audio flag and a photo URL. A loader queries upload tasks
 * with that creation time, newest first, and hands each cursor to UploadPhotoAdapter. The confirm
 * button broadcasts the adapter's completed UploadPhoto, closes the host activity and logs an
 * analytics event tagged with the room type, or shows a toast if nothing has completed. A receiver
 * for a file-finish action, registered in onCreateView and removed in onDestroyView, also closes
 * the host activity.
 */
package cn.sytarex.banhui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sytarex.banhui.R;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.service.trans.UploadTask;
import cn.sytarex.support.DelayedCursorLoader;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UploadPicturesFragment extends BaseFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, IUmengEventDefines {
	private RecyclerView meRcyclerView;
	/** recyclerView的布局管理器 */
	private LinearLayoutManager mLayoutManager;
	private UploadPhotoAdapter mAdapter;
	/** 会话Activity */
	private VideoConversationActivity mActivity;
	/** 获取上传成功后的对象的action */
	public static final String ACTION_GET_UPLOAD_PHOTO = "ACTION_GET_UPLOAD_PHOTO";
	/** 图片地址的key */
	public static final String ACTION_PHOTO_URL = "ACTION_PHOTO_URL";
	/** 创建时间的key */
	public static final String ACTION_CREATE_TIME = "ACTION_CREATE_TIME";
	/** 创建时间 */
	private long createTime;
	/** 创建会议的类型：true为语音会议，false为视频会议 */
	public static final String ACTION_IS_AUDIO = "ACTION_IS_AUDIO";
	/** 上传成功后发送的广播action */
	public static final String UPLOAD_PHOTO_ACTION = "com.xiaobanhui.android.ACTION_UPLOAD_SHRAE";
	/** 查询UploadTask的loader */
	private static final int LOADER_ID_GET_UPLOAD_PHOTO = 1;
	/** 创建会议的类型 */
	private boolean isAudio;
	/** 状态是已经上传的标识 */
	public static final String UPLOADED = "UPLOADED";
	/** 状态是上传完成的标识 */
	public static final String COMPLETED = "COMPLETE";
	/** 状态是上传失败的标识 */
	public static final String FAILED = "FAILED";
	/** 文件的保存路径 */
	public static final String SAVE_PIC_PATH = Environment
			.getExternalStorageState().equalsIgnoreCase(
					Environment.MEDIA_MOUNTED) ? Environment
			.getExternalStorageDirectory().getAbsolutePath() : "/mnt/sdcard";
	/** 上传截图的真实保存路径 */
	public static final String SAVE_REAL_PATH = SAVE_PIC_PATH
			+ "/sytarex/pictures";
	private String mUri;
	private String roomType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_upload_pictures,
				container, false);
		meRcyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
		view.findViewById(R.id.do_confirm).setOnClickListener(this);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getHostActivity().finish();
			}
		});
		// The fragment must have arguments; a missing key reads as 0, false or null. createTime
		// has to be set before initLoader, because onCreateLoader builds its selection from it.
		createTime = getArguments().getLong(ACTION_CREATE_TIME);
		isAudio = getArguments().getBoolean(ACTION_IS_AUDIO);
		mUri = getArguments().getString(ACTION_PHOTO_URL);
		getLoaderManager().initLoader(LOADER_ID_GET_UPLOAD_PHOTO, null, this);
		setupRecyclerView(meRcyclerView);
		initBroadcast();
		// Sent as the TYPE value of the upload_picture analytics event.
		roomType = isAudio ? "audio_meeting" : "video_meeting";
		return view;
	}

	/** 初始化广播 */
	private void initBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.orangelab.ACTION_FILE_FINISH");
		// Each view creation registers the receiver once, and onDestroyView balances it through
		// removeBroadcast.
		getHostActivity().registerReceiver(mFinishLoadFiles, intentFilter);
	}

	/** 移除广播 */
	public void removeBroadcast() {
		// Call once per registration; unregisterReceiver throws IllegalArgumentException for a
		// receiver that is not registered.
		getHostActivity().unregisterReceiver(mFinishLoadFiles);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		DelayedCursorLoader andJoinListLoader = null;
		switch (id) {
		case LOADER_ID_GET_UPLOAD_PHOTO:
			// Selects rows whose create_time equals the argument, sorted by create_time
			// descending. For example, createTime 42 gives the selection create_time=42.
			andJoinListLoader = new DelayedCursorLoader(getHostActivity(),
					UploadTask.getContentUri(), null, "create_time"
							+ "=" + createTime, null, "create_time"
							+ " DESC ");
			break;
		}
		// Any other loader id yields null.
		return andJoinListLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Each new cursor from the loader replaces the adapter's current one.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * 初始化recyclerview
	 * 
	 * @param recyclerview
	 */
	private void setupRecyclerView(RecyclerView recyclerview) {
		// The adapter gets the Activity, used to inflate rows, along with the URL argument, which
		// it stores.
		mAdapter = new UploadPhotoAdapter(getActivity(), mUri,
				getHostActivity().getContentResolver());
		mLayoutManager = new LinearLayoutManager(recyclerview.getContext());
		recyclerview.setLayoutManager(mLayoutManager);
		recyclerview.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// Only an UploadPhoto whose status is COMPLETE, as the adapter sets for a completed row,
		// can be sent.
		if (mAdapter.getmUploadPhoto() != null
				&& TextUtils.equals(mAdapter.getmUploadPhoto().status,
						COMPLETED)) {
			Intent intent = new Intent();
			intent.setAction(UPLOAD_PHOTO_ACTION);
			// This putExtra call compiles only because UploadPhoto is Parcelable or Serializable.
			intent.putExtra(ACTION_GET_UPLOAD_PHOTO,
					mAdapter.getmUploadPhoto());
			getHostActivity().sendBroadcast(intent);
			// finish() only schedules the close, so the analytics event below still runs.
			getHostActivity().finish();
			Map<String, String> value = new HashMap<String, String>();
			value.put("TYPE", roomType);
			MobclickAgent.onEvent(getHostActivity(), "upload_picture",
					value);
		} else {
			// Shown when no completed upload has been bound yet.
			toast(R.string.toast_upload_error);
		}
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the base class tears down the view, keeping one unregister for each
		// registration made in onCreateView.
		removeBroadcast();
		super.onDestroyView();
	}

	BroadcastReceiver mFinishLoadFiles = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with the file-finish action closes the host activity, whatever the
			// upload state.
			getHostActivity().finish();
		}
	};
}
