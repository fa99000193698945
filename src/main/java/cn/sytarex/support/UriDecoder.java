/*
 * Accepts a Uri only if its scheme and host are in two public lists, then extracts an action and a
 * code from it. isValidUri gates both getAction and decodeUri. The code comes from the
 * "sytarex_code" query parameter or, when that is empty, from the last slash-separated piece of
 * the URI string.
 */
package cn.sytarex.support;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class UriDecoder {

    private static final String PARAM_ACTION = "action";
    private static final String PARAM_SYTAREX_CODE = "sytarex_code";

    public static final String ACTION_METTING = "meeting";
    public static final String ACTION_INTERVIEW = "offline";

    public static class CodeItem{
        public String action;
        public String sytarex_code;
    }

    /**
     * Hosts are lower-cased before lookup, so entries here must be lower case. Because the list is
     * public and mutable, entries added elsewhere are accepted too.
     */
    public static final ArrayList<String> sValideHost = new ArrayList<String>();
    static {
        sValideHost.add("www.meetsite-cn.example");
        sValideHost.add("www.meetsite-com.example");
        sValideHost.add("meetsite-cn.example");
        sValideHost.add("meetsite-com.example");
        sValideHost.add("dev.meetsite-com.example");
        sValideHost.add("dev.meetsite-cn.example");
        sValideHost.add("edu.classsite.example");
    }

    public static final ArrayList<String> sValidScheme = new ArrayList<String>();
    static {
        sValidScheme.add("http");
        sValidScheme.add("https");
        sValidScheme.add("xiaobanhui");
        sValidScheme.add("sytarex");
    }

    /**
     * A URI with scheme "sytarex" passes whatever its host. Every other URI needs both a listed
     * scheme and a listed host, so "xiaobanhui" still needs a listed host. A missing scheme or
     * host never matches.
     */
    public static boolean isValidUri(Uri uri) {
        if (uri == null)
            return false;

        String scheme = uri.getScheme();
        String host = uri.getHost();

        if (!TextUtils.isEmpty(scheme)) {
            scheme = scheme.toLowerCase();
        }

        if (!TextUtils.isEmpty(host)) {
            host = host.toLowerCase();
        }

        boolean isValildScheme = sValidScheme.contains(scheme);
        boolean isValildHost = sValideHost.contains(host);

        // This runs after lower-casing, so "SYTAREX" also passes.
        if (TextUtils.equals("sytarex", scheme)) {
            return true;
        }

        if (isValildHost && isValildScheme) {
            return true;
        } else {
            return  false;
        }
    }

    /**
     * The result is null both for a rejected URI and for one without an "action" parameter.
     */
    public static String getAction(Uri uri) {
        String action = null;
        if (isValidUri(uri)) {
            action = uri.getQueryParameter(PARAM_ACTION);
        }
        return action;
    }

    /**
     * The result is null only when isValidUri rejects the URI; otherwise an item is returned,
     * though either field may be null.
     */
    public static CodeItem decodeUri(Uri uri) {
        CodeItem item = null;
        if (isValidUri(uri)) {
            item = new CodeItem();
            item.action = uri.getQueryParameter(PARAM_ACTION);
            item.sytarex_code = uri.getQueryParameter(PARAM_SYTAREX_CODE);

            /* 针对没有intviu_code 做兼容*/
            if (TextUtils.isEmpty(item.sytarex_code)) {
                String uriStr =  uri.toString();
                int len =  uriStr.lastIndexOf("/");
                String lastChar = uriStr.substring(uriStr.length() - 1, uriStr.length());
                // A string with no slash, such as sytarex:abc, gives -1 here, so the code keeps
                // its empty query value.
                if (len > 0) {
                    if (TextUtils.equals(lastChar, "/")) {
                        uriStr = uriStr.substring(0, uriStr.length() - 1);
                        len =  uriStr.lastIndexOf("/");
                        item.sytarex_code = uriStr.substring(len + 1);
                    } else {
                        item.sytarex_code = uriStr.substring(len + 1);
                    }
                }
            }

        }
        return item;
    }
}
