/*
 * Shared constants: intent extra keys, preference keys, broadcast action strings, server
 * endpoints, and durations in milliseconds. Interface fields are implicitly public, static and
 * final, so implementers and importers read them directly.
 */
package cn.sytarex.constant;

import cn.sytarex.sdk.SytarexApiDefines;

public interface IOnlineDefines {

    String USER = "user";//用户信息
    String TURN_SERVERS = "turn_servers";//ice服务器
    String MEDIA_SERVER = "media_server";//媒体转发服务器
    String EXTRA_ROOMID = "EXTRA_ROOMID";//房间号
    String EXTRA_DEST_USER = "EXTRA_DEST_USER";//联系人/发起者
    String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";//设备ID
    String EXTRA_VALUES = "EXTRA_VALUES";
    String EXTRA_CALL_PUSH="EXTRA_CALL_PUSH";
    String ACTION_SEND_MUTE_MESSAGE = "com.xiaobanhui.ACTION_SEND_MUTE_MESSAGE";
    String EXTRA_CALLED_ENTER = "EXTRA_CALLED_ENTER";
    String EXTRA_ENTER_FROM_CALL = "EXTRA_ENTER_FROM_CALL";
    String EXTRA_ROOM_TYPE = "EXTRA_ROOM_TYPE";
    /**
     * 45 * 1000 = 45000 ms, the same span as DURATION_WAIT but typed long.
     */
    long CALL_DIAL_DURATION = 45 * 1000;//主叫的呼叫时长
    String FULL_USER_ID = "0";
    String CALENDER = "calender";

    String TYPE_AUDIO_CONVERSATION = "audio";//音频会话
    String TYPE_VIDEO_CONVERSATION = "video";//视频会话

    String SERVER_TYPE = "server_type";//服务器类型
    String NICKNAME = "nickname";
    String EXTRA_USER = "EXTRA_USER";

    String IS_FIRSTTIME = "is_firsttime";
    String IS_CREATECONFERENCE = "is_createconference";
    String OPEN_GUIDE = "open_guide";

    String WS_JANUS = "wss://testas1.rtc.example:9797";
    String ROOM_URL = "wss://ms1.rtc.example:3700/media";

    int DEFAULT_USER_PHOTO_SIZE = 150;
    int CONTACT_DETIAL_USER_PHOTO_SIZE = 300;

    String KEY_ACTION = "action";
    String ACTION_EXIT_APP = "action:exit_app";
    String ACTION_USER_LOGOUT = "action:user_logout";
    String ACTION_USER_LOGINED = "action:user_logined";
    String EXTRA_MOBILE_ID = "EXTRA_MOBILE_ID";
    long SECOND = 1000;
    long MINUTE = 60 * SECOND;
    /**
     * Built from the lines above: 60 * 60 * 1000 = 3600000 ms.
     */
    long HOUR = 60 * MINUTE;

    /**
     * SECOND is cast to int so the product fits an int field: 45 * 1000 = 45000.
     */
    int DURATION_WAIT = 45 * (int) SECOND;


    long CONNECTION_DURATION = 500;
    int AUDIO_CONNECTIOR = -1;
    String EXTRA_FILE_LIST = "EXTRA_FILE_LIST";

    String ACTION_RESTART_APP = "cn.sytarex.ACTION_RESTART_APP";


    /**
     * Concatenated once from API_HOST when this interface is initialised, so these URLs follow
     * that host value.
     */
    String URI_USER_AGGREMENT = "https://" + SytarexApiDefines.API_HOST + "/page/user_agreement";
    String URI_HELP_CENTER = "https://" + SytarexApiDefines.API_HOST + "/html/appHelp.html";
    //发起会议，声音/视频
    String EXTRA_CONVERSATION_TYPE = "EXTRA_CONVERSATION_TYPE";

    String URI_WX_LIVE = "https://" + SytarexApiDefines.API_HOST + "/wxTech/";

}
