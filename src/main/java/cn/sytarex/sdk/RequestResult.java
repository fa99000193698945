package cn.sytarex.sdk;

import java.io.Serializable;

/**
 * 网络请求结果
 *
 */
public class RequestResult implements Serializable {
	// 住服务鉴权是否成功
	public boolean success;
	// 错误码
	public int errorcode;
	// 错误说明
	public String message;
}
