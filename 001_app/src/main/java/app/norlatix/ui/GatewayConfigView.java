/*
 * Builds an undecorated JavaFX window for configuring a gateway, with a title bar, a connection
 * and command sidebar, one tab per configuration section and a status bar. Button clicks reach
 * handle(ActionEvent), which calls the GatewayController to connect over USB or UDP, read, write,
 * reset or flash. Model notifications reach update(Observable, Object), which enables or disables
 * controls, swaps the MAC and FWD tabs, and shows the progress indicator and alerts. The config
 * panes are encoded in a fixed order into one hex string whose trailing update section carries a
 * CRC32. That string is validated, saved to a .cfg file as raw bytes, or written to the gateway; a
 * loaded file is fed back into the model, and the model's observers refresh the panes.
 */
package app.norlatix.ui;

import app.config.GatewayConfig;
import app.support.Crc32;
import app.support.EventLogger;
import app.support.LogException;
import app.support.PortType;
import tags.WindowButtons;
import fr.cytafen.common.controls.NumericTextField;
import fr.cytafen.common.utils.Utils;
import fr.cytafen.gateway.GatewayController;
import gateway.core.FirmwareSubCommand;
import gateway.core.GatewayCommand;
import model2.GatewayModel;
import transport.udp.UdpGatewayLink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Registered as an Observer of the model elsewhere, and used as the single ActionEvent handler for
 * every sidebar button, which handle() tells apart by comparing the event source.
 */
public class GatewayConfigView extends BorderPane implements Observer, EventHandler<ActionEvent> {

	/**
	 * Shown next to the title in the custom title bar.
	 */
	private static final String VERSION = "v1.48";

	/**
	 * Shared with the panes that take it in their constructors; its GatewayConfig sections are the
	 * Observables the panes listen to.
	 */
	GatewayModel gatewayModel;

	/**
	 * Set to false in the constructor; no other code in this class reads or changes it.
	 */
	boolean windowExpanded;
	Button connectButton;
	Button readButton;
	Button checkFsButton;
	Button checkConfigButton;
	Button saveButton;
	Button loadButton;
	Button writeButton;
	Button resetButton;
	Button factoryResetButton;
	Button onButton;
	Button offButton;
	Button flashButton;
	Button deviceListButton;

	TabPane tabPane;
	Tab dhcpTab;
	Tab reservedTab;
	Tab sntpTab;
	Tab snetTab;
	Tab macTab;
	Tab fwdTab;
	Tab radioTab;
	Tab rxFilterTab;
	Tab updateTab;
	DhcpConfigPane dhcpPane;
	SntpConfigPane sntpPane;
	ServerConfigPane snetPane;
	MacPane macPane;
	ForwardConfigPane fwdPane;
	RadioRxFilterPane rxFilterPane;
	RadioPane radioPane;
	GwUpdateConfigPane updatePane;

	/**
	 * Filled only through the USB port list notification, after a click on the combo box has
	 * emptied it.
	 */
	ComboBox<String> portComboBox;
	/**
	 * Each speed button carries its baud rate as an Integer in its user data, which handle() casts
	 * back to read the speed.
	 */
	ToggleGroup speedToggleGroup;
	RadioButton[] speedButtons = new RadioButton[2];
	/**
	 * The media buttons carry the strings "USB" and "Socket (UDP)" as user data; the toggle
	 * listener and handle() compare against these exact strings.
	 */
	ToggleGroup mediaToggleGroup;
	RadioButton[] mediaButtons = new RadioButton[2];

	/**
	 * The four octets of an IPv4 address; each field stores its own index 0 to 3 as user data so
	 * the key handler can find the next field.
	 */
	TextField[] ipFields = new NumericTextField[4];
	TextField hostnameField;

	@SuppressWarnings("unused")
	TextField spareTextField;
	@SuppressWarnings("unused")
	TextField extraTextField;

	VBox connectionBox;
	VBox socketBox;
	VBox usbBox;

	Label statusLabel;
	ProgressIndicator progressIndicator;

	GatewayController gatewayController;

	// Stage is used to move the window (no border)
	Stage stage;

	@SuppressWarnings("unused")
	TextField unusedField;
	@SuppressWarnings("unused")
	Button unusedButton;

	/**
	 * Scene coordinates of the last mouse press on the title bar, used while dragging to keep the
	 * grabbed point under the cursor.
	 */
	private double dragOffsetX = 0;
	private double dragOffsetY = 0;

	private static final String IP_SEPARATOR = ".";

	/**
	 * The stage must not be shown yet, because JavaFX only allows initStyle before a stage is
	 * first shown.
	 */
	public GatewayConfigView(GatewayController gatewayController, GatewayModel gatewayModel, Stage stage) {
		this.gatewayController = gatewayController;
		this.gatewayModel = gatewayModel;
		this.stage = stage;

		windowExpanded = false;
		stage.initStyle(StageStyle.UNDECORATED);
		stage.getIcons().add(new Image("CytafenGateway.png"));

		// The sections are built before the observer registrations below, since
		// java.util.Observable.addObserver throws on a null pane.
		setTop(createTitleBar());
		setLeft(createSideBar());
		setCenter(createTabPane());
		setBottom(createStatusBar());

		// Update panes display when new config is read
		gatewayModel.getGatewayConfig().getDhcpConfig().addObserver(dhcpPane);
		gatewayModel.getGatewayConfig().getSntpConfig().addObserver(sntpPane);
		gatewayModel.getGatewayConfig().getSnetConfig().addObserver(snetPane);
		gatewayModel.getGatewayConfig().getMacConfig().addObserver(macPane);
		gatewayModel.getGatewayConfig().getForwardConfig().addObserver(fwdPane);
		// The forward config has two observers, so both the FWD pane and the MAC pane are
		// refreshed when it changes.
		gatewayModel.getGatewayConfig().getForwardConfig().addObserver(macPane);
		gatewayModel.getGatewayConfig().getRadioConfig().addObserver(radioPane);
		gatewayModel.getGatewayConfig().getRxFilterConfig().addObserver(rxFilterPane);
		gatewayModel.getGatewayConfig().getUpdateConfig().addObserver(updatePane);

		// Hidden keyboard shortcuts (Ctrl+Shift+K and Ctrl+Shift+M)
		addEventFilter(KeyEvent.ANY, new EventHandler<KeyEvent>() {
			// Installed as an event filter, so it sees keys before the focused control can consume
			// them; it only acts on KEY_PRESSED, ignoring the released and typed events of the
			// same keystroke.
			public void handle(final KeyEvent ke) {
				if (ke.getCode() == KeyCode.K && ke.isControlDown() && ke.isShiftDown()
						&& ke.getEventType() == KeyEvent.KEY_PRESSED) {
					EventLogger.getInstance().log("Secret Key!!!");
					gatewayController.listFiles();
				} else if (ke.getCode() == KeyCode.M && ke.isControlDown() && ke.isShiftDown()
						&& ke.getEventType() == KeyEvent.KEY_PRESSED) {
					EventLogger.getInstance().log("Secret M Key!!!");
					gatewayController.sendRawCommand("AT+GW= DIND,1,8405\n");
				}
			}
		});
	}

	/**
	 * With the window undecorated, this toolbar stands in for the system title bar: double-click
	 * toggles maximize and dragging moves the stage.
	 */
	private Node createTitleBar() {
		
		ToolBar toolBar = new ToolBar();

		Label title = new Label("Gateway Config");
		title.setId("application-title");
		toolBar.getItems().add(title);
		Label version = new Label(VERSION);
		version.setId("application-version");
		toolBar.getItems().add(version);

		final Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		toolBar.getItems().add(spacer);

		// The maximize state is read from these buttons both by the double-click handler and by
		// the drag handler.
		final WindowButtons windowButtons = new WindowButtons(stage, gatewayController);

		toolBar.getItems().add(windowButtons);

		toolBar.setOnMouseClicked(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {

				if (event.getClickCount() == 2) {
					windowButtons.toggleMaximize();
				}
			}
		});

		toolBar.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {

				// Scene coordinates give the offset of the pointer from the window's top-left
				// corner at the moment of the press.
				dragOffsetX = event.getSceneX();
				dragOffsetY = event.getSceneY();
			}
		});

		toolBar.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {

				// For example, a press at scene x 100 followed by a drag to screen x 500 puts the
				// stage at x 400; a maximized window is not moved.
				if (!windowButtons.isMaximized()) {
					stage.setX(event.getScreenX() - dragOffsetX);
					stage.setY(event.getScreenY() - dragOffsetY);
				}
			}
		});

		return toolBar;
	}

	/**
	 * Every command button starts disabled except Check config, which only encodes the local
	 * panes; the CONNECTED_EVENT notification enables the others once the gateway is connected.
	 */
	private Node createSideBar() {

		VBox vbox = new VBox();
		vbox.setPadding(new Insets(10, 10, 10, 10));
		vbox.setAlignment(Pos.TOP_CENTER);
		vbox.setSpacing(10);
		
		Node connectNode = createConnectionBox();

		// Reset and Factory Reset send gateway commands, so they are enabled only while connected.
		resetButton = new Button("Reset Gateway");
		resetButton.setDisable(true);
		resetButton.setOnAction(this);

		factoryResetButton = new Button("Factory Reset");
		factoryResetButton.setDisable(true);
		factoryResetButton.setOnAction(this);

		GridPane configBox = new GridPane();
		configBox.setAlignment(Pos.TOP_CENTER);
		configBox.setHgap(2);
		configBox.setVgap(2);
		// Check config spans both grid columns on row 0; Save/Load and Read/Write sit as pairs on
		// rows 1 and 2.
		checkConfigButton = new Button("Check config");
		checkConfigButton.setOnAction(this);
		configBox.add(checkConfigButton, 0, 0, 2, 1);
		GridPane.setHalignment(checkConfigButton, HPos.CENTER);
		saveButton = new Button("Save...");
		saveButton.setOnAction(this);
		saveButton.setMaxWidth(80);
		saveButton.setDisable(true);
		configBox.add(saveButton, 0, 1);
		loadButton = new Button("Load...");
		loadButton.setOnAction(this);
		loadButton.setMaxWidth(80);
		loadButton.setDisable(true);
		configBox.add(loadButton, 1, 1);
		readButton = new Button("Read");
		readButton.setOnAction(this);
		readButton.setDisable(true);
		readButton.setMaxWidth(80);
		configBox.add(readButton, 0, 2);
		writeButton = new Button("Write");
		writeButton.setOnAction(this);
		writeButton.setDisable(true);
		writeButton.setMaxWidth(80);
		configBox.add(writeButton, 1, 2);

		HBox verboseBox = new HBox();
		verboseBox.setAlignment(Pos.TOP_CENTER);
		verboseBox.setSpacing(10);
		onButton = new Button("On");
		onButton.setId("button-green");
		onButton.setOnAction(this);
		onButton.setDisable(true);
		offButton = new Button("Off");
		offButton.setId("button-green");
		offButton.setOnAction(this);
		offButton.setDisable(true);
		verboseBox.getChildren().addAll(onButton, offButton);

		// Created and wired like the other buttons but hidden; the connect and app-state
		// notifications still change its disabled state.
		checkFsButton = new Button("Check FS");
		checkFsButton.setOnAction(this);
		checkFsButton.setDisable(true);
		checkFsButton.setVisible(false);

		flashButton = new Button("Flash Firmware...");
		flashButton.setOnAction(this);
		flashButton.setDisable(true);

		deviceListButton = new Button("Device List");
		deviceListButton.setOnAction(this);
		deviceListButton.setDisable(true);
		
		// The order of this list is the top-to-bottom order of the sidebar.
		vbox.getChildren().addAll(connectNode, resetButton, factoryResetButton, new Label("Config"), configBox, new Label("Verbose"), verboseBox, checkFsButton, flashButton,
				new Separator(), deviceListButton);

		return vbox;
	}
	
	/**
	 * Builds both the socket box and the USB box but attaches only the socket box at first, to
	 * match the socket toggle selected by default; the toggle listener later swaps the boxes.
	 */
	private Node createConnectionBox(){
		connectionBox = new VBox();
		connectionBox.setSpacing(10);
		connectionBox.setAlignment(Pos.TOP_CENTER);
		connectionBox.setMinWidth(180);

		socketBox = new VBox();
		socketBox.setAlignment(Pos.TOP_CENTER);
		socketBox.setSpacing(10);
		socketBox.setMinHeight(120);
		socketBox.setMaxHeight(120);

		usbBox = new VBox();
		usbBox.setAlignment(Pos.TOP_CENTER);
		usbBox.setSpacing(10);
		usbBox.setMinHeight(120);
		usbBox.setMaxHeight(120);

		// Create media connection field
		HBox mediaTypeBox = new HBox();
		mediaTypeBox.setSpacing(2);
		mediaTypeBox.setAlignment(Pos.TOP_CENTER);
		mediaToggleGroup = new ToggleGroup();
		mediaButtons[0] = new RadioButton("USB");
		mediaButtons[0].setUserData("USB");
		mediaButtons[0].setAlignment(Pos.CENTER_LEFT);
		mediaButtons[1] = new RadioButton("Socket (UDP)");
		mediaButtons[1].setUserData("Socket (UDP)");
		mediaButtons[1].setAlignment(Pos.CENTER_LEFT);
		mediaToggleGroup.getToggles().addAll(mediaButtons);
		// The default is selected before the listener is added, so this first selection does not
		// run the box swap.
		mediaToggleGroup.selectToggle(mediaButtons[1]);
		mediaTypeBox.getChildren().addAll(mediaButtons);
		connectionBox.getChildren().addAll(mediaTypeBox);

		mediaToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			// Listener role: remove the box not selected, show the selected one
			public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {

				// The connect button is removed and appended again after the new box, so it always
				// stays last under whichever box is shown.
				if (!oldValue.getUserData().equals(newValue.getUserData())) { // Changed with the user
					if (newValue.getUserData().equals("USB")) { // USB selected
						connectionBox.getChildren().remove(socketBox);
						connectionBox.getChildren().remove(connectButton);
						connectionBox.getChildren().add(usbBox);
						connectionBox.getChildren().add(connectButton);
					} else if (newValue.getUserData().equals("Socket (UDP)")) { // UDP socket
						connectionBox.getChildren().remove(usbBox);
						connectionBox.getChildren().remove(connectButton);
						connectionBox.getChildren().add(socketBox);
						connectionBox.getChildren().add(connectButton);
					}
				}

			}
		});
		// Hostname or IP@
		
		HBox hbox = new HBox();
		hbox.setSpacing(2);

		// Each octet field gets the same tooltip and a key handler for moving between fields and
		// connecting.
		for (int i = 0; i < ipFields.length; i++) {
			ipFields[i] = new NumericTextField(3);
			ipFields[i].setPrefWidth(45);
			ipFields[i].setTooltip(new Tooltip(("Get gateway local IP@ on your router.\n" + "Default hostname is \"Acme-gw-mac_address\".")));
			ipFields[i].setUserData(i);

			ipFields[i].setOnKeyPressed(new EventHandler<KeyEvent>() {

				@Override
				public void handle(final KeyEvent event) {
					if (event.getCode() == KeyCode.PERIOD || event.getCode() == KeyCode.COMMA
							|| (event.isShiftDown() && event.getCode() == KeyCode.SEMICOLON)
							|| event.getCode() == KeyCode.DECIMAL) {
						// Period, comma, colon (Shift+semicolon) or the keypad decimal key move
						// focus to the next field, wrapping from the last one to the first: for
						// index 3, (3 + 1) % 4 gives 0.
						ipFields[(((Integer) ((TextField) event.getSource()).getUserData()) + 1) % 4].requestFocus();
					} else if (event.getCode() == KeyCode.ENTER && ((Integer) ((TextField) event.getSource()).getUserData()) == ipFields.length - 1) {
						// Connect over the socket when Enter is pressed in the last field
						if (event.getCode() == KeyCode.ENTER) {
							StringBuilder ipAddress = new StringBuilder();
							for (int i = 0; i < ipFields.length; i++) {
								ipAddress.append(ipFields[i].getText());
								if (i != ipFields.length - 1) {
									ipAddress.append(IP_SEPARATOR);
								}
							}
							// This uses the same mode 1 and port as the Connect button's
							// socket path. Both must be changed together.
							gatewayController.connect(1, ipAddress.toString(), UdpGatewayLink.DEFAULT_PORT);
						}
					}
				}
			});
			hbox.getChildren().add(ipFields[i]);
		}
		hostnameField = new TextField();
		hostnameField.setPromptText("Gateway Hostname");
		
		socketBox.getChildren().add(new Label("GW IP @"));
		socketBox.getChildren().add(hbox);
		socketBox.getChildren().add(new Label("or Hostname"));
		socketBox.getChildren().add(hostnameField);

		// Create USB pane
		portComboBox = new ComboBox<String>();
		portComboBox.setMinWidth(80);
		// Each click empties the list before scanning. The new names arrive later through
		// the port list notification, which adds them and selects the first.
		portComboBox.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				// Clear the previous com port names
				portComboBox.getItems().clear();
				// Scan for available USB portNames

				gatewayController.loadConfig();
			}
		});

		// The user data of each speed button is the baud rate that handle() passes to connect for
		// a USB link; 115200 is selected by default.
		HBox speedBox = new HBox();
		speedBox.setSpacing(2);
		speedToggleGroup = new ToggleGroup();
		speedButtons[0] = new RadioButton("2000000");
		speedButtons[0].setUserData(new Integer(2000000));
		speedButtons[1] = new RadioButton("115200");
		speedButtons[1].setUserData(new Integer(115200));
		speedToggleGroup.getToggles().addAll(speedButtons);
		speedToggleGroup.selectToggle(speedButtons[1]);
		speedBox.getChildren().addAll(speedButtons);
		speedBox.setAlignment(Pos.TOP_CENTER);

		// Create connect button, attach a listener to connect or disconnect
		connectButton = new Button("Connect");
		connectButton.setOnAction(this);
		
		usbBox.getChildren().addAll(new Label("COM port"), portComboBox, new Label("Speed"), speedBox);

		// The socket box goes in first to match the default socket selection, with the connect
		// button below it.
		connectionBox.getChildren().addAll(socketBox, connectButton);
		
		return connectionBox;
	}

	/**
	 * Only seven tabs are added: the MAC tab is created but left out, and the gateway mode
	 * notification swaps it with the FWD tab at the same position.
	 */
	private Node createTabPane() {
		tabPane = new TabPane();
		
		dhcpTab = new Tab("DHCP");
		dhcpTab.setClosable(false);
		dhcpPane = new DhcpConfigPane(gatewayModel);
		dhcpTab.setContent(dhcpPane);
		
		sntpTab = new Tab("SNTP");
		sntpTab.setClosable(false);
		sntpPane = new SntpConfigPane();
		sntpTab.setContent(sntpPane);

		snetTab = new Tab("SNET");
		snetTab.setClosable(false);
		snetPane = new ServerConfigPane();
		snetTab.setContent(snetPane);
		
		macTab = new Tab("MAC");
		macTab.setClosable(false);
		macPane = new MacPane(gatewayModel);
		macTab.setContent(macPane);
		
		fwdTab = new Tab("FWD");
		fwdTab.setClosable(false);
		fwdPane = new ForwardConfigPane(gatewayModel);
		fwdTab.setContent(fwdPane);
		
		radioTab = new Tab("RADIO");
		radioTab.setClosable(false);
		radioPane = new RadioPane(gatewayModel);
		radioTab.setContent(radioPane);
		
		rxFilterTab = new Tab("RX FILTER");
		rxFilterTab.setClosable(false);
		rxFilterPane = new RadioRxFilterPane();
		rxFilterTab.setContent(rxFilterPane);

		updateTab = new Tab("UPDATE");
		updateTab.setClosable(false);
		updatePane = new GwUpdateConfigPane();
		updateTab.setContent(updatePane);
		
		// Tab order is the order shown on the right-hand side of the window.
		tabPane.getTabs().addAll(dhcpTab, sntpTab, snetTab,fwdTab, radioTab, rxFilterTab, updateTab);
		tabPane.setSide(Side.RIGHT);
		return tabPane;
	}

	/**
	 * The label is created empty and the indicator is hidden until a command starts.
	 */
	private Node createStatusBar() {
		HBox hbox = new HBox();
		hbox.setMaxHeight(40);
		hbox.setSpacing(20);
		hbox.setId("state-pane");
		statusLabel = new Label();
		hbox.setAlignment(Pos.BASELINE_RIGHT);
		statusLabel.setAlignment(Pos.CENTER);
		progressIndicator = new ProgressIndicator();
		// Applying the CSS now lets the indicator take its styled size before it is first shown.
		progressIndicator.applyCss();
		progressIndicator.setVisible(false);

		hbox.getChildren().addAll(statusLabel, progressIndicator);
		return hbox;
	}

	/**
	 * Reads the whole file into memory, converts it to a hex string for the model, then checks it
	 * with parseAndVerify; the model's observers update the panes with what was parsed.
	 */
	private void loadConfigFile(File file) {

		// NullPointerException and IllegalArgumentException are caught before the general
		// RuntimeException so each gets its own message; FileNotFoundException comes before
		// IOException for the same reason.
		try {
			// The buffer is sized from the file length cast to int, and the loop below keeps
			// reading until it is full.
			byte[] result = new byte[(int) file.length()];

			int totalBytesRead = 0;
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
				// A read can return fewer bytes than asked, so the offset advances by each
				// positive count until the buffer is full.
				while (totalBytesRead < result.length) {

					int bytesRemaining = result.length - totalBytesRead;
					// read() returns the number of bytes read, or -1 if the end of
					// the stream has been reached.
					int bytesRead = in.read(result, totalBytesRead, bytesRemaining);
					if (bytesRead > 0) {
						totalBytesRead += bytesRead;
					}
				}
			}

			// Two hex characters per byte, so a 100-byte file becomes a 200-character string.
			gatewayModel.getGatewayConfig().setHexString(Utils.byteArrayToHexString(result));
			
			// A false result is reported as a CRC mismatch, and the success dialog appears only
			// when verification passes.
			if (!gatewayModel.getGatewayConfig().parseAndVerify()) {
				AlertDialogs.show("Version mismacthed", "CRC32 done on received file is wrong", Alert.AlertType.WARNING);
				return;
			} else {
				AlertDialogs.show("File loaded", "Config file loaded successfully", Alert.AlertType.INFORMATION);
				return;
			}
				
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			AlertDialogs.show("File not found", e1.getMessage(), Alert.AlertType.ERROR);
		} catch (IOException e1) {
			e1.printStackTrace();
			AlertDialogs.show("IO error when opening file", e1.getMessage(), Alert.AlertType.ERROR);
		} catch (NullPointerException npe) {
			EventLogger.getInstance().log(npe.getMessage());
			AlertDialogs.show("LoRa Mac config error", "No data(" + npe.getMessage() + ")", Alert.AlertType.ERROR);
		} catch (IllegalArgumentException iae) {
			EventLogger.getInstance().log(iae.getMessage());
			AlertDialogs.show("LoRa Mac config error", "Check the data format (" + iae.getMessage() + ")", Alert.AlertType.WARNING);
		} catch (RuntimeException re) {
			re.printStackTrace();
			AlertDialogs.show("LoRa Mac config error",
					"File data format is corrupted or too old (" + re.getMessage() + ")", Alert.AlertType.WARNING);
		}
	}

	/**
	 * Both branches set progress to -1, which JavaFX treats as indeterminate, so the indicator
	 * only ever spins; the flag decides only whether it is visible.
	 */
	private void updateProgressIndicator(boolean isCommandEnded) {

		EventLogger.getInstance().log("updateProgressIndicator: " + isCommandEnded);
		if (isCommandEnded) {
			progressIndicator.setVisible(false);
			progressIndicator.setProgress(-1);
		} else {
			progressIndicator.setVisible(true);
			progressIndicator.setProgress(-1);
		}
	}

	/**
	 * Dispatches on the event code that the model passes with each notification; unknown codes
	 * fall through to default and are ignored.
	 */
	public void update(Observable o, Object arg) {

		// The argument is unboxed to int, so it must be a non-null Integer. The DHCP mode, firmware
		// update and command cases, and the fwdPane call of the gateway mode case, run on the
		// notifying thread. The others are posted to the JavaFX thread.
		switch ((int) arg) {
		case GatewayModel.GATEWAY_MODE_EVENT:

			Platform.runLater(new Runnable() {
				@Override
				public void run() {

					// Only bit 0 of the mode matters: with bit 0 clear the FWD tab is shown, with
					// it set the MAC tab replaces it at the same index, so mode 0x03 shows MAC and
					// 0x02 shows FWD. If the tab to replace is absent, nothing changes.
					if (((gatewayModel.getGatewayMode() & 0x00000001) == 0)) {
						int index = tabPane.getTabs().indexOf(macTab);
						if (index != -1) {
							tabPane.getTabs().remove(macTab);
							tabPane.getTabs().add(index, fwdTab);
						}
					} else if (((gatewayModel.getGatewayMode() & 0x00000001) == 1)) {
						int index = tabPane.getTabs().indexOf(fwdTab);
						if (index != -1) {
							tabPane.getTabs().remove(fwdTab);
							tabPane.getTabs().add(index, macTab);
						}
					}
				}
			});

			fwdPane.updateSyncVisibility(gatewayModel.getGatewayMode());

			break;
		case GatewayModel.DHCP_MODE_EVENT:
			// Enable or disable custom DNS fields
			dhcpPane.updateDnsFields(gatewayModel.getDhcpMode());
			break;
		case GatewayModel.ERROR_LOG_EVENT: // Reset log received
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (AlertDialogs.confirm("RESET Log", gatewayModel.getErrorText(), Alert.AlertType.ERROR,
							"Remove Reset File", "Keep Reset File", "Reset log content")) {
						gatewayController.sendRawCommand("rm " + GatewayController.RESET_LOG_FILE_NAME);
					}
				}
			});
			break;

		case GatewayModel.FIRMWARE_UPDATE_EVENT:
			if (gatewayModel.isFirmwareUpdatePossible()) {
				// The flash button follows the connection state only when the model reports that a
				// firmware update is possible; otherwise it is left as it is.
				flashButton.setDisable(!gatewayModel.isConnected());
			}
			break;

		case GatewayModel.APP_STATE_RUNNING_EVENT: // Firmware flash started

			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// Everything that could start a new exchange is disabled while the flash runs,
					// including the connect button, so the link cannot be dropped mid-flash.
					connectButton.setDisable(true);
					checkConfigButton.setDisable(true);
					readButton.setDisable(true);
					writeButton.setDisable(true);
					resetButton.setDisable(true);
					factoryResetButton.setDisable(true);
					onButton.setDisable(true);
					offButton.setDisable(true);
					checkFsButton.setDisable(true);
					if (gatewayModel.isFirmwareUpdatePossible()) {
						flashButton.setDisable(true);
					}
					deviceListButton.setDisable(true);
				}
			});
			break;
		case GatewayModel.APP_STATE_READY_EVENT: // Firmware flash ended

			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// Re-enables the same set of buttons as the running case disables, without
					// looking at the connection state.
					connectButton.setDisable(false);
					checkConfigButton.setDisable(false);
					readButton.setDisable(false);
					writeButton.setDisable(false);
					resetButton.setDisable(false);
					factoryResetButton.setDisable(false);
					onButton.setDisable(false);
					offButton.setDisable(false);
					checkFsButton.setDisable(false);
					if (gatewayModel.isFirmwareUpdatePossible()) {
						flashButton.setDisable(false);
					}
					deviceListButton.setDisable(false);
				}
			});
			break;
		// Disable or enable connection button
		case GatewayModel.CONNECTED_EVENT:

			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (gatewayModel.isConnected()) {
						connectButton.setText("Disconnect");
					} else {
						connectButton.setText("Connect");
					}

					// While connected, the media choice and both connection boxes are locked so
					// the transport and address cannot change under a live link.
					for (int i = 0; i < mediaButtons.length; i++) {
						mediaButtons[i].setDisable(gatewayModel.isConnected());
					}
					socketBox.setDisable(gatewayModel.isConnected());
					usbBox.setDisable(gatewayModel.isConnected());
					saveButton.setDisable(!gatewayModel.isConnected());
					loadButton.setDisable(!gatewayModel.isConnected());
					readButton.setDisable(!gatewayModel.isConnected());
					writeButton.setDisable(!gatewayModel.isConnected());
					resetButton.setDisable(!gatewayModel.isConnected());
					factoryResetButton.setDisable(!gatewayModel.isConnected());
					onButton.setDisable(!gatewayModel.isConnected());
					offButton.setDisable(!gatewayModel.isConnected());
					checkFsButton.setDisable(!gatewayModel.isConnected());
					// The flash button is driven by the connection state only when a firmware
					// update is possible, the same rule as in the other cases.
					if (gatewayModel.isFirmwareUpdatePossible()) {
						flashButton.setDisable(!gatewayModel.isConnected());
					}
					deviceListButton.setDisable(!gatewayModel.isConnected());
				}
			});
			break;
		case GatewayModel.COMMAND_SET_EVENT: // Command started: show the progress indicator
			updateProgressIndicator(false);
			break;
		case GatewayModel.COMMAND_CLEARED_EVENT: // Command ended: hide the progress indicator
			updateProgressIndicator(true);
			break;
		case GatewayModel.USB_PORT_LIST_EVENT:
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// Appends to whatever the list holds; the mouse click handler empties it
					// before each scan so names are not duplicated.
					portComboBox.getItems().addAll(gatewayModel.getUsbPorts());
					portComboBox.getSelectionModel().selectFirst();
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Each button is found by comparing the event source with the stored reference, so a new
	 * button needs both setOnAction(this) and a branch here.
	 */
	@Override
	public void handle(ActionEvent event) {
		if (event.getSource() == connectButton) {
			if (!gatewayModel.isConnected()) {
				// USB uses connection mode 0 with the selected port name and the baud rate from
				// the selected speed button's user data.
				if (mediaToggleGroup.getSelectedToggle().getUserData().equals("USB")) {
					gatewayController.connect(0, portComboBox.getSelectionModel().getSelectedItem(),
							((Integer) speedToggleGroup.getSelectedToggle().getUserData()).intValue());
				} else if (mediaToggleGroup.getSelectedToggle().getUserData().equals("Socket (UDP)")) {
					StringBuilder ipAddress = new StringBuilder();
					if (ipFields[0].getText().length() != 0) {
						for (int i = 0; i < ipFields.length; i++) {
							ipAddress.append(ipFields[i].getText());
							if (i != ipFields.length - 1) {
								ipAddress.append(IP_SEPARATOR);
							}
						}
					} else {
						ipAddress.append(hostnameField.getText());
					}
					// Unlike the Enter key shortcut in the last octet field, this path can also
					// connect by hostname.
					gatewayController.connect(1, ipAddress.toString(), UdpGatewayLink.DEFAULT_PORT);
				}
			} else {
				gatewayController.disconnect();
			}
		} else if (event.getSource() == readButton) {
			// Reads from offset 0; the data that comes back reaches the panes through the model
			// and its observers.
			gatewayController.requestFileRead(0);
		} else if (event.getSource() == checkConfigButton) {
			try {
				// The encoded string is built only to check that every pane encodes without error,
				// and is then logged.
				EventLogger.getInstance().log("Check config: " + buildConfigString());
				AlertDialogs.show("Config format OK", "The configuration is correct",
						Alert.AlertType.INFORMATION);
			} catch (LogException ex) {
				EventLogger.getInstance().log(ex.getMessage());
				AlertDialogs.show("Format error", ex.getMessage(), Alert.AlertType.ERROR);
			}
		} else if (event.getSource() == saveButton) {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Save Config");
			fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Config files", "*.cfg"));
			File file = fileChooser.showSaveDialog(stage);
			if (file != null) {
				try {
					// The hex config is turned back into raw bytes, so the file holds bytes rather
					// than text. It is built first, so a format error leaves no file behind.
					byte data[] = Utils.hexStringToByteArray(buildConfigString());
					// The try-with-resources closes the stream, and so flushes the buffered bytes,
					// even when the write fails.
					try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
						out.write(data);
					}
				} catch (IOException ex) {
					EventLogger.getInstance().log(ex.getMessage());
					AlertDialogs.show("IO error when saving file", ex.getMessage(), Alert.AlertType.ERROR);
				} catch (LogException ex) {
					EventLogger.getInstance().log(ex.getMessage());
					AlertDialogs.show("Format error", ex.getMessage(), Alert.AlertType.ERROR);
				}
			}
		} else if (event.getSource() == loadButton) {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Load LoRaMac config");
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Config files", "*.cfg"));
			fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
			File file = fileChooser.showOpenDialog(stage);
			if (file != null) {
				loadConfigFile(file);
			}
		} else if (event.getSource() == writeButton) {
			try {
				String gwPaneAsString = buildConfigString();
				// The model is given the new hex string before the upload starts.
				gatewayModel.getGatewayConfig().setHexString(gwPaneAsString);
				// write file in chunks of bytes
				if (gwPaneAsString.length() > GatewayController.FILE_CHUNK_SIZE) {
					// The chunk size is compared against the hex string's character count, and
					// only the first chunk, starting at offset 0, is sent from here.
					gatewayController.writeFileChunk(0, GatewayController.FILE_CHUNK_SIZE, gwPaneAsString);
				} else {
					gatewayController.writeFileChunk(0, gwPaneAsString.length(), gwPaneAsString);
				}
			} catch (LogException ex) {
				EventLogger.getInstance().log(ex.getMessage());
				AlertDialogs.show("Format error", ex.getMessage(), Alert.AlertType.ERROR);
			}

		} else if (event.getSource() == resetButton) {
			// A cold reset is sent at once, with no confirmation dialog, unlike the factory reset
			// below.
			gatewayController.sendCommand(PortType.GENERAL_APPLICATION, GatewayCommand.CMD_GW_RESET, FirmwareSubCommand.RESET_COLD, null);
		} else if (event.getSource() == factoryResetButton) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			ButtonType buttonTypeYes = new ButtonType("Yes", ButtonBar.ButtonData.YES);
			ButtonType buttonTypeNo = new ButtonType("No", ButtonBar.ButtonData.NO);
			alert.setTitle("Factory Reset?");
			alert.setHeaderText(null);
			alert.setContentText("The factory reset will erase all the file system. Are you sure you want to Factory Reset?");
			alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);

			Optional<ButtonType> result = alert.showAndWait();
			// The factory reset command is sent only when Yes is pressed.
			if (result.get() == buttonTypeYes) {
				gatewayController.sendCommand(PortType.GENERAL_APPLICATION, GatewayCommand.CMD_GW_RESET,
						FirmwareSubCommand.RESET_FACTORY, null);			
			}
		} else if (event.getSource() == onButton) {
			gatewayController.setVerbose(true);
		} else if (event.getSource() == offButton) {
			gatewayController.setVerbose(false);
		} else if (event.getSource() == deviceListButton) {
			gatewayController.showDevicePane();
		} else if (event.getSource() == flashButton) {
			gatewayController.flashFirmware();
		}
	}

	/**
	 * Encodes every pane into one hex string in a fixed order and ends it with an update section
	 * carrying a CRC32 over the whole string. Failures inside the panes are turned into a
	 * LogException that names the tab where they occurred.
	 */
	private String buildConfigString() throws LogException {
		// Build a string from all tab forms
		String exceptionLocation = "";
		StringBuilder gatewayCfg = new StringBuilder();
		try { // Create try catch here to convert NPE, IAE and StringIOOBE into readable Exceptions
			// The location is set before each call so that the catch blocks can report the tab
			// that failed.
			exceptionLocation = "DHCP tab";
			gatewayCfg.append(dhcpPane.buildConfig());
			exceptionLocation = "SNTP tab";
			gatewayCfg.append(sntpPane.encodeConfig());
			exceptionLocation = "SNET tab";
			gatewayCfg.append(snetPane.encodeConfig());
			exceptionLocation = "MAC tab";
			gatewayCfg.append(macPane.encodeConfig());
			exceptionLocation = "FWD tab";
			gatewayCfg.append(fwdPane.buildConfig());
			exceptionLocation = "RADIO tab";
			gatewayCfg.append(radioPane.formatAsString());
			exceptionLocation = "Rx Filter tab";
			gatewayCfg.append(rxFilterPane.encodeConfig());
			// The update section is first encoded with the default value so that the CRC below
			// covers a known placeholder in that position.
			gatewayCfg.append(updatePane.encodeConfigWithVersion(GatewayConfig.DEFAULT_UPDATE_VALUE)); // For CRC
		} catch (NullPointerException npe) {
			throw new LogException("An entry is null in " + exceptionLocation);
		} catch (IllegalArgumentException iae) {
			throw new LogException("An entry has not a correct format in " + exceptionLocation + "(" + iae.getMessage() + ")");
		} catch (StringIndexOutOfBoundsException sioobe) {
			throw new LogException("Index out of bound in an entry in " + exceptionLocation);
		}

		// Only its length is used: it must have the same length as the placeholder section
		// appended above, or the offset below would cut the wrong characters.
		String updateString = updatePane.encodeConfig();

		Crc32 crc32 = new Crc32();
		// The byte count is half the hex length, so 400 hex characters are 200 bytes; the default
		// update value is passed as the CRC's third argument.
		int versionCrc = crc32.compute(Utils.hexStringToByteArray(gatewayCfg.toString()),
				gatewayCfg.toString().length() / 2, GatewayConfig.DEFAULT_UPDATE_VALUE);
		
		// Replace the trailing update section with one carrying the computed CRC
		int offset = gatewayCfg.toString().length() - updateString.length();
		// Removes the trailing placeholder section, whose length is taken from updateString,
		// before the version carrying the CRC is appended.
		gatewayCfg.delete(offset, offset + updateString.length());
		// Only the update section changes, so everything before it matches the bytes the CRC was
		// computed over.
		gatewayCfg.append(updatePane.encodeConfigWithVersion(versionCrc));

		return gatewayCfg.toString();
	}
}
