package model2;

import gateway.core.GatewayCommand;
import gateway.core.FirmwareSubCommand;

import app.config.GatewayConfig;
import app.support.ErrorLogger;
import app.support.EventLogger;

import lorawan.device.LoRaDevice;

import serial.PortConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Observable state. Each notifying setter passes one of the *_EVENT ids boxed as an Integer, so
 * observers compare that value. Setters that do not notify change state silently.
 */
public class GatewayModel extends Observable {
	
	// Notification identifiers
	public static final int GATEWAY_MODE_EVENT = 0;
	public static final int DHCP_MODE_EVENT = 1;
	public static final int ERROR_LOG_EVENT = 2;
	public static final int FIRMWARE_UPDATE_EVENT = 3;
	public static final int APP_STATE_RUNNING_EVENT = 4;
	public static final int APP_STATE_READY_EVENT = 5;
	public static final int CONNECTED_EVENT = 7;
	public static final int USB_CONNECTION_EVENT = 10;
	public static final int COMMAND_SET_EVENT = 11;
	public static final int COMMAND_CLEARED_EVENT = 12;
	public static final int USB_PORT_LIST_EVENT = 13;


	// Connection types
	public static final int CONNECTION_TYPE_NONE = 0;
	public static final int CONNECTION_TYPE_USB = 1;
	public static final int CONNECTION_TYPE_SERIAL = 2;
	public static final int CONNECTION_TYPE_NETWORK = 3;
	public static final int CONNECTION_TYPE_BLUETOOTH = 4;
	
	// Identify application state reported by the gateway
	private int appState;
	
	// List of USB port Connected on the gateway
	private List<String> usbPorts;

	// Connection status Connected/Disconnected
	private boolean connected;

	// USB Connection managed 
	private PortConnection usbConnection;
	
	// Current command being running
	private GatewayCommand command;

	// Subcommand currently running
	private FirmwareSubCommand subCommand;
	
	// Boolean to state if an optional subcommand is running after the first one
	private boolean extraDataOperation;

	// Response string of a messaged received
	private String response;
	
	// Offset position of the response
	private int responseOffset;
	
	// File length 
	private int writeFileLength;
	
	// Address of the information 
	private int address;
	/**
	 * Number of bytes to be read on the Gateway 
	 */
	private int dataToRead;
	// Current Gateway radio mode
	private int gatewayMode;
	
	// Current Gateway DHCP mode
	private int dhcpMode;
	
	// Used to grouped up different information and raise exception and debug information to be relayed to the GUI
	private ErrorLogger errorLogger;

	// Connection currently used in order to be able to display or not some information
	private int connectionType;

	// Firmware version check to valid firmware update possibilities
	private boolean firmwareUpdatePossible = false;
	
	// list of device available on the gateway
	private List<LoRaDevice> devices;
	
	// Initial capacity of the device list
	private int deviceCapacity = 400;
	
	// Gateway configuration
	private GatewayConfig gatewayConfig;

	// File waiting to be taken
	private File pendingFile;

	/**
	 * gatewayMode is seeded from the default config without notifying. The device list is presized
	 * to deviceCapacity (400).
	 */
	public GatewayModel() {
		usbPorts = new ArrayList<String>();
		gatewayConfig = new GatewayConfig();
		this.connected = false;
		this.pendingFile = null;
		this.gatewayMode = gatewayConfig.getRadioConfig().getMode();
		devices = new ArrayList<LoRaDevice>(deviceCapacity);
	}


	/**
	 * Set both service and subservice commands
	 * 
	 * @param cmd
	 * @param subCmd
	 */
	public void setCommand(GatewayCommand cmd, FirmwareSubCommand subCmd) {
		// Both fields are set before the single notification, so observers see them updated
		// together. This also notifies when either argument is null.
		this.command = cmd;
		this.subCommand = subCmd;
		setChanged();
		notifyObservers(Integer.valueOf(COMMAND_SET_EVENT));
	}

	/**
	 * Clear current command to allow execution of another
	 */
	public void clearCommand() {
		// Once cleared, getSubCommand is null, and ResponseHandler ignores any further reply until
		// a new command is set.
		this.command = null;
		this.subCommand = null;
		setChanged();
		notifyObservers(Integer.valueOf(COMMAND_CLEARED_EVENT));
	}
	
	/*
	 * Return currently running main command
	 */
	public GatewayCommand getCommand() {
		return this.command;
	}
	
	/*
	 * Return currently running subcommand
	 */
	public FirmwareSubCommand getSubCommand() {
		return this.subCommand;
	}


	public boolean isExtraDataOperation() {
		return this.extraDataOperation;
	}


	public void setExtraDataOperation(boolean extraDataOperation) {
		this.extraDataOperation = extraDataOperation;
	}


	public String getResponse() {
		return this.response;
	}


	public int getResponseOffset() {
		return this.responseOffset;
	}


	public void setResponseOffset(int responseOffset) {
		this.responseOffset = responseOffset;
	}


	public int getWriteFileLength() {
		return writeFileLength;
	}


	public void setWriteFileLength(int writeFileLength) {
		this.writeFileLength = writeFileLength;
	}


	public int getAddress() {
		return address;
	}


	public void setAddress(int address) {
		this.address = address;
	}


	public List<String> getUsbPorts() {
		return this.usbPorts;
	}


	public void setUsbPorts(List<String> listUsbPort) {
		// Stores the caller's list reference as given, so later changes to that list show here
		// without a notification.
		this.usbPorts = listUsbPort;
		setChanged();
		notifyObservers(Integer.valueOf(USB_PORT_LIST_EVENT));
	}


	public boolean isConnected() {
		return connected;
	}


	public void setConnected(boolean connected) {
		this.connected = connected;
		setChanged();
		notifyObservers(Integer.valueOf(CONNECTED_EVENT));
	}


	public PortConnection getUsbConnection() {
		return usbConnection;
	}


	public void setUsbConnection(PortConnection usbConnection) {
		this.usbConnection = usbConnection;
		setChanged();
		notifyObservers(Integer.valueOf(USB_CONNECTION_EVENT));
	}


	public int getDataToRead() {
		return dataToRead;
	}


	public void setDataToRead(int dataToRead) {
		this.dataToRead = dataToRead;
	}


	public GatewayConfig getGatewayConfig() {
		return this.gatewayConfig;
	}

	/**
	 * Replacing the config sends no notification and does not update gatewayMode or dhcpMode.
	 */
	public void setGatewayConfig(GatewayConfig gatewayCfg) {
		this.gatewayConfig = gatewayCfg;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	
	public int getConnectionType() {
		return this.connectionType;
	}


	public int getGatewayMode() {
		return gatewayMode;
	}


	public void setGatewayMode(int gatewayMode) {
		this.gatewayMode = gatewayMode;
		setChanged();
		notifyObservers(Integer.valueOf(GATEWAY_MODE_EVENT));
	}


	public int getDhcpMode() {
		return dhcpMode;
	}


	public void setDhcpMode(int dhcpMode) {
		this.dhcpMode = dhcpMode;
		setChanged();
		notifyObservers(Integer.valueOf(DHCP_MODE_EVENT));
	}


	public void setErrorLogger(ErrorLogger logger) {
		this.errorLogger = logger;
		setChanged();
		notifyObservers(Integer.valueOf(ERROR_LOG_EVENT));
	}
	
	
	public String getErrorText() {
		// errorLogger stays null until setErrorLogger is called, and this throws
		// NullPointerException before then.
		return errorLogger.toString();
	}

	
	public List<LoRaDevice> getDevices() {
		return devices;
	}


	public final LoRaDevice findDevice(int devIndex) {
		// Returns null when the list is empty or no entry has devIndex.
		LoRaDevice deviceBean = getDevices().isEmpty() ? null : getDevices().get(0);
		int index = 0;
		while ((deviceBean != null) && (deviceBean.getDeviceIndex() != devIndex) ) {
			index++;
			deviceBean = index < getDevices().size() ? getDevices().get(index) : null;
		}

		return deviceBean;

	}


	public boolean isFirmwareUpdatePossible() {
		return firmwareUpdatePossible;
	}


	/**
	 * Set flag to indicate that firmware version is correct 
	 * and that firmware can be updated from the gateway manager
	 * @param firmwareUpdatePossible
	 */
	public void setFirmwareUpdatePossible(boolean firmwareUpdatePossible) {
		this.firmwareUpdatePossible = firmwareUpdatePossible;
		EventLogger.getInstance().log("GW version compliant with FW update option: " + firmwareUpdatePossible);
		setChanged();
		notifyObservers(Integer.valueOf(FIRMWARE_UPDATE_EVENT));
	}
	
	
	public int getAppState() {
		return appState;
	}


	public void setAppState(int gwAppState) {
		// RUNNING is notified every time 4 is set, including repeats. READY needs the previous
		// value, so appState is updated only after both checks. For example, 4 then 3 gives READY,
		// but 2 then 3 gives nothing.
		if (gwAppState == 0x04) {
			setChanged();
			notifyObservers(Integer.valueOf(APP_STATE_RUNNING_EVENT));
		}
		// Notify readiness when the state goes from 4 to 3
		if ((gwAppState == 0x03) && (this.appState == 0x04)) {
			setChanged();
			notifyObservers(Integer.valueOf(APP_STATE_READY_EVENT));
		}
		this.appState = gwAppState;
	}
	
	
	public void setPendingFile(File file) {
		this.pendingFile = file;
	}
	
	public File takePendingFile() {
		// Hands out the file once; a second call returns null until setPendingFile is called
		// again.
		File tempFile = this.pendingFile;
		this.pendingFile = null;
		return tempFile;
	}

}
