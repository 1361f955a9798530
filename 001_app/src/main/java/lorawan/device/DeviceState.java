package lorawan.device;

/**
 * Device states as the gateway reports them; the index is the state value.
 */
public enum DeviceState {
	NOT_JOINED, JOINED, ACTIVE;

	public static DeviceState[] getAll() {
		return values();
	}
}
