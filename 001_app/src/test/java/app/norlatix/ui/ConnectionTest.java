/*
 * Drives the gateway configuration window through each way of connecting: serial at two speeds,
 * and UDP by address fields, by the Enter key and by host name. It also covers the dialogs for
 * missing input and a link that stops answering. Each test gets a fresh window from GatewayFx.open
 * and closes it afterwards, so nothing carries over between tests. Successful connects are checked
 * by assertSessionStarted, which reads values loaded into several panes. disconnect then returns
 * the window to its Connect state before the next attempt in the same test.
 */
package app.norlatix.ui;

import static app.norlatix.ui.GatewayFx.dialog;
import static app.norlatix.ui.GatewayFx.dismiss;
import static app.norlatix.ui.GatewayFx.fx;
import static app.norlatix.ui.GatewayFx.setting;
import static app.norlatix.ui.GatewayFx.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Serial connection, UDP connection, session start, lost connection. */
class ConnectionTest {

	GatewayConfigView view;

	@BeforeEach
	void open() {
		view = GatewayFx.open();
	}

	@AfterEach
	void close() {
		GatewayFx.close(view);
	}

	/** Session start: every tab shows the stand-in's configuration, the devices are read, Flash is offered. */
	void assertSessionStarted() {
		assertTrue(view.gatewayModel.isConnected());
		assertEquals("Disconnect", view.connectButton.getText());
		assertEquals("50", view.dhcpPane.ipFields[3].getText());
		assertEquals("pool.ntp.org", view.sntpPane.sntpNameField.getText());
		assertEquals("lns.example.net", view.snetPane.serverNameField.getText());
		assertEquals("869525000", view.fwdPane.frequencyField.getText());
		assertEquals("868100000", view.radioPane.frequency.getText());
		assertEquals("4", view.rxFilterPane.maskLengthBox.getValue().toString());
		assertEquals("35", view.updatePane.altitudeField.getText());
		assertFalse(view.flashButton.isDisabled());
		assertFalse(view.deviceListButton.isDisabled());
		assertTrue(GatewayFx.noDialog("Version mismacthed"));
	}

	/**
	 * Fires the same button that connected, now labelled Disconnect. It waits up to 5 s until the
	 * model, the USB choice and the label all show the disconnected state, then waits on
	 * waitForUdpPort before any later connect in the same test.
	 */
	void disconnect() {
		fx(() -> view.connectButton.fire());
		waitFor("the disconnection", () -> !view.gatewayModel.isConnected() && !view.usbBox.isDisabled()
				&& view.connectButton.getText().equals("Connect"), 5000);
		GatewayFx.waitForUdpPort();
	}

	@Test
	void serialPortIsListedAndConnectsAtBothSpeeds() {
		String port = setting("GATEWAY_STANDIN_PORT");
		// Media button 0 is the serial mode, as the missing-port test shows by the serial-port
		// dialog it gets.
		fx(() -> view.mediaToggleGroup.selectToggle(view.mediaButtons[0]));
		for (int speed = 0; speed < 2; speed++) {
			// The loop variable is copied because the lambda below can only capture an effectively
			// final local; 0 and then 1 selects each speed button in turn.
			int speedIndex = speed;
			// A click at (5, 5) on the combo box comes before a wait of up to 5 s for the
			// configured port to appear among its items.
			fx(() -> GatewayFx.mouse(view.portComboBox, MouseEvent.MOUSE_CLICKED, 5, 5, 1));
			waitFor("the port list", () -> view.portComboBox.getItems().contains(port), 5000);
			fx(() -> {
				view.portComboBox.getSelectionModel().select(port);
				view.speedToggleGroup.selectToggle(view.speedButtons[speedIndex]);
				view.connectButton.fire();
			});
			GatewayFx.waitForSession(view);
			assertSessionStarted();
			disconnect();
		}
	}

	@Test
	void udpConnectsByAddressFieldsEnterKeyAndHostName() {
		// The ls count is taken before connecting, so the wait below sees the listing sent during
		// this session.
		int listings = GatewayFx.standInReceived("ls");
		GatewayFx.connectUdp(view);
		assertSessionStarted();
		// after the devices, the gateway's files are listed
		waitFor("the file listing", () -> GatewayFx.standInReceived("ls") > listings, 5000);
		disconnect();

		// Enter in the last address field connects as the Connect button does
		fx(() -> javafx.event.Event.fireEvent(view.ipFields[3],
				new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
		GatewayFx.waitForSession(view);
		assertSessionStarted();
		disconnect();

		// With all four address fields blank, only the host name from the setting is left to
		// connect by.
		fx(() -> {
			for (int i = 0; i < 4; i++) {
				view.ipFields[i].setText("");
			}
			view.hostnameField.setText(setting("GATEWAY_STANDIN_HOST"));
			view.connectButton.fire();
		});
		GatewayFx.waitForSession(view);
		assertSessionStarted();
		disconnect();
	}

	@Test
	void missingPortMissingAddressAndUnknownHostAreReported() {
		fx(() -> {
			view.mediaToggleGroup.selectToggle(view.mediaButtons[0]);
			// Emptying the list leaves no port to select, so the serial connect is refused.
			view.portComboBox.getItems().clear();
			view.connectButton.fire();
		});
		dismiss(dialog("Please select a serial port!!!"));

		fx(() -> {
			// Network mode, with the address fields never filled in this fresh window.
			view.mediaToggleGroup.selectToggle(view.mediaButtons[1]);
			view.connectButton.fire();
		});
		dismiss(dialog("Please enter an IP address!!!"));

		fx(() -> {
			// The .invalid top-level name is reserved and never resolves, so the connect procedure
			// fails.
			view.hostnameField.setText("no-such-gateway.invalid");
			view.connectButton.fire();
		});
		dismiss(dialog("Connect procedure error"));
		assertFalse(view.gatewayModel.isConnected());
	}

	@Test
	void unansweredCommandDropsTheConnection() throws Exception {
		GatewayFx.connectUdp(view);
		// While STOP holds, the read goes unanswered. CONT is signalled in finally, so answering
		// resumes even when the expected dialog never appears.
		GatewayFx.signalStandIn("STOP");
		try {
			fx(() -> view.readButton.fire());
			dismiss(dialog("Connection lost"));
		} finally {
			GatewayFx.signalStandIn("CONT");
		}
		// The label returns to Connect once the lost connection has been handled, allowed up to 5
		// s.
		waitFor("the disconnected state", () -> view.connectButton.getText().equals("Connect"), 5000);
		assertFalse(view.gatewayModel.isConnected());
	}
}
