/*
 * Checks camera, microphone-with-storage and contacts access for a calling Activity, and reports
 * the camera and audio outcomes through static volatile flag pairs. Each public entry stores the
 * Activity in mContext and, on API 23 and above, requests any missing runtime permission and
 * stops. The Activity must pass its permission result to requestPermissionsResult, which calls the
 * entry again on a grant. Once a permission is held, the code proves access by opening the camera
 * or recording a short test file. It then sets mVideoPermission or mAudioPermission and marks the
 * matching GetState flag true, so a polling caller knows the answer is final.
 */
package cn.sytarex.support;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 权限使用工具
 */
public class PermissionUtils {
	private static final String LOG_TAG = PermissionUtils.class.getSimpleName();
	/**
	 * The Activity from the latest call; requestPermissionsResult reuses it to restart a check
	 * after a grant.
	 */
	private static Activity mContext;
	private static File mAudioFile;
	private static AudioRecord mAudioRecord;
	/**
	 * Minimum AudioRecord buffer size found by createAudioRecord, also used as the sample-array
	 * length for the test recording.
	 */
	private static int recBufSize;
    //相机权限判断标识
	public static volatile boolean mVideoPermission=false;//是否有视频使用权限
    public static volatile boolean mVideoGetState=false;  //是否获取过视频使用权限结果
    //录音权限判断标识
    public static volatile boolean mAudioPermission=false;//是否有音频使用权限
    public static volatile boolean mAudioGetState=false;  //是否获取过音频使用权限结果
    //请求码
	public static final int CAMERA_ASK_PERMISSIONS = 101;
	public static final int AUDIO_WRITEEXTERNAL_ASK_PERMISSIONS = 102;
	public static final int AUDIO_ASK_PERMISSIONS = 103;
	public static final int WRITEEXTERNAL_ASK_PERMISSIONS = 104;
	public static final int CONTACTS_ASK_PERMISSIONS = 105;
	 /**
     * 读取通讯录权限获取
     */
    public static void readContactsPermission(Activity activity){
    	mContext = activity;
    	new Thread(){
    		public void run(){
    			int permission = isVersion23Contacts();
    			if(permission>0){
    				
    			}
    		}
    	}.start();
    }
    
	/**
	 * 相机权限获取
	 */
	public static void videoPermission(Activity activity) {
		mContext = activity;
		// Cleared first so a caller polling mVideoGetState waits for this run's result rather than
		// an earlier one.
		mVideoGetState = false;
		new Thread() {
			public void run() {
				int permission = isVersion23Camera();
				if (permission > 0) {
					isCameraCanUse();
				}
			}
		}.start();
	}

    /**
     * 录音权限获取
     */
    public static void audioRecorderPermission(Activity activity){
    	mContext = activity;
    	mAudioGetState = false;
    	int permission=isVersion23AudioRecorder();
		if (permission > 0) {
			createAudioRecord();
		}
    }

	/**
	 * android 6.0手机录音及存储权限申请
	 */
	private static int isVersion23AudioRecorder() {
		int version = Build.VERSION.SDK_INT;
		if (version >= 23) {
			int hasAudioPermission = ContextCompat.checkSelfPermission(
					mContext, Manifest.permission.RECORD_AUDIO);
			int hasWriteExternalStoragePermission = ContextCompat
					.checkSelfPermission(mContext,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When both permissions are missing, both are requested under 102; when only
			// RECORD_AUDIO is missing, 103 is used; when only storage is missing, 104 is used.
			// Each of these returns 0. Below API 23, or with both permissions granted, the result
			// is 1.
			if ((hasAudioPermission != PackageManager.PERMISSION_GRANTED)
					&& hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(mContext,
						new String[] { Manifest.permission.RECORD_AUDIO,
								Manifest.permission.WRITE_EXTERNAL_STORAGE },
						AUDIO_WRITEEXTERNAL_ASK_PERMISSIONS);
				return 0;
			}
			if ((hasAudioPermission != PackageManager.PERMISSION_GRANTED)) {
				ActivityCompat.requestPermissions(mContext,
						new String[] { Manifest.permission.RECORD_AUDIO },
						AUDIO_ASK_PERMISSIONS);
				return 0;
			}
			if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat
						.requestPermissions(mContext,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								WRITEEXTERNAL_ASK_PERMISSIONS);
				return 0;
			}
		}
		return 1;
	}

	private static void createAudioRecord() {
		// Tries 8 rates × 2 encodings × 2 channel layouts, 32 combinations, starting at 44100 Hz
		// 16-bit mono. It uses the first combination that gives a non-negative minimum buffer size
		// and an initialized recorder, with twice that size as the recorder's buffer. An exception
		// from one combination just moves on to the next.
		int[] sampleRates = { 44100, 8000, 11025, 16000, 22050, 32000, 47250,
				48000 };
		for (int rate : sampleRates) {
			for (short format : new short[] { AudioFormat.ENCODING_PCM_16BIT,
					AudioFormat.ENCODING_PCM_8BIT }) {
				for (short channel : new short[] {
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
					try {
						recBufSize = AudioRecord.getMinBufferSize(rate, channel, format);
						if (recBufSize < 0)
							continue;
						mAudioRecord = new AudioRecord(
								MediaRecorder.AudioSource.MIC, rate, channel, format,
								recBufSize * 2);

						if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							recordInLocal(mAudioRecord,recBufSize);
							return ;
						} else {
							mAudioRecord.release();
							mAudioRecord = null;
						}

					} catch (Exception e) {
					}
				}
			}
		}
		// Reached only when no combination produced a recorder, which is reported as no microphone
		// access.
		mAudioGetState=true;
		mAudioPermission=false;
	}
	
	private static void recordInLocal(final AudioRecord recorder,final int recBufSize){
		new Thread() {
			@Override
			public void run() {
				DataOutputStream dos = null;
				try {
					createFileDirTemp();
					FileOutputStream tempOS = new FileOutputStream(mAudioFile);
					dos = new DataOutputStream(
							new BufferedOutputStream(tempOS));
					short[] buffer = new short[recBufSize];
					recorder.startRecording();
					// Ten reads of up to buffer.length samples are each written out as 16-bit
					// values; the resulting file length decides the outcome.
					for(int i=0;i<10;i++){
					    int bufferReadResult = recorder.read(buffer, 0, buffer.length);
				    for (int j = 0; j<bufferReadResult; j++) {
					dos.writeShort(buffer[j]);
					}
				    }
					recorder.stop();
					dos.close();
					recorder.release();
					// An empty file after the test recording is taken as no microphone access. If
					// an exception occurs, it is reported as no microphone access.
					if(mAudioFile.length()<=0){
						mAudioPermission=false;
					}else{
						mAudioPermission=true;
					}
					mAudioGetState=true;
				} catch (Exception e) {
					e.printStackTrace();
					mAudioPermission=false;
					mAudioGetState=true;
				} finally {
					// The temporary file, when one was created, is deleted on every outcome, so
					// the check leaves nothing on storage.
					MoreCloseables.closeQuietly(null, dos);
					recorder.release();
					if (mAudioFile != null) {
						mAudioFile.delete();
					}
				}
				
			};
		}.start();
	}

	protected static void createFileDirTemp() {
		// The file lives under external storage, which needs the storage permission requested
		// alongside RECORD_AUDIO. If createTempFile fails, mAudioFile keeps its previous value.
		File fpath = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/data/files/");
		fpath.mkdirs();
		try {
			mAudioFile = File.createTempFile("recording", ".pcm", fpath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * android 6.0通讯录读取权限申请
	 */
	private static int isVersion23Contacts() {
		int version = Build.VERSION.SDK_INT;
		if (version >= 23) {
			int hasCameraPermission = ContextCompat.checkSelfPermission(mContext,
					Manifest.permission.READ_CONTACTS);
			if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
				 ActivityCompat.requestPermissions(mContext,new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_ASK_PERMISSIONS);
				 return 0;
			}
		}
		return 1;
	}
	 /**
     * android 6.0手机相机读取权限申请
     */
    private static  int isVersion23Camera(){
        int version = Build.VERSION.SDK_INT;
        if (version >= 23) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            	 Log.v(LOG_TAG,"isCameraCanUse   hasCameraPermission notGranted");
            	 ActivityCompat.requestPermissions(mContext,new String[]{Manifest.permission.CAMERA}, CAMERA_ASK_PERMISSIONS);
                 return 0;
            }
        }
        return 1;
    }
	/**
	 * 相机权限测试
	 */
	public static void isCameraCanUse() {
		// Access is judged by whether Camera.open throws; a successful open is released at once so
		// the camera is not held.
		boolean canUse = true;
		Camera mCamera = null;
		try {
			mCamera = Camera.open();
		} catch (Exception e) {
			canUse = false;
		}
		if (canUse && mCamera != null) {
			mCamera.release();
		}
		// The result is written before mVideoGetState, so a poller that sees the state flag set
		// reads the final value.
		mVideoPermission=canUse;
		mVideoGetState=true;
	}
    /**
     * 请求权限回调
     * @param requestCode
     * @param permissions
     * @param grantResults
     * grantResults=PackageManager.PERMISSION_GRANTED ==PERMISSION_GRANTED
     * grantResults=PackageManager.PERMISSION_DENIED defined of -1
     */
    public static void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// An empty result array, as when the request is interrupted, returns without touching any
    	// flag, so pollers keep waiting.
    	if(grantResults.length==0)
		 return;
		switch (requestCode) {
		case CAMERA_ASK_PERMISSIONS:
			// A grant re-enters videoPermission, which re-checks and then opens the camera; a
			// denial finalizes the flags as no access.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				videoPermission(mContext);
			} else {
				mVideoGetState=true;
				mVideoPermission=false;
			}
			break;
		case CONTACTS_ASK_PERMISSIONS:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				readContactsPermission(mContext);
			}
			break;
		case AUDIO_WRITEEXTERNAL_ASK_PERMISSIONS:
			// Index 0 is RECORD_AUDIO and index 1 is WRITE_EXTERNAL_STORAGE, matching the order of
			// the two-permission request; both must be granted.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				audioRecorderPermission(mContext);
			} else {
				mAudioGetState=true;
				mAudioPermission=false;
			}
			break;
		case AUDIO_ASK_PERMISSIONS:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				audioRecorderPermission(mContext);
			} else {
				mAudioGetState=true;
				mAudioPermission=false;
			}
			break;
		case WRITEEXTERNAL_ASK_PERMISSIONS:
			// After any audio-related grant the whole audio check runs again, so a permission that
			// is still missing triggers its own request next.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				audioRecorderPermission(mContext);
			} else {
				mAudioGetState=true;
				mAudioPermission=false;
			}
			break;
		default:
			break;
		}
    }

}
