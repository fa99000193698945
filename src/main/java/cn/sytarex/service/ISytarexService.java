/*
 * Contract for a long-running business service: lifecycle hooks, a keep-alive query returning a
 * long, and handlers for sent events, received actions and events that come with another service.
 */
package cn.sytarex.service;

import android.content.Intent;

/**
 * 管理业务运行的Service，业务的具体行为通过 ServiceCaller#call 调用
 */
public interface ISytarexService {

    String EXTRA_ACCOUNT = "extra_account";

    void onCreate();

    void onStart();

    void onDestroy();

    /**
     * 该Service是否需要继续保持运行
     */
    long needKeepService();

    void onEventSent(Intent intent);

    void onReceiveAction(Intent intent);

    void onReceiveEvent(ISytarexService service, Intent intent);
}
