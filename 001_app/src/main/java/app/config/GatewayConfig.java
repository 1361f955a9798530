/*
 * Collects the hex text of a full gateway configuration, splits it among the section objects in a
 * fixed order and checks it against a CRC32. parseAndVerify hands each section the rest of the
 * string after the characters the earlier sections consumed. checkCrc then re-serializes every
 * section and verifies the result against the value parsed into the update section's version
 * field. serialize concatenates the sections in the same order as parsing, so the two orders must
 * stay aligned.
 */
package app.config;

import app.support.Crc32;
import app.support.EventLogger;
import fr.cytafen.common.utils.Utils;

/**
 * Holds all gateway configuration parameters, parses them from a hex string
 * and verifies them against the CRC32 carried in the update configuration.
 */
public class GatewayConfig {

    /**
     * Placeholder written into the version field while the CRC input is built.
     */
    public static final int DEFAULT_UPDATE_VALUE = 597224885;

    private String hexString;

    private DhcpConfig dhcpConfig;
    private SntpConfig sntpConfig;
    private SnetConfig snetConfig;
    private MacConfig macConfig;
    private ForwardConfig forwardConfig;
    private RadioConfig radioConfig;
    private RxFilterConfig rxFilterConfig;
    private GwUpdateConfig updateConfig;

    public GatewayConfig() {
        // Starts empty so that appendHexString can build the text from chunks before
        // parseAndVerify runs.
        this.hexString = new String();
        dhcpConfig = new DhcpConfig();
        sntpConfig = new SntpConfig();
        snetConfig = new SnetConfig();
        macConfig = new MacConfig();
        forwardConfig = new ForwardConfig();
        radioConfig = new RadioConfig();
        rxFilterConfig = new RxFilterConfig();
        updateConfig = new GwUpdateConfig();
    }

    public String getHexString() {
        return this.hexString;
    }

    public void setHexString(String hexString) {
        this.hexString = hexString;
    }

    /**
     * Each call produces a new string with data appended, so the order of the calls is the order
     * of the text.
     */
    public void appendHexString(String data) {
        this.hexString = this.hexString.concat(data);
    }

    public boolean parseAndVerify() {

        int offset = 0;

        // dhcpConfig gets the whole string because it starts at position 0; every later section
        // gets a substring starting where the previous one stopped.
        offset += dhcpConfig.parse(this.hexString);
        offset += sntpConfig.parse(this.hexString.substring(offset));
        offset += snetConfig.parse(this.hexString.substring(offset));
        offset += macConfig.parse(this.hexString.substring(offset));

        // only the 1280 character format carries the gateway EUI
        if (this.hexString.length() == 1280) {
            offset += forwardConfig.parse(this.hexString.substring(offset), true);
        } else {
            offset += forwardConfig.parse(this.hexString.substring(offset), false);
        }

        offset += radioConfig.parse(this.hexString.substring(offset));
        offset += rxFilterConfig.parse(this.hexString.substring(offset));
        offset += updateConfig.parse(this.hexString.substring(offset));

        // The result depends on the re-serialized sections, not on the raw text, so a field that
        // does not round-trip exactly, such as a flag byte other than 0 or 1, changes the bytes
        // that are checked.
        return checkCrc();
    }

    private boolean checkCrc() {

        Crc32 crc32 = new Crc32();

        // The parsed version value is the one verify compares the computed CRC with.
        int version = updateConfig.getVersion();
        EventLogger.getInstance().log("Version received: " + String.format("%X", version));

        updateConfig.setVersion(DEFAULT_UPDATE_VALUE); // for serialization

        // The serialized text includes the gateway EUI only when the forward section was parsed
        // with it, so the CRC covers the same layout that arrived.
        String data = this.serialize();

        EventLogger.getInstance().log("CRC32 - data length: " + data.length());

        // Two hex characters make one byte, so a serialized length of 1280 gives a byte count of
        // 640.
        boolean valid = crc32.verify(Utils.hexStringToByteArray(data), data.length() / 2, version);

        updateConfig.setVersion(version); // restore value

        return valid;
    }

    public String serialize() {

        StringBuilder gatewayCfg = new StringBuilder();

        gatewayCfg.append(dhcpConfig.serialize());
        gatewayCfg.append(sntpConfig.serialize());
        gatewayCfg.append(snetConfig.serialize());
        gatewayCfg.append(macConfig.serialize());
        gatewayCfg.append(forwardConfig.serialize());
        gatewayCfg.append(radioConfig.serialize());
        gatewayCfg.append(rxFilterConfig.serialize());
        gatewayCfg.append(updateConfig.serialize());

        return gatewayCfg.toString();
    }

    public DhcpConfig getDhcpConfig() {
        return dhcpConfig;
    }

    public void setDhcpConfig(DhcpConfig dhcpConfig) {
        this.dhcpConfig = dhcpConfig;
    }

    public SnetConfig getSnetConfig() {
        return snetConfig;
    }

    public void setSnetConfig(SnetConfig snetConfig) {
        this.snetConfig = snetConfig;
    }

    public MacConfig getMacConfig() {
        return macConfig;
    }

    public void setMacConfig(MacConfig macConfig) {
        this.macConfig = macConfig;
    }

    public ForwardConfig getForwardConfig() {
        return forwardConfig;
    }

    public void setForwardConfig(ForwardConfig forwardConfig) {
        this.forwardConfig = forwardConfig;
    }

    public RadioConfig getRadioConfig() {
        return radioConfig;
    }

    public void setRadioConfig(RadioConfig radioConfig) {
        this.radioConfig = radioConfig;
    }

    public GwUpdateConfig getUpdateConfig() {
        return updateConfig;
    }

    public void setUpdateConfig(GwUpdateConfig updateConfig) {
        this.updateConfig = updateConfig;
    }

    public SntpConfig getSntpConfig() {
        return sntpConfig;
    }

    public void setSntpConfig(SntpConfig sntpConfig) {
        this.sntpConfig = sntpConfig;
    }

    public RxFilterConfig getRxFilterConfig() {
        return rxFilterConfig;
    }

    public void setRxFilterConfig(RxFilterConfig rxFilterConfig) {
        this.rxFilterConfig = rxFilterConfig;
    }
}
