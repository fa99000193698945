/*
 * Checks whether the device's camera and microphone can actually be used, and shows the result in
 * a single TextView. Each button goes through onClick to camera or audioRecorder. On Android 6.0+
 * these first verify runtime permissions; if one is missing they request it and stop, and
 * onRequestPermissionsResult re-enters the same method once the grant arrives. The camera probe
 * opens and releases the default camera on a worker thread. The audio probe searches for a working
 * AudioRecord configuration, then records ten buffers to a temp PCM file on another thread.
 * Worker-thread results reach mTvShowState only through runOnUiThread, and are dropped when the
 * fragment is no longer attached.
 */
package cn.sytarex;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.support.MoreCloseables;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioCameraCheckStateFragment extends BaseFragment implements View.OnClickListener{
    public static final String LOG_TAG = "AudioCameraCheckState";
    /**
     * Request codes for requestPermissions; onRequestPermissionsResult switches on them to know
     * which permission set was asked for and which check to rerun. Code 102 covers the combined
     * audio-plus-storage request, whose result carries two entries.
     */
    public static final int WRITEEXTERNAL_ASK_PERMISSIONS = 104;
    public static final int AUDIO_ASK_PERMISSIONS = 103;
    public static final int AUDIO_WRITEEXTERNAL_ASK_PERMISSIONS = 102;
    public static final int CAMERA_ASK_PERMISSIONS = 101;//选择相机请求权限
    /**
     * The host activity. It is reset on every onCreateView and is used for all permission checks.
     */
    private Activity mContext;
    /**
     * Single status line shared by both probes; later results overwrite earlier ones, including
     * texts posted from worker threads.
     */
    private TextView mTvShowState;
    private static final String CAMERA_IS_USABLE = "camera 可用";
    private static final String CAMERA_NOT_USABLE = "camera 不可用";
    private static final String AUDIO_IS_USABLE = "audioRecord 可用";
    private static final String AUDIO_NOT_USABLE = "audioRecord 不可用";
    /**
     * Minimum buffer size in bytes from the last getMinBufferSize call in createAudioRecord; when
     * a configuration succeeds, it holds the value that configuration used.
     */
    private int recBufSize;
    /**
     * Temp PCM file created by createFileDirTemp on the recording thread and read for its length
     * after recording finishes.
     */
    private File mAudioFile;
    /**
     * Set by createAudioRecord only when a configuration initializes, and audioRecorder treats
     * non-null as the success signal. The recording thread later releases the recorder, but the
     * field keeps the reference.
     */
    private AudioRecord mAudioRecord;
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        mContext = getHostActivity();
        View view = inflater.inflate(R.layout.fragment_audio_camera_check_state, container, false);
        //toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_check_audio_camera);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                getActivity().finish();
            }
        });
        mTvShowState = (TextView) view.findViewById(R.id.tv);
        // Both buttons route through this fragment's onClick, which dispatches on view id.
        view.findViewById(R.id.camera_check_state).setOnClickListener(this);
        view.findViewById(R.id.audio_recorder_check_state).setOnClickListener(this);
        return view;
    }

    /**
     * Runs on the UI thread and returns silently when a permission request was just issued; the
     * grant callback calls back in. On success the text shows usable at once, and the recording
     * thread started by createAudioRecord later replaces it with the recorded file length or with
     * not usable.
     */
    public void audioRecorder (View v) {
        if (isVersion23AudioRecorder() > 0) {
            try {
                // Throws IllegalStateException when no configuration initializes; the catch makes
                // sure the field is null so the check below reports not usable.
                createAudioRecord();//audioRecord.startRecording()
            } catch (IllegalStateException e) {
                mAudioRecord = null;
            }
            if (mAudioRecord != null){
                mTvShowState.setText(AUDIO_IS_USABLE);
            } else{
                mTvShowState.setText(AUDIO_NOT_USABLE);
            }
        }
    }
    /**
     * Returns 1 when recording may proceed and 0 after issuing a permission request. Each boolean
     * is true when its permission is not yet granted. Missing both asks for both under one code;
     * missing one asks only for that one, so the result handler knows how many entries to read.
     * Below API 23, permissions are granted at install and it returns 1 straight away.
     */
    private int isVersion23AudioRecorder () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0以上需要手动获取权限
            final boolean audioPermissionGranted = ContextCompat.checkSelfPermission(mContext, Manifest
                    .permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
            final boolean writeExternalStoragePermissionGranted = ContextCompat.checkSelfPermission(mContext, Manifest
                    .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            if (audioPermissionGranted && writeExternalStoragePermissionGranted) {//没有权限申请
                requestPermissions(new String[]{Manifest.permission
                        .RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, AUDIO_WRITEEXTERNAL_ASK_PERMISSIONS);
                return 0;//用户权限还未获取 不能进行下面操作
            } else if (audioPermissionGranted) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}
                        , AUDIO_ASK_PERMISSIONS);
                return 0;//用户权限还未获取 不能进行下面操作
            } else if (writeExternalStoragePermissionGranted) {
                requestPermissions(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, WRITEEXTERNAL_ASK_PERMISSIONS);
                return 0;//用户权限还未获取 不能进行下面操作
            }
        }
        return 1;//权限已获取

    }
    /**
     * The parameter is ignored, which lets onRequestPermissionsResult pass a throwaway View. Both
     * the permission check and the camera probe run on a new thread, so opening the camera does
     * not block the UI. When permission is missing, the thread ends after the request and the
     * grant callback calls camera again.
     */
    public void camera (final View v) {
        new Thread(){
            @Override
            public void run () {
                if (isVersion23Camera() > 0) {
                    boolean cameraIsCanUse = isCameraCanUse();
                    // getActivity is null once the fragment is detached; the result is then
                    // dropped instead of being posted to a missing activity.
                    Activity activity = getActivity();
                    if (activity == null) return;
                    if (cameraIsCanUse) {
                        Log.v(LOG_TAG, CAMERA_IS_USABLE);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run () {
                                mTvShowState.setText(CAMERA_IS_USABLE);
                            }
                        });
                    } else {
                        Log.v(LOG_TAG, CAMERA_NOT_USABLE);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run () {
                                mTvShowState.setText(CAMERA_NOT_USABLE);
                            }
                        });

                    }
                }
            }
        }.start();

    }

    /**
     * Same contract as isVersion23AudioRecorder: 1 means go ahead, 0 means a CAMERA request was
     * just issued. hasCameraPermission is true when the permission is not granted.
     */
    private int isVersion23Camera () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//当前系统>=23
            Log.v(LOG_TAG, "isCameraCanUse   Build.VERSION.SDK_INT >= 23");
            final boolean hasCameraPermission = ContextCompat.checkSelfPermission(mContext, Manifest
                    .permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
            if (hasCameraPermission) {//没有访问摄像头权限
                Log.v(LOG_TAG, "isCameraCanUse   hasCameraPermission " +
                        "notGranted");
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        CAMERA_ASK_PERMISSIONS);
                return 0;//用户权限还未获取 不能进行下面操作
            }
        }
        return 1;//权限已获取

    }

    /**
     * Static probe that needs no fragment state. Camera.open opens the first back-facing camera
     * and returns null when there is none. It throws when the camera cannot be connected, for
     * example while another app holds it, and any exception counts as not usable. A successfully
     * opened camera is released immediately so the probe does not keep it from other users.
     */
    public static boolean isCameraCanUse () {
        Log.v(LOG_TAG, "isCameraCanUse");
        boolean canUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            canUse = mCamera != null;
        } catch (Exception e) {
            canUse = false;
        }
        if (canUse) {
            mCamera.release();
        }
        return canUse;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was interrupted without a decision, so nothing
        // is shown.
        if (grantResults.length == 0) return;
        switch (requestCode) {
            case AudioCameraCheckStateFragment.CAMERA_ASK_PERMISSIONS:
                Log.v(LOG_TAG, "onRequestPermissionsResult fragment");
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A new throwaway View is enough because camera and audioRecorder ignore their
                    // argument; both re-check permissions before probing.
                    camera(new View(mContext));
                    Log.v(LOG_TAG, "onRequestPermissionsResult fragment camera");
                } else {
                    toast("camera denied");
                    mTvShowState.setText(CAMERA_NOT_USABLE);
                }
                break;
            case AudioCameraCheckStateFragment.AUDIO_WRITEEXTERNAL_ASK_PERMISSIONS:
                // Indexes follow the order of the request array: 0 is RECORD_AUDIO and 1 is
                // WRITE_EXTERNAL_STORAGE, and both must be granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    audioRecorder(new View(mContext));
                } else {
                    mTvShowState.setText(AUDIO_NOT_USABLE);
                }
                break;
            case AUDIO_ASK_PERMISSIONS:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    audioRecorder(new View(mContext));
                } else {
                    mTvShowState.setText(AUDIO_NOT_USABLE);
                }
                break;
            case WRITEEXTERNAL_ASK_PERMISSIONS:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    audioRecorder(new View(mContext));
                } else {
                    mTvShowState.setText(AUDIO_NOT_USABLE);
                }
                break;
        }
    }
    /**
     * Tries the sample rates in the listed order, and for each one 16-bit before 8-bit and mono
     * before stereo. It stops at the first combination whose AudioRecord reaches
     * STATE_INITIALIZED; for example, if 44100 Hz 16-bit mono initializes, nothing else is tried.
     * Uninitialized instances are released before the next attempt, and any exception from a
     * combination is swallowed so the search continues. The winner is handed to recordInLocal,
     * which takes over ownership of it.
     */
    private void createAudioRecord () {
        for (int mSampleRate : new int[]{44100, 8000, 11025, 16000, 22050, 32000, 47250, 48000}) {
            for (short Format : new short []{AudioFormat.ENCODING_PCM_16BIT, AudioFormat
                    .ENCODING_PCM_8BIT}) {
                for (short ChannelConfig : new short []{AudioFormat.CHANNEL_IN_MONO, AudioFormat
                        .CHANNEL_IN_STEREO}) {
                    try {
                        // Get the minimum buffer size required for the successful creation of
                        // an AudioRecord object.
                        recBufSize = AudioRecord
                                .getMinBufferSize(mSampleRate, ChannelConfig, Format);
                        // Check if we can instantiate and have a success
                        if (recBufSize < 0) {
                            continue;
                        }
                        // The buffer is twice the minimum, giving headroom between reads;
                        // recBufSize still holds the unscaled minimum passed on to recordInLocal.
                        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                                ChannelConfig, Format, recBufSize * 2);
                        if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            recordInLocal(mAudioRecord,recBufSize);
                            return;
                        } else {
                            mAudioRecord.release();
                            mAudioRecord = null;
                        }

                    } catch (Exception e) {
                    } // try
                } // for channelConfig
            } // for Format
        } // for sampleRate
        // Reached only when every combination fails. audioRecorder catches the exception and
        // reports not usable.
        throw new IllegalStateException("getInstance() failed : " + "no suitable audio " +
                "configurations on this device.");
    }
    /**
     * 录音到本地并存储起来
     */
    private void recordInLocal (final AudioRecord recorder,final int recBufSize) {
        // From here on the thread owns the recorder: it stops and releases it on success and
        // releases it on failure. Ten blocking reads of up to recBufSize samples each are written
        // as 16-bit big-endian values by DataOutputStream. If every read fills the buffer, the
        // file holds 10 × recBufSize × 2 bytes, for example 81920 bytes when recBufSize is 4096.
        new Thread(){
            @Override
            public void run () {
                DataOutputStream dos = null;
                try {
                    Log.v(LOG_TAG,"enter Thread recordInLocal");
                    createFileDirTemp();
                    // createFileDirTemp must run first so that mAudioFile points at a newly
                    // created temp file before the stream opens it.
                    dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mAudioFile)));
                    short[] audioBuffer = new short[recBufSize];
                    Log.v(LOG_TAG,"enter Thread recordInLocal ----2");

                    recorder.startRecording(); // Start recording

                    for (int i = 0; i < 10; i++) {
                        // Writes what ever is in the buffer to the stream
                        int bufferReadResult = recorder.read(audioBuffer, 0, audioBuffer.length);
                        // read returns the number of samples actually read, or a negative error
                        // code, in which case this pass writes nothing.
                        for (int count_buf = 0; count_buf < bufferReadResult; count_buf++) {
                            dos.writeShort(audioBuffer[count_buf]);
                        }
                    }
                    recorder.stop();
                    // The stream is closed before the length is read, so buffered bytes are
                    // flushed to the file first.
                    dos.close();
                    recorder.release();
                    Log.v(LOG_TAG,"file's length: " + mAudioFile.length());
                    Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            mTvShowState.setText("file's length: " + mAudioFile.length());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    MoreCloseables.closeQuietly(null, dos);
                    // The recorder is released on the failure path too, so the microphone is not
                    // held after an error.
                    recorder.release();
                    Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            mTvShowState.setText(AUDIO_NOT_USABLE);
                        }
                    });
                }
            }
        }.start();
    }


    /**
     * 创建临时文件
     */
    protected void createFileDirTemp () {
        // Builds the data/files directory under the external storage root; mkdirs returns false
        // when the directory already exists, and that result is ignored. createTempFile adds a
        // unique part between the prefix and .pcm, so each run writes a new file instead of
        // overwriting. On IOException the trace is printed and mAudioFile keeps its previous
        // value.
        File filepath = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/data/files/");
        filepath.mkdirs();
        try {
            mAudioFile = File.createTempFile("recording", ".pcm", filepath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick (View v) {
        // Dispatches by view id; any other id is ignored.
        switch (v.getId()){
            case R.id.camera_check_state:
                camera(v);
                break;
            case R.id.audio_recorder_check_state:
                audioRecorder(v);
                break;

        }
    }
}
