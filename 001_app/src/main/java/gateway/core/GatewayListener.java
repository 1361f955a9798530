package gateway.core;

/**
 * classes inheriting  from this interface will be able to listen to events sent by the gateway link.
 *
 */

public interface GatewayListener {

	/**
	 * Call back on command result
	 * 
	 * @param isSuccess
	 *            : true or false
	 * @param promise
	 *            : result object, if any
	 */
	public <T> void onResult( boolean isSuccess, T promise	);

	
	/**
	 * UdpListener calls this once for each non-empty line, with CR and LF removed.
	 */
	public void onMessage(String message);

	
	public void onError(String errorMessage);
	
}
