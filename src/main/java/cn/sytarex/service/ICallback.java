/*
 * Single callback that receives a Result once an operation is done.
 */
package cn.sytarex.service;

public interface ICallback {
    void done(Result result);
}
