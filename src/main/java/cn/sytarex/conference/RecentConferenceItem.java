/*
 * Holds a recent conference's room name and start time, formats that time for display on first
 * request, and orders items newest first.
 */
package cn.sytarex.conference;

import cn.sytarex.support.DateUtil;

public class RecentConferenceItem implements Comparable
{
    private String mRoomName;
    private long mStartTime;
    private String mDisplayTime;

    public RecentConferenceItem(String roomName, long startTime)
    {
        mRoomName = roomName;
        mStartTime = startTime;
        mDisplayTime = null;
    }

    public String getRoomName()
    {
        return mRoomName;
    }

    public String getDisplayTime()
    {
        // The formatted text is computed once and cached; the start time is only set in the
        // constructor.
        if (mDisplayTime == null)
            mDisplayTime = DateUtil.convertMillsToDataTime(mStartTime);
        return mDisplayTime;
    }

    public String toString()
    {
        return mRoomName;
    }

    @Override
    public int compareTo(Object another)
    {
        int ret_value = 0;
        if (another != null)
        {
            RecentConferenceItem item = (RecentConferenceItem) another;
            // Later starts sort first: this at 100 and another at 200 gives 1, which places this
            // after it; a null argument counts as equal.
            ret_value = item.mStartTime > mStartTime ? 1 : (item.mStartTime < mStartTime ? -1 : 0);
        }
        return ret_value;
    }
}
