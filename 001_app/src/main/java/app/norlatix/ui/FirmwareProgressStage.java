/*
 * Utility window that shows firmware update progress as "done/total" text and a bar, then a final
 * success or failure state. The constructor opens it at once with an indeterminate bar.
 * setProgress or advance move the count, and showSuccess or showFailure end the run by enabling
 * the Close button. Counter updates happen on the caller's thread, while display changes are
 * posted to the JavaFX thread.
 */
package app.norlatix.ui;

import app.support.EventLogger;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class FirmwareProgressStage extends Stage {

	ProgressBar progressBar;
	Label statusLabel;
	Button closeButton;
	/**
	 * The total is fixed at construction; a total of 0 makes the bar ratio NaN or infinite.
	 */
	private int total;
	private int progress = 0;

	public FirmwareProgressStage(int _total) {
		super();
		total = _total;
		EventLogger.getInstance().log("FirmwareProgressStage " + _total);
		// Dialog properties
		Group root = new Group();
		Scene scene = new Scene(root, 240, 100);
		scene.getStylesheets().add("fr/cytafen/gateway/view/application.css");
		setScene(scene);
		initStyle(StageStyle.UTILITY);
		setTitle("Firmware Update Progress");

		Label label = new Label("Update ");
		statusLabel = new Label("");
		progressBar = new ProgressBar();
		// -1 puts the bar in JavaFX's indeterminate state, which lasts until the first count
		// arrives.
		progressBar.setProgress(-1);

		closeButton = new Button("Close");
		closeButton.setDisable(true);

		closeButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
				close();
			}
		});

		VBox vBox = new VBox();

		vBox.setSpacing(5);
		vBox.setAlignment(Pos.CENTER);
		vBox.getChildren().addAll(label, statusLabel, progressBar, closeButton);

		scene.setRoot(vBox);

		show();
	}

	public void setProgress(final int index) {
		progress = index;
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				statusLabel.setText(index + "/" + total);
				// For example, index 10 of a total of 40 shows "10/40" and a bar at 0.25.
				progressBar.setProgress((double) index / (double) total);
			}
		});
	}

	public void advance() {
		progress++;
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				// progress is read when the runnable runs, not when advance is called, so several
				// quick calls may all display the latest count.
				statusLabel.setText(progress + "/" + total);
				progressBar.setProgress((double) progress / (double) total);
			}
		});
	}

	public int getTotal() {
		return total;
	}
	
	public int getProgress() {
		return progress;
	}

	public void showFailure() {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				statusLabel.setText("Failure");
				// A failure resets the bar to empty, whereas showSuccess leaves it where it was.
				progressBar.setProgress(0);
				closeButton.setDisable(false);
			}
		});
	}

	public void showSuccess() {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				statusLabel.setText("Successful");
				closeButton.setDisable(false);
			}
		});
	}

}
