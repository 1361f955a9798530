package transport.udp;

import app.support.EventLogger;
import gateway.core.GatewayListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * 
 * UDP Listener is responsible of parsing the byte streams received from the socket and notify the core of Received message.
 *
 */
public class UdpListener implements Runnable {
	
	
	GatewayListener events;
	DatagramSocket socket;
	
	static final int BUFFER_SIZE = 1024;
	/**
	 * Kept across packets, so a line split over several datagrams is joined before delivery.
	 */
	private StringBuffer lineBuffer = new StringBuffer(BUFFER_SIZE);

	boolean running;

	public UdpListener(GatewayListener events, DatagramSocket dgramSocket) {
		super();
		this.events = events;
		this.socket = dgramSocket;
		running=true;
	}

	@Override
	public void run() {
		EventLogger.getInstance().log("Start Socket listener");
		 while (running) {
			 if (!socket.isClosed()){
				try {				
					// Create datagram packet
					byte[] buffer = new byte[BUFFER_SIZE];
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					// Server waits for packet, blocks until packet is received
					socket.receive(packet);
					// Passes the whole 1024-byte buffer, not packet.getLength(); processBytes
					// stops at the first zero byte instead.
					processBytes(packet.getData());										
				} catch (IOException e) {
					// Any receive failure, including one caused by close(), ends the loop
					// permanently.
					running = false;	
					EventLogger.getInstance().log("Exception in Socket listener: " + e.getMessage());					
				}				
			}else{
				running=false;
			}	
		}
	}


	/**
	 * Internal method to parse buffered data to find complete lines
	 * 
	 * @param readBuffer
	 *            Buffer of new bytes received from the socket
	 */
	private void processBytes(byte[] readBuffer) {
		// Flush the incoming bytes in line buffer until a delimiter
		// character is found. Then handle the current line in lineBuffer.


		// the data ends at the first zero byte
		int index = 0;
		// Data ends at the first zero byte, so anything after an embedded 0x00 is dropped.
		while (index < readBuffer.length && readBuffer[index] != 0) {
			index++;
		}

		for (int i = 0; i < index; i++) {
			if (readBuffer[i] != 0x0A && readBuffer[i] != 0x0D){
				// Each byte is cast to char, so only single-byte ASCII text arrives intact.
				lineBuffer.append((char) readBuffer[i]);
			}
			else{
				// CR or LF ends a line. A CRLF pair gives one message because the empty line is
				// skipped.
				if(lineBuffer.length()!=0 ){					
					events.onMessage(lineBuffer.toString()); 
				}
				//reset the buffer
				lineBuffer.delete(0, lineBuffer.capacity());
			}
		}
	}
}
