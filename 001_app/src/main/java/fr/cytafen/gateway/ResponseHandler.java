package fr.cytafen.gateway;

import model2.GatewayModel;

import fr.cytafen.common.utils.Utils;

import app.support.EventLogger;

import app.norlatix.ui.AlertDialogs;

import javafx.scene.control.Alert;

public class ResponseHandler {

	// Response handling position to be kept identical for all subcommands
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_ERROR = 1;
	public static final int RESPONSE_TIMEOUT = 2;
	
	
	/**
	 * Datamodel to issue commands and register responses
	 */
	GatewayModel model;
	
	/**
	 * Application controller associated to the model for execution
	 */
	GatewayController controller;
	
	public ResponseHandler(GatewayController controller, GatewayModel model) {
		super();
		this.model = model;
		this.controller = controller;
	}


	/**
	 * Routes a reply by the current subcommand. With none set, the reply is dropped.
	 */
	public void handleResponse(String data) {
		
		EventLogger.getInstance().log("DEBUG - manageResponse");
		
		if (model.getSubCommand() != null) {
			switch (model.getSubCommand()) {			
			
			case RESET_COLD:
				// Command is directly cleared
				model.clearCommand();
				break;
	

			case READ_FILE_MAC:
				// Process data: [OPCODE FLAGS LEN_L LEN_H DATA0 DATA1...]
				
				
				try {
					// Check the length parameter in order to calibrate the following call
					int length = Utils.getInt16FromStringLSBFirst(data, 8);
					
					// Add only 12 offset to skip the OPCODE | FLAGS | LEN_L | LEN_H
					model.getGatewayConfig().appendHexString(data.substring(12));
	
					model.clearCommand();
					
					// Check if we need to request again the Gateway for more data for the mac file
					if (length < GatewayController.FILE_CHUNK_SIZE) {
						// In case of a wrong checksum, keep a popup in order to issue that the data is incorrect
						if (!model.getGatewayConfig().parseAndVerify()) {
							AlertDialogs.show("Version mismacthed","CRC32 done on received file is wrong", Alert.AlertType.WARNING);
						}
						
						controller.startDeviceRead();
						
						model.setGatewayMode(model.getGatewayConfig().getRadioConfig().getMode());
						model.setDhcpMode(model.getGatewayConfig().getDhcpConfig().getMode());
					} 
					else {
						// Else read next data
						controller.requestFileRead(model.getResponseOffset());
					}
				}
				catch (NullPointerException npe) {
					// The command is cleared and the extra flag reset before rethrowing, so a
					// malformed reply does not leave the command pending.
					model.clearCommand();		
					model.setExtraDataOperation(false);
					throw npe;
				}		
				catch (NumberFormatException nfe) {
					model.clearCommand();		
					model.setExtraDataOperation(false);
					throw nfe;
				}	
				catch (IndexOutOfBoundsException ioobe) {
					model.clearCommand();		
					model.setExtraDataOperation(false);
					throw ioobe;
				}	
				break;

			case WRITE_FILE_CFG:	
			case READ_FILE_CFG:
				// Nothing to do
				break;

				
				
			// The hex string holds two characters per byte. For example, with 1000 characters (500
			// bytes), a reply of 0/220 sends 220 bytes at 220. A reply of 220/220 leaves 60, so 60
			// bytes are sent at 440. A reply of 440/60 reaches 500 and stops.
			case WRITE_FILE_MAC:
				int f_offset = Utils.getInt16FromStringLSBFirst(data, 4);
				int length = Utils.getInt16FromStringLSBFirst(data, 8);

				model.clearCommand();

				
				// Check if next chunk is available
				
				if ( (f_offset + length) < (model.getGatewayConfig().getHexString().length() / 2) ) {
					int fileLength = model.getGatewayConfig().getHexString().length();
					
					// Check end of file : if the number of remaining data is less than 220 bytes, then send these last bytes
					if ( ((fileLength / 2) - (f_offset + length)) < GatewayController.FILE_CHUNK_SIZE) {
						controller.writeFileChunk((f_offset + length), (fileLength / 2 - (f_offset + length)),
								model.getGatewayConfig().getHexString());
					} else {
						controller.writeFileChunk((f_offset + length), GatewayController.FILE_CHUNK_SIZE, model.getGatewayConfig().getHexString());
					}
				}
				break;

			default:// Other subcommands: clear the command
				model.clearCommand();
				break;
			}
		}
	}
	
	
}
