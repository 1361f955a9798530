/*
 * Copies a reset log into the gateway's file folder before connecting over UDP, so the session
 * start shows the reset-log dialog, which waitForSession answers with Keep Reset File. The tests
 * then press the K and M shortcuts on the main view and check their effect through the gateway's
 * received-line log and its file folder.
 */
package app.norlatix.ui;

import static app.norlatix.ui.GatewayFx.STANDIN_FILES;
import static app.norlatix.ui.GatewayFx.dialog;
import static app.norlatix.ui.GatewayFx.fx;
import static app.norlatix.ui.GatewayFx.press;
import static app.norlatix.ui.GatewayFx.standInReceived;
import static app.norlatix.ui.GatewayFx.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reset log, hidden shortcuts. */
class ResetLogTest {

	static GatewayConfigView view;

	@BeforeAll
	static void connect() throws Exception {
		// Must come before connectUdp: waitForSession checks for this file before waiting to
		// decide whether to expect the dialog.
		Files.copy(Paths.get("../stubs/reset.log"), STANDIN_FILES.resolve("reset.log"), StandardCopyOption.REPLACE_EXISTING);
		view = GatewayFx.open();
		// the session start shows the reset log, kept here
		GatewayFx.connectUdp(view);
	}

	@AfterAll
	static void close() {
		GatewayFx.close(view);
	}

	@Test
	void resetLogIsShownAgainByTheShortcutAndRemovedOnTheGateway() {
		fx(() -> GatewayFx.keys(view, KeyCode.K));
		DialogPane log = dialog("Reset log content");
		assertTrue(log.getContentText().startsWith("2026-11-01 07:00:00 RESET cause=POWER_ON"), log.getContentText());
		press(log, "Remove Reset File");
		waitFor("the removed reset log", () -> !Files.exists(STANDIN_FILES.resolve("reset.log")), 5000);

		// Counted before the second K press, so only a listing sent after it satisfies the wait;
		// with the file gone no reset dialog should follow.
		int listings = standInReceived("ls");
		fx(() -> GatewayFx.keys(view, KeyCode.K));
		waitFor("the file listing", () -> standInReceived("ls") > listings, 5000);
		GatewayFx.sleep(500);
		assertTrue(GatewayFx.noDialog("RESET Log"));
	}

	@Test
	void rawCommandShortcutReachesTheGateway() {
		// Counted before the shortcut, since earlier runs of this command already sit in the log.
		int sent = standInReceived("AT+GW= DIND,1,8405");
		fx(() -> GatewayFx.keys(view, KeyCode.M));
		waitFor("the raw command", () -> standInReceived("AT+GW= DIND,1,8405") > sent, 5000);
	}
}
