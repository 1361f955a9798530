package contracts;

/**
 * Modem of a radio receiver; the index is RadioRxConfig's modem id.
 */
public enum ModemType {
	FSK, LORA;

	public static ModemType[] all() {
		return values();
	}
}
