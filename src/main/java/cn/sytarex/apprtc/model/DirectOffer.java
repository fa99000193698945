package cn.sytarex.apprtc.model;

/**
 * Only offer is public; action has no accessor outside this package.
 */
public class DirectOffer {
	
	String action;
	public SDP offer;
	
	public DirectOffer(){
		
	}

}
