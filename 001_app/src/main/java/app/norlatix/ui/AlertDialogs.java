package app.norlatix.ui;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * Alert and confirmation dialogs of the application.
 */
public class AlertDialogs {

	/**
	 * Shows the alert on the JavaFX thread without waiting for it to be closed, so any thread may
	 * call it.
	 */
	public static void show(final String title, final String text, final AlertType type) {
		Platform.runLater(() -> {
			Alert alert = new Alert(type);
			alert.setTitle(title);
			alert.setHeaderText(null);
			alert.setContentText(text);
			alert.show();
		});
	}

	/**
	 * Waits for the user's answer, so it must be called on the JavaFX thread. Returns true when the
	 * yes button is chosen.
	 */
	public static boolean confirm(final String title, final String text, final AlertType type, final String yesLabel,
			final String noLabel, final String header) {
		ButtonType yesButton = new ButtonType(yesLabel, ButtonBar.ButtonData.YES);
		ButtonType noButton = new ButtonType(noLabel, ButtonBar.ButtonData.NO);
		Alert alert = new Alert(type, text, yesButton, noButton);
		alert.setTitle(title);
		alert.setHeaderText(header);
		Optional<ButtonType> result = alert.showAndWait();
		return result.isPresent() && result.get() == yesButton;
	}
}
