package lorawan.device;

/**
 * Modes of a queued downlink frame; the value is the index in the choice boxes.
 */
public enum DataRate {
	UNCONF, CONF;

	public int getValue() {
		return ordinal();
	}

	public static DataRate[] getAll() {
		return values();
	}
}
