package serial;

import gateway.core.GatewayListener;

import app.support.EventLogger;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * 
 * Purpose : Serial data handler
 * 
 */
public class SerialReader implements Runnable {
	
	/**
	 * Byte buffer storing characters building a string
	 */
	private StringBuffer lineBuffer = new StringBuffer(128);
	
	/**
	 * Serial port instance for serial data gathering
	 */
	private SerialPort serialPort;
	
	/**
	 * Read loop keeps running while true
	 */
	boolean running = true;
	
	/**
	 * Main app instance allowing to trigger actions following serial 
	 * incoming data
	 */
	private GatewayListener eventListener;

	public SerialReader(GatewayListener event, PortConnection connection) {
		eventListener = event;
		this.serialPort = connection.getSerialPort();
	}

	/**
	 * Read incoming serial data
	 */
	@Override
	public void run() {
		while (running) {
			try {
				if (serialPort.isOpened()) {
					serialPort.setEventsMask(serialPort.getEventsMask());
					byte[] buffer = serialPort.readBytes();
					if (buffer != null) {
						handleBytes(buffer);
					} else {
						// readBytes returns null when nothing is waiting; the 10 ms sleep keeps
						// the loop from spinning. close() interrupts this thread, which ends the
						// loop here.
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {

							running = false;
							EventLogger.getInstance().log("Thread sleep interrupted by user: " + e.getMessage());
						}
					}

				} else {
					running = false;
				}
			} catch (SerialPortException e) {
				// Port does not exist anymore
				running = false;
				// Reports an error only while the port is still open, so a port already closed by
				// close() ends the loop silently.
				if (serialPort.isOpened()) {
					eventListener.onError("Serial Port disconnection");
				}
			}

		}
	}

	/**
	 * Serial data decoding
	 * 
	 * @param readBuffer
	 *            Data containing string to handle
	 */
	private void handleBytes(byte[] readBuffer) {
		int stringLen = readBuffer.length;
		for (int i = 0; i < stringLen; i++) {
			// A CR or LF ends a line. The empty check keeps a CRLF pair from sending a second,
			// empty message.
			if (readBuffer[i] == '\n' || readBuffer[i] == '\r') {
				if (lineBuffer.length() != 0) {
					eventListener.onMessage(lineBuffer.toString());
				}
				// delete clamps the end index to the current length, so passing the capacity
				// clears the whole line. Partial lines carry over between calls.
				lineBuffer.delete(0, lineBuffer.capacity());
			} else {
				lineBuffer.append((char) readBuffer[i]);
			}
		}
	}

}
