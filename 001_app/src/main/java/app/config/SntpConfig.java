package app.config;

import fr.cytafen.common.utils.Utils;

import java.util.Observable;

/**
 * Keeps the SNTP settings as fixed-width fields. parse and serialize share the same layout,
 * two characters per byte.
 */
public class SntpConfig extends Observable {

	private char[] name = new char[64];
	private short[] ip = new short[4];
	private long ttl;
	private int period;
	private int timezone;
	private int repeat;
	
	/**
	 * Reads the fields in order and returns the characters consumed. With a 64-char name and 4
	 * IP bytes that is 128 + 8 + 8 + 4 + 2 + 2 = 152.
	 */
	public int parse(String data) {
		int offset = 0;
		for (int i = 0 ; i < name.length ; i++) {
			name[i] = (char)(Utils.getInt8FromString(data, offset));
			offset += 2;
		}
		for (int i = 0 ; i < ip.length ; i++) {
			ip[i] = (short) (Utils.getInt8FromString(data, offset));
			offset += 2;
		}
		ttl = Utils.getInt32FromStringLSBFirst(data, offset);
		offset += 8;
		period = Utils.getInt16FromStringLSBFirst(data, offset);
		offset += 4;
		timezone = Utils.getInt8FromString(data, offset);
		offset += 2;
		repeat = Utils.getInt8FromString(data, offset);
		offset += 2;
		// Observers are notified only after every field is set, so they never see a half-parsed
		// record.
		this.setChanged();
		notifyObservers();
		return offset;
	}
	
	public String serialize() {
		StringBuilder strBuf = new StringBuilder();
		for (int i = 0 ; i < name.length ; i++) {
			strBuf.append(Utils.formatInt8AsString(name[i]));
		}
		for (int i = 0 ; i < ip.length ; i++) {
			strBuf.append(Utils.formatInt8AsString(ip[i]));
		}
		strBuf.append(Utils.formatInt32AsStringLSBFirst(getTtl()));
		strBuf.append(Utils.formatInt16AsStringLSBFirst(getPeriod()));
		strBuf.append(Utils.formatInt8AsString(getTimezone()));
		strBuf.append(Utils.formatInt8AsString(getRepeat()));
		return strBuf.toString();
	}
	
	public char[] getName() {
		return name;
	}
	
	/**
	 * Longer names are cut to 64 characters. Shorter ones are padded with '\0'. A null argument
	 * throws on name.length.
	 */
	public void setName(char[] name) {
		if (name.length > this.name.length) {
			for (int i = 0 ; i < this.name.length ; i++) {
				this.name[i] = name[i];
			}
		} else {
			for (int i = 0 ; i < name.length ; i++) {
				this.name[i] = name[i];
			}
			for (int i = name.length ; i < this.name.length ; i++) {
				this.name[i] = '\0'; // no more characters
			}
		}
	}
	
	public short[] getIp() {
		return ip;
	}
	
	/**
	 * The array is stored, not copied. Its length sets how many IP bytes parse and serialize
	 * handle.
	 */
	public void setIp(short[] ip) {
		this.ip = ip;
	}
	
	public long getTtl() {
		return ttl;
	}
	
	public void setTtl(long ttl) {
		this.ttl = ttl;
	}
	
	public int getPeriod() {
		return period;
	}
	
	public void setPeriod(int period) {
		this.period = period;
	}
	
	public int getTimezone() {
		return timezone;
	}
	
	public void setTimezone(int tz) {
		this.timezone = tz;
	}
	
	public int getRepeat() {
		return repeat;
	}
	
	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

}
