/*
 * Decodes one radio receiver block from a hex string and encodes it back: a 24-character common
 * header, then either the FSK or the LoRa settings depending on the modem byte. Both sub-objects
 * exist from construction, but only the selected one is parsed and serialized, so the other keeps
 * whatever values it held. parse returns the header length plus the length the chosen sub-object
 * reports, which is how RadioConfig finds the next block.
 */
package app.config;

import fr.cytafen.common.utils.Utils;

/**
 * Holds the radio receiver configuration parameters and converts them
 * from and to their hex string form.
 */
public class RadioRxConfig {

    public static final int MODEM_FSK_ID = 0;
    public static final int MODEM_LORA_ID = 1;

    private long frequency;
    private long bandWidth;
    private int pbLen;
    private boolean crcOn;
    private int modem;
    private LoraConfig loraRxConfig;
    private FskConfig fskRxConfig;

    public RadioRxConfig() {
        loraRxConfig = new LoraConfig();
        fskRxConfig = new FskConfig();
    }

    /**
     * With the FSK branch the block is 24 + 40 = 64 characters; with the LoRa branch its length is
     * whatever LoraConfig.parse returns.
     */
    public int parse (String data) {

        int offset = 0;

        this.frequency = Utils.getInt32FromStringLSBFirst(data, offset);
        offset += 8;
        this.bandWidth = Utils.getInt32FromStringLSBFirst(data, offset);
        offset += 8;
        this.pbLen = Utils.getInt16FromStringLSBFirst(data, offset);
        offset += 4;
        // Only 1 reads as true; any other value comes back as 0 from serialize.
        this.crcOn = Utils.getInt8FromString(data, offset) == 1;
        offset += 2;
        this.modem = Utils.getInt8FromString(data, offset);
        offset += 2;

        // Only 0 selects FSK. Every other modem value, not just MODEM_LORA_ID, is parsed as the
        // LoraConfig section.
        if (this.modem == MODEM_FSK_ID) {
            offset += fskRxConfig.parse(data.substring(offset));
        } else {
            offset += loraRxConfig.parse(data.substring(offset));
        }

        return offset;
    }

    public String serialize() {

        StringBuilder strBuf = new StringBuilder();

        strBuf.append(Utils.formatInt32AsStringLSBFirst(this.getFrequency()));
        strBuf.append(Utils.formatInt32AsStringLSBFirst(this.getBandWidth()));
        strBuf.append(Utils.formatInt16AsStringLSBFirst(this.getPbLen()));
        strBuf.append(Utils.formatInt8AsString(this.isCrcOn() ? 1 : 0));
        strBuf.append(Utils.formatInt8AsString(this.modem));

        // Uses the same test as parse, so a block parsed as LoRa for any non-zero modem is written
        // back as LoRa with its original modem byte.
        if (this.modem == MODEM_FSK_ID) {
            strBuf.append(fskRxConfig.serialize());
        } else {
            strBuf.append(loraRxConfig.serialize());
        }

        return strBuf.toString();
    }

    public long getFrequency() {
        return frequency;
    }
    public void setFrequency(long frequency) {
        this.frequency = frequency;
    }
    public long getBandWidth() {
        return bandWidth;
    }
    public void setBandWidth(long bandWidth) {
        this.bandWidth = bandWidth;
    }
    public int getPbLen() {
        return pbLen;
    }
    public void setPbLen(int pbLen) {
        this.pbLen = pbLen;
    }
    public boolean isCrcOn() {
        return crcOn;
    }
    public void setCrcOn(boolean crcOn) {
        this.crcOn = crcOn;
    }
    public int getModem() {
        return modem;
    }
    public void setModem(int modem) {
        this.modem = modem;
    }
    public LoraConfig getLoraRxConfig() {
        return loraRxConfig;
    }
    public void setLoraRxConfig(LoraConfig loraRxConfig) {
        this.loraRxConfig = loraRxConfig;
    }
    public FskConfig getFskRxConfig() {
        return fskRxConfig;
    }
    public void setFskRxConfig(FskConfig fskRxConfig) {
        this.fskRxConfig = fskRxConfig;
    }
}
