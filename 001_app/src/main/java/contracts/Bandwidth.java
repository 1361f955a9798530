package contracts;

/**
 * LoRa channel bandwidths in Hz. The text is the value, so the editable RADIO combo shows and
 * parses plain numbers.
 */
public enum Bandwidth {
	BW125(125000), BW250(250000), BW500(500000);

	private final long value;

	Bandwidth(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	/**
	 * Returns null for a value that is not one of the listed bandwidths.
	 */
	public static Bandwidth fromValue(long value) {
		for (Bandwidth bandwidth : values()) {
			if (bandwidth.value == value) {
				return bandwidth;
			}
		}
		return null;
	}

	public static Bandwidth[] all() {
		return values();
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
