/*
 * Contract for queuing a push to a list of users and returning an action id that cancelAction
 * accepts.
 */
package cn.sytarex.service.push;

import cn.sytarex.service.ICallback;

import java.util.ArrayList;

public interface IPushService {
    int pushMessage(ArrayList<String> destUsers, String payload, String description, String sound, ICallback callback);

    boolean cancelAction(int actionId);
}
