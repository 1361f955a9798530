package contracts;

/**
 * LoRa spreading factors, in the order the RADIO tab offers them.
 */
public enum SpreadingFactor {
	SF7(7), SF8(8), SF9(9), SF10(10), SF11(11), SF12(12);

	private final int value;

	SpreadingFactor(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static SpreadingFactor[] all() {
		return values();
	}
}
