/*
 * Calls the Utils hex helpers directly and edits the three text field controls, which must be
 * built and changed on the JavaFX thread. onFxThread therefore does all field work in one runLater
 * call and hands the four resulting texts back through a future, which the test compares.
 */
package fr.cytafen.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.cytafen.common.controls.HexaNumericTextField;
import fr.cytafen.common.controls.LimitedTextField;
import fr.cytafen.common.controls.NumericTextField;
import fr.cytafen.common.utils.Utils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The hex conversions of every config class, and the digits-only, hex-only and limited fields. */
class UtilsAndFieldsTest {

	@BeforeAll
	static void startJavaFx() {
		// Starts the toolkit so runLater below has a thread to run on.
		Platform.startup(() -> {
		});
	}

	@Test
	void multiByteValuesAreWrittenAndReadLeastSignificantByteFirst() {
		// 0x1234 has bytes 12 and 34; low byte first gives "3412", and the reader starts at
		// character offset 2, past "xx".
		assertEquals("3412", Utils.formatInt16AsStringLSBFirst(0x1234));
		assertEquals(0x1234, Utils.getInt16FromStringLSBFirst("xx3412", 2));
		assertEquals("78563412", Utils.formatInt32AsStringLSBFirst(0x12345678));
		// The top bit is set, so the value comes back as a long and stays positive.
		assertEquals(0xF2345678L, Utils.getInt32FromStringLSBFirst(Utils.formatInt32AsStringLSBFirst(0xF2345678L), 0));
		assertEquals("65F7", Utils.formatShortAsStringLSBFirst((short) 0xF765));
		assertEquals(-1.5f, Utils.getFloatFromStringLSBFirst(Utils.formatFloatAsStringLSBFirst(-1.5f), 0));
		// The 64-bit pair round-trips a double value here.
		assertEquals(-2.25, Utils.getInt64FromStringLSBFirst(Utils.formatInt64AsStringLSBFirst(-2.25), 0));
		assertEquals(0xFF, Utils.getInt8FromString("FF", 0));
	}

	@Test
	void hexTextAndBytesConvertBothWays() {
		assertArrayEquals(new byte[] { (byte) 0xF7, 0x65 }, Utils.hexStringToByteArray("F765"));
		// Output is lowercase, while revertBytes keeps the input's case.
		assertEquals("f765", Utils.byteArrayToHexString(new byte[] { (byte) 0xF7, 0x65 }));
		assertEquals("65F7", Utils.revertBytes("F765"));
		// Sixteen F digits set every bit, which read as a signed long is −1.
		assertEquals(-1L, Utils.parseUnsignedHex("FFFFFFFFFFFFFFFF"));
	}

	@Test
	void fieldsRefuseOtherCharactersAndTextBeyondTheirLimit() throws Exception {
		// In order: digits field, hex field, padded hex field, limited field.
		String[] texts = onFxThread();
		assertEquals("123", texts[0]);
		assertEquals("aB", texts[1]);
		assertEquals("00aB", texts[2]);
		assertEquals("abc", texts[3]);
	}

	private static String[] onFxThread() throws Exception {
		CompletableFuture<String[]> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			NumericTextField digits = new NumericTextField(3);
			// "12" is taken, "x" is refused, "3" reaches the limit of 3 and "4" would pass it,
			// leaving "123".
			digits.replaceText(0, 0, "12");
			digits.replaceText(2, 2, "x");
			digits.replaceText(2, 2, "3");
			digits.replaceText(3, 3, "4");
			HexaNumericTextField hex = new HexaNumericTextField(2);
			hex.replaceText(0, 0, "aB");
			// "g" is not a hex digit and "C" would make three characters over the limit of 2, so
			// "aB" stays.
			hex.replaceText(2, 2, "g");
			hex.replaceSelection("C");
			HexaNumericTextField padded = new HexaNumericTextField(2);
			padded.setText("aB");
			// Raising the limit to 4 pads the held text with leading zeros, giving "00aB".
			padded.setLimitSize(4);
			LimitedTextField limited = new LimitedTextField(3);
			limited.replaceText(0, 0, "abc");
			// "d" would be a fourth character over the limit of 3.
			limited.replaceSelection("d");
			result.complete(new String[] { digits.getText(), hex.getText(), padded.getText(), limited.getText() });
		});
		// Waits up to 10 seconds; a timeout throws and fails the test.
		return result.get(10, TimeUnit.SECONDS);
	}
}
