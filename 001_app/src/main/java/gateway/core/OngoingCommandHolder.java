package gateway.core;

import app.support.EventLogger;
import model2.GatewayModel;

import java.util.Observable;

public class OngoingCommandHolder extends Observable{

	private AtCommand ongoingCommand;

	public AtCommand getOngoingCommand() {
		return ongoingCommand;
	}

	public void setOngoingCommand(AtCommand ongoingCommand) {
		EventLogger.getInstance().log("DEBUG - SET on going COMMAND");
		this.ongoingCommand = ongoingCommand;
		// setChanged is required here, or notifyObservers sends nothing. Observers get
		// COMMAND_SET_EVENT on set and COMMAND_CLEARED_EVENT on clear.
		setChanged();
		notifyObservers(Integer.valueOf(GatewayModel.COMMAND_SET_EVENT));
		
	}
	
	public void clearOngoingCommand() {
		EventLogger.getInstance().log("DEBUG - End of on going COMMAND");
		this.ongoingCommand=null;
		setChanged();
		notifyObservers(Integer.valueOf(GatewayModel.COMMAND_CLEARED_EVENT));
		
	}
	
	
}
