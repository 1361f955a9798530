package gateway.core;

import app.support.EventLogger;

import java.util.Observable;

public class OngoingCommandHolder extends Observable{

	private AtCommand ongoingCommand;

	public AtCommand getOngoingCommand() {
		return ongoingCommand;
	}

	public void setOngoingCommand(AtCommand ongoingCommand) {
		EventLogger.getInstance().log("DEBUG - SET on going COMMAND");
		this.ongoingCommand = ongoingCommand;
		// setChanged is required here, or notifyObservers sends nothing. Observers get 11 on set
		// and 12 on clear.
		setChanged();
		notifyObservers(Integer.valueOf(11));
		
	}
	
	public void clearOngoingCommand() {
		EventLogger.getInstance().log("DEBUG - End of on going COMMAND");
		this.ongoingCommand=null;
		setChanged();
		notifyObservers(Integer.valueOf(12));
		
	}
	
	
}
