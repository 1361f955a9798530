/*
 * Flashes generated firmware images through the Flash button and checks what reaches the gateway
 * side. firmware builds each image with a valid or deliberately broken header, and flash answers
 * the confirmation dialog and the file chooser. The progress window returned by progress is then
 * awaited until it shows its final status. One view and connection serve all tests, and images are
 * written to a JUnit temporary folder. The failure tests pause answering with STOP and resume it
 * with CONT in finally.
 */
package app.norlatix.ui;

import static app.norlatix.ui.GatewayFx.dialog;
import static app.norlatix.ui.GatewayFx.dismiss;
import static app.norlatix.ui.GatewayFx.fx;
import static app.norlatix.ui.GatewayFx.later;
import static app.norlatix.ui.GatewayFx.press;
import static app.norlatix.ui.GatewayFx.signalStandIn;
import static app.norlatix.ui.GatewayFx.standInReceived;
import static app.norlatix.ui.GatewayFx.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.core.FirmwareSubCommand;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.CRC32;

import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Flash firmware: success, refused files, unanswered and refused sections. */
class FirmwareTest {

	static final String LENGTH_COMMAND = "AT+GW= DIND,1,0307";

	static GatewayConfigView view;

	@TempDir
	static Path folder;

	@BeforeAll
	static void connect() {
		view = GatewayFx.open();
		GatewayFx.connectUdp(view);
	}

	@AfterAll
	static void close() {
		GatewayFx.close(view);
	}

	/** A firmware of whole 512-byte sections whose header holds the CRC and the unpadded length. */
	static Path firmware(String name, int sections, int unpadded, boolean rightCrc) throws Exception {
		// The bytes are random but seeded by the section count, so a given size yields the same
		// image on each run; everything from unpadded onward is zeroed.
		byte[] image = new byte[sections * 512];
		new Random(sections).nextBytes(image);
		for (int i = unpadded; i < image.length; i++) {
			image[i] = 0;
		}
		CRC32 crc = new CRC32();
		// The CRC32 covers the first unpadded bytes with bytes 296 to 303 counted as zero, because
		// those bytes receive the CRC and the length below, each little-endian. For 6 sections and
		// 2900 bytes, the image is 3072 bytes and its last 172 are zero.
		for (int i = 0; i < unpadded; i++) {
			crc.update(i >= 296 && i < 304 ? 0 : image[i]);
		}
		// A wrong CRC is the correct one plus 1.
		long value = crc.getValue() + (rightCrc ? 0 : 1);
		for (int i = 0; i < 4; i++) {
			image[296 + i] = (byte) (value >> (8 * i));
			image[300 + i] = (byte) (unpadded >> (8 * i));
		}
		return Files.write(folder.resolve(name), image);
	}

	static void flash(Path file) throws Exception {
		later(() -> view.flashButton.fire());
		press(dialog("Flash gateway firmware"), "Yes");
		GatewayFx.chooseFile("Flash firmware", file);
	}

	static FirmwareProgressStage progress() {
		return (FirmwareProgressStage) Window.getWindows().stream()
				.filter(window -> window instanceof FirmwareProgressStage && window.isShowing()).findFirst().orElse(null);
	}

	static void waitForProgressStatus(String status, long millis) {
		waitFor("the progress window's " + status, () -> progress() != null
				&& progress().statusLabel.getText().equals(status), millis);
		// The window is closed once its status is reached, so a later test does not find it still
		// showing.
		fx(() -> progress().close());
	}

	@Test
	void everySectionIsSentUntilSuccessful() throws Exception {
		Path file = firmware("firmware.bin", 6, 2900, true);
		// the length, 3072 bytes, goes first, LSB first
		int lengths = standInReceived(LENGTH_COMMAND + "000C0000");
		flash(file);
		waitForProgressStatus("Successful", 20000);
		assertEquals(lengths + 1, standInReceived(LENGTH_COMMAND + "000C0000"));
		// The file received on the gateway side must equal the image byte for byte.
		assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(GatewayFx.STANDIN_FILES.resolve("firmware.bin")));
	}

	@Test
	void wrongSizeAndWrongCrcAreRefusedBeforeSending() throws Exception {
		int lengths = standInReceived(LENGTH_COMMAND);
		Path padded = firmware("padded.bin", 2, 1000, true);
		// The first 1000 bytes of a 1024-byte image, which is not a multiple of 512.
		Path wrongSize = Files.write(folder.resolve("size.bin"), java.util.Arrays.copyOf(Files.readAllBytes(padded), 1000));
		flash(wrongSize);
		dismiss(dialog("Size is not correct (should be a multiple of 512)"));
		flash(firmware("crc.bin", 2, 1000, false));
		dismiss(dialog("CRC is not correct"));
		// Neither refused file led to the length command being sent.
		assertEquals(lengths, standInReceived(LENGTH_COMMAND));
	}

	@Test
	void unansweredSectionIsResentTwiceThenFails() throws Exception {
		// 400 full sections, long enough for more than two sections to pass before STOP.
		Path file = firmware("long.bin", 400, 400 * 512, true);
		int sections = standInReceived("AT+GW= DIND,1,0308");
		flash(file);
		waitFor("the first sections", () -> standInReceived("AT+GW= DIND,1,0308") > sections + 2, 20000);
		signalStandIn("STOP");
		try {
			waitForProgressStatus("Failure", 25000);
		} finally {
			signalStandIn("CONT");
		}
		assertEquals(3, view.gatewayModel.getAppState());
		// the late answers of the stopped stand-in come in while no command waits for them
		GatewayFx.sleep(1000);
	}

	@Test
	void sectionRefusedWithErrorIsResentTwiceThenReported() throws Exception {
		Path file = firmware("changed.bin", 3, 1536, true);
		int sections = standInReceived("AT+GW= DIND,1,03080200");
		// the file changes after its check and before its sections are read, so the gateway finds
		// the image's CRC wrong when the last section comes
		signalStandIn("STOP");
		try {
			flash(file);
			waitFor("the length command", () -> view.gatewayModel.getSubCommand() == FirmwareSubCommand.SET_FW_LENGTH
					&& progress() != null, 20000);
			byte[] changed = Files.readAllBytes(file);
			// Byte 1000 lies in the second 512-byte section, so the header's CRC no longer matches
			// the data sent.
			changed[1000]++;
			Files.write(file, changed);
		} finally {
			signalStandIn("CONT");
		}
		long resumed = System.currentTimeMillis();
		dismiss(dialog("Error - Command CMD_GW_WRITE_FIRMWARE/WRITE_FW_SECTION"));
		// each ERROR is answered by a resend at once, not after the 5 s watchdog
		assertTrue(System.currentTimeMillis() - resumed < 4000);
		// Exactly three sends of this command: the first one and two resends.
		assertEquals(3, standInReceived("AT+GW= DIND,1,03080200") - sections);
		fx(() -> progress().close());
	}
}
