package lorawan.device;

/**
 * LoRaWAN device classes, valued as in the device type word.
 */
public enum DeviceClass {
	CLASS_A(LoRaDevice.DEVICE_CLASS_A_VALUE), CLASS_B(LoRaDevice.CLASS_B_VALUE), CLASS_C(LoRaDevice.CLASS_C_VALUE);

	private final int value;

	DeviceClass(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static DeviceClass[] getAll() {
		return values();
	}
}
