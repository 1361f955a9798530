/*
 * A JavaFX editor pane for a gateway's radio settings. It shows the shared mask, gateway mode, tx
 * id and radio count, and the receive settings of one radio at a time, chosen with toggle buttons.
 * The RadioConfig arrives through the Observer update callback, which stores it in config and
 * fills the controls on the JavaFX thread. Switching radios first writes the visible controls back
 * into the previous radio's RadioRxConfig, then loads the new one, so the controls act as an
 * editing window over config's array. formatAsString writes the header fields and the selected
 * radio into config and returns its serialized form, so update must have run first.
 */
package app.norlatix.ui;

import app.config.FskConfig;
import app.config.RadioConfig;
import app.config.RadioRxConfig;
import app.support.EventLogger;
import contracts.Bandwidth;
import contracts.GatewayMode;
import contracts.ModemType;
import contracts.SpreadingFactor;
import contracts.SyncWord;
import contracts.SyncWord.SyncWordKind;
import fr.cytafen.common.controls.HexaNumericTextField;
import fr.cytafen.common.controls.NumericTextField;
import model2.GatewayModel;

import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class RadioPane extends VBox implements Observer{

	TextField mask;
	ComboBox<GatewayMode> mode;
	TextField txId;
	TextField nbRadio;

	ToggleGroup radioGroup;
	/**
	 * One toggle per radio, RADIO_COUNT in all; each carries its index as user data, which is the
	 * index into config's RadioRxConfig array.
	 */
	ToggleButton[] radioButtons = new ToggleButton[RadioConfig.RADIO_COUNT];
	TextField frequency;
	ComboBox<Bandwidth> bandwidth;
	TextField preambleLength;
	CheckBox crcOn;
	ComboBox<ModemType> modemType;

	VBox modemPane;
	/**
	 * loraPane and fskPane are built once and swapped in and out of modemPane by updateModemPane,
	 * so their controls keep their values while detached.
	 */
	Node loraPane;
	ComboBox<SpreadingFactor> spreadingFactor;
	TextField codingRate;
	CheckBox implicitHeader;
	CheckBox iqInverted;
	ComboBox<SyncWord.SyncWordKind> syncWordType;
	TextField syncWordOther;

	Node fskPane;
	TextField bandwidthAfc;
	TextField baudRate;
	CheckBox fixedLength;
	ComboBox<Integer> syncWordLength;
	/**
	 * One two-digit hex field per FSK sync word byte; all SYNC_WORD_SIZE fields are stored and
	 * loaded, but only the first syncWordLength are visible.
	 */
	TextField[] syncWordBytes = new HexaNumericTextField[FskConfig.SYNC_WORD_SIZE];

	/**
	 * Set by update and null before it, so switchRadio and formatAsString can only run after the
	 * first update.
	 */
	RadioConfig config;

	/**
	 * The model is used only by the mode listener, which writes the chosen mode bit into it.
	 */
	public RadioPane(GatewayModel model) {
		super();
		setPadding(new Insets(8));
		setSpacing(5);

		VBox northBox = new VBox();
		northBox.setPadding(new Insets(8));
		northBox.setSpacing(5);

		GridPane firstLineBox = new GridPane();
		firstLineBox.setVgap(5);
		firstLineBox.setHgap(5);

		mask=new HexaNumericTextField(2);
		mask.setMaxWidth(100);
		mask.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// A mask of "00" forces radio 0 and locks the modem to FSK; any other value only
				// unlocks the modem choice and leaves the radio and modem as they were.
				if(newValue.equals("00")) {
					radioGroup.selectToggle(radioButtons[0]);
					modemType.getSelectionModel().select(ModemType.FSK);
					modemType.setDisable(true);
				}
				if(!newValue.equals("00")) {
					modemType.setDisable(false);
				}
			}
		});
		firstLineBox.add(new Label("Mask"),0,0);
		firstLineBox.add(mask,0,1);

		mode=new ComboBox<>();
		mode.getItems().addAll(GatewayMode.all());
		firstLineBox.add(new Label("Mode"),1,0);
		firstLineBox.add(mode,1,1);
		mode.valueProperty().addListener(new ChangeListener<GatewayMode>() {

			@Override
			public void changed(ObservableValue<? extends GatewayMode> observable, GatewayMode oldValue,
					GatewayMode newValue) {
				// On the first selection oldValue is null, so equals is false and the model is
				// written. Example: model mode 6 with a selected mode of value 1 gives (6 & ~1) |
				// 1 = 7.
				if(!newValue.equals(oldValue)) {
					int gatewayMode=model.getGatewayMode();
					// replace bit 0 with the selected mode, keep the other bits
					gatewayMode=((gatewayMode & ~0x1) | newValue.getValue());
					model.setGatewayMode(gatewayMode);
					
				}

			}
		});

		txId = new TextField();
		txId.setMaxWidth(100);
		// txId and nbRadio are display only, yet formatAsString still parses their text back into
		// config.
		txId.setEditable(false);
		txId.setDisable(true);
		firstLineBox.add(new Label("Tx Id"),2,0);
		firstLineBox.add(txId,2,1);

		northBox.getChildren().add(firstLineBox);


		nbRadio=new NumericTextField(2);
		nbRadio.setMaxWidth(100);
		nbRadio.setDisable(true);
		northBox.getChildren().add(new Label("Nb Radio"));
		northBox.getChildren().add(nbRadio);

		HBox radioBox = new HBox();
		radioBox.setSpacing(2);
		radioGroup = new ToggleGroup();
		northBox.getChildren().add(new Label("Radio"));
		for(int i = 0 ; i<radioButtons.length; i++) {
			radioButtons[i] = new ToggleButton(String.valueOf(i));
			// The index is stored as an Integer and cast back to int wherever a toggle is turned
			// into a radio number.
			radioButtons[i].setUserData(i);
			radioGroup.getToggles().add(radioButtons[i]);
			radioBox.getChildren().add(radioButtons[i]);
		}
		northBox.getChildren().add(radioBox);

		radioGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {

			@Override
			public void changed(ObservableValue<? extends Toggle> observable, Toggle oldToggle, Toggle newToggle) {
				// A null new toggle means the selected button was clicked off. Its edits are stored
				// and it is selected again, so the shown radio always has a button.
				if(newToggle!=null) {
					if(oldToggle!=null) {
						// The previous radio's edits are stored before the new radio is loaded.
						switchRadio((int)(newToggle.getUserData()), (int)(oldToggle.getUserData()));
					}
					else {
						// With no previous toggle there is nothing to store, so -1 skips the store
						// phase.
						switchRadio((int)(newToggle.getUserData()),-1);
					}
				}
				else {
					// Storing and reloading the same index keeps the edits, and reselecting the
					// toggle fires this listener again with a non-null toggle.
					switchRadio((int)(oldToggle.getUserData()), (int)(oldToggle.getUserData()));
					radioGroup.selectToggle(oldToggle);
				}


			}
		});

		getChildren().add(northBox);
		// Both sub-panes exist before the modem pane is built, so any modem selection can attach
		// one of them.
		loraPane = createLoraPane();
		fskPane = createFskPane();
		getChildren().add(createModemPane());

	}

	private Node createModemPane() {
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

		modemPane = new VBox();
		modemPane.setSpacing(2);
		modemPane.setPadding(new Insets(8));
		modemPane.getChildren().add(new Label("Frequency"));
		frequency = new NumericTextField();
		frequency.setMaxWidth(120);
		modemPane.getChildren().add(frequency);
		modemPane.getChildren().add(new Label("Bandwidth"));
		bandwidth = new ComboBox<>();
		// Editable, so a bandwidth that is not in Bandwidth.all() can be typed. The store code
		// reads the editor text and saves such a value directly when Bandwidth.fromValue returns
		// null.
		bandwidth.setEditable(true);
		bandwidth.getItems().addAll(Bandwidth.all());
		bandwidth.setMaxWidth(120);
		modemPane.getChildren().add(bandwidth);

		modemPane.getChildren().add(new Label("Preambule Length"));
		preambleLength = new NumericTextField();
		preambleLength.setMaxWidth(120);
		modemPane.getChildren().add(preambleLength);
		crcOn = new CheckBox("CRC on");
		crcOn.setTextFill(Color.WHITE);
		modemPane.getChildren().add(crcOn);
		modemPane.getChildren().add(new Label("Modem Type"));

		modemType = new ComboBox<>();
		modemType.getItems().addAll(ModemType.all());
		modemType.valueProperty().addListener(new ChangeListener<ModemType>() {

			@Override
			public void changed(ObservableValue<? extends ModemType> observable, ModemType oldValue, ModemType newValue) {
				// A cleared selection gives null, and then no sub-pane is swapped.
				if(newValue!=null) {
					updateModemPane(oldValue,newValue);
				}

			}
		});

		modemPane.getChildren().add(modemType);

		scrollPane.setContent(modemPane);
		return scrollPane;
	}

	private VBox createLoraPane() {
		VBox vbox = new VBox();
		vbox.setSpacing(2);
		vbox.getChildren().add(new Label("Spreading Factor"));
		spreadingFactor = new ComboBox<>();
		spreadingFactor.getItems().addAll(SpreadingFactor.all());
		vbox.getChildren().add(spreadingFactor);
		vbox.getChildren().add(new Label("Coding Rate"));
		codingRate = new NumericTextField(2);
		codingRate.setMaxWidth(120);
		vbox.getChildren().add(codingRate);
		implicitHeader= new CheckBox("Implicit Header");
		implicitHeader.setTextFill(Color.WHITE);
		vbox.getChildren().add(implicitHeader);
		iqInverted = new CheckBox("Iq Inverted");
		iqInverted.setTextFill(Color.WHITE);
		vbox.getChildren().add(iqInverted);
		vbox.getChildren().add(new Label("Synchro Word"));
		HBox syncWordHBox = new HBox();
		syncWordType = new ComboBox<>();
		syncWordType.getItems().addAll(SyncWordKind.all());
		syncWordOther = new HexaNumericTextField();
		syncWordOther.setVisible(false);
		syncWordHBox.getChildren().addAll(syncWordType,syncWordOther);
		syncWordType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<SyncWord.SyncWordKind>() {

			@Override
			public void changed(ObservableValue<? extends SyncWordKind> observable, SyncWordKind oldValue,
					SyncWordKind newValue) {
				// PRIVATE_OTHER reveals the free hex field. Other kinds hide it and write their
				// value into it in lowercase hex, for example 18 as "12", because the stored LoRa
				// sync word is always parsed from syncWordOther.
				if(newValue == SyncWordKind.PRIVATE_OTHER) {
					syncWordOther.setVisible(true);
				}
				else {
					syncWordOther.setVisible(false);
					syncWordOther.setText(Integer.toHexString(newValue.getValue()));

				}
			}
		});
		vbox.getChildren().add(syncWordHBox);


		return vbox;
	}

	private VBox createFskPane() {
		VBox vbox = new VBox();
		vbox.setSpacing(2);
		vbox.getChildren().add(new Label("BandWidth AFC"));
		bandwidthAfc=new NumericTextField();
		bandwidthAfc.setMaxWidth(120);
		// Default shown until an FSK radio is loaded by switchRadio.
		bandwidthAfc.setText("8333");
		vbox.getChildren().add(bandwidthAfc);

		vbox.getChildren().add(new Label("BaudRate"));
		baudRate = new NumericTextField();

		baudRate.setMaxWidth(120);
		baudRate.setText("50000");
		vbox.getChildren().add(baudRate);

		fixedLength=new CheckBox("Fixed Length");
		fixedLength.setTextFill(Color.WHITE);
		vbox.getChildren().add(fixedLength);


		vbox.getChildren().add(new Label("Sync Word Length"));
		syncWordLength = new ComboBox<>();
		syncWordLength.setMaxWidth(60);
		// Items are the lengths 1 to SYNC_WORD_SIZE, so a selected index is the length minus 1,
		// which the store and load code rely on.
		for(int i = 1 ; i<=syncWordBytes.length; i++) {
			syncWordLength.getItems().add(new Integer(i));
		}
		vbox.getChildren().add(syncWordLength);

		//SyncWord = Array
		HBox hbox = new HBox();
		hbox.setSpacing(2);
		vbox.getChildren().add(new Label("Sync Word"));
		for(int i = 0; i<syncWordBytes.length; i++) {
			syncWordBytes[i]=new HexaNumericTextField(2);
			syncWordBytes[i].setMaxWidth(40);
			hbox.getChildren().add(syncWordBytes[i]);

		}
		// The default word uses the first three bytes; the rest start as hidden "00" fields so
		// they still parse in base 16 on a store.
		syncWordBytes[0].setText("C1");
		syncWordBytes[1].setText("94");
		syncWordBytes[2].setText("C1");
		for(int i = 3; i<FskConfig.SYNC_WORD_SIZE; i++) {
			syncWordBytes[i].setText("00");
			syncWordBytes[i].setVisible(false);
		}
		syncWordLength.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Integer>() {

			@Override
			public void changed(ObservableValue observable, Integer oldIndex, Integer newIndex) {
				// newIndex is the selected length, not an index: with length 2, fields 0 and 1 are
				// shown and the rest hidden, keeping their text.
				for(int i = 0; i < newIndex ; i++) {
					syncWordBytes[i].setVisible(true);
				}
				for(int i = newIndex; i<FskConfig.SYNC_WORD_SIZE; i++) {
					syncWordBytes[i].setVisible(false);
				}

			}
		});
		// Index 2 is length 3, matching the three default bytes.
		syncWordLength.getSelectionModel().select(2);
		vbox.getChildren().add(hbox);
		return vbox;

	}

	/**
	 * The pane of the old type is removed before the new one is added; on the first selection
	 * oldValue is null and nothing is removed.
	 */
	protected void updateModemPane(ModemType oldValue, ModemType newValue) {
		if (oldValue == ModemType.LORA) {
			modemPane.getChildren().remove(loraPane);
			
		}
		else if(oldValue == ModemType.FSK) {
			modemPane.getChildren().remove(fskPane);
		}
		if(newValue == ModemType.LORA) {
			modemPane.getChildren().add(loraPane);
		}
		else if(newValue == ModemType.FSK) {
			modemPane.getChildren().add(fskPane);
		}
	}



	/**
	 * Two phases: when oldRadioNb is not -1 the visible controls are written into that radio, then
	 * radioNb's values are loaded into the controls. Passing the same number for both stores and
	 * reloads one radio.
	 */
	protected void switchRadio(int radioNb, int oldRadioNb) {

		//storing the edited values of the previously shown radio
		if(oldRadioNb!=-1) {
			config.getRadioRxConfigs()[oldRadioNb].setFrequency(Long.parseLong(frequency.getText()));
			// Read from the editor text, so a typed value counts even when it matches no item.
			long bandwidthValue = Long.parseLong(bandwidth.getEditor().getText());
			if(Bandwidth.fromValue(bandwidthValue)!=null) {
				// For a known value the stored bandwidth comes from the combo's selected item
				// rather than the parsed text.
				config.getRadioRxConfigs()[oldRadioNb].setBandWidth(bandwidth.getSelectionModel().getSelectedItem().getValue());

			}else {
				config.getRadioRxConfigs()[oldRadioNb].setBandWidth(bandwidthValue);

			}
			config.getRadioRxConfigs()[oldRadioNb].setPbLen(Integer.parseInt(preambleLength.getText()));
			config.getRadioRxConfigs()[oldRadioNb].setCrcOn(crcOn.isSelected());
			// The modem is stored as the combo index and loaded by selecting that same number, so
			// modem ids equal positions in ModemType.all(); index 0 is handled as FSK.
			config.getRadioRxConfigs()[oldRadioNb].setModem(modemType.getSelectionModel().getSelectedIndex());
			if (modemType.getSelectionModel().getSelectedIndex()==0) {
				//FSK
				config.getRadioRxConfigs()[oldRadioNb].getFskRxConfig().setBandWidth(Long.parseLong(bandwidthAfc.getText()));
				config.getRadioRxConfigs()[oldRadioNb].getFskRxConfig().setBaudRate(Long.parseLong(baudRate.getText()));
				config.getRadioRxConfigs()[oldRadioNb].getFskRxConfig().setFixedLength(fixedLength.isSelected());
				// The length is stored as the selected index plus 1, for example index 2 as length
				// 3.
				config.getRadioRxConfigs()[oldRadioNb].getFskRxConfig().setSynchroWordLength(syncWordLength.getSelectionModel().getSelectedIndex()+1);
				int[] sw = new int[FskConfig.SYNC_WORD_SIZE];
				for(int i = 0; i<FskConfig.SYNC_WORD_SIZE; i++) {
					// Every field, hidden ones included, is parsed in base 16, so a radio's bytes
					// beyond its length survive a switch.
					sw[i]=Integer.parseInt(syncWordBytes[i].getText(),16);
				}
				config.getRadioRxConfigs()[oldRadioNb].getFskRxConfig().setSynchroWord(sw);
			}
			else { //LoRa
				config.getRadioRxConfigs()[oldRadioNb].getLoraRxConfig().setSpreadingFactor(spreadingFactor.getSelectionModel().getSelectedItem().getValue());
				config.getRadioRxConfigs()[oldRadioNb].getLoraRxConfig().setCodingRate(Integer.parseInt(codingRate.getText()));
				config.getRadioRxConfigs()[oldRadioNb].getLoraRxConfig().setImplicitHdr(implicitHeader.isSelected());
				config.getRadioRxConfigs()[oldRadioNb].getLoraRxConfig().setIqInv(iqInverted.isSelected());
				// The LoRa sync word always comes from syncWordOther, which the kind listener
				// fills for the non-custom kinds.
				config.getRadioRxConfigs()[oldRadioNb].getLoraRxConfig().setSynchroWord(Integer.parseInt(syncWordOther.getText(),16));
			}
		}




		//Frequency
		frequency.setText(Long.toString(config.getRadioRxConfigs()[radioNb].getFrequency()));
		//BandWidth
		if (Bandwidth.fromValue(config.getRadioRxConfigs()[radioNb].getBandWidth()) != null) {
			// A known bandwidth selects its item; any other value is written only to the editor
			// text.
			bandwidth.getSelectionModel().select(Bandwidth.fromValue(config.getRadioRxConfigs()[radioNb].getBandWidth()));
		} else {
			bandwidth.getEditor().setText(Long.toString(config.getRadioRxConfigs()[radioNb].getBandWidth()));	
		}
		//preamble
		preambleLength.setText(Integer.toString(config.getRadioRxConfigs()[radioNb].getPbLen()));
		//crc set
		crcOn.setSelected(config.getRadioRxConfigs()[radioNb].isCrcOn());
		//modem type
		modemType.getSelectionModel().select(config.getRadioRxConfigs()[radioNb].getModem());
		//if fsk
		if(config.getRadioRxConfigs()[radioNb].getModem() == RadioRxConfig.MODEM_FSK_ID) {
			//BandWidth AFC
			bandwidthAfc.setText(Long.toString(config.getRadioRxConfigs()[radioNb].getFskRxConfig().getBandWidth()));

			//BaudRate
			baudRate.setText(Long.toString(config.getRadioRxConfigs()[radioNb].getFskRxConfig().getBaudRate()));
			//Fixed Length
			fixedLength.setSelected(config.getRadioRxConfigs()[radioNb].getFskRxConfig().isFixedLength());
			//Sync Word Length
			syncWordLength.getSelectionModel().select(config.getRadioRxConfigs()[radioNb].getFskRxConfig().getSynchroWordLength()-1);
			//Sync Word Bytes
			int synchroWordLength = config.getRadioRxConfigs()[radioNb].getFskRxConfig().getSynchroWordLength();
			// Only the first syncWordLength bytes are shown. The hidden fields hold this radio's
			// other bytes, which go back into its array on the next store.
			for(int i = 0; i<synchroWordLength; i++) {
				syncWordBytes[i].setVisible(true);
				// "%02X" pads to two uppercase hex digits, for example 5 becomes "05" and 148
				// becomes "94".
				syncWordBytes[i].setText(String.format("%02X",config.getRadioRxConfigs()[radioNb].getFskRxConfig().getSynchroWord()[i]));
			}
			for(int i = synchroWordLength; i<FskConfig.SYNC_WORD_SIZE; i++) {
				syncWordBytes[i].setVisible(false);
				syncWordBytes[i].setText(String.format("%02X",config.getRadioRxConfigs()[radioNb].getFskRxConfig().getSynchroWord()[i]));
			}
		}
		else {//LoRa
			//Spreading factor
			spreadingFactor.getSelectionModel().select(config.getRadioRxConfigs()[radioNb].getLoraRxConfig().getSpreadingFactor());
			//Coding Rate
			codingRate.setText(Integer.toString(config.getRadioRxConfigs()[radioNb].getLoraRxConfig().getCodingRate()));
			//Implicit Header
			implicitHeader.setSelected(config.getRadioRxConfigs()[radioNb].getLoraRxConfig().isImplicitHdr());
			//Iq Inverted
			iqInverted.setSelected(config.getRadioRxConfigs()[radioNb].getLoraRxConfig().isIqInv());
			//SyncWordType
			if (config.getRadioRxConfigs()[radioNb].getLoraRxConfig().getSynchroWord() == SyncWord.SyncWordKind.PUBLIC.getValue()) {
				// The stored word is compared with the PUBLIC and PRIVATE_DEFAULT values; anything
				// else is shown as PRIVATE_OTHER. Selecting a kind fires its listener, which may
				// rewrite syncWordOther, so the field is set again from config afterwards.
				syncWordType.getSelectionModel().select(SyncWord.SyncWordKind.PUBLIC);
			}
			else if (config.getRadioRxConfigs()[radioNb].getLoraRxConfig().getSynchroWord() == SyncWord.SyncWordKind.PRIVATE_DEFAULT.getValue()) {
				syncWordType.getSelectionModel().select(SyncWord.SyncWordKind.PRIVATE_DEFAULT);
			}
			else {
				syncWordType.getSelectionModel().select(SyncWord.SyncWordKind.PRIVATE_OTHER);

			}
			//syncWordOther
			syncWordOther.setText(Integer.toHexString(config.getRadioRxConfigs()[radioNb].getLoraRxConfig().getSynchroWord()));
		}
	}

	@Override
	public void update(Observable observable, Object arg) {
		// Only an object whose class is exactly RadioConfig is taken; subclasses are ignored.
		if(observable.getClass().equals(RadioConfig.class)) {
			config = (RadioConfig) observable;
			// config is replaced at once, but the controls are filled later on the JavaFX thread.
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					mask.setText(String.format("%02X",config.getMask()));
					// Bit 0 of the mode picks the combo item, and bit 1 locks the combo. Example:
					// mode 3 selects index 1 and disables it. Selecting an item fires the mode
					// listener, which writes the model.
					mode.getSelectionModel().select(config.getMode()&1);
					if((config.getMode() & 0x02) == 2) {
						mode.setDisable(true);
					}
					else {
						mode.setDisable(false);
					}
					txId.setText(Integer.toString(config.getTxId()));
					nbRadio.setText(Integer.toString(config.getNbRadio()));
					// The first nbRadio buttons are shown and the others hidden, so buttons hidden
					// by an earlier update come back.
					for(int i = 0; i<config.getNbRadio(); i++) {
						radioButtons[i].setVisible(true);
					}
					for(int i = config.getNbRadio(); i<RadioConfig.RADIO_COUNT;i++) {
						radioButtons[i].setVisible(false);
					}

					// Selecting radio 0 here fires the toggle listener, which already loads it
					// with switchRadio(0, -1).
					if(radioGroup.getSelectedToggle()==null){
							radioGroup.selectToggle(radioButtons[0]);
					}

					if(radioGroup.getSelectedToggle()!=null) {
						// Reloads the selected radio from the new config without storing, so edits
						// still on screen are replaced.
						switchRadio((int)radioGroup.getSelectedToggle().getUserData(),-1);
					}
				}
			});
		}

	}
	/**
	 * Writes the header fields and the selected radio into config; other radios were already
	 * stored when they were switched away from.
	 */
	public String formatAsString() {
		//Mask
		config.setMask(Integer.parseInt(mask.getText(),16));
		//Gateway mode
		int gatewayMode=config.getMode();
		// Same bit 0 merge as the mode listener, using the combo index: config mode 6 with index 1
		// gives 7.
		gatewayMode=((gatewayMode & ~0x1) | mode.getSelectionModel().getSelectedIndex());
		EventLogger.getInstance().log("RadioPane.formatAsString() gatewayMode: " + gatewayMode + " - old GW mode " + config.getMode());
		config.setMode(gatewayMode);
		//txId
		config.setTxId(Integer.parseInt(txId.getText()));
		//nbRadio
		config.setNbRadio(Integer.parseInt(nbRadio.getText()));
		// A selected toggle is assumed; update always selects one when none is selected.
		int radioSelected = (int)(radioGroup.getSelectedToggle().getUserData());
		//Frequency
		config.getRadioRxConfigs()[radioSelected].setFrequency(Long.parseLong(frequency.getText()));
		//Bandwidth
		long bandwidthValue = Long.parseLong(bandwidth.getEditor().getText());
		if(Bandwidth.fromValue(bandwidthValue)!=null) {
			config.getRadioRxConfigs()[radioSelected].setBandWidth(bandwidth.getSelectionModel().getSelectedItem().getValue());

		}else {
			config.getRadioRxConfigs()[radioSelected].setBandWidth(bandwidthValue);

		}
		//preambleLength
		config.getRadioRxConfigs()[radioSelected].setPbLen(Integer.parseInt(preambleLength.getText()));
		//crcON
		config.getRadioRxConfigs()[radioSelected].setCrcOn(crcOn.isSelected());
		//modemType
		config.getRadioRxConfigs()[radioSelected].setModem(modemType.getSelectionModel().getSelectedIndex());

		if (modemType.getSelectionModel().getSelectedIndex()==0) {
			//FSK
			config.getRadioRxConfigs()[radioSelected].getFskRxConfig().setBandWidth(Long.parseLong(bandwidthAfc.getText()));
			config.getRadioRxConfigs()[radioSelected].getFskRxConfig().setBaudRate(Long.parseLong(baudRate.getText()));
			config.getRadioRxConfigs()[radioSelected].getFskRxConfig().setFixedLength(fixedLength.isSelected());
			config.getRadioRxConfigs()[radioSelected].getFskRxConfig().setSynchroWordLength(syncWordLength.getSelectionModel().getSelectedIndex()+1);
			int[] sw = new int[FskConfig.SYNC_WORD_SIZE];
			for(int i = 0; i<FskConfig.SYNC_WORD_SIZE; i++) {
				sw[i]=Integer.parseInt(syncWordBytes[i].getText(),16);
			}
			config.getRadioRxConfigs()[radioSelected].getFskRxConfig().setSynchroWord(sw);
		}
		else { //LoRa
			config.getRadioRxConfigs()[radioSelected].getLoraRxConfig().setSpreadingFactor(spreadingFactor.getSelectionModel().getSelectedItem().getValue());
			config.getRadioRxConfigs()[radioSelected].getLoraRxConfig().setCodingRate(Integer.parseInt(codingRate.getText()));
			config.getRadioRxConfigs()[radioSelected].getLoraRxConfig().setImplicitHdr(implicitHeader.isSelected());
			config.getRadioRxConfigs()[radioSelected].getLoraRxConfig().setIqInv(iqInverted.isSelected());
			config.getRadioRxConfigs()[radioSelected].getLoraRxConfig().setSynchroWord(Integer.parseInt(syncWordOther.getText(),16));
		}
		// The result is config's own serialization, including every radio, not only the one shown.
		return config.serialize();
	}

}
