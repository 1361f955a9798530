package contracts;

/**
 * The eight receive channels (Rx context ids) of the gateway.
 */
public enum RxChannel {
	CHANNEL_0, CHANNEL_1, CHANNEL_2, CHANNEL_3, CHANNEL_4, CHANNEL_5, CHANNEL_6, CHANNEL_7;

	public int getId() {
		return ordinal();
	}

	public static RxChannel[] all() {
		return values();
	}
}
