/*
 * Stores and reads seven on/off settings as booleans in the shared preferences file
 * "UniversalSetting". Each getter and setter first makes sure the static mPreference handle is
 * set, opening the file from the given Context only when no handle exists yet, then reads or
 * writes its own key. Getters fall back to the caller's default until a key has been written.
 */
package cn.sytarex.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *  封装声明设置的保存、查询 
 */
public class UniversalSettingUtiles {
    /**
     * These key strings are what is saved on the device, so renaming one leaves old values unread
     * and getters return their default instead.
     */
    private static final String TRANSMITTER_STATUS = "transmitter_status";
    private static final String VOICE_STATUS = "voice_status";
    private static final String VOLUME_STATUS = "volume_status";
    private static final String CAMERA_STATUS = "camera_status";
    private static final String MESSAGE_STATUS = "message_status";
    private static final String SOUND_STATUS = "sound_status";
    private static final String SHAKE_STATUS = "shake_status";

    /**
     * All fourteen methods share this handle, and it is public, so it can be assigned from
     * outside. Once it is non-null, later calls ignore the Context they are given.
     */
    public static SharedPreferences mPreference;

    public static void setTransmitterStatus(Context context, boolean iS) {
        if (mPreference == null) {
            // Only the first call's Context is used, whether that call is a getter or a setter,
            // and the resulting handle stays held statically.
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        // commit() writes synchronously and returns whether it succeeded, but that boolean is not
        // passed on, so callers cannot tell if the write failed.
        mPreference.edit().putBoolean(TRANSMITTER_STATUS, iS)
                .commit();
    }

    public static boolean getTransmitterStatus(Context context, boolean defualtValue) {
        if (mPreference == null) {
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        // The default is used only while the key is absent. For example, getTransmitterStatus(ctx,
        // true) gives true until setTransmitterStatus(ctx, false) runs, then gives false whatever
        // default is passed.
        return mPreference.getBoolean(TRANSMITTER_STATUS, defualtValue);
    }

    public static void setVoiceStatus(Context context, boolean iS) {
        if (mPreference == null) {
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        mPreference.edit().putBoolean(VOICE_STATUS, iS)
                .commit();
    }

    public static boolean getVoiceStatus(Context context, boolean defualtValue) {
        if (mPreference == null) {
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        return mPreference.getBoolean(VOICE_STATUS, defualtValue);
    }

    public static void setVolumeStatus(Context context, boolean iS) {
        if (mPreference == null) {
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        mPreference.edit().putBoolean(VOLUME_STATUS, iS)
                .commit();
    }

    public static boolean getVolumeStatus(Context context, boolean defualtValue) {
        if (mPreference == null) {
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        return mPreference.getBoolean(VOLUME_STATUS, defualtValue);
    }

    public static void setCameraStatus(Context context, boolean iS) {
        if (mPreference == null) {
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        mPreference.edit().putBoolean(CAMERA_STATUS, iS)
                .commit();
    }

    public static boolean getCameraStatus(Context context, boolean defualtValue) {
        if (mPreference == null) {
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        return mPreference.getBoolean(CAMERA_STATUS, defualtValue);
    }

    public static void setMessageStatus(Context context, boolean iS) {
        if (mPreference == null) {
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        mPreference.edit().putBoolean(MESSAGE_STATUS, iS)
                .commit();
    }

    public static boolean getMessageStatus(Context context, boolean defualtValue) {
        if (mPreference == null) {
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        return mPreference.getBoolean(MESSAGE_STATUS, defualtValue);
    }

    public static void setSoundStatus(Context context, boolean iS) {
        if (mPreference == null) {
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        mPreference.edit().putBoolean(SOUND_STATUS, iS)
                .commit();
    }

    public static boolean getSoundStatus(Context context, boolean defualtValue) {
        if (mPreference == null) {
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        return mPreference.getBoolean(SOUND_STATUS, defualtValue);
    }

    /**
     * This follows the same lazy open and commit pattern as the other setters; getShakeStatus
     * reads the value back.
     */
    public static void setShakeStatus(Context context, boolean iS) {
        if (mPreference == null) {
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        mPreference.edit().putBoolean(SHAKE_STATUS, iS)
                .commit();
    }

    public static boolean getShakeStatus(Context context, boolean defualtValue) {
        if (mPreference == null) {
            mPreference = context.getSharedPreferences("UniversalSetting", Context.MODE_APPEND);
        }
        return mPreference.getBoolean(SHAKE_STATUS, defualtValue);
    }
}
