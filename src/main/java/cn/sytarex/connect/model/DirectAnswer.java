package cn.sytarex.connect.model;

public class DirectAnswer extends BaseModel{

	String action = "directAnswers";
	int connectorId;
	SDP answer = new SDP();
	
	/**
	 * The SDP type is always "answer"; connectorId stays 0 until setConnectorId is called.
	 */
	public DirectAnswer(String SDPAnswer) {
		answer.sdp = SDPAnswer;
		answer.type = "answer";
	}
	
	public void setConnectorId(int id){
		
		this.connectorId = id;
	}
	

}
