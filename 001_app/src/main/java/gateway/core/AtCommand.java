/*
 * Maps each tracked AT command to the fixed text its request line begins with. Constants whose
 * text ends in a comma are followed by arguments.
 */
package gateway.core;

/**
 * AT commands the controller tracks, with the text each one starts with.
 */
public enum AtCommand {
	/**
	 * Followed by the port code and the command bytes, as in AT+GW= DIND,1,0401.
	 */
	AT_GW_DIND("AT+GW= DIND,"),
	AT_VERBOSE("AT+GW= VERBOSE,"),
	AT_GW_VERSION("AT+GW= VERSION"),
	AT_GW_RDEV("AT+GW= RDEV"),
	AT_GW_SDEV("AT+GW= SDEV,"),
	AT_GW_DDEV("AT+GW= DDEV,"),
	AT_GW_RDVAR("AT+GW= RDVAR"),
	AT_GW_SDVAR("AT+GW= SDVAR,"),
	AT_GW_RDW("AT+GW= RDW,"),
	AT_GW_SNDDW("AT+GW= SNDDW,"),
	AT_GW_DDW("AT+GW= DDW,"),
	AT_GW_RDSTA("AT+GW= RDSTA"),
	AT_GW_RXPK("AT+GW= RXPK"),
	DEBUG_READ_BUF("AT+GW= RBUF,"),
	DEBUG_WRITE_BUF("AT+GW= WBUF,");

	private final String commandText;

	AtCommand(String commandText) {
		this.commandText = commandText;
	}

	public String getCommandText() {
		return commandText;
	}
}
