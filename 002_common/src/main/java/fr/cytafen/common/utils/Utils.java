package fr.cytafen.common.utils;

public class Utils {
	/**
	 * Convert int8 to a hexadecimal type string 
	 * @param value int to format
	 * @return String hexadecimal string (upper case characters, padded with '0', 2 characters)
	 */
	public static String formatInt8AsString(int value) {
		// Values above 0xFF or below 0 give more than two digits, e.g. -1 gives FFFFFFFF.
		return String.format("%02X", value);
	}
	/**
	 * Convert int16 to an hexadecimal type string, LSB first 
	 * @param value int to format
	 * @return String hexadecimal string (upper case characters, padded with '0', 4 characters, LSB first)
	 */
	public static String formatInt16AsStringLSBFirst(int value) {
		// Expects 0..0xFFFF; a wider hex string would only have its first four digits swapped.
		// 0x1234 gives 3412.
		String stringRepresentation= String.format("%04X", value);
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(stringRepresentation.substring(2,4));
		strBuf.append(stringRepresentation.substring(0,2));
		return strBuf.toString();
	}
	/**
	 * Convert int16 to an hexadecimal type string, LSB first 
	 * @param value short to format
	 * @return String hexadecimal string (upper case characters, padded with '0', 4 characters, LSB first)
	 */
	public static String formatShortAsStringLSBFirst(short value) {
		// A negative short formats as its 16-bit two's complement, so there are always four
		// digits: (short) 0xF765 gives 65F7.
		String stringRepresentation= String.format("%04X", value);
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(stringRepresentation.substring(2,4));
		strBuf.append(stringRepresentation.substring(0,2));
		return strBuf.toString();
	}
	/**
	 * Convert float to an hexadecimal type string, LSB first 
	 * @param value float to format
	 * @return String hexadecimal string (upper case characters, padded with '0', 8 characters, LSB first)
	 */
	public static String formatFloatAsStringLSBFirst(float value) {
		// Raw bits keep any NaN pattern, and %08X of an int is always eight digits. 1.0f is
		// 3F800000 and comes out 0000803F.
		String stringRepresentation= String.format("%08X", Float.floatToRawIntBits(value));
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(stringRepresentation.substring(6,8));
		strBuf.append(stringRepresentation.substring(4,6));
		strBuf.append(stringRepresentation.substring(2,4));
		strBuf.append(stringRepresentation.substring(0,2));
		return strBuf.toString();
	}
	/**
	 * Convert int32 to an hexadecimal type string, LSB first 
	 * @param value long to format (only the lower 32 bits are used)
	 * @return String hexadecimal string (upper case characters, padded with '0', 8 characters, LSB first)
	 */
	public static String formatInt32AsStringLSBFirst(long value) {
		// The cast keeps the low 32 bits. 0x12345678 gives 78563412.
		String stringRepresentation= String.format("%08X", (int) value);
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(stringRepresentation.substring(6,8));
		strBuf.append(stringRepresentation.substring(4,6));
		strBuf.append(stringRepresentation.substring(2,4));
		strBuf.append(stringRepresentation.substring(0,2));
		return strBuf.toString();
	}
	/**
	 * Convert int48 to an hexadecimal type string, LSB first 
	 * @param value long to format
	 * @return String hexadecimal string (upper case characters, padded with '0', 12 characters, LSB first)
	 */
	public static String formatInt48AsStringLSBFirst(long value) {
		// Expects 0..2^48-1; a negative long formats to 16 digits and only the first 12 would be
		// used.
		String stringRepresentation= String.format("%012X", value);
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(stringRepresentation.substring(10,12));
		strBuf.append(stringRepresentation.substring(8,10));
		strBuf.append(stringRepresentation.substring(6,8));
		strBuf.append(stringRepresentation.substring(4,6));
		strBuf.append(stringRepresentation.substring(2,4));
		strBuf.append(stringRepresentation.substring(0,2));
		return strBuf.toString();
	}
	/**
	 * convert the raw 64 bits of a double to an hexadecimal type string, LSB first
	 *  @param value double to format
	 * @return String hexadecimal string (upper case characters, padded with '0', 16 characters, LSB first)
	 */
	public static String formatInt64AsStringLSBFirst(double value) {
		// 1.0 has raw bits 3FF0000000000000 and comes out 000000000000F03F.
		String stringRepresentation= String.format("%016X", Double.doubleToRawLongBits(value));
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(stringRepresentation.substring(14,16));
		strBuf.append(stringRepresentation.substring(12,14));
		strBuf.append(stringRepresentation.substring(10,12));
		strBuf.append(stringRepresentation.substring(8,10));
		strBuf.append(stringRepresentation.substring(6,8));
		strBuf.append(stringRepresentation.substring(4,6));
		strBuf.append(stringRepresentation.substring(2,4));
		strBuf.append(stringRepresentation.substring(0,2));
		return strBuf.toString();
	}
	/**
	 * Extract int8 from a string at specified offset
	 * @param string string containing the int8
	 * @param offset offset in the string
	 * @return value
	 */
	public static int getInt8FromString (String string, int offset) {
		// offset counts characters, two per byte. A short string throws
		// StringIndexOutOfBoundsException and a non-hex pair NumberFormatException.
		return Integer.valueOf(string.substring(offset,offset+2), 16);
	}
	/**
	 * Extract int16 from a string at specified offset
	 * @param string string containing the value
	 * @param offset offset in the string
	 * @return value
	 */
	public static int getInt16FromString (String string, int offset) {
		return Integer.valueOf(string.substring(offset,offset+4), 16);
	}
	/**
	 * Extract int16 stored LSB first from a string at specified offset
	 * @param string string containing the value
	 * @param offset offset in the string
	 * @return value
	 */
	public static int getInt16FromStringLSBFirst (String string, int offset) {
		// the two bytes of the value, swapped back to MSB first
		String lsbFirst = string.substring (offset+2, offset+4).concat(string.substring(offset, offset+2));
		return Integer.valueOf(lsbFirst, 16);
	}
	/**
	 * Extract uint32 stored LSB first from a string at specified offset
	 * @param string string containing the value
	 * @param offset offset in the string
	 * @return value
	 */
	public static long getInt32FromStringLSBFirst (String string, int offset) {
		StringBuffer lsbFirst = new StringBuffer();
		for (int i=4; i>0; i--) { 
			// Pairs are appended last byte first, so 78563412 becomes 12345678.
			lsbFirst.append(string.substring(offset+2*(i-1), offset+2*i));
		}
		return Long.valueOf(lsbFirst.toString(), 16);
	}
	/**
	 * Extract uint32 from a string at specified offset
	 * @param string string containing the value
	 * @param offset offset in the string
	 * @return value
	 */
	public static long getInt32FromString (String string, int offset) {
		// Parsed as long because values from 80000000 up do not fit an int.
		return Long.valueOf(string.substring(offset,offset+8), 16);
	}
	/**
	 * Extract uint48 stored LSB first from a string at specified offset
	 * @param string string containing the value
	 * @param offset offset in the string
	 * @return value
	 */
	public static long getInt48FromStringLSBFirst (String string, int offset) {
		StringBuffer lsbFirst = new StringBuffer();
		for (int i=6; i>0; i--) { 
			lsbFirst.append(string.substring(offset+2*(i-1), offset+2*i));
		}
		return Long.valueOf(lsbFirst.toString(), 16);
	}
	/**
	 * Extract a double from its raw 64 bits stored LSB first in a string at specified offset
	 * @param string string containing the value
	 * @param offset offset in the string
	 * @return value
	 */
	public static double getInt64FromStringLSBFirst (String string, int offset) {
		StringBuffer lsbFirst = new StringBuffer();
		for (int i=8; i>0; i--) { 
			lsbFirst.append(string.substring(offset+2*(i-1), offset+2*i));
		}
		// Sixteen digits starting 8 to F overflow Long.parseLong, so the unsigned parse is needed
		// when the sign bit is set.
		return Double.longBitsToDouble (parseUnsignedHex(lsbFirst.toString()));
	}
	/**
	 * Extract float ieee 754 32bits from a string at specified offset
	 * @param string string containing the string represention of the value
	 * @param offset offset in the string
	 * @return value
	 */
	public static float getFloatFromStringLSBFirst (String string, int offset) {
		StringBuffer lsbFirst = new StringBuffer();
		for (int i=4; i>0; i--) { 
			lsbFirst.append(string.substring(offset+2*(i-1), offset+2*i));
		}
		// Parsed as long since bits from 80000000 up overflow an int; intValue keeps the low 32
		// bits.
		Long i = Long.parseLong (lsbFirst.toString(), 16);
		return Float.intBitsToFloat(i.intValue()); 
	}
	/**
	 * fix for reading unsigned longs
	 * @param text string containing the value
	 * @return long value
	 */
	public static long parseUnsignedHex(String text) {
		if (text.length()==16){
			// The top digit goes to bits 60..63 and the remaining 15 digits fit a positive long:
			// FFFFFFFFFFFFFFFF gives -1. Longer strings still throw.
			return (parseUnsignedHex(text.substring(0, 1)) << 60)
                    | parseUnsignedHex(text.substring(1));
		}
		return Long.parseLong(text, 16);
	}
	/**
	 * Revert the byte order of a string containing bytes  
	 * e.g. 0xF765 is transformed into 0x65F7
	 * @param data string to revert
	 * @return reverted byte order string
	 */
	public static String revertBytes(String data) {

		StringBuffer revertDataBytes = new StringBuffer();

		// Walks pairs from the end: F765 gives 65F7, and empty gives empty. An odd length reaches
		// substring(-1, 1) and throws.
		for (int i = data.length(); i > 0; i = i-2 ) {
			// throws NumberFormatException if the pair is not hexadecimal
			Integer.valueOf(data.substring(i-2, i), 16);
			revertDataBytes.append(data.substring(i-2, i));
		}
		return revertDataBytes.toString();
	}
	/**
	 * Convert Hex string containing an array of bytes to a byte array
	 * e.g. 0xF765 is transformed into 0xF7, 0x65
	 * @param s string to convert
	 * @return byte array
	 */
	public static byte[] hexStringToByteArray(String s) {
		// An odd length makes charAt(len) throw. F765 gives 0xF7, 0x65, with the first stored as
		// -9.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}
	/**
	 * Convert byte array to hex string e.g. 0xF7, 0x65 is transformed into 0xF765 
	 * @param b byte array
	 * @return hex string
	 */
	public static String byteArrayToHexString(byte b[]){
		int i;
		int len = b.length;
		int tmp;
		String data = new String();

		for (i=0; i<len; i++) {
			// The shift sign-extends negative bytes and the mask keeps only the high nibble.
			// Output is lowercase with no prefix, unlike the format methods: 0xF7, 0x65 gives
			// f765.
			tmp = (b[i] >> 4) & 0x0F;
			data = data + Integer.toHexString(tmp);
			tmp = b[i] & 0x0F;
			data = data + Integer.toHexString(tmp);
		}

		return data;
	}
}
