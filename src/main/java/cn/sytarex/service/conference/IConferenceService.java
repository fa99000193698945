/*
 * Declares the conference service's operations together with the broadcast actions and the extra
 * key it uses. Most operations take an ICallback and return an int, and cancelAction accepts an
 * int action ID. FileSyncTask sends ACTION_FILE_UPDATED after every file sync attempt, whether or
 * not the sync ran or succeeded.
 */
package cn.sytarex.service.conference;

import cn.sytarex.sdk.model.ContactInfo;
import cn.sytarex.service.ICallback;

import java.util.ArrayList;

public interface IConferenceService {

    public static final String ACTION_CONFERENCE_UPDATED = "cn.orangelab.ACTION_CONFERENCE_UPDATED";

    public static final String ACTION_FILE_FINISH = "cn.orangelab.ACTION_FILE_FINISH";

    public static final String ACTION_FILE_UPDATED = "cn.orangelab.ACTION_FILE_UPDATED";

    /**
     * Intent extra key for a count of updated items.
     */
    public static final String EXTRA_UPDATED_COUNT = "updated_count";

    int search(String query, ICallback callback);

    int getConferenceDetail(String conferenceId, ICallback callback);

    boolean cancelAction(int actionID);

    int createTempRoom(String name, String description, ArrayList<String> userIds, ICallback callback);

    int createConference(String name, String description, String category, String type, String startTime, long duration,
                         String password, ArrayList<String> userIDs, ArrayList<ContactInfo> unBindMobiles,
                         ICallback callback);

    int reportEnterRoom(String duration);

    int getAudioServer(String duration, ICallback callback);

    int updateConference();

    int deleteConference(ArrayList<String> conferenceId, ICallback callback);

    int updateFile();

    int createHistoryRecord(String roomName,String caller,String callee,String type,String time,boolean status,ICallback callback);
}
