/*
 * Turns server endpoints into blocking calls. Each public method builds a SytarexHttpRequest from
 * form, query or file parameters, passes it to exec, and checks the decoded result with
 * assertResult; getUploadStatus is the one JSON call that skips that check. exec creates a new
 * DefaultHttpClient for each call, adds the instance's current API token as the X-Api-Token
 * header, wraps any request body for progress reporting, sends the request, rejects any status
 * other than 200, and maps the JSON body onto the requested result class with Gson. The token is
 * state shared by the whole instance. It starts as DEFAULT_TOKEN, can be set through setToken, and
 * is replaced after a successful login, registration, tourist login or token refresh, so calls
 * made before any of those carry the default. downloadPDF uses a separate exec overload that
 * streams the body into a file through save instead of parsing JSON.
 */
package cn.sytarex.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.sytarex.http.multipart.FileValuePair;
import cn.sytarex.http.multipart.ITransferListener;
import cn.sytarex.http.multipart.ProcessMonitorEntity;
import cn.sytarex.sdk.SytarexHttpRequest.HttpMethod;
import cn.sytarex.sdk.model.ConferenceInfoResult;
import cn.sytarex.sdk.model.ConferenceResult;
import cn.sytarex.sdk.model.ContactInfo;
import cn.sytarex.sdk.model.ContactResult;
import cn.sytarex.sdk.model.CreateRoomResult;
import cn.sytarex.sdk.model.FileDownloadInfoResult;
import cn.sytarex.sdk.model.FileListResult;
import cn.sytarex.sdk.model.GetAudioServerResult;
import cn.sytarex.sdk.model.LoginResult;
import cn.sytarex.sdk.model.PhoneContactResult;
import cn.sytarex.sdk.model.ResponseResult;
import cn.sytarex.sdk.model.RoomInfoResult;
import cn.sytarex.sdk.model.RoomTypeResult;
import cn.sytarex.sdk.model.SyncPhoneContactInfo;
import cn.sytarex.sdk.model.UpdateTimeResult;
import cn.sytarex.sdk.model.UploadPhotoResult;
import cn.sytarex.sdk.model.UploadStatusResult;
import cn.sytarex.sdk.model.UploadVideoResult;
import cn.sytarex.sdk.model.UserInfoResult;
import cn.sytarex.support.ContextUtils;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SytarexApi extends SytarexApiDefines {

	/**
	 * Sent literally as the X-Api-Token value when no real token is held. setToken falls back to
	 * it for null or empty input, so neither of those reaches the header through that method.
	 */
	private static final String DEFAULT_TOKEN = "null";

	/**
	 * One Gson instance, reused by every JSON call of exec to map response bodies onto result
	 * classes.
	 */
	private Gson mGson = new Gson();

	/**
	 * Static, so the user-agent text is built once per process and shared by every instance of
	 * this class.
	 */
	private static String sShortUserAgent = null;

	/**
	 * Per-instance token that both exec overloads put on every request. It is rewritten by
	 * setToken, and by the login, registration, tourist-login and refresh calls once their results
	 * pass assertResult.
	 */
	private String mApiToken = DEFAULT_TOKEN;

	private Context mContext;

	/**
	 * Built once from the context, then applied to each new client and request inside exec through
	 * setupRequest.
	 */
	private RequestConfig mConfig;

	public SytarexApi(Context context) {
		mContext = context;
		mConfig = new RequestConfig(context);
	}

	/**
	 * Null and empty strings both map back to DEFAULT_TOKEN, so passing null or "" clears the
	 * session token.
	 */
	public void setToken(String token) {
		if (TextUtils.isEmpty(token))
			mApiToken = DEFAULT_TOKEN;
		else
			mApiToken = token;
	}

	/**
	 * 录制完成后更新状态 POST方式
	 */
	public void updateUploadStatus(String interviewID) throws Exception {
		// The status value is fixed to "success", so this call cannot report any other outcome. It
		// returns nothing, and a failure shows up only as an exception from exec or assertResult.
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_UPDATE_STATUS);
		request.appendPostParameters(new BasicNameValuePair(
				"candidate_interview_id", interviewID));
		request.appendPostParameters(new BasicNameValuePair("interview_status",
				"success"));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
	}

	/**
	 * 禁用邀请码 POST方式
	 */
	public void disableInviteCode(String inviteCode) throws Exception {
		// The result is dropped after assertResult, so the only sign of success is that no
		// exception was thrown.
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_DISABLE_INVIDE_CODE);
		request.appendPostParameters(new BasicNameValuePair("invite_code",
				inviteCode));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
	}

	/**
	 * The server signals success with code 0 inside an HTTP 200 body. Any other code becomes an
	 * SytarexException that carries the server's code and message, so callers only get back results
	 * that succeeded.
	 */
	private void assertResult(ResponseResult result) throws SytarexException {
		if (result.getCode() != 0) {
			throw new SytarexException(result.getCode(), result.getMessage());
		}
	}

	/**
	 * 获取指定文件的下载路径以及大小 POST方式
	 */
	public FileDownloadInfoResult getFileDownloadInfo(String fid)
			throws Exception {
		// The file id goes out as the form field fid. The returned result has already passed
		// assertResult, so its code is 0.
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_FILE_INFO);
		request.appendPostParameters(new BasicNameValuePair("fid", fid));
		FileDownloadInfoResult result = exec(request,
				FileDownloadInfoResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 根据房间名获取会议类型 GET方式
	 */
	public RoomTypeResult getRoomType(String id) throws Exception {
		// This is a GET, so the room name travels in the query string as room_name rather than in
		// a form body.
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET,
				URI_ROOM_TYPE);
		request.appendQueryParameter("room_name", id);
		RoomTypeResult result = exec(request, RoomTypeResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 删除指定会议 POST方式
	 */
	public ResponseResult deleteConference(ArrayList<String> ids)
			throws Exception {
		// ids must not be null, because the loop would throw before any request is sent. Each id
		// becomes one element of a JSON array, and the array text is sent as the single form field
		// interview_ids; two ids a and b go out as ["a","b"].
		JSONArray array = new JSONArray();
		for (String id : ids) {
			array.put(id);
		}

		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_DELETE_CONFERENCE);
		request.appendPostParameters(new BasicNameValuePair("interview_ids",
				array.toString()));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 上报进入房间 POST方式
	 */
	public ResponseResult reportEnterRoom(String roomName) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_REPORT_ENTER);
		request.appendPostParameters(new BasicNameValuePair("room_name",
				roomName));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 获取指定会议的详情 GET方式
	 */
	public ConferenceInfoResult getConferenceDetail(String conferenceID)
			throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET,
				URI_CONFERENCE_DETAIL);
		request.appendQueryParameter("interview_id", conferenceID);
		ConferenceInfoResult result = exec(request, ConferenceInfoResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 创建会议 POST方式
	 */
	public CreateRoomResult createConference(String title, String category,
			String type, String startTime, long lastTime, String password,
			String description, String imageName, String fileName,
			ArrayList<String> ids, ArrayList<ContactInfo> unregistered)
			throws Exception {

		// A null or empty id list produces "[]" rather than leaving the field out, so
		// participant_ids is always sent.
		JSONArray array = new JSONArray();
		if (ids != null && ids.size() > 0) {
			for (String id : ids) {
				array.put(id);
			}
		}
		JSONArray unregisteredArray = new JSONArray();
		if (unregistered != null && unregistered.size() > 0) {
			// Each unregistered contact becomes one object with phone and name keys.
			// JSONObject.put drops a key whose value is null, so a contact without a name is sent
			// with phone only.
			for (ContactInfo info : unregistered) {
				JSONObject jObj = new JSONObject();
				jObj.put("phone", info.phone);
				jObj.put("name", info.name);
				unregisteredArray.put(jObj);
			}
		}

		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_CREATE_CONFERENCE);
		request.appendPostParameters(new BasicNameValuePair("title", title));
		request.appendPostParameters(new BasicNameValuePair("room_category",
				category));
		// startTime is already a String, so String.valueOf passes it through unchanged, except
		// that null becomes the text "null". lastTime is a long and is sent as decimal text under
		// expire_time.
		request.appendPostParameters(new BasicNameValuePair("start_time", String
				.valueOf(startTime)));
		request.appendPostParameters(new BasicNameValuePair("expire_time",
				String.valueOf(lastTime)));
		request.appendPostParameters(new BasicNameValuePair("description",
				description));
		request.appendPostParameters(new BasicNameValuePair("image_name",
				imageName));
		request.appendPostParameters(new BasicNameValuePair("file_name",
				fileName));
		request.appendPostParameters(new BasicNameValuePair("room_type", type));
		request.appendPostParameters(new BasicNameValuePair("participant_ids",
				array.toString()));
		request.appendPostParameters(new BasicNameValuePair(
				"unregistered_users", unregisteredArray.toString()));
		// Password protection is opt-in. Only a non-empty password adds both the password field
		// and type=on; otherwise neither field is sent.
		if (!TextUtils.isEmpty(password)) {
			request.appendPostParameters(new BasicNameValuePair("password",
					password));
			request.appendPostParameters(new BasicNameValuePair("type", "on"));
		}

		CreateRoomResult result = exec(request, CreateRoomResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 邀请手机联系人 POST方式
	 */
	public ResponseResult invitePhoneContact(String uid,
			ArrayList<String> phones) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_INVITE_PHONE_CONTACT);
		request.appendPostParameters(new BasicNameValuePair("uid", uid));

		// A null or empty phone list is sent as "[]" under phone, next to the uid field.
		JSONArray array = new JSONArray();
		if (phones != null && phones.size() > 0) {
			for (String phone : phones) {
				array.put(phone);
			}
		}
		request.appendPostParameters(new BasicNameValuePair("phone", array
				.toString()));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/*
	 * 获取注册时的手机验证码 POST方式
	 */
	public ResponseResult getMobileVerifyCode(String phone) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_GET_VERIFY_CODE);
		request.appendPostParameters(new BasicNameValuePair("phone", phone));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 获取忘记用密码时发送的短信验证码 POST方式
	 */
	public ResponseResult getResetPasswordVerifyCode(String phone)
			throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_GET_FORGET_PASSWORD_VERIFY_CODE);
		request.appendPostParameters(new BasicNameValuePair("phone", phone));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 重置密码 POST方式
	 */
	public ResponseResult resetPassword(String phone, String newPassword,
			String code) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_RESET_PASSWORD);
		request.appendPostParameters(new BasicNameValuePair("phone", phone));
		request.appendPostParameters(new BasicNameValuePair("password",
				newPassword));
		request.appendPostParameters(new BasicNameValuePair("verify_code", code));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 批量获取手机通讯录在服务器中是否存在以及是否是联系人 GET方式
	 */
	public ResponseResult checkPhoneContactsStatus(String deviceID,
			String userID) throws Exception {
		// String.valueOf turns a null deviceID or userID into the text "null" instead of leaving
		// the parameter out.
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET,
				URI_PHONE_CONTACTS_STATUS);
		request.appendQueryParameter("cid", String.valueOf(deviceID));
		request.appendQueryParameter("uid", String.valueOf(userID));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/** 获取用户网络访问的UA */
	public static String getShortUserAgent(Context context) {
		// The value is built once and cached for the whole process, so the first Context passed in
		// decides the package name for every later call. Example: "Sytarex pkg.name/2.1".
		if (sShortUserAgent == null) {
			sShortUserAgent = String.format("Sytarex %s/%s", context.getPackageName(), ContextUtils.getAppVersion(context));
		}
		return sShortUserAgent;
	}

	/**
	 * 上传录制的视频 POST方式
	 */
	public UploadVideoResult uploadVideo(String path, String questionID,
			String interviewID, ITransferListener listener) throws Exception {
		// The listener given to the request constructor is what exec later hands to setMonitor,
		// which wraps this multipart body to report upload progress. The video file part is added
		// before the text fields, and the file is not checked for existence here.
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_UPLOAD_VIDEO, listener);
		request.appendPostParameters(new FileValuePair("video", new File(path)));
		request.appendPostParameters(new BasicNameValuePair("system", "android"));
		request.appendPostParameters(new BasicNameValuePair("question_id", questionID));
		request.appendPostParameters(new BasicNameValuePair("candidate_interview_id", interviewID));
		UploadVideoResult rs = exec(request, UploadVideoResult.class);
		assertResult(rs);
		return rs;
	}

	/**
	 * 下载文件
	 */
	public File downloadPDF(String path, String url, ITransferListener listener)
			throws Exception {
		// The url is used as given rather than taken from a URI_ constant. The body is written to
		// path by the file overload of exec instead of being parsed as JSON, so no server-code
		// check applies, and the saved File is returned.
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET, url,
				listener);
		return exec(request, path);
	}

	/**
	 * 房间名称查询会议的基本信息 POST方式
	 */
	public RoomInfoResult getRoomInfo(String roomName, String password)
			throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_ROOM_INFO);
		// The password is sent under the field name roomPass, unlike checkAuth, which uses
		// room_password.
		request.appendPostParameters(new BasicNameValuePair("room_name",
				roomName));
		request.appendPostParameters(new BasicNameValuePair("roomPass", password));

		RoomInfoResult rs = exec(request, RoomInfoResult.class);
		assertResult(rs);
		return rs;
	}

	/**
	 * 登录，获取token POST方式
	 */
	public LoginResult v1Login(String email, String password, String cid)
			throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_V1_LOGIN);
		// The email argument is sent under the field name user_name.
		request.appendPostParameters(new BasicNameValuePair("user_name", email));
		request.appendPostParameters(new BasicNameValuePair("password", password));
		request.appendPostParameters(new BasicNameValuePair("cid", cid));

		LoginResult result = exec(request, LoginResult.class);
		assertResult(result);
		// Reached only after assertResult passes, so a failed login leaves the previous token in
		// place. A successful login makes every later call from this instance carry the new token.
		mApiToken = result.data.getApiToken();
		return result;
	}

	/**
	 * 注册 POST方式
	 */
	public LoginResult registe(String phone, String password,
			String verifyCode, String type, String cid, String sex, String name)
			throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_REGISTE);
		request.appendPostParameters(new BasicNameValuePair("phone", phone));
		request.appendPostParameters(new BasicNameValuePair("password", password));
		request.appendPostParameters(new BasicNameValuePair("verify_code", verifyCode));
		request.appendPostParameters(new BasicNameValuePair("cid", cid));
		request.appendPostParameters(new BasicNameValuePair("sex", sex));
		request.appendPostParameters(new BasicNameValuePair("name", name));

		LoginResult result = exec(request, LoginResult.class);
		assertResult(result);
		// Registration also signs the user in: the token it returns replaces the current one, just
		// as v1Login does.
		mApiToken = result.data.getApiToken();
		return result;
	}

	/**
	 * 获取联系人列表 GET方式
	 */
	public ContactResult getContacts(int page, int pageSize, String search,
			String status) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET,
				URI_GET_CONTACTS);
		request.appendQueryParameter("page", String.valueOf(page));
		request.appendQueryParameter("length", String.valueOf(pageSize));
		// search and status are mutually exclusive. A non-empty search sends only search;
		// otherwise only status is sent, and a null status goes out as the text "null". For
		// example, getContacts(1, 20, "", "1") queries page=1, length=20, status=1.
		if (!TextUtils.isEmpty(search))
			request.appendQueryParameter("search", String.valueOf(search));
		else
			request.appendQueryParameter("status", String.valueOf(status));
		ContactResult result = exec(request, ContactResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 从服务器拉取手机通讯录 GET方式
	 */
	public PhoneContactResult downloadPhoneContacts(String deviceID,
			String userID) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET,
				URI_DOWNLOAD_PHONE_CONTACTS);
		request.appendQueryParameter("cid", String.valueOf(deviceID));
		request.appendQueryParameter("uid", String.valueOf(userID));
		PhoneContactResult result = exec(request, PhoneContactResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 添加或删除通讯录联系人 POST方式
	 */
	public PhoneContactResult syncPhoneContacts(String deviceID, String userID,
			String deviceProfile, String type,
			ArrayList<SyncPhoneContactInfo> phoneContacts) throws Exception {
		// Each contact becomes an object with phone_key and opt keys, and the whole array is sent
		// as phone_array. A null or empty list gives "[]".
		JSONArray array = new JSONArray();
		if (phoneContacts != null && phoneContacts.size() > 0) {
			for (SyncPhoneContactInfo contact : phoneContacts) {
				JSONObject jObj = new JSONObject();
				jObj.put("phone_key", contact.phone_key);
				jObj.put("opt", contact.opt);
				array.put(jObj);
			}
		}

		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_SYNC_PHONE_CONTACTS);
		// Although the method is POST, all five values, including the JSON array, are appended as
		// query parameters rather than form fields, so a long contact list makes the URI longer.
		request.appendQueryParameter("cid", deviceID);
		request.appendQueryParameter("uid", userID);
		request.appendQueryParameter("cname", deviceProfile);
		request.appendQueryParameter("type", type);
		request.appendQueryParameter("phone_array", array.toString());
		PhoneContactResult result = exec(request, PhoneContactResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 通讯录更新后，检测通讯录的变化情况 GET方式
	 */
	public PhoneContactResult checkPhoneContactsChanged(String deviceID,
			String userID, String updateTime) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET,
				URI_PHONE_CONTACTS_CHANGE);
		request.appendQueryParameter("cid", deviceID);
		request.appendQueryParameter("uid", userID);
		request.appendQueryParameter("update_time", updateTime);
		PhoneContactResult result = exec(request, PhoneContactResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 搜索用户 POST方式
	 */
	public ContactResult searchUser(int page, int pageSize, String search)
			throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_SEARCH_USER);
		request.appendPostParameters(new BasicNameValuePair("page", String
				.valueOf(page)));
		request.appendPostParameters(new BasicNameValuePair("length", String
				.valueOf(pageSize)));
		// A null search is sent as the text "null" because of String.valueOf.
		request.appendPostParameters(new BasicNameValuePair("search", String
				.valueOf(search)));
		ContactResult result = exec(request, ContactResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 分页获取会议列表 GET方式
	 */
	public ConferenceResult getConference(int page, int pageSize,
			String content) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET,
				URI_GET_CONFERENCE_LIST);
		request.appendQueryParameter("page", String.valueOf(page));
		request.appendQueryParameter("length", String.valueOf(pageSize));
		// content is passed as given, unlike getContacts, which converts a null status into text.
		request.appendQueryParameter("search", content);
		ConferenceResult result = exec(request, ConferenceResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 获取音频服务器地址 POST方式
	 */
	public GetAudioServerResult getAudioServer(String roomName)
			throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_AUDIO_SERVER);
		// This is a POST, but the room name goes in the query string, not in a form body.
		request.appendQueryParameter("room_name", roomName);
		GetAudioServerResult rs = exec(request, GetAudioServerResult.class);
		assertResult(rs);
		return rs;
	}

	/**
	 * 添加联系人 POST方式
	 */
	public ResponseResult addContact(String user_id) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_ADD_CONTACT);
		request.appendPostParameters(new BasicNameValuePair("user_id", user_id));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 修改密码 POST方式
	 */
	public ResponseResult changePassword(String oldPassword, String newPassword)
			throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_V1_CHANGE_PASSWORD);
		request.appendPostParameters(new BasicNameValuePair("old_password",
				oldPassword));
		request.appendPostParameters(new BasicNameValuePair("new_password",
				newPassword));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 删除联系人 POST方式
	 */
	public ResponseResult deleteContact(ArrayList<String> user_ids)
			throws Exception {
		// user_ids must not be null, because the loop would throw. The ids are sent as a JSON
		// array under contact_ids.
		JSONArray array = new JSONArray();
		for (String userID : user_ids) {
			array.put(userID);
		}
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_DELETE_CONTACT);
		request.appendPostParameters(new BasicNameValuePair("contact_ids", array
				.toString()));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 刷新Token POST方式
	 */
	public LoginResult refreshApi(String cid) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_V1_REFRESH_TOKEN);
		// The request carries only the cid field plus the token header that exec adds from the
		// current value. On success, the returned token replaces it.
		request.appendPostParameters(new BasicNameValuePair("cid", cid));

		LoginResult result = exec(request, LoginResult.class);
		assertResult(result);
		mApiToken = result.data.getApiToken();
		return result;
	}

	/**
	 * 游客登录 POST方式
	 */
	public LoginResult v1TouristLogin(String cid) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_V1_TOURIST_LOGIN);
		request.appendPostParameters(new BasicNameValuePair("cid", cid));

		LoginResult result = exec(request, LoginResult.class);
		assertResult(result);
		// As with v1Login, the token is replaced only after assertResult accepts the result.
		mApiToken = result.data.getApiToken();
		return result;
	}

	/**
	 * 上传用户和企业的头像 POST方式
	 */
	public ResponseResult uploadAvatar(String filePath, boolean isUser)
			throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_USER_UPDATE_AVATAR);
		// One endpoint serves both avatar kinds; isUser picks the prefix user_head or
		// company_logo. The body is decoded as FileListResult but returned as the ResponseResult
		// type.
		request.appendPostParameters(new FileValuePair("myuploadfile", new File(
				filePath)));
		request.appendPostParameters(new BasicNameValuePair("prefix",
				isUser ? "user_head" : "company_logo"));
		FileListResult result = exec(request, FileListResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 修改用户的详细信息 POST方式
	 */
	public ResponseResult updateProfile(String name, String sex, String email,
			String phone) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_UPDATE_PROFILE);
		// Only non-empty arguments are added, so an empty or null value leaves that field out of
		// the request entirely.
		if (!TextUtils.isEmpty(sex))
			request.appendPostParameters(new BasicNameValuePair("sex", sex));
		if (!TextUtils.isEmpty(name))
			request.appendPostParameters(new BasicNameValuePair("name", name));
		if (!TextUtils.isEmpty(phone))
			request.appendPostParameters(new BasicNameValuePair("phone", phone));
		if (!TextUtils.isEmpty(email))
			request.appendPostParameters(new BasicNameValuePair("email", email));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 获取所有文件列表 GET方式
	 */
	public FileListResult getFileList(int page, int length) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET,
				URI_FILE_LIST);
		request.appendQueryParameter("page", String.valueOf(page));
		request.appendQueryParameter("length", String.valueOf(length));
		FileListResult result = exec(request, FileListResult.class);
		assertResult(result);
		return result;
	}

	/** 获取用户详情 GET方式 */
	public UserInfoResult getUserInfo() throws Exception {
		// No parameters are sent; the only per-user data in the request is the token header.
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET,
				URI_USER_DETAIL);
		UserInfoResult result = exec(request, UserInfoResult.class);
		assertResult(result);
		return result;
	}

	public UpdateTimeResult getLastUpdateTime(String type) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET,
				URI_GET_UPDATE_TIME);
		request.appendQueryParameter("type", type);
		UpdateTimeResult result = exec(request, UpdateTimeResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 获取图片上传状态
	 */
	public UploadStatusResult getUploadStatus(String document_id)
			throws Exception {
		// This is the one JSON call in this class that skips assertResult. A non-zero server code
		// comes back inside the result instead of being thrown, so callers have to check getCode
		// themselves.
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET,
				URI_UPLOAD_PHOTO_STATUS);
		request.appendQueryParameter("document_id", document_id);
		UploadStatusResult result = exec(request, UploadStatusResult.class);
		return result;
	}

	/**
	 * 上传文件 POST方式
	 */
	public UploadPhotoResult uploadPhoto(String room_name, String filekey,
			String path, int pngCount, int currentNum, ITransferListener listener)
			throws Exception {
		// The text fields come first and the file part last. pngCount and currentNum are sent as
		// decimal text; for example, 3 and 1 become "3" and "1".
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_DO_UPLOAD_PHOTO, listener);
		request.appendPostParameters(new BasicNameValuePair("room_name", room_name));
		request.appendPostParameters(new BasicNameValuePair("key", filekey));
		request.appendPostParameters(new BasicNameValuePair("png_count", String.valueOf(pngCount)));
		request.appendPostParameters(new BasicNameValuePair("current_num", String.valueOf(currentNum)));
		request.appendPostParameters(new FileValuePair("upload_file",
				new File(path)));
		UploadPhotoResult result = exec(request, UploadPhotoResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 给指定用户推送消息 POST方式
	 */
	public ResponseResult pushMsg(String payload, String type,
			String description, String sound, ArrayList<String> users)
			throws Exception {
		// users must not be null, because the loop would throw. The array text is sent as peers.
		JSONArray array = new JSONArray();
		for (String user : users) {
			array.put(user);
		}
		String peers = array.toString();
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_PUSH);
		request.appendPostParameters(new BasicNameValuePair("type", type));
		request.appendPostParameters(new BasicNameValuePair("peers", peers));
		request.appendPostParameters(new BasicNameValuePair("payload", payload));
		request.appendPostParameters(new BasicNameValuePair("description",
				description));
		request.appendPostParameters(new BasicNameValuePair("sound", sound));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * 检查密码 POST方式
	 */
	public ResponseResult checkAuth(String roomName, String roomType,
			String password) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST,
				URI_CHECK_AUTH);
		request.appendPostParameters(new BasicNameValuePair("room_name",
				roomName));
		request.appendPostParameters(new BasicNameValuePair("room_type",
				roomType));
		request.appendPostParameters(new BasicNameValuePair("room_password",
				password));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * Runs one JSON request from start to finish: it prepares the client and headers, sends the
	 * request, checks the HTTP status, and decodes the body. Every public JSON call goes through
	 * here, so changes apply to all of them.
	 */
	private <T> T exec(SytarexHttpRequest requets, Class<T> resultClass)
			throws Exception {
		// A new client is created on every call, so this class never reuses a client object
		// between requests.
		DefaultHttpClient client = SytarexHttpClient.newInstance(getShortUserAgent(mContext));
		requets.addHeader(new BasicHeader("X-Api-Token", mApiToken));
		// The body is wrapped before setupRequest runs and before the params are set, so the
		// client sends the monitoring wrapper rather than the original entity.
		setMonitor(requets.getRequest(), requets.getTransListener());
		mConfig.setupRequest(client, requets.getRequest());
		requets.getRequest().setParams(
				SytarexHttpClient.getHttpParams(getShortUserAgent(mContext)));
		// Blocks the calling thread until a response arrives or the client throws.
		HttpResponse response = client.execute(requets.getRequest());
		SytarexHttpResponse sytarexHttpResponse = new SytarexHttpResponse(response);
		requets.setResponse(sytarexHttpResponse);
		// Logs the request URI at error level for every request that got a response, before the
		// status is checked.
		Log.e("RequestContent", requets.getUri().toString());

		final int responseCode = sytarexHttpResponse.getStatusCode();
		// Only exactly 200 counts as success. Any other status, including other 2xx codes, throws
		// HttpConnectionResultException carrying that code, and the body is not parsed.
		if (responseCode != 200) {
			throw new HttpConnectionResultException(responseCode);
		}

		// Gson maps the whole body onto resultClass. For an empty body, fromJson returns null, and
		// malformed JSON makes it throw.
		return mGson.fromJson(sytarexHttpResponse.getContentAsString(),
				resultClass);
	}

	/**
	 * Same setup as the JSON overload, but it streams the body into a file at path and returns
	 * that file instead of decoding anything.
	 */
	private File exec(SytarexHttpRequest requets, String path) throws Exception {
		DefaultHttpClient client = SytarexHttpClient.newInstance(getShortUserAgent(mContext));
		requets.addHeader(new BasicHeader("X-Api-Token", mApiToken));
		// Here setupRequest runs before setMonitor, the reverse of the order in the JSON overload.
		mConfig.setupRequest(client, requets.getRequest());
		setMonitor(requets.getRequest(), requets.getTransListener());
		requets.getRequest().setParams(
				SytarexHttpClient.getHttpParams(getShortUserAgent(mContext)));
		HttpResponse response = client.execute(requets.getRequest());
		SytarexHttpResponse sytarexHttpResponse = new SytarexHttpResponse(response);
		requets.setResponse(sytarexHttpResponse);

		final int responseCode = sytarexHttpResponse.getStatusCode();
		if (responseCode != 200) {
			// On a non-200 status, the body is read as text and discarded before the exception is
			// thrown, so the error response is consumed rather than left unread.
			sytarexHttpResponse.getContentAsString();
			throw new HttpConnectionResultException(responseCode);
		}
		// appendMode is false, so a file already at path is replaced rather than extended.
		return save(requets.getTransListener(), sytarexHttpResponse, path, false);
	}

	/**
	 * Copies the response stream into savePath, reporting each chunk to the listener, and returns
	 * the written File. Streams are closed on both the normal and the exception path.
	 */
	private File save(ITransferListener listener, SytarexHttpResponse response,
			String savePath, boolean appendMode) throws Exception {
		InputStream in = response.getContent();
		// A response with no entity is reported as SytarexException with code 1000, not as an empty
		// file.
		if (in == null) {
			throw new SytarexException(1000,
					"Data is empty");
		}

		File saveFile = new File(savePath);
		// Without append mode, an existing file is deleted first. The result of delete is not
		// checked, but the non-append stream opened below truncates the file anyway.
		if (saveFile.exists() && !appendMode) {
			saveFile.delete();
		}
		OutputStream out = null;
		try {
		out = new FileOutputStream(saveFile, appendMode);
		// Copies in chunks of up to 8192 bytes. A 20000-byte body read in full buffers reaches the
		// listener as 8192, 8192 and 3616.
		byte[] buf = new byte[8192];
		int len = -1;
		// The loop ends only when read returns -1; a read of zero bytes just repeats the loop.
		while ((len = in.read(buf)) >= 0) {
			// Thread.interrupted clears the flag while checking it. The copy stops with
			// InterruptedIOException, and the partly written file is left on disk, because finally
			// only closes the streams.
			if (Thread.interrupted()) {
				throw new InterruptedIOException();
			}
			// The listener hears about each chunk before it is written, and a null listener is
			// skipped.
			if (listener != null)
				listener.received(len);
			out.write(buf, 0, len);
		}
		// Closing here flushes and surfaces any write error on the normal path. The second close
		// in finally has no further effect.
		out.close();
		} finally {
		// Both closes swallow any Throwable, so a close failure never replaces an exception from
		// the copy. If opening the output failed, out is still null, and its failing close is
		// swallowed as well.
		try {
			in.close();
		} catch (Throwable e) {
		}
		try {
			out.close();
		} catch (Throwable e) {
		}
		}
		return saveFile;
	}

	/**
	 * Replaces a message's entity with a ProcessMonitorEntity tied to the listener, so bytes can
	 * be counted as they pass through. The flag is true for requests and false for responses.
	 */
	private static void setMonitor(HttpMessage httpMsg,
			ITransferListener listener) {
		// Only requests that can carry a body are wrapped here, and a null entity is left alone. A
		// request type that cannot carry a body, such as a plain GET, passes through unchanged.
		if (httpMsg instanceof HttpEntityEnclosingRequestBase) {
			HttpEntityEnclosingRequestBase entityReq = (HttpEntityEnclosingRequestBase) httpMsg;
			HttpEntity entity = entityReq.getEntity();
			if (entity != null) {
				entityReq.setEntity(new ProcessMonitorEntity(entity, listener,
						true));
			}
		} else if (httpMsg instanceof HttpResponse) {
			// This branch runs only when an HttpResponse is passed in. Download progress in this
			// class is reported by save instead, through listener.received.
			HttpResponse resp = (HttpResponse) httpMsg;
			HttpEntity entity = resp.getEntity();
			if (entity != null) {
				resp.setEntity(new ProcessMonitorEntity(entity, listener, false));
			}
		}
	}

}
