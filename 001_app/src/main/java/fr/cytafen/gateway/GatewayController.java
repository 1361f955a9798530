/*
 * Drives a LoRa gateway from a JavaFX window, over either a serial link or a UDP link. It sends AT
 * commands one at a time and reads each reply line in onMessage, picking the handler by the
 * command still in flight. The replies update the GatewayModel, the device list window and the
 * firmware progress stage. Three pieces of state coordinate the traffic: atCommandTracker holds
 * the single command in flight, commandQueue is a FIFO of waiting sends, and responseTimer is the
 * watchdog for the current send. Each OK or ERROR clears the tracker and dequeues the next send. A
 * successful connection first asks for the version and the MAC file. startDeviceRead then runs a
 * device read, which ends in a file listing and, when reset.log appears, a reset-log read.
 * Flashing runs as flashFirmware, CRC check, length command, then one queued section per 512-byte
 * segment.
 */
package fr.cytafen.gateway;

import gateway.core.PendingCommand;
import gateway.core.AtCommands;
import gateway.core.GatewayListener;
import gateway.core.MacFileCommands;
import gateway.core.GatewayLinkFactory;
import gateway.core.FirmwareSubCommand;
import gateway.core.AtCommand;
import gateway.core.GatewayCommand;
import gateway.core.ResponseCode;
import gateway.core.GatewayLink;
import gateway.core.OngoingCommandHolder;
import app.support.PortType;
import app.support.EventLogger;
import app.support.ErrorLogger;
import app.support.Watchdog;
import serial.SerialCommunicator;
import serial.PortConnection;
import model2.GatewayModel;
import lorawan.device.LoRaDevice;
import lorawan.device.DownlinkFrame;
import app.norlatix.ui.GatewayConfigView;
import app.norlatix.ui.DeviceListWindow;

import fr.cytafen.common.utils.Utils;

import app.norlatix.ui.FirmwareProgressStage;
import app.norlatix.ui.AlertDialogs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.zip.CRC32;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class GatewayController implements GatewayListener {

	/**
	 * Set to true when a MAC file read starts at offset 0.
	 */
	boolean readingMacFile;

	/**
	 * Reported firmware versions are compared against this prefix; only a lexicographically
	 * greater one enables the firmware update.
	 */
	static final String FIRMWARE_VERSION = "cytafen-mg003-16W19";

	/**
	 * Bytes requested per MAC file read. The model's response offset is advanced by this amount.
	 */
	public static final int FILE_CHUNK_SIZE = 220;
	/**
	 * Firmware files must be an exact multiple of this size. Each WRITE_FW_SECTION carries one
	 * segment.
	 */
	public static final int SEGMENT_SIZE = 512;
	/**
	 * A received line containing this name triggers the reset-log read, and the same name is used
	 * in the read command.
	 */
	public static final String RESET_LOG_FILE_NAME = "reset.log";

	private final int CONNECTION_TYPE_DEFAULT = 2;

	/**
	 * The firmware header holds a 4-byte little-endian CRC at byte 296. The 4-byte length field
	 * follows at byte 300, which is this constant.
	 */
	private static final int CRC_FIELD_OFFSET = 296;
	private static final int CRC_FIELD_SIZE = 4;
	private static final int CRC_FIELD_MID_OFFSET = CRC_FIELD_OFFSET + CRC_FIELD_SIZE;
	private static final int LENGTH_FIELD_SIZE = 4;

	GatewayModel model;
	GatewayLink connection;

	/**
	 * Receives the payload after the last comma of each DIND reply.
	 */
	ResponseHandler responseParser;
	/**
	 * Holds the single AT command in flight. Null means idle; the GatewayConfigView observes it.
	 */
	OngoingCommandHolder atCommandTracker;

	/**
	 * While true, hex-only lines are captured into resetLogBuffer.
	 */
	boolean readingResetLog = false;

	ErrorLogger resetLogBuffer;

	DeviceListWindow devicePane;
	LoRaDevice selectedDevice;

	Stage stage;
	FirmwareProgressStage firmwareProgress;

	/**
	 * Devices still to be sent by addDevices; one is popped after each successful SDEV.
	 */
	LinkedList<LoRaDevice> pendingDevices;
	/**
	 * FIFO of sends that arrived while another command was ongoing. It is drained one entry per
	 * OK/ERROR by sendNextQueued.
	 */
	LinkedList<PendingCommand> commandQueue;
	/**
	 * Watchdog for the current send. It is replaced on every send and stopped on OK/ERROR.
	 */
	Watchdog responseTimer;

	/**
	 * Raw argument of the last send made while the app state was 4 (flashing). Both ERROR and
	 * timeout retries resend it.
	 */
	String lastCommand;
	/**
	 * Retries used on the current firmware command. It is capped at 2 and reset on each section
	 * OK.
	 */
	int retryCount = 0;
	/**
	 * Device whose variables and downlink window are reread after an SNDDW or DDW OK.
	 */
	int lastDeviceIndex;

	// ===============================================================

	public GatewayController() {
		// App state starts at 0. The code later sets 1 after connecting, 2 during the startup
		// device read, 3 when idle and ready, and 4 while flashing.
		model = new GatewayModel();
		responseParser = new ResponseHandler(this, model);
		commandQueue = new LinkedList<PendingCommand>();
		readingMacFile = false;
		model.setAppState(0);

		// creating a stage
		stage = new Stage();
		stage.setTitle("Gateway");
		stage.initStyle(StageStyle.DECORATED);

		Scene scene = new Scene(new BorderPane(), 960, 720);
		scene.getStylesheets().add("fr/cytafen/gateway/view/application.css");
		stage.setScene(scene);

		// creating the tabs
		GatewayConfigView basicTab = new GatewayConfigView(this, model, stage);
		atCommandTracker = new OngoingCommandHolder();
		// The config tab observes both the model and the command tracker, so it sees data changes
		// as well as which command is busy.
		model.addObserver(basicTab);
		atCommandTracker.addObserver(basicTab);

		// adding tabs to stage
		((BorderPane) scene.getRoot()).setCenter(basicTab);

		//Set the close operation. Exit from the log file then exit the JavaFX again!
		stage.show();
		// Closing the window disconnects and closes the event log before JavaFX and the JVM are
		// stopped.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent arg0) {
				disconnect();
				EventLogger.getInstance().close();
				Platform.exit();
				System.exit(0);
			}
		});

		// Created after the stage is shown; onMessage refreshes it from the device replies.
		devicePane = new DeviceListWindow(this, model);
	}

	// ===============================================================
	// CONFIG

	/**
	 * Loads the available USB serial ports.
	 */
	public void loadConfig() {
		// fill the usb ports list
		model.setUsbPorts(SerialCommunicator.listPorts());
	}

	// ===============================================================
	// CONNECTION

	/**
	 * Connects to the gateway over USB serial (type 0) or Ethernet (type 1).
	 */
	public void connect(final int connectionType, final String parameter, final int intParameter) {

		// With no port or address, only an error alert is shown. No link is created and the model
		// is left untouched.
		if (parameter == null || parameter.length() == 0) {
			if (connectionType == 0) {
				AlertDialogs.show("USB serial port connection", "Please select a serial port!!!", AlertType.ERROR);
			} else {
				AlertDialogs.show("ETH connection", "Please enter an IP address!!!", AlertType.ERROR);
			}
		} else {
			EventLogger.getInstance().log(getClass().getName() + " - " + "connect");

			model.setConnectionType(connectionType);

			// Type 0 makes a serial link and type 1 a UDP link. The connection type is stored
			// first so onResult can tell them apart.
			if (connectionType == 0) {
				connection = GatewayLinkFactory.createSerialLink(this);
			} else if (connectionType == 1) {
				connection = GatewayLinkFactory.createUdpLink(this);
			}

			// Establish connection asynchronously
			Thread.UncaughtExceptionHandler eh = new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					AlertDialogs.show("Connect procedure error", e.getMessage(), AlertType.ERROR);
				}
			};
			// The link connects on its own thread. A failure is rewrapped as a RuntimeException
			// carrying the original message and cause, and the uncaught-exception handler shows it
			// as an alert.
			Thread t = new Thread() {
				public void run() {
					try {
						connection.connect(parameter, intParameter);
					} catch (Exception e) {
						throw new RuntimeException(e.getMessage(), e.getCause());
					}
				};
			};
			t.setUncaughtExceptionHandler(eh);
			t.start();
		}
	}

	/**
	 * Disconnects from the gateway.
	 */
	public void disconnect() {
		// The app state, current command, device list and in-flight command are reset before the
		// link is closed. The model is marked disconnected only when close() returns true.
		model.setAppState(0);
		model.clearCommand();
		model.getDevices().clear();
		atCommandTracker.clearOngoingCommand();

		if (connection != null && connection.close()) {
			model.setConnected(false);
		}
	}

	// ===============================================================
	// COMMAND

	public void sendCommand(final PortType aport, final GatewayCommand command, final FirmwareSubCommand subCommand,
			final String param) {
		// The payload is the command's payload code followed by the sub-command code. It is
		// wrapped for the given port and sent as a DIND, and the model records the pair so reply
		// handlers can see it.
		StringBuffer cmd = new StringBuffer();
		cmd.append(command.getPayloadCode());
		cmd.append(subCommand.getCode());

		model.setCommand(command, subCommand);
		sendAtCommand(AtCommand.AT_GW_DIND,
				AtCommands.buildAppCommand(aport, cmd.toString()));
	}

	/* GatewayListener */

	/**
	 * Called when the connection attempt completes.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> void onResult(final boolean connectionResult, final T connectionObject) {
		EventLogger.getInstance().log("connectionDone " + connectionResult);

		// A serial connection hands back its PortConnection, which is stored in the model. A UDP
		// connection stores nothing.
		if (model.getConnectionType() == 0) {
			model.setUsbConnection((PortConnection) connectionObject);
		} else if (model.getConnectionType() == 1) {
			// nothing to configure for an Ethernet connection
		}

		model.setConnected(connectionResult);
		// A failed attempt leaves the link unused.
		if (!connectionResult)
			return;
		// The version request goes out first. The MAC file read issued just after finds it ongoing
		// and is queued behind it.
		sendAtCommand(AtCommand.AT_GW_VERSION, AtCommand.AT_GW_VERSION.getCommandText() + "\n");
		// State 1 marks a live connection that has not yet run the device read.
		model.setAppState(1);

		// request app gateway data
		if (connectionResult)
			requestFileRead(0);
	}

	/**
	 * Handles a line received from the gateway according to the ongoing AT
	 * command.
	 */
	@Override
	public void onMessage(final String response) {
		EventLogger.getInstance().log("messageReceived (" + response.length() + "): " + response);

		// Only lines made purely of hex digits are kept. Capture stops, and the buffer is handed
		// to the model, once its getSize reports 1024 or more.
		if (readingResetLog && resetLogBuffer != null) {
			if ((response.length() != 0) && (response.matches("[0-9a-fA-F]*"))) {
				resetLogBuffer.log(response);
			}
			if (resetLogBuffer.getSize() >= 1024) {
				readingResetLog = false;
				resetLogBuffer.close();
				model.setErrorLogger(resetLogBuffer);
			}
		}

		// The "ls" output sent by listFiles is also checked here, so a listing line naming
		// reset.log starts the read.
		if (response.contains(RESET_LOG_FILE_NAME)) {
			EventLogger.getInstance().log("Reset.log detected!!");
			readResetLog();
		}

		// Lines that are not "+" replies, OK or ERROR go no further. They are only logged and
		// scanned for the reset log.
		if (response.startsWith("+") || response.startsWith(ResponseCode.OK_RESP.toString())
				|| response.startsWith(ResponseCode.ERROR_RESP.toString())) {
			// logging received RF uplink messages
			if (response.startsWith(ResponseCode.GW_RXPK.toString())) {
				// Skips six commas to land on the seventh field, which holds the device EUI.
				int offset = response.indexOf(",") + 1;
				offset = response.indexOf(",", offset) + 1;
				offset = response.indexOf(",", offset) + 1;
				offset = response.indexOf(",", offset) + 1;
				offset = response.indexOf(",", offset) + 1;
				offset = response.indexOf(",", offset) + 1;
				String dev_eui = AtCommands.nextField(response, offset);

				// A field such as "deui":"0011" is cut to 0011 by dropping the 8-character key
				// prefix and the closing quote.
				if (dev_eui.startsWith("\"deui\":\"")) {
					dev_eui = dev_eui.substring(8, dev_eui.length() - 1);
				}

				DateFormat timestamp = new SimpleDateFormat("yyMMdd - HH:mm:ss");
				String dateExtension = timestamp.format(Calendar.getInstance().getTime());
				dateExtension = dateExtension + " /> ";

				// The log file is resolved inside the working directory. An EUI whose path climbs
				// out of it, for example with "../..", is logged and not written.
				Path logBase = Paths.get("").toAbsolutePath().normalize();
				Path devLogFile = logBase.resolve("dev_eui_" + dev_eui + ".txt").normalize();

				if (!devLogFile.startsWith(logBase)) {
					EventLogger.getInstance().log("Invalid device EUI for log file: " + dev_eui);
				} else {
					// The file is created on first use so that the APPEND write below finds it.
					if (Files.notExists(devLogFile))
						try {
							Files.createFile(devLogFile);
						} catch (IOException ex) {
							EventLogger.getInstance().log("Error creating file ");
							ex.printStackTrace();
						}

					// Each uplink is appended as a timestamped line, "yyMMdd - HH:mm:ss /> "
					// followed by the raw response.
					try {
						Files.write(devLogFile,
								(dateExtension + response + "\r\n").getBytes(), StandardOpenOption.APPEND);
					} catch (IOException ex) {
						EventLogger.getInstance().log("Error writing in file ");
						ex.printStackTrace();
					}
				}
			}

			// stop to count the timeout of the last response while receiving
			// response OK/ERROR
			if (atCommandTracker.getOngoingCommand() != null) {
				// Replies are matched only while a command is ongoing. Only OK or ERROR ends the
				// current command, so only they stop its watchdog; intermediate "+" lines leave it
				// running.
				if (responseTimer != null && (response.startsWith(ResponseCode.OK_RESP.toString())
						|| response.startsWith(ResponseCode.ERROR_RESP.toString()))) {
					responseTimer.stop();
				}

				// The handler is chosen by the command that is still in flight, not by the reply's
				// own prefix.
				switch (atCommandTracker.getOngoingCommand()) {
				case AT_GW_DIND:
					if (response.startsWith(ResponseCode.GW_DIND_RESP.toString())) {
						EventLogger.getInstance().log("AT_GW_DIND Response recevied!!!");
						int index = 0;
						int app_port = Integer
								.valueOf(response.substring(ResponseCode.GW_DIND_RESP.toString().length(),
										ResponseCode.GW_DIND_RESP.toString().length() + 1))
								.intValue();
						// Only the text after the last comma goes to the response handler.
						index = response.lastIndexOf(",");
						responseParser.handleResponse(response.substring(index + 1));
					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
						// While flashing, an ERROR resends the last command, at most twice, before
						// an alert is shown. The tracker is cleared first so the resend is not
						// queued, and the resend stays the ongoing command that its answer ends.
						if (model.getAppState() == 4 && retryCount < 2) {
							atCommandTracker.clearOngoingCommand();
							retryCount++;
							sendAtCommand(AtCommand.AT_GW_DIND, lastCommand);
							return;
						} else {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									AlertDialogs.show(
											"Error - Command " + model.getCommand() + "/" + model.getSubCommand(),
											response, AlertType.ERROR);
								}
							});
						}
					} else if (response.equals(ResponseCode.OK_RESP.toString())) {
						EventLogger.getInstance().log("OK received for AT+GW= DIND");
						// In state 4 an OK for SET_FW_LENGTH starts the section upload. An OK for
						// any other firmware sub-command counts as one acknowledged section.
						if (model.getAppState() == 4
								&& model.getCommand() == GatewayCommand.CMD_GW_WRITE_FIRMWARE) {
							if (model.getSubCommand() == FirmwareSubCommand.SET_FW_LENGTH) {
								sendFirmwareChunks();
							} else {
								// A section was accepted, so the retry budget is restored for the
								// next one.
								retryCount = 0;
								// WRITE_FIRMWARE_SEGMENT
								EventLogger
										.getInstance().log("FIRMWARE_UPDATE_STATE: "
												+ firmwareProgress.getProgress() + " / "
												+ firmwareProgress.getTotal());
								// wait for the next segment
								if (firmwareProgress.getTotal() == firmwareProgress.getProgress()) {
									// The progress total is the segment count minus one and
									// progress starts at 0. With 4 segments, the first three OKs
									// advance progress to 3 and the fourth shows success and
									// returns to state 3.
									firmwareProgress.showSuccess();
									model.setAppState(3);
								} else {
									firmwareProgress.advance();
								}
							}
						}
					}
					break;
				case DEBUG_READ_BUF:
					if (response.startsWith(ResponseCode.DEBUG_READ_BUF_RESP.toString())) {
					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
					}
					break;
				case DEBUG_WRITE_BUF:
					if (response.equals(ResponseCode.OK_RESP.toString())) {
						EventLogger.getInstance().log("DEBUG_WRITE_BUF_RESP!!!");
					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
						EventLogger.getInstance().log("Error in DEBUG_WRITE_BUF_RESP???");
					}
					break;
				case AT_VERBOSE:
					if (response.equals(ResponseCode.OK_RESP.toString())) {
						EventLogger.getInstance().log("AT_VERBOSE!!!");
					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
						EventLogger.getInstance().log("Error in AT_VERBOSE???");
					}
					break;
				case AT_GW_SDEV:
					if (response.equals(ResponseCode.OK_RESP.toString())) {

						// The device match is by UID. The index records the position of the last
						// matching entry.
						boolean deviceExist = false;
						int index = 0;

						for (LoRaDevice dev : model.getDevices()) {

							// An existing entry is matched by UID, and its place in the list is then
							// used to overwrite it in place.
							if (dev.getDeviceUid().equals(selectedDevice.getDeviceUid())) {
								deviceExist = true;
								index = model.getDevices().indexOf(dev);
							}
						}

						if (deviceExist) {
							EventLogger.getInstance().log("Device Modified with AT+SDEV");
							model.getDevices().set(index, selectedDevice);
						} else {
							EventLogger.getInstance().log("New Device Added with AT+SDEV");
							// A new device takes the next free index, equal to the list size
							// before it is added.
							selectedDevice.setDeviceIndex(model.getDevices().size());
							model.getDevices().add(selectedDevice);

							// An ABP device also gets its keys, nonce, counters, state and ack
							// setting via SDVAR. Since SDEV is still ongoing, this send is queued.
							if (selectedDevice.isAbp()) {
								StringBuilder argument = new StringBuilder(AtCommand.AT_GW_SDVAR.getCommandText());
								argument.append(selectedDevice.getDeviceIndex());
								argument.append(",");
								argument.append(selectedDevice.getNwkSKey());
								argument.append(",");
								argument.append(selectedDevice.getAppSKey());
								argument.append(",");
								argument.append(selectedDevice.getLastDevNonce());
								argument.append(",");
								argument.append(selectedDevice.getFCounterUplink());
								argument.append(",");
								argument.append(selectedDevice.getFCounterDownlink());
								argument.append(",");
								argument.append(selectedDevice.getState());
								argument.append(",");
								argument.append(selectedDevice.getDownlinkAckTx());
								argument.append("\n");

								sendAtCommand(AtCommand.AT_GW_SDVAR, argument.toString());
							}
						}

						// The next pending device is sent while SDEV is still ongoing, so it
						// queues behind any SDVAR above. FIFO order therefore sends SDVAR first,
						// and selectedDevice now points at the next device.
						if (pendingDevices != null && pendingDevices.size() != 0) {
							sendDeviceSet(pendingDevices.pop());
						}
						devicePane.refreshDevices();

					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
						EventLogger.getInstance().log("Error in AT_GW_SDEV???");
					}
					break;
				case AT_GW_RDEV:
					if (response.startsWith(ResponseCode.GW_RESP.toString())) {
						boolean deviceExist = false;
						int index = 0;

						// Each "+" line during RDEV describes one device and becomes the new
						// selectedDevice.
						selectedDevice = LoRaDevice.parseGwRdevResponse(response);

						// The index stops at the first UID match. With no match it equals the list
						// size.
						for (LoRaDevice dev : model.getDevices()) {
							if (dev.getDeviceUid().equals(selectedDevice.getDeviceUid())) {
								deviceExist = true;
								break;
							}
							++index;
						}

						EventLogger.getInstance().log("Response to AT_GW_RDEV, device exist?: " + deviceExist
								+ " index : " + index);

						// For a known device, the configuration, keys, counters and state stored
						// in the existing entry overwrite those parsed from the line before it
						// replaces that entry.
						if (deviceExist) {
							LoRaDevice devBean = model.getDevices().get(index);
							selectedDevice.setAbp(devBean.isAbp());
							selectedDevice.setDeviceAddress(devBean.getDeviceAddress());
							selectedDevice.setAppSKey(devBean.getAppSKey());
							selectedDevice.setNwkSKey(devBean.getNwkSKey());

							selectedDevice.setDeviceClass(devBean.getDeviceClass());
							selectedDevice.setFcounterSize(devBean.getFcounterSize());
							selectedDevice.setSequenceCheck(devBean.isSequenceCheck());
							selectedDevice.setRx1DataRateOffset(devBean.getRx1DataRateOffset());
							selectedDevice.setRx2DataRate(devBean.getRx2DataRate());
							selectedDevice.setCiphered(devBean.isCiphered());
							selectedDevice.setRx1Delay(devBean.getRx1Delay());
							selectedDevice.setMaxTxPower(devBean.getMaxTxPower());
							selectedDevice.setDownlinkAckTx(devBean.getDownlinkAckTx());
							selectedDevice.setRxW2Frequency(devBean.getRxW2Frequency());

							selectedDevice.setLastDevNonce(devBean.getLastDevNonce());
							selectedDevice.setFCounterUplink(devBean.getFCounterUplink());
							selectedDevice.setFCounterDownlink(devBean.getFCounterDownlink());
							selectedDevice.setState(devBean.getState());

							model.getDevices().set(index, selectedDevice);
						} else {
							model.getDevices().add(selectedDevice);
						}

						// While a dump is running, the list refresh waits for the closing OK or
						// ERROR.
						if (!devicePane.isDumping()) {
							devicePane.refreshDevices();
						}

						devicePane.dumpDevice(selectedDevice);
					} else if (response.equals(ResponseCode.OK_RESP.toString())) {
						EventLogger.getInstance().log("End of command AT_GW_RDEV");

						if (devicePane.isDumping()) {
							devicePane.refreshDevices();
							devicePane.closeDump();
						}

						// In state 2, the end of the device read, whether OK or ERROR, moves the
						// app to state 3 and lists files. That listing can in turn trigger the
						// reset-log read.
						if (model.getAppState() == 2) {
							model.setAppState(3);
							listFiles();
						}
					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
						EventLogger.getInstance().log("Error in AT_GW_RDEV");

						if (devicePane.isDumping()) {
							devicePane.refreshDevices();
							devicePane.closeDump();
						}

						if (model.getAppState() == 2) {
							model.setAppState(3);
							listFiles();
						}
					}
					break;
				case AT_GW_DDEV:
					if (response.equals(ResponseCode.OK_RESP.toString())) {
						// The device is reset and removed by reference, using the selectedDevice
						// set by sendDeviceDelete.
						selectedDevice.resetDevice();
						model.getDevices().remove(selectedDevice);

						devicePane.refreshDevices();
					}
					break;
				case AT_GW_RDVAR:
					if (response.startsWith(ResponseCode.GW_RESP.toString())) {
						// Skips ": " and the first comma to reach the second field, the device UID
						// that picks which listed device parses the variables.
						int offset = response.indexOf(":");
						offset = offset + 2;
						offset = response.indexOf(",", offset);
						offset = offset + 1;
						String deid = AtCommands.nextField(response, offset);
						for (LoRaDevice device : model.getDevices()) {
							if (device.getDeviceUid().equals(deid)) {
								device.parseGwVarResponse(response);

								if (!devicePane.isDumping()) {
									devicePane.refreshDevices();
									devicePane.showContext(device);
								}
								break;
							}
						}
					} else if (response.equals(ResponseCode.OK_RESP.toString())) {
						if (devicePane.isDumping()) {
							devicePane.refreshGateway();
						}
					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
						if (devicePane.isDumping()) {
							devicePane.refreshGateway();
						}
					}
					break;
				case AT_GW_SDVAR:
					// SDVAR replies then fall into the version case. There, only a "+" line
					// changes anything.
					if (response.equals(ResponseCode.OK_RESP.toString())) {
						EventLogger.getInstance().log("Response to AT+SDVAR");
					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
						EventLogger.getInstance().log("Error in AT_GW_SDVAR???");
					}
					// falls through to the version check
				case AT_GW_VERSION:
					if (response.startsWith(ResponseCode.GW_RESP.toString())) {
						int offset = response.indexOf(",");
						offset = offset + 1;
						String reportedVersion = AtCommands.nextField(response, offset);
						EventLogger.getInstance().log("Firmware version: " + reportedVersion);
						// The first characters of the reported version are compared with the
						// constant, taking as many as the constant has. For example,
						// "cytafen-mg003-16W20" compares greater than "cytafen-mg003-16W19" at the
						// '2', which marks an update as possible.
						if (reportedVersion.substring(0, GatewayController.FIRMWARE_VERSION.length())
								.compareTo(GatewayController.FIRMWARE_VERSION) > 0) {
							model.setFirmwareUpdatePossible(true);
						}
					} else if (response.equals(ResponseCode.OK_RESP.toString())) {
					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
					}
					break;
				case AT_GW_RDW:
					if (response.startsWith(ResponseCode.GW_RESP.toString())) {
						int offset = response.indexOf(":");
						offset = offset + 2;
						// The first field after ": " is the device index. It selects the device
						// that parses its downlink window.
						int index = Integer.parseInt(AtCommands.nextField(response, offset));
						offset = response.indexOf(",", offset);
						offset = offset + 1;

						for (LoRaDevice device : model.getDevices()) {
							if (device.getDeviceIndex() == index) {
								device.parseGwRdwResponse(response);
								devicePane.showContext(device);
								break;
							}
						}
					} else if (response.equals(ResponseCode.OK_RESP.toString())) {
					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
					}
					break;
				case AT_GW_SNDDW:
					if (response.equals(ResponseCode.OK_RESP.toString())) {
						EventLogger.getInstance().log("Ok to AT+SNDDW");
						// Both rereads are sent while SNDDW is still ongoing, so they are queued.
						// RDVAR leaves after this OK and RDW after RDVAR completes.
						sendReadVariables(lastDeviceIndex);
						requestDeviceWindow(lastDeviceIndex);

					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
						EventLogger.getInstance().log("Error to AT+SNDDW");
					}
					break;
				case AT_GW_DDW:
					if (response.equals(ResponseCode.OK_RESP.toString())) {
						EventLogger.getInstance().log("Ok to AT+GW_DDW");
						sendReadVariables(lastDeviceIndex);
						requestDeviceWindow(lastDeviceIndex);

					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
						EventLogger.getInstance().log("Error to AT+GW_DDW");
					}
					break;
				case AT_GW_RXPK:
					if (response.equals(ResponseCode.OK_RESP.toString())) {
					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
					}
					break;
				case AT_GW_RDSTA:
					if (response.startsWith(ResponseCode.GW_RESP.toString())) {
						int offset = response.indexOf(":");
						offset = offset + 2;
						// The device index is the first field after ": ". The statistics parsed
						// from the line are copied onto the listed device with that index.
						int index = Integer.parseInt(AtCommands.nextField(response, offset));
						offset = response.indexOf(",", offset);
						offset = offset + 1;

						for (LoRaDevice device : model.getDevices()) {
							if (device.getDeviceIndex() == index) {
								// The parsed statistics are kept by the listed device that shows them.
								LoRaDevice statistics = LoRaDevice.parseGwRdstaResponse(response);
								device.setMissedUp(statistics.getMissedUp());
								device.setMissedDw(statistics.getMissedDw());
								device.setChan0(statistics.getChan0());
								device.setChan1(statistics.getChan1());
								device.setChan2(statistics.getChan2());
								device.setChan3(statistics.getChan3());
								device.setChan4(statistics.getChan4());
								device.setChan5(statistics.getChan5());
								device.setChan6(statistics.getChan6());
								device.setChan7(statistics.getChan7());
								devicePane.updateStats(device);
								break;
							}
						}
					} else if (response.equals(ResponseCode.OK_RESP.toString())) {
					} else if (response.equals(ResponseCode.ERROR_RESP.toString())) {
					}
					break;
				default:
					break;
				}

				// Only OK or ERROR ends the ongoing command. Other lines leave it set, so the
				// sendNextQueued below does nothing for them.
				if (response.equals(ResponseCode.ERROR_RESP.toString())) {
					EventLogger.getInstance().log("AT ERROR recevied!!!");
					atCommandTracker.clearOngoingCommand();
				} else if (response.equals(ResponseCode.OK_RESP.toString())) {
					EventLogger.getInstance().log("AT OK recevied!!!");
					atCommandTracker.clearOngoingCommand();
				}

				// This is the single place where a normal reply lets the next queued send go out.
				sendNextQueued();
			}
		}
	}

	@Override
	public void onError(final String message) {
	}

	/////////////////////////////////// END
	/////////////////////////////////// GatewayListener/////////////////////////////////////////////////

	// ===============================================================
	// SEND

	/**
	 * Requests a chunk of the MAC file starting at the given offset.
	 */
	public void requestFileRead(final int offset) {

		// At offset 0 the read is a fresh start, so the received chunks are appended to an empty
		// buffer.
		if (offset == 0) {
			// A read at offset 0 clears the stored hex string, so chunks read from offset 0 build
			// the string afresh.
			readingMacFile = true;
			model.getGatewayConfig().setHexString("");
		}

		// The model stores the offset the next chunk should start at: a read at 440 records 660.
		model.setResponseOffset(offset + GatewayController.FILE_CHUNK_SIZE);
		model.setCommand(GatewayCommand.CMD_GW_READ_FILE, FirmwareSubCommand.READ_FILE_MAC);
		sendAtCommand(AtCommand.AT_GW_DIND, MacFileCommands.readFileMac(offset, GatewayController.FILE_CHUNK_SIZE));
	}

	public void writeFileChunk(final int offset, final int done, final String data) {
		// The model records the write offset along with the command, for the reply handler to use.
		model.setCommand(GatewayCommand.CMD_GW_WRITE_FILE, FirmwareSubCommand.WRITE_FILE_MAC);
		model.setAddress(offset);
		sendAtCommand(AtCommand.AT_GW_DIND, MacFileCommands.writeFileMac(offset, done, data));
	}

	public void setVerbose(final boolean aisOn) {
		try {
			// VERBOSE is marked ongoing directly, without a watchdog, so its OK or ERROR is what
			// clears it.
			atCommandTracker.setOngoingCommand(AtCommand.AT_VERBOSE);
			connection.setVerbose(aisOn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void listFiles() {
		try {
			// This plain command bypasses the tracker and queue, so it is not matched against any
			// ongoing command.
			connection.sendCommand("ls");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void readResetLog() {
		try {
			EventLogger.getInstance().log("Reset File Detected!!! Read reset.log");
			// Capture is armed before the read command goes out, so the first hex lines of the
			// reply are kept.
			readingResetLog = true;
			resetLogBuffer = new ErrorLogger();
			connection.sendCommand("read " + RESET_LOG_FILE_NAME + " -b");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void sendRawCommand(final String command) {
		try {
			connection.sendCommand(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startDeviceRead() {
		// A read is skipped once state 3 is reached. Otherwise state 2 makes the closing RDEV
		// reply move on to state 3 and the file listing.
		if (model.getAppState() != 3) {
			model.setAppState(2);
			sendReadDeviceCommand();
		}
	}

	public void sendReadDeviceCommand() {
		sendAtCommand(AtCommand.AT_GW_RDEV, AtCommand.AT_GW_RDEV.getCommandText() + "\n");
	}

	public void showDevicePane() {
		devicePane.show();
	}

	public void sendDeviceSet(final LoRaDevice deviceBean) {
		selectedDevice = deviceBean;
		sendAtCommand(AtCommand.AT_GW_SDEV, AtCommands.buildDeviceCommand(deviceBean));
	}

	public void sendDeviceDelete(final LoRaDevice deviceBean) {
		selectedDevice = deviceBean;
		sendAtCommand(AtCommand.AT_GW_DDEV,
				AtCommand.AT_GW_DDEV.getCommandText() + deviceBean.getDeviceIndex() + "\n");
	}

	public void sendReadVariables(final int device) {
		StringBuilder command = new StringBuilder(AtCommand.AT_GW_RDVAR.getCommandText());

		// A negative device omits the index argument, giving just the command text and a newline.
		if (device >= 0) {
			command.append(",");
			command.append(device);
		}
		command.append("\n");

		sendAtCommand(AtCommand.AT_GW_RDVAR, command.toString());
	}

	public void sendReadState(final int startAt, final int endAt) {
		StringBuilder command = new StringBuilder(AtCommand.AT_GW_RDSTA.getCommandText());

		command.append(",");
		command.append(startAt);
		command.append(",");
		command.append(endAt);
		command.append("\n");

		sendAtCommand(AtCommand.AT_GW_RDSTA, command.toString());
	}

	public void sendDeviceVariables(final LoRaDevice deviceBean) {
		selectedDevice = deviceBean;
		sendAtCommand(AtCommand.AT_GW_SDVAR, AtCommands.buildDeviceVariablesCommand(deviceBean));
	}

	public void addDevices(final LinkedList<LoRaDevice> listDevicesToAdd) {
		// The list must hold at least one device, since pop on an empty LinkedList throws
		// NoSuchElementException. The rest are sent one per SDEV OK.
		pendingDevices = listDevicesToAdd;
		sendDeviceSet(listDevicesToAdd.pop());
	}

	public void sendAtCommand(final AtCommand atCommand, final String atArgument) {
		// Every plain send uses the default timeout and goes through the same one-in-flight gate.
		sendAtCommandWithTimeout(atCommand, atArgument, AtCommands.DEFAULT_TIMEOUT);
	}

	/**
	 * Only one command is in flight. A send while another is ongoing goes to the back of the FIFO
	 * queue with its own timeout. The queue is shared by the link, connect, watchdog and JavaFX
	 * threads, so sending, queuing and dequeuing hold the controller's lock.
	 */
	public synchronized void sendAtCommandWithTimeout(final AtCommand atCommand, final String atArgument, final long atTimeout) {

		if (atCommandTracker.getOngoingCommand() == null) {
			atCommandTracker.setOngoingCommand(atCommand);

			// Only sends made during flashing are recorded for the ERROR and timeout retries.
			if (model.getAppState() == 4)
				lastCommand = atArgument;

			EventLogger.getInstance().log("Send " + atCommand);
			// A fresh watchdog starts before the bytes go out, so even a send that throws is still
			// timed.
			responseTimer = new Watchdog(this, atTimeout);
			responseTimer.start();

			try {
				connection.send(atArgument);
			} catch (Exception ex) {
				EventLogger.getInstance().log("AT command " + atCommand + " send exception: " + ex.getMessage());
				ex.printStackTrace();
			}
		} else {
			// When busy, the command keeps its own timeout in the queue. The 20000 given to
			// SET_FW_LENGTH therefore survives queuing.
			queueAtCommandWithTimeout(atCommand, atArgument, atTimeout);
		}
	}

	public synchronized void queueAtCommand(final AtCommand atCommand, final String atArgument) {
		EventLogger.getInstance().log("Queue " + atCommand);
		EventLogger.getInstance().log("Queue size: " + commandQueue.size());
		// Always appends, even when idle. Callers must later call sendNextQueued or wait for a
		// reply to dequeue it.
		commandQueue.addLast(new PendingCommand(atCommand, atArgument, AtCommands.DEFAULT_TIMEOUT));
	}

	public synchronized void queueAtCommandWithTimeout(final AtCommand atCommand, final String atArgument, final long atTimeout) {
		EventLogger.getInstance().log("Queue " + atCommand);
		EventLogger.getInstance().log("Queue size: " + commandQueue.size());
		commandQueue.addLast(new PendingCommand(atCommand, atArgument, atTimeout));
	}

	public synchronized void sendNextQueued() {

		// Runs only when idle. It sends exactly one entry, whose send then makes that command the
		// ongoing one.
		if (atCommandTracker.getOngoingCommand() == null && commandQueue.size() != 0) {
			PendingCommand elementToSend = commandQueue.removeFirst();

			EventLogger.getInstance().log("Queue size: " + commandQueue.size());
			EventLogger.getInstance().log("DeQueue Element " + elementToSend.getCommand().toString());
			sendAtCommandWithTimeout(elementToSend.getCommand(), elementToSend.getAtArgument(),
					elementToSend.getTimeout());
		}
	}

	public void onResponseTimeout() {
		EventLogger.getInstance().log("At response watchdog timer elapsed for command");

		// The timed-out command is dropped first, so any later send or resend is not queued behind
		// it.
		atCommandTracker.clearOngoingCommand();

		// Outside flashing, a timeout is treated as a lost link: queue cleared, link closed and
		// alert shown.
		if (model.getAppState() != 4) {
			model.setConnected(false);
			commandQueue.clear();
			connection.close();
			AlertDialogs.show("Connection lost", "AT command timeout", AlertType.ERROR);
		} else if (model.getSubCommand() == FirmwareSubCommand.WRITE_FW_SECTION) {
			// A timed-out section is resent at most twice using lastCommand. After that, the
			// remaining queued sections are dropped and the flash is reported failed.
			if (retryCount < 2) {
				retryCount++;
				EventLogger.getInstance().log("RESEND FIRMWARE SECTION " + (retryCount + 1) + " times.");
				sendAtCommand(AtCommand.AT_GW_DIND, lastCommand);
			} else {
				commandQueue.clear();
				firmwareProgress.showFailure();
				model.setAppState(3);
			}
		} else if (model.getSubCommand() == FirmwareSubCommand.SET_FW_LENGTH) {
			// A timeout on the length command fails the flash at once, with no retry.
			commandQueue.clear();
			firmwareProgress.showFailure();
			model.setAppState(3);
		}
	}

	/////////////////////////////////// END
	/////////////////////////////////// SEND/////////////////////////////////////////////////

	/////////////////////////////////// Firmware
	/////////////////////////////////// Update//////////////////////////////////////////////

	/**
	 * Asks for confirmation, then opens a dialog window to choose the
	 * firmware file.
	 */
	public void flashFirmware() {
		// The confirmation, the file chooser and the checks run on the JavaFX thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				boolean shouldUpdateFirmware = AlertDialogs.confirm("Flash Firmware", "Are you sure?", AlertType.WARNING,
						"Yes", "No", "Flash gateway firmware");
				if (shouldUpdateFirmware) {
					FileChooser fileChooser = new FileChooser();
					fileChooser.setTitle("Flash firmware");

					fileChooser.getExtensionFilters().addAll(
							new FileChooser.ExtensionFilter("CRC Binary files", "*.crc"),
							new FileChooser.ExtensionFilter("Binary files", "*.bin"));
					fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

					File file = fileChooser.showOpenDialog(stage);
					// Integer division rejects partial segments: 1000 / 512 * 512 is 512, which
					// differs from 1000, so a 1000-byte file is refused.
					if (file != null) {
						// check that we're dealing with a multiple of
						// GatewayController.SEGMENT_SIZE
						if ((file.length() / GatewayController.SEGMENT_SIZE * GatewayController.SEGMENT_SIZE) != file
								.length()) {
							AlertDialogs.show("Wrong file format", "Size is not correct (should be a multiple of 512)",
									AlertType.ERROR);
							return;
						}

						// verify CRC on firmware
						try {
							if (!verifyFirmwareCrc(file)) {
								// Firmware CRC is not correct!
								AlertDialogs.show("Wrong file format", "CRC is not correct", AlertType.ERROR);
								return;
							}
						} catch (FileNotFoundException ex) {
							ex.printStackTrace();
							AlertDialogs.show("File not found", ex.getMessage(), AlertType.ERROR);
							return;
						} catch (IOException ex) {
							ex.printStackTrace();
							AlertDialogs.show("IO error when opening file", ex.getMessage(), AlertType.ERROR);
							return;
						}

						// State 4 makes sends record lastCommand and routes OKs and timeouts to
						// the firmware handling. The file waits in the model until the length is
						// acknowledged.
						model.setAppState(4);
						model.setPendingFile(file);

						// Total is segment count minus one, so the last OK lands when progress
						// equals it. A 2048-byte file gives ceil(4.0) - 1 = 3.
						firmwareProgress = new FirmwareProgressStage((int) Math.ceil(file.length() / (double) SEGMENT_SIZE) - 1);

						// Only the length command goes out now. Its OK calls sendFirmwareChunks.
						sendFirmwareLength(file.length());
					}
				}
			}
		});
	}

	/**
	 * Pick the file chunks and send them for firmware update.
	 */
	public void sendFirmwareChunks() {
		// Takes the file stored by flashFirmware. Without one, only a warning is shown.
		File file = model.takePendingFile();
		if (file != null) {
			try {
				byte[] result = new byte[GatewayController.SEGMENT_SIZE];
				int totalBytesRead = 0;
				int totalOffset = 0;

				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
				firmwareProgress.setProgress(0);

				// Reads at most 512 bytes per pass until the whole file length is consumed. Every
				// segment is queued rather than sent.
				while (totalBytesRead < ((int) file.length())) {
					int sizeToRead;

					if (((int) file.length()) - totalBytesRead > result.length)
						sizeToRead = result.length;
					else
						sizeToRead = ((int) file.length()) - totalBytesRead;

					int bytesRead = in.read(result, 0, sizeToRead);

					if (bytesRead > 0)
						totalBytesRead += bytesRead;

					// The section number is the byte offset divided by 512, so the bytes starting
					// at 1536 go out as section 3. Only the bytes read are kept from the hex
					// string, two hex characters per byte.
					sendFirmwareSection(Utils.byteArrayToHexString(result), totalOffset / result.length, bytesRead);
					totalOffset += bytesRead;
				}

				// Called from the SET_FW_LENGTH OK handler, the tracker is still set here, so
				// nothing leaves yet. The first section is sent by that handler's own
				// sendNextQueued after it clears the tracker.
				sendNextQueued();

				in.close();
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
				AlertDialogs.show("File not found", ex.getMessage(), AlertType.ERROR);
			} catch (IOException ex) {
				ex.printStackTrace();
				AlertDialogs.show("IO error when opening file", ex.getMessage(), AlertType.ERROR);
			}
		} else
			AlertDialogs.show("Flash Firmware Error", "Error during firmware flash", AlertType.WARNING);
	}

	/**
	 * Send SET_FW_LENGTH command with firmware length
	 */
	protected void sendFirmwareLength(final long size) {
		// The model records SET_FW_LENGTH so the OK and timeout handlers know the flash has not
		// started its sections.
		model.setCommand(GatewayCommand.CMD_GW_WRITE_FIRMWARE, FirmwareSubCommand.SET_FW_LENGTH);
		StringBuffer buf = new StringBuffer();
		buf.append(GatewayCommand.CMD_GW_WRITE_FIRMWARE.getPayloadCode());
		buf.append(FirmwareSubCommand.SET_FW_LENGTH.getCode());
		// The size is appended through formatInt32AsStringLSBFirst after the payload and
		// sub-command codes.
		buf.append(Utils.formatInt32AsStringLSBFirst(size));

		EventLogger.getInstance().log("SET FIRMWARE length to " + size);

		// This command gets a 20000 timeout instead of the default. Any timeout of it fails the
		// flash.
		sendAtCommandWithTimeout(AtCommand.AT_GW_DIND,
				AtCommands.buildAppCommand(PortType.GENERAL_APPLICATION, buf.toString()), 20000);
	}

	/**
	 * Checks the CRC stored in the firmware header against the file content.
	 */
	public boolean verifyFirmwareCrc(final File firmwareFile) throws IOException {
		boolean result = true;
		CRC32 sum_control = new CRC32();
		int referencedCrc = 0;
		long fileLengthWithoutPadding = 0;
		byte buffer;

		// read CRC and file length
		RandomAccessFile raf = new RandomAccessFile(firmwareFile, "r");
		// Bytes are assembled least significant first: 0x78, 0x56, 0x34, 0x12 give 0x12345678.
		raf.seek(CRC_FIELD_OFFSET);
		for (int ii = 0; ii < CRC_FIELD_SIZE; ii++) {
			referencedCrc |= raf.read() << (8 * ii);
		}

		// The length field is read straight after the CRC, from byte 300 onward. It tells how many
		// bytes the CRC covers, so padding past it is excluded.
		for (int ii = 0; ii < LENGTH_FIELD_SIZE; ii++) {
			fileLengthWithoutPadding |= raf.read() << (8 * ii);
		}
		EventLogger.getInstance().log("referencedCrc: " + String.format("%08X", referencedCrc));
		EventLogger.getInstance().log("fileLengthWithoutPadding: " + fileLengthWithoutPadding);
		raf.close();

		// verify CRC of the file
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(firmwareFile));

		// CRC32 runs over the first length bytes, with the eight header bytes 296 to 303 (CRC and
		// length) taken as zero.
		for (int ii = 0; ii < fileLengthWithoutPadding; ii++) {
			buffer = (byte) bis.read();

			// CRC and length fields are zeroed for the CRC calculation
			if (ii == (CRC_FIELD_OFFSET + 0) || ii == (CRC_FIELD_OFFSET + 1) || ii == (CRC_FIELD_OFFSET + 2)
					|| ii == (CRC_FIELD_OFFSET + 3) || ii == (CRC_FIELD_MID_OFFSET + 0)
					|| ii == (CRC_FIELD_MID_OFFSET + 1) || ii == (CRC_FIELD_MID_OFFSET + 2)
					|| ii == (CRC_FIELD_MID_OFFSET + 3)) {
				buffer = (byte) 0;
			}

			sum_control.update(buffer);
		}
		bis.close();

		EventLogger.getInstance().log("referencedCrc: " + String.format("%08X", referencedCrc) + " - Calculated: "
				+ String.format("%08X", sum_control.getValue()));
		// Only the low 32 bits of the computed value are compared, matching the int assembled from
		// the header.
		if ((int) sum_control.getValue() != referencedCrc) {
			result = false;
		}

		return result;
	}

	/**
	 * Queues one firmware section.
	 */
	public void sendFirmwareSection(final String data, final int offset, final int length) {
		model.setCommand(GatewayCommand.CMD_GW_WRITE_FIRMWARE, FirmwareSubCommand.WRITE_FW_SECTION);
		StringBuffer buf = new StringBuffer();
		buf.append(GatewayCommand.CMD_GW_WRITE_FIRMWARE.getPayloadCode());
		buf.append(FirmwareSubCommand.WRITE_FW_SECTION.getCode());
		buf.append(Utils.formatInt16AsStringLSBFirst(offset));
		buf.append(Utils.formatInt16AsStringLSBFirst(length));
		// The hex string covers the whole 512-byte buffer, and only the first length bytes are
		// sent.
		buf.append(data.substring(0, length * 2));

		EventLogger.getInstance().log("FLASH FIRMWARE prepare offset=" + offset + " with length " + length);

		// Sections are queued and sent one per OK by the reply loop. Each sets WRITE_FW_SECTION in
		// the model, which the timeout retry checks.
		queueAtCommand(AtCommand.AT_GW_DIND,
				AtCommands.buildAppCommand(PortType.GENERAL_APPLICATION, buf.toString()));
	}

	/////////////////////////////////// END
	/////////////////////////////////// Firmware
	/////////////////////////////////// Update//////////////////////////////////////////////


	// ===============================================================
	// DOWNLINK FRAMES

	public void requestDeviceWindow(final int deviceIndex) {
		// Stored frames are cleared first, so the RDW reply lines rebuild the device's downlink
		// list from scratch.
		final LoRaDevice deviceBean = model.findDevice(deviceIndex);
		deviceBean.removeAllDownlinkFrames();

		StringBuilder command = new StringBuilder(AtCommand.AT_GW_RDW.getCommandText());
		command.append(deviceIndex);
		command.append("\n");

		sendAtCommand(AtCommand.AT_GW_RDW, command.toString());
	}

	public void sendDownlinkFrame(final int deviceIndex, final DownlinkFrame dlFrame) {
		// Recorded so the SNDDW OK handler rereads this device's variables and window.
		lastDeviceIndex = deviceIndex;

		StringBuilder command = new StringBuilder(AtCommand.AT_GW_SNDDW.getCommandText());
		command.append(deviceIndex);
		command.append(",");
		command.append(dlFrame.getPort());
		command.append(",");
		command.append(dlFrame.getPayload());
		command.append(",");
		command.append(dlFrame.getMode());
		command.append(",");
		command.append(dlFrame.getMacClass());
		command.append("\n");

		sendAtCommand(AtCommand.AT_GW_SNDDW, command.toString());
	}

	public void deleteDownlinkFrame(final int deviceIndex, final LoRaDevice deviceBean) {
		StringBuilder command = new StringBuilder(AtCommand.AT_GW_DDW.getCommandText());

		// The device's own index comes first, followed by the deviceIndex argument. The device's
		// index is also recorded for the rereads after the DDW OK.
		lastDeviceIndex = deviceBean.getDeviceIndex();

		command.append(deviceBean.getDeviceIndex());
		command.append(",");
		command.append(deviceIndex);
		command.append("\n");

		sendAtCommand(AtCommand.AT_GW_DDW, command.toString());
	}

	// ===============================================================

}
