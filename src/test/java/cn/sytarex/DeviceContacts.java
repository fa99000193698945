/*
 * Serves the device contacts that Robolectric lacks: install registers it under the contacts
 * authority, add writes a raw contact and then a name row and a phone row through the ordinary
 * resolver, and query serves only the phone list, pairing each phone row with the name row of its
 * raw contact. Data rows are kept in one list in insertion order, while raw contacts are only
 * counted. Other URIs yield an empty cursor, and update, delete and getType do nothing.
 */
package cn.sytarex;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's Contacts provider (Robolectric has none), reduced to what a phone does for these
 * calls: raw contacts own data rows; data/phones lists each phone row with its contact's name.
 */
public class DeviceContacts extends ContentProvider {
    /** Puts the provider where Android keeps the phone's contacts. */
    public static void install() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact to the device as its contacts app does: a raw contact with a name row and a phone row. */
    public static void add(String name, String number) {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The raw contact's id is read from the URI insert returns, then tags both data rows.
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        nameRow.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, nameRow);
        ContentValues phoneRow = new ContentValues();
        phoneRow.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        phoneRow.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phoneRow.put(Phone.NUMBER, number);
        resolver.insert(ContactsContract.Data.CONTENT_URI, phoneRow);
    }

    /**
     * Every data row in insertion order; a row's id is its position plus one.
     */
    private final List<ContentValues> mRows = new ArrayList<>();
    /**
     * Last raw contact id handed out; starts at zero, so the first is 1.
     */
    private long mRawIds;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            // No row is stored for a raw contact; only the counter moves.
            return ContentUris.withAppendedId(uri, ++mRawIds);
        }
        mRows.add(values);
        return ContentUris.withAppendedId(uri, mRows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Only the phone URI yields rows, and selection, args and order are not applied.
        for (int i = 0; uri.equals(Phone.CONTENT_URI) && i < mRows.size(); i++) {
            ContentValues phone = mRows.get(i);
            if (!Phone.CONTENT_ITEM_TYPE.equals(phone.getAsString(ContactsContract.Data.MIMETYPE))) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                // _ID matches the id insert returned, DISPLAY_NAME is looked up from the name row,
                // and any other column is copied from the phone row, null if absent.
                row[c] = Phone._ID.equals(projection[c]) ? Long.valueOf(i + 1)
                        : Phone.DISPLAY_NAME.equals(projection[c]) ? nameOf(phone.getAsLong(ContactsContract.Data.RAW_CONTACT_ID))
                        : phone.get(projection[c]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private String nameOf(long raw) {
        for (ContentValues v : mRows) {
            // The first name row of that raw contact wins; with none, the name is null.
            if (v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID) == raw
                    && StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString(ContactsContract.Data.MIMETYPE))) {
                return v.getAsString(StructuredName.DISPLAY_NAME);
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
