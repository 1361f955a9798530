/*
 * Decodes a fixed run of one-byte fields from a hex string into the DHCP settings and encodes them
 * back in the same order, with each byte taking two characters. parse fills the arrays in place,
 * returns the number of characters it consumed so a caller can continue after it, and then
 * notifies observers; the setters do not notify. serialize is the inverse of parse, so the field
 * order in the two methods must be kept in step.
 */
package app.config;

import fr.cytafen.common.utils.Utils;

import java.util.Observable;

/**
 * Holds the DHCP configuration parameters and converts them
 * from and to their hex string form.
 */
public class DhcpConfig extends Observable {

    /**
     * Six bytes; the four-byte addresses below are likewise held as one short per byte.
     */
    private short [] mac;
    private short [] ip;
    private short [] subnetMask;
    private short [] gateway;
    private int mode;
    private boolean icmpResponseIgnored;
    private int period;
    private short [] dns1;
    private short [] dns2;

    /**
     * These array sizes fix the encoded layout: together with the two one-byte fields, parse reads
     * 28 bytes, which is 56 characters.
     */
    public DhcpConfig() {
        mac = new short [6];
        ip = new short [4];
        subnetMask = new short [4];
        gateway = new short [4];
        dns1 = new short [4];
        dns2 = new short [4];
    }

    /**
     * Each element is written into the existing arrays, so an array reference obtained earlier
     * from a getter sees the new values. The returned count is 56 while the arrays keep their
     * constructor sizes.
     */
    public int parse (String data) {

        int offset = 0;

        for (int i = 0; i < mac.length; i++) {
            mac[i] = (short)Utils.getInt8FromString(data, offset);
            offset += 2;
        }

        for (int i = 0; i < ip.length; i++) {
            ip[i] = (short)Utils.getInt8FromString(data, offset);
            offset += 2;
        }

        for (int i = 0; i < subnetMask.length; i++) {
            subnetMask[i] = (short)Utils.getInt8FromString(data, offset);
            offset += 2;
        }

        for (int i = 0; i < gateway.length; i++) {
            gateway[i] = (short)Utils.getInt8FromString(data, offset);
            offset += 2;
        }

        // The offset is not advanced here but after the flag split, so the mode byte is read once
        // and then reinterpreted.
        mode = Utils.getInt8FromString(data, offset);

        // the top bit of the mode byte carries the ICMP flag
        if ((mode & 0x80) != 0) {
            setIcmpResponseIgnored(true);
        } else {
            setIcmpResponseIgnored(false);
        }

        // Keeps only the low seven bits; for a byte 0x83 the flag becomes true and mode becomes 3.
        mode &= 0x7F;

        offset += 2;
        period = Utils.getInt8FromString(data, offset);
        offset += 2;

        for (int i = 0; i < dns1.length; i++) {
            dns1[i] = (short)Utils.getInt8FromString(data, offset);
            offset += 2;
        }

        for (int i = 0; i < dns2.length; i++) {
            dns2[i] = (short)Utils.getInt8FromString(data, offset);
            offset += 2;
        }

        setChanged();
        notifyObservers();

        return offset;
    }

    public short[] getMac() {
        return mac;
    }
    public void setMac(short[] mac) {
        this.mac = mac;
    }
    public short[] getIp() {
        return ip;
    }
    public void setIp(short[] ip) {
        this.ip = ip;
    }
    public short[] getSubnetMask() {
        return subnetMask;
    }
    public void setSubnetMask(short[] subnetMask) {
        this.subnetMask = subnetMask;
    }
    public short[] getGateway() {
        return gateway;
    }
    public void setGateway(short[] gateway) {
        this.gateway = gateway;
    }
    public int getMode() {
        return mode;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }
    public int getPeriod() {
        return period;
    }
    public void setPeriod(int period) {
        this.period = period;
    }
    public short[] getDns1() {
        return dns1;
    }
    public void setDns1(short[] dns1) {
        this.dns1 = dns1;
    }
    public short[] getDns2() {
        return dns2;
    }
    public void setDns2(short[] dns2) {
        this.dns2 = dns2;
    }

    /**
     * The output length follows the current array lengths, so an array of another size passed to a
     * setter changes the layout that parse expects.
     */
    public String serialize() {

        StringBuilder strBuf = new StringBuilder();

        for (int i = 0; i < mac.length; i++) {
            strBuf.append(Utils.formatInt8AsString(mac[i]));
        }

        for (int i = 0; i < ip.length; i++) {
            strBuf.append(Utils.formatInt8AsString(ip[i]));
        }

        for (int i = 0; i < subnetMask.length; i++) {
            strBuf.append(Utils.formatInt8AsString(subnetMask[i]));
        }

        for (int i = 0; i < gateway.length; i++) {
            strBuf.append(Utils.formatInt8AsString(gateway[i]));
        }

        int formattedMode;
        // Re-adds the top bit that parse stripped: mode 3 with the flag set is written as 0x83.
        // This matches parse only while mode stays below 0x80.
        if (icmpResponseIgnored) {
            formattedMode = mode + 0x80;
        } else {
            formattedMode = mode;
        }

        strBuf.append(Utils.formatInt8AsString(formattedMode));
        strBuf.append(Utils.formatInt8AsString(period));

        for (int i = 0; i < dns1.length; i++) {
            strBuf.append(Utils.formatInt8AsString(dns1[i]));
        }

        for (int i = 0; i < dns2.length; i++) {
            strBuf.append(Utils.formatInt8AsString(dns2[i]));
        }

        return strBuf.toString();
    }

    public boolean isIcmpResponseIgnored() {
        return icmpResponseIgnored;
    }

    public void setIcmpResponseIgnored(boolean icmpResponseIgnored) {
        this.icmpResponseIgnored = icmpResponseIgnored;
    }
}
