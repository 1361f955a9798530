/*
 * Shows the gateway's devices in a table and sends the user's requests to the gateway controller.
 * It also fills two child windows, one for a single device's context and one for its statistics,
 * from device objects handed to the public update methods. The table and both child stages are
 * built once, in the constructor. A row's Context or Statistics button stores that device's index
 * as the child stage's user data, and every later button in that stage reads the index back, so a
 * stage must be opened from the table before its buttons are used. Every button and menu event
 * reaches one handle method, which dispatches on the event source. The public update methods queue
 * their work with Platform.runLater, so any thread may call them; saving device info opens a
 * timestamped YAML file that dumpDevice appends to while the dumping flag is set.
 */
package app.norlatix.ui;

import fr.cytafen.common.controls.HexaNumericTextField;
import fr.cytafen.common.controls.NumericTextField;
import fr.cytafen.gateway.GatewayController;
import lorawan.device.DownlinkMode;
import lorawan.device.DeviceClass;
import lorawan.device.DeviceState;
import lorawan.device.DownlinkFrame;
import lorawan.device.LoRaDevice;
import lorawan.device.TxPower;
import model2.GatewayModel;
import app.config.GatewayConfig;
import app.config.RadioConfig;
import app.support.EventLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.converter.IntegerStringConverter;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Registers itself as the action handler of its own buttons, menu items and reset check box, so
 * handle has to tell them apart by comparing the event source against each field.
 */
public class DeviceListWindow extends Stage implements EventHandler<ActionEvent> {
	
	/**
	 * Receives every command this window issues: device set and delete, device and variable reads,
	 * downlink frame add and delete, and state reads.
	 */
	GatewayController gateway;
	/**
	 * Source of the list the table shows, and of the device looked up by index when the context is
	 * set or a pending frame is added or removed.
	 */
	GatewayModel model;
	
	TableView<LoRaDevice> deviceTable;
	Button addButton;
	Button getAllButton;
	Button loadYamlButton;
	Button saveInfoButton;
	/**
	 * Delete and edit act on the table's focused row, not its selection, and do nothing when no
	 * row has focus.
	 */
	MenuItem deleteItem;
	MenuItem editItem;
	
	/**
	 * One stage shared by all devices; its user data holds the index of the device whose Context
	 * button was pressed last.
	 */
	Stage contextStage;
	TextField addressField;
	TextField nwkSKeyField;
	TextField appSKeyField;
	TextField lastNonceField;
	TextField fcntUpField;
	TextField fcntDownField;
	TextField nbDownlinkField;
	/**
	 * Three pending downlink slots; slot i matches the frame index i that showContext reads and
	 * that remove button i deletes.
	 */
	TextField[] registeredFrameFields = new HexaNumericTextField[3];
	TextField[] registeredFramePorts = new NumericTextField[3];
	ChoiceBox<DownlinkMode>[] registeredFrameModes = new ChoiceBox[3];
	ChoiceBox<String>[] registeredFrameClasses = new ChoiceBox[3];
	ChoiceBox<DeviceState> stateChoice;
	CheckBox unusedCheckBox;
	TextField dlPayloadField;
	TextField dlPortField;
	ChoiceBox<DownlinkMode> dlModeChoice;
	ChoiceBox<String> dlClassChoice;
	Button getContextButton;
	Button setContextButton;
	/**
	 * Sized from the frame field array so that each pending frame slot gets its own remove button.
	 */
	Button[] removeFrameButtons = new Button[registeredFrameFields.length];
	Button addFrameButton;
	
	/**
	 * Like the context stage, its user data holds the index of the device whose Statistics button
	 * was pressed last.
	 */
	Stage statsStage;
	TextField statsIndexField;
	TextField missedUpField;
	TextField missedDownField;
	/**
	 * Eight channel rows in the same order as the radio receiver configurations that StatsUpdater
	 * reads; StatsUpdater writes these fields directly.
	 */
	TextField[] channelFreqFields = new NumericTextField[8];
	TextField[] channelRateFields = new NumericTextField[8];
	TextField[] channelCountFields = new NumericTextField[8];
	TextField[] channelUsageFields = new TextField[8];
	Button getStatsButton;
	CheckBox resetCheckBox;
	
	/**
	 * Static, so all instances of this window share it; it names the file created by the most
	 * recent save.
	 */
	static File savedFile;
	/**
	 * Open only while dumping is true; both the save action and closeDump close it before they
	 * clear the flag.
	 */
	PrintWriter dumpWriter;
	boolean dumping = false;
	
	GatewayConfig gatewayConfig;
	RadioConfig radioConfig;
	
	
	public DeviceListWindow(GatewayController controller, GatewayModel gwModel) {
		gateway = controller;
		model = gwModel;
		// The statistics show the channels of the gateway's own radio receivers.
		gatewayConfig = gwModel.getGatewayConfig();
		radioConfig = gatewayConfig.getRadioConfig();
		setTitle("Devices List");
		initStyle(StageStyle.DECORATED);
		// Building the scene also builds the context and statistics stages, so every field is
		// assigned by the time the constructor returns.
		setScene(buildScene());
	}
	
	/**
	 * Puts the device table in the centre and the control buttons on top. It also builds the two
	 * child stages, which stay hidden until a row button opens them.
	 */
	private Scene buildScene() {
		Scene scene = new Scene(new BorderPane());
		// The stylesheet is given as a resource path, and the row colour pseudo-classes set below
		// take effect through it.
		scene.getStylesheets().add("fr/cytafen/gateway/view/application.css");
		((BorderPane)scene.getRoot()).setCenter(buildDeviceTable());
		((BorderPane)scene.getRoot()).setTop(buildControlBar());
		//build the window for device context
		buildContextStage();
		//build the window for device statistics
		buildStatsStage();
		return scene;
	}
	
	/**
	 * Four buttons in one left-aligned row, each reporting to handle.
	 */
	private Node buildControlBar() {
		HBox controlBox = new HBox();	
		controlBox.setSpacing(5);
		controlBox.setAlignment(Pos.CENTER_LEFT);
		addButton = new Button("Add device");
		addButton.setOnAction(this);
		controlBox.getChildren().add(addButton);
		getAllButton = new Button("Get All Devices");
		getAllButton.setOnAction(this);
		controlBox.getChildren().add(getAllButton);
		loadYamlButton = new Button("Load Yaml...");
		loadYamlButton.setOnAction(this);
		controlBox.getChildren().add(loadYamlButton);
		saveInfoButton = new Button("Save Devices Infos");
		saveInfoButton.setOnAction(this);
		controlBox.getChildren().add(saveInfoButton);
		
		return controlBox;
	}
	
	/**
	 * Fills the table from a snapshot of the model's devices; later changes reach it only through
	 * refreshDevices or the Get All Devices button.
	 */
	private Node buildDeviceTable() {
		deviceTable = new TableView<>();
		
		List<LoRaDevice> listDevices = model.getDevices();
		
		TableColumn<LoRaDevice, ?> deviceConfigColumn = new TableColumn<>("Config");
		//index
		TableColumn<LoRaDevice, Integer> indexColumn = new TableColumn<>("Index");
		TableColumn<LoRaDevice, Boolean> selectedColumn = new TableColumn<>("Selected");
		//config columns
		TableColumn<LoRaDevice, String> deviceEuiColumn = new TableColumn<>("Device EUI");
		TableColumn<LoRaDevice, String> appKeyColumn = new TableColumn<>("App Key");
		TableColumn<LoRaDevice, String> deviceTypeColumn = new TableColumn<>("Device Type");
		TableColumn<LoRaDevice, Integer> rxW2FrequencyColumn = new TableColumn<>("Rx W2 Frequency");
		//operation columns
		TableColumn<LoRaDevice, Object> deviceContextColumn = new TableColumn<>("Context");
		//statistics columns
		TableColumn<LoRaDevice, Object> deviceStatColumn = new TableColumn<>("Stats");
		

		// Each row colours itself through CSS pseudo-classes: state 0 is red, state 1 is orange,
		// and any other state is green. For example, a device in state 3 gets green.
		deviceTable.setRowFactory(new Callback<TableView<LoRaDevice>, TableRow<LoRaDevice>>() {

			@Override
			public TableRow<LoRaDevice> call(TableView<LoRaDevice> paramT) {
				return new TableRow<LoRaDevice>() {

					@Override
					protected void updateItem(LoRaDevice paramT, boolean paramBoolean) {
						super.updateItem(paramT, paramBoolean);
						// A recycled row, empty or for an all-zero UID, shows no state colour.
						for(String colour : new String[] {"red", "orange", "green"})
							pseudoClassStateChanged(PseudoClass.getPseudoClass(colour), false);
						if(paramBoolean)
							return;
						if(!paramT.getDeviceUid().startsWith("0000000000000000")) {
							PseudoClass pClassRed = PseudoClass.getPseudoClass("red");
							PseudoClass pClassOrange = PseudoClass.getPseudoClass("orange");
							PseudoClass pClassGreen = PseudoClass.getPseudoClass("green");
							if(paramT.getState()==0) {
								pseudoClassStateChanged(pClassOrange, false);
								pseudoClassStateChanged(pClassGreen, false);
								pseudoClassStateChanged(pClassRed, true);
							} else if(paramT.getState()==1) {
								pseudoClassStateChanged(pClassRed, false);
								pseudoClassStateChanged(pClassGreen, false);
								pseudoClassStateChanged(pClassOrange, true);
							} else {
								pseudoClassStateChanged(pClassRed, false);
								pseudoClassStateChanged(pClassOrange, false);
								pseudoClassStateChanged(pClassGreen, true);
							}
						}
					}
					
				};
			}
			
		});
		
		//index column handling
		indexColumn.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
		
		indexColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<LoRaDevice,Integer>, ObservableValue<Integer>>() {
			@Override
			public ObservableValue<Integer> call(CellDataFeatures<LoRaDevice, Integer> cellData) {
				LoRaDevice device = cellData.getValue();
				// asObject wraps the int property so that it fits a column typed on Integer.
				return device.deviceIndexProperty().asObject();
			}
		});
		
		indexColumn.setEditable(false);
		
		//selected column handling
		selectedColumn.setCellFactory(CheckBoxTableCell.forTableColumn(selectedColumn));
		
		selectedColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<LoRaDevice,Boolean>, ObservableValue<Boolean>>() {
			
			@Override
			public ObservableValue<Boolean> call(CellDataFeatures<LoRaDevice, Boolean> cellData) {
				LoRaDevice device = cellData.getValue();
				return device.selectedProperty();
			}
		});
		
		selectedColumn.setEditable(true);
		
		//deviceEui column
		deviceEuiColumn.setPrefWidth(150);
		deviceEuiColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		deviceEuiColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<LoRaDevice,String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(CellDataFeatures<LoRaDevice, String> cellData) {
				LoRaDevice device = cellData.getValue();
				return device.deviceUidProperty();
			}
		});
		
		deviceEuiColumn.setEditable(false);
		
		//appKey column
		appKeyColumn.setPrefWidth(150);
		appKeyColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		appKeyColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<LoRaDevice,String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(CellDataFeatures<LoRaDevice, String> cellData) {
				LoRaDevice device = cellData.getValue();
				return device.appKeyProperty();
			}
		});
		
		appKeyColumn.setEditable(false);
		
		//deviceType column
		deviceTypeColumn.setPrefWidth(120);
		deviceTypeColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		deviceTypeColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<LoRaDevice,String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(CellDataFeatures<LoRaDevice, String> cellData) {
				LoRaDevice device = cellData.getValue();
				return device.deviceTypeProperty();
			}
		});
		
		deviceTypeColumn.setEditable(false);
		
		//rxw2Frequency column
		rxW2FrequencyColumn.setPrefWidth(120);
		rxW2FrequencyColumn.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
		rxW2FrequencyColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<LoRaDevice,Integer>, ObservableValue<Integer>>() {
			@Override
			public ObservableValue<Integer> call(CellDataFeatures<LoRaDevice, Integer> cellData) {
				LoRaDevice device = cellData.getValue();
				return device.rxW2FrequencyProperty().asObject();
			}
		});
		
		rxW2FrequencyColumn.setEditable(false);
		
		//context access column
		
		deviceContextColumn.setCellFactory(new Callback<TableColumn<LoRaDevice,Object>, TableCell<LoRaDevice,Object>>() {
			
			@Override
			public TableCell<LoRaDevice, Object> call(TableColumn<LoRaDevice, Object> param) {
				Callback<Integer, Void> pressedCallback = new Callback<Integer, Void>() {

					@Override
					public Void call(Integer index) {
						LoRaDevice deviceBean = deviceTable.getItems().get(index);
						contextStage.setTitle("Device index " + deviceBean.getDeviceUid());
						// Stores the device index rather than the UID, because later actions find
						// the device with model.findDevice on this value.
						contextStage.setUserData(deviceBean.getDeviceIndex());
						// Clears the fields so that values left from a previously opened device
						// are not shown before Get context fills them.
						clearContext();
						contextStage.show();
						return null;
					}					
				};
				return new ButtonCell<LoRaDevice, Object>(pressedCallback, "Context", null);
			}
		});
		
        //statistics access column
		deviceStatColumn.setCellFactory(new Callback<TableColumn<LoRaDevice,Object>, TableCell<LoRaDevice,Object>>() {
			
			@Override
			public TableCell<LoRaDevice, Object> call(TableColumn<LoRaDevice, Object> param) {
				Callback<Integer, Void> pressedCallback = new Callback<Integer, Void>() {

					@Override
					public Void call(Integer index) {
						LoRaDevice deviceBean = deviceTable.getItems().get(index);
						statsStage.setTitle("Device " + deviceBean.getDeviceUid() + " statistics");
						// Stores the index for the Get statistics button and clears the previous
						// device's figures before the window appears.
						statsStage.setUserData(deviceBean.getDeviceIndex());
						clearStats();
						statsStage.show();
						return null;
					}					
				};
				return new ButtonCell<LoRaDevice, Object>(pressedCallback, "Statistics", null);
			}
		});
		
		// Groups the four configuration columns under one Config header; Index, Context and Stats
		// stay top-level columns.
		deviceConfigColumn.getColumns().addAll(deviceEuiColumn, appKeyColumn, deviceTypeColumn, rxW2FrequencyColumn);
		deviceTable.getColumns().addAll(indexColumn, deviceConfigColumn, deviceContextColumn, deviceStatColumn);
		
		deviceTable.setEditable(true);
		// Adds the items after the columns, so each row's value factories and row factory apply as
		// soon as the rows appear.
		deviceTable.getItems().addAll(listDevices);
		
		ContextMenu contextCellMenu = new ContextMenu();
		deleteItem = new MenuItem("Delete Device");
		deleteItem.setOnAction(this);
		editItem = new MenuItem("Edit Device...");
		editItem.setOnAction(this);
		contextCellMenu.getItems().addAll(editItem, new SeparatorMenuItem(), deleteItem);
		// The menu belongs to the whole table, so each of its items looks up the focused row when
		// clicked.
		deviceTable.setContextMenu(contextCellMenu);
		
		// With single selection, a right-click focuses one row, and delete and edit act on that
		// row.
		deviceTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		
		return deviceTable;
		
	}
	
	/**
	 * Builds the context panel. The address, both session keys and the downlink count are
	 * read-only; the last nonce, both frame counters and the state can be edited and sent back
	 * with Set context.
	 */
	private void buildContextStage() {
		
		// Build the device context panel
		contextStage = new Stage();
		GridPane contextGridPane = new GridPane();
		contextGridPane.setHgap(10);
		contextGridPane.setVgap(10);
		contextGridPane.setPadding(new Insets(20, 150, 10, 10));
		
		addressField = new HexaNumericTextField(8);
		addressField.setEditable(false);
		nwkSKeyField = new HexaNumericTextField(32);
		nwkSKeyField.setEditable(false);
		nwkSKeyField.setPrefWidth(250);
		appSKeyField = new HexaNumericTextField(32);
		appSKeyField.setEditable(false);
		appSKeyField.setPrefWidth(250);
		lastNonceField = new HexaNumericTextField(4);
		fcntUpField = new NumericTextField();
		fcntDownField = new NumericTextField();
		stateChoice = new ChoiceBox<>();
		stateChoice.getItems().addAll(DeviceState.getAll());
		stateChoice.getSelectionModel().selectFirst();
		nbDownlinkField = new NumericTextField();
		nbDownlinkField.setEditable(false);
		registeredFrameFields = new HexaNumericTextField[3];
		HBox[] registeredHBox = new HBox[3];
		// Each pending frame row is display only, with its fields and choices disabled; only its
		// remove button responds.
		for(int i=0; i<registeredFrameFields.length; i++) {
			registeredHBox[i] = new HBox();
			registeredHBox[i].setSpacing(2);
			registeredFrameFields[i] = new HexaNumericTextField();
			registeredFrameFields[i].setEditable(false);
			registeredFrameFields[i].setDisable(true);
			registeredFramePorts[i] = new NumericTextField();
			registeredFramePorts[i].setEditable(false);
			registeredFramePorts[i].setDisable(true);
			registeredFramePorts[i].setMaxWidth(40);
			registeredFrameModes[i] = new ChoiceBox<>();
			registeredFrameModes[i].getItems().addAll(DownlinkMode.getAll());
			registeredFrameModes[i].getSelectionModel().selectFirst();
			registeredFrameModes[i].setDisable(true);
			registeredFrameClasses[i] = new ChoiceBox<>();
			// Offers both classes here, but showContext narrows the list to A for class A devices.
			registeredFrameClasses[i].getItems().addAll("A", "C");
			registeredFrameClasses[i].getSelectionModel().selectFirst();
			registeredFrameClasses[i].setDisable(true);
			removeFrameButtons[i] = new Button("Remove Frame");
			removeFrameButtons[i].setOnAction(this);	
			removeFrameButtons[i].setMaxHeight(40);
			registeredHBox[i].getChildren().addAll(registeredFrameFields[i], registeredFramePorts[i], registeredFrameModes[i], registeredFrameClasses[i], removeFrameButtons[i]);
		}
		addFrameButton = new Button("Add");
		addFrameButton.setMaxHeight(40);
		addFrameButton.setOnAction(this);
		dlPayloadField = new TextField();
		// The port defaults to 2, and clearContext restores the same value each time the stage is
		// opened.
		dlPortField = new NumericTextField(2);
		dlPortField.setText("2");
		dlPortField.setMaxWidth(40);
		dlModeChoice = new ChoiceBox<>();
		dlModeChoice.getItems().addAll(DownlinkMode.getAll());
		dlModeChoice.getSelectionModel().selectFirst();
		dlClassChoice = new ChoiceBox<>();
		dlClassChoice.getItems().addAll("A", "C");
		dlClassChoice.getSelectionModel().selectFirst();
		HBox addhBox = new HBox();
		addhBox.setSpacing(2);
		// The add row lays out, left to right, the button, payload, port, mode and class that the
		// Add branch of handle reads.
		addhBox.getChildren().addAll(addFrameButton, dlPayloadField, dlPortField, dlModeChoice, dlClassChoice);
		
		HBox buttonBox = new HBox();
		getContextButton = new Button("Get context");
		getContextButton.setOnAction(this);
		setContextButton = new Button("Set context");
		setContextButton.setOnAction(this);
		buttonBox.getChildren().addAll(getContextButton, setContextButton);
		
		// Places each label in column 0 and its control in column 1, and rowIndex++ moves down one
		// row after each pair.
		int rowIndex = 0;
		contextGridPane.add(new Label("Device Address"), 0, rowIndex);
		contextGridPane.add(addressField, 1, rowIndex++);
		contextGridPane.add(new Label("Nwk SKey"), 0, rowIndex);
		contextGridPane.add(nwkSKeyField, 1, rowIndex++);
		contextGridPane.add(new Label("App SKey"), 0, rowIndex);
		contextGridPane.add(appSKeyField, 1, rowIndex++);
		contextGridPane.add(new Label("Last Dev Nonce"), 0, rowIndex);
		contextGridPane.add(lastNonceField, 1, rowIndex++);
		contextGridPane.add(new Label("FCNT Uplink"), 0, rowIndex);
		contextGridPane.add(fcntUpField, 1, rowIndex++);
		contextGridPane.add(new Label("FCNT Downlink"), 0, rowIndex);
		contextGridPane.add(fcntDownField, 1, rowIndex++);
		contextGridPane.add(new Label("State"), 0, rowIndex);
		contextGridPane.add(stateChoice, 1, rowIndex++);
		contextGridPane.add(new Label("Nb Downlink Frames"), 0, rowIndex);
		contextGridPane.add(nbDownlinkField, 1, rowIndex++);
		HBox labelBox = new HBox();
		Label label = new Label("Payload");
		label.setPrefWidth(160);
		labelBox.getChildren().add(label);
		label = new Label("Port");
		label.setPrefWidth(50);
		labelBox.getChildren().add(label);
		label = new Label("Mode");
		label.setPrefWidth(60);
		labelBox.getChildren().add(label);
		label = new Label("Class");
		label.setMaxWidth(60);
		labelBox.getChildren().add(label);
		contextGridPane.add(labelBox, 1, rowIndex++);
		contextGridPane.add(new Label("Pending Frames 1"), 0, rowIndex);
		contextGridPane.add(registeredHBox[0], 1, rowIndex++, 2, 1);
		contextGridPane.add(new Label("Pending Frames 2"), 0, rowIndex);
		contextGridPane.add(registeredHBox[1], 1, rowIndex++, 2, 1);
		contextGridPane.add(new Label("Pending Frames 3"), 0, rowIndex);
		contextGridPane.add(registeredHBox[2], 1, rowIndex++, 2, 1);
		contextGridPane.add(addhBox, 1, rowIndex++, 2, 1);
		contextGridPane.add(buttonBox, 0, rowIndex++);
		
		Scene scene = new Scene(contextGridPane);

		contextStage.setScene(scene);
	}
	
	/**
	 * Builds the statistics panel. Every field is read-only and is filled only by StatsUpdater
	 * after a Get statistics request.
	 */
	private void buildStatsStage() {
		
		// Build the device statistics panel
		statsStage = new Stage();
		GridPane statGridPane = new GridPane();
		statGridPane.setHgap(10);
		statGridPane.setVgap(10);
		statGridPane.setPadding(new Insets(20, 150, 10, 10));
		
		statsIndexField = new HexaNumericTextField(8);
		statsIndexField.setEditable(false);
		statsIndexField.setMaxWidth(160);
		missedUpField = new HexaNumericTextField(8);
		missedUpField.setEditable(false);
		missedUpField.setMaxWidth(160);
		missedDownField = new HexaNumericTextField(8);
		missedDownField.setEditable(false);
		missedDownField.setMaxWidth(160);
		channelFreqFields = new HexaNumericTextField[8];
		HBox[] registeredHBox = new HBox[8];
		// One row per receiver channel: frequency, data rate label, received frame count and
		// percentage of use, the same order as the header labels below.
		for(int i=0; i<channelFreqFields.length; i++) {
			registeredHBox[i] = new HBox();
			registeredHBox[i].setSpacing(2);
			channelFreqFields[i] = new HexaNumericTextField();
			channelFreqFields[i].setEditable(false);
			channelRateFields[i] = new NumericTextField();
			channelRateFields[i].setEditable(false);
			channelRateFields[i].setMaxWidth(160);
			channelCountFields[i] = new NumericTextField();
			channelCountFields[i].setEditable(false);
			channelCountFields[i].setMaxWidth(160);
			channelUsageFields[i] = new TextField();
			channelUsageFields[i].setEditable(false);
			channelUsageFields[i].setMaxWidth(160);
			registeredHBox[i].getChildren().addAll(channelFreqFields[i], channelRateFields[i], channelCountFields[i], channelUsageFields[i]);
		}
		
		HBox buttonBox = new HBox();
		Label labelReset = new Label("Reset");
		labelReset.setPrefWidth(30);
		getStatsButton = new Button("Get statistics");
		// Only the check box's selected state matters: Get statistics sends 1 as the reset
		// argument when it is checked and 0 otherwise.
		resetCheckBox = new CheckBox();
		resetCheckBox.setOnAction(this);
		getStatsButton.setOnAction(this);
		buttonBox.setSpacing(15);
		buttonBox.getChildren().addAll(getStatsButton, labelReset, resetCheckBox);
		
		int rowIndex = 0;
		statGridPane.add(new Label("Device Index"), 0, rowIndex);
		statGridPane.add(statsIndexField, 1, rowIndex++);
		statGridPane.add(new Label("Missed Uplinks"), 0, rowIndex);
		statGridPane.add(missedUpField, 1, rowIndex++);
		statGridPane.add(new Label("Missed Downlinks"), 0, rowIndex);
		statGridPane.add(missedDownField, 1, rowIndex++);
		HBox labelBox = new HBox();
		Label label = new Label("Frequence");
		label.setPrefWidth(155);
		labelBox.getChildren().add(label);
		label = new Label("Data Rates");
		label.setPrefWidth(155);
		labelBox.getChildren().add(label);
		label = new Label("Received Frames");
		label.setPrefWidth(155);
		labelBox.getChildren().add(label);
		label = new Label("Percentage of use");
		label.setPrefWidth(160);
		labelBox.getChildren().add(label);
		statGridPane.add(labelBox, 1, rowIndex++);
		
		statGridPane.add(new Label("Channel 0"), 0, rowIndex);
		statGridPane.add(registeredHBox[0], 1, rowIndex++, 2, 1);
		statGridPane.add(new Label("Channel 1"), 0, rowIndex);
		statGridPane.add(registeredHBox[1], 1, rowIndex++, 2, 1);
		statGridPane.add(new Label("Channel 2"), 0, rowIndex);
		statGridPane.add(registeredHBox[2], 1, rowIndex++, 2, 1);
		statGridPane.add(new Label("Channel 3"), 0, rowIndex);
		statGridPane.add(registeredHBox[3], 1, rowIndex++, 2, 1);
		statGridPane.add(new Label("Channel 4"), 0, rowIndex);
		statGridPane.add(registeredHBox[4], 1, rowIndex++, 2, 1);
		statGridPane.add(new Label("Channel 5"), 0, rowIndex);
		statGridPane.add(registeredHBox[5], 1, rowIndex++, 2, 1);
		statGridPane.add(new Label("Channel 6"), 0, rowIndex);
		statGridPane.add(registeredHBox[6], 1, rowIndex++, 2, 1);
		statGridPane.add(new Label("Channel 7"), 0, rowIndex);
		statGridPane.add(registeredHBox[7], 1, rowIndex++, 2, 1);

		statGridPane.add(buttonBox, 0, rowIndex++);
		
		Scene scene = new Scene(statGridPane);

		statsStage.setScene(scene);
	}

	/**
	 * Runs exactly one branch per event, chosen by its source; a source with no matching branch,
	 * such as the reset check box, has no effect.
	 */
	@Override
	public void handle(ActionEvent event) {
		if(event.getSource()==addButton) {
			// A null result means the dialog was cancelled, so nothing is sent.
			LoRaDevice deviceBean = showDeviceDialog(null);
			if(deviceBean!=null) {
				gateway.sendDeviceSet(deviceBean);
			}
		} else if(event.getSource()==getAllButton) {
			// Reloads the table from the model's current list at once, then asks the gateway to
			// read the devices again.
			deviceTable.getItems().clear();
			deviceTable.getItems().addAll(model.getDevices());
			gateway.sendReadDeviceCommand();
		} else if(event.getSource()==saveInfoButton) {
			// Builds the file name from the first six MAC bytes as two-digit uppercase hex, then a
			// dash and the current time. For example, bytes 0A 1B 2C 3D 4E 5F give
			// dev-list-0A1B2C3D4E5F- followed by the yyyy-MM-dd-HH-mm-ss time and .yaml.
			StringBuilder mac = new StringBuilder();
			for(int byteIndex=0;byteIndex<6;byteIndex++) {
				mac.append(String.format("%02X",model.getGatewayConfig().getDhcpConfig().getMac()[byteIndex]));
			}
			mac.append("-");
			StringBuffer fileDevName = new StringBuffer("dev-list-" + mac);
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String dateExtension = dateFormat.format(Calendar.getInstance().getTime());
			fileDevName.append(dateExtension);
			fileDevName.append(".yaml");
			// Closes any dump already open first, so each save starts a fresh file.
			if(isDumping()) {
				dumpWriter.close();
				setDumping(false);
			}
			// The name has no directory part, so the file is created relative to the process's
			// working directory.
			savedFile = new File(fileDevName.toString());
			try {
				// If the file cannot be opened, the dumping flag stays false, so dumpDevice writes
				// nothing.
				dumpWriter = new PrintWriter(savedFile, "UTF-8");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				AlertDialogs.show("Devices file not created", e.getMessage(), Alert.AlertType.ERROR);
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
			// Sets the flag before sending the read request, so every device passed to dumpDevice
			// afterwards goes into this file.
			setDumping(true);
			gateway.sendReadVariables(-1);
		} else if(event.getSource()==loadYamlButton) {
			LoRaDevice deviceBean = new LoRaDevice();
			deviceBean.setDeviceIndex(0);
			deviceBean.setDeviceUid("454545454545");
			deviceBean.setDeviceAddress("1212346");
			Yaml yamlDump = new Yaml();
			String resultDump = yamlDump.dump(deviceBean);
			EventLogger.getInstance().log("Dump object " + resultDump);
			
			final FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Load Yaml file");
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Config files", "*.yaml"));
			fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
			// Blocks until the user picks a file or cancels; a cancel returns null and ends the
			// branch.
			File file = fileChooser.showOpenDialog(this);
			if(file!=null) {
				try (InputStream input = new FileInputStream(file)) {
					LinkedList<LoRaDevice> listDevicesToAdd = new LinkedList<>();
					// Default loader options allow no global type tags, so a file builds devices only.
					Yaml yaml = new Yaml(new Constructor(LoRaDevice.class, new LoaderOptions()));
					int counter=0;
					// loadAll yields one object per YAML document separated by '---', the
					// separator dumpDevice writes before each device.
					for(Object data : yaml.loadAll(input)) {
						EventLogger.getInstance().log("Decode object " + data.toString());
						((LoRaDevice)data).updateDeviceType();
						listDevicesToAdd.add((LoRaDevice)data);
						counter++;
					}
					EventLogger.getInstance().log("Counter: " + counter);
					// The gateway gets the devices as one list only after every document has
					// parsed; a format error in any document throws first, so none are added.
					gateway.addDevices(listDevicesToAdd);
				} catch (FileNotFoundException fnfe) {
					EventLogger.getInstance().log("YAML FileNotFoundException");
					AlertDialogs.show("YAML file not found", fnfe.getMessage(), Alert.AlertType.ERROR);
				} catch(YAMLException yamlex) {
					EventLogger.getInstance().log("YAML Exception");
					AlertDialogs.show("YAML format exception", yamlex.getMessage(), Alert.AlertType.ERROR);
				} catch (IOException ioe) {
					EventLogger.getInstance().log("YAML IOException");
				}
			}
		} else if(event.getSource()==deleteItem && deviceTable.getFocusModel().getFocusedIndex() >= 0) {
			System.out.println("Action: itemDeviceDelete");
			LoRaDevice referenceItem = deviceTable.getItems().get(deviceTable.getFocusModel().getFocusedCell().getRow());
			// Closes the context window if it is showing the device being deleted, because its
			// buttons would look that index up again.
			if(contextStage.getUserData()!=null && contextStage.getUserData().equals(referenceItem.getDeviceIndex()))
				contextStage.close();
			gateway.sendDeviceDelete(referenceItem);
		} else if(event.getSource()==editItem && deviceTable.getFocusModel().getFocusedIndex() >= 0) {
			System.out.println("Action: itemDeviceSet");
			LoRaDevice referenceItem = deviceTable.getItems().get(deviceTable.getFocusModel().getFocusedCell().getRow());
			// The dialog edits the focused row's own device object, so the table row shows the new
			// values even before the gateway replies.
			LoRaDevice deviceBean = showDeviceDialog(referenceItem);
			if(deviceBean!=null) {
				gateway.sendDeviceSet(deviceBean);
			}
		} else if(event.getSource()==getContextButton) {
			// Requests both the device's variables and its window, using the index the Context
			// button stored; this needs that user data to be set.
			gateway.sendReadVariables((int)contextStage.getUserData());
			gateway.requestDeviceWindow((int)contextStage.getUserData());
		} else if(event.getSource()==setContextButton) {
			// Edits the model's own device object in place and then sends it. The counter and
			// downlink fields must hold integers, otherwise parseInt throws and nothing is sent.
			LoRaDevice deviceBean = model.findDevice((Integer)contextStage.getUserData());
			deviceBean.setDeviceAddress(addressField.getText());
			deviceBean.setNwkSKey(nwkSKeyField.getText());
			deviceBean.setAppSKey(appSKeyField.getText());
			deviceBean.setLastDevNonce(lastNonceField.getText());
			deviceBean.setFCounterUplink(Integer.parseInt(fcntUpField.getText()));
			deviceBean.setFCounterDownlink(Integer.parseInt(fcntDownField.getText()));
			// Stores the state as the choice box position, so the order of DeviceState.getAll
			// decides the number sent.
			deviceBean.setState(stateChoice.getSelectionModel().getSelectedIndex());
			deviceBean.setNbDownlinkFrame(Integer.parseInt(nbDownlinkField.getText()));
			gateway.sendDeviceVariables(deviceBean);
		} else if(event.getSource()==addFrameButton) {
			// Builds the frame from the add row: the port as an integer, the mode as the chosen
			// DownlinkMode's value, and the class as the letter A or C.
			DownlinkFrame dlFrame = new DownlinkFrame();
			dlFrame.setPort(Integer.parseInt(dlPortField.getText()));
			dlFrame.setMode(dlModeChoice.getSelectionModel().getSelectedItem().getValue());
			dlFrame.setMacClass(dlClassChoice.getSelectionModel().getSelectedItem());
			dlFrame.setPayload(dlPayloadField.getText());
			gateway.sendDownlinkFrame(model.findDevice((Integer)contextStage.getUserData()).getDeviceIndex(), dlFrame);
		} else if(event.getSource()==removeFrameButtons[0]) {
			// Each remove button deletes only its own slot, and only when the model shows a frame
			// there; an empty slot sends nothing.
			if(model.findDevice((Integer)contextStage.getUserData()).getDownlinkFrame(0)!=null) {
				gateway.deleteDownlinkFrame(0, model.findDevice((Integer)contextStage.getUserData()));
			}
		} else if(event.getSource()==removeFrameButtons[1]) {
			if(model.findDevice((Integer)contextStage.getUserData()).getDownlinkFrame(1)!=null) {
				gateway.deleteDownlinkFrame(1, model.findDevice((Integer)contextStage.getUserData()));
			}
		} else if(event.getSource()==removeFrameButtons[2]) {
			if(model.findDevice((Integer)contextStage.getUserData()).getDownlinkFrame(2)!=null) {
				gateway.deleteDownlinkFrame(2, model.findDevice((Integer)contextStage.getUserData()));
			}
		} else if(event.getSource()==getStatsButton) {
			// Sends the device index from the statistics stage, with 1 when Reset is checked and 0
			// otherwise.
			if(resetCheckBox.isSelected()) {
				gateway.sendReadState((int)statsStage.getUserData(), 1);
			} else {
				gateway.sendReadState((int)statsStage.getUserData(), 0);
			}
		} 
	}
	
	/**
	 * Opens a modal dialog: it starts blank when bean is null, and otherwise it is filled from
	 * bean for editing. It returns a device built from the fields on Add/Set, or null on cancel.
	 * When editing, the object passed in is changed and returned, not a copy.
	 */
	private LoRaDevice showDeviceDialog(LoRaDevice bean) {
		// Create the custom dialog.
		Dialog<LoRaDevice> dialog = new Dialog<>();
		dialog.setTitle("Add Device");
		dialog.setHeaderText("Add a new device. Modify it if already existing");
		// The header image is loaded by name and scaled to 64 by 64 pixels, keeping its
		// proportions and smoothing.
		dialog.setGraphic(new ImageView(new Image("imageAdd.png", 64, 64, true, true)));

		// Set the button types.
		ButtonType addButtonType = new ButtonType("Add/Set", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(addButtonType, ButtonType.CANCEL);


		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 150, 10, 10));

		// Each key field starts at its zero default and sets its length: 16 hex digits for the EUI
		// and 32 for each key.
		TextField deviceEui = new HexaNumericTextField(16, "0000000000000000");
		deviceEui.setPromptText("Device EUI");
		TextField appKey = new HexaNumericTextField(32, "00000000000000000000000000000000");
		appKey.setPromptText("App Key");
		TextField nwkSKeyAddBox = new HexaNumericTextField(32, "00000000000000000000000000000000");
		nwkSKeyAddBox.setPromptText("Nwk SKey");
		nwkSKeyAddBox.setDisable(true);
		TextField appSKeyAddBox = new HexaNumericTextField(32, "00000000000000000000000000000000");
		appSKeyAddBox.setPromptText("App SKey");
		appSKeyAddBox.setDisable(true);
		// Checking Force ABP enables both session key fields and disables the app key field;
		// unchecking reverses this.
		CheckBox forceAbpBox = new CheckBox("");
		forceAbpBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if(oldValue!=newValue) {
				appSKeyAddBox.setDisable(!newValue);
				nwkSKeyAddBox.setDisable(!newValue);
				appKey.setDisable(newValue);
			}
		});
		ChoiceBox<DeviceClass> macClassBox = new ChoiceBox<>();
		macClassBox.getItems().addAll(DeviceClass.getAll());
		macClassBox.getSelectionModel().selectFirst();
		CheckBox fcountSizeCbx = new CheckBox("32 bits (16 bits if unchecked)");
		fcountSizeCbx.setSelected(true);
		CheckBox seqCheckCbx = new CheckBox("Sequence Check");
		seqCheckCbx.setSelected(true);
		TextField rx1DataRateOffset = new NumericTextField(1, "0");
		TextField rx2DataRate = new NumericTextField(1, "0");
		rx2DataRate.setPromptText("Rx2 Data Rate");
		CheckBox cipherCbx = new CheckBox("Cipher");
		cipherCbx.setSelected(true);
		TextField rx1Delay = new NumericTextField(2, "1");
		rx1Delay.setPromptText("Rx1 Delay");
		ChoiceBox<TxPower> maxTxPowerBox = new ChoiceBox<>();
		maxTxPowerBox.getItems().addAll(TxPower.getAll());
		// A new device defaults to 14 dBm unless bean supplies another power.
		maxTxPowerBox.getSelectionModel().select(TxPower.TX_POWER_14_DBM);
		TextField nbTransmissionTf = new NumericTextField(2, "1");
		nbTransmissionTf.setPromptText("Nb Transmission");
		TextField rxW2FrequencyTf = new NumericTextField(9, "869525000");
		rxW2FrequencyTf.setPromptText("Nb Transmission");
		
		// Fills the fields from the existing device. An app key equal to the zero default turns
		// Force ABP on, which through the listener above enables the session key fields, and only
		// then are the stored session keys loaded.
		if(bean!=null) {
			deviceEui.setText(bean.getDeviceUid());
			appKey.setText(bean.getAppKey());
			if(bean.getAppKey().equals("00000000000000000000000000000000")) {
				forceAbpBox.setSelected(true);
				nwkSKeyAddBox.setText(bean.getNwkSKey());
				appSKeyAddBox.setText(bean.getAppSKey());
			} 
			macClassBox.getSelectionModel().select(bean.getDeviceClass());
			fcountSizeCbx.setSelected(bean.getFcounterSize());
			seqCheckCbx.setSelected(bean.isSequenceCheck());
			rx1DataRateOffset.setText(Integer.toString(bean.getRx1DataRateOffset()));
			rx2DataRate.setText(Integer.toString(bean.getRx2DataRate()));
			cipherCbx.setSelected(bean.isCiphered());
			rx1Delay.setText(Integer.toString(bean.getRx1Delay()));
			maxTxPowerBox.getSelectionModel().select(bean.getMaxTxPower());
			nbTransmissionTf.setText(Integer.toString(bean.getNbTransmission()));
			rxW2FrequencyTf.setText(Integer.toString(bean.getRxW2Frequency()));
		}
	

		int rowIndex=0;
		grid.add(new Label("Device EUI:"), 0, rowIndex);
		grid.add(deviceEui, 1, rowIndex++);
		grid.add(new Label("Force ABP:"), 0, rowIndex);
		grid.add(forceAbpBox, 1, rowIndex++);
		grid.add(new Label("Application Key:"), 0, rowIndex);
		grid.add(appKey, 1, rowIndex);
		Label warningMessage = new Label("App Key not null if OTAA");
		grid.add(warningMessage, 2, rowIndex++);
		grid.add(new Label("Application Security Key:"), 0, rowIndex);
		grid.add(appSKeyAddBox, 1, rowIndex++);
		grid.add(new Label("Network Security Key:"), 0, rowIndex);
		grid.add(nwkSKeyAddBox, 1, rowIndex++);
		grid.add(new Label("Device Type:"), 0, rowIndex++);
		grid.add(new Label("Class:"), 0, rowIndex);
		grid.add(macClassBox, 1, rowIndex++);
		grid.add(new Label("F counter Size:"), 0, rowIndex);
		grid.add(fcountSizeCbx, 1, rowIndex++);
		grid.add(new Label("Sequence Check:"), 0, rowIndex);
		grid.add(seqCheckCbx, 1, rowIndex++);
		grid.add(new Label("Rx1 Data Rate Offset:"), 0, rowIndex);
		grid.add(rx1DataRateOffset, 1, rowIndex++);
		grid.add(new Label("Rx2 Data Rate:"), 0, rowIndex);
		grid.add(rx2DataRate, 1, rowIndex++);
		grid.add(new Label("Cipher:"), 0, rowIndex);
		grid.add(cipherCbx, 1, rowIndex++);
		grid.add(new Label("Rx1 Delay:"), 0, rowIndex);
		grid.add(rx1Delay, 1, rowIndex++);
		grid.add(new Label("Max Tx Power:"), 0, rowIndex);
		grid.add(maxTxPowerBox, 1, rowIndex++);
		grid.add(new Label("Nb Transmission:"), 0, rowIndex);
		grid.add(nbTransmissionTf, 1, rowIndex++);
		grid.add(new Label("Rx W2 Frequency:"), 0, rowIndex);
		grid.add(rxW2FrequencyTf, 1, rowIndex++);
		dialog.getDialogPane().setContent(grid);

		// The Add/Set button starts enabled only when editing an existing device.
		Node addButton = dialog.getDialogPane().lookupButton(addButtonType);
		if(bean!=null)
			addButton.setDisable(false);
		else
			addButton.setDisable(true);

		// Validate the app key against the ABP setting.
		appKey.textProperty().addListener((observable, oldValue, newValue) -> {
			// With ABP on, any key is accepted. With ABP off, the button stays disabled until the
			// key has all 32 digits and differs from the zero default; for example, a 31-digit key
			// keeps it disabled.
			if(forceAbpBox.isSelected()) {
				warningMessage.setVisible(false);
				addButton.setDisable(false);
			} else if(!forceAbpBox.isSelected() && newValue.length()==32) {
				if(newValue.equals("00000000000000000000000000000000")) {
					warningMessage.setVisible(true);
					addButton.setDisable(true);
				} else {
					warningMessage.setVisible(false);
					addButton.setDisable(false);
				}
			} else {
				warningMessage.setVisible(true);
				addButton.setDisable(true);
			}
		});
		
		// This second listener on the same property repeats the key check on each toggle, so the
		// button matches the new mode without waiting for a key edit.
		forceAbpBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if(newValue==false && appKey.getText().length()==32) {
				if(appKey.getText().equals("00000000000000000000000000000000")) {
					warningMessage.setVisible(true);
					addButton.setDisable(true);
				} else {
					warningMessage.setVisible(false);
					addButton.setDisable(false);
				}
			} else if(newValue==true) {
				addButton.setDisable(false);
				warningMessage.setVisible(false);
			} else {
				addButton.setDisable(true);
				warningMessage.setVisible(true);
			}
		});

		// Deferred so that it runs once the dialog is showing, because showAndWait below blocks
		// this call until the dialog closes.
		Platform.runLater(() -> deviceEui.requestFocus());

		// Convert the result to a bean when the Add/Set button is clicked.
		dialog.setResultConverter(dialogButton -> {
			// Any other button, including Cancel or closing the window, converts to null, which
			// showAndWait turns into an empty result.
			if (dialogButton == addButtonType) {
				LoRaDevice newDevice = null;
				if(bean==null) 
					newDevice = new LoRaDevice();
				else
					newDevice = bean;
				// Only the keys of the chosen mode are written; the other mode's keys keep
				// whatever the device already held.
				newDevice.setDeviceUid(deviceEui.getText());
				newDevice.setAbp(forceAbpBox.isSelected());
				if(forceAbpBox.isSelected()) {
					newDevice.setAppSKey(appSKeyAddBox.getText());
					newDevice.setNwkSKey(nwkSKeyAddBox.getText());
				} else {
					newDevice.setAppKey(appKey.getText());
				}
				// Stores the value of the chosen DeviceClass, not the enum itself; the max Tx
				// power below is stored the same way.
				newDevice.setDeviceClass(macClassBox.getSelectionModel().getSelectedItem().getValue());
				newDevice.setFcounterSize(fcountSizeCbx.isSelected());
				newDevice.setSequenceCheck(seqCheckCbx.isSelected());
				newDevice.setRx1DataRateOffset(Integer.parseInt(rx1DataRateOffset.getText()));
				newDevice.setRx2DataRate(Integer.parseInt(rx2DataRate.getText()));
				newDevice.setCiphered(cipherCbx.isSelected());
				newDevice.setRx1Delay(Integer.parseInt(rx1Delay.getText()));
				newDevice.setMaxTxPower(maxTxPowerBox.getSelectionModel().getSelectedItem().getValue());
				newDevice.setNbTransmission(Integer.parseInt(nbTransmissionTf.getText()));
				// Recomputes the device type from the class, counter and rate settings set above.
				newDevice.updateDeviceType();
				newDevice.setRxW2Frequency(Integer.parseInt(rxW2FrequencyTf.getText()));
				return newDevice;
			}
			return null;
		});

		// Blocks until the dialog closes.
		Optional<LoRaDevice> result = dialog.showAndWait();

		result.ifPresent(deviceBean -> {
			System.out.println("device Eui =" + deviceBean.getDeviceUid());
		});
		if(result.isPresent()) {
			System.out.println("Result present");
			return result.get();
		}
		System.out.println("No result");
		return null;
	}
	
	/**
	 * Replaces the table contents with the model's current list on the FX thread, and the row
	 * factory recolours each row as it is redrawn.
	 */
	public void refreshDevices() {
		Platform.runLater(new Runnable() {
			public void run() {
				deviceTable.getItems().clear();
				deviceTable.getItems().addAll(model.getDevices());
			}
		});
	}
	
	/**
	 * Fills the context window from a device. The session keys are editable and refreshed only for
	 * ABP devices; for other devices they are disabled and keep their current text.
	 */
	public void showContext(final LoRaDevice bean) {
		Platform.runLater(new Runnable() {
			public void run() {
				addressField.setText(bean.getDeviceAddress());
				nwkSKeyField.setDisable(!bean.isAbp());
				appSKeyField.setDisable(!bean.isAbp());
				if(bean.isAbp()) {
					nwkSKeyField.setText(bean.getNwkSKey());
					appSKeyField.setText(bean.getAppSKey());
				}
				lastNonceField.setText(bean.getLastDevNonce());
				fcntUpField.setText(Integer.toString(bean.getFCounterUplink()));
				fcntDownField.setText(Integer.toString(bean.getFCounterDownlink()));
				stateChoice.getSelectionModel().select(bean.getState());
				nbDownlinkField.setText(Integer.toString(bean.getNbDownlinkFrame()));
				for(int i=0;i<registeredFrameFields.length;i++) {
					// Class A devices get only A in each frame's class choice; every other class
					// gets both A and C.
					if(bean.getDeviceClass()==DeviceClass.CLASS_A.getValue()) {
						registeredFrameClasses[i].getItems().clear();
						registeredFrameClasses[i].getItems().add("A");
					} else {
						registeredFrameClasses[i].getItems().clear();
						registeredFrameClasses[i].getItems().addAll("A", "C");
					}
					// A slot with no frame shows EMPTY, no port and the first mode and class.
					if(bean.getDownlinkFrame(i)!=null) {
						registeredFrameFields[i].setText(bean.getDownlinkFrame(i).getPayload());
						registeredFrameModes[i].getSelectionModel().select(bean.getDownlinkFrame(i).getMode());
						registeredFrameClasses[i].getSelectionModel().select(bean.getDownlinkFrame(i).getMacClass());
						registeredFramePorts[i].setText(Integer.toString(bean.getDownlinkFrame(i).getPort()));
					} else {
						registeredFrameFields[i].setText("EMPTY");
						registeredFrameModes[i].getSelectionModel().selectFirst();
						registeredFrameClasses[i].getSelectionModel().selectFirst();
						registeredFramePorts[i].setText("");
					}
				}
				
			}
		});
	}
	
	/**
	 * Hands the work to StatsUpdater, queued on the FX thread, because that class writes this
	 * window's fields directly.
	 */
	public void updateStats(final LoRaDevice bean) {
		Platform.runLater(new StatsUpdater(this, bean));
	}
	
	/**
	 * Resets every context field on the FX thread. The add row goes back to its defaults: empty
	 * payload, port 2, and the first mode and class.
	 */
	public void clearContext() {
		Platform.runLater(new Runnable() {
			public void run() {
				addressField.clear();
				nwkSKeyField.clear();
				appSKeyField.clear();
				lastNonceField.clear();
				fcntUpField.clear();
				fcntDownField.clear();
				stateChoice.getSelectionModel().selectFirst();
				nbDownlinkField.clear();
				for(int i=0;i<registeredFrameFields.length;i++) {
					registeredFrameFields[i].clear();
					registeredFramePorts[i].clear();
					registeredFrameModes[i].getSelectionModel().selectFirst();
					registeredFrameClasses[i].getSelectionModel().selectFirst();
				}
				dlPayloadField.clear();
				dlPortField.setText("2");
				dlModeChoice.getSelectionModel().selectFirst();
				dlClassChoice.getSelectionModel().selectFirst();
			}
		});
	}
	
	/**
	 * Empties every statistics field on the FX thread before a new device's figures arrive.
	 */
	public void clearStats() {
		Platform.runLater(new Runnable() {
			public void run() {
				statsIndexField.clear();
				missedUpField.clear();
				missedDownField.clear();
				for(int i=0;i<channelFreqFields.length;i++) {
					channelFreqFields[i].clear();
					channelRateFields[i].clear();
					channelCountFields[i].clear();
					channelUsageFields[i].clear();
				}
			}
		});
	}
	
	/**
	 * While a dump is open, asks the gateway to read the devices again; otherwise it does nothing.
	 */
	public void refreshGateway() {
		Platform.runLater(new Runnable() {
			public void run() {
				if(isDumping()) {
					gateway.sendReadDeviceCommand();
				}
			}
		});
	}
	
	/**
	 * Queued with runLater like dumpDevice, so a close requested after some device writes runs
	 * after them, because runLater keeps submission order.
	 */
	public void closeDump() {
		Platform.runLater(new Runnable() {
			public void run() {
				if(isDumping()) {
					dumpWriter.close();
					setDumping(false);
				}
			}
		});
	}
	
	/**
	 * Writes one YAML document per device by hand, with string fields in single quotes and numbers
	 * and booleans bare, and does nothing when no dump is open.
	 */
	public void dumpDevice(final LoRaDevice device) {
		Platform.runLater(new Runnable() {
			public void run() {
		
				if(isDumping()) {
					dumpWriter.print("---\ndeviceUid: '");
					dumpWriter.print(device.getDeviceUid() + "'\nappKey: '");
					dumpWriter.print(device.getAppKey() + "'\nabp: ");
					dumpWriter.print(device.isAbp() + "\ndeviceAddress: '");
					dumpWriter.print(device.getDeviceAddress() + "'\nnwkSKey: '");
					dumpWriter.print(device.getNwkSKey() + "'\nappSKey: '");
					dumpWriter.print(device.getAppSKey() + "'\ndeviceClass: ");
					dumpWriter.print(device.getDeviceClass() + "\nfcounterSize: ");
					dumpWriter.print(device.getFcounterSize() + "\nsequenceCheck: ");
					dumpWriter.print(device.isSequenceCheck() + "\nrx1DataRateOffset: ");
					dumpWriter.print(device.getRx1DataRateOffset() + "\nrx2DataRate: ");
					dumpWriter.print(device.getRx2DataRate() + "\nciphered: ");
					dumpWriter.print(device.isCiphered() + "\nrx1Delay: ");
					dumpWriter.print(device.getRx1Delay() + "\nmaxTxPower: ");
					dumpWriter.print(device.getMaxTxPower() + "\nnbTransmission: ");
					dumpWriter.print(device.getNbTransmission() + "\nrxW2Frequency: ");
					dumpWriter.print(device.getRxW2Frequency() + "\nlastDevNonce: '");
					dumpWriter.print(device.getLastDevNonce() + "'\nFCounterUplink: ");
					dumpWriter.print(device.getFCounterUplink() + "\nFCounterDownlink: ");
					dumpWriter.print(device.getFCounterDownlink() + "\nstate: ");
					// Any state above 1 is written as 2, so the file only ever holds 0, 1 or 2;
					// for example, state 5 is saved as 2.
					if(device.getState()>1)
						dumpWriter.print("2" + "\ndownlinkAckTx: ");
					else
						dumpWriter.print(device.getState() + "\ndownlinkAckTx: ");
					dumpWriter.print(device.getDownlinkAckTx() + "\n");
					// Flushes after every device, so the file holds each device written so far
					// even before closeDump runs.
					dumpWriter.flush();
				}
			}
		});
		
	}

	public boolean isDumping() {
		return dumping;
	}

	public void setDumping(boolean saveDeviceInfoState) {
		this.dumping = saveDeviceInfoState;
	}

}
