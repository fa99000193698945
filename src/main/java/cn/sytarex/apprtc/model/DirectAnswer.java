package cn.sytarex.apprtc.model;

public class DirectAnswer extends BaseModel{

	String action = "directAnswers";
	String connectorId;
	SDP answer = new SDP();
	
	/**
	 * The SDP type is always "answer"; connectorId stays null until setConnectorId is called.
	 */
	public DirectAnswer(String SDPAnswer) {
		answer.sdp = SDPAnswer;
		answer.type = "answer";
	}
	
	public void setConnectorId(String id){
		
		this.connectorId = id;
	}
	

}
