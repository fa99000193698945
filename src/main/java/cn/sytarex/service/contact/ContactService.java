/*
 * Runs contact work for the service: searching users, adding and deleting contacts, inviting phone
 * contacts, and refreshing the local contact and phone-contact tables. Public request methods wrap
 * each request in a Message, give it an increasing id in mActionMap, and post MSG_ID_NEXT.
 * ActionHandler then pulls queued actions one at a time on the API looper and runs them through
 * doAction, which reports to the request's ICallback. Refreshes are handed to mSyncHandler as sync
 * tasks. Login queues a contact refresh, and logout clears both local tables and their sync
 * timestamps.
 */
package cn.sytarex.service.contact;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import cn.sytarex.sdk.SytarexApi;
import cn.sytarex.sdk.SytarexException;
import cn.sytarex.sdk.model.ContactResult;
import cn.sytarex.sdk.model.ResponseResult;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.ISytarexService;
import cn.sytarex.service.SytarexService;
import cn.sytarex.service.PhontContact.PhoneContact;
import cn.sytarex.service.PhontContact.PhoneContactProvider;
import cn.sytarex.service.PhontContact.PhoneContactSyncTask;
import cn.sytarex.service.Result;
import cn.sytarex.service.account.OnlineInterviewService;
import cn.sytarex.service.provider.AbsSubProvider;
import cn.sytarex.service.provider.AbsSyncTask;
import cn.sytarex.service.provider.SytarexProvider;
import cn.sytarex.service.provider.SyncTaskHandler;
import cn.sytarex.support.PhoneContactUtils;
import cn.sytarex.support.SQLUtility;

import java.util.ArrayList;

public class ContactService implements ISytarexService, IContactService {

    /**
     * Returns the two sub-providers this service serves, contacts and phone contacts. Both share
     * the same parent provider and authority.
     */
    public static ArrayList<AbsSubProvider<SytarexProvider>> createProvider(
            SytarexProvider parent, String authority) {
        ArrayList<AbsSubProvider<SytarexProvider>> provider;
        provider = new ArrayList<AbsSubProvider<SytarexProvider>>(2);
        provider.add(new ContactProvider(parent, authority));
        provider.add(new PhoneContactProvider(parent, authority));
        return provider;
    }

    private static final String LOG_TAG = "OfflineInterviewService";

    private static final String EXTRA_SECRET = "intviuusersecret";

    private static final String PREFERENCE_USER = "user";

    private static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";
    private static final String EXTRA_PHONE = "EXTRA_PHONE";
    private static final String EXTRA_VERFY_CODE = "EXTRA_VERFY_CODE";
    private static final String EXTRA_PHONE_INVITE = "EXTRA_PHONE_INVITE";

    private static final String EXTRA_KEY_WORD = "EXTRA_KEY_WORD";


    private static final String EXTRA_EXPIRE_TIME = "EXTRA_EXPIRE_TIME";

    private static final String EXTRA_TOKEN = "EXTRA_TOKEN";

    private static final String EXTRA_COOKIE = "EXTRA_COOKIE";
    private static final String EXTRA_LOGO = "EXTRA_LOGO";
    private static final String EXTRA_NAME = "EXTEA_NAME";
    private static final String EXTRA_ID = "EXTRA_ID";
    private static final String EXTRA_EMAIL = "EXTRA_EMAIL";
    private static final String EXTRA_CATEGORY = "EXTRA_CATEGORY";
    private static final String EXTRA_ROOM_NAME = "EXTRA_ROOM_NAME";
    private static final String EXTRA_ROOM_TYPE = "EXTRA_ROOM_TYPE";

    private static final int MSG_ID_NEXT = 0;
    private static final int MSG_ID_GET_ROOM_INFO = 1;
    private static final int MSG_ID_SEARCH = 2;
    private static final int MSG_ID_UPDATE = 3;
    private static final int MSG_ID_ADD_CONTACT = 4;
    private static final int MSG_ID_DELETE_CONTACT = 5;

    private static final int MSG_ID_ROOM_TYPE = 6;
    private static final int MSG_ID_CREATE_TEMP_ROOM = 7;

    private static final int MSG_ID_CHECK_AUTH = 8;
    private static final int MSG_ID_LOGIN_TEMP_USER = 9;
    private static final int MSG_ID_REGISTE = 10;
    private static final int MSG_ID_GET_VERIFY_CODE = 11;
    private static final int MSG_ID_UPDATE_PHONE = 12;
    private static final int MSG_ID_INVITE = 13;

    private SytarexService mService;
    private Handler mHandler;

    /**
     * Queued actions keyed by id. An id leaves the map when nextAction takes it or when
     * cancelAction removes it.
     */
    private final SparseArray<Message> mActionMap;
    /**
     * mLatestId is the last id handed out, and ids start at 1. mCurrentId is the last id
     * nextAction stepped to. mCanceledId marks a taken but not yet started action for cancelation.
     * mRunningId holds the id inside doAction, or -1 once it ends.
     */
    private int mLatestId;
    private int mCurrentId;
    private int mCanceledId;
    private int mRunningId;

    private SharedPreferences mPreferences;

    private SyncTaskHandler<AbsSyncTask> mSyncHandler;

    private HandlerThread mDownloadThread;
    @SuppressWarnings("unused")
    private boolean mIsDownloading;
    private Handler mDownloadHandler;
    private String mDeviceId;
    private String mUserId;

    public ContactService(SytarexService service) {
        mService = service;
        mActionMap = new SparseArray<Message>();
        mPreferences = service.getSharedPreferences(PREFERENCE_USER,
                Context.MODE_PRIVATE);

        mSyncHandler = new SyncTaskHandler<AbsSyncTask>();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
        // Listens for login and logout events, then queues an immediate contact refresh. That
        // refresh only adds a sync task if a user is already logged in.
        mService.registerEventListener("action:user_logined", this);
        mService.registerEventListener("action:user_logout", this);
        updateContacts();
    }

    @Override
    public void onDestroy() {
        // Quits only the download thread's looper, and only if that thread was ever created. The
        // action handler runs on the service's API looper and is not stopped here.
        if (mDownloadThread != null) {
            getLooper().quit();
        }
    }

    @Override
    public void onEventSent(Intent intent) {

    }

    @Override
    public void onReceiveEvent(ISytarexService sender, Intent intent) {
        String action = intent.getAction();
        // On login a contact refresh is queued. On logout both local tables are emptied and the
        // TimeCache entries are reset, KEY_CONTACTS to 0 and PhoneContactLastUpdateTime to null,
        // so the next user's sync does not start from the previous user's timestamps.
        if (TextUtils.equals(action, "action:user_logined")) {
            String account = intent.getStringExtra("extra_account");
            updateContacts();
        } else if (TextUtils.equals(action, "action:user_logout")) {
            mService.getContentResolver().delete(ContactData.getContentUri(),
                    null, null);
            mService.getContentResolver().delete(
                    PhoneContact.getContentUri(), null, null);
            SharedPreferences spContacts = mService.getSharedPreferences(
                    "TimeCache", Context.MODE_PRIVATE);
            spContacts.edit().putLong("KEY_CONTACTS", 0).commit();
            spContacts.edit().putString("PhoneContactLastUpdateTime", null)
                    .commit();
        }
    }

    @Override
    public void onReceiveAction(Intent intent) {

    }

    @Override
    public long needKeepService() {
        return 0;
    }

    /**
     * The id is assigned and stored under the lock, so concurrent callers get distinct ids in
     * order. Removing a pending MSG_ID_NEXT before posting one keeps at most one queued, which
     * prevents several actions being pulled at once.
     */
    private int addAction(Message msg) {
        int id = -1;
        synchronized (this) {
            id = mLatestId + 1;
            mLatestId = id;
            mActionMap.put(id, msg);
        }
        Handler h = getHandler();
        h.removeMessages(MSG_ID_NEXT);
        h.sendEmptyMessage(MSG_ID_NEXT);
        return id;
    }

    /**
     * Creates the action handler lazily on the service's API looper. Every action therefore runs
     * on that thread, one after another.
     */
    private synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new ActionHandler(mService.getApiLooper());
        }
        return mHandler;
    }

    /**
     * Steps mCurrentId forward until it finds a stored action or the map is empty. For example,
     * with ids 1 and 3 stored (2 was canceled), after taking 1 the next call skips 2 and returns
     * 3. Each visited id is removed from the map.
     */
    private synchronized Message nextAction() {
        Message result = null;
        while (result == null && mActionMap.size() > 0) {
            result = mActionMap.get(++mCurrentId);
            mActionMap.remove(mCurrentId);
        }
        return result;
    }

    public int register(String phoneNumber, String password, String verifyCode,
            ICallback callback) {
        Message msg = getHandler().obtainMessage(MSG_ID_REGISTE, callback);
        Bundle bundle = msg.getData();
        bundle.putString(EXTRA_PHONE, phoneNumber);
        bundle.putString(EXTRA_PASSWORD, password);
        bundle.putString(EXTRA_VERFY_CODE, verifyCode);
        return addAction(msg);
    }

    public int loginTempUser(ICallback callback) {
        Message msg = getHandler().obtainMessage(MSG_ID_LOGIN_TEMP_USER,
                callback);
        return addAction(msg);
    }

    /**
     * Runs one action on the handler thread. The callback is whatever ICallback was attached as
     * msg.obj, and it receives the Result whether the action succeeded or threw.
     */
    private Result doAction(Message msg, boolean inRetry) {
        @SuppressWarnings("unused")
        Bundle data = (msg == null) ? null : msg.peekData();
        Result result = new Result();
        ICallback callback = null;
        if (msg.obj != null && msg.obj instanceof ICallback) {
            callback = (ICallback) msg.obj;
        }

        OnlineInterviewService iis = (OnlineInterviewService) (mService
                .getSubService("online_interview"));
        SytarexApi api = iis.getSytarexApi();
        try {

            // When cancelAction marked this id after nextAction took it, the InterruptedException
            // lands in the catch below. The callback then gets an error result and the work is
            // skipped. Otherwise mRunningId records the id, so a later cancel can interrupt the
            // thread.
            synchronized (this) {
                if (mCanceledId == mCurrentId) {
                    throw new InterruptedException();
                }
                mRunningId = mCurrentId;
            }

            switch (msg.what) {

            case MSG_ID_SEARCH:
                String key = msg.getData().getString(EXTRA_KEY_WORD);
                doSearch(key, api, result);
                break;
            case MSG_ID_ADD_CONTACT:
                String userID = msg.getData().getString("user_id");
                doAddContact(userID, result, api);
                break;
            case MSG_ID_DELETE_CONTACT:
                ArrayList<String> contactIDs = msg.getData()
                        .getStringArrayList("contact_id");
                doDeleteContact(contactIDs, result, api);
                break;

            case MSG_ID_UPDATE:
                doUpdateContacts();
                break;
            case MSG_ID_UPDATE_PHONE:
                doUpdatePhoneContacts();
                break;
            case MSG_ID_INVITE:
                ArrayList<String> phones = msg.getData().getStringArrayList(
                        EXTRA_PHONE_INVITE);
                doInvitePhoneContacts(phones, result, api);
                break;
            }
            synchronized (this) {
                mRunningId = -1;
            }
        } catch (Throwable t) {
            synchronized (this) {
                mRunningId = -1;
            }
            if (t instanceof SytarexException) {
                if (((SytarexException) t).isAutExpired() && !inRetry) {
                }
            }
            Log.e(LOG_TAG, "Meet exception when handle action.", t);
            result.setError(t);
            result.setMessage(t.getMessage());
        }
        if (callback != null)
            callback.done(result);
        return result;
    }

    /**
     * Passes the keyword to searchUser with the fixed arguments 0 and 20, and returns the list
     * from the response as the result.
     */
    private void doSearch(String key, SytarexApi api, Result result)
            throws Exception {
        ContactResult cr = api.searchUser(0, 20, key);
        result.setResult(cr.data.lists);
    }

    @Override
    public int addContact(String userID, ICallback callback) {
        Message msg = getHandler().obtainMessage(MSG_ID_ADD_CONTACT, callback);
        msg.getData().putString("user_id", userID);
        return addAction(msg);
    }

    @Override
    public int deleteContact(ArrayList<String> contactIDs, ICallback callback) {
        Message msg = getHandler()
                .obtainMessage(MSG_ID_DELETE_CONTACT, callback);
        msg.getData().putStringArrayList("contact_id", contactIDs);
        return addAction(msg);
    }

    @Override
    public int updateContacts() {
        Message msg = getHandler().obtainMessage(MSG_ID_UPDATE);
        return addAction(msg);
    }

    @Override
    public int updatePhoneContacts() {
        Message msg = getHandler().obtainMessage(
                ContactService.MSG_ID_UPDATE_PHONE);
        return addAction(msg);
    }

    @Override
    public int invitePhoneContacts(ArrayList<String> phones, ICallback callback) {
        Message msg = getHandler().obtainMessage(
                ContactService.MSG_ID_INVITE, callback);
        msg.getData().putStringArrayList(EXTRA_PHONE_INVITE, phones);
        return addAction(msg);
    }

    @Override
    public synchronized boolean cancelAction(int id) {
        Message msg = mActionMap.get(id);
        boolean result = msg != null;
        if (result) {
            mActionMap.remove(id);
            msg.recycle();
        } else if (id == mRunningId) {
            try {
                getHandler().getLooper().getThread().interrupt();
            } catch (Throwable ignored) {
            }
        } else if (id == mCurrentId) {
            mCanceledId = id;
        }
        return result;
    }

    @Override
    public int search(String tag, ICallback callback) {
        Message msg = getHandler().obtainMessage(MSG_ID_SEARCH, callback);
        msg.getData().putString(EXTRA_KEY_WORD, tag);
        return addAction(msg);
    }

    /**
     * Returns the download thread's looper, starting a new HandlerThread named "DownloadFile" when
     * none exists or the old one has died.
     */
    public Looper getLooper() {
        HandlerThread ht = mDownloadThread;
        if (ht == null || !ht.isAlive()) {
            ht = new HandlerThread("DownloadFile");
            ht.setPriority(Thread.NORM_PRIORITY);
            ht.start();
            mDownloadThread = ht;
        }
        return ht.getLooper();
    }

    /**
     * Serializes actions: MSG_ID_NEXT takes the next queued Message and sends it to this same
     * handler. Handling that action then posts MSG_ID_NEXT again, so the queue advances only after
     * the previous action finishes.
     */
    private class ActionHandler extends Handler {
        public ActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ID_NEXT:
                Message action = nextAction();
                if (action != null) {
                    // The queued Message was obtained from this handler, so sending it delivers
                    // its own what, obj and data to the action cases below.
                    sendMessage(action);
                }
                break;
            case MSG_ID_GET_ROOM_INFO:
            case MSG_ID_SEARCH:
            case MSG_ID_UPDATE:
            case MSG_ID_ADD_CONTACT:
            case MSG_ID_DELETE_CONTACT:
            case MSG_ID_ROOM_TYPE:
            case MSG_ID_CREATE_TEMP_ROOM:
            case MSG_ID_CHECK_AUTH:
            case MSG_ID_LOGIN_TEMP_USER:
            case MSG_ID_REGISTE:
            case MSG_ID_GET_VERIFY_CODE:
            case MSG_ID_UPDATE_PHONE:
            case MSG_ID_INVITE:
                try {
                    doAction(msg, false);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Meet excrption", e);
                }
                // Posting the next step after every action, even a failed one, keeps later actions
                // from stalling.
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
     * Adds a ContactSyncTask only when a user is logged in. With no user, the update action ends
     * without work.
     */
    private void doUpdateContacts() {
        OnlineInterviewService iis = (OnlineInterviewService) (mService
                .getSubService("online_interview"));
        if (iis.getUser() != null) {
            mSyncHandler.addTask(new ContactSyncTask(null, mSyncHandler,
                    iis.getSytarexApi(), mService), true);
        }
    }

    /**
     * A phone-contact sync needs the device id and a fresh user id from the server. If fetching
     * the user id throws, the exception is printed and no task is added, and the action still
     * completes without an error result.
     */
    private void doUpdatePhoneContacts() {
        OnlineInterviewService iis = (OnlineInterviewService) (mService
                .getSubService("online_interview"));
        User user = iis.getUser();
        if (user != null) {
            SytarexApi api = iis.getSytarexApi();
            try {
                mSyncHandler.addTask(new PhoneContactSyncTask(null,
                        mSyncHandler, iis.getSytarexApi(),
                        mService, getDeviceId(), getUserId(api), user), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A response code of 0 counts as success; any other code returns false with the server's
     * message. A phone-contact refresh is queued afterwards in both cases.
     */
    private void doInvitePhoneContacts(ArrayList<String> phones, Result result,
            SytarexApi api) throws Exception {
        ResponseResult rr = api.invitePhoneContact(getUserId(api), phones);
        if (rr.getCode() == 0) {
            result.setResult(true);
        } else {
            result.setResult(false);
            result.setMessage(rr.getMessage());
        }
        updatePhoneContacts();
    }

    /**
     * Computes the device id once through PhoneContactUtils.getUniquePsuedoID and reuses it while
     * it is non-empty.
     */
    private String getDeviceId() {
        if (TextUtils.isEmpty(mDeviceId)) {
            mDeviceId = PhoneContactUtils.getUniquePsuedoID();
        }
        return mDeviceId;
    }

    /**
     * Fetches the user info from the server on every call and overwrites mUserId; the cached field
     * is never read in place of the request.
     */
    private String getUserId(SytarexApi api) throws Exception {
        mUserId = api.getUserInfo().data.user.getID();
        return mUserId;
    }

    /**
     * If the server call throws, nothing else runs. Otherwise refreshes are queued behind this
     * action, phone contacts only when that table already has rows, and contacts always. The
     * result reflects the response code, with 0 meaning success.
     */
    private void doAddContact(String userID, Result result, SytarexApi api)
            throws Exception {
        ResponseResult rr = api.addContact(userID);
        Cursor cursor = mService.getContentResolver().query(
                PhoneContact.getContentUri(), null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            updatePhoneContacts();
        }
        if (cursor != null) {
            cursor.close();
        }
        updateContacts();
        if (rr.getCode() == 0) {
            result.setResult(true);
        } else {
            result.setResult(false);
            result.setMessage(rr.getMessage());
        }
    }

    private void doDeleteContact(ArrayList<String> contactIDs, Result result,
            SytarexApi api) throws Exception {
        // The server call comes first, so if it throws no local rows are removed. Once it returns,
        // matching rows are deleted locally by contact_id using an IN list built by
        // SQLUtility.genInValue, whatever the response code.
        ResponseResult rr = api.deleteContact(contactIDs);
        String[] args = new String[contactIDs.size()];
        contactIDs.toArray(args);
        String inselection = String.format("%s IN ( %s )", "contact_id",
                SQLUtility.genInValue(args));
        mService.getContentResolver().delete(ContactData.getContentUri(),
                inselection, null);
        // The contact refresh and, when local phone contacts exist, a phone-contact refresh are
        // queued behind this action so both tables are rebuilt from the server.
        updateContacts();
        Cursor cursor = mService.getContentResolver().query(
                PhoneContact.getContentUri(), null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            updatePhoneContacts();
        }
        if (cursor != null) {
            cursor.close();
        }
        if (rr.getCode() == 0) {
            result.setResult(true);
        } else {
            result.setResult(false);
            result.setMessage(rr.getMessage());
        }
    }
}
