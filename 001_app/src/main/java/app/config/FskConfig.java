/*
 * Decodes the FSK receiver settings from a hex string and encodes them back in the same order: two
 * 32-bit values and a 16-bit padding read least significant byte first, plus one-byte fields and
 * an eight-byte sync word. parse returns the 40 characters it consumes so the enclosing receiver
 * block can continue after it. Unlike the sibling config classes, it is not observable.
 */
package app.config;

import fr.cytafen.common.utils.Utils;

/**
 * Holds the FSK specific radio receiver parameters and converts them
 * from and to their hex string form.
 */
public class FskConfig {
        
    public static final int SYNC_WORD_SIZE = 8;
    private long bandWidth;
    private long baudRate;
    private boolean fixedLength;
    private int synchroWordLength;
    private int [] synchroWord = new int [SYNC_WORD_SIZE];
    private short padding;
            
    public int parse (String data) {
        
        int offset = 0;
        
        this.setBandWidth(Utils.getInt32FromStringLSBFirst(data, offset));
        offset += 8;
        this.setBaudRate(Utils.getInt32FromStringLSBFirst(data, offset));
        offset += 8;
        // Only a byte of exactly 1 means true; any other value reads as false and is written back
        // as 0, so the round trip does not preserve it.
        this.setFixedLength(Utils.getInt8FromString(data, offset) == 1);
        offset += 2;
        this.setSynchroWordLength(Utils.getInt8FromString(data, offset));
        offset += 2;
        // The loop bound is SYNC_WORD_SIZE rather than the array length, so an array given to
        // setSynchroWord must hold at least eight entries; only the first eight are written.
        for (int i = 0; i < SYNC_WORD_SIZE; i++) {
            this.synchroWord[i] = Utils.getInt8FromString(data, offset);
            offset += 2;
        }
        // Two bytes, four characters, unlike the one-byte padding in RxFilterConfig.
        this.setPadding((short)Utils.getInt16FromStringLSBFirst(data, offset));
        offset += 4;
        
        return offset;
    }
    
    public String serialize() {
        
        StringBuilder strBuf = new StringBuilder();
        
        strBuf.append(Utils.formatInt32AsStringLSBFirst(this.getBandWidth()));
        strBuf.append(Utils.formatInt32AsStringLSBFirst(this.getBaudRate()));
        strBuf.append(Utils.formatInt8AsString(this.isFixedLength() ? 1 : 0));
        strBuf.append(Utils.formatInt8AsString(this.getSynchroWordLength()));
        
        for (int i = 0; i < SYNC_WORD_SIZE; i++) {
            strBuf.append(Utils.formatInt8AsString(this.synchroWord[i]));
        }
        
        strBuf.append(Utils.formatShortAsStringLSBFirst(this.getPadding()));
        
        return strBuf.toString();
    }
    
    public long getBandWidth() {
        return bandWidth;
    }
    public void setBandWidth(long bandWidth) {
        this.bandWidth = bandWidth;
    }
    public long getBaudRate() {
        return baudRate;
    }
    public void setBaudRate(long baudRate) {
        this.baudRate = baudRate;
    }
    public boolean isFixedLength() {
        return fixedLength;
    }
    public void setFixedLength(boolean fixedLength) {
        this.fixedLength = fixedLength;
    }
    public int getSynchroWordLength() {
        return synchroWordLength;
    }
    public void setSynchroWordLength(int synchroWordLength) {
        this.synchroWordLength = synchroWordLength;
    }
    public int[] getSynchroWord() {
        return synchroWord;
    }
    public void setSynchroWord(int[] synchroWord) {
        this.synchroWord = synchroWord;
    }

    public static int getSynchroWordSize() {
        return SYNC_WORD_SIZE;
    }

    public short getPadding() {
        return padding;
    }

    public void setPadding(short padding) {
        this.padding = padding;
    }
}
