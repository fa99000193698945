/*
 * Runs conference requests one at a time on the service's API looper and keeps the local
 * conference, file and history-record tables in step with the signed-in account. Each public
 * request method packs its arguments into a Message bundle. addAction stores that Message under a
 * new, increasing id and posts MSG_ID_NEXT. ActionHandler then takes the lowest pending id through
 * nextAction, sends that Message back to itself, runs it in doAction, and posts MSG_ID_NEXT again.
 * The returned id lets callers call cancelAction, which acts differently when the action is still
 * queued, already dequeued or running. onStart registers for login and logout events, which queue
 * a resync or wipe the local data.
 */
package cn.sytarex.service.conference;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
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

import cn.sytarex.sdk.SytarexApi;
import cn.sytarex.sdk.SytarexException;
import cn.sytarex.sdk.model.ConferenceInfoResult;
import cn.sytarex.sdk.model.ContactInfo;
import cn.sytarex.sdk.model.ContactResult;
import cn.sytarex.sdk.model.CreateRoomResult;
import cn.sytarex.sdk.model.CreateRoomServerResult;
import cn.sytarex.sdk.model.GetAudioServerResult;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.ISytarexService;
import cn.sytarex.service.SytarexService;
import cn.sytarex.service.Result;
import cn.sytarex.service.account.OnlineInterviewService;
import cn.sytarex.service.provider.AbsSubProvider;
import cn.sytarex.service.provider.AbsSyncTask;
import cn.sytarex.service.provider.SytarexProvider;
import cn.sytarex.service.provider.SyncTaskHandler;
import cn.sytarex.support.SQLUtility;

import java.util.ArrayList;

public class ConferenceService implements ISytarexService,IConferenceService {
    private static final String LOG_TAG = "OfflineInterviewService";
    private static final String PREFERENCE_USER = "user";

    private static final String EXTRA_KEY_WORD = "EXTRA_KEY_WORD";
    
    /**
     * Internal wake-up message that tells ActionHandler to dequeue and dispatch the next pending
     * action; it is handled on its own and never reaches doAction.
     */
    private static final int MSG_ID_NEXT = 0;

    /**
     * Message codes for queued actions; ActionHandler passes each of these to doAction, whose
     * switch chooses the work for the codes it lists.
     */
    private static final int MSG_ID_GET_ROOM_INFO = 1;
    private static final int MSG_ID_SEARCH = 2;
    private static final int MSG_ID_UPDATE_CONFERENCE = 3;
    private static final int MSG_ID_UPDATE_FILE = 4;
    private static final int MSG_ID_CREATE_CONFERENCE = 5;
    private static final int MSG_ID_DELETE_CONFERENCE = 6;
    private static final int MSG_ID_CONFERENCE_DETAIL = 7;
    private static final int MSG_ID_CREATE_TEMP_ROOM = 8;
    private static final int MSG_ID_REPORT_ENTER_ROOM = 9;
    private static final int MSG_ID_CREATE_HISTORY_RECORD = 10;
    private static final int MSG_ID_UPDATE_HISTORY_RECORD = 11;
    private static final int MSG_ID_GET_AUDIO_SERVER = 12;
    
    private SytarexService mService;
    /**
     * Actions waiting to run, keyed by the id addAction returned, and guarded by this object's
     * lock; cancelAction removes entries so that nextAction steps over them.
     */
    private final SparseArray<Message> mActionMap;

    /**
     * Id most recently taken out of mActionMap by nextAction; doAction treats it as the id of the
     * message it is handling.
     */
    private int mCurrentId;

    /**
     * Last id handed out by addAction; ids start at 1 and grow by one per action, so mCurrentId
     * can walk them in order.
     */
    private int mLatestId;

    /**
     * Id of the action whose API work is in progress. It is set to -1 when that work returns or
     * throws.
     */
    private int mRunningId;

    /**
     * Set by cancelAction when its target has already been dequeued but has not started; doAction
     * compares it with mCurrentId and aborts with InterruptedException.
     */
    private int mCanceledId;

    private SytarexApi mSytarexApi;

    private Handler mHandler;

    private SharedPreferences mPreferences;

    private boolean mIsDownloading;

    private Handler mDownloadHandler;

    private HandlerThread mDownloadThread;
    /**
     * Runs the conference and file sync tasks that doUpdateConference and doUpdateFile queue.
     */
    private SyncTaskHandler<AbsSyncTask> mSyncHandler;

    public ConferenceService(SytarexService service){
        this.mService = service;
        mActionMap = new SparseArray<Message>();
        mPreferences = service.getSharedPreferences(PREFERENCE_USER,
                Context.MODE_PRIVATE);
        mSyncHandler = new SyncTaskHandler<AbsSyncTask>();
    }
    
    /**
     * Builds the four sub-providers, for conferences, files, participants and history records,
     * that serve this module's tables under the given authority.
     */
    public static ArrayList<AbsSubProvider<SytarexProvider>> createProvider(SytarexProvider provider,String authority){
        ArrayList<AbsSubProvider<SytarexProvider>> list = new ArrayList<AbsSubProvider<SytarexProvider>>(4);
        list.add(new ConferenceProvider(provider,authority));
        list.add(new FileProvider(provider,authority));
        list.add(new ParticipantProvider(provider,authority));
        list.add(new HistoryRecordProvider(provider,authority));
        return list;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
        // Subscribes to the two account events that onReceiveEvent acts on.
        mService
                .registerEventListener("action:user_logined", this);
        mService
                .registerEventListener("action:user_logout", this);
    }

    @Override
    public void onDestroy() {
        // The null check comes first because getLooper starts a new HandlerThread whenever none is
        // alive.
        if(mDownloadThread != null){
            getLooper().quit();
        }
    }

    @Override
    public void onReceiveEvent(ISytarexService sender, android.content.Intent event) {
        String eventType = event.getAction();
        // After login, queues a file sync and then a conference sync. Both go through the action
        // queue, so they run in that order, after any actions already pending.
        if (TextUtils.equals(eventType, "action:user_logined")) {
            event.getStringExtra("extra_account");
            updateFile();
            updateConference();
        }else if (TextUtils.equals(eventType, "action:user_logout")) {
            mService.getContentResolver().delete(File.getContentUri(), null, null);
            mService.getContentResolver().delete(Conference.getContentUri(), null, null);
            SharedPreferences spContacts = mService
                    .getSharedPreferences("TimeCache", Context.MODE_PRIVATE);
            spContacts.edit().putLong("KEY_FILES", 0)
                    .putLong("KEY_CONFERENCES", 0)
                    .commit();
            mService.getContentResolver().delete(HistoryRecord.getContentUri(), null, null);
        }
    }

    @Override
    public void onEventSent(android.content.Intent event) {
    }

    @Override
    public void onReceiveAction(android.content.Intent action) {
    }

    @Override
    public long needKeepService() {
        return 0;
    }

    /**
     * Queues msg and returns its id. The id is taken under the lock, so concurrent callers get
     * distinct, consecutive ids. Any pending MSG_ID_NEXT is removed before a new one is sent, so
     * back-to-back calls do not pile up wake-ups. An extra wake-up is harmless, because nextAction
     * then returns null.
     */
    private int addAction(Message msg) {
        int id;
        synchronized (this) {
            id = ++mLatestId;
            mActionMap.put(id, msg);
        }
        Handler handler = getHandler();
        handler.removeMessages(MSG_ID_NEXT);
        handler.sendEmptyMessage(MSG_ID_NEXT);
        return id;
    }

    /**
     * Creates the ActionHandler lazily on the service's API looper; the method is synchronized so
     * that racing callers share one handler.
     */
    private synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new ActionHandler(mService.getApiLooper());
        }
        return mHandler;
    }

    /**
     * Advances mCurrentId until it reaches an id still in the map, removing that entry. Ids of
     * cancelled actions are stepped over. Example: with pending ids {3, 5}, a cancelled 4 and
     * mCurrentId 2, the first call returns 3; the next call passes 4 and returns 5. Once the map
     * is empty it returns null.
     */
    private synchronized Message nextAction() {
        Message result = null;
        while (result == null && mActionMap.size() > 0) {
            result = mActionMap.get(++mCurrentId);
            mActionMap.remove(mCurrentId);
        }
        return result;
    }

    /**
     * Runs one queued action and always reports back. The Result carries either the value set by a
     * do* helper or the thrown error. If msg.obj is an ICallback, it receives that Result on the
     * API looper thread. The API client is fetched from the "online_interview" sub-service on
     * every call.
     */
    private Result doAction(Message msg, boolean local) {
        Bundle datas = msg == null ? null : msg.peekData();
        Result result = new Result();
        ICallback callback = msg.obj != null &&
                msg.obj instanceof ICallback ? (ICallback) msg.obj : null;
        OnlineInterviewService meetService = (OnlineInterviewService) mService
                .getSubService(
                        "online_interview");
        SytarexApi api = meetService.getSytarexApi();
        try {
            // The cancel check and the mRunningId assignment hold the same lock as cancelAction. A
            // cancel that lands before this block aborts the action; one that lands after it
            // interrupts the thread instead.
            synchronized (this) {
                if (mCanceledId == mCurrentId) {
                    throw new InterruptedException();
                }
                mRunningId = mCurrentId;
            }
            // A code with no case here ends with an empty Result.
            switch (msg.what) {
                case MSG_ID_GET_AUDIO_SERVER:
                {
                    String room_name = msg.getData().getString("room_name");
                    doGetAudioServer(room_name, api, result);
                }
                break;
                case MSG_ID_SEARCH: {
                    String contactName = msg.getData()
                            .getString(EXTRA_KEY_WORD);
                    doSearch(contactName, api, result);
                }
                break;

                case MSG_ID_UPDATE_CONFERENCE:
                    doUpdateConference();
                    break;

                case MSG_ID_UPDATE_FILE:
                    doUpdateFile();
                    break;
                case MSG_ID_CREATE_CONFERENCE:
                    Bundle data = msg.getData();
                    String title = data.getString("title");
                    String category = data.getString("category");
                    String description = data.getString(("description"));
                    String startTime = data.getString("start_time");
                    long duration = data.getLong("duration");
                    String password = data.getString("password");
                    String type = data.getString("type");
                    ArrayList<String> contacts = data.getStringArrayList("participant_ids");
                    ArrayList<ContactInfo> users = (ArrayList<ContactInfo>) data.getSerializable("unregistered_users");
                    doCreateConference(title, category, type, description, startTime, duration, password, result, contacts, users, api);
                    break;
                case MSG_ID_DELETE_CONFERENCE:
                    ArrayList<String> conferenceIDs = msg.getData().getStringArrayList("interview_ids");
                    doDeleteConference(conferenceIDs, api);
                    break;
                case MSG_ID_CONFERENCE_DETAIL:
                    String conferenceID = msg.getData().getString("interview_id");
                    doGetConferenceDetail(conferenceID, api, result);
                    break;
                case MSG_ID_CREATE_TEMP_ROOM:
                    // datas is the same bundle that createTempRoom filled through getData.
                    String category2 = datas.getString("category");
                    String type2 = datas.getString("type");
                    ArrayList<String> userIDs = datas.getStringArrayList("participant_ids");
                    // A temporary room is created like a conference with no title, description,
                    // start time or password and a duration of 0.
                    doCreateConference(null, category2, type2, null, null, 0, null, result,
                            userIDs, null, api);
                    break;
                case MSG_ID_REPORT_ENTER_ROOM:
                    String roomName = datas.getString("room_name");
                    doReportEnterRoom(roomName, api);
                    break;
                case MSG_ID_CREATE_HISTORY_RECORD:
                {
                    data = msg.getData();
                    String room_name = data.getString("room_name");
                    String caller = data.getString("caller");
                    String callee = data.getString("callee");
                    String time = data.getString("time");
                    boolean connect_status = data.getBoolean("connect_status");
                    type = data.getString("type");
                    doCreateHistoyRecord(room_name, caller, callee, type, time, connect_status, result, api);
                }
                    break;
            }
            synchronized (this) {
                // mRunningId is cleared on both the success and the error path, so cancelAction
                // stops interrupting the thread for this id.
                mRunningId = -1;
            }

        } catch (Throwable e) {
            synchronized (this) {
                mRunningId = -1;
            }
            // An expired-authentication error logs the user out of the "online_interview"
            // sub-service before the error is recorded.
            if (e instanceof SytarexException) {
                SytarexException ex = (SytarexException) e;
                if (ex.isAutExpired()) {
                    OnlineInterviewService serivice = (OnlineInterviewService) mService
                            .getSubService(
                                    "online_interview");
                    serivice.logout();
                }
                result.setMessage(e.getMessage());
            }
            Log.e(LOG_TAG, "Meet exception when handle action.", e);
            result.setError(e);
        }

        // Runs for successes, failures and cancellations alike; a cancelled action arrives with an
        // InterruptedException as its error.
        if (callback != null) {
            callback.done(result);
        }
        return result;
    }

    private void doGetAudioServer(String room_name, SytarexApi api, Result result)
            throws Exception {
        String roomName = room_name;
        GetAudioServerResult audioServerResult = api.getAudioServer(roomName);
        result.setResult(audioServerResult.data);
    }

    private void doSearch(String keyword, SytarexApi api, Result result)
            throws Exception {
        ContactResult contactResult;
        // Fetches contacts that match keyword, passing the fixed arguments 0 and 20, and hands
        // back only the list portion.
        contactResult = api.getContacts(0, 20,keyword,null);
        result.setResult(contactResult.data.lists);
    }

    @Override
    public int deleteConference(ArrayList<String> conferenceIDs, ICallback callback) {
        // Queues a delete of the given ids; doDeleteConference removes them on the server and then
        // from the local table.
        Message message = getHandler().obtainMessage(MSG_ID_DELETE_CONFERENCE, callback);
        Bundle bundle = message.getData();
        bundle.putStringArrayList("interview_ids", conferenceIDs);
        return addAction(message);
    }

    @Override
    public int createConference(String title, String description, String category, String type,
                                String startTime, long lastTime, String password, 
                                ArrayList<String> contactIDs, ArrayList<ContactInfo> unregisteredUsers, ICallback callback) {
        Message message = getHandler().obtainMessage(MSG_ID_CREATE_CONFERENCE, callback);
        Bundle bundle = message.getData();
        bundle.putString("title", title);
        bundle.putString("description", description);
        bundle.putString("category", category);
        bundle.putString("start_time", startTime);
        // lastTime is stored as "duration" and divided by 1000 in doCreateConference before it is
        // sent.
        bundle.putLong("duration", lastTime);
        bundle.putString("password", password);
        bundle.putString("type", type);
        bundle.putStringArrayList("participant_ids", contactIDs);
        bundle.putSerializable("unregistered_users", unregisteredUsers);
        return addAction(message);
    }

    @Override
    public int createHistoryRecord(String room_name, String caller, String callee, String type, String time, boolean connect_status , ICallback callback) {
        // The record is written only to the local history table, so the callback's Result carries
        // no value.
        Message message = getHandler().obtainMessage(MSG_ID_CREATE_HISTORY_RECORD, callback);
        Bundle bundle = message.getData();
        bundle.putString("room_name", room_name);
        bundle.putString("caller", caller);
        bundle.putString("callee", callee);
        bundle.putString("type", type);
        bundle.putString("time", time);
        bundle.putBoolean("connect_status", connect_status);
        return addAction(message);
    }
    
    @Override
    public int getConferenceDetail(String conferenceID , ICallback callback) {
        Message message = getHandler().obtainMessage(MSG_ID_CONFERENCE_DETAIL, callback);
        message.getData().putString("interview_id", conferenceID);
        return addAction(message);
    }


    @Override
    public int getAudioServer(String room_name, ICallback callback) {
        Message message = getHandler().obtainMessage(MSG_ID_GET_AUDIO_SERVER, callback);
        message.getData().putString("room_name", room_name);
        return addAction(message);
    }

    @Override
    public int createTempRoom(String type , String category ,ArrayList<String> userIDs, ICallback callback){
        Message message = getHandler().obtainMessage(MSG_ID_CREATE_TEMP_ROOM, callback);
        message.getData().putString("category", category);
        message.getData().putString("type", type);
        message.getData().putStringArrayList("participant_ids", userIDs);
        return addAction(message);
    }

    @Override
    public int updateConference() {
        Message message = getHandler().obtainMessage(MSG_ID_UPDATE_CONFERENCE);
        return addAction(message);
    }
    
    @Override
    public int reportEnterRoom(String roomName){
        // Queued without a callback, so the caller learns nothing about success or failure.
        Message message = getHandler().obtainMessage(MSG_ID_REPORT_ENTER_ROOM);
        message.getData().putString("room_name", roomName);
        return addAction(message);
    }

    @Override
    public int updateFile() {
        Message message = getHandler().obtainMessage(MSG_ID_UPDATE_FILE);
        return addAction(message);
    }

    @Override
    public synchronized boolean cancelAction(int id) {
        Message msg = mActionMap.get(id);
        boolean canceled = msg != null;

        if (canceled) {
            mActionMap.remove(id);
            msg.recycle();

        } else if (id == mRunningId) {
            Handler handler = getHandler();
            try {
                // An interrupt only affects work that responds to interrupts, and any error thrown
                // here is ignored.
                handler.getLooper().getThread().interrupt();
            } catch (Throwable e) {
            }
        } else if (id == mCurrentId) {
            mCanceledId = id;

        }
        return canceled;
    }

    @Override
    public int search(String key, ICallback callback) {
        Message message = getHandler().obtainMessage(MSG_ID_SEARCH, callback);
        message.getData().putString(EXTRA_KEY_WORD, key);
        return addAction(message);
    }

    /**
     * Serialises actions on the API looper: each action message is handled to completion before
     * MSG_ID_NEXT fetches the next one.
     */
    private class ActionHandler extends Handler {

        public ActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_ID_NEXT:
                    Message next = nextAction();
                    // The dequeued Message is sent back to this handler, so it is processed as an
                    // ordinary action message below.
                    if (next != null) sendMessage(next);
                    break;

                case MSG_ID_GET_ROOM_INFO:
                case MSG_ID_SEARCH:
                case MSG_ID_UPDATE_CONFERENCE:
                case MSG_ID_UPDATE_FILE:
                case MSG_ID_CREATE_CONFERENCE:
                case MSG_ID_DELETE_CONFERENCE:
                case MSG_ID_CONFERENCE_DETAIL:
                case MSG_ID_CREATE_TEMP_ROOM:
                case MSG_ID_REPORT_ENTER_ROOM:
                case MSG_ID_CREATE_HISTORY_RECORD:
                case MSG_ID_GET_AUDIO_SERVER:
                    try {
                        doAction(msg, false);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Meet excrption", e);
                    }
                    // Posting MSG_ID_NEXT after each action keeps the queue draining until
                    // nextAction returns null.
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
     * Returns the looper of the "DownloadFile" thread, starting a new thread if none exists or the
     * last one has ended. The method is not synchronized.
     */
    public Looper getLooper() {
        HandlerThread t = mDownloadThread;
        if (t == null || !t.isAlive()) {
            t = new HandlerThread("DownloadFile");
            t.setPriority(Thread.NORM_PRIORITY);
            t.start();
            mDownloadThread = t;
        }
        return t.getLooper();
    }
    
    private void doUpdateConference(){
        OnlineInterviewService onlineInterviewService = (OnlineInterviewService)mService.getSubService("online_interview");
        // The sync is skipped when no user is signed in.
        if(onlineInterviewService.getUser() != null) {
            SytarexApi api = onlineInterviewService
                    .getSytarexApi();
            mSyncHandler.addTask(new ConferenceSyncTask(null, mSyncHandler, api, mService), true);
        }
    }


    private void doUpdateFile(){
        OnlineInterviewService meetService = (OnlineInterviewService)mService.getSubService("online_interview");
        if(meetService.getUser() != null){
            SytarexApi api = meetService.getSytarexApi();
            mSyncHandler.addTask(new FileSyncTask(null, mSyncHandler, api, mService), true);
        }
    }
    
    private void doCreateConference(String title, String category, String type, String description,
                                    String startTime, long duration, String password, Result result,
                                    ArrayList<String> contactIDs, ArrayList<ContactInfo> users,
                                    SytarexApi api) throws Exception {
        // duration is divided by 1000 before it is sent, so 5400000 becomes 5400. This matches
        // ConferenceSyncTask, which multiplies expire_time by 1000 when it stores "duration".
        CreateRoomResult roomResult = api.createConference(title, category, type, startTime, duration/1000, password, description, null, null
                ,contactIDs, users);
        // The new room's audio server is fetched in the same action, so the callback receives both
        // results together as one CreateRoomServerResult.
        GetAudioServerResult audioServerResult = api.getAudioServer(roomResult.data.room_name);
        CreateRoomServerResult serverResult = new CreateRoomServerResult();
        serverResult.createRoomResult = roomResult;
        serverResult.serverResult = audioServerResult;
        result.setResult(serverResult);
        // These calls go through addAction, so they run as separate actions after this one, and
        // their outcomes never reach this action's callback.
        reportEnterRoom(roomResult.data.room_name);
        updateConference();
    }

    private void doCreateHistoyRecord(String room_name, String caller, String callee, String type, String time, boolean connect_status, Result result ,SytarexApi api) throws Exception {
        ContentResolver contentResolver = mService.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("room_name", room_name);
        contentValues.put("caller", caller);
        contentValues.put("callee", callee);
        contentValues.put("type", type);
        contentValues.put("time", time);
        contentValues.put("connect_status", connect_status);
        contentResolver.insert(HistoryRecord.getContentUri(), contentValues);
    }


    private void doDeleteConference(ArrayList<String> conferenceIDs, SytarexApi api) throws Exception{
        // The server delete runs first; if it throws, the local rows stay in place.
        api.deleteConference(conferenceIDs);
        String[] arr = new String[conferenceIDs.size()];
        conferenceIDs.toArray(arr);
        // Builds a conference_id IN (...) clause from the ids with SQLUtility.genInValue.
        String inselection = String.format("%s IN ( %s )", "conference_id", SQLUtility.genInValue(arr));
        mService.getContentResolver().delete(Conference.getContentUri(), inselection, null);
    }

    private void doReportEnterRoom(String roomName, SytarexApi api)
            throws Exception {
        api.reportEnterRoom(roomName);
    }

    private void doGetConferenceDetail(String interviewID, SytarexApi api, Result result)
            throws Exception{
        ConferenceInfoResult _result = api.getConferenceDetail(interviewID);
        result.setResult(_result.data);
    }

}
