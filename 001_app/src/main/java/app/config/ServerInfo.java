/*
 * Holds one server's name, IP bytes, ttl, port and period, and converts them to and from a
 * character string. parse walks the fields in order at two characters per byte, with ttl taking 8
 * characters and port and period 4 each, and returns the characters consumed. serialize emits the
 * same sequence. Neither method records field boundaries, so the two must stay in step.
 */
package app.config;

import fr.cytafen.common.utils.Utils;

/**
 * One server's settings in the layout shared by parse and serialize: 64 name bytes, 4 IP bytes,
 * then ttl, port and period. That is 152 characters.
 */
public class ServerInfo {
	
	/**
	 * setName copies into this array rather than replacing it, so a reference returned by getName
	 * stays live.
	 */
	private char[] name = new char[64];
	private short[] ip = new short[4];
	private long ttl;
	private int port;
	private int period;
	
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
		port = Utils.getInt16FromStringLSBFirst(data, offset);
		offset += 4;
		period = Utils.getInt16FromStringLSBFirst(data, offset);
		offset += 4;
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
		strBuf.append(Utils.formatInt16AsStringLSBFirst(getPort()));
		strBuf.append(Utils.formatInt16AsStringLSBFirst(getPeriod()));
		return strBuf.toString();
	}

	public char[] getName() {
		return name;
	}

	public void setName(char[] name) {
		// Input longer than 64 is cut to its first 64 characters. Shorter input is copied and the
		// rest is filled with '\0', so old characters never linger. For a 3-char name, entries 3
		// to 63 become '\0'.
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

	/**
	 * Returns the live array, so edits by the caller change what serialize writes.
	 */
	public short[] getIp() {
		return ip;
	}

	/**
	 * Stores the caller's array, whose length then drives the IP loops.
	 */
	public void setIp(short[] ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public long getTtl() {
		return ttl;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}
}
