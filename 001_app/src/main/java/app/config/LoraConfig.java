/*
 * Holds LoRa radio settings and converts them to and from a character string at two characters per
 * byte. parse reads the fields in declaration order, moves the offset on by 2 each time, and
 * returns the characters consumed. serialize writes the fields back in that same order, so the two
 * methods must change together. The trailer bytes have no accessors and pass through parse and
 * serialize unchanged.
 */
package app.config;

import contracts.SpreadingFactor;
import contracts.SyncWord;
import fr.cytafen.common.utils.Utils;

/**
 * LoRa settings of a radio receiver as 5 single-byte fields plus 15 trailer bytes, 40 characters
 * in all. Unlike the other config classes, it has no observers.
 */
public class LoraConfig {
	private int spreadingFactor;
	private int codingRate;
	private boolean implicitHdr;
	private boolean iqInv;
	private int synchroWord;
	/**
	 * Its length sets how many bytes parse reads and serialize writes after the sync word.
	 */
	private short[] trailer = new short[15];
	
	public int parse(String data) {
		int offset = 0;
		setSpreadingFactor(Utils.getInt8FromString(data, offset));
		offset += 2;
		setCodingRate(Utils.getInt8FromString(data, offset));
		offset += 2;
		// Any nonzero byte counts as true, and serialize writes true as 1, so a parsed 5 comes
		// back as 1.
		setImplicitHdr(Utils.getInt8FromString(data, offset) != 0);
		offset += 2;
		setIqInv(Utils.getInt8FromString(data, offset) != 0);
		offset += 2;
		setSynchroWord(Utils.getInt8FromString(data, offset));
		offset += 2;
		for (int i = 0 ; i < trailer.length ; i++) {
			trailer[i] = (short)(Utils.getInt8FromString(data, offset));
			offset += 2;
		}
		return offset;
	}
	
	public String serialize() {
		StringBuilder strBuf = new StringBuilder();
		// Writes the enum's value rather than the raw field, so a stored value that
		// getSpreadingFactor maps to SF7, such as 3, is written as SF7's value.
		strBuf.append(Utils.formatInt8AsString(getSpreadingFactor().getValue()));
		strBuf.append(Utils.formatInt8AsString(getCodingRate()));
		strBuf.append(Utils.formatInt8AsString(isImplicitHdr() ? 1 : 0));
		strBuf.append(Utils.formatInt8AsString(isIqInv() ? 1 : 0));
		strBuf.append(Utils.formatInt8AsString(getSynchroWord()));
		for (int i = 0 ; i < trailer.length ; i++) {
			strBuf.append(Utils.formatInt8AsString(trailer[i]));
		}
		return strBuf.toString();
	}

	public SpreadingFactor getSpreadingFactor() {
		// The default label falls through to case 7, so any stored value outside 8 to 12,
		// including 0 before parse runs, yields SF7.
		switch (spreadingFactor) {
			default:
			case 7: return SpreadingFactor.SF7;
			case 8: return SpreadingFactor.SF8;
			case 9: return SpreadingFactor.SF9;
			case 10: return SpreadingFactor.SF10;
			case 11: return SpreadingFactor.SF11;
			case 12: return SpreadingFactor.SF12;
		}		
	}

	public void setSpreadingFactor(int spreadingFactor) {
		this.spreadingFactor = spreadingFactor;
	}

	public int getCodingRate() {
		return codingRate;
	}

	public void setCodingRate(int codingRate) {
		this.codingRate = codingRate;
	}

	public boolean isImplicitHdr() {
		return implicitHdr;
	}

	public void setImplicitHdr(boolean implicitHdr) {
		this.implicitHdr = implicitHdr;
	}

	public boolean isIqInv() {
		return iqInv;
	}

	public void setIqInv(boolean iqInv) {
		this.iqInv = iqInv;
	}

	public SyncWord.SyncWordKind getSyncWordType() {
		// setSynchroWord does no checking, so any stored value other than these two is reported as
		// PRIVATE_OTHER.
		if (synchroWord == SyncWord.SyncWordKind.PUBLIC.getValue()) {
			return SyncWord.SyncWordKind.PUBLIC;
		}
		if (synchroWord == SyncWord.SyncWordKind.PRIVATE_DEFAULT.getValue()) {
			return SyncWord.SyncWordKind.PRIVATE_DEFAULT;
		}
		return SyncWord.SyncWordKind.PRIVATE_OTHER;
	}
	
	public int getSynchroWord() {
		return synchroWord;
	}

	public void setSynchroWord(int synchroWord) {
		this.synchroWord = synchroWord;
	}
}
