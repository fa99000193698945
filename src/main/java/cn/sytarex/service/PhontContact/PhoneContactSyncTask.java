/*
 * Reconciles the device's phone contacts with the local phone_contact table and with the server,
 * then broadcasts how many contacts changed. run reads the device contacts and resets every row's
 * update time to 0. It then restamps or inserts each device contact with the current time and
 * deletes the rows still at 0. Each local addition or change queues a key in mSyncInfo; these keys
 * are sent to the server, and its status replies are written back by doSavePhoneContact. The last
 * server update time, and any keys left by a failed run, are kept in the TimeCache shared
 * preferences.
 */
package cn.sytarex.service.PhontContact;

import static cn.sytarex.service.PhontContact.IPhoneContactDefines.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import cn.sytarex.sdk.SytarexApi;
import cn.sytarex.sdk.model.PhoneContactInfo;
import cn.sytarex.sdk.model.PhoneContactResult;
import cn.sytarex.sdk.model.SyncPhoneContactInfo;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.provider.OnTaskCompleteListener;
import cn.sytarex.service.provider.TimeCacheSyncTask;
import cn.sytarex.support.PhoneContactUtils;
import cn.sytarex.support.SQLUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class PhoneContactSyncTask extends TimeCacheSyncTask {
    private static final String LOG_TAG = "PhoneContactSyncTask";

    private static final String PHONE_CONTACT_LAST_UPDATE_TIME = "PhoneContactLastUpdateTime";

    private static final String KEY_PHONECONTACTS_DBVERSION = "PhoneContactsDbVersion";

    private static final String LAST_UPDATE_TIME_SP = "TimeCache";

    private static final String KEY_CONTACTS = "PhoneContacts";

    private static final String KEY_LAST_UPDATED_TIME = "KEY_UPDATE_TIME";

    /** Keys queued by a run whose server calls failed; the next run sends them again. */
    private static final String KEY_PENDING_SYNC = "PhoneContactPendingSync";

    private static final String[] PHONES_PROJECTION = new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER };

    /**
     * Holds device contacts by the key getMD5 derives from the number. doSaveAddressList removes
     * each key that already has a row, so what remains is inserted as new.
     */
    private HashMap<String, PhoneContact> mContacts = new HashMap<String, PhoneContact>();

    /**
     * Every key read from the device, with repeats when a number appears twice; used for the IN
     * selection and to filter pending keys.
     */
    private ArrayList<String> mMobileContacts = new ArrayList<String>();

    /**
     * Add operations collected during the run and sent in the partial sync; their keys are what a
     * failed run saves as pending.
     */
    private ArrayList<SyncPhoneContactInfo> mSyncInfo = new ArrayList<SyncPhoneContactInfo>();

    /**
     * Counts rows changed or newly added locally; it decides whether the partial sync is sent, and
     * onComplete broadcasts it.
     */
    private int mUpdateCount = 0;

    private HanyuPinyinOutputFormat mFormat;

    private ContentResolver mResolver;

    private String mUserId;

    private String mDeviceId;

    private String mUserNumber;

    /**
     * Created on first use by getLastUpdateTime, getPendingSync or putLastUpdateTime. run calls
     * getPendingSync before the try block, so the edits in the try and catch find it set.
     */
    private SharedPreferences mSharedPreference;

    public PhoneContactSyncTask(ICallback callback, OnTaskCompleteListener listener, SytarexApi api, Context context, String deviceId, String userId, User user) {
        super(api, context, callback, KEY_CONTACTS, KEY_PHONECONTACTS_DBVERSION, listener);
        setKey("KEY_LOGIN_CONTACTS");

        setDbVersionKey(KEY_PHONECONTACTS_DBVERSION);
        mResolver = context.getContentResolver();
        mDeviceId = deviceId;
        mUserId = userId;
        mUserNumber = user.getPhone();
    }

    @Override
    public void run() {
        getPhoneContacts();
        // These four calls must stay in this order. The null selection sets update_time to 0 on
        // every row. doSaveAddressList then stamps the rows still on the device with the current
        // time and inserts new ones. removeUnusedContact deletes whatever still holds 0.
        updatePhoneContactUpdateTime(0, null);
        doSaveAddressList();
        removeUnusedContact();
        // Keys a failed run left are queued again while their number is still on the device.
        Set<String> pending = getPendingSync();
        // retainAll trims the copy that getPendingSync returns; for example, pending {a, b} with
        // only a still on the device requeues only a.
        pending.retainAll(mMobileContacts);
        for (String key : pending) {
            SyncPhoneContactInfo syncCon = new SyncPhoneContactInfo();
            syncCon.opt = TYPE_ADD;
            syncCon.phone_key = key;
            mSyncInfo.add(syncCon);
        }
        // If a server call throws, the stack trace is printed, the stored update time is left as
        // it was, the queued keys are kept for the next run, and onComplete still runs.
        try {
            // The saved time is null on the first run; the reply's lists are written onto rows
            // that already exist locally.
            PhoneContactResult result = mApi.checkPhoneContactsChanged(mDeviceId, mUserId, getLastUpdateTime());
            doSavePhoneContact(result.data.lists);
            String lastUpdateTime = result.data.update_time;
            // The partial sync is sent only when something was added or changed locally or is left
            // from a failed run; mSyncInfo holds those keys.
            if (mUpdateCount > 0 || !pending.isEmpty()) {
                PhoneContactResult syncResult = mApi.syncPhoneContacts(mDeviceId, mUserId, null, TYPE_PART, mSyncInfo);
                doSavePhoneContact(syncResult.data.lists);
                lastUpdateTime = syncResult.data.update_time;
            }
            putLastUpdateTime(lastUpdateTime);
            // Reached only when both calls returned, so the pending keys are cleared only after
            // the server has received them.
            mSharedPreference.edit().remove(KEY_PENDING_SYNC).commit();
        } catch (Exception e) {
            e.printStackTrace();
            Set<String> keys = new HashSet<String>();
            for (SyncPhoneContactInfo info : mSyncInfo) {
                keys.add(info.phone_key);
            }
            mSharedPreference.edit().putStringSet(KEY_PENDING_SYNC, keys).commit();
        }
        onComplete();

    }

    /**
     * Writes server data onto matching local rows. Each reply item is found by its phone_key in
     * number_md5, and its uid, status, invited flag, status number and head image are stored.
     * Items with no local row are dropped. A null list changes nothing, and matched rows also get
     * a current update time.
     */
    private void doSavePhoneContact(ArrayList<PhoneContactInfo> lists) {
        HashMap<String, PhoneContactInfo> items = new HashMap<String, PhoneContactInfo>();

        if (lists != null) {
            String[] keys = new String[lists.size()];
            int k = 0;
            for (PhoneContactInfo con : lists) {
                items.put(con.phone_key, con);
                if (con.head_image != null) {
                    // A head image URL ending in default_head.png is stored as null, so the row
                    // holds no image rather than the default one.
                    if (con.head_image.endsWith("default_head.png")) {
                        con.head_image = null;
                    }
                }
                keys[k] = con.phone_key;
                k++;
            }

            String inselection = String.format("%s IN ( %s )", NUMBER_MD5, SQLUtility.genInValue(keys));
            Cursor c = mResolver.query(PhoneContact.getContentUri(), null, inselection, null, null);

            if (c != null) {
                while (c.moveToNext()) {
                    PhoneContact data = new PhoneContact(c);
                    String phoneKey = data.getString(NUMBER_MD5);
                    PhoneContactInfo con = items.remove(phoneKey);
                    if (con != null) {
                        data.setString(NUMBER_MD5, con.phone_key);
                        data.setString(PHONE_UID, con.phone_uid);
                        data.setString(STATUS, con.status);
                        data.setBoolean(IS_INVITES, con.is_invited);
                        data.setInt(STATUS_NUM, statusNum(con.status));
                        data.setString(HEAD_IMAGE, con.head_image);
                        data.commitChange(mResolver);
                    }
                }
                c.close();
                // Runs after the cursor is closed and stamps every row in the selection, whether
                // or not its reply item carried changes.
                updatePhoneContactUpdateTime(System.currentTimeMillis(), inselection);
            }
        }
    }

    /**
     * Maps a status to the number stored in status_num. Registered and added give 1, unregistered
     * and invited give 2, and any other string gives 0. The status must not be null, because a
     * switch on a null String throws.
     */
    private int statusNum(String status) {
        int i = 0;
        switch (status) {
        case STATUS_REGISTERED:
            i = 1;
            break;
        case STATUS_ADDED:
            i = 1;
            break;
        case STATUS_UNREGISTERED:
            i = 2;
            break;
        case STATUS_INVITED:
            i = 2;
            break;
        }
        return i;
    }

    private void removeUnusedContact() {
        // This is the sweep step of run: only rows that doSaveAddressList did not restamp after
        // the reset still hold 0, and they are deleted.
        mResolver.delete(PhoneContact.getContentUri(), PhoneContact.UPDATE_TIME + "=" + 0, null);
    }

    /**
     * Refreshes the number, name and pinyin of rows whose key came from the device. It queues an
     * add and counts one for each row that commitChange reports as changed. Every entry left in
     * mContacts has no row yet; all of them are counted and passed to insertContacts.
     */
    private void doSaveAddressList() {
        if (mContacts != null) {
            String inselection = String.format("%s IN ( %s )", NUMBER_MD5, SQLUtility.genInValue(mMobileContacts.toArray()));
            Cursor c = mResolver.query(PhoneContact.getContentUri(), null, inselection, null, null);

            if (c != null) {
                try {
                while (c.moveToNext()) {
                    PhoneContact data = new PhoneContact(c);
                    String phoneKey = data.getString(NUMBER_MD5);
                    // Removing the match here is what leaves only contacts without a row in
                    // mContacts for the insert below.
                    PhoneContact r = mContacts.remove(phoneKey);
                    data.setString(NUMBER, r.getString(NUMBER));
                    data.setString(DISPLAY_NAME, r.getString(DISPLAY_NAME));
                    data.setString(PINYIN, PinyinUtils.getStringPinYin(r.getString(DISPLAY_NAME), getmFormat()));
                    if (data.commitChange(mResolver)) {
                        SyncPhoneContactInfo syncCon = new SyncPhoneContactInfo();
                        syncCon.opt = TYPE_ADD;
                        syncCon.phone_key = phoneKey;
                        mSyncInfo.add(syncCon);
                        mUpdateCount++;
                    }
                }
                } finally {
                    c.close();
                }
                updatePhoneContactUpdateTime(System.currentTimeMillis(), inselection);
            }
            // Counted before insertContacts runs, so an entry for the user's own number, which
            // insertContacts skips, still adds 1.
            mUpdateCount += mContacts.size();
            insertContacts(mContacts);
        }

    }

    /**
     * Bulk-inserts the given contacts as unregistered rows with a current update time and queues
     * an add for each. Any contact whose number equals the user's own number is skipped.
     */
    private void insertContacts(HashMap<String, PhoneContact> items) {
        int size = items.size();
        if (size > 0) {
            ContentValues[] bulk = new ContentValues[size];
            int i = 0;
            // When an entry is skipped as the user's own number, bulk ends with an unfilled slot.
            // For example, with 3 entries and one skipped, bulk[0] and bulk[1] are filled and
            // newBulk copies just those two.
            ContentValues[] newBulk = new ContentValues[size - 1];
            boolean isContainSelf = false;
            Iterator<PhoneContact> iter = items.values().iterator();
            while (iter.hasNext()) {
                PhoneContact r = iter.next();
                if (TextUtils.equals(mUserNumber, r.getString(NUMBER))) {
                    isContainSelf = true;
                    continue;
                }
                ContentValues value = new ContentValues();
                value.put(NUMBER, r.getString(NUMBER));
                value.put(DISPLAY_NAME, r.getString(DISPLAY_NAME));
                value.put(PINYIN, PinyinUtils.getStringPinYin(r.getString(DISPLAY_NAME), getmFormat()));
                value.put(NUMBER_MD5, r.getString(NUMBER_MD5));
                value.put(UPDATE_TIME, System.currentTimeMillis());
                value.put(STATUS, PhoneContact.STATUS_UNREGISTERED);
                value.put(STATUS_NUM, statusNum(STATUS_UNREGISTERED));
                bulk[i++] = value;

                SyncPhoneContactInfo syncCon = new SyncPhoneContactInfo();
                syncCon.opt = TYPE_ADD;
                syncCon.phone_key = r.getString(NUMBER_MD5);
                mSyncInfo.add(syncCon);
            }
            if (isContainSelf) {
                for (int j = 0; j < size - 1; j++) {
                    newBulk[j] = bulk[j];
                }
                mResolver.bulkInsert(PhoneContact.getContentUri(), newBulk);
            } else {
                mResolver.bulkInsert(PhoneContact.getContentUri(), bulk);
            }
        }
    }

    /**
     * Sets update_time to l on every row the selection matches; a null selection matches every row
     * in the table.
     */
    private void updatePhoneContactUpdateTime(long l, String selsection) {
        ContentValues value = new ContentValues();
        value.put(UPDATE_TIME, l);
        mResolver.update(PhoneContact.getContentUri(), value, selsection, null);
    }

    /**
     * Reads every phone row from the system contacts provider. Each one is built as an
     * unregistered contact, with pinyin taken from its display name.
     */
    private void getPhoneContacts() {
        Cursor c = mResolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null,
                null);
        if (c != null) {
            while (c.moveToNext()) {
                String number = c.getString(c.getColumnIndex(Phone.NUMBER));
                String name = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
                String key = PhoneContactUtils.getMD5(number);

                ContentValues value = new ContentValues();
                value.put(NUMBER, number);
                value.put(NUMBER_MD5, PhoneContactUtils.getMD5(number));
                value.put(DISPLAY_NAME, name);
                value.put(PINYIN, PinyinUtils.getStringPinYin(name, getmFormat()));
                value.put(STATUS, PhoneContact.STATUS_UNREGISTERED);
                value.put(STATUS_NUM, statusNum(STATUS_UNREGISTERED));
                PhoneContact contact = new PhoneContact(value);
                // For a repeated number, mContacts keeps only the last row read, while
                // mMobileContacts gets its key once per row.
                mContacts.put(key, contact);
                mMobileContacts.add(key);
            }
            c.close();
        }
    }

    public String getLastUpdateTime() {
        if (mSharedPreference == null) {
            mSharedPreference = mContext.getSharedPreferences(LAST_UPDATE_TIME_SP, 0);
        }
        // Returns null until a time has been stored; that null is what the first
        // checkPhoneContactsChanged call receives.
        return mSharedPreference.getString(PHONE_CONTACT_LAST_UPDATE_TIME, null);
    }

    private Set<String> getPendingSync() {
        if (mSharedPreference == null) {
            mSharedPreference = mContext.getSharedPreferences(LAST_UPDATE_TIME_SP, 0);
        }
        return new HashSet<String>(mSharedPreference.getStringSet(KEY_PENDING_SYNC, new HashSet<String>()));
    }

    public void putLastUpdateTime(String lastUpdateTime) {
        if (mSharedPreference == null) {
            mSharedPreference = mContext.getSharedPreferences(LAST_UPDATE_TIME_SP, 0);
        }
        mSharedPreference.edit().putString(PHONE_CONTACT_LAST_UPDATE_TIME, lastUpdateTime).commit();
    }

    /**
     * Gives lowercase pinyin without tone marks. Passing it to PinyinUtils.getStringPinYin also
     * makes it that class's shared format.
     */
    public HanyuPinyinOutputFormat getmFormat() {
        if (mFormat == null) {
            mFormat = new HanyuPinyinOutputFormat();
            mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        }
        return mFormat;
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // The broadcast carries mUpdateCount as updated_count and is sent whether or not the
        // server calls succeeded.
        Intent intent = new Intent("cn.orangelab.ACTION_MOBILE_CONTACT_UPDATED");
        intent.putExtra("updated_count", mUpdateCount);
        mContext.sendBroadcast(intent);
    };
}
