/*
 * Decodes the receive filter section from a hex string of one-byte fields, three header values,
 * eight mask bytes and a padding byte, and encodes it back in the same order. parse returns the 24
 * characters it consumes and notifies observers.
 */
package app.config;

import fr.cytafen.common.utils.Utils;

import java.util.Observable;

/**
 * Holds the receive filter configuration parameters and converts them
 * from and to their hex string form.
 */
public class RxFilterConfig extends Observable {
        
    public static final int MIN_MASK_COUNT = 2;
    public static final int MAX_MASK_COUNT = 4;
    
    /**
     * This field is a setting of the section; parse tracks its read position in internalOffset
     * instead, to keep the two apart.
     */
    private int offset;
    private int maskLen;
    private int maskNb;
    private int [] mask;
    private short padding;
    
    public RxFilterConfig() {
        // Always eight entries; parse reads all eight regardless of maskNb, and MIN_MASK_COUNT and
        // MAX_MASK_COUNT are not applied in this class.
        this.mask = new int [8];
    }
    
    public int parse (String data) {
        
        int internalOffset = 0;
        
        this.offset = Utils.getInt8FromString(data, internalOffset);
        internalOffset += 2;
        this.maskLen = Utils.getInt8FromString(data, internalOffset);
        internalOffset += 2;
        this.maskNb = Utils.getInt8FromString(data, internalOffset);
        internalOffset += 2;
        for (int i = 0; i < mask.length; i++) {
            this.mask[i] = Utils.getInt8FromString(data, internalOffset);
            internalOffset += 2;
        }
        // Padding is a single byte here even though it is stored as a short.
        this.setPadding((short)Utils.getInt8FromString(data, internalOffset));
        internalOffset += 2;
        
        setChanged();
        notifyObservers();
        
        return internalOffset;
    }
    
    public String serialize() {
        
        StringBuilder strBuf = new StringBuilder();
        
        strBuf.append(Utils.formatInt8AsString(this.getOffset()));
        strBuf.append(Utils.formatInt8AsString(this.getMaskLen()));
        strBuf.append(Utils.formatInt8AsString(this.getMaskNb()));
        
        // The output length follows the array, so an array of another length passed to setMask
        // changes the layout that parse expects.
        for (int i = 0; i < this.getMask().length; i++) {
            strBuf.append(Utils.formatInt8AsString(this.getMask()[i]));
        }
        
        strBuf.append(Utils.formatInt8AsString(this.getPadding()));
        
        return strBuf.toString();
    }

    public int getOffset() {
        return offset;
    }
    public void setOffset(int offset) {
        this.offset = offset;
    }
    public int getMaskLen() {
        return maskLen;
    }
    public void setMaskLen(int maskLen) {
        this.maskLen = maskLen;
    }
    public int getMaskNb() {
        return maskNb;
    }
    public void setMaskNb(int maskNb) {
        this.maskNb = maskNb;
    }
    public int[] getMask() {
        return mask;
    }
    public void setMask(int[] mask) {
        this.mask = mask;
    }
    public short getPadding() {
        return padding;
    }
    public void setPadding(short padding) {
        this.padding = padding;
    }
}
