/*
 * ContentProvider base that lets a method call reach a provider. The static call helper calls
 * ContentResolver.call through reflection; when the method can't be found or the call throws, it
 * packs the method, argument and Bundle into ContentValues and sends them through insert. The
 * final insert here checks isCall and unpacks those values back into call. Otherwise the row goes
 * to insertRow. For example, call(resolver, uri, "m", "a", extras) on the fallback path stores
 * "m", "a" and the marshalled extras under three keys, and the provider's insert hands them to
 * call("m", "a", bundle).
 */
package cn.sytarex.service;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import java.lang.reflect.Method;

public abstract class ContentProviderCompat extends ContentProvider {

    private static final String LOG_TAG = "ContentProviderCompat";

    /**
     * Stays null when the reflective lookup throws; the helper then always takes the insert path.
     */
    private static final Method METHOD_CALL;
    /**
     * Keys shared by the packing side and insert, so both must use the same names for a tunnelled
     * call to be recognised.
     */
    private static final String CALL_METHOD = "call_method";
    private static final String CALL_ARG = "call_arg";
    private static final String CALL_BUNDLE = "call_bundle";

    static {
        Method method = null;
        try {
            method = ContentResolver.class.getMethod("call", Uri.class, String.class, String.class, Bundle.class);
        } catch (Exception e) {
        }
        METHOD_CALL = method;
    }

    /**
     * Returns false by default, so unless a subclass overrides this to mark its call URIs, every
     * insert goes to insertRow.
     */
    protected boolean isCall(Uri uri) {
        return false;
    }

    /**
     * Default does nothing and returns null; subclasses override it to handle calls that arrive
     * directly or through insert.
     */
    public Bundle call(String method, String arg, Bundle extras) {
        return null;
    }

    public abstract Uri insertRow(Uri uri, ContentValues values);

    /**
     * Final, so subclasses put row inserts in insertRow and cannot skip the call check.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        Uri retUri = null;
        // For a tunnelled call, the result of call is dropped and insert returns null.
        if (isCall(uri)) {
            call(values.getAsString(CALL_METHOD),
                    values.getAsString(CALL_ARG),
                    byteToBundle(values.getAsByteArray(CALL_BUNDLE)));
        } else {
            retUri = insertRow(uri, values);
        }
        return retUri;
    }

    /**
     * The returned Bundle is null when the insert() fallback is taken, since a tunneled call
     * yields no result.
     */
    public static Bundle call(ContentResolver resolver, Uri uri, String method, String arg, Bundle extras) {
        Bundle bundle = null;
        boolean callSuccess = false;
        try {
            if (METHOD_CALL != null) {
                bundle = (Bundle) METHOD_CALL.invoke(resolver, uri, method, arg, extras);
                callSuccess = true;
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "meet exception when provider call()", t);
        }
        // Fall back to insert() when ContentResolver.call is unavailable or failed
        if (!callSuccess) {
            // When extras is null, no bundle key is stored, getAsByteArray yields null on the
            // provider side, and call receives a null Bundle.
            resolver.insert(uri, transforeToContentValues(method, arg, extras));
        }
        return bundle;
    }

    private static ContentValues transforeToContentValues(String method, String arg, Bundle extras) {
        ContentValues values = new ContentValues();
        values.put(CALL_METHOD, method);
        values.put(CALL_ARG, arg);
        if (extras != null) {
            values.put(CALL_BUNDLE, bundleToByte(extras));
        }
        return values;
    }

    /**
     * Writes the Bundle into a pooled Parcel and returns its raw bytes so that ContentValues can
     * carry them.
     */
    private static byte[] bundleToByte(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            bundle.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            // Recycled in finally so the pooled Parcel is returned even if writing or marshalling
            // throws.
            parcel.recycle();
        }
    }

    private static Bundle byteToBundle(byte[] bundleBytes) {
        if (bundleBytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bundleBytes, 0, bundleBytes.length);
            // unmarshall leaves the read position at the end of the data, so it is moved back to 0
            // before Bundle.CREATOR reads it.
            parcel.setDataPosition(0);
            return Bundle.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
