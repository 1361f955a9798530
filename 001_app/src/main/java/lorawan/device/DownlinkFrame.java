/*
 * Holds one downlink frame as four mutable fields (port, mode number, MAC class text and payload
 * text); the constructor and reset() fill them with defaults, and LoRaDevice.parseGwRdwResponse
 * overwrites them from a gateway reply.
 */
package lorawan.device;

public class DownlinkFrame {
  private int port;
  private int mode;
  private String macClass;
  private String payload;
  
  public DownlinkFrame() {
    reset();
  }
  
  /**
   * Restores the values a new frame starts with: payload "EMPTY", the UNCONF mode value, class "A"
   * and port 2.
   */
  public void reset() {
    payload = "EMPTY";
    mode = DownlinkMode.UNCONF.getValue();
    macClass = "A";
    port = 2;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public String getMacClass() {
    return macClass;
  }

  public void setMacClass(String macClass) {
    this.macClass = macClass;
  }

  public String getPayload() {
    return payload;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }
    
}
