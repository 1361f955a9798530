/*
 * Displays a GwUpdateConfig in five text fields and turns the fields back into a serialized
 * GwUpdateConfig string. The pane is an Observer: update copies the observed config's values into
 * the fields, and the two encode methods parse the field text into a fresh config. The version
 * field is disabled, so its text only changes through update. Which encoder a caller picks decides
 * whether the displayed version or a supplied one is sent.
 */
package app.norlatix.ui;

import app.config.GwUpdateConfig;
import fr.cytafen.common.controls.HexaNumericTextField;

import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Shows the gateway update settings: a read-only hex version, a period, and latitude, longitude
 * and altitude.
 */
public class GwUpdateConfigPane extends VBox implements Observer {
	
	/**
	 * Holds the version as eight upper-case hex digits, as written by update.
	 */
	TextField versionField; // hexa
	TextField periodField;
	TextField latitudeField;
	TextField longitudeField;
	TextField altitudeField;
	
	public GwUpdateConfigPane() {
		super();
		
		setPadding(new Insets(8));
		setSpacing(5);
		
		versionField = new HexaNumericTextField();
		versionField.setMaxWidth(120);
		versionField.setEditable(false);
		versionField.setDisable(true);
		getChildren().add(new Label("Version"));
		getChildren().add(versionField);
			
		periodField = new TextField();
		periodField.setMaxWidth(120);
		getChildren().add(new Label("Period (s)"));
		getChildren().add(periodField);
		
		latitudeField = new TextField();
		latitudeField.setMaxWidth(120);
		getChildren().add(new Label("GW Latitude"));
		getChildren().add(latitudeField);
		
		longitudeField = new TextField();
		longitudeField.setMaxWidth(120);
		getChildren().add(new Label("GW Longitude"));
		getChildren().add(longitudeField);
		
		altitudeField = new TextField();
		altitudeField.setMaxWidth(120);
		getChildren().add(new Label("GW Altitude"));
		getChildren().add(altitudeField);
		
	}
	
	/**
	 * Acts only when the observable's exact class is GwUpdateConfig, so subclasses are ignored.
	 * The writes are posted with Platform.runLater so that they run on the JavaFX thread,
	 * whichever thread notifies.
	 */
	@Override
	public void update(Observable o, Object arg) {


		if (o.getClass().equals(GwUpdateConfig.class)) {
			final GwUpdateConfig gwUpdateCfg = (GwUpdateConfig) o;
			Platform.runLater(new Runnable() {
				public void run() {		
					// %08X pads to eight digits, for example version 6699 is shown as 00001A2B.
					versionField.setText( String.format("%08X", gwUpdateCfg.getVersion()) );
					periodField.setText(Long.toString( gwUpdateCfg.getPeriod() ));
					latitudeField.setText(Float.toString( gwUpdateCfg.getLatitude() ));	
					longitudeField.setText(Float.toString( gwUpdateCfg.getLongitude() ));
					altitudeField.setText(Short.toString( gwUpdateCfg.getAltitude() ));
				}
			});
		}		
	}
	
	/**
	 * Each field is parsed with no check first, so empty or non-numeric text throws
	 * NumberFormatException. The version is parsed as a long and then cast to int, so "FFFFFFFF"
	 * becomes -1 instead of overflowing Integer.parseInt.
	 */
	public String encodeConfig() {
		GwUpdateConfig updateCfg = new GwUpdateConfig();
		
		updateCfg.setVersion((int) Long.parseLong(versionField.getText(), 16));
		updateCfg.setPeriod(Long.parseLong(periodField.getText()));
		updateCfg.setLatitude(Float.parseFloat(latitudeField.getText()));
		updateCfg.setLongitude(Float.parseFloat(longitudeField.getText()));
		updateCfg.setAltitude(Short.parseShort(altitudeField.getText()));
		// Both encoders set this end value to 0xFFFF.
		updateCfg.setEof(0xFFFF);
			
		return updateCfg.serialize();
	}
	
	/**
	 * Ignores the version field and uses newVersion, so the displayed version need not parse.
	 * Every other field is read as in encodeConfig.
	 */
	public String encodeConfigWithVersion(int newVersion) {
		GwUpdateConfig updateCfg = new GwUpdateConfig();
		
		updateCfg.setVersion(newVersion);
		updateCfg.setPeriod(Long.parseLong(periodField.getText()));
		updateCfg.setLatitude(Float.parseFloat(latitudeField.getText()));
		updateCfg.setLongitude(Float.parseFloat(longitudeField.getText()));
		updateCfg.setAltitude(Short.parseShort(altitudeField.getText()));
		updateCfg.setEof(0xFFFF);
			
		return updateCfg.serialize();
	}
}
