/*
 * Form for a DHCP configuration: it fills its fields from a DhcpConfig it observes, and turns the
 * field contents back into a serialized DhcpConfig on request. update writes the config values
 * into the fields on the JavaFX thread. The mode combo's listener then shows or hides the
 * static-address rows and forwards a changed mode code to the GatewayModel. buildConfig reads
 * every field back, so all of them must hold parseable text when it is called. updateDnsFields
 * separately enables or disables the DNS inputs from a mode code.
 */
package app.norlatix.ui;

import app.config.DhcpConfig;
import contracts.DhcpMode;
import fr.cytafen.common.controls.HexaNumericTextField;
import fr.cytafen.common.controls.NumericTextField;
import fr.cytafen.common.utils.Utils;
import model2.GatewayModel;

import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class DhcpConfigPane extends VBox implements Observer {

	TextField[] macFields = new HexaNumericTextField[6];
	TextField[] ipFields = new NumericTextField[4];
	/**
	 * Subnet mask octets are shown and parsed in hex, unlike the decimal IP, router and DNS
	 * octets; for example, 255 appears as "FF".
	 */
	TextField[] subnetFields = new HexaNumericTextField[4];
	TextField[] routerFields = new NumericTextField[4];
	HBox macBox, ipBox, subnetBox, routerBox, dns1Box, dns2Box;

	Label ipLabel, subnetLabel, routerLabel, dns1Label, dns2Label;

	ComboBox<DhcpMode> modeCombo;
	TextField period = new TextField();
	TextField[] dns1Fields = new NumericTextField[4];
	TextField[] dns2Fields = new NumericTextField[4];

	CheckBox ignorePing;

	public DhcpConfigPane(GatewayModel model) {
		setPadding(new Insets(8));
		setSpacing(5);

		Label macLabel = new Label("Source MAC @");
		getChildren().add(macLabel);

		macBox = new HBox();
		macBox.setSpacing(2);
		for (int i = 0; i < macFields.length; i++) {
			macFields[i] = new HexaNumericTextField(2);
			macFields[i].setPrefWidth(40);
			// The MAC fields are disabled, so their value comes only from update and is read back
			// unchanged by buildConfig.
			macFields[i].setDisable(true);
			macBox.getChildren().add(macFields[i]);
		}
		getChildren().add(macBox);

		Label periodLabel = new Label("Period (s)");
		getChildren().add(periodLabel);

		period.setPrefWidth(120);
		period.setMaxWidth(120);
		getChildren().add(period);

		Label icmpLabel = new Label("Ignore Ping");
		getChildren().add(icmpLabel);

		ignorePing = new CheckBox();
		getChildren().add(ignorePing);

		Label modeLabel = new Label("Mode");
		getChildren().add(modeLabel);

		modeCombo = new ComboBox<DhcpMode>();
		modeCombo.getItems().addAll(DhcpMode.all());
		modeCombo.setPrefWidth(120);
		modeCombo.setMaxWidth(120);
		// The listener reads ipBox, the labels and the other rows when it fires. Those fields are
		// assigned further down, and no value is selected before the constructor ends.
		modeCombo.valueProperty().addListener(new ChangeListener<DhcpMode>() {

			@Override
			public void changed(ObservableValue<? extends DhcpMode> observable, DhcpMode oldValue, DhcpMode newValue) {
				// Dynamic mode hides the address, router and DNS rows and disables the address
				// inputs; static mode restores them. Any other mode leaves visibility unchanged
				// but is still forwarded to the model.
				if (newValue.equals(DhcpMode.DYNAMIC)) {
					ipBox.setDisable(true);
					subnetBox.setDisable(true);
					routerBox.setDisable(true);

					ipBox.setVisible(false);
					subnetBox.setVisible(false);
					routerBox.setVisible(false);

					dns1Box.setVisible(false);
					dns2Box.setVisible(false);

					ipLabel.setVisible(false);
					subnetLabel.setVisible(false);
					routerLabel.setVisible(false);
					dns1Label.setVisible(false);
					dns2Label.setVisible(false);
				} else if (newValue.equals(DhcpMode.STATIC)) {
					ipBox.setDisable(false);
					subnetBox.setDisable(false);
					routerBox.setDisable(false);

					ipBox.setVisible(true);
					subnetBox.setVisible(true);
					routerBox.setVisible(true);

					dns1Box.setVisible(true);
					dns2Box.setVisible(true);

					ipLabel.setVisible(true);
					subnetLabel.setVisible(true);
					routerLabel.setVisible(true);
					dns1Label.setVisible(true);
					dns2Label.setVisible(true);
				}
				// Only a real change reaches the model, so re-selecting the current mode sends
				// nothing. A selection made by update still counts as a change and is forwarded.
				if (!newValue.equals(oldValue))
					model.setDhcpMode(newValue.getCode());
			}
		});
		getChildren().add(modeCombo);

		ipLabel = new Label("Source IP @");
		getChildren().add(ipLabel);

		ipBox = new HBox();
		ipBox.setSpacing(2);
		for (int i = 0; i < ipFields.length; i++) {
			ipFields[i] = new NumericTextField(3);
			ipFields[i].setPrefWidth(60);
			ipBox.getChildren().add(ipFields[i]);
		}
		getChildren().add(ipBox);

		subnetLabel = new Label("Subnet Mask");
		getChildren().add(subnetLabel);

		subnetBox = new HBox();
		subnetBox.setSpacing(2);
		for (int i = 0; i < subnetFields.length; i++) {
			subnetFields[i] = new HexaNumericTextField();
			subnetFields[i].setPrefWidth(60);
			subnetBox.getChildren().add(subnetFields[i]);
		}
		getChildren().add(subnetBox);

		routerLabel = new Label("Router IP @");
		getChildren().add(routerLabel);

		routerBox = new HBox();
		routerBox.setSpacing(2);
		for (int i = 0; i < routerFields.length; i++) {
			routerFields[i] = new NumericTextField(3);
			routerFields[i].setPrefWidth(60);
			routerBox.getChildren().add(routerFields[i]);
		}
		getChildren().add(routerBox);

		dns1Label = new Label("DNS 1 IP @");
		getChildren().add(dns1Label);

		dns1Box = new HBox();
		dns1Box.setSpacing(2);
		for (int i = 0; i < dns1Fields.length; i++) {
			dns1Fields[i] = new NumericTextField();
			dns1Fields[i].setPrefWidth(60);
			dns1Box.getChildren().add(dns1Fields[i]);
		}
		getChildren().add(dns1Box);

		dns2Label = new Label("DNS 2 IP @");
		getChildren().add(dns2Label);

		dns2Box = new HBox();
		dns2Box.setSpacing(2);
		for (int i = 0; i < dns2Fields.length; i++) {
			dns2Fields[i] = new NumericTextField();
			dns2Fields[i].setPrefWidth(60);
			dns2Box.getChildren().add(dns2Fields[i]);
		}
		getChildren().add(dns2Box);

	}

	@Override
	public void update(Observable o, Object arg) {
		// The class must match exactly, so a subclass of DhcpConfig is ignored. The notification
		// may arrive on any thread, so the field writes are posted with runLater.
		if (o.getClass().equals(DhcpConfig.class)) {
			final DhcpConfig dhcpCfg = (DhcpConfig) o;
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < macFields.length; i++) {
						// Each byte is printed as two upper-case hex digits; for example, a value
						// of 10 shows as "0A".
						macFields[i].setText(String.format("%02X", dhcpCfg.getMac()[i]));
					}
					for (int i = 0; i < ipFields.length; i++) {
						ipFields[i].setText(Short.toString(dhcpCfg.getIp()[i]));
					}
					for (int i = 0; i < subnetFields.length; i++) {
						subnetFields[i].setText(String.format("%02X", dhcpCfg.getSubnetMask()[i]));
					}
					for (int i = 0; i < routerFields.length; i++) {
						routerFields[i].setText(Short.toString(dhcpCfg.getGateway()[i]));
					}
					// A mode code that matches neither STATIC nor DYNAMIC leaves the combo's
					// previous selection in place.
					if (dhcpCfg.getMode() == DhcpMode.STATIC.getCode())
						modeCombo.getSelectionModel().select(DhcpMode.STATIC);
					else if (dhcpCfg.getMode() == DhcpMode.DYNAMIC.getCode())
						modeCombo.getSelectionModel().select(DhcpMode.DYNAMIC);
					ignorePing.setSelected(dhcpCfg.isIcmpResponseIgnored());
					period.setText(Integer.toString(dhcpCfg.getPeriod()));
					for (int i = 0; i < dns1Fields.length; i++) {
						dns1Fields[i].setText(Short.toString(dhcpCfg.getDns1()[i]));
					}
					for (int i = 0; i < dns2Fields.length; i++) {
						dns2Fields[i].setText(Short.toString(dhcpCfg.getDns2()[i]));
					}
				}
			});

		}
	}

	/**
	 * Builds a new DhcpConfig from the current field text and returns its serialized form; the
	 * model is not touched. Short.parseShort throws NumberFormatException on empty or non-numeric
	 * text, such as an unfilled IP field.
	 */
	public String buildConfig() {

		DhcpConfig dhcpCfg = new DhcpConfig();

		short mac[] = new short[6];
		for (int i = 0; i < macFields.length; i++) {
			mac[i] = (short) Utils.getInt8FromString(macFields[i].getText(), 0);
		}
		dhcpCfg.setMac(mac);

		short ip[] = new short[4];
		for (int i = 0; i < ipFields.length; i++) {
			ip[i] = Short.parseShort(ipFields[i].getText());
		}
		dhcpCfg.setIp(ip);

		short sn[] = new short[4];
		for (int i = 0; i < subnetFields.length; i++) {
			// Radix 16 mirrors the "%02X" display, so "FF" parses back to 255.
			sn[i] = Short.parseShort(subnetFields[i].getText(), 16);
		}
		dhcpCfg.setSubnetMask(sn);

		short gw[] = new short[4];
		for (int i = 0; i < routerFields.length; i++) {
			gw[i] = Short.parseShort(routerFields[i].getText());
		}
		dhcpCfg.setGateway(gw);

		// A mode must be selected. The ignore-ping checkbox is folded into the mode as bit 0x80;
		// for example, a code of 0x01 with the box checked gives 0x81.
		int mode = modeCombo.getSelectionModel().getSelectedItem().getCode();
		if (ignorePing.isSelected()) {
			mode |= 0x80;
		}

		dhcpCfg.setMode(mode);
		dhcpCfg.setPeriod(Integer.parseInt(period.getText()));

		short dns1[] = new short[4];
		for (int i = 0; i < dns1Fields.length; i++) {
			dns1[i] = Short.parseShort(dns1Fields[i].getText());
		}
		dhcpCfg.setDns1(dns1);

		short dns2[] = new short[4];
		for (int i = 0; i < dns2Fields.length; i++) {
			dns2[i] = Short.parseShort(dns2Fields[i].getText());
		}
		dhcpCfg.setDns2(dns2);

		return dhcpCfg.serialize();
	}

	/**
	 * Enables or disables both DNS rows from a raw mode code, on the JavaFX thread. The dynamic
	 * code disables them and any other code enables them.
	 */
	public void updateDnsFields(final int dhcpMode) {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				if (dhcpMode == DhcpMode.DYNAMIC.getCode()) {
					for (int i = 0; i < dns1Fields.length; i++) {
						dns1Fields[i].setDisable(true);
					}
					for (int i = 0; i < dns2Fields.length; i++) {
						dns2Fields[i].setDisable(true);
					}
				} else {
					for (int i = 0; i < dns1Fields.length; i++) {
						dns1Fields[i].setDisable(false);
					}
					for (int i = 0; i < dns2Fields.length; i++) {
						dns2Fields[i].setDisable(false);
					}
				}
			}
		});
	}

}
