/*
 * Gives callers typed access to five service implementations registered with a ServiceManager.
 * Each getter looks its service up by the concrete class and returns it through its interface. The
 * static call queues a callback on the application's shared manager, which runs it at once if
 * connected, or when the connection comes up.
 */
package cn.sytarex.service;

import cn.sytarex.service.account.IOnlineInterviewService;
import cn.sytarex.service.account.OnlineInterviewService;
import cn.sytarex.service.conference.ConferenceService;
import cn.sytarex.service.conference.IConferenceService;
import cn.sytarex.service.contact.ContactService;
import cn.sytarex.service.contact.IContactService;
import cn.sytarex.service.push.IPushService;
import cn.sytarex.service.push.PushService;
import cn.sytarex.service.trans.ITransService;
import cn.sytarex.service.trans.TransService;

public class ServiceCaller {
    private static final String LOG_TAG = "ServiceCaller";
    protected ServiceManager mServiceManager;

    public ServiceCaller(ServiceManager serviceManager) {
        mServiceManager = serviceManager;
    }

    public static void call(AbsCallback cb) {
        ServiceManager mgr = SytarexApplication.getInstance().getServiceManager();
        mgr.callAfterReady(cb);
    }

    public IOnlineInterviewService getOnlineService() {
        // The lookup key is the concrete class name, so the service must be registered under
        // exactly that class; a null lookup passes through the cast as null.
        return (OnlineInterviewService) mServiceManager.getService(OnlineInterviewService.class);
    }

    public IContactService getContactService() {
        return (ContactService) mServiceManager.getService(ContactService.class);
    }

    public IConferenceService getConferenceService() {
        return (ConferenceService) mServiceManager.getService(ConferenceService.class);
    }

    public IPushService getPushService() {
        return (PushService) mServiceManager.getService(PushService.class);
    }

    public ITransService getTransService() {
        return (TransService) mServiceManager.getService(TransService.class);
    }
}
