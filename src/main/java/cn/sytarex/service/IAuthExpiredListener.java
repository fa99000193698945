/*
 * Single callback run when authorization has expired.
 */
package cn.sytarex.service;

public interface IAuthExpiredListener {
    void onAuthExpired();
}
