package contracts;

/**
 * Bit 0 of the gateway mode: the forwarder (FWD tab) or the on-board MAC (MAC tab).
 */
public enum GatewayMode {
	FORWARDER(0), MAC(1);

	private final int value;

	GatewayMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static GatewayMode[] all() {
		return values();
	}
}
