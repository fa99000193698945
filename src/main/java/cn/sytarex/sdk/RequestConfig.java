/*
 * Builds the client-identifying HTTP headers from values looked up through the given Context and
 * copies them onto outgoing requests. The constructor fills a map once, updateUid can add or
 * replace the user-id header later, and setupRequest appends every stored header to a request, so
 * a header changed after setupRequest reaches only later requests.
 */
package cn.sytarex.sdk;

import android.content.Context;

import cn.sytarex.support.ConstInfo;
import cn.sytarex.support.ConstInfo.ConstKey;

import java.util.Collection;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;

/**
 * HTTP请求基本配置类
 *
 * 用于管理HTTP请求中的基本配置信息，包括以下内容：
 * 1. 请求语言、平台、操作系统等信息；
 * 2. APP、说明版本号、渠道号等信息；
 */
public class RequestConfig {
	public static final String KEY_USER_AGENT = "user-agent";

	public static final String KEY_OS = "iv-os";
	public static final String KEY_APP_VERSION = "iv-av";
	public static final String KEY_OS_VERSION = "iv-ov";
    public static final String KEY_OLD_APP_VERSION = "AppVersion";

	public static final String KEY_DEVICE_ID = "iv-did";
	public static final String KEY_CHANNEL = "iv-ch";
	public static final String KEY_APP_ID = "iv-aid";
	public static final String KEY_LANGUAGE = "iv-lg";
	public static final String KEY_USER_ID = "iv-uid";
	public static final String KEY_CID = "cid";
    public static final String KEY_DEVICE_NAME = "iv-dname";

	public static final String KEY_PLATFORM = "iv-p";
	public static final String KEY_UA = "U-A";

	private static final String VALUE_OS = "android";

	/**
	 * Keyed by header name, so adding a header with an existing name replaces the earlier one
	 * instead of sending both.
	 */
	private final HashMap<String, Header> mHeaders;

	public RequestConfig(Context context) {
		mHeaders = new HashMap<String, Header>();

		// Client info defined in IV protocol.
        addHeader(new BasicHeader(KEY_OS, VALUE_OS));
        // The same app-version value goes out under both this key and KEY_OLD_APP_VERSION; the
        // OS-version key carries the SDK_VERSION value.
        addHeader(new BasicHeader(KEY_APP_VERSION, ConstInfo.getValue(context, ConstKey.APP_VERSION)));
        addHeader(new BasicHeader(KEY_OS_VERSION, ConstInfo.getValue(context, ConstKey.SDK_VERSION)));
        addHeader(new BasicHeader(KEY_OLD_APP_VERSION, ConstInfo.getValue(context, ConstKey.APP_VERSION)));
		addHeader(new BasicHeader(KEY_CHANNEL, ConstInfo.getValue(context, ConstKey.CHANNEL)));
		addHeader(new BasicHeader(KEY_DEVICE_ID, ConstInfo.getValue(context, ConstKey.DEVICE_ID)));
		addHeader(new BasicHeader(KEY_DEVICE_NAME, ConstInfo.getValue(context, ConstKey.DEVICE_MODEL)));
        addHeader(new BasicHeader(KEY_APP_ID, ConstInfo.getValue(context, ConstKey.APP_PACKAGE)));
		addHeader(new BasicHeader(KEY_LANGUAGE, ConstInfo.getValue(context, ConstInfo.ConstKey.PHONE_LANGUAGE)));
		addHeader(new BasicHeader(KEY_USER_AGENT, "mobile"));
	}

	/**
	 * Every header is stored under its own name, which gives each name at most one value.
	 */
	private void addHeader(Header header) {
		if (null != header) {
			mHeaders.put(header.getName(), header);
		}
	}

	/**
	 * 更新用户ID
	 * @param uid 用户ID
	 */
	public void updateUid(String uid) {
		// Calling this again replaces the previous uid header rather than adding a second one.
		addHeader(new BasicHeader(KEY_USER_ID, uid));
	}

	/**
	 * 设置HTTP请求的请求头
	 * @param httpClient
	 * @param request
	 */
	public void setupRequest(HttpClient httpClient, HttpUriRequest request) {
		// HashMap iteration order is unspecified, so header order on the request is not fixed;
		// addHeader appends, so running this twice on one request duplicates every header.
		Collection<Header> defHeaders = mHeaders.values();
		for (Header defHeader : defHeaders) {
			request.addHeader(defHeader);
		}
	}

}
