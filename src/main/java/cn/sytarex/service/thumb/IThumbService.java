package cn.sytarex.service.thumb;

import cn.sytarex.service.ICallback;

interface IThumbService {
    /**
     * Get thumbnail.
     */
    void loadThumb(String url, ICallback callback);

    /**
     * Looks up the local cache only; no download is started.
     */
    String fetchThumb(String url);

    /**
     * @param normal network level to sync and download thumberal.
     * @param sync      网络模式 - 后台同步
     */
    void configNetwork(int normal, int sync);
}
