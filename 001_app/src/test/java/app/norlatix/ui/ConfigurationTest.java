/*
 * Drives the whole configuration view against a gateway connected over UDP once for the class.
 * Reading fills the tabs, each tab's controls follow their rules, the check names the tab of a bad
 * field, save and load round trip a 640-byte file, write changes what the gateway holds, and
 * reset, factory reset and verbose are acknowledged. All tests share one view and one held
 * gateway.cfg, so tests that change them end with a read or write the held bytes back.
 */
package app.norlatix.ui;

import static app.norlatix.ui.GatewayFx.STANDIN_FILES;
import static app.norlatix.ui.GatewayFx.dialog;
import static app.norlatix.ui.GatewayFx.dismiss;
import static app.norlatix.ui.GatewayFx.fx;
import static app.norlatix.ui.GatewayFx.later;
import static app.norlatix.ui.GatewayFx.press;
import static app.norlatix.ui.GatewayFx.standInReceived;
import static app.norlatix.ui.GatewayFx.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.config.RadioConfig;
import contracts.DhcpMode;
import contracts.GatewayMode;
import contracts.ModemType;
import fr.cytafen.common.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.event.ActionEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Read, edit, check, save and load, write, resets, verbose. */
class ConfigurationTest {

	/**
	 * Shared by every test, so any edit a test leaves behind is seen by the next one.
	 */
	static GatewayConfigView view;

	@BeforeAll
	static void connect() {
		view = GatewayFx.open();
		GatewayFx.connectUdp(view);
	}

	@AfterAll
	static void close() {
		GatewayFx.close(view);
	}

	// the requests for the last chunk, offset 440, of a read (220 bytes) and of a write (200 bytes)
	static final String LAST_READ = "AT+GW= DIND,1,01030000B801DC00";
	/**
	 * Both start with port code 1, then 01 03 (CMD_GW_READ_FILE, READ_FILE_MAC) or 02 04
	 * (CMD_GW_WRITE_FILE, WRITE_FILE_MAC).
	 */
	static final String LAST_WRITE = "AT+GW= DIND,1,02040000B801C800";

	static void read() {
		// The count is taken before firing, so the wait is for a request newer than those of
		// earlier reads.
		int reads = standInReceived(LAST_READ);
		fx(() -> view.readButton.fire());
		GatewayFx.waitForAnswer(view, LAST_READ, reads);
	}

	/** The DHCP period, byte 19 of the configuration the stand-in holds. */
	static String heldPeriod() throws Exception {
		// Java bytes are signed, so a period above 127 would come out negative. These tests use
		// values up to 120.
		return Integer.toString(Files.readAllBytes(STANDIN_FILES.resolve("gateway.cfg"))[19]);
	}

	static byte[] shippedConfig() throws Exception {
		// This is the file GatewayConfigTest parses, which a factory reset is expected to restore.
		String hex = Files.readString(Paths.get("../stubs/gateway-config.hex")).replaceAll("\\s", "");
		return Utils.hexStringToByteArray(hex);
	}

	@Test
	void readShowsTheGatewayValuesAgain() throws Exception {
		fx(() -> {
			view.dhcpPane.period.setText("999");
			view.snetPane.dataServerPortField.setText("1");
		});
		read();
		// The read overwrites both edits with the held values, and 1700 is the held data server
		// port.
		assertEquals(heldPeriod(), view.dhcpPane.period.getText());
		assertEquals("1700", view.snetPane.dataServerPortField.getText());
	}

	@Test
	void eachTabFollowsItsOwnRules() {
		// DHCP: the dynamic mode hides the static fields and, through the model, disables DNS
		fx(() -> view.dhcpPane.modeCombo.getSelectionModel().select(DhcpMode.DYNAMIC));
		// The pane's own effect is checked at once. DNS depends on the model notifying back, hence
		// waitFor.
		assertFalse(view.dhcpPane.ipBox.isVisible());
		assertEquals(DhcpMode.DYNAMIC.getCode(), view.gatewayModel.getDhcpMode());
		waitFor("DNS disabled", () -> view.dhcpPane.dns1Fields[0].isDisabled(), 5000);
		fx(() -> view.dhcpPane.modeCombo.getSelectionModel().select(DhcpMode.STATIC));
		waitFor("DNS enabled", () -> view.dhcpPane.ipBox.isVisible() && !view.dhcpPane.dns1Fields[0].isDisabled(), 5000);

		// SNTP and SNET: a server name disables the IP fields
		assertTrue(view.sntpPane.sntpIpFields[0].isDisabled());
		fx(() -> view.sntpPane.sntpNameField.setText(""));
		assertFalse(view.sntpPane.sntpIpFields[0].isDisabled());
		assertTrue(view.snetPane.ipFields[0].isDisabled());
		assertFalse(view.snetPane.secuIpFields[0].isDisabled());

		// RADIO: a read with fewer radios hides the last buttons, one with eight shows them all again
		RadioConfig radios = view.gatewayModel.getGatewayConfig().getRadioConfig();
		String held = radios.serialize();
		// Characters 6 and 7 are byte 3, the radio count. It is set to 04, then restored by
		// parsing the unchanged text.
		fx(() -> radios.parse(held.substring(0, 6) + "04" + held.substring(8)));
		waitFor("four radio buttons", () -> !view.radioPane.radioButtons[4].isVisible(), 5000);
		fx(() -> radios.parse(held));
		waitFor("eight radio buttons", () -> view.radioPane.radioButtons[7].isVisible(), 5000);

		// RADIO: values kept per radio, FSK and LoRa panes swapped, mask 00 forces radio 0 to FSK
		fx(() -> {
			view.radioPane.frequency.setText("868000000");
			view.radioPane.radioGroup.selectToggle(view.radioPane.radioButtons[7]);
		});
		// Radio 7 of the held file uses FSK, so the FSK pane replaces the LoRa one.
		assertEquals(ModemType.FSK, view.radioPane.modemType.getValue());
		assertTrue(view.radioPane.modemPane.getChildren().contains(view.radioPane.fskPane));
		assertEquals("C1", view.radioPane.syncWordBytes[0].getText());
		fx(() -> view.radioPane.radioGroup.selectToggle(view.radioPane.radioButtons[0]));
		// The frequency typed for radio 0 before the switch is still there on return.
		assertEquals("868000000", view.radioPane.frequency.getText());
		// the shown radio's button clicked off stays selected, and the radio keeps its edits
		fx(() -> {
			view.radioPane.frequency.setText("868300000");
			view.radioPane.radioButtons[0].fire();
			view.radioPane.radioGroup.selectToggle(view.radioPane.radioButtons[1]);
			view.radioPane.radioGroup.selectToggle(view.radioPane.radioButtons[0]);
		});
		assertEquals("868300000", view.radioPane.frequency.getText());
		assertTrue(view.radioPane.modemPane.getChildren().contains(view.radioPane.loraPane));
		assertFalse(view.radioPane.modemPane.getChildren().contains(view.radioPane.fskPane));
		// The modem combo is also disabled, so the forced FSK cannot be changed.
		fx(() -> view.radioPane.mask.setText("00"));
		assertEquals(ModemType.FSK, view.radioPane.modemType.getValue());
		assertTrue(view.radioPane.modemType.isDisabled());

		// the mode combo swaps the FWD and MAC tabs; mode bit 2 shows the FWD sync settings
		fx(() -> view.radioPane.mode.getSelectionModel().select(GatewayMode.MAC));
		waitFor("the MAC tab", () -> view.tabPane.getTabs().contains(view.macTab)
				&& !view.tabPane.getTabs().contains(view.fwdTab), 5000);
		// These are the held MAC section's values, shown once the MAC tab is in.
		assertEquals("000013", view.macPane.networkIdField.getText());
		assertEquals("70B3D57ED0000001", view.macPane.appEuiField.getText());
		fx(() -> view.radioPane.mode.getSelectionModel().select(GatewayMode.FORWARDER));
		waitFor("the FWD tab", () -> view.tabPane.getTabs().indexOf(view.fwdTab) == 3, 5000);
		// 4 sets bit 2 and leaves bit 0 clear, so the forwarder stays selected while the sync
		// settings appear.
		fx(() -> view.gatewayModel.setGatewayMode(4));
		waitFor("the sync settings", () -> view.fwdPane.syncBox.isVisible(), 5000);

		// RX FILTER: the lengths offered fit the mask count, and the mask fields follow the length
		fx(() -> {
			view.rxFilterPane.maskNumberBox.getSelectionModel().select(Integer.valueOf(4));
			// handle is called with the mask count combo as the event source, which is the event
			// the pane reacts to.
			view.rxFilterPane.handle(new ActionEvent(view.rxFilterPane.maskNumberBox, null));
		});
		waitFor("the lengths for 4 masks", () -> view.rxFilterPane.maskLengthBox.getItems().size() == 2
				&& view.rxFilterPane.maskFields[3].isVisible(), 5000);
		// The mask fields take two characters per byte of the chosen length.
		assertEquals(2 * view.rxFilterPane.maskLengthBox.getValue(), view.rxFilterPane.maskFields[0].getLimitSize());
		// before any read, a mask count takes the first length offered
		RadioRxFilterPane fresh = fx(() -> new RadioRxFilterPane());
		fx(() -> {
			fresh.maskNumberBox.getSelectionModel().select(Integer.valueOf(2));
			fresh.handle(new ActionEvent(fresh.maskNumberBox, null));
		});
		waitFor("the first length", () -> Integer.valueOf(1).equals(fresh.maskLengthBox.getValue())
				&& fresh.maskFields[0].getLimitSize() == 2, 5000);

		// UPDATE: the version is read-only
		assertFalse(view.updatePane.versionField.isEditable());
		read();
		assertEquals("pool.ntp.org", view.sntpPane.sntpNameField.getText());
	}

	@Test
	void checkConfigNamesTheTabOfABadFieldThatSaveDoesNotWrite(@TempDir Path folder) throws Exception {
		read();
		// After a read every field is valid. An emptied data server port then makes the check name
		// the SNET tab.
		fx(() -> view.checkConfigButton.fire());
		dismiss(dialog("Config format OK"));
		fx(() -> {
			view.snetPane.dataServerPortField.setText("");
			view.checkConfigButton.fire();
		});
		assertTrue(dialog("Format error").getContentText().contains("SNET tab"));
		dismiss(dialog("Format error"));
		Path unsaved = folder.resolve("unsaved.cfg");
		later(() -> view.saveButton.fire());
		GatewayFx.chooseFile("Save Config", unsaved);
		dismiss(dialog("Format error"));
		// Saving with the same bad field shows the error again and writes no file.
		assertFalse(Files.exists(unsaved));
		read();
	}

	@Test
	void saveWritesTheEncodedBytesAndLoadReadsThemBack(@TempDir Path folder) throws Exception {
		read();
		Path saved = folder.resolve("saved.cfg");
		later(() -> view.saveButton.fire());
		GatewayFx.chooseFile("Save Config", saved);
		// 640 bytes is the full file, and it must match what the gateway holds byte for byte.
		waitFor("the saved file", () -> Files.exists(saved) && saved.toFile().length() == 640, 10000);
		assertArrayEquals(Files.readAllBytes(STANDIN_FILES.resolve("gateway.cfg")), Files.readAllBytes(saved));

		String period = heldPeriod();
		fx(() -> view.dhcpPane.period.setText("5"));
		later(() -> view.loadButton.fire());
		GatewayFx.chooseFile("Load LoRaMac config", saved);
		dismiss(dialog("Config file loaded successfully"));
		waitFor("the loaded period", () -> view.dhcpPane.period.getText().equals(period), 5000);

		byte[] corrupted = Files.readAllBytes(saved);
		// Byte 19 is changed without updating the CRC. Load reports the bad CRC but still shows
		// the loaded period 7.
		corrupted[19] = 7;
		Path bad = folder.resolve("bad.cfg");
		Files.write(bad, corrupted);
		later(() -> view.loadButton.fire());
		GatewayFx.chooseFile("Load LoRaMac config", bad);
		dismiss(dialog("CRC32 done on received file is wrong"));
		waitFor("the loaded period", () -> view.dhcpPane.period.getText().equals("7"), 5000);
		read();
	}

	@Test
	void writeSendsTheEditedConfigurationThatAReadReturns() throws Exception {
		// The held file is kept so it can be written back at the end, since the write changes it.
		byte[] held = Files.readAllBytes(STANDIN_FILES.resolve("gateway.cfg"));
		read();
		int writes = standInReceived(LAST_WRITE);
		fx(() -> {
			view.dhcpPane.period.setText("120");
			view.macPane.networkIdField.setText("000014");
			view.writeButton.fire();
		});
		GatewayFx.waitForAnswer(view, LAST_WRITE, writes);
		// byte 19 is the DHCP period, bytes 272 to 274 the MAC network id
		byte[] written = Files.readAllBytes(STANDIN_FILES.resolve("gateway.cfg"));
		assertEquals(640, written.length);
		assertEquals(120, written[19]);
		// The network id 000014 ends at byte 274.
		assertEquals(0x14, written[274]);
		fx(() -> view.dhcpPane.period.setText("1"));
		// The read undoes the edit to 1, which shows that the gateway returns the written 120.
		read();
		assertEquals("120", view.dhcpPane.period.getText());
		assertTrue(GatewayFx.noDialog("Version mismacthed"));
		Files.write(STANDIN_FILES.resolve("gateway.cfg"), held);
	}

	@Test
	void resetIsAcknowledgedAndFactoryResetWaitsForYes() throws Exception {
		// 0401 is CMD_GW_RESET followed by RESET_COLD. 0402 below uses RESET_FACTORY.
		int resets = standInReceived("AT+GW= DIND,1,0401");
		fx(() -> view.resetButton.fire());
		GatewayFx.waitForAnswer(view, "AT+GW= DIND,1,0401", resets);
		// The model holds no pending command once the reset is acknowledged.
		assertEquals(null, view.gatewayModel.getCommand());

		// Zeroing the held file makes the factory reset's restore of the shipped bytes visible.
		Files.write(STANDIN_FILES.resolve("gateway.cfg"), new byte[640]);
		int factoryResets = standInReceived("AT+GW= DIND,1,0402");
		later(() -> view.factoryResetButton.fire());
		press(dialog("Factory Reset?"), "No");
		GatewayFx.sleep(500);
		// Half a second after No, the count of factory reset requests has not grown.
		assertEquals(factoryResets, standInReceived("AT+GW= DIND,1,0402"));

		later(() -> view.factoryResetButton.fire());
		press(dialog("Factory Reset?"), "Yes");
		GatewayFx.waitForAnswer(view, "AT+GW= DIND,1,0402", factoryResets);
		assertArrayEquals(shippedConfig(), Files.readAllBytes(STANDIN_FILES.resolve("gateway.cfg")));
		assertFalse(Files.exists(STANDIN_FILES.resolve("reset.log")));
	}

	@Test
	void verboseIsSwitchedAndDoesNotHoldTheNextCommand() {
		int on = standInReceived("AT+GW= VERBOSE,ON");
		fx(() -> view.onButton.fire());
		GatewayFx.waitForAnswer(view, "AT+GW= VERBOSE,ON", on);
		// This read must complete while verbose is on.
		read();
		int off = standInReceived("AT+GW= VERBOSE,OFF");
		fx(() -> view.offButton.fire());
		GatewayFx.waitForAnswer(view, "AT+GW= VERBOSE,OFF", off);
	}
}
