/*
 * Edits an RxFilterConfig: an offset, a mask count from 0 to 4, a mask length, and up to eight hex
 * mask fields. Both combo boxes send their action events to handle, which goes through
 * onSelectionChanged to refreshMaskLengthItems and applyMaskLimits. Those methods rebuild the
 * allowed lengths, show one field per mask and cap each field at two hex characters per byte.
 * update loads a config into the controls, and encodeConfig reads them back into one flat byte
 * array, mask after mask. Both encodeConfig and refreshMaskLengthItems unbox the combo selections,
 * so each box needs a selected value before they run.
 */
package app.norlatix.ui;

import app.config.RxFilterConfig;
import fr.cytafen.common.controls.HexaNumericTextField;
import fr.cytafen.common.controls.NumericTextField;

import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class RadioRxFilterPane extends VBox implements Observer, EventHandler<ActionEvent> {
	
	TextField offsetField;
	ComboBox<Integer> maskLengthBox;
	Integer[] maskNumberValues = {0, 1, 2, 3, 4};
	Integer[] maskLengthValues = {0, 1, 2, 3, 4, 5, 6, 7, 8};
	ComboBox<Integer> maskNumberBox;
	/**
	 * One field per mask, each holding maskLen bytes as two hex characters per byte. Only the
	 * first maskNb fields are visible.
	 */
	HexaNumericTextField[] maskFields = new HexaNumericTextField[8];
	
	public RadioRxFilterPane() {
		super();
		
		setPadding(new Insets(8));
		setSpacing(5);

		// RadioFilterCfg offset field
		getChildren().add(new Label("Offset"));
		offsetField = new NumericTextField();
		offsetField.setMaxWidth(80);
		getChildren().add(offsetField);

		// RadioFilterCfg mask number box
		getChildren().add(new Label("Mask Number"));
		maskNumberBox = new ComboBox<Integer>();
		maskNumberBox.getItems().addAll(maskNumberValues);
		maskNumberBox.setMaxWidth(80);
		// Both combos share this handler, and onSelectionChanged tells them apart by event source.
		maskNumberBox.setOnAction(this);
		getChildren().add(maskNumberBox);
		
		// RadioFilterCfg mask length box
		getChildren().add(new Label("Mask Length"));
		maskLengthBox = new ComboBox<Integer>();
		maskLengthBox.getItems().addAll(maskLengthValues);
		maskLengthBox.setMaxWidth(80);
		maskLengthBox.setOnAction(this);
		getChildren().add(maskLengthBox);

		// RadioFilterCfg maskX fields
		getChildren().add(new Label("Mask"));
		for (int i=0; i<maskFields.length; i++) {
			maskFields[i] = new HexaNumericTextField();
			maskFields[i].setMaxWidth(80);
			maskFields[i].setVisible(false); // n'afficher que si le nombre de masques le necessite
			getChildren().add(maskFields[i]);
		}	
	}
	
	@Override
	public void update(Observable o, Object arg) {
		
		if (o.getClass().equals(RxFilterConfig.class)) {
			final RxFilterConfig radioRxFilterCfg = (RxFilterConfig) o;
			Platform.runLater(new Runnable() {
				public void run() {
					offsetField.setText(Integer.toString( radioRxFilterCfg.getOffset() ));
					// The mask number is selected and the length list rebuilt for it before the
					// length is selected, so the list offers the lengths allowed for that count.
					maskNumberBox.getSelectionModel().select( new Integer(radioRxFilterCfg.getMaskNb()) );
					refreshMaskLengthItems();
					maskLengthBox.getSelectionModel().select( new Integer(radioRxFilterCfg.getMaskLen()) );
					applyMaskLimits(radioRxFilterCfg.getMaskLen());
					for (int i=0; i < radioRxFilterCfg.getMaskNb(); i++) {
						maskFields[i].setVisible(true);
						maskFields[i].setText("");
						
						for (int j=0; j<radioRxFilterCfg.getMaskLen(); j++) {
							// Mask i byte j sits at index i*maskLen+j. With maskLen 2, mask 1
							// starts at index 2, and bytes 0x0A and 0xFF are shown as "0AFF".
							maskFields[i].appendText(String.format("%02X", radioRxFilterCfg.getMask()[i*radioRxFilterCfg.getMaskLen()+j]));
						}
					}
					// Hides and empties every field past the mask count, up to the eighth.
					for (int i = radioRxFilterCfg.getMaskNb(); i<8; i++) {
						maskFields[i].setVisible(false);
						maskFields[i].setText("");
						
					}
				}
			});
		}
	}
	
	public String encodeConfig() {
		RxFilterConfig radioRxFilterCfg = new RxFilterConfig();		
		radioRxFilterCfg.setOffset( Integer.parseInt(offsetField.getText()) );
		radioRxFilterCfg.setMaskLen( maskLengthBox.getSelectionModel().getSelectedItem().intValue());
		radioRxFilterCfg.setMaskNb( maskNumberBox.getSelectionModel().getSelectedItem().intValue() );
		
		// The array takes its size from a default RxFilterConfig's mask, and slots past
		// maskNb*maskLen stay 0.
		int array[] = new int[radioRxFilterCfg.getMask().length];
		for (int i=0; i<(radioRxFilterCfg.getMaskNb()); i++) {
			for (int j=0; j<radioRxFilterCfg.getMaskLen(); j++) {
				// Byte j is read from characters 2j to 2j+2, so "0AFF" gives 10 for j=0 and 255
				// for j=1. Text shorter than 2*maskLen throws StringIndexOutOfBoundsException.
				array[i*radioRxFilterCfg.getMaskLen()+j] = Integer.parseInt(maskFields[i].getText().substring(2*j, 2*(j+1)), 16);
			}
		}
		radioRxFilterCfg.setMask(array);
			
		return radioRxFilterCfg.serialize();
	}
	
	/**
	 * Sets the lengths allowed for the selected mask count, so that count × length never exceeds 8
	 * bytes: 1×8, 2×4, 3×2 and 4×2. A count of 0 allows only length 0. The method then shows or
	 * hides the mask fields to match the count.
	 */
	private void refreshMaskLengthItems() {
		// The index is taken before clear() because clearing the items drops the selection.
		int index = maskLengthBox.getSelectionModel().getSelectedIndex();
		maskLengthBox.getItems().clear();
		// Unboxes the selected count, so the mask number box must have a selection here.
		switch (maskNumberBox.getSelectionModel().getSelectedItem()) {
		case 0:
			maskLengthBox.getItems().add(new Integer(0));
			maskLengthBox.getSelectionModel().selectFirst();
			break;
		
		case 1:
			maskLengthBox.getItems().addAll(maskLengthValues);
			break;
			
		case 2:
			maskLengthBox.getItems().addAll(new Integer[] {1, 2, 3, 4});
			break;
			
		case 3:
		case 4:
			maskLengthBox.getItems().addAll(new Integer[] {1, 2});
			break;
			
		default:
			break;
		}
		
		// Keeps the previous position, not the previous value. Index 3 (value 3 in the 0–8 list)
		// becomes value 4 in the {1,2,3,4} list. With no previous position the first is taken.
		if (index >= 0 && index < maskLengthBox.getItems().size()) {
			maskLengthBox.getSelectionModel().select(index);
		} else {
			maskLengthBox.getSelectionModel().selectFirst();
		}
		
		// configurer le nombre de zones de masquage...
		for (int i = 0 ; i <  maskNumberBox.getSelectionModel().getSelectedItem().intValue(); i++) {
			maskFields[i].setVisible(true);
		}
		
		for (int i = maskNumberBox.getSelectionModel().getSelectedItem(); i < 8 ; i ++) {
			maskFields[i].setVisible(false);
		}
	
	}

	/**
	 * The updates are posted with runLater. A change of count rebuilds the length list first, so
	 * the limits are then applied with the new length. A change of length only resets the limits.
	 */
	public void onSelectionChanged(ActionEvent event) {
		if (event.getSource() == maskNumberBox) {
			Platform.runLater(new Runnable() {
				public void run() {
					refreshMaskLengthItems();
					applyMaskLimits(maskLengthBox.getSelectionModel().getSelectedItem().intValue());
				}
			});
		} else if (event.getSource() == maskLengthBox) {
			Platform.runLater(new Runnable() {
				public void run() {
					applyMaskLimits(maskLengthBox.getSelectionModel().getSelectedItem().intValue());
				}
			});
	
		}
	}

	/**
	 * Caps all eight fields, hidden ones too, at two characters per byte, so a length of 3 allows
	 * 6 hex characters.
	 */
	protected void applyMaskLimits(int maskLength) {

		for (int i = 0; i < 8; i++) {
			maskFields[i].setLimitSize(maskLength * 2);
		}
		
	}


	/**
	 * The EventHandler entry point that forwards each combo action to onSelectionChanged.
	 */
	@Override
	public void handle(ActionEvent event) {
		onSelectionChanged(event);
		
	}
}
