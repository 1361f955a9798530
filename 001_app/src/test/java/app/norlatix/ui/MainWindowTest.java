/*
 * Opens the main window once through GatewayFx, with no gateway connection, and checks on that one
 * shared view what the start shows and how the undecorated stage reacts to its title bar and
 * window buttons. Stage moves and size changes are applied by the window system later than the
 * call that asks for them, so each one is followed by a poll through GatewayFx.waitFor rather than
 * an assertion.
 */
package app.norlatix.ui;

import static app.norlatix.ui.GatewayFx.fx;
import static app.norlatix.ui.GatewayFx.mouse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tags.WindowButtons;

/** Start, window buttons and title bar. */
class MainWindowTest {

	/**
	 * Set once before any test and only hidden after all of them, so a position or event filter
	 * that one test leaves on the stage stays for the rest of the class.
	 */
	static GatewayConfigView view;

	@BeforeAll
	static void open() {
		// No connection is made, and the start test expects the device list button disabled in
		// that state.
		view = GatewayFx.open();
	}

	@AfterAll
	static void close() {
		GatewayFx.close(view);
	}

	@Test
	void startShowsTheUndecoratedMainWindowAndWritesTheEventLog() throws Exception {
		// Title bar items are read by position: 0 is the title label, 1 the version label, 3 the
		// window buttons.
		ToolBar titleBar = (ToolBar) view.getTop();
		assertEquals(StageStyle.UNDECORATED, view.stage.getStyle());
		assertEquals("Gateway Config", ((Label) titleBar.getItems().get(0)).getText());
		assertTrue(((Label) titleBar.getItems().get(1)).getText().startsWith("v"));
		assertTrue(titleBar.getItems().get(3) instanceof WindowButtons);
		List<String> tabs = fx(() -> view.tabPane.getTabs().stream().map(Tab::getText).collect(Collectors.toList()));
		assertEquals(List.of("DHCP", "SNTP", "SNET", "FWD", "RADIO", "RX FILTER", "UPDATE"), tabs);
		assertEquals("Connect", view.connectButton.getText());
		assertTrue(view.deviceListButton.isDisabled());
		// The empty path lists the working directory of the test JVM, where the start must have
		// created a file whose name begins with log-mgw-.
		try (Stream<java.nio.file.Path> files = Files.list(Paths.get(""))) {
			assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("log-mgw-")));
		}
	}

	@Test
	void windowButtonsAndTitleBarMoveResizeAndClose() {
		ToolBar titleBar = (ToolBar) view.getTop();
		WindowButtons buttons = (WindowButtons) titleBar.getItems().get(3);
		// Visual bounds leave out taskbars; the maximized width and top are compared against
		// these.
		Rectangle2D screen = Screen.getPrimary().getVisualBounds();
		fx(() -> {
			view.stage.setX(100);
			view.stage.setY(80);
		});
		GatewayFx.waitFor("the window at 100,80", () -> view.stage.getX() == 100 && view.stage.getY() == 80, 5000);
		// The restore check below expects x back at 100, so this position has to be in place
		// before maximizing.
		GatewayFx.sleep(500);

		// maximize with the button, restore with a double click on the title bar
		fx(() -> ((javafx.scene.control.Button) buttons.getChildren().get(1)).fire());
		// The maximized flag is set by the time fire returns, while the stage size follows later,
		// hence an assertion here and a wait after.
		assertTrue(buttons.isMaximized());
		GatewayFx.waitFor("the maximized window", () -> view.stage.getWidth() == screen.getWidth()
				&& view.stage.getY() == screen.getMinY(), 5000);
		fx(() -> mouse(titleBar, MouseEvent.MOUSE_CLICKED, 10, 10, 2));
		assertFalse(buttons.isMaximized());
		// 960 is the width the window is expected to return to after the restore.
		GatewayFx.waitFor("the restored window", () -> view.stage.getWidth() == 960 && view.stage.getX() == 100, 5000);

		// dragging the title bar moves the window, the pressed point staying under the cursor
		fx(() -> {
			// Pressed at 30,10 in the title bar, then dragged to screen point 330,210: keeping the
			// pressed point under the cursor puts the window at 330−30 = 300 and 210−10 = 200.
			mouse(titleBar, MouseEvent.MOUSE_PRESSED, 30, 10, 1);
			Event.fireEvent(titleBar, new MouseEvent(MouseEvent.MOUSE_DRAGGED, 30, 10, 330, 210,
					javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true,
					false, false, null));
		});
		GatewayFx.waitFor("the dragged window", () -> view.stage.getX() == 300 && view.stage.getY() == 200, 5000);

		fx(() -> ((javafx.scene.control.Button) buttons.getChildren().get(0)).fire());
		// Fire runs inside fx, which waits for it, so the iconified state is read after the button
		// handled the click.
		assertTrue(view.stage.isIconified());
		fx(() -> view.stage.setIconified(false));

		// close reaches the stage's close handler; consumed here, so that the test run goes on
		boolean[] closeRequested = new boolean[1];
		// Filter and click run in one fx call so the filter is in place first; a filter sees the
		// request before handlers, and consuming it keeps the stage showing.
		fx(() -> {
			view.stage.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
				closeRequested[0] = true;
				event.consume();
			});
			((javafx.scene.control.Button) buttons.getChildren().get(2)).fire();
		});
		assertTrue(closeRequested[0]);
		assertTrue(view.stage.isShowing());
	}
}
