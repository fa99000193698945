/*
 * Checked exception carrying an integer error code beside its message; isAutExpired compares that
 * code with ERROR_AUTH_EXPIRED (-1).
 */
package cn.sytarex.sdk;

/**
 * 基础异常
 *
 */
public class SytarexException extends Exception implements IErrorCode {
	private int mErrorCode = 0;

	public SytarexException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public boolean isAutExpired() {
		return mErrorCode == ERROR_AUTH_EXPIRED;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

}
