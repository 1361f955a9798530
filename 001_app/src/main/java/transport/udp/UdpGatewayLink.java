package transport.udp;

import app.support.EventLogger;
import gateway.core.AtCommands;
import gateway.core.GatewayLink;
import gateway.core.GatewayListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * An implementation of the gateway Link to handle transport over the UDP socket. It will setup and use the socket,send data and will manage the UDP Listener.
 *
 */
public class UdpGatewayLink extends GatewayLink{
	
	public static final int DEFAULT_PORT = 2226;
	DatagramSocket socket;
	Thread listenerThread;
	InetAddress gatewayAddress;
	int gatewayPort;
	
	public UdpGatewayLink(GatewayListener events) {
		super(events);
	}

	@Override
	public void connect(String gwAddress, int port) throws SecurityException, UnknownHostException, IOException {
	
		InetAddress ipAddress = null;
		
		// Dotted IPv4 literals skip name handling; anything else is resolved as a host name.
		if (!gwAddress.matches("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$")) {

			// first lookup of the host name, a failure is ignored
			try {
				// A failure of this first lookup is only logged; the second lookup decides.
				InetAddress.getByName(gwAddress);
			} catch (UnknownHostException uhe) {
				EventLogger.getInstance().log("UnknownHost Exception ignored");
			}

			try {
				// on Windows, a trailing . (dot) is appended to the host name
				if (System.getProperty("os.name").startsWith("Windows")
						&& !gwAddress.endsWith(".")) {
					gwAddress = gwAddress.concat(".");
				}
				ipAddress = InetAddress.getByName(gwAddress);
			} catch (UnknownHostException uhe) {
				EventLogger.getInstance().log("UnknownHostException: " + uhe.getMessage()+ " - " +uhe.getCause());	
				uhe.printStackTrace();
				// Rethrown with a "not reachable" message; the original exception is not attached
				// as the cause.
				throw new UnknownHostException("UnknownHostException: "+ uhe.getMessage() + " not reachable");
			}
		} else {
			// If we get this far, then the gwAddress is a valid IP address
			ipAddress = InetAddress.getByName(gwAddress);
		}
		
		
		/*
		 * Reachability is tested with a TCP connection to the echo port (7);
		 * only a timeout marks the host as not reachable
		 */
		boolean isAddressReachable = true;

		// Probes TCP port 7 for up to 2 s. A refusal or any other IOException still counts as
		// reachable; only a timeout aborts the connect.
		try {
			Socket tcpSocket = new Socket();
			SocketAddress socketAddress = new InetSocketAddress(ipAddress,
					7);

			// wait for 2 secs before raising timeout
			tcpSocket.connect(socketAddress, 2000);
			// if connection succeeds, close it immediately
			tcpSocket.close();
			isAddressReachable = true;
		} catch (SocketTimeoutException e) {
			// there was a timeout, the host is not reachable on port 7
			EventLogger.getInstance().log("Exception TCP connect : " + e.toString());
			isAddressReachable = false;
		} catch (IOException e) {
			// other I/O errors are not treated as unreachable
			isAddressReachable = true;
		}

		if (isAddressReachable == false) {
			throw new SocketException((ipAddress + " not reachable"));
		} else {
		
			// Binds the local UDP port to the same number as the gateway port. This throws if that
			// port is already in use.
			socket = new DatagramSocket(port);
			gatewayAddress = ipAddress;
			gatewayPort = port;
		
			EventLogger.getInstance().log("Socket UDP connect on port: "+port+"\n"+
				"Send buffer size "+ socket.getSendBufferSize()+"\n"+
				"Receive buffer size "+socket.getReceiveBufferSize()
			 );
			// Listener starts only after the socket and target are set; success is then reported
			// as onResult(true, null).
			startListener();	
			getEvents().onResult(true, null);	
		}
		
	}
	
	private void startListener() {
		listenerThread = new Thread(new UdpListener(getEvents(),socket));
		listenerThread.start();
	}

	/**
	 * Closing the socket makes the listener's blocked receive throw, which ends its loop. An
	 * interrupt alone does not unblock a DatagramSocket receive.
	 */
	@Override
	public synchronized boolean close() {
	
		EventLogger.getInstance().log("Close socket" );

		if (socket != null) {
			socket.close();
		}
		try {
			if (listenerThread != null) {
				listenerThread.interrupt();
			}
		} catch (Exception e) {
			EventLogger.getInstance().log("Exception UDP close : " + e.toString());
		}
		return true;
	}

	@Override
	public void send(String command) throws IOException {
		
		// Uses the platform default charset. Requires a prior connect, since socket, address and
		// port are set there.
		DatagramPacket packet = new DatagramPacket(command.getBytes(), 0, command.getBytes().length,gatewayAddress, gatewayPort);
		socket.send(packet);
	}

	@Override
	public void setVerbose(boolean isOn) throws Exception {
		EventLogger.getInstance().log("VERBOSE " +isOn);
		this.send(AtCommands.buildVerboseCommand( isOn));
	}

	@Override
	public void sendCommand(String command) throws IOException {
		send(command);
	}
}
