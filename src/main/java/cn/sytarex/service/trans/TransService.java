/*
 * Service module that accepts files for upload, records them as rows through the content resolver,
 * and drives an UploadHandler on a dedicated background looper. onCreate must run first: it builds
 * the handler and subscribes to add, delete and connectivity events. onStart then marks every
 * unfinished row as waiting and asks the handler to rescan. uploadItem inserts a waiting row and
 * triggers the same rescan. onDestroy unsubscribes, quits the looper and asks the handler to stop
 * all jobs.
 */
package cn.sytarex.service.trans;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import cn.sytarex.service.ISytarexService;
import cn.sytarex.service.SytarexService;
import cn.sytarex.service.provider.AbsSubProvider;
import cn.sytarex.service.provider.SytarexProvider;

import java.io.File;
import java.util.ArrayList;

public class TransService implements ISytarexService, ITransService, ITransServiceDef {

    private static final String LOG_TAG = "DownloadService";
    private static final String THREAD_NAME = "DOWNLOAD_COMMON_THREAD";

    private HandlerThread mCommonThread;
    private UploadHandler mDownloadHandler;
    private SytarexService mService;
    private ContentResolver mResolver;

    public TransService(SytarexService service) {
        mService = service;
    }

    /**
     * The single sub-provider returned serves the upload table, so rows inserted by uploadItem are
     * handled by UploadProvider.
     */
    public static ArrayList<AbsSubProvider<SytarexProvider>> createProvider(SytarexProvider host, String appKey)
    {
        ArrayList<AbsSubProvider<SytarexProvider>> result = new ArrayList<AbsSubProvider<SytarexProvider>>(1);
        result.add(new UploadProvider(host, appKey));
        return result;
    }

    @Override
    public void onCreate() {
        mDownloadHandler = new UploadHandler(getLooper(), mService);

        mService.registerEventListener(EVENT_ADD_VIDEO, this);
        mService.registerEventListener(EVENT_DELETE_VIDEO, this);
        mService.registerEventListener("SytarexService.CONNECTIVITY_CHANGE", this);
    }

    /**
     * Starts the handler thread on first use and starts a new one if the old thread has died.
     * HandlerThread.getLooper blocks until the new thread has prepared its looper.
     */
    public Looper getLooper() {
        HandlerThread thread = mCommonThread;
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread(THREAD_NAME);
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
            mCommonThread = thread;
        }
        return thread.getLooper();
    }

    @Override
    public void onDestroy() {
        mService.unregisterEventListener(EVENT_ADD_VIDEO, this);
        mService.unregisterEventListener(EVENT_DELETE_VIDEO, this);
        mService.unregisterEventListener("SytarexService.CONNECTIVITY_CHANGE", this);

        Looper looper = getLooper();
        if (looper != null) {
            looper.quit();
        }

        mDownloadHandler.stopAll();
    }

    @Override
    public void onStart() {
        mDownloadHandler.resetState();
        mDownloadHandler.updateTasks();
    }

    @Override
    public void onReceiveAction(Intent intent) {
    }

    @Override
    public void onEventSent(Intent intent) {
    }

    @Override
    public void onReceiveEvent(ISytarexService source, Intent intent) {
        String action = intent.getAction();
        // Only connectivity events are acted on here. The rescan lets rows that were waiting for
        // Wi-Fi or for any network start, and ends tracked jobs whose network rule no longer
        // holds.
        if ("SytarexService.CONNECTIVITY_CHANGE".endsWith(action)) {
            mDownloadHandler.updateTasks();
        }
    }

    @Override
    public long needKeepService() {
        return 0;
    }

    private ContentResolver getResolver() {
        if (mResolver == null) {
            mResolver = mService.getContentResolver();
        }
        return mResolver;
    }

    /**
     * Returns false without writing anything when filePath does not exist. The row records the
     * file length at queue time, and its net type is ALL when network3G is true, else WIFI.
     * UploadProvider's insert also raises EVENT_ADD_VIDEO, and the direct updateTasks call makes
     * the handler pick the row up.
     */
    @Override
    public boolean uploadItem(boolean network3G, String uploadId, String roomName,
            String filePath, String title, long createTime, int pngCount, int currentNum) {
        boolean result = false;
        // A null filePath throws NullPointerException here.
        File file = new File(filePath);
        if (file.exists()) {
            long fileSize = file.length();
            ContentValues values = new ContentValues();
            values.put(UploadTask.PATH, filePath);
            values.put(UploadTask.UPLOAD_ID, uploadId);
            values.put(UploadTask.ROOM_NAME, roomName);
            values.put(UploadTask.STATUS, UploadTask.STATUS_WAITING);
            values.put(UploadTask.CREATE_TIME, createTime);
            values.put(UploadTask.TITLE, title);
            values.put(UploadTask.FILE_SIZE, fileSize);
            values.put(UploadTask.PNG_COUNT, pngCount);
            values.put(UploadTask.CURRENT_NUM, currentNum);
            int netType = network3G ? UploadTask.NET_TYPE_ALL : UploadTask.NET_TYPE_WIFI;
            values.put(UploadTask.NET_TYPE, netType);
            getResolver().insert(UploadTask.getContentUri(), values);
            mDownloadHandler.updateTasks();
            result = true;
        }
        return result;
    }
}
