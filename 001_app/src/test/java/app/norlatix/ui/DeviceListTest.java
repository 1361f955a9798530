/*
 * Exercises the device list window against a gateway reached over UDP and emptied by a factory
 * reset before the first test. The tests share one static window and run in their @Order sequence,
 * each building on the table the previous one left. Two devices are added, saved and reloaded, and
 * the ABP one is deleted. The OTAA one's context and statistics are then used, two more devices
 * are loaded from YAML, and finally the OTAA one is deleted. Most steps take a count from
 * standInReceived, perform a UI action and hand the count to waitForAnswer as its baseline.
 */
package app.norlatix.ui;

import static app.norlatix.ui.GatewayFx.dialog;
import static app.norlatix.ui.GatewayFx.fx;
import static app.norlatix.ui.GatewayFx.later;
import static app.norlatix.ui.GatewayFx.press;
import static app.norlatix.ui.GatewayFx.standInReceived;
import static app.norlatix.ui.GatewayFx.waitFor;
import static app.norlatix.ui.GatewayFx.waitForAnswer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import lorawan.device.LoRaDevice;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** List, add, edit, delete, YAML, context and downlinks, statistics, uplink log. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceListTest {

	/**
	 * OTAA and ABP are the EUIs of the two devices added by hand. FIRST and SECOND come from the
	 * YAML written in the sixth test, and KEY is the app key used by both paths.
	 */
	static final String OTAA = "0011223344556677";
	static final String ABP = "0011223344556688";
	static final String KEY = "2B7E151628AED2A6ABF7158809CF4F3C";
	static final String NWK_S_KEY = "000102030405060708090A0B0C0D0E0F";
	static final String APP_S_KEY = "F0E0D0C0B0A090807060504030201000";
	static final String FIRST = "70B3D57ED0000B01";
	static final String SECOND = "70B3D57ED0000B02";

	static GatewayConfigView view;
	static DeviceListWindow window;

	@BeforeAll
	static void connectToAnEmptyGateway() {
		view = GatewayFx.open();
		GatewayFx.connectUdp(view);
		factoryReset();
		fx(() -> view.deviceListButton.fire());
		// Finds the showing DeviceListWindow opened by the button, on the FX thread; get fails the
		// whole setup if none is showing.
		window = fx(() -> (DeviceListWindow) Window.getWindows().stream()
				.filter(shown -> shown instanceof DeviceListWindow && shown.isShowing()).findFirst().get());
	}

	@AfterAll
	static void close() {
		GatewayFx.close(view);
	}

	/** Factory reset, then a new session, so that the program's device list is empty too. */
	static void factoryReset() {
		// Counted before the reset, so waitForAnswer waits for the reset command sent now.
		int resets = standInReceived("AT+GW= DIND,1,0402");
		// As with every action here that opens a dialog or file chooser, the button is fired
		// through later rather than fx.
		later(() -> view.factoryResetButton.fire());
		press(dialog("Factory Reset?"), "Yes");
		waitForAnswer(view, "AT+GW= DIND,1,0402", resets);
		// While connected, this button acts as Disconnect.
		fx(() -> view.connectButton.fire());
		waitFor("the disconnection", () -> !view.gatewayModel.isConnected(), 5000);
		GatewayFx.connectUdp(view);
	}

	static List<String> tableEuis() {
		// EUIs in table order, so comparing with a List checks both membership and order.
		return window.deviceTable.getItems().stream().map(LoRaDevice::getDeviceUid).collect(Collectors.toList());
	}

	static TextField field(DialogPane pane, String prompt) {
		// Takes the first TextField in the dialog's GridPane whose prompt text equals the given
		// prompt; a missing field fails with NoSuchElementException.
		return (TextField) ((GridPane) pane.getContent()).getChildren().stream()
				.filter(node -> node instanceof TextField && prompt.equals(((TextField) node).getPromptText()))
				.findFirst().get();
	}

	static Node addSetButton(DialogPane pane) {
		// Resolves the button node from its ButtonType by label, so its disabled state can be
		// read.
		for (ButtonType type : pane.getButtonTypes()) {
			if (type.getText().equals("Add/Set")) {
				return pane.lookupButton(type);
			}
		}
		throw new AssertionError("no Add/Set button");
	}

	/** Presses the row's button of a column, as the user does. */
	static void rowButton(String text, int row) {
		fx(() -> {
			for (Node node : window.deviceTable.lookupAll(".button")) {
				// Climbs from the button to its enclosing TableRow, whose index is the device's
				// position in the table.
				Node cell = node.getParent();
				while (cell != null && !(cell instanceof TableRow)) {
					cell = cell.getParent();
				}
				if (((Button) node).getText().equals(text) && ((TableRow<?>) cell).getIndex() == row) {
					((Button) node).fire();
					return;
				}
			}
			throw new AssertionError("no " + text + " button on row " + row);
		});
	}

	@Test
	@Order(1)
	void addedDevicesAreSetOnTheGatewayAndListed() {
		int sets = standInReceived("AT+GW= SDEV," + OTAA);
		later(() -> window.addButton.fire());
		DialogPane pane = dialog("Add a new device");
		fx(() -> field(pane, "Device EUI").setText(OTAA));
		assertTrue(addSetButton(pane).isDisabled(), "an all-zero OTAA app key");
		// Once a non-zero app key is entered, Add/Set is enabled.
		fx(() -> field(pane, "App Key").setText(KEY));
		assertTrue(!addSetButton(pane).isDisabled());
		press(pane, "Add/Set");
		waitForAnswer(view, "AT+GW= SDEV," + OTAA, sets);

		// Force ABP: the session keys follow for the new device's index
		int abpKeys = standInReceived("AT+GW= SDVAR,1," + NWK_S_KEY + "," + APP_S_KEY);
		later(() -> window.addButton.fire());
		DialogPane abpPane = dialog("Add a new device");
		// The checkbox selected is the first one with empty label text, the only way the ABP
		// toggle is identified here.
		fx(() -> {
			field(abpPane, "Device EUI").setText(ABP);
			((CheckBox) ((GridPane) abpPane.getContent()).getChildren().stream()
					.filter(node -> node instanceof CheckBox && ((CheckBox) node).getText().isEmpty()).findFirst().get())
					.setSelected(true);
			field(abpPane, "Nwk SKey").setText(NWK_S_KEY);
			field(abpPane, "App SKey").setText(APP_S_KEY);
		});
		press(abpPane, "Add/Set");
		// SDVAR with index 1 shows that the ABP device took the index after the OTAA one, with its
		// two session keys in this order.
		waitForAnswer(view, "AT+GW= SDVAR,1," + NWK_S_KEY + "," + APP_S_KEY, abpKeys);

		int reads = standInReceived("AT+GW= RDEV");
		fx(() -> window.getAllButton.fire());
		waitForAnswer(view, "AT+GW= RDEV", reads);
		waitFor("the listed devices", () -> tableEuis().equals(List.of(OTAA, ABP)), 5000);
		// Device index 1 on the second row and the retained app key on the first come from the
		// RDEV read above.
		assertEquals(1, (int) fx(() -> window.deviceTable.getItems().get(1).getDeviceIndex()));
		assertEquals(KEY, fx(() -> window.deviceTable.getItems().get(0).getAppKey()));
		// a device in state 0 is shown red
		waitFor("the red rows", () -> window.deviceTable.lookupAll(".table-row-cell").stream().anyMatch(
				row -> row.getPseudoClassStates().contains(PseudoClass.getPseudoClass("red"))), 5000);
	}

	@Test
	@Order(2)
	void devicesSavedToYamlAreSetAgainAfterAFactoryReset() throws Exception {
		int reads = standInReceived("AT+GW= RDEV");
		fx(() -> window.saveInfoButton.fire());
		waitForAnswer(view, "AT+GW= RDEV", reads);
		// The file is read only after isDumping clears.
		waitFor("the saved list", () -> !window.isDumping(), 5000);
		Path saved;
		try (Stream<Path> files = Files.list(Paths.get(""))) {
			// Picks the newest file in the working directory with the fixed prefix, by
			// last-modified time, so earlier saves are passed over.
			saved = files.filter(file -> file.getFileName().toString().startsWith("dev-list-024C57470001-"))
					.max((a, b) -> a.toFile().lastModified() > b.toFile().lastModified() ? 1 : -1).get();
		}
		String yaml = Files.readString(saved);
		// Both quoted EUIs and the ABP network session key must appear in the saved file.
		assertTrue(yaml.contains("deviceUid: '" + OTAA + "'") && yaml.contains("deviceUid: '" + ABP + "'")
				&& yaml.contains("nwkSKey: '" + NWK_S_KEY + "'"), yaml);

		factoryReset();
		loadYaml(saved);
		waitFor("the reloaded devices", () -> tableEuis().equals(List.of(OTAA, ABP)), 5000);
		// a file whose first device is already set goes on with the next one
		loadYaml(saved);
	}

	/** Loads a YAML file and waits until its last device, the ABP one, is set. */
	static void loadYaml(Path file) throws Exception {
		int sets = standInReceived("AT+GW= SDEV," + ABP);
		later(() -> window.loadYamlButton.fire());
		GatewayFx.chooseFile("Load Yaml file", file.toAbsolutePath());
		waitForAnswer(view, "AT+GW= SDEV," + ABP, sets);
		// A fresh RDEV read follows, so the table shows what the gateway now holds.
		int lists = standInReceived("AT+GW= RDEV");
		fx(() -> window.getAllButton.fire());
		waitForAnswer(view, "AT+GW= RDEV", lists);
	}

	@Test
	@Order(3)
	void editedDeviceChangesInPlaceAndDeletedDeviceLeaves() {
		// Row 0 is the OTAA device.
		fx(() -> window.deviceTable.getSelectionModel().select(0));
		int sets = standInReceived("AT+GW= SDEV," + OTAA);
		later(() -> window.editItem.fire());
		DialogPane pane = dialog("Add a new device");
		assertEquals(OTAA, fx(() -> field(pane, "Device EUI").getText()));
		// The frequency field is found by its current value, 869525000, rather than by prompt. It
		// becomes 869100000, the value later read back by getRxW2Frequency.
		fx(() -> ((TextField) ((GridPane) pane.getContent()).getChildren().stream()
				.filter(node -> node instanceof TextField && "869525000".equals(((TextField) node).getText()))
				.findFirst().get()).setText("869100000"));
		press(pane, "Add/Set");
		waitForAnswer(view, "AT+GW= SDEV," + OTAA, sets);
		// The sent SDEV still carries KEY right after the EUI, so editing kept the app key.
		assertTrue(standInReceived("AT+GW= SDEV," + OTAA + "," + KEY + ",") > sets);
		assertEquals(869100000, (int) fx(() -> window.deviceTable.getItems().get(0).getRxW2Frequency()));

		int reads = standInReceived("AT+GW= RDEV");
		fx(() -> window.getAllButton.fire());
		waitForAnswer(view, "AT+GW= RDEV", reads);
		// The value survives a fresh read from the gateway, so it was stored there and not only in
		// the table.
		assertEquals(869100000, (int) fx(() -> window.deviceTable.getItems().get(0).getRxW2Frequency()));

		// Row 1, the ABP device, is deleted by its index 1.
		int deletes = standInReceived("AT+GW= DDEV,1");
		fx(() -> {
			window.deviceTable.getSelectionModel().select(1);
			window.deleteItem.fire();
		});
		waitForAnswer(view, "AT+GW= DDEV,1", deletes);
		waitFor("the table without the device", () -> tableEuis().equals(List.of(OTAA)), 5000);
	}

	@Test
	@Order(4)
	void contextShowsVariablesAndQueuesAndRemovesDownlinks() {
		// Row 0's Context button selects the OTAA device, whose index 0 then appears in RDW,0.
		rowButton("Context", 0);
		int reads = standInReceived("AT+GW= RDW,0");
		fx(() -> window.getContextButton.fire());
		waitForAnswer(view, "AT+GW= RDW,0", reads);
		// A new device starts with an uplink counter of 0 and no queued frame, which is shown as
		// EMPTY.
		waitFor("the context", () -> window.fcntUpField.getText().equals("0")
				&& window.registeredFrameFields[0].getText().equals("EMPTY"), 5000);

		// the next uplinks are counted on channels 6 and 7
		int sets = standInReceived("AT+GW= SDVAR," + OTAA + ",,,0000,6,2,0");
		fx(() -> {
			window.fcntUpField.setText("6");
			window.fcntDownField.setText("2");
			window.setContextButton.fire();
		});
		waitForAnswer(view, "AT+GW= SDVAR," + OTAA + ",,,0000,6,2,0", sets);

		// The payload CAFE and port 3 appear in the SNDDW command; the frame then shows in slot 0.
		int downlinks = standInReceived("AT+GW= SNDDW,0,3,CAFE,0,A");
		fx(() -> {
			window.dlPayloadField.setText("CAFE");
			window.dlPortField.setText("3");
			window.addFrameButton.fire();
		});
		waitForAnswer(view, "AT+GW= SNDDW,0,3,CAFE,0,A", downlinks);
		// fcntUpField still reading 6 shows that the counter set above survived the frame being
		// added.
		waitFor("the pending frame", () -> window.registeredFrameFields[0].getText().equals("CAFE")
				&& window.registeredFramePorts[0].getText().equals("3") && window.nbDownlinkField.getText().equals("1")
				&& window.fcntUpField.getText().equals("6"), 5000);

		// DDW names device 0 and slot 0; afterwards the slot reads EMPTY and the count 0.
		int removals = standInReceived("AT+GW= DDW,0,0");
		fx(() -> window.removeFrameButtons[0].fire());
		waitForAnswer(view, "AT+GW= DDW,0,0", removals);
		waitFor("the removed frame", () -> window.registeredFrameFields[0].getText().equals("EMPTY")
				&& window.nbDownlinkField.getText().equals("0"), 5000);
		// Hidden so the context stage does not stay open into the next test.
		fx(() -> window.contextStage.hide());
	}

	@Test
	@Order(5)
	void uplinksAreLoggedAndCountedInTheStatistics() throws Exception {
		// Uplinks for the device are logged to this file in the working directory; it is deleted
		// first so only this run's lines count.
		Path uplinkLog = Paths.get("dev_eui_" + OTAA + ".txt");
		Files.deleteIfExists(uplinkLog);
		int on = standInReceived("AT+GW= VERBOSE,ON");
		fx(() -> view.onButton.fire());
		waitForAnswer(view, "AT+GW= VERBOSE,ON", on);
		// Up to 10 s for at least two logged uplinks while verbose mode is on.
		waitFor("two logged uplinks", () -> Files.exists(uplinkLog) && lines(uplinkLog).size() >= 2, 10000);
		int off = standInReceived("AT+GW= VERBOSE,OFF");
		fx(() -> view.offButton.fire());
		waitForAnswer(view, "AT+GW= VERBOSE,OFF", off);
		List<String> logged = lines(uplinkLog);
		// The first line must hold six digits, a time, then a +RXPK record naming the OTAA
		// device's EUI.
		assertTrue(logged.get(0).matches("\\d{6} - \\d\\d:\\d\\d:\\d\\d /> \\+RXPK: .*\"deui\":\"" + OTAA + "\".*"), logged.get(0));

		rowButton("Statistics", 0);
		int reads = standInReceived("AT+GW= RDSTA,0,0");
		fx(() -> window.getStatsButton.fire());
		waitForAnswer(view, "AT+GW= RDSTA,0,0", reads);
		// Channels 6 and 7 each counted one uplink.
		waitFor("the statistics", () -> window.channelCountFields[7].getText().equals("1"), 5000);
		assertEquals("1", window.channelCountFields[6].getText());
		assertEquals(1, (int) fx(() -> window.deviceTable.getItems().get(0).getChan7()));
		assertEquals("868300000", window.channelFreqFields[6].getText());
		assertEquals("DR0", window.channelRateFields[5].getText());
		assertEquals("DR6", window.channelRateFields[6].getText());
		assertEquals("DR7", window.channelRateFields[7].getText());
		// Usage percentages may be written with a decimal comma, so the comma is turned into a
		// point before parsing; their sum must reach 100 within 0.05 to allow for rounding.
		double total = 0;
		for (TextField usage : window.channelUsageFields) {
			total += Double.parseDouble(usage.getText().replace("%", "").replace(",", "."));
		}
		assertEquals(100.0, total, 0.05);
		fx(() -> window.statsStage.hide());
	}

	@Test
	@Order(6)
	void devicesLoadedFromYamlAreListedWithTheirOwnTypeWord() throws Exception {
		Path file = Files.createTempFile("dev-list-", ".yaml");
		// Two YAML documents separated by ---. They differ in deviceClass, and SECOND also sets
		// fcounterSize to false.
		Files.writeString(file, "deviceUid: '" + FIRST + "'\nappKey: '" + KEY + "'\ndeviceClass: 0\n---\n"
				+ "deviceUid: '" + SECOND + "'\nappKey: '" + KEY + "'\ndeviceClass: 1\nfcounterSize: false\n");
		// SECOND is the last document, so its command with key and type word marks the end of the
		// load.
		int sets = standInReceived("AT+GW= SDEV," + SECOND + "," + KEY + ",FF111809");
		later(() -> window.loadYamlButton.fire());
		GatewayFx.chooseFile("Load Yaml file", file.toAbsolutePath());
		waitForAnswer(view, "AT+GW= SDEV," + SECOND + "," + KEY + ",FF111809", sets);
		Files.delete(file);
		// OTAA stays at the head, left by the earlier tests; the loaded devices follow in file
		// order.
		waitFor("the loaded devices", () -> tableEuis().equals(List.of(OTAA, FIRST, SECOND)), 5000);
		// The two type words differ only in their last hex digit, matching the devices' different
		// class and counter settings.
		assertEquals(List.of("FF11180C", "FF111809"), fx(() -> window.deviceTable.getItems().subList(1, 3).stream()
				.map(LoRaDevice::getDeviceTypeString).collect(Collectors.toList())));
	}

	@Test
	@Order(7)
	void deviceEditedAfterADeleteBeforeItChangesInPlace() {
		// Deleting row 0 moves FIRST and SECOND up to rows 0 and 1.
		int deletes = standInReceived("AT+GW= DDEV,0");
		fx(() -> {
			window.deviceTable.getSelectionModel().select(0);
			window.deleteItem.fire();
		});
		waitForAnswer(view, "AT+GW= DDEV,0", deletes);
		waitFor("the table without the device", () -> tableEuis().equals(List.of(FIRST, SECOND)), 5000);

		fx(() -> window.deviceTable.getSelectionModel().select(1));
		// The expected command carries SECOND's key, its type word and the new frequency, so the
		// edit works on the device now at row 1.
		int sets = standInReceived("AT+GW= SDEV," + SECOND + "," + KEY + ",FF111809,869100000");
		later(() -> window.editItem.fire());
		DialogPane pane = dialog("Add a new device");
		fx(() -> ((TextField) ((GridPane) pane.getContent()).getChildren().stream()
				.filter(node -> node instanceof TextField && "869525000".equals(((TextField) node).getText()))
				.findFirst().get()).setText("869100000"));
		press(pane, "Add/Set");
		waitForAnswer(view, "AT+GW= SDEV," + SECOND + "," + KEY + ",FF111809,869100000", sets);
		// The order is unchanged: the edited device kept its own row.
		assertEquals(List.of(FIRST, SECOND), tableEuis());
		assertEquals(869100000, (int) fx(() -> window.deviceTable.getItems().get(1).getRxW2Frequency()));

		// the link still answers
		int reads = standInReceived("AT+GW= RDEV");
		fx(() -> window.getAllButton.fire());
		waitForAnswer(view, "AT+GW= RDEV", reads);
		assertEquals(869100000, (int) fx(() -> window.deviceTable.getItems().get(1).getRxW2Frequency()));
	}

	/**
	 * Wraps IOException in AssertionError, so that waitFor conditions can call it without handling
	 * a checked exception.
	 */
	static List<String> lines(Path file) {
		try {
			return Files.readAllLines(file);
		} catch (java.io.IOException ex) {
			throw new AssertionError(ex);
		}
	}
}
