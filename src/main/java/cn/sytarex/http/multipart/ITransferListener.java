/*
 * Reports transfer progress as per-chunk deltas: callers call setTotal, then pass each chunk's
 * byte count to sended or received. TransferListener adds the deltas into one running position and
 * hands subclasses that position with the total. Because setTotal also resets the position, it
 * must be called before each transfer.
 */
package cn.sytarex.http.multipart;

/**
 * 传输进度监听：每传输一段数据回调一次本段的字节数
 */
public interface ITransferListener {

    /** 开始传输时给出总字节数（未知为 -1） */
    void setTotal(long total);

    void sended(long len);

    void received(long len);

    /**
     * 累计已传输的字节数，回调当前位置和总大小
     */
    abstract class TransferListener implements ITransferListener {
        private long mTotal;
        private long mPos;

        @Override
        public void setTotal(long total) {
            mTotal = total;
            mPos = 0;
        }

        @Override
        public void sended(long len) {
            mPos += len;
            onDataSended(mPos, mTotal);
        }

        @Override
        public void received(long len) {
            mPos += len;
            onDataReceived(mPos, mTotal);
        }

        public abstract void onDataSended(long pos, long total);

        public abstract void onDataReceived(long pos, long total);
    }
}
