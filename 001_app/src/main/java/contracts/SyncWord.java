package contracts;

/**
 * LoRa synchronization words.
 */
public final class SyncWord {

	private SyncWord() {
	}

	/**
	 * PRIVATE_OTHER stands for any word other than the two named ones; its own value is never
	 * written to a radio.
	 */
	public enum SyncWordKind {
		PUBLIC(0x34), PRIVATE_DEFAULT(0x12), PRIVATE_OTHER(0x00);

		private final int value;

		SyncWordKind(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static SyncWordKind[] all() {
			return values();
		}
	}
}
