/*
 * Refreshes the locally stored contact list from the server API into the contacts content
 * provider, then broadcasts how many rows changed. run() first sets every row's update time to
 * zero. It then pages through the "added" and "recommended" lists: rows that already exist,
 * matched by user id, are rewritten and stamped with the current time, and the rest are
 * bulk-inserted with that time. Only when both loads succeed are rows still at time zero deleted
 * and the refresh time saved. The broadcast carries mUpdateCount and is sent after every run, even
 * when needUpdate declined the refresh.
 */
package cn.sytarex.service.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import cn.sytarex.sdk.SytarexApi;
import cn.sytarex.sdk.model.ContactInfo;
import cn.sytarex.sdk.model.ContactResult;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.PhontContact.PinyinUtils;
import cn.sytarex.service.provider.OnTaskCompleteListener;
import cn.sytarex.service.provider.TimeCacheSyncTask;
import cn.sytarex.support.SQLUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactSyncTask extends TimeCacheSyncTask {

    /**
     * Page size passed to every getContacts call.
     */
    private static final int PER_PAGE_COUNT = 20;
    private static final String KEY_CONTACTS_DBVERSION = "ContactsDbVersion";
    private static final String KEY_LAST_UPDATED_TIME = "KEY_UPDATE_TIME";
    private static final String KEY_CONTACTS = "Contacts";

    private ContentResolver mResolver;
    /**
     * Running total of rows updated, inserted or deleted; it is never reset in run(), so it keeps
     * growing if the same instance runs again.
     */
    private int mUpdateCount = 0;
    /**
     * Set by loadContact on any exception and reset before each refresh, so an earlier failure
     * does not block cleanup.
     */
    private boolean mLoadFailed = false;

    public ContactSyncTask(ICallback callback, OnTaskCompleteListener completeListener,
            SytarexApi api, Context context) {
        super(api, context, callback, KEY_CONTACTS, KEY_CONTACTS_DBVERSION, completeListener);
        setKey("KEY_CONTACTS");
        setDbVersionKey(KEY_CONTACTS_DBVERSION);
        mResolver = context.getContentResolver();
    }

    @Override
    public void run() {

        /*
         * Here, we must to detect is need update.
         */
        if (needUpdate("contact", 3)) {

            /*
             * 1. Set all contact's update time to ZERO, it will be flush to new update time server
             * return after update task success, other it will be removed at last.
             */
            updateContactUpdateTime(0, null);
            mLoadFailed = false;

            // Added contacts load first, so a user id present in both lists ends up with
            // TYPE_RECOMMEND, because the second pass rewrites the row's type.
            loadContact(IContactDefines.TYPE_ADDED);
            loadContact(IContactDefines.TYPE_RECOMMEND);
            // On failure, rows from pages never reached still have update time 0, and deleting
            // them here would wipe valid contacts.
            if (!mLoadFailed) {
                /*
                 * Here we remove unused data.
                 */
                removeUnusedContact();

                /*
                 * Save the time of this update.
                 */
                saveLastUpdateTime();
            }
        }

        onComplete();

        // The count is sent even when needUpdate returned false, in which case this run added
        // nothing to it.
        Intent intent = new Intent(IContactService.ACTION_CONTACT_UPDATED);
        intent.putExtra(IContactService.EXTRA_UPDATED_COUNT, mUpdateCount);
        mContext.sendBroadcast(intent);
    }

    /**
     * Pages are 1-based and requested PER_PAGE_COUNT at a time. Any exception stops paging for
     * this type only, and the stale-row removal and saved update time are then skipped for this
     * refresh.
     */
    private void loadContact(int type) {

        try {
            int page = 1;
            // Any type other than TYPE_ADDED is requested as "recommended".
            String bind = type == IContactDefines.TYPE_ADDED ? "added" : "recommended";
            while (true) {
                ContactResult result = mApi.getContacts(page, PER_PAGE_COUNT, null, bind);
                doSaveContacts(result.data.lists, type);
                // Compares before incrementing: with last_page 3, pages 1, 2 and 3 are fetched and
                // the loop stops after 3; a last_page of 0 or 1 stops after page 1.
                if (result.data.last_page <= page++) {
                    break;
                }
            }
        } catch (Exception e) {
            // A null result or data object ends up here too, as a NullPointerException.
            mLoadFailed = true;
            Log.e("ContactSyncTask", "Do sync contact task", e);
        }
    }

    /**
     * A null selection stamps every row in the table; run() uses this with 0 to mark all rows as
     * not yet seen.
     */
    private void updateContactUpdateTime(long updateTime, String selection) {

        ContentValues values = new ContentValues();

        final String column = IContactDefines.UPDATE_TIME;
        values.put(column, updateTime);
        mResolver.update(ContactData.getContentUri(), values, selection, null);
    }

    private void removeUnusedContact() {

        // Rows still at 0 did not appear in either server list during this refresh; they are
        // deleted and added to the count.
        final String where = IContactDefines.UPDATE_TIME + "=0";
        mUpdateCount += mResolver.delete(ContactData.getContentUri(), where, null);
    }

    private void doSaveContacts(ArrayList<ContactInfo> contacts, int type) {

        // Keyed by user id, so a duplicate id within one page keeps only the last entry.
        HashMap<String, ContactInfo> items = new HashMap<String, ContactInfo>();

        // A null page list saves nothing and leaves the count unchanged.
        if (contacts != null) {
            String[] ids = new String[contacts.size()];
            int index = 0;
            for (ContactInfo info : contacts) {
                items.put(info.user_id, info);
                // The server's default avatar path is stored as null.
                if (info.head_image != null
                        && info.head_image.endsWith("default_head.png")) {
                    info.head_image = null;
                }
                ids[index++] = info.user_id;
            }

            // Matches every local row whose user id appears in this page, whatever its stored
            // type.
            String selection = String.format(
                    "%s IN ( %s )", IContactDefines.USER_ID, SQLUtility.genInValue(ids));
            Cursor query = mResolver.query(ContactData.getContentUri(), null, selection, null,
                    null);
            if (query != null) {
                try {
                while (query.moveToNext()) {
                    ContactData cd = new ContactData(query);
                    String id = cd.getString(IContactDefines.USER_ID);
                    // Removing the matched id leaves in items only the contacts with no local row,
                    // which are inserted below.
                    ContactInfo info = items.remove(id);
                    cd.setString(IContactDefines.SEX, info.sex);
                    cd.setString(IContactDefines.EMAIL, info.email);
                    cd.setString(IContactDefines.NAME, info.name);
                    cd.setString(IContactDefines.PINYIN,
                            PinyinUtils.getStringPinYin(info.name, null));
                    cd.setString(IContactDefines.CONTACT_ID, info.contact_id);
                    cd.setString(IContactDefines.USER_ID, info.user_id);
                    cd.setString(IContactDefines.AVATAR, info.head_image);
                    cd.setString(IContactDefines.MOBILE, info.phone);
                    cd.setInt(IContactDefines.TYPE, type);
                    // commitChange returns true only when some field actually differed, so
                    // unchanged rows are not counted.
                    if (cd.commitChange(mResolver)) {
                        mUpdateCount++;
                    }
                }
                } finally {
                    query.close();
                }
                // Stamps every row of this page, changed or not, so removeUnusedContact keeps
                // them.
                updateContactUpdateTime(System.currentTimeMillis(), selection);
            }

            // Whatever is left in items has no local row and will be inserted, so it is counted as
            // updated.
            mUpdateCount += items.size();
            insertContacts(items, type);
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
    }

    private void insertContacts(HashMap<String, ContactInfo> items, int type) {

        // An empty map makes no provider call.
        int bulkSize = items.size();
        if (bulkSize > 0) {
            ContentValues[] bulkValues = new ContentValues[bulkSize];
            int index = 0;
            for (ContactInfo info : items.values()) {
                ContentValues value = new ContentValues();
                value.put(IContactDefines.MOBILE, info.phone);
                value.put(IContactDefines.SEX, info.sex);
                value.put(IContactDefines.EMAIL, info.email);
                value.put(IContactDefines.NAME, info.name);
                value.put(IContactDefines.PINYIN, PinyinUtils.getStringPinYin(info.name, null));
                value.put(IContactDefines.CONTACT_ID, info.contact_id);
                value.put(IContactDefines.USER_ID, info.user_id);
                value.put(IContactDefines.TYPE, type);
                value.put(IContactDefines.AVATAR, info.head_image);
                // New rows get the current time directly, so the cleanup pass keeps them.
                value.put(IContactDefines.UPDATE_TIME, System.currentTimeMillis());
                bulkValues[index++] = value;
            }
            mResolver.bulkInsert(ContactData.getContentUri(), bulkValues);
        }
    }
}
