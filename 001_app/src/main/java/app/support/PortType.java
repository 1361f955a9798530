package app.support;

/**
 * Gateway application ports that AT+GW= DIND commands are addressed to.
 */
public enum PortType {
	GENERAL_APPLICATION(1);

	private final int code;

	PortType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
