/*
 * Wraps a service call's outcome in one Bundle so it can cross process boundaries as a Parcelable:
 * the result value, an optional error and an optional message each sit under their own fixed key.
 * Every setResult and setResults overload writes the same key, so the last one called replaces any
 * earlier value, and getResult hands back whatever is stored there, cast to the caller's type.
 * Parcelling writes only the Bundle, and reading restores it with this class's class loader.
 */
package cn.sytarex.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 凡是服务返回值，支持存放 Bundle, Serializeable, Int, Long, String
 * 或其对应 Array, ArrayList 或上面类型的自定义子类组合(即 {@link Bundle}、{@link ArrayList} 越套越深都可以)<br>
 * <p/>
 * 严禁存放 Parcelable 类型<br>
 * <p/>
 * <p/>
 * 通过 {@link #getResult()} 获取结果，应避免使用其他set方法混用
 */
public class Result implements Parcelable {
    private static final String KEY_ERROR          = "error";
    private static final String KEY_RESULT         = "result";
    private static final String KEY_RESULT_MESSAGE = "result_message";

    private Bundle mBundle;

    public Result() {
        mBundle = new Bundle();
    }

    public Result(String account) {
        super();
        mBundle = new Bundle();
    }

    public void setError(Throwable t) {
        mBundle.putSerializable(KEY_ERROR, t);
    }

    public void setResult(Serializable result) {
        mBundle.putSerializable(KEY_RESULT, result);
    }

    public void setResult(int result) {
        mBundle.putInt(KEY_RESULT, result);
    }

    public void setResult(long result) {
        mBundle.putLong(KEY_RESULT, result);
    }

    public void setMessage(String msg) {
        mBundle.putString(KEY_RESULT_MESSAGE, msg);
    }

    public String getMessage() {
        return mBundle.getString(KEY_RESULT_MESSAGE);
    }

    /**
     * 除非明确需要传递List泛型，否则使用 {@link #setResult(ArrayList)}
     */
    public void setResults(ArrayList<String> list) {
        mBundle.putStringArrayList(KEY_RESULT, list);
    }

    public void setResult(ArrayList<? extends Serializable> results) {
        mBundle.putSerializable(KEY_RESULT, results);
    }

    public void setResult(String result) {
        mBundle.putString(KEY_RESULT, result);
    }

    public Throwable getError() {
        return (Throwable) mBundle.getSerializable(KEY_ERROR);
    }

    @SuppressWarnings("unchecked")
    public <T> T getResult() {
        Object result = null;
        try {
            // The cast to T is unchecked and erased at run time, so a type mismatch shows up at
            // the caller's assignment, not inside this try.
            result = (T) mBundle.get(KEY_RESULT);

        } catch (ClassCastException e) {

        }

        return (T) result;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    private Result(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the Bundle is written, and readFromParcel reads exactly one Bundle back, so the two
        // methods must stay in step.
        dest.writeBundle(mBundle);
    }

    private void readFromParcel(Parcel in) {
        mBundle = in.readBundle();
        // With this class's loader set, the Bundle can unpack Serializable values of app classes
        // when they are read later, such as a stored Throwable subclass or a custom result type.
        mBundle.setClassLoader(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        public Result[] newArray(int size) {
            return new Result[size];
        }
    };

}
