package cn.sytarex.connect.model;

import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;

public class MediaOffer extends BaseModel {

	private String action = "mediaOffer";
	private int connectorId;
	private SDP sdpOffer;
	private RoomInfo roomInfo;
	private User userInfo;

	/**
	 * type is stored as given as the SDP type; connectorId stays 0 until setConnectorId is
	 * called.
	 */
	public MediaOffer(RoomInfo info, User user, String type,
			String sdpDescription  ) {
		roomInfo = info;
		userInfo = user ;
		sdpOffer = new SDP();
		sdpOffer.type = type;
		sdpOffer.sdp = sdpDescription ;
	}

	public void setConnectorId(int connectorId) {
		this.connectorId = connectorId;
	}
}
