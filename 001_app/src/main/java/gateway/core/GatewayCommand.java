package gateway.core;

/**
 * Application commands carried by AT+GW= DIND, each a one-byte code.
 */
public enum GatewayCommand {
	CMD_GW_READ_FILE("01"),
	CMD_GW_WRITE_FILE("02"),
	CMD_GW_WRITE_FIRMWARE("03"),
	CMD_GW_RESET("04");

	private final String payloadCode;

	GatewayCommand(String payloadCode) {
		this.payloadCode = payloadCode;
	}

	public String getPayloadCode() {
		return payloadCode;
	}
}
