/*
 * Synchronises the local conference table with the server's conference list in a mark-and-sweep
 * pass. run first sets update_time to 0 on every row. loadConference then pages through the server
 * list, and doSaveConference updates matching rows, inserts new ones and stamps both with the
 * current time. Rows still at zero are deleted as no longer on the server. mUpdateCount totals
 * changed, inserted and deleted rows and is broadcast when the task ends, whether or not the sync
 * ran or succeeded.
 */
package cn.sytarex.service.conference;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import cn.sytarex.sdk.SytarexApi;
import cn.sytarex.sdk.model.ConferenceInfo;
import cn.sytarex.sdk.model.ConferenceResult;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.provider.OnTaskCompleteListener;
import cn.sytarex.service.provider.TimeCacheSyncTask;
import cn.sytarex.support.DateUtil;
import cn.sytarex.support.SQLUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class ConferenceSyncTask extends TimeCacheSyncTask {

	private static final String KEY_CONFERENCES = "Conferences";
    private static final String KEY_CONFERENCES_DBVERSION = "ConferencesDbVersion";
	
	private ContentResolver mResolver;
	/**
	 * Number of rows changed, added or removed in this run; it is reported in the broadcast.
	 */
	private int mUpdateCount = 0;
	
	public ConferenceSyncTask(ICallback cmd, OnTaskCompleteListener l,
			SytarexApi api, Context context) {
		super(api, context, cmd, KEY_CONFERENCES, KEY_CONFERENCES_DBVERSION, l);
		setKey("KEY_CONFERENCES");
		setDbVersionKey(KEY_CONFERENCES_DBVERSION);
		mResolver = context.getContentResolver();
	}

    /**
     * Page size passed to getConference.
     */
    private static final int PER_PAGE_COUNT = 20;
	@Override
	public void run() {
		// needUpdate comes from TimeCacheSyncTask. When it returns false, only the broadcast is
		// sent, with a count of 0.
		if(needUpdate("meeting", 4)){
			try {
				// Marks every local conference as unseen before loading. loadConference rethrows
				// its errors, so a failed page skips the sweep and no rows are removed.
				updateContactUpdateTime(0, null);
				loadConference();
				removeUnusedConference();
				// Reached only when every page loaded and the sweep ran.
				saveLastUpdateTime();
			} catch (Throwable e) {
				Log.e("ConferenceSyncTask", "updateConference", e);
			}
		}
		// Sent on every run, including skipped and failed ones, before onComplete notifies the
		// listener.
		Intent intent = new Intent("cn.orangelab.ACTION_CONFERENCE_UPDATED");
	    intent.putExtra(IConferenceService.EXTRA_UPDATED_COUNT, mUpdateCount);
	    mContext.sendBroadcast(intent);
	    onComplete();
	}
	
    /**
     * Pages start at 1 and loading stops once the page just loaded is at or past last_page. For
     * example, last_page 3 loads pages 1, 2 and 3, and last_page 0 still loads page 1. Any failure
     * is rethrown unchecked, so run skips the sweep.
     */
    private void loadConference() {
        int page = 1;
        try {
            while (true) {
                ConferenceResult result = mApi.getConference(page , PER_PAGE_COUNT, null);
                doSaveConference(result.data.lists);
                if(result.data.last_page <= page) break;
                ++page;
            }
        } catch (Exception e) {
            Log.e("ContactSyncTask", "Do sync contact task");
            throw new RuntimeException(e);
        }
    }

	/**
	 * With a null selection this updates every conference row; with an IN clause it updates only
	 * the matching rows.
	 */
	private void updateContactUpdateTime(long updateTime, String selection){
	    ContentValues contentValues = new ContentValues();
	    contentValues.put("update_time", updateTime);
	    mResolver.update(Conference.getContentUri(), contentValues, selection, null);
	}
	
	private void removeUnusedConference(){
	    // Rows whose update_time is still 0 were not on any loaded page.
	    mUpdateCount += mResolver.delete(Conference.getContentUri(), "update_time" + "=0", null);
    }

    /**
     * Handles one page. Existing rows with a matching conference_id are overwritten, counted when
     * commitChange reports a change, and restamped. Ids left in the map are new and are inserted.
     * If an id appears twice in a page, the map keeps the last entry.
     */
    private void doSaveConference(ArrayList<ConferenceInfo> conferences){
        HashMap<String , ConferenceInfo> ids = new HashMap<String , ConferenceInfo>();
        if(conferences != null){
            String[] param = new String[conferences.size()];
            int i = 0;
            ArrayList<ConferenceInfo.ParticipantInfo> participants = new ArrayList<ConferenceInfo.ParticipantInfo>();
            for(ConferenceInfo conferenceInfo : conferences){
                ids.put(conferenceInfo.interview_id, conferenceInfo);
                param[i] = conferenceInfo.interview_id;
                if(conferenceInfo.participants != null ){
                    participants.addAll(conferenceInfo.participants);
                }
                ++i;
            }

            String inselection = String.format("%s IN ( %s )","conference_id" , SQLUtility.genInValue(param));
            Cursor c = mResolver.query(Conference.getContentUri(), null, inselection , null, null);
            if(c != null) {
                try {
                while (c.moveToNext()) {
                    Conference conference = new Conference(c);
                    String user_id = conference.getString("conference_id");
                    ConferenceInfo conferenceInfo = ids.remove(user_id);
                    conference.setString("title",conferenceInfo.title);
                    conference.setString("conference_id",conferenceInfo.interview_id);
                    conference.setString("category",conferenceInfo.room_category);
                    conference.setString("type",conferenceInfo.room_type);
                    conference.setString("room_url",conferenceInfo.room_url);
                    conference.setString("room_name",conferenceInfo.room_name);
                    conference.setString("room_id",conferenceInfo.room_id);
                    // Multiplying by 1000L computes the product as a long; for example, 5400
                    // becomes 5400000.
                    conference.setLong("duration", conferenceInfo.expire_time*1000L);
                    conference.setString("manager_name",conferenceInfo.speaker);
                    conference.setString("wx_url" , conferenceInfo.wx_url);
                    conference.setString("owner_id" , conferenceInfo.owner_id);
                    conference.setString("wx_qrcode" , conferenceInfo.wx_qrcode);
                    conference.setString("password",conferenceInfo.password);
                    conference.setLong("start_time" ,  DateUtil.convertDateTimeToMills(conferenceInfo.start_time));
                    if(conference.commitChange(mResolver)){
                        ++mUpdateCount;
                    }
                }
                } finally {
                    c.close();
                }
                // Stamps only the rows that existed before this page, which keeps them out of the
                // sweep; new rows get their stamp in insertConference.
                updateContactUpdateTime(System.currentTimeMillis(), inselection);
            }

            // Entries still in the map had no local row and count as additions.
            mUpdateCount += ids.size();
            int count = participants.size();
            if(count > 0){
                ContentValues[] ves = new ContentValues[count];
                int j = 0;
                for(ConferenceInfo.ParticipantInfo participantInfo : participants){
                    ContentValues value = new ContentValues();
                    value.put("user_id", participantInfo.user_id);
                    value.put("name", participantInfo.name);
                    value.put("avatar", participantInfo.head_image);
                    ves[j] = value;
                    ++j;
                }
                // Participants of every conference on the page go in one batch; these values carry
                // no conference id.
                mResolver.bulkInsert(Participant.getContentUri() , ves);
            }
            insertConference(ids);
        }
    }
    
    private void insertConference(HashMap<String, ConferenceInfo> conferences) {
        int i = 0;
        int count = conferences.size();
        if(count > 0){
            ContentValues[] ves = new ContentValues[count];
            for(ConferenceInfo info : conferences.values()){
                ContentValues value = new ContentValues();
                value.put("title",info.title);
                value.put("conference_id",info.interview_id);
                value.put("category",info.room_category);
                value.put("type",info.room_type);
                value.put("room_url",info.room_url);
                value.put("room_name",info.room_name);
                value.put("room_id",info.room_id);
                value.put("duration", info.expire_time*1000L);
                value.put("wx_url" , info.wx_url);
                value.put("owner_id" , info.owner_id);
                value.put("manager_name",info.speaker);
                value.put("wx_qrcode" , info.wx_qrcode);
                value.put("password",info.password);
                value.put("start_time" ,  DateUtil.convertDateTimeToMills(info.start_time));
                // A nonzero update_time keeps the new row from being deleted by
                // removeUnusedConference.
                value.put("update_time" , System.currentTimeMillis());
                ves[i] = value;
                ++i;
            }
            mResolver.bulkInsert(Conference.getContentUri(), ves);
        }
    }
}
