package lorawan.device;

/**
 * Modes of a queued downlink frame; the value is the index in the choice boxes.
 */
public enum DownlinkMode {
	UNCONF, CONF;

	public int getValue() {
		return ordinal();
	}

	public static DownlinkMode[] getAll() {
		return values();
	}
}
