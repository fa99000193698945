/*
 * Gson turns this into action, type and data.video, where data.video holds the constructor flag.
 */
package cn.sytarex.connect.model;

public class CloseVideo extends BaseModel {
    private String action = "message";
    private String type =  "stateChange";

    private Data data;

    public CloseVideo(boolean isCloseVideo) {
        data = new Data(isCloseVideo);
    }

    public class Data {
        boolean video;

        public Data(boolean isCloseVideo) {
            this.video = isCloseVideo;
        }
    }
}
