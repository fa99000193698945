/*
 * Integer error codes shared as implicitly static final interface fields, so implementers use them
 * unqualified.
 */
package cn.sytarex.sdk;

public interface IErrorCode {
	public int ERROR_AUTH_EXPIRED = -1;
	public int ERROR_INVALID_TOKEN = 1;
	public int ERROR_NO_DATA = 1000;

}
