/*
 * Names for analytics events. EVENT_TYPE is a key whose values are the EVENT_TYPE_* strings, and
 * the EVENT_* strings name events. Several constants share one string, so anything keyed by the
 * value cannot tell them apart, and editing one leaves its twin unchanged.
 */
package cn.sytarex.constant;

public interface IUmengEventDefines {

    /* 事件 */
    String EVENT_TYPE = "TYPE";
    /**
     * Values to pair with the EVENT_TYPE key, not standalone event names.
     */
    String EVENT_TYPE_PASSWORD = "password";
    String EVENT_TYPE_RECOMMEND = "recommend";
    String EVENT_TYPE_EXECUTOR = "executor";
    String EVENT_TYPE_DIALOG = "dialog";
    String EVENT_TYPE_CONFIRM = "confirm";
    String EVENT_TYPE_CANCEL = "cancel";
    String EVENT_TYPE_DURATION = "duration";
    /**
     * Screen-level values such as home page, guide and settings, used to say where an event came
     * from.
     */
    String EVENT_TYPE_HOME = "homepage";
    String EVENT_TYPE_ROOM_TYPE = "room_type";
    String EVENT_TYPE_CONTACTS = "app_contact";
    String EVENT_TYPE_PHONE_CONTACTS = "phone_contact";
    String EVENT_TYPE_MEETING_PARTICIPAN = "meeting_participan";
    String EVENT_TYPE_PERSONAL_DETAIL = "personal_detail";
    String EVENT_TYPE_APP_CONTACT_DETAIL = "app_contact_detail";
    String EVENT_TYPE_VIDEO = "video_meeting";
    String EVENT_TYPE_AUDIO = "audio_meeting";
    String EVENT_TYPE_GUIDE = "guide";
    String EVENT_TYPE_MANAGE_ACCOUNT = "manage_account";
    String EVENT_TYPE_SEETINGS = "settings";
    /**
     * Same strings as EVENT_LOGIN and EVENT_REGISTER below.
     */
    String EVENT_TYPE_LOGIN = "login";
    String EVENT_TYPE_REGISTER = "register";
    String EVENT_TYPE_SEARCH_APP_CONTACT = "search_app_contact";
    /**
     * The EXECUTOR_ values sit beside EVENT_TYPE_EXECUTOR and name what an action acted on, such
     * as a room ID or a call.
     */
    String EVENT_TYPE_EXECUTOR_ROOM_ID = "room_id";
    String EVENT_TYPE_EXECUTOR_MEETING_RECORD = "meeting_record";
    String EVENT_TYPE_EXECUTOR_CREATE_MEETING = "create_meeting";
    String EVENT_TYPE_EXECUTOR_MEETING_NOTIFICATION = "meeting_notification";
    String EVENT_TYPE_EXECUTOR_CALL = "call";
    /**
     * Same string as EVENT_CALL_ANSWER.
     */
    String EVENT_TYPE_EXECUTOR_ANSWER_CALL = "answer_call";
    String EVENT_TYPE_MEETING_DETIAL = "meeting_detail";

    /**
     * Event names from here down; the short notes on some lines describe the screen or button each
     * one records.
     */
    String EVENT_REGISTRY_ENTRY = "registry_entry";//注册界面
    /**
     * Shares "register" with EVENT_TYPE_REGISTER.
     */
    String EVENT_REGISTER = "register";//注册按钮
    String EVENT_UNIVERSAL = "universal";
    String EVENT_REGISTER_NEXT = "register_next";
    /**
     * Shares "manage_account" with EVENT_TYPE_MANAGE_ACCOUNT.
     */
    String EVENT_MANAGE_ACCOUNT = "manage_account";//管理账户
    String EVENT_DISPLAY_PASSWORD = "display_password";//管理密码
    String EVENT_EDIT_PASSWORD = "edit_password";//管理编辑密码
    String EVENT_FORGET_PASSWORD = "forget_password";//管理忘记密码
    String EVENT_SAVE_PASSWORD = "save_password";//管理保存密码
    String EVENT_SET_ROOM_PASSWORD = "meeting_password";
    String EVENT_SEARCH_CONTACT = "search_contact";//搜索联系人
    String EVENT_VIEW_APP_CONTACT = "view_app_contact";//查看联系人
    /**
     * The value "reject_call" differs from the constant's name, so searches by the logged string
     * must use the value.
     */
    String EVENT_CALL_REFUSE = "reject_call";//拒绝呼叫
    String EVENT_CALL_ANSWER = "answer_call";//接听
    String EVENT_ARRANGE_CONFERENCE = "arrange_meeting";//安排会议
    String EVENT_LOGIN_ENTRY = "login_entry";
    String EVENT_LOGIN = "login";
    String EVENT_FEEDBACK = "feedback";
    /**
     * Again the value differs from the name: the mute-all event is logged as "all_mute".
     */
    String EVENT_MUTE_ALL = "all_mute";
    String EVENT_ADD_CONTACT = "add_contact";
    String EVENT_VIEW_MEETING = "view_meeting";
    String EVENT_CHAT_PICTURE_SHARING = "chat_picture_sharing";
    String EVENT_CHAT_FILE_SHARING = "chat_file_sharing";
    String EVENT_ADD_TO_CALENDAR = "add_to_calendar";
    /**
     * Logged as "share_file_entry", not as a name built from the constant.
     */
    String EVENT_SHARE_DOCUMENT = "share_file_entry";
    String EVENT_EXIT_LOGIN = "sign_out";
    String EVENT_GROUP_VIDEO_CALL = "group_video_call";
    String EVENT_MUTE = "mute";
    String EVENT_CAMERA_TOGGLE = "camera_toggle";
    String EVENT_SWITCH_FRONT_BACK_CAMERA = "switch_front_back_camera";
    String EVENT_CHECK_UPDATE = "check_update";
    String EVENT_AUDIO_CALL = "audio_call";
    String EVENT_USER_AGREEMENT = "user_agreement";
    String EVENT_GROUP_AUDIO_CALL = "group_audio_call";
    String EVENT_RECOMMEND = "recommend_friend_entry";
    String EVENT_CLOUD_STORAGE = "cloud_storage";

    /**
     * Meeting creation is split by media type into separate audio and video events.
     */
    String EVENT_CREATE_AUDIO_CONFERENCE = "create_audio_meeting";
    String EVENT_CREATE_VIDEO_CONFERENCE = "create_video_meeting";
    String EVENT_VIDEO_CALL = "video_call";
    String EVENT_CANCEL_CALL = "cancel_call";
    String EVENT_DELETE_CONFERENCE = "delete_meeting";
    String EVENT_SAVE_CONFERENCE = "create_scheduled_meeting";
    String EVENT_MEETING_HISTORY = "meeting_history";
    String EVENT_INTO_CONFERENCE = "into_conference";
    String EVENT_INVITE_CONTACT = "invite_contact";
    /**
     * Same strings as EVENT_TYPE_PHONE_CONTACTS and EVENT_TYPE_SEARCH_APP_CONTACT.
     */
    String EVENT_PHONE_CONTACT = "phone_contact";
    String EVENT_SEARCH_APP_CONTACT = "search_app_contact";
    /**
     * Ignoring all contacts and ignoring one are separate events, so counts for each stay apart.
     */
    String EVENT_IGNORE_ALL_APP_CONTACT = "ignore_all_app_contact";
    String EVENT_IGNORE_SINGLE_APP_CONTACT = "ignore_single_app_contact";
    String EVENT_DELETE_APP_CONTACT = "delete_app_contact";
    String EVENT_SET_HEAD_IMAGE = "set_head_image";
    String EVENT_CHAT_WHITEBOARD_SHARING = "chat_whiteboard_sharing";
    /**
     * Whiteboard and website each have a chat-sharing event and a separate share event.
     */
    String EVENT_SHARE_BOARD = "share_whiteboard";
    String EVENT_CHAT_WEBSITE_SHARING = "chat_website_sharing";
    String EVENT_SHARE_WEB_PAGE = "share_website";
    String EVENT_UPLOAD_PICTURE = "upload_picture";
    String EVENT_SHARE_PICTURE = "share_picture";
    /**
     * Browser navigation events: back, forward and refresh in the website view.
     */
    String EVENT_WEBSITE_PREVIOUS = "website_previous";
    String EVENT_WEBSITE_NEXT = "website_next";
    String EVENT_WEBSITE_REFRESH = "website_refresh";
    String EVENT_QR_CODE = "qr_code";
    String EVENT_ABOUT_APPLICATION = "about";
    String EVENT_ENTER_CHAT = "chat";
    String EVENT_ENTER_MEETING = "enter_meeting";
    String EVENT_SAVE_PHONE_PARTICIPANTS = "save_phone_participants";
    String EVENT_SAVE_PARTICIPANTS = "save_participants";
    String EVENT_SEND_VERIFICATION_CODE = "send_verification_code";
    String EVENT_INVITE_FRIEND_APP = "invite_friend_app";
    /**
     * Each invite channel has its own event, so invitations can be counted per channel.
     */
    String EVENT_INVITE_FRIEND_WECHAT = "invite_friend_wechat";
    String EVENT_INVITE_FRIEND_QQ = "invite_friend_qq";
    String EVENT_INVITE_FRIENDS_IN_ROOM = "invite_friend";
    String EVENT_INVITE_FRIEND_PHONE_CONTACT = "invite_friend_phone_contact";
    String EVENT_ROOM_DETAIL = "room_detail";
    String EVENT_HELP_CENTER = "help";
    String EVENT_SAVE_PERSONAL_INFORMATION = "save_personal_information";
    String EVENT_GROUP_MEETING = "group_meeting";
    /**
     * Same string as EVENT_TYPE_SEETINGS.
     */
    String EVENT_SETTING = "settings";
    String EVENT_SHARE_CONFERENCE = "share_conference";


}
