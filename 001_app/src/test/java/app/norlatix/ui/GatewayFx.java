package app.norlatix.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import fr.cytafen.gateway.ControllerProbe;
import fr.cytafen.gateway.GatewayController;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the program's own controller on the JavaFX thread and drives its windows as a user does,
 * against the gateway stand-in that stubs/gateway.sh starts.
 */
final class GatewayFx {

	static final Path STANDIN_DIR = Paths.get(setting("GATEWAY_STANDIN_DIR"));
	static final Path STANDIN_FILES = STANDIN_DIR.resolve("fs");

	static {
		Platform.startup(() -> Platform.setImplicitExit(false));
	}

	private GatewayFx() {
	}

	static String setting(String name) {
		String value = System.getenv(name);
		assertNotNull(value, name + " is not set: run the tests with bash stubs/gateway.sh test");
		return value;
	}

	static <T> T fx(Callable<T> action) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(action.call());
			} catch (Throwable ex) {
				result.completeExceptionally(ex);
			}
		});
		try {
			return result.get(20, TimeUnit.SECONDS);
		} catch (Exception ex) {
			throw new AssertionError(ex.getCause() != null ? ex.getCause() : ex);
		}
	}

	static void fx(Runnable action) {
		fx(() -> {
			action.run();
			return null;
		});
	}

	/** Runs an action that opens a modal dialog, without waiting for it. */
	static void later(Runnable action) {
		Platform.runLater(action);
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!fx(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(50);
		}
		// what the JavaFX thread was handed before the condition held runs before the caller goes on
		fx(() -> null);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}

	/** Opens the main window the way MainGateway does. */
	static GatewayConfigView open() {
		return fx(() -> {
			new GatewayController();
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window.getScene().getRoot() instanceof BorderPane
						&& ((BorderPane) window.getScene().getRoot()).getCenter() instanceof GatewayConfigView) {
					return (GatewayConfigView) ((BorderPane) window.getScene().getRoot()).getCenter();
				}
			}
			throw new AssertionError("main window not shown");
		});
	}

	/** Disconnects and hides every window, without the close handler's exit. */
	static void close(GatewayConfigView view) {
		fx(() -> {
			if (view.gatewayModel.isConnected()) {
				view.gatewayController.disconnect();
			}
			for (Window window : Window.getWindows().toArray(new Window[0])) {
				window.hide();
			}
		});
	}

	static void connectUdp(GatewayConfigView view) {
		String[] address = setting("GATEWAY_STANDIN_ADDRESS").split("\\.");
		waitForUdpPort();
		fx(() -> {
			view.mediaToggleGroup.selectToggle(view.mediaButtons[1]);
			for (int i = 0; i < 4; i++) {
				view.ipFields[i].setText(address[i]);
			}
			view.connectButton.fire();
		});
		waitForSession(view);
	}

	/**
	 * Waits until the program's UDP port is free again: a closed socket keeps it until the link's
	 * listener has left its receive, so a connect at once after a disconnect may find it in use.
	 */
	static void waitForUdpPort() {
		waitFor("the free UDP port", () -> {
			try (DatagramSocket socket = new DatagramSocket(2226)) {
				return true;
			} catch (SocketException ex) {
				return false;
			}
		}, 5000);
	}

	/** Waits for the session start: configuration, devices and file listing read. */
	static void waitForSession(GatewayConfigView view) {
		boolean resetLog = Files.exists(STANDIN_FILES.resolve("reset.log"));
		waitFor("the session start", () -> view.gatewayModel.getAppState() == 3 && idle(view), 15000);
		if (resetLog) {
			press(dialog("Reset log content"), "Keep Reset File");
		}
	}

	static boolean idle(GatewayConfigView view) {
		return ControllerProbe.idle(view.gatewayController);
	}

	/** Waits until the gateway received a command and the program handled every answer. */
	static void waitForAnswer(GatewayConfigView view, String command, int countBefore) {
		waitFor(command, () -> standInReceived(command) > countBefore && idle(view), 20000);
	}

	/** The showing dialog whose title, header or text holds the given text. */
	static DialogPane dialog(String text) {
		DialogPane[] found = new DialogPane[1];
		waitFor("a dialog with " + text, () -> {
			for (Window window : Window.getWindows()) {
				Node pane = window.isShowing() ? window.getScene().getRoot().lookup(".dialog-pane") : null;
				if (pane instanceof DialogPane && (contains(((Stage) window).getTitle(), text)
						|| contains(((DialogPane) pane).getHeaderText(), text)
						|| contains(((DialogPane) pane).getContentText(), text))) {
					found[0] = (DialogPane) pane;
					return true;
				}
			}
			return false;
		}, 25000);
		return found[0];
	}

	private static boolean contains(String value, String text) {
		return value != null && value.contains(text);
	}

	static void press(DialogPane pane, String buttonText) {
		fx(() -> {
			for (ButtonType type : pane.getButtonTypes()) {
				if (type.getText().equals(buttonText)) {
					((Button) pane.lookupButton(type)).fire();
					return;
				}
			}
			throw new AssertionError("no button " + buttonText);
		});
	}

	static void dismiss(DialogPane pane) {
		fx(() -> pane.getScene().getWindow().hide());
	}

	/** Fires a click, with its screen point, at a node on the JavaFX thread. */
	static void mouse(Node node, javafx.event.EventType<MouseEvent> type, double x, double y, int clicks) {
		Event.fireEvent(node, new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, clicks, false, false, false,
				false, true, false, false, true, false, true, null));
	}

	static void keys(Node node, KeyCode code) {
		Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, true, true, false, false));
	}

	/** Types a path into the native file dialog with the given title and accepts it. */
	static void chooseFile(String title, Path file) throws Exception {
		run("xdotool", "search", "--sync", "--onlyvisible", "--name", title, "windowfocus", "--sync");
		sleep(300);
		run("xdotool", "type", "--delay", "20", file.toAbsolutePath().toString());
		// a Return typed at once may be taken by the dialog's name completion
		sleep(800);
		run("xdotool", "key", "Return");
	}

	/** Stops (STOP) or resumes (CONT) the stand-in process. */
	static void signalStandIn(String signal) throws Exception {
		run("kill", "-" + signal, Files.readString(STANDIN_DIR.resolve("standin.pid")).trim());
	}

	/** How many times the stand-in received a line starting with the given text. */
	static int standInReceived(String line) {
		try {
			return Files.readString(STANDIN_DIR.resolve("standin.log")).split("received: " + java.util.regex.Pattern.quote(line), -1).length - 1;
		} catch (java.io.IOException ex) {
			throw new AssertionError(ex);
		}
	}

	/** True when no showing dialog holds the text. */
	static boolean noDialog(String text) {
		return fx(() -> Window.getWindows().stream().noneMatch(window -> window.isShowing()
				&& contains(((Stage) window).getTitle(), text)));
	}

	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (!process.waitFor(20, TimeUnit.SECONDS) || process.exitValue() != 0) {
			fail(String.join(" ", command) + " failed");
		}
	}
}
