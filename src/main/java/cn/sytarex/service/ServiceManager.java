/*
 * Gives access to named service objects held by a ServiceManagerNative, which is either created in
 * process or obtained by binding to SytarexService. Connection state lives in mIServiceManager,
 * mDisconnected and a name-keyed cache, which the ServiceConnection changes under the instance
 * lock. Callbacks that arrive before a connection wait in mFunCallbacks and run in arrival order
 * when onServiceConnected fires. If the binder has died, callAfterReady clears the reference and
 * binds again before queuing. release unbinds only when this instance did the binding.
 */
package cn.sytarex.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;

public class ServiceManager {
    private static final String LOG_TAG = "ServiceManager";

    public static final String ACTION_BIND_SERVICE = "bindServiceManager";

    private final Context mContext;
    private final HashMap<String, ISytarexService> mCache = new HashMap<String, ISytarexService>();

    private final LinkedList<Callback> mFunCallbacks = new LinkedList<Callback>();

    private boolean mDisconnected;

    private volatile ServiceManagerNative mIServiceManager;
    private ServiceCallback mCallback;
    private boolean mBound;

    public interface Callback {
        void onServiceReady(ServiceManager PluginManagerService);
    }

    public interface ServiceCallback {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    /**
     * Builds the native manager directly, without binding, so mBound stays false and release does
     * nothing.
     */
    ServiceManager(Context context) {
        mContext = context;
        mCallback = null;
        mIServiceManager = new ServiceManagerNative(context);
    }

    @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
    public ServiceManager(Context context, ServiceCallback callback) {
        mContext = context;
        mCallback = callback;
        Intent intent = new Intent(context, SytarexService.class).setAction(ACTION_BIND_SERVICE);
        // Binding is asynchronous, so mIServiceManager stays null until onServiceConnected;
        // callers need callAfterReady or waitReady before calling getService.
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
        mDisconnected = false;
    }

    private IServiceManager getIServiceManager() {
        ServiceManagerNative serv = mIServiceManager;
        checkBindState(serv);
        return serv;
    }

    private void checkBindState(IServiceManager serv) {
        if (serv == null) {
            throw new IllegalStateException("ServiceManagerService not conneceted.");
        }
        if (!serv.isBinderAlive()) {
            throw new IllegalStateException("ServiceManager has dead. binder is "
                    + (serv == null ? "null" : "not alive"));
        }
    }

    IServiceManager getNative() {
        return getIServiceManager();
    }

    /**
     * Polls every 50 ms until onServiceConnected has set mIServiceManager, with no timeout of its
     * own; the only early exit is rethrowing an interrupt.
     */
    public void waitReady() throws InterruptedException {
        try {
            ServiceManagerNative serv = mIServiceManager;
            while (serv == null) {
                synchronized (this) {
                    wait(50);
                }
                serv = mIServiceManager;
            }
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, "Meet exception in waitReady.", e);
            throw e;
        }
    }

    /**
     * Drops a manager whose binder is no longer alive and sets mDisconnected, so the next
     * callAfterReady issues a fresh bind.
     */
    private synchronized IServiceManager getValidServiceManager() {
        IServiceManager serv = mIServiceManager;
        if (serv != null) {
            if (!serv.isBinderAlive()) {
                serv = null;
                mDisconnected = true;
                mIServiceManager = null;
            }
        }
        return serv;
    }

    public synchronized void callAfterReady(Callback callback) {
        if (callback != null) {
            IServiceManager serv = getValidServiceManager();
            if (serv == null) {
                // Binds again only after a known disconnect; while the constructor's first bind is
                // still pending, mDisconnected is false and the callback is just queued.
                if (mDisconnected) {
                    Intent intent = new Intent(mContext, SytarexService.class).setAction(ACTION_BIND_SERVICE);
                    mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                    mDisconnected = false;
                }
                mFunCallbacks.add(callback);
            } else {
                callback.onServiceReady(this);
            }
        }
    }

    public synchronized void cancalCallback(Callback callback) {
        mFunCallbacks.remove(callback);
    }

    void addService(ISytarexService service) {
        getIServiceManager().addService(service.getClass().getName(), service);
    }

    void cleanAll() {
        IServiceManager servMgr = getIServiceManager();
        if (servMgr instanceof ServiceManagerNative) {
            ((ServiceManagerNative) servMgr).clearAll();
        } else {
            throw new UnsupportedOperationException("Only call this method in Service Porcess");
        }
    }

    /**
     * Caches lookups by class name, and the cache is cleared on every connect and disconnect so
     * objects from an earlier connection are not returned. A null class yields null; with no
     * connection, getIServiceManager throws IllegalStateException.
     */
    public synchronized ISytarexService getService(Class clasz) {
        if (clasz == null) {
            return null;
        }
        String name = clasz.getName();
        ISytarexService service = mCache.get(name);
        if (service == null) {
            service = getIServiceManager().getService(name);
            // A null result is stored too, but mCache.get returns null for it as well, so the next
            // call asks the manager again.
            mCache.put(name, service);
        }
        return service;
    }

    @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "ServiceManager disconnected");
            synchronized (ServiceManager.this) {
                mDisconnected = true;
                mIServiceManager = null;
                mCache.clear();
            }
            if (mCallback != null) {
                mCallback.onServiceDisconnected();
            }
        }

        @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOG_TAG, "ServiceManager connected");
            synchronized (ServiceManager.this) {
                mCache.clear();
                mIServiceManager = (ServiceManagerNative) service;

                if (mCallback != null) {
                    mCallback.onServiceConnected();
                }

                // Drains the queue in the order callbacks were added, holding the lock so
                // callAfterReady and cancalCallback cannot change it mid-drain.
                while (!mFunCallbacks.isEmpty()) {
                    Callback callback = mFunCallbacks.removeFirst();
                    callback.onServiceReady(ServiceManager.this);
                }
            }

            try {
                ServiceManager.this.notify();
            } catch (Exception e) {
                // do nothing
            }
        }
    };

    /**
     * mBound turns a second call into a no-op, since unbinding a connection that is no longer
     * bound fails.
     */
    public void release() {
        if (!mBound) {
            return;
        }
        mContext.unbindService(mServiceConnection);
        mBound = false;
    }

}
