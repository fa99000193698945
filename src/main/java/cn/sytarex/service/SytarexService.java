/*
 * Hosts a fixed set of sub services, built by reflection from a name-to-class table, and routes
 * intents between them. Start intents are queued on a shared event thread and dispatched as
 * actions to the one service registered for that action string, or to this service if none is.
 * Events go either to the sub service whose class matches the intent's component, or to every
 * listener registered for the event's action. Each dispatch can be watched by a delayed
 * main-looper message that logs a warning if handling runs past five seconds. After actions and
 * unbinds, a delayed check asks every sub service whether to keep running and stops the service
 * when none needs to.
 */
package cn.sytarex.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.sytarex.service.account.OnlineInterviewService;
import cn.sytarex.service.conference.ConferenceService;
import cn.sytarex.service.contact.ContactService;
import cn.sytarex.service.provider.AbsSubProvider;
import cn.sytarex.service.provider.SytarexProvider;
import cn.sytarex.service.push.PushService;
import cn.sytarex.service.thumb.ThumbService;
import cn.sytarex.service.trans.TransService;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class SytarexService extends Service implements ISytarexService, ISytarexServiceDefines {
    
    private static final String LOG_TAG = "SytarexService";
    
    private static final boolean LOGD = false;
    
    /**
     * Message codes for MainHandler: an event whose Intent travels in the message data Bundle, and
     * a start intent carried directly in obj.
     */
    private static final int MSG_SEND_EVENT = 21000;
    
    private static final int MSG_RECEIVE_ACTION = 21001;
    
    /** 用户内部的事件 */
    private static final String EVENT_START = "SytarexService.START";
    /** 广播过来的网络事件 */
    public static final String EVENT_NET_CHANGED = "SytarexService.CONNECTIVITY_CHANGE";
    /** SD卡的状态改变 */
    public static final String EVENT_MOUNTED_STATE_CHANGED = "SytarexService.MOUNT_STATE";
    /** 其他Service尝试停止IntviuService */
    public static final String EVENT_TRY_STOP = "SytarexService.TRY_STOP";
    
    /**
     * 无需进行MNR检测的事件
     */
    public static final String EXTRA_NO_MNR = "SytarexService.NO_MNR";
    
    /**
     * 广播或是设置前台运行的名称
     */
    public static final String EXTRA_SET_FOREGROUND_ACTION = "SytarexService.SET_FOREGROUND_ACTION";
    /**
     * 尝试结束IntviuService
     */
    public static final String EXTRA_TRY_STOP = "SytarexService.TRY_STOP";
    
    /**
     * 当前广播事件，是否有返回值
     */
    public static final String EXTRA_HAS_RESULT = "SytarexService.HAS_RESULT";
    /**
     * 系统广播转为内部事件时，保存原始的广播Action
     */
    public static final String EXTRA_ORG_ACTION = "SytarexService.ORG_ACTION";
    /**
     * EventBundle里面包含Event的标识
     */
    private static final String EXTRA_INTENT = "SytarexService.INTENT";
    
    /**
     * Kinds of watch record; startMNRMoniter turns any value other than TYPE_EVENT or TYPE_ACTION
     * into TYPE_CUSTOM.
     */
    private static final int TYPE_EVENT = 1;
    private static final int TYPE_ACTION = 2;
    private static final int TYPE_CUSTOM = 3;
    
    /**
     * Shared event thread, created lazily by getLooper and used by MainHandler and every
     * CommonHandler; cleared by destroyEventSystem after its looper quits, so the next getLooper
     * starts a new one.
     */
    private static HandlerThread sCommonThread;
    
    /**
     * Watch delay in milliseconds: if handling is not finished within 5000 ms, the pending
     * ANRHandler message fires and logs a warning.
     */
    private static final long MNR_DUR = 5000L;
    
    /**
     * Main-looper handler that holds the pending watch messages; while it is null, startMNRMoniter
     * posts nothing and returns INVALID_MNR_ID.
     */
    private static ANRHandler sMNRHandler;
    
    private static final int INVALID_MNR_ID = -1;
    
    /**
     * Last issued watch id, used as the Message what value. Starting at -1, the first id is 0;
     * after an int overflow the ids count up through negatives, and -1 is skipped back to 0.
     */
    private static int sMNRid = INVALID_MNR_ID;
    
    /**
     * Each class must have a public constructor taking an SytarexService, or onCreate throws.
     */
    private static final HashMap<String, Class<? extends ISytarexService>> SERVICE_MAP;
    
    /**
     * Makes the bodies of onCreate and onDestroy run once per create/destroy pair; dispatchEvent
     * discards events while this is false.
     */
    private boolean mInitialized = false;
    
    /**
     * API thread and its handler are read and written under this object's monitor, because
     * runOnApiThread and getApiLooper may be called from any thread.
     */
    private HandlerThread mApiThread;
    private Handler mApiHandler;
    
    /**
     * Null means the event system is stopped: sendEvent logs and drops, onStart dispatches on the
     * caller thread, and tryStop checks at once.
     */
    private MainHandler mCommonHandler;
    
    private ServiceManager mServiceManager;
    
    private IAuthExpiredListener mAuthExpiredListener;
    
    /**
     * Number of current binds with action "bindServiceManager"; while it is positive,
     * needKeepService returns -1 and the service is kept.
     */
    private int mServiceBindCount = 0;
    
    /**
     * Names in the order their sub services were started; onStart and onDestroy of sub services
     * follow this order.
     */
    private final ArrayList<String> mLoadedServices = new ArrayList<String>();
    private final HashMap<String, ISytarexService> mSubServices = new HashMap<String, ISytarexService>();
    /**
     * One owner per action string; the first registration wins and later ones are only logged.
     */
    private final HashMap<String, ISytarexService> mActionMap = new HashMap<String, ISytarexService>();
    /**
     * Event action to its listeners, kept in registration order.
     */
    private final HashMap<String, Set<ISytarexService>> mEventMap = new HashMap<String, Set<ISytarexService>>();
    
    static {
        // The keys here are the names accepted by getSubService, createSubService and
        // getSubProvider, and returned by getRequireServices.
        SERVICE_MAP = new HashMap<String, Class<? extends ISytarexService>>();
        SERVICE_MAP.put("online_interview", OnlineInterviewService.class);
        SERVICE_MAP.put("contact_service", ContactService.class);
        SERVICE_MAP.put("thumb_service", ThumbService.class);
        SERVICE_MAP.put("conference_service", ConferenceService.class);
        SERVICE_MAP.put("push_service", PushService.class);
        SERVICE_MAP.put("trans_service", TransService.class);
    }
    
    /**
     * Returns null for an unknown name; createSubService and getSubProvider turn that into an
     * IllegalStateException.
     */
    private static Class<? extends ISytarexService> getServiceClass(String name) {
        return SERVICE_MAP.get(name);
    }
    
    public static class UnavailableNetworkException extends Exception {
        
        private static final long serialVersionUID = 6930234327989689675L;
        
        public UnavailableNetworkException() {
            super();
        }
        
        public UnavailableNetworkException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
        
        public UnavailableNetworkException(String detailMessage) {
            super(detailMessage);
        }
        
        public UnavailableNetworkException(Throwable throwable) {
            super(throwable);
        }
        
    }
    
    /**
     * Synchronized so concurrent first callers share one thread. A new thread is started when none
     * exists or the last one has died, for example after its looper was quit;
     * HandlerThread.getLooper waits until the looper is ready.
     */
    private synchronized static Looper getLooper() {
        HandlerThread cmThread = sCommonThread;
        if (cmThread == null || !cmThread.isAlive()) {
            cmThread = new HandlerThread("SytarexService Event thread");
            cmThread.setPriority(Thread.NORM_PRIORITY);
            cmThread.start();
            sCommonThread = cmThread;
        }
        return cmThread.getLooper();
    }
    
    /**
     * Handler that runs on the shared event thread for other classes; each message is watched, and
     * exceptions are logged instead of ending the thread.
     */
    public static class CommonHandler extends Handler {
        
        public final String name;
        
        public CommonHandler(String name) {
            this(name, null);
        }
        
        public CommonHandler(String name, Callback callback) {
            super(SytarexService.getLooper(), callback);
            this.name = name;
        }
        
        /**
         * Final so a subclass cannot skip the watch. The Message itself is passed as the extra
         * info printed in the warning.
         */
        @Override
        public final void dispatchMessage(Message msg) {
            int id = startMNRMoniter(TYPE_CUSTOM, this, null, msg);
            try {
                super.dispatchMessage(msg);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Exception in handler:" + name, t);
            } finally {
                // Removes the pending warning even when the handler threw.
                stopMNRMoniter(id);
            }
        }
        
    }
    
    /**
     * Runs on the main looper, so a warning can still fire while the event thread is blocked in a
     * slow handler.
     */
    private static class ANRHandler extends Handler {
        
        private ANRHandler() {
            super(Looper.getMainLooper());
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null && msg.obj instanceof MNRRecoder) {
                onMNR((MNRRecoder) msg.obj);
            }
        }
        
        private void onMNR(MNRRecoder recoder) {
            if (recoder != null) {
                StringBuilder builder = new StringBuilder();
                switch (recoder.type) {
                case TYPE_CUSTOM:
                    // For TYPE_CUSTOM the handler is set, because only CommonHandler passes itself
                    // as handler.
                    builder.append("MNR on a custom handler: ").append(recoder.handler.name);
                    if (recoder.obj != null) {
                        builder.append(", ext info: ").append(recoder.obj);
                    }
                    break;
                case TYPE_EVENT:
                    builder.append("MNR on Event: ").append(recoder.intent)
                            .append(", handle by ").append(recoder.obj);
                    break;
                case TYPE_ACTION:
                    builder.append("MNR on Action: ").append(recoder.intent)
                            .append(", handle by ").append(recoder.obj);
                    break;
                default:
                    break;
                }
                Log.w(LOG_TAG, builder.toString());
            }
        }

    }
    
    /**
     * Snapshot of what was being handled, kept in the delayed message and printed if the watch
     * fires.
     */
    private static class MNRRecoder {
        final CommonHandler handler;
        final int type;
        final Intent intent;
        final Object obj;
        public MNRRecoder(int type, CommonHandler handler, Intent intent, Object obj) {
            this.handler = handler;
            this.type = type;
            this.intent = intent;
            this.obj = obj;
        }
    }
    
    /**
     * Posts a delayed message that logs a warning after MNR_DUR unless stopMNRMoniter removes it
     * first. Returns the id to pass to stopMNRMoniter, or INVALID_MNR_ID if nothing was posted.
     */
    private static int startMNRMoniter(int type, CommonHandler handler, Intent intent, Object obj) {
        int mnrId = INVALID_MNR_ID;
        ANRHandler cHandler = sMNRHandler;
        if (cHandler != null) {
            if (type == TYPE_EVENT || type == TYPE_ACTION) {
                
            } else {
                type = TYPE_CUSTOM;
            }
            sMNRid++;
            if (sMNRid == INVALID_MNR_ID) {
                sMNRid = 0;
            }
            mnrId = sMNRid;
            // The id is the Message what value, so removeMessages(mnrId) removes only this watch's
            // message.
            cHandler.sendMessageDelayed(cHandler.obtainMessage(mnrId,
                    new MNRRecoder(type, handler, intent, obj)), MNR_DUR);
        }
        return mnrId;
    }
    
    private static void stopMNRMoniter(int mnrId) {
        // INVALID_MNR_ID means no watch message was posted, so there is nothing to remove.
        if (mnrId != INVALID_MNR_ID) {
            ANRHandler cHandler = sMNRHandler;
            if (cHandler != null) {
                cHandler.removeMessages(mnrId);
            }
        }
    }

    /**
     * Order matters: initEventSystem clears mEventMap, so it must run before registerSelfAction
     * fills it. Sub services come last, because their constructors and onCreate may register
     * listeners, and initSubService sends EVENT_START.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (!mInitialized) {
            mInitialized = true;
            synchronized (this) {
                mApiThread = new HandlerThread("Api common Thread");
                mApiThread.start();
                mApiHandler = new Handler(mApiThread.getLooper());
            }
            // Static, so each onCreate replaces it, and watches from any instance post to the
            // newest handler.
            sMNRHandler = new ANRHandler();
            mServiceManager = new ServiceManager(this);
            
            initEventSystem();
            registerSelfAction();
            initSubService();
        }
    }
    
    /**
     * Creates a "sytarex" directory under external storage if it is missing and returns its
     * absolute path; the result of mkdirs is not checked.
     */
    public String getStorateRoot() {
        File cacheRoot = new File(Environment.getExternalStorageDirectory(), "sytarex");
        cacheRoot.mkdirs();
        return cacheRoot.getAbsolutePath();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mInitialized) {
            mInitialized = false;
            synchronized (this) {
                if (mApiHandler != null) {
                    Looper apiLooper = mApiHandler.getLooper();
                    if (apiLooper != null) {
                        // Quitting the looper drops runnables that are still queued; with
                        // mApiHandler null, later runOnApiThread calls are only logged.
                        apiLooper.quit();
                    }
                    mApiHandler = null;
                    mApiThread = null;
                }
            }
            // Quits the shared event looper. Sub services are destroyed after that, while
            // mServiceManager is still set, because destroySubService calls cleanAll on it.
            destroyEventSystem();
            destroySubService();
            mServiceManager = null;
            mServiceBindCount = 0;

            // After teardown, broadcasts a connectivity action with the default category; a
            // SecurityException is logged, not thrown.
            Intent nwIntent = new Intent();
            nwIntent.setAction(ConnectivityManager.CONNECTIVITY_ACTION);
            nwIntent.addCategory("android.intent.category.DEFAULT");
            try {
                this.sendBroadcast(nwIntent);
            } catch (SecurityException e) {
                Log.w(LOG_TAG, "Failed send broadcast: " + nwIntent, e);
            }

            Toast.makeText(this, "-------------------------------------------", Toast.LENGTH_SHORT)
                    .show();
        }
    }
    
    private void initEventSystem() {
        if (mCommonHandler == null) {
            mCommonHandler = new MainHandler();
        }
        mEventMap.clear();
    }
    
    private void registerSelfAction() {
        registerActionListener(ConnectivityManager.CONNECTIVITY_ACTION, this);
        registerActionListener(Intent.ACTION_MEDIA_MOUNTED, this);
        registerActionListener(Intent.ACTION_MEDIA_EJECT, this);
        registerEventListener(EVENT_START, this);
        registerEventListener(EVENT_TRY_STOP, this);
    }
    
    private void destroyEventSystem() {
        if (mCommonHandler != null) {
            Looper cLooper = mCommonHandler.getLooper();
            if (cLooper != null) {
                cLooper.quit();
            }
            mCommonHandler = null;
            sCommonThread = null;
        }
        mEventMap.clear();
    }
    
    /**
     * Two passes: first every sub service is constructed, then each gets onCreate and is added to
     * the manager, so onCreate can find its siblings through getSubService. A creation failure
     * throws out of onCreate.
     */
    private void initSubService() {
        mLoadedServices.clear();
        // Both passes iterate this same array, so construction and onCreate follow the same order.
        Object requiredServis[] = SERVICE_MAP.keySet().toArray();
        for (Object name : requiredServis) {
            ISytarexService subService = createSubService(String.valueOf(name));
            if (subService != null) {
                mSubServices.put(String.valueOf(name), subService);
            }
        }
        for (Object name : requiredServis) {
            String className = String.valueOf(name);
            ISytarexService subService = mSubServices.get(className);
            if (subService != null) {
                subService.onCreate();
                mServiceManager.addService(subService);
            }
            mLoadedServices.add(className);
        }
        Intent startIntent = new Intent(EVENT_START);
        // EVENT_START is sent unwatched and is delivered on the event thread after onCreate
        // returns, so the onStart calls of sub services are not timed.
        startIntent.putExtra(EXTRA_NO_MNR, true);
        sendEvent(this, startIntent);
    }
    
    /**
     * Requires a public constructor taking a SytarexService, because getConstructor finds only
     * public ones. An unknown name, or any reflection failure, throws IllegalStateException with
     * the cause attached.
     */
    private ISytarexService createSubService(String name) {
        Class<? extends ISytarexService> sServClazz = getServiceClass(name);
        ISytarexService service = null;
        if (sServClazz == null) {
            throw new IllegalStateException("Can't find subservice class in Map:" + name);
        } else {
            Exception err = null;
            try {
                Constructor<? extends ISytarexService> constructor = 
                        sServClazz.getConstructor(SytarexService.class);
                service = constructor.newInstance(this);
            } catch (Exception e) {
                err = e;
            }
            if (service == null) {
                throw new IllegalStateException(String.format(
                        "Failed create subservice by: public %s(SytarexService service)", sServClazz.getSimpleName()), err);
            }
        }
        return service;
    }

    
    /**
     * Each onDestroy call is wrapped so one failing sub service does not skip the rest; the maps
     * and the manager are then cleared.
     */
    private void destroySubService() {
        for (String name : mLoadedServices) {
            ISytarexService subServ = mSubServices.get(name);
            if (subServ != null) {
                try {
                    subServ.onDestroy();
                } catch (Throwable t) {
                    Log.w(LOG_TAG, "Meet exception when destroy subservice - " + name, t);
                }
            }
        }
        mLoadedServices.clear();
        mSubServices.clear();
        mServiceManager.cleanAll();
    }

    @Override
    public void onStart() {
        
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent starts only a stop check.
        if (intent == null) {
            tryStop();
        } else {
            boolean sent = false;
            // The intent is queued so the action is handled on the event thread; if there is no
            // handler, or the send fails because the looper has quit, it is dispatched on the
            // calling thread instead.
            if (mCommonHandler != null) {
                Message msg = mCommonHandler.obtainMessage(MSG_RECEIVE_ACTION, intent);
                sent = mCommonHandler.sendMessage(msg);
            }
            if (!sent) {
                Log.w(LOG_TAG, "Failed send Action by handler.");
                dispatchAction(intent);
            }
        }
        super.onStart(intent, startId);
    }

    /**
     * Under low memory, schedules the stop check.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        tryStop();
    }

    /**
     * Only the "bindServiceManager" action gets a binder, and only while the manager exists,
     * meaning between onCreate and onDestroy; each such bind raises the count, and other actions
     * get null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = null;
        if (TextUtils.equals(intent.getAction(), "bindServiceManager")) {
            ServiceManager manager = mServiceManager;
            if (manager != null) {
                mServiceBindCount++;
                binder = getBinder();
            }
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (TextUtils.equals(intent.getAction(), "bindServiceManager")) {
            ServiceManager manager = mServiceManager;
            if (manager != null) {
                mServiceBindCount--;
                // When the last manager binding leaves, setForegroundCompat(false, null) is called
                // and a stop check is scheduled.
                if (mServiceBindCount <= 0) {
                    setForegroundCompat(false, null);
                    tryStop();
                }
            }
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onReceiveEvent(ISytarexService sender, Intent event) {
        // EVENT_TRY_STOP from any sender schedules a stop check.
        if (TextUtils.equals(event.getAction(), EVENT_TRY_STOP)) {
            tryStop();
        }
        if (sender == this) {
            // EVENT_START is acted on only when this service sent it, so the same event sent by a
            // sub service does not start the sub services again.
            if (TextUtils.equals(event.getAction(), EVENT_START)) {
                for (String name : mLoadedServices) {
                    ISytarexService service = mSubServices.get(name);
                    if (service != null) {
                        service.onStart();
                    }
                }
            }
            
        }
    }

    @Override
    public void onEventSent(Intent divert) {
        
    }

    /**
     * Rewrites the intent in place into an internal event and keeps the system action in
     * EXTRA_ORG_ACTION. The component is cleared because an intent forwarded by RestartReceiver
     * names SytarexService; dispatchEvent would look for a sub service with that class name, find
     * none, and deliver it nowhere. Other actions are ignored.
     */
    @Override
    public void onReceiveAction(Intent action) {
        String actionStr = action.getAction();
        if (TextUtils.equals(actionStr, ConnectivityManager.CONNECTIVITY_ACTION)) {
            action.setAction(EVENT_NET_CHANGED);
            action.putExtra(EXTRA_ORG_ACTION, actionStr);
            action.setComponent(null);
            sendEvent(this, action);
        }
        if (TextUtils.equals(actionStr, Intent.ACTION_MEDIA_MOUNTED)
                || TextUtils.equals(actionStr, Intent.ACTION_MEDIA_EJECT)) {
            action.setAction(EVENT_MOUNTED_STATE_CHANGED);
            action.putExtra(EXTRA_ORG_ACTION, actionStr);
            action.setComponent(null);
            sendEvent(this, action);
        }
    }

    /**
     * The LinkedHashSet keeps listeners in registration order and ignores adding the same service
     * twice for one event.
     */
    public void registerEventListener(String event, ISytarexService service) {
        Set<ISytarexService> services = mEventMap.get(event);
        if (services == null) {
            services = new LinkedHashSet<ISytarexService>();
            mEventMap.put(event, services);
        }
        services.add(service);
    }
    
    /**
     * Leaves an empty set in the map when the last listener is removed.
     */
    public void unregisterEventListener(String event, ISytarexService service) {
        Set<ISytarexService> services = mEventMap.get(event);
        if (services != null) {
            services.remove(service);
        }
    }
    
    /**
     * Unchecked cast: a wrong T only fails with ClassCastException where the caller uses the
     * result. Returns null for an unknown name.
     */
    @SuppressWarnings("unchecked")
    public <T extends ISytarexService> T getSubService(String name) {
        return (T) mSubServices.get(name);
    }
    
    /**
     * A null or empty event name is ignored.
     */
    public void sendEmptyEvent(ISytarexService sender, String event) {
        if (!TextUtils.isEmpty(event)) {
            Intent eventIntent = new Intent(event);
            sendEvent(sender, eventIntent);
        }
    }

    /**
     * Asynchronous: the intent is wrapped in a Bundle and dispatched later on the event thread, in
     * send order. A null sender or event is ignored without a log.
     */
    public void sendEvent(ISytarexService sender, Intent event) {
        if (sender != null && event != null) {
            if (mCommonHandler == null) {
                Log.w(LOG_TAG, "SytarexService has been stoped.");
            } else if (event.getComponent() == null && TextUtils.isEmpty(event.getAction())) {
                Log.e(LOG_TAG, "An event without action & component has been sent by "
                        + sender.getClass().getName(), new Exception());
            } else {
                Message msg = mCommonHandler.obtainMessage(MSG_SEND_EVENT, sender);
                Bundle bundle = new Bundle();
                bundle.putParcelable(EXTRA_INTENT, event);
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
    }
    
    /**
     * Dispatches on the caller's thread and refuses the main thread. A null sender is accepted,
     * and then no onEventSent callback is made.
     */
    public void syncSendEvent(ISytarexService sender, Intent event) {
        if (event != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Not enable send an event in sync mode.");
            }
            dispatchEvent(sender, event);
        }
    }
    
    /**
     * Runs inline when already on the API thread, so work posted from that thread runs at once
     * instead of being queued behind itself; otherwise it is posted, or logged and dropped after
     * onDestroy.
     */
    public final void runOnApiThread(Runnable runnable) {
        Thread currThrad = Thread.currentThread();
        Thread apiThread;
        synchronized (this) {
            apiThread = mApiThread;
        }
        if (currThrad == apiThread) {
            runnable.run();
        } else {
            synchronized (this) {
                if (mApiHandler != null) {
                    mApiHandler.post(runnable);
                } else {
                    Log.w(LOG_TAG, "Service has been destroyed.");
                }
            }
        }
    }
    
    /**
     * Returns null after onDestroy.
     */
    public final Looper getApiLooper() {
        HandlerThread apiThread;
        synchronized (this) {
            apiThread = mApiThread;
        }
        return (apiThread == null ? null : apiThread.getLooper());
    }

    /**
     * Events with a component go only to the first sub service of this package whose class name
     * equals the component class. Events without one go to every listener of the action.
     * onEventSent is called back only when a sender is given and EXTRA_HAS_RESULT is true.
     */
    private void dispatchEvent(ISytarexService sender, Intent event) {
        if (!mInitialized) {
            Log.w(LOG_TAG, "Service has been stoped. Discard event: " + event);
        } else {
            ComponentName cmp = event.getComponent();
            boolean needMNR = !event.getBooleanExtra(EXTRA_NO_MNR, false);
            boolean needCallback = sender != null && event.getBooleanExtra(EXTRA_HAS_RESULT, false);
            if (cmp != null) {
                // Only components of this package are delivered, to the matching sub service.
                if (TextUtils.equals(cmp.getPackageName(), getPackageName())) {
                    String className = cmp.getClassName();
                    for (ISytarexService service : mSubServices.values()) {
                        if (TextUtils.equals(service.getClass().getName(), className)) {
                            int mnrId = INVALID_MNR_ID;
                            if (needMNR) {
                                mnrId = startMNRMoniter(TYPE_EVENT, null, event, className);
                            }
                            try {
                                service.onReceiveEvent(sender, event);
                            } catch (Throwable t) {
                                Log.e(LOG_TAG, "Exception in onReceiveEvent() on service:" + className, t);
                            }
                            if (needMNR) {
                                stopMNRMoniter(mnrId);
                            }
                            break;
                        }
                    }
                    // In the component branch, the callback is made even when no sub service
                    // matched the class name.
                    if (needCallback) {
                        sender.onEventSent(event);
                    }
                }
            } else {
                String eventStr = event.getAction();
                if (TextUtils.isEmpty(eventStr)) {
                    Log.w(LOG_TAG, "Event not special define action or component. event: " + event
                            + ", Sender: " + sender.getClass().getName());
                } else {
                    Set<ISytarexService> receivers = mEventMap.get(eventStr);
                    if (receivers != null) {
                        // Iterates over a copy, so listeners may register or unregister during
                        // dispatch without breaking the loop.
                        Set<ISytarexService> servicesArr = new LinkedHashSet<ISytarexService>(
                                receivers);
                        for (ISytarexService service : servicesArr) {
                            int mnrId = INVALID_MNR_ID;
                            if (needMNR) {
                                mnrId = startMNRMoniter(TYPE_EVENT, null, event, service.getClass());
                            }
                            try {
                                service.onReceiveEvent(sender, event);
                            } catch (Throwable t) {
                                Log.e(LOG_TAG, "Exception in onReceiveEvent() on service:"
                                        + service.getClass(), t);
                            }
                            if (needMNR) {
                                stopMNRMoniter(mnrId);
                            }
                        }
                        // Called when a listener set exists for the action, even an empty one;
                        // with no entry in the map there is no callback.
                        if (needCallback) {
                            sender.onEventSent(event);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * An empty action is ignored, and an action that already has an owner keeps it; the new
     * service only gets a warning.
     */
    public void registerActionListener(String action, ISytarexService service) {
        if (!TextUtils.isEmpty(action)) {
            ISytarexService oldService = mActionMap.get(action);
            if (oldService != null) {
                Log.w(LOG_TAG, "Service action is hold by service" + oldService.getClass());
            } else {
                mActionMap.put(action, service);
            }
        }
    }
    
    /**
     * Removes the entry whoever registered it.
     */
    public void unregisterActionListener(String action) {
        mActionMap.remove(action);
    }
    
    /**
     * An empty or unregistered action falls back to this service, whose onReceiveAction ignores
     * unknown actions. Actions are always watched, because EXTRA_NO_MNR is not read here.
     */
    private void dispatchAction(Intent action) {
        String actionStr = action.getAction();
        // Unless the intent sets EXTRA_TRY_STOP to false, every action ends with a stop check.
        boolean tryStop = action.getBooleanExtra(EXTRA_TRY_STOP, true);
        
        ISytarexService service = this;
        if (!TextUtils.isEmpty(actionStr)) {
            ISytarexService receiver = mActionMap.get(actionStr);
            if (receiver != null) {
                service = receiver;
            }
        }
        
        int mnrId = startMNRMoniter(TYPE_ACTION, null, action, service.getClass());
        try {
            service.onReceiveAction(action);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Exception in onReceiveAction() on service:" + service.getClass(), t);
        }
        stopMNRMoniter(mnrId);
        
        if (tryStop) {
            tryStop();
        }
    }

    private void tryStop() {
        tryStop(2000L);
    }
    
    /**
     * Posts the check on the event thread after the delay; if there is no handler or the post
     * fails, it runs at once on the caller thread.
     */
    private void tryStop(long delay) {
        boolean needDirect = false;
        if (mCommonHandler == null) {
            needDirect = true;
        } else {
            needDirect = !mCommonHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    doTryStop();
                }
            }, delay);
        }
        if (needDirect) {
            doTryStop();
        }
    }
    
    /**
     * A negative value keeps the service running with no further check. For example, 3000 from
     * needKeepService schedules the next check after 2000 + 3000 = 5000 ms.
     */
    private void doTryStop() {
        long delay = needKeepService();
        Log.d(LOG_TAG, "doTryStop(): " + delay);
        // Negative: keep running; 0: stop now; positive: check again after that delay.
        if (delay >= 0) {
            if (delay == 0) {
                stopSelf();
            } else {
                tryStop(2000L + delay);
            }
        }
    }
    
    /**
     * An active bind, or any sub service returning -1, gives -1 at once. Otherwise the maximum of
     * the sub service values is taken, starting from -2. For example, 0 and 3000 give 3000; a lone
     * -5 leaves -2, which becomes 0, meaning stop now. If a sub service throws, the value reached
     * so far is returned, and the starting -2 then keeps the service running.
     */
    @Override
    public long needKeepService() {
        if (mServiceBindCount > 0) {
            return -1L;
        }
        long delay = -2L;
        try {
            for (ISytarexService service : mSubServices.values()) {
                long subDelay = service.needKeepService();
                if (subDelay == -1L) {
                    delay = subDelay;
                    break;
                } else {
                    delay = Math.max(delay, subDelay);
                }
            }
            if (delay == -2L) {
                delay = 0L;
            }
            return delay;
        } catch (Exception e) {
            return delay;
        }
    }
    
    /**
     * Runs on the shared event thread; its own messages are not watched, because dispatchEvent and
     * dispatchAction start their own watches.
     */
    private class MainHandler extends Handler {
        
        public MainHandler() {
            super(SytarexService.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Send a intent event.
            // 1. Dispatch it to it's component.
            // 2. Enum all listeners, to dispatch it.
            switch (msg.what) {
            case MSG_SEND_EVENT:
                ISytarexService sender = (ISytarexService) msg.obj;
                Bundle bundle = msg.getData();
                // The event Intent is read back from the Bundle that sendEvent filled.
                Intent intentEvent = bundle.getParcelable(EXTRA_INTENT);
                dispatchEvent(sender, intentEvent);
                break;
            case MSG_RECEIVE_ACTION:
                dispatchAction((Intent) msg.obj);
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
        
    }

    /**
     * Calls a static createProvider(SytarexProvider, String) on the sub service class by
     * reflection. An empty name gives null and an unknown name throws. A class without the method,
     * or a failing call, is logged and gives null.
     */
    @SuppressWarnings("unchecked")
    public static Collection<AbsSubProvider<SytarexProvider>> getSubProvider(String name, SytarexProvider provider,
            String authority) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Class<?> serviceClazz = getServiceClass(name);
        if (serviceClazz == null) {
            throw new IllegalStateException("Miss required subservices in map:" + name);
        } else {
            try {
                Method createProvider = serviceClazz.getMethod("createProvider", SytarexProvider.class, String.class);
                // invoke with a null target works only for a static method; an instance method
                // fails, and the catch below logs it and returns null.
                return (Collection<AbsSubProvider<SytarexProvider>>) createProvider.invoke(null, provider, authority);
            } catch (NoSuchMethodException e) {
                Log.v(LOG_TAG, "Not found createProvider(KssProvicer, String) in service: " + name);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Failed call createProvider(KssProvicer, String) in service: " + name, e);
            }
        }
        return null;
    }
    
    /**
     * Returns a new set, so callers can change it without touching the table.
     */
    public static HashSet<String> getRequireServices(Context context) {
        return new HashSet<String>(SERVICE_MAP.keySet());
    }
    
    /**
     * Needs mServiceManager, which is set only between onCreate and onDestroy; onBind checks this
     * before calling.
     */
    public IBinder getBinder(){
    	return  mServiceManager.getNative();
    }
}
