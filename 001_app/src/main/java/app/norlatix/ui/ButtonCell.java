/*
 * Table cell that puts one shared button in every non-empty row and reports the clicked row's
 * index to a callback. The button is enabled only while the table, the column and the cell are all
 * editable.
 */
package app.norlatix.ui;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.util.Callback;

public class ButtonCell<S, T> extends TableCell<S, T> {

	private Button button;

	public ButtonCell(Callback<Integer, Void> pressedCallback) {
		this(pressedCallback, null, null);
	}

	/**
	 * The row index is read when the button is clicked, not when the cell is built, so a reused
	 * cell reports the row it currently shows.
	 */
	public ButtonCell(Callback<Integer, Void> pressedCallback, String buttonText, Node buttonGraphic) {
		button = new Button(buttonText, buttonGraphic);
		button.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
                pressedCallback.call(getTableRow().getIndex());
			}
		});
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setGraphic(null);
		} else {
			setGraphic(button);
			button.disableProperty().bind(Bindings.not(getTableView().editableProperty().and(getTableColumn().editableProperty()).and(editableProperty())));
		}
	}
}
