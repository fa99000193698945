/*
 * Reports a connection's ICE state as a message: action, type, connectorId and data.state.
 */
package cn.sytarex.connect.model;

public class IceState extends BaseModel {
	private String action = "message";
	private String type = "iceState";

	private int connectorId;
	private Data data;

	public IceState(String state, int connectorId) {
		data = new Data(state);
		this.connectorId = connectorId;
	}

	public class Data {
		String state;

		public Data(String state) {
			this.state = state;
		}
	}
}
