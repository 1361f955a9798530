/*
 * Plain holder for one serial link: the jssc port, its data rate, a listener and the reader
 * thread. SerialCommunicator.connect sets the rate and port before starting the thread, and close
 * reads the port and thread back to interrupt the reader and close the port.
 */
package serial;

import gateway.core.GatewayListener;

import jssc.SerialPort;

/**
 * 
 * Purpose : Allow to manage connection to serial (UART/USB/Bluetooth) port
 * 		   
 * 
 */

public class PortConnection {
	
	private SerialPort serialPort; 
	private int dataRate;
	private GatewayListener eventListener;
	private Thread readThread;

	/**
	 * Readable without an instance through the static getRetryLimit.
	 */
	protected static final int RETRY_LIMIT = 4;
	public static final int MAX_FRAME_LENGTH = 240;

	public SerialPort getSerialPort() {
		return serialPort;
	}


	public void setSerialPort(SerialPort serialPort) {
		this.serialPort = serialPort;
	}


	public int getDataRate() {
		return dataRate;
	}


	public void setDataRate(int dataRate) {
		this.dataRate = dataRate;
	}


	public GatewayListener getEventListener() {
		return eventListener;
	}


	public void setEventListener(GatewayListener event) {
		this.eventListener = event;
	}


	public Thread getReadThread() {
		return readThread;
	}


	/**
	 * Kept so that close can interrupt the reader thread.
	 */
	public void setReadThread(Thread readThread) {
		this.readThread = readThread;
	}


	public static int getRetryLimit() {
		return RETRY_LIMIT;
	}
	
}
