/*
 * Form for the forward configuration: it observes a ForwardConfig to fill its fields and builds a
 * serialized ForwardConfig from them on request. The sync section and the gateway EUI row start
 * hidden. updateSyncVisibility shows the sync section from a gateway mode bit, and update shows
 * the EUI row only when the loaded config carries one. The gwEuiEnabled flag set by update decides
 * whether buildConfig emits an EUI, and the GatewayModel decides where that EUI comes from.
 */
package app.norlatix.ui;

import app.config.ForwardConfig;
import contracts.RxChannel;
import fr.cytafen.common.controls.HexaNumericTextField;
import fr.cytafen.common.controls.NumericTextField;
import fr.cytafen.common.utils.Utils;
import model2.GatewayModel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ForwardConfigPane extends VBox implements Observer {

	TextField frequencyField;
	TextField timestampOffsetField;
	TextField sfField;
	TextField statPeriodField;

	DatePicker syncDatePicker;
	Spinner<Integer> hourSpinner;
	Spinner<Integer> minuteSpinner;
	ComboBox<RxChannel> channelCombo;
	TextField syncLengthField;
	TextField[] syncFrameFields = new HexaNumericTextField[2];

	/**
	 * Copied from the last loaded config. It stays false until update runs, so buildConfig leaves
	 * the EUI out before any config is loaded.
	 */
	boolean gwEuiEnabled;
	HBox gwEuiBox;
	TextField[] gwEuiFields = new HexaNumericTextField[8];

	VBox syncBox;
	GatewayModel model;

	public ForwardConfigPane(GatewayModel gwModel) {

		setPadding(new Insets(8));
		setSpacing(5);

		model = gwModel;
		
		getChildren().add(new Label("Downlink frequency"));
		frequencyField = new NumericTextField();
		frequencyField.setMaxWidth(120);
		getChildren().add(frequencyField);
		getChildren().add(new Label("Downlink Timestamp offset"));
		timestampOffsetField = new NumericTextField();
		timestampOffsetField.setMaxWidth(80);
		getChildren().add(timestampOffsetField);
		getChildren().add(new Label("Downlink SF"));
		sfField = new NumericTextField();
		sfField.setMaxWidth(120);
		getChildren().add(sfField);
		getChildren().add(new Label("Stat Period (30 sec period)"));
		statPeriodField = new NumericTextField();
		statPeriodField.setMaxWidth(120);
		getChildren().add(statPeriodField);

		syncBox = new VBox();
		syncBox.setSpacing(5);

		syncBox.getChildren().add(new Label("Sync Date (in seconds since 1st january 2015)"));

		HBox syncDateHBox = new HBox();
		syncDateHBox.setSpacing(5);
		syncDatePicker = new DatePicker(LocalDate.of(2015, 1, 1));
		syncDateHBox.getChildren().add(new Label("Date: "));
		syncDateHBox.getChildren().add(syncDatePicker);

		// The spinners are bounded to 0..23 and 0..59, the ranges LocalTime.of accepts in
		// buildConfig.
		hourSpinner = new Spinner<Integer>(0, 23, 0);
		hourSpinner.setEditable(true);
		hourSpinner.setMaxWidth(60);
		syncDateHBox.getChildren().add(new Label("Hour: "));
		syncDateHBox.getChildren().add(hourSpinner);
		minuteSpinner = new Spinner<Integer>(0, 59, 0);
		minuteSpinner.setEditable(true);
		minuteSpinner.setMaxWidth(60);
		syncDateHBox.getChildren().add(new Label("Minute: "));
		syncDateHBox.getChildren().add(minuteSpinner);

		syncBox.getChildren().add(syncDateHBox);

		syncBox.getChildren().add(new Label("Sync Channel (Rx context ID)"));
		channelCombo = new ComboBox();
		channelCombo.getItems().addAll(RxChannel.all());
		channelCombo.setMaxWidth(160);
		syncBox.getChildren().add(channelCombo);

		syncBox.getChildren().add(new Label("Sync Length (length of Rx Frame)"));
		syncLengthField = new NumericTextField();
		syncLengthField.setMaxWidth(60);
		syncBox.getChildren().add(syncLengthField);

		syncBox.getChildren().add(new Label("First bytes of Rx Synchro Frame"));
		for (int i = 0; i < syncFrameFields.length; i++) {
			syncFrameFields[i] = new HexaNumericTextField();
			syncFrameFields[i].setMaxWidth(60);
			syncBox.getChildren().add(syncFrameFields[i]);
		}
		syncBox.setVisible(false);
		getChildren().add(syncBox);

		gwEuiBox = new HBox();
		gwEuiBox.setSpacing(2);
		gwEuiBox.getChildren().add(new Label("Gateway EUI:  "));
		for (int i = 0; i < gwEuiFields.length; i++) {
			gwEuiFields[i] = new HexaNumericTextField(2);
			gwEuiFields[i].setPrefWidth(60);
			gwEuiBox.getChildren().add(gwEuiFields[i]);
		}
		gwEuiBox.setVisible(false);
		getChildren().add(gwEuiBox);

	}

	@Override
	public void update(Observable o, Object arg) {
		// The class must match exactly, so subclasses are ignored. The field writes are posted to
		// the JavaFX thread because the notification may come from another thread.
		if (o.getClass().equals(ForwardConfig.class)) {
			final ForwardConfig fwdCfg = (ForwardConfig) o;
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					frequencyField.setText(Long.toString(fwdCfg.getFrequency()));
					timestampOffsetField.setText(Short.toString(fwdCfg.getTsOffset()));
					sfField.setText(Integer.toString(fwdCfg.getSpreadingFactor()));
					statPeriodField.setText(Integer.toString(fwdCfg.getStatPeriod()));

					syncDatePicker.setValue(fwdCfg.getSyncDate());
					hourSpinner.getValueFactory().setValue(fwdCfg.getSyncTime().getHour());
					minuteSpinner.getValueFactory().setValue(fwdCfg.getSyncTime().getMinute());
					channelCombo.getSelectionModel().select(fwdCfg.getSyncChannel());
					syncLengthField.setText(Integer.toString(fwdCfg.getSyncLength()));
					// The loop bound is the config's sync frame length, which must not exceed the
					// two syncFrameFields.
					for (int i = 0; i < fwdCfg.getSyncFrame().length; i++) {
						syncFrameFields[i].setText(String.format("%02X", fwdCfg.getSyncFrame()[i]));
					}
					// Remembered for buildConfig; the EUI row is shown only when an EUI is
					// present.
					gwEuiEnabled = fwdCfg.isGatewayEuiPresent();
					if (fwdCfg.isGatewayEuiPresent()) {
						for (int i = 0; i < gwEuiFields.length; i++) {
							gwEuiFields[i].setText(String.format("%02X", fwdCfg.getGatewayEui()[i]));
						}
						gwEuiBox.setVisible(true);
					} else {
						gwEuiBox.setVisible(false);
					}
				}
			});
		}
	}

	/**
	 * Parses every field into a new ForwardConfig and returns its serialized form. Empty or
	 * non-numeric text throws NumberFormatException, and so does a value beyond the target type,
	 * such as 40000 for the short timestamp offset.
	 */
	public String buildConfig() {
		ForwardConfig fwdCfg = new ForwardConfig();
		fwdCfg.setFrequency(Long.parseLong(frequencyField.getText()));
		fwdCfg.setTsOffset(Short.parseShort(timestampOffsetField.getText()));
		fwdCfg.setSpreadingFactor(Integer.parseInt(sfField.getText()));
		fwdCfg.setStatPeriod(Integer.parseInt(statPeriodField.getText()));
		// Seconds are always zero because only the hour and minute are entered. A date and a
		// channel must be selected.
		fwdCfg.setSyncDateTime(LocalDateTime.of(syncDatePicker.getValue(), LocalTime.of(hourSpinner.getValue(), minuteSpinner.getValue())));
		fwdCfg.setSyncChannel(channelCombo.getSelectionModel().getSelectedItem().getId());
		fwdCfg.setSyncLength(Integer.parseInt(syncLengthField.getText()));
		// The length is taken from a fresh ForwardConfig, and each field is parsed as hex; for
		// example, "A5" gives 165.
		int[] syncFrame = new int[fwdCfg.getSyncFrame().length];
		for (int i = 0; i < syncFrame.length; i++) {
			syncFrame[i] = Integer.parseInt(syncFrameFields[i].getText(), 16);
		}
		fwdCfg.setSyncFrame(syncFrame);
		if (gwEuiEnabled) {
			fwdCfg.setGatewayEuiPresent(gwEuiEnabled);
			// Bit 0 of the radio mode chooses the EUI source. When it is clear, the typed fields
			// are used; when it is set, the EUI already held in the model's forward config is
			// reused.
			if((model.getGatewayConfig().getRadioConfig().getMode() & 1) == 0){
				short gwEui[] = new short[8];
				for (int i = 0; i < gwEuiFields.length; i++) {
					gwEui[i] = (short) Utils.getInt8FromString(gwEuiFields[i].getText(), 0);
				}
				fwdCfg.setGatewayEui(gwEui);
			}
			else{
				// use generated Gateway EUI
				fwdCfg.setGatewayEui(model.getGatewayConfig().getForwardConfig().getGatewayEui());
			}
		}

		return fwdCfg.serialize();
	}

	/**
	 * Shows the sync section when bit 0x04 of the mode is set, on the JavaFX thread; for example,
	 * mode 6 shows it and mode 3 hides it.
	 */
	public void updateSyncVisibility(final int gatewayMode) {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				if ((gatewayMode & 0x04) == 0x04)
					syncBox.setVisible(true);
				else
					syncBox.setVisible(false);
			}
		});

	}

}
