/*
 * Checks the device model against the AT command lines AtCommands builds and the +GW reply lines
 * LoRaDevice parses, and how GatewayModel looks a device up. Each test builds its own objects, so
 * nothing carries over between them.
 */
package lorawan.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.core.AtCommands;
import model2.GatewayModel;

import org.junit.jupiter.api.Test;

/** The device type word and the parsing of the gateway's device replies. */
class LoRaDeviceTest {

	@Test
	void typeWordPacksTheSettingsAndIsReadBack() {
		LoRaDevice device = new LoRaDevice();
		device.setDeviceClass(DeviceClass.CLASS_C.getValue());
		// Only the class is set here, so comparing the whole word also pins the defaults of every
		// other packed setting.
		assertEquals(0xFF11180E, device.getDeviceType());
		device.setDeviceUid("0011223344556677");
		device.setRx1DataRateOffset(3);
		device.setRx2DataRate(5);
		device.setCiphered(false);
		device.setMaxTxPower(TxPower.TX_POWER_8_DBM.getValue());
		// The later setters change the same word, so the SDEV line's type field reads FF1312BE,
		// not the value checked above.
		assertEquals("AT+GW= SDEV,0011223344556677,00000000000000000000000000000000,FF1312BE,869525000\n",
				AtCommands.buildDeviceCommand(device));

		// The first field is the device index (4), and the packed settings are read back from the
		// type field.
		LoRaDevice read = LoRaDevice.parseGwRdevResponse("+GW: 4,0011223344556677,2B7E15,FF1312BE,869525000");
		assertEquals(4, read.getDeviceIndex());
		assertEquals(DeviceClass.CLASS_C.getValue(), read.getDeviceClass());
		assertEquals(3, read.getRx1DataRateOffset());
		assertEquals(5, read.getRx2DataRate());
		assertFalse(read.isCiphered());
		assertEquals(3, read.getMaxTxPower());
		assertEquals("FF1312BE", read.getDeviceTypeString());
	}

	@Test
	void variablesSetTheAbpFlagFromTheStateAndFramesFillTheirSlots() {
		LoRaDevice device = new LoRaDevice();
		device.setDeviceUid("0011223344556677");
		// Fields after the EUI: address, two keys, nonce, uplinks (12), downlinks, state, ack
		// count, frame count; the two lines differ only in state, 2 giving ABP true and 0 false.
		device.parseGwVarResponse("+GW: 0,0011223344556677,26011BDA,00,11,ABCD,12,3,2,1,1");
		assertEquals("26011BDA", device.getDeviceAddress());
		assertEquals(12, device.getFCounterUplink());
		assertTrue(device.isAbp());
		device.parseGwVarResponse("+GW: 0,0011223344556677,26011BDA,00,11,ABCD,12,3,0,1,1");
		assertFalse(device.isAbp());
		// Sent by EUI with both key fields empty, which the gateway takes as keeping its keys; the
		// state goes out as 0.
		assertEquals("AT+GW= SDVAR,0011223344556677,,,ABCD,12,3,0\n", AtCommands.buildDeviceVariablesCommand(device));

		// RDW lines give index, slot, then port, mode, MAC class and payload; an EMPTY slot leaves
		// that frame null.
		device.parseGwRdwResponse("+GW: 0,0,3,1,C,CAFE");
		device.parseGwRdwResponse("+GW: 0,1,EMPTY");
		assertEquals("CAFE", device.getDownlinkFrame(0).getPayload());
		assertEquals(DownlinkMode.CONF.getValue(), device.getDownlinkFrame(0).getMode());
		assertEquals("C", device.getDownlinkFrame(0).getMacClass());
		assertNull(device.getDownlinkFrame(1));
	}

	@Test
	void eachDeviceKeepsItsOwnStatisticsAndAMissingIndexIsNoMatch() {
		// RDSTA fields: index, missed uplinks, missed downlinks, then eight channel counts, so the
		// last value (10) is channel 7.
		LoRaDevice first = LoRaDevice.parseGwRdstaResponse("+GW: 0,1,2,3,4,5,6,7,8,9,10");
		LoRaDevice second = LoRaDevice.parseGwRdstaResponse("+GW: 1,0,0,0,0,0,0,0,0,0,0");
		assertEquals(1, first.getMissedUp());
		assertEquals(10, first.getChan7());
		assertEquals(0, second.getChan7());

		GatewayModel model = new GatewayModel();
		// Before any device is added, lookup gives null.
		assertNull(model.findDevice(0));
		model.getDevices().add(second);
		// The only entry sits at list position 0 yet is found as 1, so lookup goes by the parsed
		// device index, not by position.
		assertEquals(second, model.findDevice(1));
		assertNull(model.findDevice(2));
	}
}
