package tags;

import fr.cytafen.gateway.GatewayController;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Minimize, maximize/restore and close buttons for the title bar of the undecorated main window.
 */
public class WindowButtons extends HBox {

	Stage stage;

	private boolean maximized = false;
	// Bounds to restore when leaving the maximized state
	private Rectangle2D restoreBounds;

	/**
	 * Close fires the stage's close request, which the controller's close handler serves.
	 */
	public WindowButtons(final Stage stage, GatewayController controller) {
		super(4);
		this.stage = stage;

		Button minimizeButton = new Button("_");
		minimizeButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				stage.setIconified(true);
			}
		});

		Button maximizeButton = new Button("\u25A1");
		maximizeButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				toggleMaximize();
			}
		});

		// The close request reaches the stage's close handler, which disconnects, closes the event
		// log and exits.
		Button closeButton = new Button("X");
		closeButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
			}
		});

		getChildren().addAll(minimizeButton, maximizeButton, closeButton);
	}

	/**
	 * The window has no decorations for a window manager to maximize, so it is resized to the visual
	 * bounds of the screen it is on, and back to its former bounds.
	 */
	public void toggleMaximize() {
		if (maximized) {
			stage.setX(restoreBounds.getMinX());
			stage.setY(restoreBounds.getMinY());
			stage.setWidth(restoreBounds.getWidth());
			stage.setHeight(restoreBounds.getHeight());
		} else {
			restoreBounds = new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
			Rectangle2D screenBounds = Screen.getScreensForRectangle(restoreBounds).get(0).getVisualBounds();
			stage.setX(screenBounds.getMinX());
			stage.setY(screenBounds.getMinY());
			stage.setWidth(screenBounds.getWidth());
			stage.setHeight(screenBounds.getHeight());
		}
		maximized = !maximized;
	}

	public boolean isMaximized() {
		return maximized;
	}
}
