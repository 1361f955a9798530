/*
 * Decodes the MAC settings from a hex string of one-byte fields and encodes them back in the same
 * order. One byte packs three small values, which parse unpacks into separate fields and serialize
 * packs again. With the constructor's array sizes the section is 52 bytes, or 104 characters,
 * which is the count parse returns; it then notifies observers, while the setters do not.
 */
package app.config;

import fr.cytafen.common.utils.Utils;

import java.util.Observable;

/**
 * Holds the MAC layer configuration parameters and converts them
 * from and to their hex string form.
 */
public class MacConfig extends Observable {

    static final int NWK_ID_SIZE = 3;
    static final int PAYLOAD_SIZE = 12;
    static final int APP_KEY_SIZE = 16;

    private short [] nwkId;
    private int routerPort;
    private int rxPacketMode;
    private int rxPacketFormat;
    private int dcOff;
    private short [] extraData;
    private short [] appKey;
    private short [] appEui;

    public static final Integer [] MODE_VALUES = { 0, 1, 2, 3 };
    public static final Integer [] FORMAT_VALUES = { 1, 2, 3 };

    /**
     * These sizes fix the encoded layout; extraData has no accessor here, so its 23 bytes are only
     * carried from parse to serialize.
     */
    public MacConfig() {
        nwkId = new short [NWK_ID_SIZE];
        extraData = new short [23];
        appKey = new short [APP_KEY_SIZE];
        appEui = new short [8];
    }

    public int parse (String data) {

        int offset = 0;

        for (int i = 0; i < nwkId.length; i++) {
            nwkId[i] = (short)Utils.getInt8FromString(data, offset);
            offset += 2;
        }

        routerPort = Utils.getInt8FromString(data, offset);
        offset += 2;

        // split the 1 byte field into 3 separate variables
        int tempInt = Utils.getInt8FromString(data, offset);
        offset += 2;
        // Bits 0-1 give the mode, bits 2-3 the format and bit 4 dcOff; bits 5-7 are dropped and
        // written back as 0. For 0x1E the three values are 2, 3 and 1.
        rxPacketMode = (tempInt >> 0) & 0x03;
        rxPacketFormat = (tempInt >> 2) & 0x03;
        dcOff = (tempInt >> 4) & 0x01;

        for (int i = 0; i < extraData.length; i++) {
            extraData[i] = (short)Utils.getInt8FromString(data, offset);
            offset += 2;
        }

        for (int i = 0; i < appKey.length; i++) {
            appKey[i] = (short)Utils.getInt8FromString(data, offset);
            offset += 2;
        }

        for (int i = 0; i < appEui.length; i++) {
            appEui[i] = (short)Utils.getInt8FromString(data, offset);
            offset += 2;
        }

        setChanged();
        notifyObservers();

        return offset;
    }

    public String serialize() {

        StringBuilder strBuf = new StringBuilder();

        for (int i = 0; i < nwkId.length; i++) {
            strBuf.append(Utils.formatInt8AsString(nwkId[i]));
        }

        strBuf.append(Utils.formatInt8AsString(this.getRouterPort()));

        // Reverses the split: 2 | 3<<2 | 1<<4 gives 30, which is 0x1E. The values are not masked
        // here, so mode and format must stay within 0-3 and dcOff within 0-1, or they spill into
        // the neighbouring bits.
        int tempInt = rxPacketMode | (rxPacketFormat << 2) | (dcOff << 4);
        strBuf.append(Utils.formatInt8AsString(tempInt));

        for (int i = 0; i < extraData.length; i++) {
            strBuf.append(Utils.formatInt8AsString(extraData[i]));
        }

        for (int i = 0; i < appKey.length; i++) {
            strBuf.append(Utils.formatInt8AsString(appKey[i]));
        }

        for (int i = 0; i < appEui.length; i++) {
            strBuf.append(Utils.formatInt8AsString(appEui[i]));
        }

        return strBuf.toString();
    }

    public short[] getNwkId() {
        return nwkId;
    }
    public void setNwkId(short[] nwkId) {
        this.nwkId = nwkId;
    }
    public int getRouterPort() {
        return routerPort;
    }
    public void setRouterPort(int routerPort) {
        this.routerPort = routerPort;
    }
    public short[] getAppKey() {
        return appKey;
    }
    public void setAppKey(short[] appKey) {
        this.appKey = appKey;
    }
    public short[] getAppEui() {
        return appEui;
    }
    public void setAppEui(short[] appEui) {
        this.appEui = appEui;
    }
    public int getRxPacketMode() {
        return rxPacketMode;
    }
    public void setRxPacketMode(int rxPacketMode) {
        this.rxPacketMode = rxPacketMode;
    }
    public int getRxPacketFormat() {
        return rxPacketFormat;
    }
    public void setRxPacketFormat(int rxPacketFormat) {
        this.rxPacketFormat = rxPacketFormat;
    }
    public int getDcOff() {
        return dcOff;
    }
    public void setDcOff(int dcOff) {
        this.dcOff = dcOff;
    }
}
