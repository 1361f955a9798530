package lorawan.device;

/**
 * Maximum transmit power steps; the value is the index in the device type word.
 */
public enum TxPower {
	TX_POWER_20_DBM, TX_POWER_14_DBM, TX_POWER_11_DBM, TX_POWER_8_DBM, TX_POWER_5_DBM, TX_POWER_2_DBM;

	public int getValue() {
		return ordinal();
	}

	public static TxPower[] getAll() {
		return values();
	}
}
