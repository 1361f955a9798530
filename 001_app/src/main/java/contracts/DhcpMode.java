package contracts;

/**
 * Address mode of the gateway's Ethernet interface, as coded in DhcpConfig's mode byte.
 */
public enum DhcpMode {
	STATIC(0), DYNAMIC(1);

	private final int code;

	DhcpMode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static DhcpMode[] all() {
		return values();
	}
}
