package cn.sytarex.service.contact;

import cn.sytarex.service.ICallback;

import java.util.ArrayList;

public interface IContactService {

    /**
     * The int count of contact rows changed, inserted or deleted. ContactSyncTask always puts it,
     * even when nothing was refreshed.
     */
    String EXTRA_UPDATED_COUNT = "updated_count";

    /**
     * The broadcast message of this action will send after contacts are synchronized.<br/>
     * The message had carry key {@link #EXTRA_UPDATED_COUNT}.
     */
    String ACTION_CONTACT_UPDATED = "cn.orangelab.ACTION_CONTACT_UPDATED";

    /**
     * The broadcast message of this action will send after service load mobile contact to database
     * success.<br/>
     * The message had carry key {@link #EXTRA_UPDATED_COUNT}.
     */
    String ACTION_MOBILE_CONTACT_UPDATED = "cn.orangelab.ACTION_MOBILE_CONTACT_UPDATED";

    /**
     * Cancel an asychronous action.
     */
    boolean cancelAction(int pendingID);

    /**
     * Add user's contact into contactlist of account.
     * 
     * @param uid
     * @param cb callback
     */
    int addContact(String uid, ICallback cb);

    /**
     * Remove contacts from specified uid.
     */
    int deleteContact(ArrayList<String> userIds, ICallback cb);

    /**
     * Search for contact by nick name
     * 
     * @param q the NickName key word
     */
    int search(String q, ICallback cb);

    /**
     * Update contacts. After update, a {@link #ACTION_CONTACT_UPDATED} broadcast will
     * send and carry extra {@link #EXTRA_UPDATED_COUNT} for updated records.
     * 
     * @see #ACTION_CONTACT_UPDATED
     * @see #EXTRA_UPDATED_COUNT
     */
    int updateContacts();

    /**
     * Update mobile contacts.
     * 
     * @see #ACTION_MOBILE_CONTACT_UPDATED
     * @see #EXTRA_UPDATED_COUNT
     */
    int updatePhoneContacts();

    int invitePhoneContacts(ArrayList<String> mobiles, ICallback callback);
}
