/*
 * State-change message whose data.mute holds the flag given to the constructor.
 */
package cn.sytarex.connect.model;

public class Mute extends BaseModel {
    private String action = "message";
    private String type = "stateChange";

    private Data data;

    public Mute(boolean mute) {
        data = new Data(mute);
    }

    public class Data {
        boolean mute;

        public Data(boolean mute) {
            this.mute = mute;
        }
    }
}
