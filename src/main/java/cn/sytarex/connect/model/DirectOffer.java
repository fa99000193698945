/*
 * Holds a direct SDP offer and its numeric connector id.
 */
package cn.sytarex.connect.model;

public class DirectOffer {
	
	String action;
	int connectorId;
	public SDP offer;
	
	public DirectOffer(){
		
	}

	public int getConnectorId() {
		return connectorId;
	}

}
