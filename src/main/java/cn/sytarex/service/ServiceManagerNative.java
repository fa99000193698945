/*
 * Keeps an in-memory map from service name to service object; adding under an existing name
 * replaces the old entry, and looking up an unknown name returns null.
 */
package cn.sytarex.service;

import android.content.Context;

import java.util.HashMap;

public class ServiceManagerNative extends IServiceManager {
    private final HashMap<String, ISytarexService> mServices = new HashMap<String, ISytarexService>();

    public ServiceManagerNative(Context context) {
    }

    @Override
    public ISytarexService getService(String name) {
        return mServices.get(name);
    }

    @Override
    public void addService(String name, ISytarexService service) {
        mServices.put(name, service);
    }

    public void removeService(String name) {
        mServices.remove(name);
    }

    public void clearAll() {
        mServices.clear();
    }
}
