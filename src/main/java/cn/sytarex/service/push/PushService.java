/*
 * Links the main service to push delivery: on login and logout events it sets or clears the
 * MiPushClient alias and user account for that account, and it queues outgoing push requests for
 * the API. pushMessage packs a request into a Message, and addAction files it under a new id in
 * mActionMap and wakes ActionHandler on the main service's API looper with MSG_ID_NEXT. The
 * handler takes queued actions one at a time in id order through nextAction and runs each through
 * doAction. After each action it asks for the next one, so requests never overlap. cancelAction
 * reads and changes the same id counters under the object lock.
 */
package cn.sytarex.service.push;

import android.content.Intent;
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
import cn.sytarex.service.ICallback;
import cn.sytarex.service.ISytarexService;
import cn.sytarex.service.SytarexService;
import cn.sytarex.service.Result;
import cn.sytarex.service.account.OnlineInterviewService;
import cn.sytarex.service.contact.ContactProvider;
import cn.sytarex.service.contact.ContactSyncTask;
import cn.sytarex.service.provider.AbsSubProvider;
import cn.sytarex.service.provider.SytarexProvider;
import cn.sytarex.service.provider.SyncTaskHandler;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;

public class PushService implements ISytarexService, IPushService {

    private static final String LOG_TAG = "OfflineInterviewService";
    public final static String  APP_ID = "YOUR_MIPUSH_APP_ID";
    public final static String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    private static final int MSG_ID_NEXT = 0;

    private static final int MSG_ID_PUSH = 1;

    // message extras.
    private static final String EXTRA_DEST_USER = "EXTRA_DEST_USER";
    private static final String EXTRA_KEY_WORD = "EXTRA_KEY_WORD";
    private static final String EXTRA_PHONE = "EXTRA_PHONE";
    private static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";
    private static final String EXTRA_VERFY_CODE = "EXTRA_VERFY_CODE";
    private static final String EXTRA_PAYLOAD = "EXTRA_PAYLOAD";

    /**
     * Builds the sub-provider list for this service: a single ContactProvider bound to the given
     * provider and preference name.
     */
    public static ArrayList<AbsSubProvider<SytarexProvider>> createProvider(
            SytarexProvider sytarexProvider, String prefName) {
        ArrayList<AbsSubProvider<SytarexProvider>> list = new ArrayList<AbsSubProvider<SytarexProvider>>(1);
        list.add(new ContactProvider(sytarexProvider, prefName));
        return list;
    }

    /**
     * Main service.
     */
    private SytarexService mService;

    /**
     * Action id.
     */
    private int mLatestId;
    /**
     * Id of the last action taken from the queue; nextAction advances it one step at a time toward
     * mLatestId, and both start at 0, so the first action id is 1.
     */
    private int mCurrentId;
    /**
     * Id of the action doAction is executing, set just before dispatch and reset to -1 when it
     * finishes or fails; cancelAction checks it to decide whether to interrupt the looper thread.
     */
    private int mRunningId;
    /**
     * Set by cancelAction for an action already dequeued but not yet started; doAction throws
     * InterruptedException when it equals mCurrentId.
     */
    private int mCanceledId;

    /**
     * Action handler.
     */
    private Handler mHandler;
    /**
     * Action and IDs.
     */
    private final SparseArray<Message> mActionMap;

    private Handler mDownloadHandler;

    /**
     * Created lazily by getLooper, which starts a new thread if this one is no longer alive;
     * onDestroy quits its looper.
     */
    private HandlerThread mDownloadThread;
    private boolean mIsDownloading;

    private SyncTaskHandler<ContactSyncTask> mSyncHandler;
    /**
     * Registering for both account events here makes the push alias follow logins and logouts from
     * construction on, before onCreate.
     */
    public PushService(SytarexService mainService) {
        super();
        mService = mainService;
        mActionMap = new SparseArray<Message>();
        mSyncHandler = new SyncTaskHandler<ContactSyncTask>();

        mService.registerEventListener("action:user_logined", this);
        mService.registerEventListener("action:user_logout", this);


    }

    @Override
    public void onCreate() {
    }


    /**
     * Sets both the alias and the user account of the push client to the account name, with no
     * category.
     */
    private void registe(String accountName) {
        Log.i("MiPush", "Registe uid = " + accountName);
        MiPushClient.setAlias(mService, accountName, null);
        MiPushClient.setUserAccount(mService, accountName, null);
    }

    /**
     * Clears the same alias and user account that registe set.
     */
    private void unregiste(String accountName) {
        Log.i("MiPush", "Unregiste uid = " + accountName);
        MiPushClient.unsetAlias(mService, accountName, null);
        MiPushClient.unsetUserAccount(mService, accountName, null);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDestroy() {
        // Quits only when a download thread was ever created; its looper is reached through
        // getLooper.
        if (mDownloadThread != null) {
            getLooper().quit();
        }
    }

    @Override
    public void onEventSent(Intent intent) {
    }

    @Override
    public void onReceiveAction(Intent action) {
        String actionName = action.getAction();
        if (TextUtils.equals(actionName, "action:user_logined")) {
            String accountName = action.getStringExtra("extra_account");
            registe(accountName);
        } else if(TextUtils.equals(actionName, "action:user_logout")){
            action.getStringExtra("extra_account");
        }
    }

    @Override
    public void onReceiveEvent(ISytarexService source, Intent event) {
        String actionName = event.getAction();
        // Both events carry the account in the extra_account extra; login sets the push alias and
        // account, logout clears that pair.
        if (TextUtils.equals(actionName, "action:user_logined")) {
            String accountName = event.getStringExtra("extra_account");
            registe(accountName);
        } else if (TextUtils.equals(actionName, "action:user_logout")) {
            String accountName = event.getStringExtra("extra_account");
            unregiste(accountName);
        }
    }

    public long needKeepService() {
        return 0;
    }

    /**
     * Add action to queue.
     */
    private int addAction(Message msg) {
        // The id is taken and the message stored under one lock, so concurrent callers get
        // distinct, increasing ids; three calls on a fresh service return 1, 2 and 3.
        int id;
        synchronized (this) {
            id = ++mLatestId;
            mActionMap.put(id, msg);
        }
        Handler h = getHandler();
        // Dropping any pending MSG_ID_NEXT before sending one keeps at most one wake-up queued;
        // the handler re-posts it after each action, so one wake-up is enough to drain the map.
        h.removeMessages(MSG_ID_NEXT);
        h.sendEmptyMessage(MSG_ID_NEXT);
        return id;
    }

    /**
     * The handler is created on first use on the main service's API looper, so every action runs
     * on that looper's thread; synchronized so racing callers share one handler.
     */
    private synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new ActionHandler(mService.getApiLooper());
        }
        return mHandler;
    }

    /**
     * Take the next action from queue.
     */
    private synchronized Message nextAction() {
        // Advances mCurrentId, removing whatever sits at each id, until a message is found or the
        // map is empty. Ids cancelled while queued leave gaps that are skipped: after action 1
        // ran, with 2 cancelled and 3 queued, it checks 2, finds nothing, then returns 3. Returns
        // null when nothing is queued.
        Message msg = null;
        while (msg == null && mActionMap.size() > 0) {
            msg =  mActionMap.get(++mCurrentId);
            mActionMap.remove(mCurrentId);
        }
        return msg;
    }

    /**
     * This method runs in background thread. {@link ICallback} will be called
     * in current thread context with the {@link Result} of this action.
     * Specify and customize the behavior of each action.
     */
    private Result doAction(Message msg, boolean immedias) {
        Bundle b = msg == null ? null : msg.peekData();
        Result r = new Result();
        ICallback cb = null;
        // The callback travels as the message's obj; any other obj means no callback is made.
        if (msg.obj != null && msg.obj instanceof ICallback) {
            cb = (ICallback) msg.obj;
        }

        // The API client comes from the "online_interview" sub-service and is looked up again for
        // each action.
        OnlineInterviewService os = (OnlineInterviewService) mService.getSubService("online_interview");
        SytarexApi api = os.getSytarexApi();
        try {
            synchronized (this) {
                // A cancel that arrived after this action was dequeued but before it started takes
                // effect here: the action fails with InterruptedException, which the catch below
                // stores as the error for the callback.
                if (mCanceledId == mCurrentId) {
                    throw new InterruptedException();
                }
                mRunningId = mCurrentId;
            }
            // Only MSG_ID_PUSH has work; any other code passes through with the Result unchanged.
            switch (msg.what) {
                case MSG_ID_PUSH: {
                    ArrayList<String> destUsers = b.getStringArrayList(EXTRA_DEST_USER);
                    String payload = b.getString(EXTRA_PAYLOAD);
                    String description = b.getString("description");
                    String sound = b.getString("sound");
                    // A null or empty sound becomes "default" before the request is sent.
                    if (TextUtils.isEmpty(sound)) {
                        sound = "default";
                    }
                    // Every push from this queue is sent with type "call_ones".
                    doPushMessage(api, destUsers, payload, description, sound, "call_ones");
                    break;
                }
            }

            synchronized (this) {
                mRunningId = -1;
            }
        } catch (Throwable e) {
            // mRunningId is cleared on failure too, so a later cancelAction with this id does not
            // interrupt the looper thread.
            synchronized (this) {
                mRunningId = -1;
            }
            // For a SytarexException the exception message is also copied into the Result; every
            // throwable is logged and stored as the error.
            if (e instanceof SytarexException) {
                SytarexException ke = (SytarexException) e;
                if (ke.isAutExpired()) {
                }
                r.setMessage(e.getMessage());
            }
            Log.e(LOG_TAG, "Meet exception when handle action.", e);
            r.setError(e);
        }
        // The callback runs on the handler's looper thread after mRunningId has been reset, for
        // both success and failure.
        if (cb != null) {
            cb.done(r);
        }
        return r;
    }

    /**
     * Fetches up to 20 contacts matching key, starting at offset 0, and puts the contact list into
     * the result.
     */
    private void doSearch(String key, SytarexApi api, Result r) throws Exception {
        ContactResult result = api.getContacts(0, 20, key, null);
        r.setResult(result.data.lists);
    }

    /**
     * Forwards to the API with the arguments reordered as payload, type, description, sound,
     * users.
     */
    private void doPushMessage(SytarexApi api, ArrayList<String> destUsers, String payload, String description, String sound, String type) throws Exception {
        api.pushMsg(payload, type, description, sound, destUsers);
    }

    @Override
    public int pushMessage(ArrayList<String> destUsers, String payload, String description, String sound, ICallback cb) {
        // The callback is stored as obj and the fields go into the message's data Bundle under the
        // keys doAction reads back; the returned id is the handle for cancelAction.
        Message msg = getHandler().obtainMessage(MSG_ID_PUSH, cb);
        msg.getData().putStringArrayList(EXTRA_DEST_USER, destUsers);
        msg.getData().putString(EXTRA_PAYLOAD, payload);
        msg.getData().putString("description", description);
        msg.getData().putString("sound", sound);
        return addAction(msg);
    }

    @Override
    public synchronized boolean cancelAction(int actionId) {
        Message msg = mActionMap.get(actionId);
        boolean result = msg != null;
        if (result) {
            mActionMap.remove(actionId);
            msg.recycle();
        } else if (actionId == mRunningId) {
            try {
                Looper looper = getHandler().getLooper();
                looper.getThread().interrupt();
            } catch (Throwable e) {
            }
        } else if (actionId == mCurrentId) {
            mCanceledId = actionId;
        }
        return result;
    }


    /**
     * Runs on the API looper. MSG_ID_NEXT takes one queued action and re-sends it to this handler.
     * Handling that push message posts MSG_ID_NEXT again, so the queue drains one action at a time
     * and stops once nextAction returns null.
     */
    private class ActionHandler extends Handler {

        public ActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_NEXT: {
                    Message action = nextAction();
                    if (action != null) {
                        sendMessage(action);
                    }
                    break;
                }
                case MSG_ID_PUSH: {
                    // Exceptions are caught here so a failed action cannot stop the queue from
                    // moving on to the next id.
                    try {
                        doAction(msg, false);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Meet excrption", e);
                    }
                    removeMessages(MSG_ID_NEXT);
                    sendEmptyMessage(MSG_ID_NEXT);
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Returns the looper of the "DownloadFile" thread, starting a new normal-priority thread when
     * none exists or the last one has died; HandlerThread.getLooper waits until a started thread's
     * looper is ready.
     */
    public Looper getLooper() {
        HandlerThread dht = this.mDownloadThread;
        if (dht == null || !dht.isAlive()) {
            dht = new HandlerThread("DownloadFile");
            dht.setPriority(Thread.NORM_PRIORITY);
            dht.start();
            mDownloadThread = dht;
        }
        return dht.getLooper();
    }
}
