package gateway.core;

/**
 * Sub-commands that follow a GatewayCommand code, each a one-byte code.
 */
public enum FirmwareSubCommand {
	RESET_COLD("01"),
	RESET_FACTORY("02"),
	READ_FILE_MAC("03"),
	WRITE_FILE_MAC("04"),
	READ_FILE_CFG("05"),
	WRITE_FILE_CFG("06"),
	SET_FW_LENGTH("07"),
	WRITE_FW_SECTION("08");

	private final String code;

	FirmwareSubCommand(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
