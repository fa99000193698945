/*
 * Mirrors the server's paged file list into the file table with a mark-and-sweep pass. The whole
 * sync runs from the constructor: updateFiles zeroes update_time on every row, and loadFile
 * fetches page after page and hands each one to doSaveFile. doSaveFile stamps rows that are
 * already stored and bulk-inserts new ones, and rows still at zero are then deleted. A
 * file-updated broadcast is sent and onComplete is called whether or not the sync body runs or
 * fails. run does nothing, so the work happens on the thread that constructs the task.
 */
package cn.sytarex.service.conference;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import cn.sytarex.sdk.SytarexApi;
import cn.sytarex.sdk.model.FileInfo;
import cn.sytarex.sdk.model.FileListResult;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.provider.OnTaskCompleteListener;
import cn.sytarex.service.provider.TimeCacheSyncTask;
import cn.sytarex.support.SQLUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class FileSyncTask extends TimeCacheSyncTask {

    /**
     * Page size requested from each getFileList call.
     */
    private static final int PER_PAGE_COUNT = 20;

    private static final String KEY_FILES ="Files";
    private static final String KEY_FILES_DBVERSION = "FilesDbVersion";

    private SytarexApi mApi;
    private Context mContext;
    private ContentResolver mResolver;

    String FILE_NAME = File.FILE_NAME;
    String FILE_LINK = File.FILE_LINK;
    String STATUS = File.STATUS;
    String TIME = File.TIME;
    String SIZE = File.SIZE;

    /**
     * Because updateFiles is called here, the network and database work finishes before the
     * constructor returns.
     */
    public FileSyncTask(ICallback callback, OnTaskCompleteListener listener, SytarexApi apiToUse, Context context) {
        super(apiToUse, context, callback, KEY_FILES, KEY_FILES_DBVERSION, listener);
        mApi = apiToUse;
        setKey("KEY_FILES");
        setDbVersionKey(KEY_FILES_DBVERSION);
        mContext = context;
        mResolver = mContext.getContentResolver();
        updateFiles();
    }

    private void updateFiles() {
        // The sync body runs only when the base class reports that an update is due for this key
        // and table version; otherwise the broadcast below still goes out.
        if (needUpdate("document", File.DATABASE_VERSION)) {
            try {
                // reset the update time of all rows; rows not refreshed by
                // the load are removed afterwards.
                updateContactUpdateTime(0, null);
                loadFile();
                // loadFile rethrows a failed page, so this removal step is then skipped.
                removeUnusedFiles();
                saveLastUpdateTime();
            } catch (Throwable throwable) {
                Log.e(FileSyncTask.class.getSimpleName(),
                        "updateFile", throwable);
            }
        }
        Intent intent = new Intent(IConferenceService.ACTION_FILE_UPDATED);
        mContext.sendBroadcast(intent);
        onComplete();
    }

    @Override
    public void run() {
    }

    /**
     * Starts at page 1 and stops once last_page is not above the current page: with last_page 3 it
     * fetches pages 1, 2 and 3, and with last_page 0 or 1 it fetches only page 1.
     */
    private void loadFile() {
        int currentPage = 1;
        try
        {
            while(true) {
                FileListResult fileListResult = mApi.getFileList(currentPage, PER_PAGE_COUNT);
                doSaveFile(fileListResult.data.lists);
                if(fileListResult.data.last_page <= currentPage) break;
                currentPage++;
            }
        }
        catch (Exception ex){
            Log.e("ContactSyncTask", "Do sync contact task");
            throw new RuntimeException(ex);
        }
    }

    /**
     * A null selection applies the new value to every row in the table.
     */
    private void updateContactUpdateTime(long updateTime, String selection) {
        ContentValues values = new ContentValues();
        values.put(File.UPDATE_TIME, updateTime);
        mResolver.update(File.getContentUri(), values, selection, null);
    }

    /**
     * Rows inserted during this sync are not matched, because insertFiles writes no update_time
     * and a NULL column never equals 0 in SQL.
     */
    private void removeUnusedFiles() {
        mResolver.delete(File.getContentUri(), File.UPDATE_TIME + "=0", null);
    }

    /**
     * Runs one IN query over this page's file ids. Each id found in the table is dropped from the
     * map, the matched rows get the current time as update_time, and whatever is left in the map
     * is inserted as new rows. Stored rows keep their other columns. A null list does nothing, and
     * a repeated fid keeps only the last FileInfo in the map.
     */
    private void doSaveFile(ArrayList<FileInfo> files){
        HashMap<String, FileInfo> items = new HashMap<String, FileInfo>();
        if (files != null) {
            String[] ids = new String[files.size()];
            int i = 0;
            for (FileInfo file : files) {
                items.put(file.fid, file);
                ids[i] = file.fid;
                i++;
            }

            String inselection = String.format("%s IN ( %s )",
                    new Object[] { File.FILE_ID, SQLUtility.genInValue(ids) });
            Cursor cursor = mResolver.query(File.getContentUri(), null, inselection, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    File existingRecord = new File(cursor);
                    String fileID = existingRecord.getString(File.FILE_ID);
                    // Removing the id marks the file as already stored, so insertFiles skips it.
                    FileInfo fileInfo = items.remove(fileID);
                }
                cursor.close();
                // With a null cursor no row is stamped and every file in the page goes on to
                // insertFiles.
                updateContactUpdateTime(System.currentTimeMillis(), inselection);
            }

            insertFiles(items);
        }
    }

    /**
     * Copies each remaining FileInfo into a ContentValues and sends them all in a single
     * bulkInsert; size is not written, and an empty map skips the call.
     */
    private void insertFiles(HashMap<String, FileInfo> items) {
        int size = items.size();
        if (size > 0) {
            ContentValues values[] = new ContentValues[size];
            int i = 0;
            for (FileInfo file : items.values()) {
                ContentValues value = new ContentValues();
                value.put(File.FILE_ID, file.fid);
                value.put(File.FILE_NAME, file.filename);
                value.put(File.FILE_LINK, file.filelink);
                value.put(File.STATUS, file.status);
                value.put(File.TIME, file.time);
                value.put(File.BASE_URL, file.base_url);
                value.put(File.PAGE_COUNT, file.png_count);
                value.put(File.FILE_TYPE, file.file_type);
                values[i] = value;
                i++;
            }
            mResolver.bulkInsert(File.getContentUri(), values);
        }
    }
}
