/*
 * Builds gateway links: each factory method hands the given listener to a new serial or UDP link,
 * so callers receive a GatewayLink either way.
 */
package gateway.core;

import serial.SerialCommunicator;
import transport.udp.UdpGatewayLink;

/**
 * 
 * Factory to build the gateway link (UDP, serial)
 *
 */
public class GatewayLinkFactory {

	public static final int MODE_UDP = 0;
	public static final int MODE_SERIAL = 1;
	
	public static GatewayLink createSerialLink(GatewayListener events){
		return new SerialCommunicator(events);
	}
	
	public static GatewayLink createUdpLink(GatewayListener events){
		return new UdpGatewayLink(events);
	}
}
