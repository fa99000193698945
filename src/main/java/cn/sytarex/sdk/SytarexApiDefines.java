/*
 * Holds the constants for talking to the server: debug and internal-mode switches, the host chosen
 * from them, path pieces, request parameter names with their enumerated values, and full endpoint
 * URIs. All are static finals computed when the class first loads, so each URI is fixed by the
 * host chosen at that moment. The protected members are visible only to subclasses and
 * same-package code.
 */
package cn.sytarex.sdk;

import cn.sytarex.support.SystemProperties;

import java.io.File;

/**
 * Api标示定义
 * 
 */
public class SytarexApiDefines {
	/**
	 * Read once at class load from the system property, false when unset; changing the property
	 * later does not change this value.
	 */
	public static final boolean DEBUG = SystemProperties.getBoolean("sytarex.debug", false);
	/**
	 * Internal mode is on when the marker file exists on external storage or the property is true;
	 * because the OR short-circuits, the property is only read when the file is absent.
	 */
	public static final boolean REQUEST_INTERNAL = new File("/sdcard/sytarex/request_internal").exists()
			|| SystemProperties.getBoolean("sytarex.internal", false);
	public static final String API_HOST = REQUEST_INTERNAL ? "internal-api.example" : "public-api.example:8053";

	/**
	 * 设备类型
	 */
	public static final String SYSTEM_ANDROID = "android";

	/**
	 * Each path piece starts with a slash and has none at its end, so host + piece + suffix such
	 * as "/detail" joins without doubled or missing slashes.
	 */
	protected static final String PATH_API_V1 = "/api/v1";
	protected static final String PATH_INTERVIEW = "/interview";
	protected static final String PATH_AUTH = "/auth";
	protected static final String PATH_ROOM = "/room";
	protected static final String PATH_USER = "/user";
	protected static final String PATH_USERS = "/users";
	protected static final String PATH_CONTACTS = "/contacts";
	protected static final String PATH_MEETING = "/meeting";
	protected static final String PATH_DOCUMENT = "/document";
	protected static final String PATH_MOBILE = "/mobile";
	/**
	 * Unlike PATH_API_V1 ("/api/v1"), this has no /api segment, so URI_UPDATE_PROFILE resolves to
	 * host + "/v1/user/field/update".
	 */
	protected static final String PATH_V1_USER = "/v1/user";
	/**
	 * Equals PATH_MOBILE + "/contact", so URIs under /mobile/contact are built both from this
	 * constant and from PATH_MOBILE with a literal suffix.
	 */
	protected static final String PATH_PHONE_CONTACTS = "/mobile/contact";
	protected static final String PATH_STATUS = "/status";

	public static final String HTTPS = "https://";
	public static final String HTTP = "http://";

	protected static final String STATUS_SUCCESS = "success";
	
	/* keys for request  */
	public static final String PARAM_OPERATION = "opt";
	/**
	 * Parameter names are the literal keys sent to the server; several constants share one key
	 * ("uid", "cid", "status", "type", "room_name"), and changing one constant affects only its
	 * own callers, not the others that send the same key.
	 */
	protected static final String PARAM_SYSTEM = "system";
	public static final String PARAM_UPLOAD_FILE = "myuploadfile";
	public static final String PARAM_UPLOAD_PHOTO = "upload_file";
	public static final String PARAM_UPDATE_TIME = "update_time";
	protected static final String PARAM_TYPE = "type";
	protected static final String PARAM_STATUS = "status";
	protected static final String PARAM_VERIFY_CODE = "verify_code";
	protected static final String PARAM_ACCESS_TOKEN = "access_token";
	public static final String PARAM_USER_ID = "user_id";
	protected static final String PARAM_INVITE_CODE = "invite_code";
	protected static final String PARAM_CANDIDATE_INTERVIEW_ID = "candidate_interview_id";
	public static final String PARAM_DOCUMENT_ID = "document_id";
	protected static final String PARAM_FILE_ID = "fid";
	protected static final String PARAM_SEARCH = "search";
	public static final String PARAM_DEVICE_PROFILE = "cname";
	public static final String PARAM_PARTICIPANT_IDS = "participant_ids";
	protected static final String PARAM_LENGTH = "length";
	public static final String PARAM_START_TIME = "start_time";
	public static final String PARAM_UNREGISTERED_USERS = "unregistered_users";
	public static final String PARAM_SPEAKER = "speaker";
	public static final String PARAM_INTERVIEW_IDS = "interview_ids";
	/**
	 * Sends the same "uid" key as PARAM_UID further down.
	 */
	public static final String PARAM_USERS_ID = "uid";
	public static final String PARAM_INTERVIEW_ID = "interview_id";
	/**
	 * Same key as PARAM_STATUS; the three CONTACT_STATUS_* constants that follow are values sent
	 * under it.
	 */
	public static final String PARAM_CONTACT_STATUS = "status";
	public static final String CONTACT_STATUS_ADDED = "added";
	public static final String CONTACT_STATUS_IGNORED = "ignored";
	public static final String CONTACT_STATUS_RECOMMENDED = "recommended";
	public static final String PARAM_USER_NAME = "user_name";
	protected static final String PARAM_PEER_TAG = "peer_tag";
	public static final String PARAM_DESCRIPTION = "description";
	/**
	 * Camel-case keys, unlike the snake_case "room_password" and "room_name" of the *_NEW
	 * constants further down; the two spellings are different keys.
	 */
	public static final String PARAM_ROOM_PASSWORD = "roomPass";
	public static final String PARAM_PREFIX = "prefix";
	public static final String PARAM_ROOM_NAME = "roomName";
	public static final String PARAM_UID = "uid";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_SEX = "sex";
	public static final String PARAM_EMAIL = "email";
	public static final String PARAM_PHONE = "phone";
	/**
	 * Same "cid" key as PARAM_DEVICE_ID and as RequestConfig.KEY_CID.
	 */
	public static final String PARAM_CID = "cid";
	public static final String PARAM_TITLE = "title";
	public static final String PARAM_ROOM_TYPE = "room_type";
	public static final String PARAM_IMAGE_NAME = "image_name";
	public static final String PARAM_SOUND = "sound";
	public static final String PARAM_LAST_TIME = "last_time";
	public static final String PARAM_CURRENT_NUM = "current_num";
	public static final String PARAM_FILE_NAME = "file_name";
	public static final String PARAM_CONTACT_IDS = "contact_ids";
	public static final String PARAM_ROOM_CATEGORY = "room_category";
	public static final String PARAM_PNG_COUNT = "png_count";
	public static final String PARAM_OLD_PASSWORD = "old_password";
	public static final String PARAM_NEW_PASSWORD = "new_password";
	
	public static final String PARAM_PREFIX_COMPANY_LOGO = "company_logo";
	public static final String PARAM_PREFIX_USER_HEADER = "user_head";
	/**
	 * ROOM_NAME, PARAM_ROOM_NAME_NEW and PARAM_UPLOAD_ROOM_NAME all hold "room_name", which
	 * differs from PARAM_ROOM_NAME ("roomName").
	 */
	public static final String ROOM_NAME = "room_name";

	/** 电话本类型 */
	public static final String PARAM_PHONE_CONTACTS_TYPE = "type";

	/** 头像key */
	public static final String PARAM_PHOTO_KEY = "key";

	/**
	 * Holds the same "cid" key as PARAM_CID.
	 */
	public static final String PARAM_DEVICE_ID = "cid";

	public static final String PARAM_PHONE_KEY = "phone_key";

	public static final String PARAM_PHONE_ARRAY = "phone_array";

	/* Login types */
	public static final String REGISTER_TYPE_PERSONAL = "personal"; // 个人用户
	public static final String REGISTER_TYPE_COMPANY = "company"; // 企业用户

	public static final String GENDER_MALE = "male";
	public static final String GENDER_FEMALE = "female";

	public static final String UPDATE_TYPE_CONTACT = "contact";
	public static final String UPDATE_TYPE_MEETING = "meeting";
	public static final String UPDATE_TYPE_DOCUMENT = "document";
	public static final String UPDATE_TYPE_MOBILE_CONTACT = "mobile_contact";
	public static final String UPDATE_TYPE_UPLOAD_MOBILE_CONTACT = "upload_mobile_contact";

	public static final String TYPE_CALL = "call";

	/* 房间类型 */
	public static final String TYPE_PRIVATE = "private";
	public static final String TYPE_PUBLIC = "public";
	public static final String TYPE_TEMPORARY = "temporary";
	public static final String TYPE_PERMANENT = "permanent";

	/* headers */
	public static final String PARRAM_SET_COOKIE = "Set-Cookie";

	/* push type */
	public static final String PUSH_TYPE_CALL_GROUP = "call_group";
	public static final String PUSH_TYPE_CALL_ONES = "call_ones";
	public static final String PUSH_TYPE_NOTICE_GROUP = "notice_group";
	public static final String PUSH_TYPE_NOTICE_ONES = "notice_ones";

	protected static final String PARAM_VIDEO = "video";
	protected static final String PARAM_PEERS = "peers";
	protected static final String PARAM_PEER_ID = "peer_id";
	protected static final String PARAM_PAYLOAD = "payload";
	protected static final String PARAM_QUESTION_ID = "question_id";
	protected static final String PARAM_PAGE = "page";
	/**
	 * Snake_case counterparts of PARAM_ROOM_PASSWORD and PARAM_ROOM_NAME.
	 */
	public static final String PARAM_ROOM_PASSWORD_NEW = "room_password";
	public static final String PARAM_ROOM_NAME_NEW = "room_name";
	public static final String PARAM_EXPIRE_TIME = "expire_time";
	public static final String PARAM_UPLOAD_ROOM_NAME = "room_name";

	public static final String CATEGORY_MULTI_VIDEO = "multi_video";
	public static final String CATEGORY_VIDEO = "simple_video";
	public static final String CATEGORY_AUDIO = "multi_audio";
	public static final String CATEGORY_SIMPLE_AUDIO = "simple_audio";
	public static final String CATEGORY_LIVE = "wx_live";


	protected static final String PARAM_INTERVIEW_STATUS = "interview_status";

	protected static final String URI_GET_DETAIL =
            HTTPS + API_HOST + PATH_INTERVIEW + "/detail";
	protected static final String URI_UPLOAD_VIDEO =
            HTTPS + API_HOST + PATH_INTERVIEW + "/upload";
	protected static final String URI_DISABLE_INVIDE_CODE =
            HTTPS + API_HOST + PATH_INTERVIEW + "/disable_invite_code";
	protected static final String URI_UPDATE_STATUS =
            HTTPS + API_HOST + PATH_INTERVIEW + "/status/update";
	protected static final String URI_ROOM_INFO =
            HTTPS + API_HOST + PATH_MOBILE + "/room_info";
	protected static final String URI_FILE_LIST =
            HTTPS + API_HOST + PATH_DOCUMENT +"/paging";
	protected static final String URI_FILE_INFO =
            HTTPS + API_HOST + PATH_DOCUMENT + "/info";
	/**
	 * Deletion goes to /mobile/delete, not under PATH_DOCUMENT like the list and info URIs above,
	 * so moving document paths does not move it.
	 */
	protected static final String URI_FILE_DELETE =
            HTTPS + API_HOST + PATH_MOBILE + "/delete";
	protected static final String URI_LOGIN =
            HTTPS + API_HOST + PATH_AUTH + "/login_mobile";
	/**
	 * Resolves to host + "/api/v1/login", while URI_LOGIN above uses /auth/login_mobile; the two
	 * are separate endpoints.
	 */
	protected static final String URI_V1_LOGIN =
            HTTPS + API_HOST + PATH_API_V1 + "/login";
	protected static final String URI_REGISTE =
            HTTPS + API_HOST + PATH_API_V1 + "/signup";
	/**
	 * The SMS and password-reset URIs use literal /v1/... paths and no path constant, so editing
	 * PATH_API_V1 or PATH_V1_USER leaves them unchanged.
	 */
	protected static final String URI_GET_VERIFY_CODE =
	        HTTPS + API_HOST + "/v1/sms/register/verifycode";
	protected static final String URI_RESET_PASSWORD =
            HTTPS + API_HOST + "/v1/password/mobile/forget";
	protected static final String URI_GET_FORGET_PASSWORD_VERIFY_CODE =
	        HTTPS + API_HOST + "/v1/sms/password/forget";
	protected static final String URI_V1_TOURIST_LOGIN =
            HTTPS + API_HOST + PATH_API_V1 + "/tourist/login";
	protected static final String URI_V1_REFRESH_TOKEN =
            HTTPS + API_HOST + PATH_API_V1 + "/refresh_api_token";
	protected static final String URI_V1_CHANGE_PASSWORD =
            HTTPS + API_HOST + PATH_API_V1 + "/password/update";
	protected static final String URI_ROOM_TYPE =
            HTTPS + API_HOST + PATH_ROOM +"/type";
	protected static final String URI_CHECK_AUTH =
            HTTPS + API_HOST + PATH_ROOM + "/auth";
	protected static final String URI_USER_DETAIL =
            HTTPS + API_HOST + PATH_USER + "/detail";
	protected static final String URI_GET_UPDATE_TIME =
            HTTPS + API_HOST + PATH_USER + "/updatetime/get";
	protected static final String URI_USER_UPDATE_AVATAR =
            HTTPS + API_HOST + PATH_USER + "/uploadHead";
	protected static final String URI_UPDATE_PROFILE =
            HTTPS + API_HOST + PATH_V1_USER + "/field/update";
	protected static final String URI_SEARCH_USER =
            HTTPS + API_HOST + PATH_USERS + "/query";
	protected static final String URI_CREATE_TEMP_ROOM =
            HTTPS + API_HOST + PATH_INTERVIEW + "/multi_create";
	/**
	 * Host plus "/push" only, with no path constant in between.
	 */
	protected static final String URI_PUSH = HTTPS + API_HOST + "/push";
	protected static final String URI_GET_CONTACTS =
            HTTPS + API_HOST + PATH_CONTACTS + "/paging";
	protected static final String URI_ADD_CONTACT =
            HTTPS + API_HOST + PATH_CONTACTS + "/add";
	protected static final String URI_DELETE_CONTACT =
            HTTPS + API_HOST + PATH_CONTACTS + "/delete";
	protected static final String URI_CREATE_CONFERENCE =
            HTTPS + API_HOST + PATH_MEETING + "/create";
	protected static final String URI_DELETE_CONFERENCE =
            HTTPS + API_HOST + PATH_MEETING + "/delete";
	protected static final String URI_GET_CONFERENCE_LIST =
            HTTPS + API_HOST + PATH_MEETING + "/list/page";
	protected static final String URI_CONFERENCE_DETAIL =
            HTTPS + API_HOST + PATH_MEETING + "/get";
	/**
	 * Resolves to host + "/meeting/statistic/cache".
	 */
	protected static final String URI_REPORT_ENTER =
            HTTPS + API_HOST + PATH_MEETING + "/statistic/cache";

	// 手机通讯录 ----------------------

	/** 查询手机通讯录状态 */
	protected static final String URI_PHONE_CONTACTS_STATUS = HTTPS + API_HOST + PATH_PHONE_CONTACTS + "/check/exist";
	/** Server返回手机通讯录结果 */
	protected static final String URI_DOWNLOAD_PHONE_CONTACTS = HTTPS + API_HOST + PATH_PHONE_CONTACTS + "/download";
	/** 查询上传头像的状态 */
	protected static final String URI_UPLOAD_PHOTO_STATUS = HTTPS + API_HOST + PATH_ROOM + "/photo/detail";
	/**
	 * Sits under /room beside URI_UPLOAD_PHOTO_STATUS, which queries the upload state at
	 * /room/photo/detail.
	 */
	protected static final String URI_DO_UPLOAD_PHOTO = HTTPS + API_HOST + PATH_ROOM + "/upload/photo";
	/** 查询手机通讯录变化 */
	protected static final String URI_PHONE_CONTACTS_CHANGE = HTTPS + API_HOST + PATH_PHONE_CONTACTS + "/check/update";

	/**
	 * Resolves to /contacts/sync, while URI_SYNC_PHONE_CONTACTS below resolves to
	 * /mobile/contact/sync; the two differ only in prefix.
	 */
	protected static final String URI_SYNCHRONIZE_CONTACTS = HTTPS + API_HOST + PATH_CONTACTS + "/sync";

	/**
	 * Built from a literal path, so no path constant affects it.
	 */
	protected static final String URI_AUDIO_SERVER = HTTPS + API_HOST + "/service/room/get";

	/**
	 * Ends up under the same /mobile/contact prefix as PATH_PHONE_CONTACTS, though it is built
	 * from PATH_MOBILE, so changing either constant alone splits the two.
	 */
	protected static final String URI_INVITE_PHONE_CONTACT = HTTPS + API_HOST + PATH_MOBILE + "/contact/invite";
	protected static final String URI_SYNC_PHONE_CONTACTS = HTTPS + API_HOST + PATH_MOBILE + "/contact/sync";


}
