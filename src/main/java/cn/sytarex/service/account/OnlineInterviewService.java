/*
 * Queues account, room and file-list requests as numbered Messages and runs them one at a time on
 * the service's API looper, reporting each outcome to the caller's ICallback as a Result. The
 * signed-in user and API token are kept in fields and mirrored into a private SharedPreferences
 * file. The constructor restores them, and onStart checks the token's expiry to queue a refresh or
 * a guest login. PDF downloads skip the queue and run on their own HandlerThread. Login and logout
 * are announced through the owning service's sendEvent.
 */
package cn.sytarex.service.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import cn.sytarex.http.multipart.ITransferListener;
import cn.sytarex.sdk.SytarexApi;
import cn.sytarex.sdk.SytarexException;
import cn.sytarex.sdk.model.EnterRoomServerResult;
import cn.sytarex.sdk.model.FileDownloadInfo;
import cn.sytarex.sdk.model.FileDownloadInfoResult;
import cn.sytarex.sdk.model.FileListResult;
import cn.sytarex.sdk.model.GetAudioServerResult;
import cn.sytarex.sdk.model.LoginResult;
import cn.sytarex.sdk.model.ResponseResult;
import cn.sytarex.sdk.model.RoomInfoResult;
import cn.sytarex.sdk.model.RoomTypeResult;
import cn.sytarex.sdk.model.Token;
import cn.sytarex.sdk.model.User;
import cn.sytarex.sdk.model.UserInfoResult;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.ISytarexService;
import cn.sytarex.service.SytarexService;
import cn.sytarex.service.Result;
import cn.sytarex.support.ConstInfo;

import java.io.File;

/** 访问服务的入口 **/
public class OnlineInterviewService implements ISytarexService,
		IOnlineInterviewService {
	/** 日志标签 **/
	private static final String LOG_TAG = "OfflineInterviewService";
	/** 持久化用户信息的 SharedPreferences 标签 **/
	private static final String PREFERENCE_USER = "user";

	/** 用户密钥 **/
	@SuppressWarnings("unused")
	private static final String EXTRA_SECRET = "YOUR_USER_SECRET";
	/** 得到房间信息参数的 KEY **/
	private static final String EXTRA_ROOM_NAME = "EXTRA_ROOM_NAME";
	/** 登录参数 KEY , 用户名 **/
	private static final String EXTEA_NAME = "EXTEA_NAME";
	/** 用户ID 或房间ID 的 KEY **/
	private static final String EXTRA_ID = "EXTRA_ID";
	/** token 的存取 KEY **/
	private static final String EXTRA_TOKEN = "EXTRA_TOKEN";
	/** 过期时间的存取 KEY **/
	private static final String EXTRA_EXPIRE_TIME = "EXTRA_EXPIRE_TIME";
	/** 登录用户的 cookie 存取 KEY **/
	private static final String EXTRA_COOKIE = "EXTRA_COOKIE";
	/** 登录用户的 email 存取 KEY **/
	private static final String EXTRA_EMAIL = "EXTRA_EMAIL";
	/** 登录用户的 logo 存取 KEY **/
	private static final String EXTRA_LOGO = "EXTRA_LOGO";
	/** 登录用户的 phone 存取 KEY **/
	private static final String EXTRA_PHONE = "EXTRA_PHONE";
	/** 登录用户的 gender 存取 KEY **/
	private static final String EXTRA_GENDER = "EXTRA_GENDER";
	/** 文件参数的 KEY **/
	private static final String EXTRA_FILE = "EXTRA_FILE";
	/** 房间类型的 KEY **/
	private static final String EXTRA_ROOM_TYPE = "EXTRA_ROOM_TYPE";
	/** 密码参数的 KEY **/
	private static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";
	/** 执行下一个操作 ID **/
	private static final int MSG_ID_NEXT = 0;
	/** 获取房间信息操作 ID **/
	private static final int MSG_ID_GET_ROOM_INFO = 1;
	/** 登录操作 ID **/
	private static final int MSG_ID_LOGIN = 2;
	/** 获取文件列表操作 ID **/
	private static final int MSG_ID_FILE_LIST = 3;
	/** 下载文件操作 ID **/
	private static final int MSG_ID_DOWNLOAD_FILE = 4;
	/** 刷新 token 操作 ID **/
	private static final int MSG_ID_REFRESH_TOKEN = 5;
	/** 获取房间类型和音频服务器操作 ID **/
	private static final int MSG_ID_ROOM_TYPE = 6;
	/** 检测授权操作 ID **/
	private static final int MSG_ID_CHECK_AUTH = 8;
	/** 访客登录操作 ID **/
	private static final int MSG_ID_LOGIN_TEMP_USER = 9;
	/** 注册操作 ID **/
	private static final int MSG_ID_REGISTE = 10;
	/** 获取验证码操作 ID **/
	private static final int MSG_ID_GET_VERIFY_CODE = 11;
	/** 修改密码操作 ID **/
	private static final int MSG_ID_CHANGE_PASSWORD = 12;
	/** 设置头像操作 ID **/
	private static final int MSG_ID_SET_AVATAR = 13;
	/** 修改用户信息操作 ID **/
	private static final int MSG_ID_UPDATE_PROFILE = 14;
	/** 更新用户信息操作 ID **/
	private static final int MSG_ID_UPDATE_USER = 15;
	/** 重置密码获取验证码操作 ID **/
	private static final int MSG_ID_GET_RESET_PARSSWORD_CODE = 16;
	/** 重置密码操作 ID **/
	private static final int MSG_ID_RESET_PASSWORD = 17;
	/** 验证码参数的 KEY **/
	private static final String EXTRA_VERFY_CODE = "EXTRA_VERFY_CODE";

	/** 用户信息和 token 持久化存取 **/
	private SharedPreferences mPreferences;
	/** 正在执行的操作 ID **/
	private int mRunningId;
	/** 当前正在执行第几个操作 **/
	private int mCurrentId;
	/** 最近加入队列的操作编号 **/
	private int mLatestId;
	/** 取消编号 **/
	private int mCanceledId;
	/** 执行队列 **/
	private final SparseArray<Message> mActionMap;
	/** 所属服务 **/
	private SytarexService mService;
	/** 下载线程 **/
	private HandlerThread mDownloadThread;
	/** 下载 Handler **/
	private Handler mDownloadHandler;
	/** 正在下载 **/
	private boolean mIsDownloading;

	/**
	 * Created lazily by getHandler on the service's API looper. Every queued action and every
	 * MSG_ID_NEXT trigger is handled on that thread.
	 */
	private Handler mHandler;

	private SytarexApi mSytarexApi;
	/**
	 * Both fields are replaced by doSaveUser and doSaveToken and cleared by logout, so any change
	 * to them should also go through the matching preference writes.
	 */
	private User mUser;
	private Token mToken;

	/**
	 * Drives the queue. MSG_ID_NEXT takes the next stored Message and sends it to this same
	 * handler. Each action case runs doAction and then posts MSG_ID_NEXT again, so the queue
	 * drains one action per round trip.
	 */
	private class ActionHandler extends Handler {

		public ActionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_NEXT:
				Message nextAction = nextAction();
				if (nextAction != null) {
					sendMessage(nextAction);
				}
				break;
			case MSG_ID_GET_ROOM_INFO:
			case MSG_ID_LOGIN:
			case MSG_ID_FILE_LIST:
			case MSG_ID_REFRESH_TOKEN:
			case MSG_ID_ROOM_TYPE:
			case MSG_ID_CHECK_AUTH:
			case MSG_ID_LOGIN_TEMP_USER:
			case MSG_ID_REGISTE:
			case MSG_ID_GET_VERIFY_CODE:
			case MSG_ID_CHANGE_PASSWORD:
			case MSG_ID_SET_AVATAR:
			case MSG_ID_UPDATE_PROFILE:
			case MSG_ID_UPDATE_USER:
			case MSG_ID_GET_RESET_PARSSWORD_CODE:
			case MSG_ID_RESET_PASSWORD:

				try {
					doAction(msg, false);
				} catch (Exception ex) {
					// The exception is only logged here. The MSG_ID_NEXT that follows must still
					// be sent, or the queue would stop advancing.
					Log.e(LOG_TAG, "Meet excrption", ex);
				}

				// Dropping any pending MSG_ID_NEXT first keeps at most one trigger waiting. Extra
				// triggers would find an empty map and do nothing.
				removeMessages(MSG_ID_NEXT);
				sendEmptyMessage(MSG_ID_NEXT);

				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

	}

	/**
	 * Runs on the download thread. If the download fails, the destination file stored in the
	 * Result is deleted so a partial PDF is not reused as a cached copy, and the error is passed
	 * to the callback.
	 */
	class DownloadCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_DOWNLOAD_FILE:
				ICallback callbak = (ICallback) msg.obj;

				Result result = new Result();
				try {
					String fileID = msg.getData().getString(EXTRA_FILE);
					doDownloadFile(result, fileID, callbak);
				} catch (Exception ex) {
					File file = (File) result.getResult();
					file.delete();
					result.setError(ex);
					callbak.done(result);

					Log.e(LOG_TAG, "DownloadFile", ex);
				}
				break;
			default:
				break;
			}
			// Returning false lets Handler.handleMessage run afterwards, which for a plain Handler
			// does nothing.
			return false;
		}

	}

	/**
	 * Only reads preferences here. A user is rebuilt only when EXTRA_ID is stored, and a token
	 * only when EXTRA_TOKEN is stored, so either field may stay null.
	 */
	public OnlineInterviewService(SytarexService srv) {
		mService = srv;
		mActionMap = new SparseArray<Message>();

		mPreferences = srv.getSharedPreferences(PREFERENCE_USER,
				SytarexService.MODE_PRIVATE);

		if (mPreferences.contains(EXTRA_ID)) {
			mUser = new User();
			mUser.setGender(mPreferences.getString(EXTRA_GENDER, null));
			mUser.setCookie(mPreferences.getString(EXTRA_COOKIE, null));
			mUser.setEmail(mPreferences.getString(EXTRA_EMAIL, null));
			mUser.setName(mPreferences.getString(EXTEA_NAME, null));
			mUser.setID(mPreferences.getString(EXTRA_ID, null));
			mUser.setImg(mPreferences.getString(EXTRA_LOGO, null));
			mUser.setGender(mPreferences.getString(EXTRA_GENDER, null));
			mUser.setPhone(mPreferences.getString(EXTRA_PHONE, null));
		}

		if (mPreferences.contains(EXTRA_TOKEN)) {
			mToken = new Token();
			mToken.setApiToken(mPreferences.getString(EXTRA_TOKEN, null));
			mToken.setExpireTime(mPreferences.getLong(EXTRA_EXPIRE_TIME, 0));
		}
	}

	/**
	 * The stored token is applied only when the API object is first built. Later calls reuse the
	 * same instance.
	 */
	public SytarexApi getSytarexApi() {
		if (mSytarexApi == null) {
			mSytarexApi = new SytarexApi(mService);

			if (mToken != null) {
				mSytarexApi.setToken(mToken.getApiToken());
			}
		}

		return mSytarexApi;
	}

	/** 检测是否需要刷新 token **/
	private void checkNeedRefreshToken() {

		if (mToken != null) {
			// The stored expiry is in seconds and is scaled to milliseconds. For example, an
			// expiry 3600 s from now falls inside the 24-hour window, so a refresh is queued. A
			// past expiry logs out, and logout itself queues a guest login.
			long expireTime = mToken.getExpireTime() * 1000;
			long currentTime = System.currentTimeMillis();
			if (expireTime < currentTime) {
				logout();
			} else if (expireTime < currentTime + 24 * 60 * 60 * 1000) {
				Message message = getHandler().obtainMessage(
						MSG_ID_REFRESH_TOKEN, null);
				addAction(message);
			}
		} else {
			Message message = getHandler().obtainMessage(
					MSG_ID_LOGIN_TEMP_USER, null);
			addAction(message);
		}

		// After a logout mUser is null, so the logged-in event is only re-sent for a restored
		// user.
		if (mUser != null) {
			sendEvent("action:user_logined", mUser.getID(), null);
		}

	}

	public Token getToken() {
		return mToken;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onStart() {

		checkNeedRefreshToken();
	}

	@Override
	public void onDestroy() {

		if (mDownloadThread != null) {
			// Quits the download thread's looper. Downloads still pending there are dropped.
			getLooper().quit();
		}
	}

	@Override
	public void onReceiveEvent(ISytarexService sender, Intent intent) {

	}

	@Override
	public void onEventSent(Intent intent) {

	}

	@Override
	public void onReceiveAction(Intent intent) {

	}

	@Override
	public long needKeepService() {
		return 0;
	}

	/**
	 * 把 msg 塞入对列当中
	 */
	private int addAction(Message msg) {
		// Ids start at 1 and only grow. nextAction advances mCurrentId in the same order, so
		// actions run first in, first out. The returned id is the handle that cancelAction
		// accepts.
		int id;
		synchronized (this) {
			id = mLatestId + 1;
			mLatestId = id;
			mActionMap.put(id, msg);
		}

		// The trigger is posted outside the lock. The API looper then picks up the new entry after
		// whatever it is running now.
		Handler handler = getHandler();
		handler.removeMessages(MSG_ID_NEXT);
		handler.sendEmptyMessage(MSG_ID_NEXT);

		return id;
	}

	private synchronized Handler getHandler() {

		if (mHandler == null) {
			mHandler = new ActionHandler(mService.getApiLooper());
		}

		return mHandler;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/** 获取下一个要执行的操作 **/
	private synchronized Message nextAction() {
		Message next = null;
		// Walks ids upward and skips gaps left by cancelled entries. For example, with entries 3
		// and 5 and mCurrentId at 2, the first call returns 3. The next call finds 4 missing and
		// moves on to 5.
		while (next == null && mActionMap.size() > 0) {
			next = mActionMap.get(++mCurrentId);
			mActionMap.remove(mCurrentId);
		}

		return next;
	}

	@Override
	public int getRoomInfo(String roomName, String password, ICallback cb) {
		// Each public request follows the same steps: build a Message whose obj is the callback,
		// put its arguments in the Bundle under the keys that doAction reads, and queue it.
		Message action = getHandler().obtainMessage(MSG_ID_GET_ROOM_INFO, cb);
		Bundle datas = action.getData();
		datas.putString(EXTRA_ROOM_NAME, roomName);
		datas.putString(EXTRA_PASSWORD, password);

		return addAction(action);
	}

	@Override
	public int login(String name, String password, ICallback cb) {
		Message action = getHandler().obtainMessage(MSG_ID_LOGIN, cb);
		Bundle data = action.getData();
		data.putString(EXTEA_NAME, name);
		data.putString(EXTRA_PASSWORD, password);

		return addAction(action);
	}

	@Override
	public int setAvatar(String filePath, ICallback cb) {
		Message action = getHandler().obtainMessage(MSG_ID_SET_AVATAR, cb);
		Bundle data = action.getData();
		data.putString(EXTRA_FILE, filePath);

		return addAction(action);
	}

	@Override
	public int register(String phoneNumber, String password, String verfyCode,
			String sex, String name, ICallback cb) {
		Message action = getHandler().obtainMessage(MSG_ID_REGISTE, cb);

		Bundle data = action.getData();
		data.putString(EXTRA_PHONE, phoneNumber);
		data.putString(EXTRA_PASSWORD, password);
		data.putString(EXTRA_VERFY_CODE, verfyCode);
		// These literal keys must match the ones doAction reads back for MSG_ID_REGISTE.
		data.putString("sex", sex);
		data.putString("name", name);

		return addAction(action);
	}

	@Override
	public int updateUserInfo(ICallback cb) {
		Message action = getHandler().obtainMessage(MSG_ID_UPDATE_USER, cb);
		return addAction(action);
	}

	@Override
	public int getMobileVerifyCode(String phoneNumber, ICallback cb) {
		Message action = getHandler().obtainMessage(MSG_ID_GET_VERIFY_CODE, cb);
		Bundle data = action.getData();
		data.putString(EXTRA_PHONE, phoneNumber);

		return addAction(action);
	}

	@Override
	public int loginTempUser(ICallback cb) {
		Message action = getHandler()
				.obtainMessage(MSG_ID_LOGIN_TEMP_USER, cb);
		return addAction(action);
	}

	@Override
	public int getResetPasswordCode(String phone, ICallback cb) {
		Message action = getHandler().obtainMessage(
				MSG_ID_GET_RESET_PARSSWORD_CODE, cb);
		Bundle data = action.getData();
		// The literal "phone" key is shared with resetPassword and read back in doAction.
		data.putString("phone", phone);

		return addAction(action);
	}

	@Override
	public int resetPassword(String phone, String password, String code,
			ICallback cb) {
		Message action = getHandler().obtainMessage(MSG_ID_RESET_PASSWORD, cb);
		Bundle data = action.getData();
		data.putString("phone", phone);
		data.putString("password", password);
		data.putString(EXTRA_VERFY_CODE, code);

		return addAction(action);
	}

	@Override
	public int changePassword(String oldPassword, String newPasswrod,
			ICallback cb) {
		Message action = getHandler()
				.obtainMessage(MSG_ID_CHANGE_PASSWORD, cb);

		Bundle data = action.getData();
		data.putString("old_password", oldPassword);
		data.putString("new_password", newPasswrod);

		return addAction(action);
	}

	@Override
	public int getFileList(ICallback cb) {
		Message action = getHandler().obtainMessage(MSG_ID_FILE_LIST, cb);
		return addAction(action);
	}

	@Override
	public int getRoomType(String roomID, ICallback cb) {
		Message action = getHandler().obtainMessage(MSG_ID_ROOM_TYPE, cb);
		Bundle data = action.getData();
		data.putString(EXTRA_ID, roomID);

		return addAction(action);
	}

	@Override
	public int checkRoomAuth(String roomName, String roomType,
			String password, ICallback cb) {
		Message action = getHandler().obtainMessage(MSG_ID_CHECK_AUTH, cb);
		Bundle data = action.getData();
		data.putString(EXTRA_ROOM_NAME, roomName);
		data.putString(EXTRA_ROOM_TYPE, roomType);
		data.putString(EXTRA_PASSWORD, password);

		return addAction(action);
	}

	@Override
	public void downloadPDF(String fileID, ICallback cb) {
		// Downloads go to a separate handler, not the action queue. They get no id and cannot be
		// stopped with cancelAction.
		mIsDownloading = true;
		Message action = getDownloadHandler()
				.obtainMessage(MSG_ID_DOWNLOAD_FILE, cb);
		Bundle data = action.getData();
		data.putString(EXTRA_FILE, fileID);

		getDownloadHandler().sendMessage(action);
	}

	@Override
	public int updateProfile(String name, String sex, String phone,
			String email, ICallback cb) {
		Message action = getHandler().obtainMessage(MSG_ID_UPDATE_PROFILE, cb);
		Bundle data = action.getData();
		data.putString("name", name);
		data.putString("sex", sex);
		data.putString("email", email);
		data.putString("phone", phone);

		return addAction(action);
	}

	@Override
	public void logout() {
		String account = null;
		if (mUser != null) {
			account = mUser.getID();
		}

		mUser = null;
		mToken = null;

		// Clearing the whole preference file also removes the stored "CID", so getCID fetches it
		// again on next use.
		doSaveToken(null);
		doSaveUser(null);
		mPreferences.edit().clear().commit();

		getSytarexApi().setToken(null);
		// Queues a guest login with no callback. The logout event carries the previous user's id
		// and is not sent when there was no user.
		this.loginTempUser(null);

		sendEvent("action:user_logout", account, null);
	}

	/**
	 * 执行操作
	 * 
	 * @param msg
	 *            操作
	 */
	private Result doAction(Message msg, boolean isRetry) {
		Bundle datas = msg == null ? null : msg.peekData();
		String roomInfoName = null;

		Result result = new Result();
		ICallback callback = null;
		// A null or foreign obj leaves callback null. The action still runs, but nobody is
		// notified.
		if (msg.obj != null && msg.obj instanceof ICallback) {
			callback = (ICallback) msg.obj;
		}

		SytarexApi api = getSytarexApi();

		try {
			synchronized (this) {
				// cancelAction records mCurrentId when the action was already taken but has not
				// started. Throwing here skips the request, and the callback still receives a
				// Result holding the InterruptedException.
				if (mCanceledId == mCurrentId) {
					throw new InterruptedException();
				}
				// Publishing the running id lets cancelAction interrupt the API thread while this
				// request is in progress.
				mRunningId = mCurrentId;
			}

			switch (msg.what) {
			case MSG_ID_GET_ROOM_INFO:
				roomInfoName = datas.getString(EXTRA_ROOM_NAME);
				String password2 = datas.getString(EXTRA_PASSWORD);
				doGetRoomInfo(roomInfoName, password2, result, api);
				break;
			case MSG_ID_LOGIN:
				String name = datas.getString(EXTEA_NAME);
				String password = datas.getString(EXTRA_PASSWORD);
				doLogin(name, password, result, api);
				break;
			case MSG_ID_FILE_LIST:
				doGetFileList(result, api);
				break;
			case MSG_ID_REFRESH_TOKEN:
				doRefreshToken(api);
				break;
			case MSG_ID_ROOM_TYPE:
				String roomID = datas.getString(EXTRA_ID);
				doGetRoomType(roomID, api, result);
				break;
			case MSG_ID_CHECK_AUTH:
				String roomName = datas.getString(EXTRA_ROOM_NAME);
				String roomType = datas.getString(EXTRA_ROOM_TYPE);
				String password3 = datas.getString(EXTRA_PASSWORD);
				doCheckAuth(api, roomName, roomType, password3, result);
				break;
			case MSG_ID_LOGIN_TEMP_USER:
				doLoginTempUser(api);
				break;
			case MSG_ID_REGISTE:
				String password4 = datas.getString(EXTRA_PASSWORD);
				String phoneNumber = datas.getString(EXTRA_PHONE);
				String verfyCode = datas.getString(EXTRA_VERFY_CODE);
				String sex = datas.getString("sex");
				String name2 = datas.getString("name");
				doRegiste(api, phoneNumber, password4, verfyCode, sex, name2,
						result);
				break;
			case MSG_ID_GET_VERIFY_CODE:
				String phoneNumber2 = datas.getString(EXTRA_PHONE);
				doGetVerfiyCode(api, phoneNumber2, result);
				break;
			case MSG_ID_CHANGE_PASSWORD:
				String newPassword = datas.getString("new_password");
				String oldPassword = datas.getString("old_password");
				doChangePassword(api, oldPassword, newPassword, result);
				break;
			case MSG_ID_SET_AVATAR:
				String filePath = datas.getString(EXTRA_FILE);
				doUpdateAvatar(api, filePath, result);
				break;
			case MSG_ID_UPDATE_PROFILE:
				String name2_2 = datas.getString("name");
				String email = datas.getString("email");
				String gender = datas.getString("sex");
				String phone = datas.getString("phone");
				doUpdateProfile(name2_2, gender, phone, email, api);
				break;
			case MSG_ID_UPDATE_USER:
				getUserInfo(api);
				break;
			case MSG_ID_GET_RESET_PARSSWORD_CODE:
				String phone3 = datas.getString("phone");
				doGetResetPasswordCode(phone3, api);
				break;
			case MSG_ID_RESET_PASSWORD:
				String phone2 = datas.getString("phone");
				String password5 = datas.getString("password");
				String code = datas.getString(EXTRA_VERFY_CODE);
				doResetPassword(phone2, password5, code, api);
				break;
			}

			// mRunningId is reset when the action finishes or throws. After that, cancelAction no
			// longer interrupts the thread for this id.
			synchronized (this) {
				mRunningId = -1;
			}
		} catch (Throwable e) {
			synchronized (this) {
				mRunningId = -1;
			}
			// An expired-auth error from any action clears the session through logout, as well as
			// reporting the error.
			if (e instanceof SytarexException
					&& ((SytarexException) e).isAutExpired()) {
				logout();
			}

			Log.e(LOG_TAG, "Meet exception when handle action.", e);
			result.setError(e);
			result.setMessage(e.getMessage());

		}

		// The callback fires on the API looper thread, once per action, whether it succeeded or
		// failed. Actions such as login or refresh set no result value.
		if (callback != null) {
			callback.done(result);
		}

		return result;
	}

	private void doResetPassword(String phone, String password, String code,
			SytarexApi api) throws Exception {
		api.resetPassword(phone, password, code);
		// After the reset, the phone number is used as the login name, which stores the new token
		// and user.
		doLogin(phone, password, null, api);
	}

	private void doGetResetPasswordCode(String phone, SytarexApi api)
			throws Exception {
		api.getResetPasswordVerifyCode(phone);
	}

	private void doLoginTempUser(SytarexApi api) throws Exception {
		// Uses the device CID from getCID. The response is not stored here.
		api.v1TouristLogin(getCID());
	}

	private void doUpdateProfile(String name, String sex, String phone,
			String email, SytarexApi api) throws Exception {
		api.updateProfile(name, sex, phone, email);
		// Fetches the user again so the stored profile matches the server after the update.
		getUserInfo(api);
	}

	private void doUpdateAvatar(SytarexApi api, String filePath, Result result)
			throws Exception {
		api.uploadAvatar(filePath, true);
		getUserInfo(api);
	}

	private void doRegiste(SytarexApi api, String phoneNumber, String password,
			String verfyCode, String sex, String name, Result result)
			throws Exception {
		LoginResult responeResult = api.registe(phoneNumber, password,
				verfyCode, "personal", getCID(), sex, name);
		doSaveToken(responeResult.data);

		// The user is built from the values sent in the request, then replaced by the server's
		// record, which alone holds the id that the stored user and the logout event need.
		mUser = new User();
		mUser.setName(name);
		mUser.setGender(sex);
		mUser.setPhone(phoneNumber);

		doSaveUser(mUser);
		getUserInfo(api);
	}

	private void doGetVerfiyCode(SytarexApi api, String phoneNumber,
			Result result) throws Exception {
		ResponseResult responeResult = api.getMobileVerifyCode(phoneNumber);
		// A response code of 0 counts as success. Otherwise the server's message is copied into
		// the Result.
		if (responeResult.getCode() == 0) {
			result.setResult(true);
		} else {
			result.setResult(false);
			result.setMessage(responeResult.getMessage());
		}
	}

	private void doGetRoomType(String roomID, SytarexApi api, Result result)
			throws Exception {
		RoomTypeResult typeResult = api.getRoomType(roomID);
		EnterRoomServerResult enterRoomServerResult = new EnterRoomServerResult();
		// The room name from the first response is the key for the audio-server lookup. Both
		// responses are returned together in one EnterRoomServerResult.
		GetAudioServerResult serverResult = api
				.getAudioServer(typeResult.data.room_name);
		enterRoomServerResult.serverResult = serverResult;
		enterRoomServerResult.roomTypeResult = typeResult;
		result.setResult(enterRoomServerResult);
	}

	private void doCheckAuth(SytarexApi api, String roomName, String roomType,
			String passWord, Result result) throws Exception {

		ResponseResult response = api.checkAuth(roomName, roomType, passWord);
		// Only the boolean is reported. Unlike doGetVerfiyCode, no server message is copied.
		if (response.getCode() == 0) {
			result.setResult(true);
		} else {
			result.setResult(false);
		}
	}

	private void doRefreshToken(SytarexApi api) throws Exception {
		LoginResult loginResult = api.refreshApi(getCID());
		// Saving the new token also sends the logged-in event for its uid. The user record is then
		// refreshed.
		doSaveToken(loginResult.data);

		UserInfoResult userInfoResult = api.getUserInfo();
		doSaveUser(userInfoResult.data.user);
	}

	private void doGetRoomInfo(String id, String password, Result result,
			SytarexApi api) throws Exception {
		RoomInfoResult infoResult = api.getRoomInfo(id, password);
		result.setResult(infoResult.data);
	}

	private void doLogin(String name, String password, Result result,
			SytarexApi api) throws Exception {
		// The token is saved before the user is fetched, and the passed Result is left unfilled.
		LoginResult loginResult = api.v1Login(name, password, getCID());

		doSaveToken(loginResult.data);

		getUserInfo(api);

	}

	private void getUserInfo(SytarexApi api) throws Exception {
		UserInfoResult userInfoResult = api.getUserInfo();
		doSaveUser(userInfoResult.data.user);
	}

	/**
	 * A null user removes every user key. Otherwise each field is written, and commit writes
	 * synchronously on the calling thread.
	 */
	private void doSaveUser(User user) {
		mUser = user;

		if (mUser == null) {
			mPreferences.edit().remove(EXTEA_NAME).remove(EXTRA_COOKIE)
					.remove(EXTRA_LOGO).remove(EXTRA_PHONE)
					.remove(EXTRA_ID).remove(EXTRA_EMAIL)
					.remove(EXTRA_GENDER).commit();
		} else {
			mPreferences.edit().putString(EXTEA_NAME, mUser.getName())
					.putString(EXTRA_COOKIE, mUser.getCookie())
					.putString(EXTRA_EMAIL, mUser.getEmail())
					.putString(EXTRA_LOGO, mUser.getImg())
					.putString(EXTRA_PHONE, mUser.getPhone())
					.putString(EXTRA_GENDER, mUser.getGender())
					.putString(EXTRA_ID, mUser.getID()).commit();
		}

	}

	private void doSaveToken(Token token) {
		String uid;
		mToken = token;

		if (token == null) {
			// The expiry is stored exactly as received. checkNeedRefreshToken reads it as seconds.
			mPreferences.edit().remove(EXTRA_TOKEN)
					.remove(EXTRA_EXPIRE_TIME).commit();
		} else {
			uid = token.getUid();
			mPreferences.edit().putString(EXTRA_TOKEN, token.getApiToken())
					.putLong(EXTRA_EXPIRE_TIME, token.getExpireTime()).commit();

			// sendEvent drops the event when the uid is empty.
			sendEvent("action:user_logined", uid, null);
		}

	}

	/**
	 * Returns the sent Intent, or null when the account is empty and nothing was sent.
	 */
	private Intent sendEvent(String event, String account, Bundle data) {
		Intent intent = null;

		if (!TextUtils.isEmpty(account)) {
			intent = new Intent(event);
			intent.putExtra("extra_account", account);
			if (data != null) {
				intent.putExtras(data);
			}

			mService.sendEvent(this, intent);
		}

		return intent;
	}

	/**
	 * 获取文件列表
	 */
	private void doGetFileList(Result result, SytarexApi api) throws Exception {
		// Requests page 1 with a page size of 50 only.
		FileListResult fileListResult = api.getFileList(1, 50);
		result.setResult(fileListResult.data.lists);
	}

	@Override
	public synchronized boolean cancelAction(int id) {

		Message msg = mActionMap.get(id);
		boolean removed = msg != null;

		if (removed) {
			mActionMap.remove(id);
			msg.recycle();
		} else if (id == mRunningId) {
			try {
				getHandler().getLooper().getThread().interrupt();
			} catch (Throwable t) {
			}
		} else if (id == mCurrentId) {
			mCanceledId = id;
		}

		return removed;
	}

	@Override
	public User getUser() {
		return mUser;
	}

	public Handler getDownloadHandler() {
		if (mDownloadHandler == null) {
			// The handler stays bound to the looper it got at creation.
			mDownloadHandler = new Handler(getLooper(), new DownloadCallback());
		}

		return mDownloadHandler;
	}

	public Looper getLooper() {

		HandlerThread thread = mDownloadThread;

		// A new thread is started when none exists or the previous one has ended.
		if (thread == null || !thread.isAlive()) {
			thread = new HandlerThread("DownloadFile");
			thread.setPriority(Thread.NORM_PRIORITY);
			thread.start();

			mDownloadThread = thread;
		}

		return thread.getLooper();
	}

	private void cancelDownload() {
		if (mDownloadThread.isAlive() && mIsDownloading) {
			getDownloadHandler().getLooper().getThread().interrupt();
		}
	}

	/**
	 * 修改密码后用新密码重新登录
	 */
	private void doChangePassword(SytarexApi api, String oldPassword,
			String newPassword, Result result) throws Exception {
		api.changePassword(oldPassword, newPassword);
		// Logs in again with the current user's login key and the new password. This needs mUser
		// to be set.
		doLogin(mUser.getLoginKey(), newPassword, null, api);
	}

	private void doDownloadFile(Result result, String fileID,
			final ICallback callback) throws Exception {
		SytarexApi api = getSytarexApi();

		// The file is named after fileID in the storage root. When that file already exists it is
		// returned without any network request.
		File dst = new File(mService.getStorateRoot(), fileID + ".pdf");
		result.setResult(dst);

		if (!dst.exists()) {
			FileDownloadInfoResult fileDownloadInfo = api
					.getFileDownloadInfo(fileID);
			FileDownloadInfo data = fileDownloadInfo.data;

			api.downloadPDF(dst.getAbsolutePath(), data.getDownloadUrl(),
					new ITransferListener.TransferListener() {

						@Override
						public void onDataSended(long pos, long total) {
						}

						@Override
						public void onDataReceived(long pos, long total) {
						}
					});
		}

		// The callback is called here only on success. The failure path in DownloadCallback calls
		// it itself.
		callback.done(result);
	}

	/**
	 * get cid
	 */
	private String getCID() {
		// The value is cached under "CID". When it is missing or empty it is read from ConstInfo's
		// device id and written back.
		String result = mPreferences.getString("CID", null);

		if (TextUtils.isEmpty(result)) {
			result = ConstInfo.getValue(mService,
					ConstInfo.ConstKey.DEVICE_ID);
			mPreferences.edit().putString("CID", result).commit();
		}

		return result;
	}

}
