package cn.sytarex.apprtc.model;

/**
 * Holds the action name and the SDP answer text; only the answer is exposed.
 */
public class Answer {
	
	String action;
	String answer;
	
	/**
	 * Returns the SDP text held in the answer field, possibly null.
	 */
	public String getSdpAnswer() {
		
		return answer;
	}
	
}
