package gateway.core;

import app.support.EventLogger;
import app.support.PortType;
import fr.cytafen.common.utils.Utils;

public class MacFileCommands {

	/**
	 * Both padding constants hold the same value, and each builder appends its own.
	 */
	static final String RESERVED_PADDING = "0000"; // Reserved Padding
	static final String RESERVED_PADDING_2 = "0000"; // Reserved Padding

	/**
	 * 00 Read command 00 FWManager 0000 Reserved padding (2 bytes)) 40 00 Read
	 * file offset (2 bytes - LSB first) e0 00 Read file length (2 bytes -
	 * LSB first)
	 * 
	 * @param fileOffset
	 * @param fileLength
	 * @return Gateway equivalent AT command to send to gateway to execute the
	 *         command
	 */
	public static String readFileMac(int fileOffset, int fileLength) {

		EventLogger.getInstance().log("READ_FILE_MAC on offset " +fileOffset + " and length "+fileLength);

		StringBuffer buf = new StringBuffer();
		buf.append(GatewayCommand.CMD_GW_READ_FILE.getPayloadCode());
		buf.append(FirmwareSubCommand.READ_FILE_MAC.getCode());
		buf.append(RESERVED_PADDING);
		// Offset and length go out as 16-bit values, LSB first, as in the layout above: offset
		// 0x0040 appears as 40 00.
		buf.append(Utils.formatInt16AsStringLSBFirst(fileOffset));
		buf.append(Utils.formatInt16AsStringLSBFirst(fileLength));
		
		return AtCommands.buildAppCommand(PortType.GENERAL_APPLICATION,
				buf.toString());
	}

	/***
	 * 00 Write command: 00 FW manager 0000 Reserved padding (2 bytes) 40 00
	 * File offset (2 bytes - LSB first) e6 00 File length (2 bytes - LSB first)
	 * 80 Start of a Pack... 80 End of a Pack...
	 * 
	 * 
	 * @param fileOffset
	 * @param fileLength
	 * @param fwPayload
	 *            The firmware payload
	 * @return Gateway equivalent AT command to send to gateway to execute the
	 *         command
	 */
	public static String writeFileMac(int fileOffset, int fileLength,
			String fwPayload) {
		EventLogger.getInstance().log("WRITE_FILE_MAC on offset " +fileOffset + " and length "+fileLength);
		StringBuffer buf = new StringBuffer();
		buf.append(GatewayCommand.CMD_GW_WRITE_FILE.getPayloadCode());
		buf.append(FirmwareSubCommand.WRITE_FILE_MAC.getCode());
		buf.append(RESERVED_PADDING_2);
		buf.append(Utils.formatInt16AsStringLSBFirst(fileOffset));
		buf.append(Utils.formatInt16AsStringLSBFirst(fileLength));
		// Payload is a hex string with two characters per byte. Offset 64 and length 224 take
		// characters 128 to 576. The payload must reach that far, or substring throws.
		buf.append(fwPayload.substring(2 * fileOffset, 2 * (fileOffset + fileLength))); // substring indexes are related to a "byte" counting not character	
		return AtCommands.buildAppCommand(PortType.GENERAL_APPLICATION, buf.toString());
	}


}
