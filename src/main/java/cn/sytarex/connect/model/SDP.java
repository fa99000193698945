package cn.sytarex.connect.model;

/**
 * A session description as it travels in signalling messages: {"type":...,"sdp":...}.
 */
public class SDP {
    public String type;
    public String sdp;
}
