package cn.sytarex.connect.model;

/**
 * Received as {"action":"releasePeer","connectorId":...} when the server closes one peer link.
 */
public class ReleasePeer extends BaseModel {
    private String action;
    private int connectorId;

    public int getConnectorId() {
        return connectorId;
    }
}
