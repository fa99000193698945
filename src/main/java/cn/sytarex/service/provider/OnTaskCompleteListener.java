/*
 * Notified by AbsSyncTask.onComplete, which always passes immediately as true.
 */
package cn.sytarex.service.provider;

public interface OnTaskCompleteListener<T extends AbsSyncTask> {
	void onComplete(T task, boolean immediately);
}
