package app.support;

import app.config.GatewayConfig;

public class Crc32 {
    private static final int POLYNOMIAL  = 0xEDB88320;
	private int crc;
	
	/**
	 * Bitwise CRC-32. The complements at start and end let a previous result be passed back in to
	 * continue over further data. Only the first length bytes of data are covered.
	 */
	public int compute(byte[] data, int length, int previousCRC32) {
		crc = ~(previousCRC32);
		for (int index = 0; index < length; index++) {
			int temp = (crc ^ data[index]) & 0xff;
			for (int i = 0 ; i < 8 ; i++) {
				if ((temp & 1) == 1) {
					temp = (temp >>> 1) ^ POLYNOMIAL;
				} else {
					temp = temp >>> 1;
				}
			}
			crc = (crc >>> 8) ^ temp;
		}
		crc ^= 0xFFFFFFFF;
		return crc;
	}
	
	public boolean verify(byte[] data, int length, int refCrc) {
		int calculatedCrc = compute(data, length, GatewayConfig.DEFAULT_UPDATE_VALUE);
		if (calculatedCrc == refCrc) {
			return true;
		}
		else return false;
	}
}
