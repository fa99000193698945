/*
 * Read-only holder for an SDP answer and its numeric connector id.
 */
package cn.sytarex.connect.model;

public class Answer {
	
	String action;
	String answer;
	int connectorId;
	
	public String getSdpAnswer() {
		
		return answer;
	}

	public int getConnectorId() {
		return connectorId;
	}
	
}
