package cn.sytarex.service;

import android.os.Binder;

public abstract class IServiceManager extends Binder {

    /**
     * These methods are package-private, so only classes in cn.sytarex.service can implement or
     * call them.
     */
    abstract void addService(String name, ISytarexService service);

    abstract ISytarexService getService(String name);
}
