/*
 * Serial-port implementation of GatewayLink built on jssc. connect finds the named port, opens and
 * configures it, stores it in a PortConnection, and starts a SerialReader thread that passes
 * received lines to the listener. send, sendCommand and setVerbose all go through writeBytes,
 * which pulses RTS before each write, and close interrupts the reader before closing the port.
 * Every method other than connect and listPorts dereferences connection, so connect must have
 * succeeded first.
 */
package serial;

import gateway.core.AtCommands;
import gateway.core.GatewayLink;
import gateway.core.GatewayListener;

import app.support.EventLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * 
 * Purpose : Allow to manage connection to serial (UART/USB/Bluetooth) port
 * 		   : Receiving and Transmitting on UART
 * 		   
 * 
 */
public class SerialCommunicator extends GatewayLink {
	
	/**
	 * Replaced on each connect and null until a listed port name matches.
	 */
	PortConnection connection;

	public SerialCommunicator(GatewayListener event) {
		super(event);
	}

	/**
	 * Opens only a name listed by SerialPortList, configured as 8N1 at dataRate. It throws if the
	 * port is not found, does not open or rejects the parameters, which closes it again. onResult
	 * is sent only after the reader thread has started.
	 */
	@Override
	public void connect(String mainPortName, int dataRate) throws SerialPortException {
		boolean portFound = false;
		String[] portNames = SerialPortList.getPortNames();

		// A failure after a name matches throws out of the loop, so onResult is never reached.
		for (int i = 0; i < portNames.length; i++) {
			if (mainPortName.equals(portNames[i])) {
				portFound = true;
				EventLogger.getInstance().log("SerialPort: try to open " + portNames[i]);
				connection = new PortConnection();
				connection.setDataRate(dataRate);
				connection.setSerialPort(new SerialPort(mainPortName));
				boolean resultCode = connection.getSerialPort().openPort();
				if (!resultCode){
					throw new SerialPortException(mainPortName, "Opening port", "Port not opened");
				}
				
				resultCode = connection.getSerialPort().setParams(connection.getDataRate(),
						SerialPort.DATABITS_8,
						SerialPort.STOPBITS_1,
						SerialPort.PARITY_NONE);
				if (!resultCode){
					// Closed before throwing, so a port that rejected 8N1 at dataRate is not left
					// open.
					connection.getSerialPort().closePort();
					throw new SerialPortException(mainPortName, "Configuring port", "Parameter is not correct");
				}
				
				startReadThread();
			}
		}
		if (!portFound) {
			 throw new SerialPortException(mainPortName, "Opening port", "Port not found");
		}
		getEvents().onResult(true, connection);
	}

	/**
	 * SerialReader copies the SerialPort reference in its constructor, so setSerialPort must run
	 * before this.
	 */
	private void startReadThread() {
		connection.setReadThread(new Thread(new SerialReader(getEvents(), connection)));
		connection.getReadThread().start();
	}

	@Override
	public synchronized boolean close() {
		try {
			if (connection.getSerialPort() != null) {
				if (connection.getSerialPort().isOpened()) {
					// Interrupting first stops a reader that is sleeping between empty reads, and
					// purging then drops pending bytes before the port closes.
					connection.getReadThread().interrupt();
					connection.getSerialPort().purgePort(SerialPort.PURGE_RXCLEAR
							| SerialPort.PURGE_TXCLEAR);
					connection.getSerialPort().closePort();

					if (System.getProperty("os.name").startsWith("Windows")) {
						// No platform-specific handling
					}
				}
			}

		} catch (SerialPortException e) {
			EventLogger.getInstance().log("Exception RxTx close : " + e.toString());
		}
			
		// Returns true even when closing raised a SerialPortException, which is only logged.
		return true;
	}

	/**
	 * Returns a new list of the port names, sorted, and empty when none are found.
	 */
	public static List<String> listPorts() {
		List<String> result = new ArrayList<String>();
		String[] portNames = SerialPortList.getPortNames();
		for (int i = 0; i < portNames.length; i++) {
			result.add(portNames[i]);
		}
		Collections.sort(result);
		return result;
	}


	/**
	 * Drives RTS high, low, then high and waits 15 ms. Toggle failures are printed rather than
	 * thrown, so only a closed port raises an exception.
	 */
	public synchronized void pulseRts() throws SerialPortException{
		if (connection.getSerialPort().isOpened()) {
			try {
				connection.getSerialPort().setRTS(true);
				connection.getSerialPort().setRTS(false);
				connection.getSerialPort().setRTS(true);
			} catch (SerialPortException e1) {
				e1.printStackTrace();
			}

			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				EventLogger.getInstance().log("Exception in rtsSwitch: "+ e.getMessage());
			}

		} else {
			throw new SerialPortException(connection.getSerialPort().getPortName(), "rtsSwitch", "Port not opened");
		}
	}

	/**
	 * Same high-low-high sequence and 15 ms pause, applied to DTR.
	 */
	public synchronized void pulseDtr() throws SerialPortException {
		if (connection.getSerialPort().isOpened()) {
			try {
				connection.getSerialPort().setDTR(true);
				connection.getSerialPort().setDTR(false);
				connection.getSerialPort().setDTR(true);
			} catch (SerialPortException e1) {
				e1.printStackTrace();
			}
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			throw new SerialPortException(connection.getSerialPort().getPortName(), "rtsSwitch", "Port not opened");
		}
	}
			
	@Override
	public void send(String command) throws SerialPortException {
		writeBytes(command.getBytes());
	}

	/**
	 * Shares this object's lock with the pulse methods, so an RTS pulse and its write are never
	 * interleaved with another caller's write.
	 */
	public synchronized void writeBytes(byte[] bytes) throws SerialPortException {
		if (connection.getSerialPort().isOpened()) {

			pulseRts();

			connection.getSerialPort().writeBytes(bytes);
		} else {
			throw new SerialPortException(connection.getSerialPort().getPortName(), "rtsSwitch", "Port not opened");
		}
	}

	@Override
	public void setVerbose(boolean isOn) throws Exception {
		// Goes through send, so no newline is added.
		send(AtCommands.buildVerboseCommand(isOn));
	}

	@Override
	public void sendCommand(String command) throws SerialPortException {
		// Only this path appends a newline; send writes the text unchanged.
		send(command.concat("\n"));
	}

}
