/*
 * Plays a looping ring or call-waiting sound and runs a repeating vibration for calls, driven by
 * string extras on the intents that start this service. Every onStartCommand first re-reads the
 * shake and sound settings, then picks one request: stop, ring, or call waiting. The ring and the
 * waiting tone share the single mMediaPlayer field, so whichever is created first keeps being
 * reused until stopMedia releases it. For example, if a ring player exists, a call-waiting request
 * just starts that same ring player again.
 */
package cn.sytarex.connect;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.sytarex.banhui.R;
import cn.sytarex.service.Service;
import cn.sytarex.support.UniversalSettingUtiles;

import java.io.IOException;

public class ReceiveCallService extends Service {


    /**
     * Null when no sound is prepared; set back to null after release or after a failed setup,
     * which is what lets the init methods build a new player next time.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Fetched lazily in initCall; cleared by stopMedia so the next vibrating call fetches it
     * again.
     */
    private Vibrator mVibrator;
    /**
     * A request is recognised only when an extra's key and its value both equal the same constant,
     * e.g. an extra "stopMedia" with value "stopMedia".
     */
    private static final String START_CALL_WAITING = "start_call_waiting";
    private static final String STARTMEDIAPLAYER = "startMedia";
    private static final String STOPMEDIA = "stopMedia";
    /**
     * Refreshed on each onStartCommand: vibration defaults to off and sound defaults to on when
     * nothing is saved.
     */
    private boolean mShakeStatus;
    private boolean mSoundStatus;

    /**
     * Creates the waiting-tone player only if none exists, on the voice-call stream at half
     * volume; if setup throws IOException the field stays null and nothing plays.
     */
    private void initCallWaiting() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Rewinding and restarting on completion makes the tone loop until stopMedia
                    // stops it.
                    mp.seekTo(0);
                    mp.start();
                }
            });

            AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.calling);
            try {
                mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                        fd.getLength());
                fd.close();
                mMediaPlayer.setVolume(0.5f, 0.5f);
                // prepare() is the synchronous variant, so it blocks the calling thread until the
                // player is ready.
                mMediaPlayer.prepare();

            } catch (IOException ioe) {
                mMediaPlayer = null;
            }
        }

        if (mMediaPlayer != null) mMediaPlayer.start();

    }


    /**
     * Stops and releases the player before dropping it, and cancels the vibration; each part is
     * skipped when it is null, so repeated stop requests do nothing harmful.
     */
    private void stopMedia() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }


    /**
     * Sound and vibration are gated independently, so a call can ring only, vibrate only, both, or
     * neither.
     */
    private void initCall() {
        if (mSoundStatus) {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        mp.start();
                    }
                });

                AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.ring);
                try {
                    mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                    fd.close();
                    mMediaPlayer.setVolume(0.5f, 0.5f);
                    mMediaPlayer.prepare();

                } catch (IOException ioe) {
                    mMediaPlayer = null;
                }
            }

            if (mMediaPlayer != null) mMediaPlayer.start();
        }

        if (mShakeStatus) {
            if (mVibrator == null)
                mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            // The first value is the off delay and the second the on time: wait 1000 ms, vibrate
            // 3000 ms; repeat index 0 loops the whole pattern until cancel().
            final long[] pattern = {1000L, 3000L};
            mVibrator.vibrate(pattern, 0);
        }
    }


    /**
     * Returning null means clients cannot bind; the service is driven only through start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int stratId) {
        mShakeStatus = UniversalSettingUtiles.getShakeStatus(getApplicationContext(), false);
        mSoundStatus = UniversalSettingUtiles.getSoundStatus(getApplicationContext(), true);

        if (intent != null) {
            String stopMedia = intent.getStringExtra(STOPMEDIA);
            String startMedia = intent.getStringExtra(STARTMEDIAPLAYER);
            String startWatting = intent.getStringExtra(START_CALL_WAITING);


            // Checked in this order, so a stop request wins over a ring request, and call waiting
            // runs only when neither is present.
            if (TextUtils.equals(STOPMEDIA, stopMedia)) {
                stopMedia();
            } else if (TextUtils.equals(STARTMEDIAPLAYER, startMedia)) {
                initCall();
            } else if (TextUtils.equals(startWatting, START_CALL_WAITING)) {
                initCallWaiting();
            }
        }
        return super.onStartCommand(intent, flags, stratId);
    }
}
