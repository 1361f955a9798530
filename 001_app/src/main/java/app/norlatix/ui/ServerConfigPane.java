/*
 * Edits an SnetConfig made of two ServerInfo blocks, one for the data server and one for the
 * security server, plus a hex security key. For each server the name field's listener disables the
 * four IP octet fields whenever a name is entered and enables them when the name is empty. update
 * fills every field from an observed SnetConfig on the JavaFX thread and applies the same disable
 * rule. encodeConfig parses the fields into a new SnetConfig and serializes it. The two TTL fields
 * are never added to the layout: they only carry the loaded TTLs through to encodeConfig.
 */
package app.norlatix.ui;

import app.config.ServerInfo;
import app.config.SnetConfig;
import fr.cytafen.common.controls.HexaNumericTextField;
import fr.cytafen.common.controls.LimitedTextField;
import fr.cytafen.common.controls.NumericTextField;

import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ServerConfigPane extends VBox implements Observer {
	
	ServerInfo serverInfoCache;

	TextField serverNameField;
	/**
	 * The array is created as NumericTextField[], so storing any other TextField subtype in it
	 * throws ArrayStoreException.
	 */
	TextField[] ipFields = new NumericTextField[4];
	TextField dataServerTtlField;
	TextField dataServerPortField;
	TextField dataServerPeriodField;
	
	TextField secuServerNameField;
	TextField[] secuIpFields = new NumericTextField[4];
	TextField secuServerTtlField;
	TextField secuServerPortField;
	TextField secuServerPeriodField;
	TextField securityKeyField;
	

	public ServerConfigPane() {
		super();
		
		setPadding(new Insets(8));
		setSpacing(5);
		
		Label dataServerLabel = new Label("Data Server information");
		dataServerLabel.setId("label-title");
		getChildren().add(dataServerLabel);
		getChildren().add(new Label("Server name"));
		serverNameField = new LimitedTextField(64);
		serverNameField.setMaxWidth(350);
		
		getChildren().add(serverNameField);
		// This rule runs on every text change, including text set by update. An empty name enables
		// the four octet fields, and any other text disables them.
		serverNameField.textProperty().addListener(new ChangeListener<String>() {
			
			public void onServerNameChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				
				if (newValue.length() == 0) {
					for (int i = 0; i < ipFields.length; i++) {
						ipFields[i].setDisable(false);
					}	
				} else {
					for (int i = 0; i < ipFields.length; i++) {
						ipFields[i].setDisable(true);
					}
				}
			}

			@Override
			public void changed(ObservableValue<? extends String> value, String o,
					String o1) {
				// Passes the new value on, and onServerNameChanged decides from its length alone.
				onServerNameChanged(value, o, o1);
				
			}
		});
		
		final Label ipLabel = new Label("IP @");
		getChildren().add(ipLabel);
		HBox elementBox = new HBox();	
		elementBox.setSpacing(2);
		// The four address octets are stored in the server's ip array, one short each. Three
		// digits allow 0–999.
		for (int i = 0; i < ipFields.length; i++) {
			// NumericTextField accepts 0-3 chars
			ipFields[i] = new NumericTextField(3);
			ipFields[i].setPrefWidth(60);
			elementBox.getChildren().add(ipFields[i]);
		}	
		getChildren().add(elementBox);
		
		// Left out of the pane, so the user cannot edit it. encodeConfig parses whatever update
		// last wrote here, and the field stays empty until the first update, so the parse throws
		// NumberFormatException.
		dataServerTtlField = new NumericTextField();
		dataServerTtlField.setMaxWidth(120);
		
		final Label portLabel = new Label("Port");
		getChildren().add(portLabel);
		dataServerPortField = new NumericTextField();
		dataServerPortField.setMaxWidth(120);
		getChildren().add(dataServerPortField);
		
		final Label periodLabel = new Label("Period (s)");
		getChildren().add(periodLabel);
		dataServerPeriodField = new NumericTextField();
		dataServerPeriodField.setMaxWidth(120);
		getChildren().add(dataServerPeriodField);
		
		Label secuServerLabel = new Label("Security Server information");
		secuServerLabel.setId("label-title");
		getChildren().add(secuServerLabel);
		getChildren().add(new Label("Server name"));
		secuServerNameField = new LimitedTextField(64);
		secuServerNameField.setMaxWidth(350);

		
		getChildren().add(secuServerNameField);
		
		// Applies the same name/IP rule as the data server, to the security server's octet fields.
		secuServerNameField.textProperty().addListener(new ChangeListener<String>() {
			
			public void onSecuNameChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				
				if (newValue.length() == 0) {
					for (int i = 0; i < secuIpFields.length; i++) {
						secuIpFields[i].setDisable(false);
					}	
				} else {
					for (int i = 0; i < secuIpFields.length; i++) {
						secuIpFields[i].setDisable(true);
					}
				}
			}

			@Override
			public void changed(ObservableValue<? extends String> value, String o,
					String o1) {
				onSecuNameChanged(value, o, o1);
				
			}
		});
		getChildren().add(new Label("IP @"));
		elementBox = new HBox();	
		elementBox.setSpacing(2);
		
		for (int i = 0; i < secuIpFields.length; i++) {
			// NumericTextField accepts 0-3 chars
			secuIpFields[i] = new NumericTextField(3);
			secuIpFields[i].setPrefWidth(60);
			elementBox.getChildren().add(secuIpFields[i]);
		}	
		getChildren().add(elementBox);
		
		// Not added to the pane, like dataServerTtlField. It keeps the loaded TTL for encodeConfig.
		secuServerTtlField = new NumericTextField();
		secuServerTtlField.setMaxWidth(120);
		getChildren().add(new Label("Port"));
		secuServerPortField = new NumericTextField();
		secuServerPortField.setMaxWidth(120);
		getChildren().add(secuServerPortField);
		getChildren().add(new Label("Period (s)"));
		secuServerPeriodField = new NumericTextField();
		secuServerPeriodField.setMaxWidth(120);		
		getChildren().add(secuServerPeriodField); 
				
		Label sKeyLabel = new Label("Security Key");
		getChildren().add(sKeyLabel);		
		elementBox = new HBox();
		elementBox.setSpacing(2);		
		// Accepts up to 32 hex characters, two per key byte.
		securityKeyField = new HexaNumericTextField(32);
		securityKeyField.setPrefWidth(260);
		elementBox.getChildren().add(securityKeyField);
		getChildren().add(elementBox);
		
	}
	
	@Override
	public void update(Observable o, Object arg) {
		
		// Acts only when the observable's exact class is SnetConfig, and posts every field write
		// to the JavaFX thread.
		if (o.getClass().equals(SnetConfig.class)) {
			final SnetConfig snetCfg = (SnetConfig) o;
			Platform.runLater(new Runnable() {
				public void run() {			
					// The name is held as a char array, which String.valueOf turns into the
					// field's text.
					serverNameField.setText(String.valueOf( snetCfg.getDataServer().getName() ));
					for (int i = 0; i < ipFields.length; i++) {
						ipFields[i].setText(Short.toString( snetCfg.getDataServer().getIp()[i] ));
						// Applies the same rule as the name listener from the name just set, so
						// the octet fields are disabled whenever a name is present.
						if (serverNameField.getText().length() != 0) {
							ipFields[i].setDisable(true);
						} else {
							ipFields[i].setDisable(false);
						}
					}
					dataServerTtlField.setText(Long.toString( snetCfg.getDataServer().getTtl() ));
					dataServerPortField.setText(Integer.toString( snetCfg.getDataServer().getPort() ));
					dataServerPeriodField.setText(Integer.toString( snetCfg.getDataServer().getPeriod() ));
					
					secuServerNameField.setText(String.valueOf( snetCfg.getSecuServer().getName() ));
					for (int i = 0; i < secuIpFields.length; i++) {
						secuIpFields[i].setText(Short.toString( snetCfg.getSecuServer().getIp()[i] ));
						if (secuServerNameField.getText().length() != 0) {
							secuIpFields[i].setDisable(true);
						} else {
							secuIpFields[i].setDisable(false);
						}						
					}
					secuServerTtlField.setText(Long.toString( snetCfg.getSecuServer().getTtl() ));
					secuServerPortField.setText(Integer.toString( snetCfg.getSecuServer().getPort() ));
					secuServerPeriodField.setText(Integer.toString( snetCfg.getSecuServer().getPeriod() ));
					
					// The first byte replaces the old text and the following bytes are appended,
					// each as two upper-case hex digits, so {0x0A, 0xFF} shows as "0AFF". Index 0
					// is read with no guard, so the key must have at least one element.
					securityKeyField.setText( String.format("%02X", snetCfg.getSecuKey()[0]) );
					for (int i = 1; i < snetCfg.getSecuKey().length; i++) {
						securityKeyField.appendText( String.format("%02X", snetCfg.getSecuKey()[i]) );
					}
				}
			});
		}
	}
	
	/**
	 * Every field is parsed with no check first, so empty or non-numeric text throws
	 * NumberFormatException. The octet fields are parsed even while disabled, so they must still
	 * hold numbers when a name is used.
	 */
	public String encodeConfig() {
		SnetConfig snetCfg = new SnetConfig();
		
		ServerInfo dataServInfo = new ServerInfo();
		dataServInfo.setName(serverNameField.getText().toCharArray());
		short[] ip = new short[4];
		for (int i = 0; i < ipFields.length; i++) {
			// Three digits allow values up to 999, and no check against 255 is made here.
			ip[i] = Short.parseShort(ipFields[i].getText());
		}
		dataServInfo.setIp(ip);
		dataServInfo.setTtl(Long.parseLong(dataServerTtlField.getText()));
		dataServInfo.setPort(Integer.parseInt(dataServerPortField.getText()));
		dataServInfo.setPeriod(Integer.parseInt(dataServerPeriodField.getText()));
		snetCfg.setDataServer(dataServInfo);
		
		ServerInfo secuServInfo = new ServerInfo();
		secuServInfo.setName(secuServerNameField.getText().toCharArray());
		ip = new short[4];
		for (int i = 0; i < secuIpFields.length; i++) {
			ip[i] = Short.parseShort(secuIpFields[i].getText());
		}
		secuServInfo.setIp(ip);
		secuServInfo.setTtl(Long.parseLong(secuServerTtlField.getText()));
		secuServInfo.setPort(Integer.parseInt(secuServerPortField.getText()));
		secuServInfo.setPeriod(Integer.parseInt(secuServerPeriodField.getText()));
		snetCfg.setSecuServer(secuServInfo);
		
		// The key length comes from a default SnetConfig. Byte i is read from characters 2i to
		// 2i+2, so a key text shorter than twice that length throws
		// StringIndexOutOfBoundsException.
		short[] sKey = new short[snetCfg.getSecuKey().length];
		for (int i = 0; i < sKey.length; i++) {
			sKey[i] = Short.parseShort(securityKeyField.getText().substring(2*i, 2*(i+1)), 16);
		}
		snetCfg.setSecuKey(sKey);
		
		return snetCfg.serialize();
	}
}
