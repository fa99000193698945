/*
 * Runs one queued upload as a Runnable. It checks the network policy and the local file, sends the
 * file through mApi.uploadPhoto while mTransListener records bytes sent, copies the returned
 * document fields onto the task, and then polls the server for processing status. Each state
 * change is written to mUploadTask and pushed with commitChange. taskComplete is called after each
 * of the three branches, including the early wifi and missing-file exits.
 */
package cn.sytarex.service.trans;

import android.content.ContentResolver;
import android.text.TextUtils;
import android.util.Log;

import cn.sytarex.http.multipart.ITransferListener;
import cn.sytarex.sdk.model.UploadPhotoResult;
import cn.sytarex.sdk.model.UploadStatusResult;
import cn.sytarex.service.SytarexService;
import cn.sytarex.support.NetworkHelpers;

import java.io.File;

public class Uploader extends AbsPhotoUploader {
	private static final String LOG_TAG = "VideoUploader";

	private SytarexService mContext;
	private ContentResolver mResolver;
	private int mRequestCount = 0;

	public Uploader(SytarexService context, UploadTask UploadVideo) {
		super(context, UploadVideo);
		mContext = context;
		mResolver = context.getContentResolver();
	}

	@Override
	public Runnable getRunner() {
		return this;
	}

	@Override
	public String getTaskKey() {
		return mUploadTask.getString("_id");
	}

	@Override
	public void run() {
		String local_path = mUploadTask.getString("path");
		File file = new File(local_path);
		if (!NetworkHelpers.isWifi(mContext)
				&& mUploadTask.getInt("net_status") == 0) {
			// not on wifi and the task is not allowed to use other networks
			mUploadTask.setInt("status", 2);
			commitChange(true);
		} else if (!file.exists()) {
			// file is missing
			mUploadTask.setInt("status", 3);
			mUploadTask.setInt("error_code", 1);
			commitChange(true);
		} else {
			mUploadTask.setInt("status", 1);
			commitChange(true);
			if (!TextUtils.isEmpty(local_path)) {
				try {
					UploadPhotoResult result = mApi.uploadPhoto(
							mUploadTask.getString("room_name"),
							mUploadTask.getString("upload_id"),
							local_path, mUploadTask.getInt("png_count"),
							mUploadTask.getInt("current_num"),
							mTransListener);
					insertPicture(result);
					commitChange(true);
					mUploadTask.setInt("status", 1);

					// Polls at most 10 times, two seconds apart, so about 20 seconds in total, and
					// an empty document_id skips polling. COMPLETE sets status 0 and FAILED sets
					// 3; both leave the loop without the in-loop commit, so the finally block
					// commits the final status. A response with null data still counts toward the
					// limit. If the limit is reached without a final answer, status stays 1.
					while (!TextUtils.isEmpty(result.data.document_id)
							&& mRequestCount != 10) {
						UploadStatusResult UploadStatusResult = mApi
								.getUploadStatus(result.data.document_id);
						if (UploadStatusResult.data != null) {
						if (TextUtils.equals(UploadStatusResult.data.status,
								"COMPLETE")) {
							mUploadTask.setInt("status", 0);
							break;
						} else if (TextUtils.equals(UploadStatusResult.data.status,
								"UPLOADED")) {
							mUploadTask.setInt("status", 1);
						} else if (TextUtils.equals(UploadStatusResult.data.status,
								"FAILED")) {
							mUploadTask.setInt("status", 3);
							break;
						}
							commitChange(true);
						}
						mRequestCount++;
						Thread.sleep(2000);
					}

				} catch (InterruptedException e) {
					// An interrupt during the sleep, or any other failure, resets progress to 0
					// and marks the task 3. Only the general case is logged.
					mUploadTask.setLong("current_size", 0);
					mUploadTask.setInt("status", 3);
				} catch (Exception e) {
					Log.e(LOG_TAG, "UploadFile", e);
					mUploadTask.setLong("current_size", 0);
					mUploadTask.setInt("status", 3);
				} finally {
					commitChange(true);
				}
			}
		}
		taskComplete();
	}

	/**
	 * Progress callback for the multipart transfer: each report stores the sent position as
	 * current_size and commits with false, while status changes commit with true.
	 */
	public ITransferListener.TransferListener mTransListener = new ITransferListener.TransferListener() {
		@Override
		public void onDataSended(long pos, long total) {
			Log.i(LOG_TAG, "Upload file  pos = " + pos + "  total = " + total);
			mUploadTask.setLong("current_size", pos);
			commitChange(false);
		}

		@Override
		public void onDataReceived(long pos, long total) {
		}
	};

	/**
	 * Reads result.data without a null check, so a null there throws and reaches run's generic
	 * catch, which marks the task 3.
	 */
	private void insertPicture(UploadPhotoResult result) {
		mUploadTask.setString("document_id",
				result.data.document_id);
		mUploadTask.setString("base_url", result.data.base_url);
		mUploadTask.setString("file_type",
				result.data.file_type);
		mUploadTask.setString("filename", result.data.filename);
	}
}
