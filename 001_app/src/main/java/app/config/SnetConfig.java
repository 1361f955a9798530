/*
 * Decodes the network server section from a hex string, two server entries followed by a 16-byte
 * key, and encodes them back in the same order. Each server entry parses its own slice and reports
 * its length. parse returns the total number of characters used and notifies observers.
 */
package app.config;

import fr.cytafen.common.utils.Utils;

import java.util.Observable;

/**
 * Holds the network server configuration parameters and converts them
 * from and to their hex string form.
 */
public class SnetConfig extends Observable {

    ServerInfo dataServer;
    ServerInfo secuServer;

    private short [] secuKey;

    public SnetConfig() {
        secuKey = new short [16];
        dataServer = new ServerInfo();
        secuServer = new ServerInfo();
    }

    /**
     * Reads two server settings, each parse returning its own length, then a 16-byte key.
     */
    public int parse (String data) {

        int offset = 0;

        // The first entry starts at position 0, so it is given the whole string.
        offset += dataServer.parse(data);
        offset += secuServer.parse(data.substring(offset));

        // The key is read from the full string at the running offset, so its 32 characters follow
        // both server entries.
        for (int i = 0; i < secuKey.length; i++) {
            secuKey[i] = (short)Utils.getInt8FromString(data, offset);
            offset += 2;
        }

        setChanged();
        notifyObservers();

        return offset;

    }

    public String serialize() {

        StringBuilder strBuf = new StringBuilder();

        strBuf.append(dataServer.serialize());
        strBuf.append(secuServer.serialize());

        for (int i = 0; i < secuKey.length; i++) {
            strBuf.append(Utils.formatInt8AsString(secuKey[i]));
        }

        return strBuf.toString();
    }

    public ServerInfo getDataServer() {
        return dataServer;
    }
    public void setDataServer(ServerInfo dataServer) {
        this.dataServer = dataServer;
    }
    public ServerInfo getSecuServer() {
        return secuServer;
    }
    public void setSecuServer(ServerInfo secuServer) {
        this.secuServer = secuServer;
    }
    public short[] getSecuKey() {
        return secuKey;
    }
    public void setSecuKey(short[] secuKey) {
        this.secuKey = secuKey;
    }
}
