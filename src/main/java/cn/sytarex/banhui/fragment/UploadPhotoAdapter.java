/*
 * Lists upload tasks from a cursor, each row showing a title, a progress bar, a thumbnail and an
 * upload status. Binding a row moves the shared cursor to the row's position, registers the
 * holder, then calls the inner cursor adapter's bindView on that row. The holder turns a cursor
 * row into an UploadTask in bindCursor. Thumbnails come from the app image cache through a
 * per-holder listener that ignores results for a file the holder no longer shows. Each completed
 * row fills one UploadPhoto kept on the adapter, which the fragment reads through getmUploadPhoto,
 * and its local copy under the fragment's save folder is deleted.
 */
package cn.sytarex.banhui.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.sdk.model.UploadPhoto;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.service.trans.UploadTask;
import cn.sytarex.widget.RecyclerViewCursorAdapter;
import cn.sytarex.widget.RecyclerViewCursorViewHolder;

import java.io.File;

public class UploadPhotoAdapter extends
		RecyclerViewCursorAdapter<UploadPhotoAdapter.ViewHolder> {
	/** 缓存 */
	private ImageCache mCache;
	/** adapter的上下文 */
	private Activity mContext;
	/** 上传成功后的对象 */
	private UploadPhoto mUploadPhoto;
	/** 状态是上传完成的标识 */
	private static final int COMPLETED = 0;
	/** 状态是正在上传的标识 */
	private static final int UPLOADED = 1;
	/** 状态是上传失败的标识 */
	private static final int FAILED = 3;
	private ContentResolver mContentResolver;
	private String mUri;
	/**
	 * Reassigned in every ViewHolder constructor, so they point at the views of the holder created
	 * last.
	 */
	public TextView UploadStatus;
	public ImageView UploadStatusIcon;

	/**
	 * Null until a row with the completed status is bound; after that it is the UploadPhoto of the
	 * completed row bound most recently.
	 */
	public UploadPhoto getmUploadPhoto() {
		return mUploadPhoto;
	}

	public UploadPhotoAdapter(Activity context, String uri,
			ContentResolver contentResolver) {
		super(context);
		mCache = (ImageCache) context.getApplicationContext()
				.getSystemService("ImageCacheService");
		mContext = context;
		// Starts with no cursor; rows appear once swapCursor supplies one.
		setupCursorAdapter(null, 0, R.layout.item_upload_pictures, false);
		mContentResolver = contentResolver;
		mUri = uri;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder = new ViewHolder(mCursorAdapter.newView(mContext,
				mCursorAdapter.getCursor(), parent));
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The cursor is moved before the holder is registered and bindView runs, so the binding
		// reads the row at this position. bindView gets no view, which leaves the registered
		// holder as the target.
		mCursorAdapter.getCursor().moveToPosition(position);
		setViewHolder(holder);
		mCursorAdapter.bindView(null, mContext, mCursorAdapter.getCursor());
	}

	public class ViewHolder extends RecyclerViewCursorViewHolder implements
			View.OnClickListener {
		/** 内容view */
		public ViewGroup mGroup;
		/** picture name */
		public TextView mPictureName;
		/** 文件上传状态 */
		public TextView mUploadStatus;
		/** 图片中省略图 */
		public ImageView mImageView;
		/** 上传状态的图片 */
		public ImageView mUploadStatusIcon;
		/** 进度指示器 */
		public ProgressBar mUploadProgress;
		/** 上传任务 */
		private UploadTask data;
		/** 文件的路径 */
		private String mPath;
		/** 上传状态 */
		private int upload_status;

		/**
		 * One listener per holder. It compares against mPath at call time, not at request time, so
		 * a holder reused for another file drops the old file's result.
		 */
		OnLoadedListener<Uri, Bitmap> mListener = new OnLoadedListener<Uri, Bitmap>() {

			@Override
			public void onLoaded(Uri key, Bitmap data) {
				if (!Uri.fromFile(new File(mPath)).equals(key)) {
					return;
				}
				if (data != null) {
					mImageView.setImageBitmap(data);
				} else {
					// A null result from the cache leaves the generic picture icon.
					mImageView.setImageResource(R.mipmap.ic_file_picture);
				}

			}
		};

		public ViewHolder(View view) {
			super(view);
			mGroup = (ViewGroup) view;
			mPictureName = (TextView) view.findViewById(R.id.tv_name);
			mUploadStatus = (TextView) view.findViewById(R.id.upload_status);
			mImageView = (ImageView) view.findViewById(R.id.ic_picture);
			mUploadStatusIcon = (ImageView) view
					.findViewById(R.id.ic_upload_status);
			mUploadProgress = (ProgressBar) view.findViewById(R.id.progressBar);
			UploadStatus = mUploadStatus;
			UploadStatusIcon = mUploadStatusIcon;
		}

		@Override
		public void bindCursor(Cursor cursor) {
			// Wraps the cursor's current row; every read below uses these column names.
			data = new UploadTask(cursor);
			long size = data.getLong("file_size");
			// Progress is current_size times the bar maximum, divided by file_size, in long
			// arithmetic. For example, max 100 with 512 of 2048 bytes gives 25. A size of zero or
			// less shows 0 instead of dividing by zero.
			mUploadProgress.setProgress(size > 0 ? (int) (data.getLong("current_size")
					* mUploadProgress.getMax() / size) : 0);
			mPictureName.setText(data.getString("title"));
			upload_status = data.getInt("status");
			mPath = data.getString("path");
			// The listener compares keys against a Uri built from this same path.
			Bitmap cached = mCache.getBitmap(Uri.fromFile(new File(mPath)), 150, 150,
					ImageView.ScaleType.CENTER_CROP, mListener);
			// A cached picture comes back at once and the listener is not called.
			if (cached != null) {
				mImageView.setImageBitmap(cached);
			} else {
				mImageView.setImageResource(R.mipmap.ic_file_picture);
			}
			// Status codes here are the ints 0, 1 and 3 from the status column, not the strings
			// the fragment uses.
			if (upload_status == COMPLETED) {
				// A new object replaces the adapter-wide one, so when several rows are completed,
				// the last one bound is the one the fragment sends.
				mUploadPhoto = new UploadPhoto();
				mUploadPhoto.base_url = data.getString("base_url");
				mUploadPhoto.png_count = 1;
				// This string must equal the fragment's COMPLETED constant, which its confirm
				// button checks.
				mUploadPhoto.status = "COMPLETE";
				mUploadPhoto.file_type = data.getString("file_type");
				mUploadPhoto.filename = data.getString("filename");
				mUploadPhoto.file_id = data.getString("document_id");
				mUploadStatus.setText(R.string.upload_success);
				mUploadStatusIcon.setImageResource(R.mipmap.ic_upload_success);
				// The local copy, named by filename under SAVE_REAL_PATH, is removed once the
				// upload is complete; later binds of the same row find no file and skip the
				// delete.
				File file = new File(
						UploadPicturesFragment.SAVE_REAL_PATH + "/"
								+ mUploadPhoto.filename);
				deleteFile(file);
			} else {
				if (upload_status == FAILED) {
					mUploadStatus.setText(R.string.upload_failed);
					mUploadStatusIcon.setImageResource(R.mipmap.ic_upload_fail);
				} else {
					// Any other status value changes neither the text nor the icon.
					if (upload_status == UPLOADED) {
						mUploadStatus.setText(R.string.being_uploaded);
						mUploadStatusIcon.setImageResource(R.mipmap.ic_uploading);
					}
				}
			}
		}

		public void deleteFile(File file) {
			if (file.exists()) {
				file.delete();
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			default:
				break;
			}
		}
	}

}
