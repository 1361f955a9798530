/*
 * Decodes the forward settings from a hex string, mixing one-byte fields with 16-bit and 32-bit
 * fields read least significant byte first, and encodes them back in the same order. The 32-bit
 * timestamp becomes a LocalDateTime counted from EPOCH, and serialize recomputes the seconds from
 * that date-time, so setSyncDateTime is the way to change the written value. An eight-byte gateway
 * EUI is present only when the caller says so, and the flag is kept so that serialize writes the
 * same layout. parse notifies observers; the setters do not.
 */
package app.config;

import fr.cytafen.common.utils.Utils;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Observable;

/**
 * Holds the forward configuration parameters and converts them
 * from and to their hex string form.
 */
public class ForwardConfig extends Observable {

    public static final int SYNC_FRAME_SIZE = 2;

    /**
     * Reference point for the seconds field in both directions.
     */
    public static final LocalDateTime EPOCH = LocalDateTime.of(2015, 1, 1, 0, 0);
    
    private long frequency;
    private short tsOffset;
    private int spreadingFactor;
    private int statPeriod;
    /**
     * Set only by parse; serialize ignores it and derives the seconds from dateTime.
     */
    private long epochSeconds;
    /**
     * Null until parse or setSyncDateTime runs; serialize and the date and time getters need it to
     * be set.
     */
    private LocalDateTime dateTime;
    private int syncChannel;
    private int syncLength;
    private int []syncFrame = new int[SYNC_FRAME_SIZE];
    private short [] gatewayEui = new short[8];
    private boolean gatewayEuiPresent;

    /**
     * Consumes 32 characters, or 48 when gatewayEuiPresent is true, and returns that count.
     */
    public int parse(String data, boolean gatewayEuiPresent) {

        int offset = 0;

        frequency = Utils.getInt32FromStringLSBFirst(data, offset);
        // A 32-bit field takes eight characters and a 16-bit field takes four.
        offset += 8;
        // The cast keeps 16 bits as a signed short, so a raw 0xFFFF becomes -1;
        // formatShortAsStringLSBFirst writes it back.
        tsOffset = (short)Utils.getInt16FromStringLSBFirst(data, offset);
        offset += 4;
        spreadingFactor = Utils.getInt8FromString(data, offset);
        offset += 2;
        statPeriod = Utils.getInt8FromString(data, offset);
        offset += 2;
        epochSeconds = Utils.getInt32FromStringLSBFirst(data, offset);
        // For example, 3600 gives EPOCH plus one hour.
        dateTime = EPOCH.plusSeconds(epochSeconds);
        offset += 8;
        syncChannel = Utils.getInt8FromString(data, offset);
        offset += 2;
        syncLength = Utils.getInt8FromString(data, offset);
        offset += 2;
        for (int i = 0; i < syncFrame.length; i++) {
            syncFrame[i] = Utils.getInt8FromString(data, offset);
            offset += 2;
        }
        this.gatewayEuiPresent = gatewayEuiPresent;
        // When the EUI is absent, gatewayEui keeps whatever it held before.
        if (gatewayEuiPresent) {
            for (int i = 0; i < gatewayEui.length; i++) {
                gatewayEui[i] = (short) Utils.getInt8FromString(data, offset);
                offset += 2;
            }
        }

        setChanged();
        notifyObservers();

        return offset;
    }

    public String serialize() {

        StringBuilder strBuf = new StringBuilder();

        strBuf.append(Utils.formatInt32AsStringLSBFirst(this.getFrequency()));
        strBuf.append(Utils.formatShortAsStringLSBFirst(this.getTsOffset()));
        strBuf.append(Utils.formatInt8AsString(this.getSpreadingFactor()));
        strBuf.append(Utils.formatInt8AsString(this.getStatPeriod()));
        strBuf.append(Utils.formatInt32AsStringLSBFirst(this.elapsedSecondsSinceEpoch()));
        strBuf.append(Utils.formatInt8AsString(this.getSyncChannel()));
        strBuf.append(Utils.formatInt8AsString(this.getSyncLength()));
        for (int i = 0; i < this.getSyncFrame().length; i++) {
            strBuf.append(Utils.formatInt8AsString(this.getSyncFrame()[i]));
        }
        if (gatewayEuiPresent) {
            for (int i = 0; i < gatewayEui.length; i++) {
                strBuf.append(Utils.formatInt8AsString(gatewayEui[i]));
            }
        }

        return strBuf.toString();
    }

    public long getFrequency() {
        return frequency;
    }
    public void setFrequency(long frequency) {
        this.frequency = frequency;
    }
    public short getTsOffset() {
        return tsOffset;
    }
    public void setTsOffset(short tsOffset) {
        this.tsOffset = tsOffset;
    }
    public int getSpreadingFactor() {
        return spreadingFactor;
    }
    public void setSpreadingFactor(int spreadingFactor) {
        this.spreadingFactor = spreadingFactor;
    }
    public int getStatPeriod() {
        return statPeriod;
    }
    public void setStatPeriod(int statPeriod) {
        this.statPeriod = statPeriod;
    }
    public int getSyncChannel() {
        return syncChannel;
    }
    public void setSyncChannel(int syncChannel) {
        this.syncChannel = syncChannel;
    }
    public int getSyncLength() {
        return syncLength;
    }
    public void setSyncLength(int syncLength) {
        this.syncLength = syncLength;
    }
    public int[] getSyncFrame() {
        return syncFrame;
    }
    public void setSyncFrame(int[] syncFrame) {
        this.syncFrame = syncFrame;
    }
    public LocalDateTime getSyncDateTime() { return dateTime; }

    public LocalDate getSyncDate() {
        return dateTime.toLocalDate();
    }

    public LocalTime getSyncTime() {
        return dateTime.toLocalTime();
    }

    public void setSyncDateTime(LocalDateTime syncDateTime) {
        this.dateTime = syncDateTime;
    }

    /**
     * Whole seconds between EPOCH and dateTime; one hour after EPOCH gives 3600, and a date-time
     * before EPOCH gives a negative count.
     */
    private long elapsedSecondsSinceEpoch() {
        return Duration.between(EPOCH, dateTime).getSeconds();
    }

    public short[] getGatewayEui() {
        return gatewayEui;
    }

    public void setGatewayEui(short[] gatewayEui) {
        this.gatewayEui = gatewayEui;
    }

    public boolean isGatewayEuiPresent() {
        return gatewayEuiPresent;
    }

    public void setGatewayEuiPresent(boolean gatewayEuiPresent) {
        this.gatewayEuiPresent = gatewayEuiPresent;
    }
}
