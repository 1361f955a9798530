/*
 * Holds an AT command, its argument text and a timeout as final values set once at construction;
 * the two-argument constructor uses AtCommands.DEFAULT_TIMEOUT, 5000.
 */
package gateway.core;

public class PendingCommand {
	private final AtCommand command;
	private final String atArgument;
	private final long timeout;
	
	public PendingCommand(AtCommand command, String atArgument) {
		super();
		this.command = command;
		this.atArgument = atArgument;
		this.timeout = AtCommands.DEFAULT_TIMEOUT;
	}
	
	
	/**
	 * Stores the timeout as given, with no range check, so zero or negative values pass through.
	 */
	public PendingCommand(AtCommand command, String atArgument, long timeout) {
		super();
		this.command = command;
		this.atArgument = atArgument;
		this.timeout = timeout;
	}

	public AtCommand getCommand() {
		return command;
	}

	public String getAtArgument() {
		return atArgument;
	}

	public long getTimeout() {
		return timeout;
	}
}
