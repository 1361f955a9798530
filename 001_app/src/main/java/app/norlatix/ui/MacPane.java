/*
 * Edits the gateway's MAC settings in a vertical form of text fields, two combo boxes and a check
 * box. As an Observer, update copies a notified MacConfig into the controls on the JavaFX thread.
 * encodeConfig reads the controls back, stores them in the model's MacConfig and returns that
 * object's serialized text. The hex fields carry two characters per byte, converted by toHex and
 * fromHex.
 */
package app.norlatix.ui;

import app.config.MacConfig;
import fr.cytafen.common.controls.HexaNumericTextField;
import fr.cytafen.common.controls.NumericTextField;
import model2.GatewayModel;

import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Edits the MAC settings: update() fills the fields from a MacConfig, and encodeConfig() writes them
 * back into the model's MacConfig, whose extra bytes pass through unchanged.
 */
public class MacPane extends VBox implements Observer {

	TextField networkIdField;
	TextField routerPortField;
	ComboBox<Integer> rxPacketModeBox;
	ComboBox<Integer> rxPacketFormatBox;
	CheckBox dcOffBox;
	TextField appKeyField;
	TextField appEuiField;

	GatewayModel model;

	/**
	 * Controls are added in display order, each after its label.
	 */
	public MacPane(GatewayModel gwModel) {
		super();
		model = gwModel;

		setPadding(new Insets(8));
		setSpacing(5);

		getChildren().add(new Label("Network Id"));
		// The 6 matches the text toHex gives for a 3-byte network id, such as 000013.
		networkIdField = new HexaNumericTextField(6);
		networkIdField.setMaxWidth(120);
		getChildren().add(networkIdField);

		getChildren().add(new Label("Router Port"));
		routerPortField = new NumericTextField(3);
		routerPortField.setMaxWidth(120);
		getChildren().add(routerPortField);

		getChildren().add(new Label("Rx Packet Mode"));
		rxPacketModeBox = new ComboBox<Integer>();
		rxPacketModeBox.getItems().addAll(MacConfig.MODE_VALUES);
		getChildren().add(rxPacketModeBox);

		getChildren().add(new Label("Rx Packet Format"));
		rxPacketFormatBox = new ComboBox<Integer>();
		rxPacketFormatBox.getItems().addAll(MacConfig.FORMAT_VALUES);
		getChildren().add(rxPacketFormatBox);

		dcOffBox = new CheckBox("DC Off");
		getChildren().add(dcOffBox);

		getChildren().add(new Label("App Key"));
		appKeyField = new HexaNumericTextField(32);
		appKeyField.setPrefWidth(260);
		appKeyField.setMaxWidth(260);
		getChildren().add(appKeyField);

		getChildren().add(new Label("App EUI"));
		appEuiField = new HexaNumericTextField(16);
		appEuiField.setMaxWidth(160);
		getChildren().add(appEuiField);
	}

	@Override
	public void update(Observable o, Object arg) {
		// Only an exact MacConfig is accepted; the forward config this pane also observes is left
		// to its own pane.
		if (o.getClass().equals(MacConfig.class)) {
			final MacConfig macCfg = (MacConfig) o;
			// update runs on whichever thread notified, so the controls are set inside runLater,
			// and macCfg is final so the Runnable can capture it.
			Platform.runLater(new Runnable() {
				public void run() {
					networkIdField.setText(toHex(macCfg.getNwkId()));
					routerPortField.setText(Integer.toString(macCfg.getRouterPort()));
					rxPacketModeBox.getSelectionModel().select(Integer.valueOf(macCfg.getRxPacketMode()));
					rxPacketFormatBox.getSelectionModel().select(Integer.valueOf(macCfg.getRxPacketFormat()));
					dcOffBox.setSelected(macCfg.getDcOff() != 0);
					appKeyField.setText(toHex(macCfg.getAppKey()));
					appEuiField.setText(toHex(macCfg.getAppEui()));
				}
			});
		}
	}

	/**
	 * Every field must be filled: a short hex field throws StringIndexOutOfBoundsException, an
	 * empty port NumberFormatException and an unselected mode or format NullPointerException.
	 */
	public String encodeConfig() {
		MacConfig macCfg = model.getGatewayConfig().getMacConfig();
		// Every control is converted before any setter runs, so a throw here leaves the model's
		// MacConfig unchanged. The byte counts come from the current arrays, not from the length
		// of the text.
		short[] nwkId = fromHex(networkIdField.getText(), macCfg.getNwkId().length);
		short[] appKey = fromHex(appKeyField.getText(), macCfg.getAppKey().length);
		short[] appEui = fromHex(appEuiField.getText(), macCfg.getAppEui().length);
		int routerPort = Integer.parseInt(routerPortField.getText());
		int rxPacketMode = rxPacketModeBox.getSelectionModel().getSelectedItem().intValue();
		int rxPacketFormat = rxPacketFormatBox.getSelectionModel().getSelectedItem().intValue();

		macCfg.setNwkId(nwkId);
		macCfg.setRouterPort(routerPort);
		macCfg.setRxPacketMode(rxPacketMode);
		macCfg.setRxPacketFormat(rxPacketFormat);
		// Written as 1 or 0, while update shows any non-zero DC off as checked.
		macCfg.setDcOff(dcOffBox.isSelected() ? 1 : 0);
		macCfg.setAppKey(appKey);
		macCfg.setAppEui(appEui);

		return macCfg.serialize();
	}

	private static String toHex(short[] bytes) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Each element becomes two upper-case digits, so {0x70, 0xB3} gives 70B3.
			text.append(String.format("%02X", bytes[i]));
		}
		return text.toString();
	}

	private static short[] fromHex(String text, int size) {
		short[] bytes = new short[size];
		for (int i = 0; i < size; i++) {
			// Characters 2i and 2i+1 make byte i, so 000014 with size 3 gives {0x00, 0x00, 0x14}.
			// Characters past 2*size are ignored.
			bytes[i] = Short.parseShort(text.substring(2 * i, 2 * (i + 1)), 16);
		}
		return bytes;
	}
}
