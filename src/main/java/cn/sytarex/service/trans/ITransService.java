/*
 * Contract for queuing a local file for upload; returns whether the file was queued.
 */
package cn.sytarex.service.trans;

public interface ITransService {
    public boolean uploadItem(boolean upload3g, String uploadId, String RoomName, 
            String filePath, String title, long createTime, int pngCount, int currentNum);
}
