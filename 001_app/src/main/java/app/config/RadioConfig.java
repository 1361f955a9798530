/*
 * Decodes the radio section from a hex string, four one-byte header fields followed by one
 * receiver block per radio, and encodes it back in the same order. Each receiver block parses its
 * own slice and returns how many characters it used, because that length varies with its modem
 * type. parse sums these lengths to report the section length and then notifies observers.
 */
package app.config;

import fr.cytafen.common.utils.Utils;

import java.util.Observable;

/**
 * Holds the radio configuration parameters, including one receiver
 * configuration per radio, and converts them from and to their hex string form.
 */
public class RadioConfig extends Observable {

    public static final int RADIO_COUNT = 8;

    public static final int MODE_NONE = 0;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_DUAL = 2;
    public static final int MODE_TRIPLE = 3;
    public static final int MODE_QUAD = 4;
    public static final int MODE_SIX = 6;
    public static final int MODE_NINE = 9;
    public static final int MODE_ELEVEN = 11;

    public static final int FLAG_BIT_ONE = 1;
    public static final int FLAG_BIT_TWO = 2;
    public static final int FLAG_BIT_FOUR = 4;
    public static final int FLAG_BIT_EIGHT = 8;

    private int mask;
    private int mode;
    private int txId;
    private int nbRadio;
    /**
     * Filled by the constructor so that parse and serialize find an object in every slot; an array
     * passed to setRadioRxConfigs sets how many blocks serialize writes.
     */
    private RadioRxConfig[] radioRxConfigs = new RadioRxConfig[RADIO_COUNT];

    public RadioConfig() {
        for(int i = 0; i < radioRxConfigs.length; i++) {
            RadioRxConfig config= new RadioRxConfig();
            radioRxConfigs[i] = config;
        }
    }

    public int parse (String data) {

        int offset = 0;

        this.mask = Utils.getInt8FromString(data, offset);
        offset += 2;
        this.mode = Utils.getInt8FromString(data, offset);
        offset += 2;
        this.txId = Utils.getInt8FromString(data, offset);
        offset += 2;
        this.nbRadio = Utils.getInt8FromString(data, offset);
        offset += 2;

        // All eight blocks are read whatever nbRadio holds, so the text must contain every block.
        for (int i = 0; i < radioRxConfigs.length; i++) {
            // Each call sees the text from its own start, so it returns a length rather than an
            // absolute position.
            offset += radioRxConfigs[i].parse(data.substring(offset));
        }

        setChanged();
        notifyObservers();

        return offset;
    }

    public String serialize () {

        StringBuilder strBuf = new StringBuilder();

        strBuf.append(Utils.formatInt8AsString(this.getMask()));
        strBuf.append(Utils.formatInt8AsString(this.getMode()));
        strBuf.append(Utils.formatInt8AsString(this.getTxId()));
        strBuf.append(Utils.formatInt8AsString(this.getNbRadio()));

        for (int i = 0; i < radioRxConfigs.length; i++) {
            strBuf.append(radioRxConfigs[i].serialize());
        }

        return strBuf.toString();
    }

    public int getMask() {
        return mask;
    }
    public void setMask(int mask) {
        this.mask = mask;
    }
    public int getMode() {
        return mode;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }
    public int getTxId() {
        return txId;
    }
    public void setTxId(int txId) {
        this.txId = txId;
    }
    public int getNbRadio() {
        return nbRadio;
    }
    public void setNbRadio(int nbRadio) {
        this.nbRadio = nbRadio;
    }
    public RadioRxConfig[] getRadioRxConfigs() {
        return radioRxConfigs;
    }
    public void setRadioRxConfigs(RadioRxConfig[] configs) {
        radioRxConfigs = configs;
    }
}
