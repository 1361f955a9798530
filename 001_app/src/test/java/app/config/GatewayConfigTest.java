/*
 * Checks the configuration model against the hex file under stubs: the parse and serialize round
 * trip with its CRC check, a second instance leaving the first intact, the splitting and joining
 * of packed bit fields, and the optional gateway EUI. Offsets in the hex text are twice the byte
 * offsets.
 */
package app.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.support.Crc32;
import fr.cytafen.common.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** Parsing, serializing and the CRC check of the 640-byte configuration file. */
class GatewayConfigTest {

	static String shipped() throws Exception {
		// Whitespace is removed so that line breaks in the file do not shift the character
		// offsets.
		return Files.readString(Paths.get("../stubs/gateway-config.hex")).replaceAll("\\s", "");
	}

	static GatewayConfig parsed(String hex) {
		GatewayConfig config = new GatewayConfig();
		config.setHexString(hex);
		// The verify result is dropped, so this can parse deliberately altered text.
		config.parseAndVerify();
		return config;
	}

	@Test
	void everySectionRoundTripsAndTheCrcHoldsOnlyForUnchangedData() throws Exception {
		String hex = shipped();
		GatewayConfig config = new GatewayConfig();
		config.setHexString(hex.substring(0, 440));
		// Splitting at 440 checks that appended text parses as if it were given in one piece.
		config.appendHexString(hex.substring(440));
		assertTrue(config.parseAndVerify());
		assertEquals(hex, config.serialize());
		assertEquals(8, config.getRadioConfig().getNbRadio());
		assertEquals(RadioRxConfig.MODEM_FSK_ID, config.getRadioConfig().getRadioRxConfigs()[7].getModem());
		assertEquals(3, config.getRadioConfig().getRadioRxConfigs()[7].getFskRxConfig().getSynchroWordLength());

		// the CRC is recomputed on re-serialized fields, so any changed byte fails it
		String changed = hex.substring(0, 38) + "3D" + hex.substring(40);
		// Characters 38 and 39 are byte 19, the DHCP period. The parse still stores the changed
		// period even though verification fails.
		assertFalse(parsed(changed).parseAndVerify());
		assertEquals(0x3D, parsed(changed).getDhcpConfig().getPeriod());
	}

	@Test
	void aSecondConfigurationKeepsItsOwnReceiversAndTheCrcCoversTheGivenLength() throws Exception {
		GatewayConfig first = parsed(shipped());
		// An instance built and dropped here must leave the first one's receivers and text as they
		// were.
		new GatewayConfig();
		assertEquals(868100000, first.getRadioConfig().getRadioRxConfigs()[0].getFrequency());
		assertEquals(shipped(), first.serialize());

		byte[] data = Utils.hexStringToByteArray(shipped());
		byte[] longer = Utils.hexStringToByteArray(shipped() + "A5A5");
		// The same length over a longer buffer gives the same CRC, so only the given bytes count.
		assertEquals(new Crc32().compute(data, data.length, 597224885),
				new Crc32().compute(longer, data.length, 597224885));
	}

	@Test
	void packedFieldsAreSplitAndJoined() throws Exception {
		GatewayConfig config = parsed(shipped());
		// DHCP mode byte: bit 7 is the ignored ping
		config.getDhcpConfig().setIcmpResponseIgnored(true);
		String dhcp = config.getDhcpConfig().serialize();
		assertEquals("80", dhcp.substring(36, 38));
		DhcpConfig dhcpBack = new DhcpConfig();
		dhcpBack.parse(dhcp);
		assertTrue(dhcpBack.isIcmpResponseIgnored());
		assertEquals(0, dhcpBack.getMode());

		// MAC packed byte: mode in bits 0-1, format in bits 2-3, DC off in bit 4
		MacConfig mac = new MacConfig();
		// Bytes 3 and 4 are replaced. 0x1B is binary 00011011, which gives mode 3 from bits 0-1,
		// format 2 from bits 2-3 and DC off 1 from bit 4.
		mac.parse(config.getMacConfig().serialize().substring(0, 6) + "01" + "1B" + config.getMacConfig().serialize().substring(10));
		assertEquals(3, mac.getRxPacketMode());
		assertEquals(2, mac.getRxPacketFormat());
		assertEquals(1, mac.getDcOff());
		assertEquals("1B", mac.serialize().substring(8, 10));
	}

	@Test
	void onlyTheFullLengthFileCarriesTheGatewayEui() throws Exception {
		String hex = shipped();
		// without the 8 EUI bytes at the end of the forward section (characters 680 to 695)
		String withoutEui = hex.substring(0, 680) + hex.substring(696);
		GatewayConfig config = parsed(withoutEui);
		assertFalse(config.getForwardConfig().isGatewayEuiPresent());
		// Serialize writes no EUI when none was parsed, so the output is as short as the input.
		assertEquals(withoutEui.length(), config.serialize().length());
		assertTrue(parsed(hex).getForwardConfig().isGatewayEuiPresent());
		assertEquals(0xFE, parsed(hex).getForwardConfig().getGatewayEui()[4]);
	}
}
