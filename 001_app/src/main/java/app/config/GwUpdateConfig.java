/*
 * Holds the gateway update record of version, period, GPS latitude, longitude, altitude and an eof
 * word. parse reads the six fields at fixed offsets from the start of the string, logs eof, then
 * notifies observers once. serialize writes the same six fields in the same order and logs eof
 * again. The setters only store values, so a change made through them reaches no observer until
 * the next parse.
 */
package app.config;

import app.support.EventLogger;
import fr.cytafen.common.utils.Utils;

import java.util.Observable;

/**
 * Gateway update settings (version, period and GPS position) in the same character layout as the
 * other config classes, with multi-byte fields least significant byte first.
 */
public class GwUpdateConfig extends Observable {
	
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float gpsLatitude) {
		this.latitude = gpsLatitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float gpsLongitude) {
		this.longitude = gpsLongitude;
	}

	public short getAltitude() {
		return altitude;
	}

	public void setAltitude(short gpsAltitude) {
		this.altitude = gpsAltitude;
	}

	public int getEof() {
		return eof;
	}

	public void setEof(int eof) {
		this.eof = eof;
	}

	private int version;
	/**
	 * Long, so the 32-bit value read at offset 8 is stored without the int cast that version gets.
	 */
	private long period;
	private float latitude, longitude;
	private short altitude;
	private int eof;
	
	/**
	 * Returns 8 + 8 + 8 + 8 + 4 + 4 = 40 characters consumed.
	 */
	public int parse(String data) {
		int offset = 0;
		this.setVersion((int)Utils.getInt32FromStringLSBFirst(data, offset));
		offset += 8;
		this.setPeriod(Utils.getInt32FromStringLSBFirst(data, offset));
		offset += 8;
		this.setLatitude(Utils.getFloatFromStringLSBFirst(data, offset));
		offset += 8;
		this.setLongitude(Utils.getFloatFromStringLSBFirst(data, offset));
		offset += 8;
		// The cast keeps the low 16 bits, so 65535 is read as -1.
		this.setAltitude((short)(Utils.getInt16FromStringLSBFirst(data, offset)));
		offset += 4;
		// Unlike altitude, eof is not cast to short, so 65535 stays 65535.
		this.setEof(Utils.getInt16FromStringLSBFirst(data, offset));
		EventLogger.getInstance().log("read eof: " + getEof());
		offset += 4;
		// Notify only once the record is complete.
		this.setChanged();
		notifyObservers();
		// The returned 40 is the number of characters consumed, which is where any following data
		// starts.
		return offset;
	}
	
	public String serialize() {
		StringBuilder strBuf = new StringBuilder();
		strBuf.append(Utils.formatInt32AsStringLSBFirst(getVersion()));
		strBuf.append(Utils.formatInt32AsStringLSBFirst(getPeriod()));
		strBuf.append(Utils.formatFloatAsStringLSBFirst(getLatitude()));
		strBuf.append(Utils.formatFloatAsStringLSBFirst(getLongitude()));
		// Altitude goes through the short formatter and eof through the 16-bit one, matching the
		// two 4-character reads in parse.
		strBuf.append(Utils.formatShortAsStringLSBFirst(getAltitude()));
		strBuf.append(Utils.formatInt16AsStringLSBFirst(getEof()));
		EventLogger.getInstance().log("format eof: " + getEof());
		return strBuf.toString();
	}
	

}
