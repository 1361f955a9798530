package gateway.core;

import app.support.PortType;
import lorawan.device.LoRaDevice;

public class AtCommands {

	public static final String LINE_SEPARATOR = "\n";
	public static final String FIELD_SEPARATOR = ",";
	public static final String KEY_VALUE_SEPARATOR = ":";
	public static final long DEFAULT_TIMEOUT = 5000;
	
	/**
	 * Parse a AT command response and return the next argument. The parsing starts at position pointed by the index , until the trailing separator is found.
	 * @param atResponse The AT command response
	 * @param index The position of the next character to parse
	 * @return the string containing the parsed argument
	 */
	public static String nextField(String atResponse, int index) {
		// Fields longer than 512 characters make getChars throw IndexOutOfBoundsException.
		char[] chars = new char[512];
		// no field left to parse
		if (index == -1) {
			return null;
		}

		// For "a,bc,d" at index 2, the comma is at 4 and "bc" is returned. The caller must step
		// past the comma itself.
		int nextIndex = atResponse.indexOf(FIELD_SEPARATOR, index);
		// With no further separator the field runs to the end, so an index equal to the length
		// gives an empty string.
		if (nextIndex == -1) {
			// this is the last field
			nextIndex = atResponse.length();
		}
		atResponse.getChars(index, nextIndex, chars, 0); // copies the field
		// into the chars array
		return String.valueOf(chars, 0, nextIndex - index);
	}

	/**
	 * Build an AT application command request string for the given port
	 * 
	 * @param port
	 * @param appCommand
	 * @return
	 */

	public static String buildAppCommand(PortType port, String appCommand) {
		// Port code follows the command text directly, with no separator. Then come a comma, the
		// payload and a newline.
		StringBuffer buf = new StringBuffer(AtCommand.AT_GW_DIND.getCommandText());
		buf.append(port.getCode());
		buf.append(FIELD_SEPARATOR);
		buf.append(appCommand);	
		buf.append(LINE_SEPARATOR);
		return buf.toString();
	}
	

	/**
	 * Gives the verbose command text followed by ON or OFF and a newline.
	 */
	public static String buildVerboseCommand( boolean isOn) {
		StringBuffer buf = new StringBuffer(AtCommand.AT_VERBOSE.getCommandText());
		if(isOn){
			buf.append("ON");
		}else{
			buf.append("OFF");
		}
		buf.append(AtCommands.LINE_SEPARATOR);
		return buf.toString();
	}


	/**
	 * Build the set device command to add a device in Gateway List
	 * 
	 * @param deviceBean
	 * @return
	 */
	public static String buildDeviceCommand( LoRaDevice deviceBean) {
		StringBuffer buf = new StringBuffer(AtCommand.AT_GW_SDEV.getCommandText());
		buf.append(deviceBean.getDeviceUid());
		buf.append(FIELD_SEPARATOR);
		buf.append(deviceBean.getAppKey());
		buf.append(FIELD_SEPARATOR);
		// Device type is written as at least four upper-case hex digits; for example, 10 becomes
		// 000A.
		buf.append(String.format("%04X", deviceBean.getDeviceType()));
		buf.append(FIELD_SEPARATOR);
		buf.append(deviceBean.getRxW2Frequency());
		buf.append(AtCommands.LINE_SEPARATOR);
		return buf.toString();
	}

	/**
	 * Build the set device variable command to update MAC and FW info in Gateway
	 * List
	 * 
	 * @param deviceBean
	 * @return
	 */

	public static String buildDeviceVariablesCommand( LoRaDevice deviceBean) {
		StringBuffer buf = new StringBuffer(AtCommand.AT_GW_SDVAR.getCommandText());
		buf.append(deviceBean.getDeviceUid());
		buf.append(FIELD_SEPARATOR);
		// Two empty fields keep the later values in place: uid,,,nonce,up,down,state.
		buf.append(FIELD_SEPARATOR); // not devAddr
		buf.append(FIELD_SEPARATOR); // not APPSKEY
		buf.append(deviceBean.getLastDevNonce());
		buf.append(FIELD_SEPARATOR);
		buf.append(deviceBean.getFCounterUplink());
		buf.append(FIELD_SEPARATOR);
		buf.append(deviceBean.getFCounterDownlink());
		buf.append(FIELD_SEPARATOR);
		buf.append(deviceBean.getState());		
		buf.append(AtCommands.LINE_SEPARATOR);
		return buf.toString();
	}

}
