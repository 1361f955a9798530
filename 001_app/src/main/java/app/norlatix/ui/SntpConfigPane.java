/*
 * Edits an SntpConfig: a server name, four address octets, a TTL, a period, a timezone and a
 * repeat count. The name field's listener disables the octet fields while a name is entered.
 * update copies an observed SntpConfig into the fields on the JavaFX thread and applies the same
 * rule. encodeConfig parses all the fields into a new SntpConfig and serializes it. The TTL and
 * timezone fields are never placed in the layout, so they only carry the loaded values from update
 * through to encodeConfig.
 */
package app.norlatix.ui;

import app.config.SntpConfig;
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

/**
 * Edits the SNTP server name, address, period and repeat, and serializes them as an SntpConfig.
 */
public class SntpConfigPane extends VBox implements Observer {

	TextField sntpNameField;
	/**
	 * Created as NumericTextField[], so storing any other TextField subtype in it throws
	 * ArrayStoreException.
	 */
	TextField[] sntpIpFields = new NumericTextField[4];
	TextField ttlField;
	TextField periodField;
	TextField tzField;
	TextField repeatField;

	public SntpConfigPane() {
		super();

		setPadding(new Insets(8));
		setSpacing(5);

		getChildren().add(new Label("SNTP name"));
		sntpNameField = new LimitedTextField(64);
		sntpNameField.setMaxWidth(350);

		getChildren().add(sntpNameField);
		
		// An empty name enables the four octet fields, and any other text disables them. The rule
		// also runs when update sets the name.
		sntpNameField.textProperty().addListener(new ChangeListener<String>() {
			
			public void onSntpNameChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				
				if (newValue.length() == 0) {
					for (int i = 0; i < sntpIpFields.length; i++) {
						sntpIpFields[i].setDisable(false);
					}	
				} else {
					for (int i = 0; i < sntpIpFields.length; i++) {
						sntpIpFields[i].setDisable(true);
					}
				}
			}

			@Override
			public void changed(ObservableValue<? extends String> value, String o,
					String o1) {
				onSntpNameChanged(value, o, o1);
				
			}
		});
		
		final Label ipLabel = new Label("IP @");
		getChildren().add(ipLabel);
		HBox elementBox = new HBox();	
		elementBox.setSpacing(2);
		
		for (int i = 0; i < sntpIpFields.length; i++) {
			// NumericTextField accepts 0-3 chars
			sntpIpFields[i] = new NumericTextField(3);
			sntpIpFields[i].setPrefWidth(60);
			elementBox.getChildren().add(sntpIpFields[i]);
		}	
		getChildren().add(elementBox);
		
		final Label ttlLabel = new Label("TTL (in seconds)");
		// Not added to the pane, so the user cannot edit it. Until update fills it the text is
		// empty, and encodeConfig's parse then throws NumberFormatException.
		ttlField = new NumericTextField();
		ttlField.setMaxWidth(120);
		
		final Label periodLabel = new Label("Period (in minutes)");
		getChildren().add(periodLabel);
		periodField = new NumericTextField();
		periodField.setMaxWidth(120);
		getChildren().add(periodField);
		
		final Label tzLabel = new Label("TZ");
		// Not added to the pane, and it holds only what update writes. The same empty-text failure
		// applies in encodeConfig.
		tzField = new NumericTextField();
		tzField.setMaxWidth(120);
		
		final Label repeatLabel = new Label("Repeat");
		getChildren().add(repeatLabel);
		repeatField = new NumericTextField();
		repeatField.setMaxWidth(120); 
		getChildren().add(repeatField);

		
	}
	
	@Override
	public void update(Observable o, Object arg) {
		
		// Only an exact SntpConfig is accepted; the fields are written on the FX thread.
		if (o.getClass().equals(SntpConfig.class)) {
			final SntpConfig sntpCfg = (SntpConfig) o;
			Platform.runLater(new Runnable() {
				public void run() {
					sntpNameField.setText(String.valueOf( sntpCfg.getName() ));
					for (int i = 0; i < sntpIpFields.length; i++) {
						sntpIpFields[i].setText(Short.toString( sntpCfg.getIp()[i] ));
						// Repeats the name listener's rule after each octet is written.
						if (sntpNameField.getText().length() != 0) {
							sntpIpFields[i].setDisable(true);
						} else {
							sntpIpFields[i].setDisable(false);
						}
					}
					ttlField.setText(Long.toString( sntpCfg.getTtl() ));
					periodField.setText(Integer.toString( sntpCfg.getPeriod() ));
					tzField.setText(Integer.toString( sntpCfg.getTimezone() ));
					repeatField.setText(Integer.toString( sntpCfg.getRepeat() ));
				}
			});
		}
	}
	
	/**
	 * Parses all the fields with no checks first, the hidden TTL and timezone fields and any
	 * disabled octet fields included. Empty or non-numeric text in any of them throws
	 * NumberFormatException.
	 */
	public String encodeConfig() {
		SntpConfig sntpCfg = new SntpConfig();
		
		sntpCfg.setName(sntpNameField.getText().toCharArray());
		short[] ip = new short[4];
		for (int i = 0; i < sntpIpFields.length; i++) {
			// Three-digit octets are parsed as shorts, so values up to 999 pass with no check
			// against 255.
			ip[i] = Short.parseShort(sntpIpFields[i].getText());
		}
		sntpCfg.setIp(ip);
		sntpCfg.setTtl(Long.parseLong(ttlField.getText()));
		sntpCfg.setPeriod(Integer.parseInt(periodField.getText()));
		sntpCfg.setTimezone( Integer.parseInt(tzField.getText()));
		sntpCfg.setRepeat(Integer.parseInt(repeatField.getText()));
		
		return sntpCfg.serialize();
	}
}
