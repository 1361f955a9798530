package gateway.core;

/**
 * Starts of the lines the gateway answers with.
 */
public enum ResponseCode {
	OK_RESP("OK"),
	ERROR_RESP("ERROR"),
	GW_RESP("+GW:"),
	GW_DIND_RESP("+DIND:"),
	GW_RXPK("+RXPK:"),
	DEBUG_READ_BUF_RESP("+RBUF:");

	private final String text;

	ResponseCode(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
