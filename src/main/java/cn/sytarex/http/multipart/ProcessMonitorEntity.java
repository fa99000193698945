/*
 * Wraps an entity so that bytes passing through it are counted into an ITransferListener. The
 * isSend flag picks one direction. writeTo counts outgoing bytes only when the flag is true, and
 * getContent counts incoming bytes only when it is false. In every other case calls go straight to
 * the wrapped entity. Each counted path first calls setTotal with the content length, which is -1
 * when unknown.
 */
package cn.sytarex.http.multipart;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * 包装 HttpEntity，把写出（上传）或读入（下载）的字节数报告给 ITransferListener
 */
public class ProcessMonitorEntity extends HttpEntityWrapper {

    private final ITransferListener mListener;
    private final boolean mIsSend;

    public ProcessMonitorEntity(HttpEntity entity, ITransferListener listener, boolean isSend) {
        super(entity);
        mListener = listener;
        mIsSend = isSend;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (!mIsSend || mListener == null) {
            super.writeTo(out);
            return;
        }
        mListener.setTotal(getContentLength());
        super.writeTo(new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writes the whole range to the wrapped stream in one call, because
                // FilterOutputStream's own array write would split it into single-byte writes.
                out.write(b, off, len);
                mListener.sended(len);
            }
        });
    }

    @Override
    public InputStream getContent() throws IOException {
        if (mIsSend || mListener == null) {
            return super.getContent();
        }
        mListener.setTotal(getContentLength());
        return new FilterInputStream(super.getContent()) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                // read returns -1 at the end of the stream and may return 0; neither is reported.
                if (n > 0) {
                    mListener.received(n);
                }
                return n;
            }
        };
    }
}
