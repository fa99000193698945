// Stand-in for com.umeng.update.UmengUpdateListener of the Umeng update SDK (not served on Maven
// Central): receives the result of an update check.
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
