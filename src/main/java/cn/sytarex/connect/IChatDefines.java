/*
 * Shared constants: base locations for chat and file or web sharing data, plus viewer page
 * prefixes that expect a room id or render value appended.
 */
package cn.sytarex.connect;

import cn.sytarex.sdk.SytarexApiDefines;

public interface IChatDefines {

    String URI_FIRE_BASE_CHAT ="https://chatapp.firebaseio.example/chat/";
    String URI_FIRE_BASE_SHARE = "https://chatapp.firebaseio.example/sharefile_new/";
    String URI_FIRE_BASE_SHARE_WEB = "https://chatapp.firebaseio.example/shareWeb/";

    String URI_VIEW_BOARD = "https://edu.meetings.example/lib/whiteBoard/board.html#control=1&room_id=";
    /**
     * These two follow the API host constant.
     */
    String URI_VIEW_PDF = "https://"+ SytarexApiDefines.API_HOST +"/lib/ppt/ppt.html#control=1&room_id=";
    String URI_VIEW_JUST_PDF = "https://"+SytarexApiDefines.API_HOST+"/lib/ppt/ppt.html#control=1&rander=";

}
