/*
 * LRU cache of encoded photo bytes whose budget is counted in bytes; each entry can also hold a
 * softly referenced decoded bitmap.
 */
package cn.sytarex.service.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;

public class PhotoCache extends LruCache<Object, PhotoCache.BitmapHolder> {

    public PhotoCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(Object key, BitmapHolder value) {
        // Only the byte array counts toward maxSize; null bytes cost 0, and the decoded bitmap is
        // not counted.
        return value.getSize();
    }

    @Override
    public void trimToSize(int maxSize) {
        super.trimToSize(maxSize);
    }

    public static class BitmapHolder {
        SoftReference<Bitmap> bitmapRef;
        final byte[] bytes;

        public BitmapHolder(byte[] bytes) {
            this.bytes = bytes;
        }

        public int getSize() {
            return bytes == null ? 0 : bytes.length;
        }
    }
}
