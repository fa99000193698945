/*
 * Adapts ServiceManager.Callback to a no-argument hook. It stores the manager and wraps it in a
 * ServiceCaller before calling onServiceReady(), so subclasses can use mServiceManager and mCaller
 * inside that hook.
 */
package cn.sytarex.service;

public abstract class AbsCallback implements ServiceManager.Callback {

    protected ServiceManager mServiceManager;
    protected ServiceCaller mCaller;

    @Override
    public void onServiceReady(ServiceManager serviceManager) {
        mServiceManager = serviceManager;
        mCaller = new ServiceCaller(serviceManager);
        onServiceReady();
    }

    public abstract void onServiceReady();
}
