// Stand-in for com.umeng.update.UpdateResponse of the Umeng update SDK (not served on Maven
// Central): a new version's download path and change log.
package com.umeng.update;

public class UpdateResponse {
    public String path;
    public String updateLog;
}
