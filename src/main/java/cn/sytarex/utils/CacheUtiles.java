/*
 * Stores a few values in the private SharedPreferences file "cache": a code string, a nick name, a
 * host flag, and a recent-room list serialized to JSON with the shared Gson. Every save uses
 * commit, so the write is done before the method returns, and each accessor looks the preferences
 * up again from the given context. The string and list readers return null when their key was
 * never saved.
 */
package cn.sytarex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.sytarex.conference.RecentConferenceItem;
import cn.sytarex.support.GsonHelper;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 本地缓存的少量设置：邀请链接、游客昵称、最近进入的房间等
 */
public class CacheUtiles {

    private static final String PREFERENCE_NAME = "cache";
    private static final String KEY_CODE = "code";
    private static final String KEY_NICK_NAME = "nick_name";
    private static final String KEY_HOST = "host";
    private static final String KEY_RECENT_ROOMS = "recent_rooms";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads any boolean key from the same file; the flag written by saveHost is read back by
     * passing its key "host".
     */
    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    /** 保存外部打开的会议链接，null 清除 */
    public static void saveCode(String code, Context context) {
        // putString with a null value removes the key, so getCode returns null again afterwards.
        getPreferences(context).edit().putString(KEY_CODE, code).commit();
    }

    public static String getCode(Context context) {
        return getPreferences(context).getString(KEY_CODE, null);
    }

    public static void saveNickName(String nickName, Context context) {
        getPreferences(context).edit().putString(KEY_NICK_NAME, nickName).commit();
    }

    public static String getNickName(Context context) {
        return getPreferences(context).getString(KEY_NICK_NAME, null);
    }

    /** 是否是本人发送了链接 */
    public static void saveHost(boolean host, Context context) {
        getPreferences(context).edit().putBoolean(KEY_HOST, host).commit();
    }

    public static void saveRecentRooms(Context context, ArrayList<RecentConferenceItem> rooms) {
        // The whole list is rewritten on each save, never merged with what was stored.
        getPreferences(context).edit()
                .putString(KEY_RECENT_ROOMS, GsonHelper.getGson().toJson(rooms)).commit();
    }

    /** 最近进入的房间，没有保存过时返回 null */
    public static ArrayList<RecentConferenceItem> getRecentRooms(Context context) {
        String json = getPreferences(context).getString(KEY_RECENT_ROOMS, null);
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // RecentConferenceItem objects and not maps.
        return json == null ? null : GsonHelper.getGson().<ArrayList<RecentConferenceItem>>fromJson(json,
                new TypeToken<ArrayList<RecentConferenceItem>>() {
                }.getType());
    }
}
