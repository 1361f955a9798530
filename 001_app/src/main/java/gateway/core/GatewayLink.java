package gateway.core;

/**
 * Transport base: subclasses report results and received lines to the listener given at
 * construction.
 */
public abstract class GatewayLink{

	GatewayListener events;
	
	public GatewayLink(GatewayListener events) {
		this.events = events;
	}
	
	/**
	 * Connect to the gateway module on address and port given in argument.
	 * It will start listener to receive PDU from gateway 
	 * @param address : ip address
	 * @param port : Gateway port
	 * @throws Exception 
	 */
	public abstract void connect(String address, int port) throws Exception;
	
	
	/**
	 * close the connection and stop listening.
	 */
	public abstract boolean close();
	

	/**
	 * Send a command to the gateway
	 * @param atCommand
	 * @throws Exception 
	 */
	public abstract void send(String atCommand) throws Exception;
	
	
	/**
	 * Switch the gateway verbose mode on or off
	 * @param vebose
	 * @throws Exception 
	 */
	public abstract void setVerbose(boolean vebose) throws Exception;
	

	/**
	 * Send a command to the gateway.
	 * @param command
	 * @throws Exception
	 */
	public abstract void sendCommand(String command) throws Exception;
	
	
	/**
	 * Returns the listener exactly as given to the constructor.
	 */
	protected GatewayListener getEvents() {
		return events;
	}
}
