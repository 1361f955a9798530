/*
 * Models one LoRaWAN device as a gateway reports it, with each attribute held in a lazily created
 * JavaFX property that views can bind to. Parsers walk comma-separated AT replies with
 * AtCommands.nextField: parseGwRdevResponse and parseGwRdstaResponse build new devices, while
 * parseGwVarResponse and parseGwRdwResponse fill an existing one. getDeviceType packs the radio
 * settings into one 32-bit type word and setDeviceType unpacks a word into them.
 * deviceTypeProperty keeps that word as hex text and is refreshed only by setDeviceType or
 * updateDeviceType, so after changing single settings callers must call updateDeviceType. Downlink
 * frames are cached in a list addressed by slot index.
 */
package lorawan.device;

import java.math.BigInteger;
import java.util.LinkedList;

import app.support.EventLogger;
import gateway.core.AtCommands;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class LoRaDevice {
	/**
	 * Bits 0-1 of the type word hold the device class, which getDeviceType ORs in without
	 * shifting.
	 */
	public final static int CLASS_MASK = 0x03;
	public final static int CLASS_B_VALUE = 1;
	public final static int CLASS_C_VALUE = 2;
	/**
	 * Bit 2 marks a 32-bit frame counter and bit 3 turns on sequence checking; setDeviceType reads
	 * them by shifting right 2 and 3.
	 */
	public final static int FCOUNTER_SIZE_FLAG = 0x04;
	public final static int SEQUENCE_CHECK_FLAG = 0x08;
	public final static int RX1_OFFSET_SHIFT_BASE = 16;
	public final static int FLAG_BIT_32 = 32;
	public final static int LOW_SIX_BITS_MASK = 63;
	public final static int DEVICE_CLASS_A_VALUE = 0;
	public final static int MAX_PROTOCOL_CLASS = 2;
  public final static int CLASS_FIELD_WIDTH = 3;
  /**
   * The lowest bit of RX1_OFFSET_MASK.
   */
  public final static int RX1_OFFSET_SHIFT = 4;
  /**
   * The lowest bit of RX2_DATA_RATE_MASK.
   */
  public final static int RX2_DATA_RATE_SHIFT = 7;
  public final static int CIPHERED_SHIFT = 11;
  public final static int RX1_DELAY_SHIFT = 12;
  public final static int MAX_TX_POWER_SHIFT = 16;
  public final static int NB_TRANSMISSION_SHIFT = 20;
  public final static int RESERVED_SHIFT_24 = 24;
  public final static int CLASS_WIDTH_BITS = 3;
  public final static int FCOUNTER_FLAG_SHIFT = 4;
  public final static int SEQUENCE_FLAG_SHIFT = 8;
  /**
   * Field layout of the type word: bits 4-6 RX1 offset, 7-10 RX2 data rate, 11 ciphered, 12-15 RX1
   * delay, 16-19 max TX power, 20-23 transmission count, 24-31 a high byte that getDeviceType
   * always sets.
   */
  public final static int RX1_OFFSET_MASK = 0x0070;
  public final static int RX2_DATA_RATE_MASK = 0x0780;
  public final static int CIPHERED_MASK = 0x0800;
  public final static int RX1_DELAY_MASK = 0xF000;
  public final static int MAX_TX_POWER_MASK = 0xF0000;
  public final static int NB_TRANSMISSION_MASK = 0xF00000;
  public final static int RESERVED_HIGH_BYTE_MASK = 0xFF000000;
	/**
	 * Used as the name given to the deviceUid property.
	 */
	public final static String DEVICE_UID_KEY = "dev_uid";
	
	/**
	 * Every property field stays null until its accessor first runs; code in this class reads and
	 * writes them only through those accessors, so none of it sees a null field.
	 */
	private BooleanProperty selected;
  private IntegerProperty deviceIndex;
  private IntegerProperty missedUp;
  private IntegerProperty missedDw;
  private IntegerProperty chan0;
  private IntegerProperty chan1;
  private IntegerProperty chan2;
  private IntegerProperty chan3;
  private IntegerProperty chan4;
  private IntegerProperty chan5;
  private IntegerProperty chan6;
  private IntegerProperty chan7;
  private StringProperty deviceUid;
  private StringProperty deviceAddress;
  private StringProperty appKey;
  private StringProperty nwkSKey;
  private StringProperty appSKey;
  private StringProperty deviceType;
  private IntegerProperty rxW2Frequency;
	/**
	 * Raw state number from the VAR reply; this class reads only zero versus non-zero from it,
	 * through abp.
	 */
	private IntegerProperty state;
	private StringProperty lastDevNonce;
	private IntegerProperty fCounterUplink;
	private IntegerProperty fCounterDownlink;
	private IntegerProperty downlinkAckTx;
	private IntegerProperty nbDownlinkFrame;
	private IntegerProperty deviceClass;
	private BooleanProperty fcounterSize32;
	private BooleanProperty sequenceCheck;
	private IntegerProperty rx1DataRateOffset;
	private IntegerProperty rx2DataRate;
	private BooleanProperty ciphered;
	private IntegerProperty rx1Delay;
	private IntegerProperty maxTxPower;
	private IntegerProperty nbTransmission;
	private BooleanProperty abp;
	
  /**
   * Cached downlink frames in slot order; addDownlinkFrame caps the list at three by dropping the
   * oldest, while parseGwRdwResponse inserts or replaces at the slot index the gateway reports.
   */
  private LinkedList<DownlinkFrame> downlinkFrames = new LinkedList<DownlinkFrame>();

	/**
	 * Each accessor below follows this pattern: the property is created with its default on first
	 * call, so a property never touched costs no object and getters always have one to read.
	 */
	public final BooleanProperty selectedProperty() {
		if(selected == null) {
			selected = new SimpleBooleanProperty(false);
		}
	  return this.selected;
	}
	
	public final boolean isSelected() {
	  return this.selectedProperty().get();
	}
	
	public final void setSelected(final boolean selected) {
	  this.selectedProperty().set(selected);
	}
	
	/**
	 * Slot number the gateway gives as the first field of the RDEV and RDSTA replies.
	 */
	public final IntegerProperty deviceIndexProperty() {
		if(deviceIndex == null) {
			deviceIndex = new SimpleIntegerProperty();
		}
	  return this.deviceIndex;
	}
	
	public final int getDeviceIndex() {
	  return this.deviceIndexProperty().get();
	}
	
  public final void setDeviceIndex(final int index) {
    this.deviceIndexProperty().set(index);
  }
  
  /**
   * Filled only by parseGwRdstaResponse, from its second field; missedDw takes the third.
   */
  public final IntegerProperty missedUpProperty() {
    if(missedUp == null) {
      missedUp = new SimpleIntegerProperty();
    }
    return missedUp;
  }
  
  public final int getMissedUp() {
    return this.missedUpProperty().get();
  }
  
  public final void setMissedUp(final int missedUp) {
    this.missedUpProperty().set(missedUp);
  }

  public final IntegerProperty missedDwProperty() {
    if(missedDw == null) {
      missedDw = new SimpleIntegerProperty();
    }
    return missedDw;
  }
  
  public final int getMissedDw() {
    return this.missedDwProperty().get();
  }
  
  public final void setMissedDw(final int missedDw) {
    this.missedDwProperty().set(missedDw);
  }
  
  /**
   * chan0 through chan7 are filled only by parseGwRdstaResponse, one from each of its last eight
   * fields in order.
   */
  public final IntegerProperty chan0Property() {
    if(chan0 == null) {
      chan0 = new SimpleIntegerProperty();
    }
    return chan0;
  }
  
  public final int getChan0() {
    return this.chan0Property().get();
  }
  
  public final void setChan0(final int channel) {
    this.chan0Property().set(channel);
  }

  public final IntegerProperty chan1Property() {
    if(chan1 == null) {
      chan1 = new SimpleIntegerProperty();
    }
    return chan1;
  }
  
  public final int getChan1() {
    return this.chan1Property().get();
  }
  
  public final void setChan1(final int channel) {
    this.chan1Property().set(channel);
  }

  public final IntegerProperty chan2Property() {
    if(chan2 == null) {
      chan2 = new SimpleIntegerProperty();
    }
    return chan2;
  }
  
  public final int getChan2() {
    return this.chan2Property().get();
  }
  
  public final void setChan2(final int channel) {
    this.chan2Property().set(channel);
  }

  public final IntegerProperty chan3Property() {
    if(chan3 == null) {
      chan3 = new SimpleIntegerProperty();
    }
    return chan3;
  }
  
  public final int getChan3() {
    return this.chan3Property().get();
  }
  
  public final void setChan3(final int channel) {
    this.chan3Property().set(channel);
  }

  public final IntegerProperty chan4Property() {
    if(chan4 == null) {
      chan4 = new SimpleIntegerProperty();
    }
    return chan4;
  }
  
  public final int getChan4() {
    return this.chan4Property().get();
  }
  
  public final void setChan4(final int channel) {
    this.chan4Property().set(channel);
  }

  public final IntegerProperty chan5Property() {
    if(chan5 == null) {
      chan5 = new SimpleIntegerProperty();
    }
    return chan5;
  }
  
  public final int getChan5() {
    return this.chan5Property().get();
  }
  
  public final void setChan5(final int channel) {
    this.chan5Property().set(channel);
  }

  public final IntegerProperty chan6Property() {
    if(chan6 == null) {
      chan6 = new SimpleIntegerProperty();
    }
    return chan6;
  }
  
  public final int getChan6() {
    return this.chan6Property().get();
  }
  
  public final void setChan6(final int channel) {
    this.chan6Property().set(channel);
  }

  public final IntegerProperty chan7Property() {
    if(chan7 == null) {
      chan7 = new SimpleIntegerProperty();
    }
    return chan7;
  }
  
  public final int getChan7() {
    return this.chan7Property().get();
  }
  
  public final void setChan7(final int channel) {
    this.chan7Property().set(channel);
  }

  /**
   * Unlike the other properties this one gets a bean and the name DEVICE_UID_KEY; resetDevice
   * writes back the same sixteen-character default it starts with.
   */
  public final StringProperty deviceUidProperty() {
		if(deviceUid == null) {
			deviceUid = new SimpleStringProperty(this, DEVICE_UID_KEY,"0000000000000000");
		}
	  return this.deviceUid;
	}
	
	public final String getDeviceUid() {
	  return this.deviceUidProperty().get();
	}
	
	public final void setDeviceUid(final String deviceUid) {
	  this.deviceUidProperty().set(deviceUid);
	}
	
	public final StringProperty deviceAddressProperty() {
		if(deviceAddress == null) {
			deviceAddress = new SimpleStringProperty("00000000");
		}
	  return this.deviceAddress;
	}
	
	public final String getDeviceAddress() {
	  return this.deviceAddressProperty().get();
	}
	
	public final void setDeviceAddress(final String deviceAddress) {
	  this.deviceAddressProperty().set(deviceAddress);
	}
	
	public final StringProperty appKeyProperty() {
		if(appKey == null) {
			appKey = new SimpleStringProperty("00000000000000000000000000000000");
		}
	  return this.appKey;
	}
	
	public final String getAppKey() {
	  return this.appKeyProperty().get();
	}
	
	public final void setAppKey(final String appKey) {
	  this.appKeyProperty().set(appKey);
	}
	
	public final StringProperty nwkSKeyProperty() {
		if(nwkSKey == null) {
			nwkSKey = new SimpleStringProperty("00000000000000000000000000000000");
		}
	  return this.nwkSKey;
	}
	
	public final String getNwkSKey() {
	  return this.nwkSKeyProperty().get();
	}
	
	public final void setNwkSKey(final String nwkSKey) {
	  this.nwkSKeyProperty().set(nwkSKey);
	}
	
	public final StringProperty appSKeyProperty() {
		if(appSKey == null) {
			appSKey = new SimpleStringProperty("00000000000000000000000000000000");
		}
	  return this.appSKey;
	}
	
	public final String getAppSKey() {
	  return this.appSKeyProperty().get();
	}
	
	public final void setAppSKey(final String appSKey) {
	  this.appSKeyProperty().set(appSKey);
	}
	
	public final IntegerProperty stateProperty() {
		if(state == null) {
			state = new SimpleIntegerProperty();
		}
	  return this.state;
	}
	
	public final int getState() {
	  return this.stateProperty().get();
	}
	
	public final void setState(final int state) {
	  this.stateProperty().set(state);
	}
	
	/**
	 * Kept as the text received from the VAR reply, never parsed as a number.
	 */
	public final StringProperty lastDevNonceProperty() {
		if(lastDevNonce == null) {
			lastDevNonce = new SimpleStringProperty("0000");
		}
	  return this.lastDevNonce;
	}
	
	public final String getLastDevNonce() {
	  return this.lastDevNonceProperty().get();
	}
	
	public final void setLastDevNonce(final String lastDevNonce) {
	  this.lastDevNonceProperty().set(lastDevNonce);
	}
	
	/**
	 * Read with Integer.parseInt, so a decimal counter in the reply above Integer.MAX_VALUE throws
	 * NumberFormatException instead of wrapping.
	 */
	public final IntegerProperty fCounterUplinkProperty() {
		if(fCounterUplink == null) {
			fCounterUplink = new SimpleIntegerProperty();
		}
	  return this.fCounterUplink;
	}
	
	public final int getFCounterUplink() {
	  return this.fCounterUplinkProperty().get();
	}
	
	public final void setFCounterUplink(final int fCounterUplink) {
	  this.fCounterUplinkProperty().set(fCounterUplink);
	}
	
	public final IntegerProperty fCounterDownlinkProperty() {
		if(fCounterDownlink == null) {
			fCounterDownlink = new SimpleIntegerProperty();
		}
	  return this.fCounterDownlink;
	}
	
	public final int getFCounterDownlink() {
	  return this.fCounterDownlinkProperty().get();
	}
	
	public final void setFCounterDownlink(final int fCounterDownlink) {
	  this.fCounterDownlinkProperty().set(fCounterDownlink);
	}
	
	public final IntegerProperty nbDownlinkFrameProperty() {
		if(nbDownlinkFrame == null) {
			nbDownlinkFrame = new SimpleIntegerProperty();
		}
	  return this.nbDownlinkFrame;
	}
	
	public final int getNbDownlinkFrame() {
	  return this.nbDownlinkFrameProperty().get();
	}
	
	public final void setNbDownlinkFrame(final int nbDownlinkFrame) {
	  this.nbDownlinkFrameProperty().set(nbDownlinkFrame);
	}
	
	
	/**
	 * Starts at 3 rather than 0 and keeps that value until parseGwVarResponse overwrites it.
	 */
	public final IntegerProperty downlinkAckTxProperty() {
		if(downlinkAckTx == null) {
			downlinkAckTx = new SimpleIntegerProperty(3);
		}
	  return this.downlinkAckTx;
	}
	
	public final int getDownlinkAckTx() {
	  return this.downlinkAckTxProperty().get();
	}
	
	public final void setDownlinkAckTx(final int downlinkAckTx) {
	  this.downlinkAckTxProperty().set(downlinkAckTx);
	}

  /**
   * Written into bits 0-1 of the type word, so only 0 to 3 fit without touching the flag bits.
   */
  public final IntegerProperty deviceClassProperty() {
    if(deviceClass == null) {
      deviceClass = new SimpleIntegerProperty(DeviceClass.CLASS_A.getValue());
    }
    return this.deviceClass;
  }

  public final int getDeviceClass() {
    return this.deviceClassProperty().get();
  }

  public final void setDeviceClass(final int deviceClass) {
    this.deviceClassProperty().set(deviceClass);
  }

  /**
   * True selects the 32-bit counter and sets FCOUNTER_SIZE_FLAG in the type word; starts true.
   */
  public final BooleanProperty fcounterSizeProperty() {
    if(fcounterSize32 == null) {
      fcounterSize32 = new SimpleBooleanProperty(true);
    }
    return this.fcounterSize32;
  }

  public final boolean getFcounterSize() {
    return this.fcounterSizeProperty().get();
  }

  public final void setFcounterSize(final boolean isSize32) {
    this.fcounterSizeProperty().set(isSize32);
  }

  /**
   * Maps to SEQUENCE_CHECK_FLAG (bit 3) in the type word; starts true.
   */
  public final BooleanProperty sequenceCheckProperty() {
    if(sequenceCheck == null) {
      sequenceCheck = new SimpleBooleanProperty(true);
    }
    return this.sequenceCheck;
  }

  public final boolean isSequenceCheck() {
    return this.sequenceCheckProperty().get();
  }

  public final void setSequenceCheck(final boolean check) {
    this.sequenceCheckProperty().set(check);
  }

  /**
   * Occupies four bits at MAX_TX_POWER_SHIFT, so stored values must stay within 0-15 for the type
   * word to round-trip.
   */
  public final IntegerProperty maxTxPowerProperty() {
    if(maxTxPower == null) {
      maxTxPower = new SimpleIntegerProperty(TxPower.TX_POWER_14_DBM.getValue());
    }
    return this.maxTxPower;
  }

  public final int getMaxTxPower() {
    return this.maxTxPowerProperty().get();
  }

  public final void setMaxTxPower(final int tx) {
    this.maxTxPowerProperty().set(tx);
  }

  /**
   * Three bits in the type word, so 0-7 survive a pack and unpack.
   */
  public final IntegerProperty rx1DataRateOffsetProperty() {
    if(rx1DataRateOffset == null) {
      rx1DataRateOffset = new SimpleIntegerProperty(0);
    }
    return this.rx1DataRateOffset;
  }

  public final int getRx1DataRateOffset() {
    return this.rx1DataRateOffsetProperty().get();
  }

  public final void setRx1DataRateOffset(final int offset) {
    this.rx1DataRateOffsetProperty().set(offset);
  }

  /**
   * Four bits in the type word at RX2_DATA_RATE_SHIFT, so 0-15 survive a pack and unpack.
   */
  public final IntegerProperty rx2DataRateProperty() {
    if(rx2DataRate == null) {
      rx2DataRate = new SimpleIntegerProperty(0);
    }
    return this.rx2DataRate;
  }

  public final int getRx2DataRate() {
    return this.rx2DataRateProperty().get();
  }

  public final void setRx2DataRate(final int rx2) {
    this.rx2DataRateProperty().set(rx2);
  }

  /**
   * Maps to CIPHERED_MASK (bit 11); starts true.
   */
  public final BooleanProperty cipheredProperty() {
    if(ciphered == null) {
      ciphered = new SimpleBooleanProperty(true);
    }
    return this.ciphered;
  }

  public final boolean isCiphered() {
    return this.cipheredProperty().get();
  }

  public final void setCiphered(final boolean isCiphered) {
    this.cipheredProperty().set(isCiphered);
  }

  /**
   * Set by parseGwVarResponse from the state field: state 0 gives false, any other value true.
   */
  public final BooleanProperty abpProperty() {
    if(abp == null) {
      abp = new SimpleBooleanProperty(false);
    }
    return this.abp;
  }

  public final boolean isAbp() {
    return this.abpProperty().get();
  }

  public final void setAbp(final boolean isAbp) {
    this.abpProperty().set(isAbp);
  }

  /**
   * Four bits at RX1_DELAY_SHIFT; starts at 1.
   */
  public final IntegerProperty rx1DelayProperty() {
    if(rx1Delay == null) {
      rx1Delay = new SimpleIntegerProperty(1);
    }
    return this.rx1Delay;
  }

  public final int getRx1Delay() {
    return this.rx1DelayProperty().get();
  }

  public final void setRx1Delay(final int delay) {
    this.rx1DelayProperty().set(delay);
  }

  /**
   * Read from the last field of the RDEV reply and kept outside the type word.
   */
  public final IntegerProperty rxW2FrequencyProperty() {
    if(rxW2Frequency == null) {
      rxW2Frequency = new SimpleIntegerProperty(869525000);
    }
    return this.rxW2Frequency;
  }

  public final int getRxW2Frequency() {
    return this.rxW2FrequencyProperty().get();
  }

  public final void setRxW2Frequency(final int f) {
    this.rxW2FrequencyProperty().set(f);
  }

  /**
   * Four bits at NB_TRANSMISSION_SHIFT; starts at 1.
   */
  public final IntegerProperty nbTransmissionProperty() {
    if(nbTransmission == null) {
      nbTransmission = new SimpleIntegerProperty(1);
    }
    return this.nbTransmission;
  }

  public final int getNbTransmission() {
    return this.nbTransmissionProperty().get();
  }

  public final void setNbTransmission(final int nb) {
    this.nbTransmissionProperty().set(nb);
  }

  // Packs the device settings into the bit fields of the type word; the high byte is always set.
  public int getDeviceType() {
    // Example: class 1, 32-bit counter, no sequence check, RX1 offset 2, RX2 rate 3, not ciphered,
    // delay 1, power 5, two transmissions gives 0x1 | 0x4 | 0x20 | 0x180 | 0x1000 | 0x50000 |
    // 0x200000 | 0xFF000000 = 0xFF2511A5.
    int deviceType = 0;
    // The class goes in without masking, so a value of 4 would set bit 2 and read back as the
    // 32-bit counter flag.
    deviceType |= getDeviceClass();
    if(getFcounterSize()) {
      deviceType |= FCOUNTER_SIZE_FLAG;
    }
    if(isSequenceCheck()) {
      deviceType |= SEQUENCE_CHECK_FLAG;
    }
    // Shifted values are not masked either, so each must fit its field width; an RX1 offset of 8
    // would land on bit 7, inside the RX2 rate field.
    deviceType |= (getRx1DataRateOffset() << RX1_OFFSET_SHIFT);
    deviceType |= (getRx2DataRate() << RX2_DATA_RATE_SHIFT);
    if(isCiphered()) {
      deviceType |= CIPHERED_MASK;
    }
    deviceType |= (getRx1Delay() << RX1_DELAY_SHIFT);
    deviceType |= (getMaxTxPower() << MAX_TX_POWER_SHIFT);
    deviceType |= (getNbTransmission() << NB_TRANSMISSION_SHIFT);
    // Forcing bits 24-31 on makes the result negative as an int; %08X still prints it as exactly
    // eight hex digits.
    deviceType |= RESERVED_HIGH_BYTE_MASK;
    return deviceType;
  }

  /**
   * Returns the cached hex text, which lags behind the individual settings until setDeviceType or
   * updateDeviceType runs.
   */
  public String getDeviceTypeString() {
    return deviceTypeProperty().get();
  }

  // Unpacks the type word into the individual device settings.
  private void setDeviceType(int typeValue) {
    // Each flag mask leaves only its own bit, so shifting it to bit 0 and comparing with 1 yields
    // true only when that bit is set.
    setDeviceClass(typeValue & CLASS_MASK);
    setFcounterSize(((typeValue & FCOUNTER_SIZE_FLAG) >> 2) == 1);
    setSequenceCheck(((typeValue & SEQUENCE_CHECK_FLAG) >> 3) == 1);
    setRx1DataRateOffset((typeValue & RX1_OFFSET_MASK) >> RX1_OFFSET_SHIFT);
    setRx2DataRate((typeValue & RX2_DATA_RATE_MASK) >> RX2_DATA_RATE_SHIFT);
    setCiphered(((typeValue & CIPHERED_MASK) >> CIPHERED_SHIFT) == 1);
    setRx1Delay((typeValue & RX1_DELAY_MASK) >> RX1_DELAY_SHIFT);
    setMaxTxPower((typeValue & MAX_TX_POWER_MASK) >> MAX_TX_POWER_SHIFT);
    setNbTransmission((typeValue & NB_TRANSMISSION_MASK) >> NB_TRANSMISSION_SHIFT);
    // Formats the repacked word rather than typeValue, so the stored text always has FF as its
    // high byte whatever the gateway sent; 0x000011A5 unpacks and is stored as "FF0011A5".
    deviceTypeProperty().set(String.format("%08X", getDeviceType()));
  }

  /**
   * The setters do not refresh deviceTypeProperty, so call this after changing any setting that
   * feeds the type word.
   */
  public void updateDeviceType() {
    deviceTypeProperty().set(String.format("%08X", getDeviceType()));
  }

  /**
   * The fixed initial text is shown until the first setDeviceType or updateDeviceType call
   * replaces it.
   */
  public StringProperty deviceTypeProperty() {
    if(this.deviceType == null) {
      this.deviceType = new SimpleStringProperty("FF11180E");
    }
    return this.deviceType;
  }
	
	/**
	 * Returns null instead of throwing when index is at or past the end; a negative index still
	 * reaches LinkedList.get, which throws IndexOutOfBoundsException.
	 */
	public DownlinkFrame getDownlinkFrame(int index) {
    if(downlinkFrames.size() > index) {
      return downlinkFrames.get(index);
    }
    return null;
	}

  /**
   * Later frames shift down one slot; an out-of-range index throws IndexOutOfBoundsException from
   * LinkedList.remove.
   */
  public void removeDownlinkFrame(int index) {
    downlinkFrames.remove(index);
  }

  // Keeps at most three frames, dropping the oldest one when full.
  public int addDownlinkFrame(DownlinkFrame dlFrame) {
    if(downlinkFrames.size() < 3) {
      downlinkFrames.addLast(dlFrame);
    }
    else {
      downlinkFrames.removeFirst();
      downlinkFrames.addLast(dlFrame);
    }
    // A list already holding three or more frames keeps its size; e.g. [a,b,c] plus d becomes
    // [b,c,d] and 3 is returned.
    return downlinkFrames.size();
  }
  
  /**
   * Only the UID and app key go back to their starting values; session keys, counters, settings
   * and cached downlink frames stay as they are.
   */
  public void resetDevice() {
    this.setDeviceUid("0000000000000000");
    this.setAppKey("00000000000000000000000000000000");
  }
  
	/**
	 * Builds a new device from an RDEV reply whose fields after the colon are index, UID, app key,
	 * hex type word and RX window 2 frequency, in that order. Each step searches for the next
	 * comma from the start of the previous field, so the fields must come in this order; if a
	 * comma is missing, indexOf returns -1 and the +1 sends the scan back to position 0. Bad
	 * numbers raise NumberFormatException to the caller.
	 */
	public static LoRaDevice parseGwRdevResponse(String atResponse) {
	  LoRaDevice db = new LoRaDevice();
	  int index = 0;
	  
	  // The +2 skips the colon and the one character after it; in "X: 3,..." the colon at position
	  // 1 gives index 3, the first digit of the index field.
	  index = atResponse.indexOf(":") + 2;
	  db.setDeviceIndex(Integer.parseInt(AtCommands.nextField(atResponse, index)));
	  
	  // Searching from the current field's start finds the comma that ends it, and +1 lands on the
	  // first character of the next field.
	  index = atResponse.indexOf(",",index) + 1;
	  db.setDeviceUid(AtCommands.nextField(atResponse, index));
	  
	  index = atResponse.indexOf(",",index) + 1;
	  db.setAppKey(AtCommands.nextField(atResponse, index));
	  
	  index = atResponse.indexOf(",",index) + 1;
	  // Parsed through BigInteger because a word with its high bit set, such as FF2511A5, is out
	  // of range for Integer.parseInt in radix 16; intValue keeps the low 32 bits as a negative
	  // int.
	  db.setDeviceType(new BigInteger(AtCommands.nextField(atResponse, index), 16).intValue());

    index = atResponse.indexOf(",",index) + 1;
    db.setRxW2Frequency(Integer.parseInt(AtCommands.nextField(atResponse, index)));
	  
	  return db;
	}
	
	/**
	 * Fills this existing device from a VAR reply: index and one more field are only stepped over,
	 * then address, network and application session keys, last DevNonce, uplink and downlink
	 * counters, state, downlink ack TX and downlink frame count follow in that order.
	 */
	public void parseGwVarResponse(String atResponse) {
    int index = 0;
    
    index = atResponse.indexOf(":") + 2;
    // The index is parsed only to advance and is not compared with getDeviceIndex, so the caller
    // must pass the reply for this device; a non-numeric index still throws.
    Integer.parseInt(AtCommands.nextField(atResponse, index));
    
    index = atResponse.indexOf(",",index) + 1;
    AtCommands.nextField(atResponse, index);
    
    index = atResponse.indexOf(",",index) + 1;
    setDeviceAddress(AtCommands.nextField(atResponse, index));
    
    index = atResponse.indexOf(",",index) + 1;
    setNwkSKey(AtCommands.nextField(atResponse, index));
    
    index = atResponse.indexOf(",",index) + 1;
    setAppSKey(AtCommands.nextField(atResponse, index));
    
    index = atResponse.indexOf(",",index) + 1;
    setLastDevNonce(AtCommands.nextField(atResponse, index));
    
    index = atResponse.indexOf(",",index) + 1;
    setFCounterUplink(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    
    index = atResponse.indexOf(",",index) + 1;
    setFCounterDownlink(Integer.parseInt(AtCommands.nextField(atResponse, index)));

    index = atResponse.indexOf(",",index) + 1;
    setState(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    // abp is derived here rather than read from its own field, so it changes only when a VAR reply
    // is parsed.
    if(getState() == 0) {
      setAbp(false);
    }
    else {
      setAbp(true);
    }
    
    index = atResponse.indexOf(",",index) + 1;
    setDownlinkAckTx(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    
    index = atResponse.indexOf(",",index) + 1;
    setNbDownlinkFrame(Integer.parseInt(AtCommands.nextField(atResponse, index)));
	}

  /**
   * Shows only the index, UID and address; keys and counters are left out.
   */
  @Override
  public String toString() {
    StringBuilder strBuf = new StringBuilder("Device ");
    strBuf.append(getDeviceIndex());
    strBuf.append(" { ");
    strBuf.append("uid: ");
    strBuf.append(getDeviceUid());
    strBuf.append(" , ");
    strBuf.append("addr: ");
    strBuf.append(getDeviceAddress());
    strBuf.append(" , ");
    strBuf.append(" } ");
    return strBuf.toString();
  }
  
  /**
   * Reads one downlink slot reply: a device index that is parsed and dropped, the slot index, then
   * either the literal EMPTY or port, mode, MAC class and payload. An EMPTY slot leaves the list
   * untouched, so a frame cached earlier at that slot stays.
   */
  public void parseGwRdwResponse(String atResponse) {
    int index = 0;
    
    index = atResponse.indexOf(":") + 2;
    Integer.parseInt(AtCommands.nextField(atResponse, index));
    
    index = atResponse.indexOf(",",index) + 1;
    int frameIndex = Integer.parseInt(AtCommands.nextField(atResponse, index));
    
    index = atResponse.indexOf(",",index) + 1;
    String temp = AtCommands.nextField(atResponse, index);
    // The test is exact and case-sensitive; any other text must parse as the port number or
    // parseInt throws.
    if(!temp.equals("EMPTY")) {
      EventLogger.getInstance().log("Dl frame not empty");
      DownlinkFrame dlFrame = new DownlinkFrame();
      dlFrame.setPort(Integer.parseInt(temp));
      
      index = atResponse.indexOf(",",index) + 1;
      dlFrame.setMode(Integer.parseInt(AtCommands.nextField(atResponse, index)));
      
      index = atResponse.indexOf(",",index) + 1;
      dlFrame.setMacClass(AtCommands.nextField(atResponse, index));
      
      index = atResponse.indexOf(",",index) + 1;
      dlFrame.setPayload(AtCommands.nextField(atResponse, index));
      
      // A slot at or beyond the size is inserted and a lower one replaced. Inserting at exactly
      // the size appends, but a larger index makes LinkedList.add throw, so slots must arrive
      // without gaps; with two frames cached, slot 2 appends, slot 1 replaces and slot 4 throws.
      if(downlinkFrames.size() <= frameIndex) {
        downlinkFrames.add(frameIndex, dlFrame);
      }
      else {
        downlinkFrames.set(frameIndex, dlFrame);
      }
    }
  }


	/**
	 * Builds a new device holding only statistics from an RDSTA reply: index, missed uplinks,
	 * missed downlinks, then eight per-channel counts for chan0 to chan7. All other properties
	 * keep their defaults, so callers must copy these values onto a device loaded earlier if they
	 * want them together.
	 */
	public static LoRaDevice parseGwRdstaResponse(String atResponse) {
    LoRaDevice db = new LoRaDevice();
    int index = 0;
    
    index = atResponse.indexOf(":") + 2;
    db.setDeviceIndex(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    
    index = atResponse.indexOf(",",index) + 1;
    db.setMissedUp(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    
    index = atResponse.indexOf(",",index) + 1;
    db.setMissedDw(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    
    index = atResponse.indexOf(",",index) + 1;
    db.setChan0(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    
    index = atResponse.indexOf(",",index) + 1;
    db.setChan1(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    
    index = atResponse.indexOf(",",index) + 1;
    db.setChan2(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    
    index = atResponse.indexOf(",",index) + 1;
    db.setChan3(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    
    index = atResponse.indexOf(",",index) + 1;
    db.setChan4(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    
    index = atResponse.indexOf(",",index) + 1;
    db.setChan5(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    
    index = atResponse.indexOf(",",index) + 1;
    db.setChan6(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    
    index = atResponse.indexOf(",",index) + 1;
    db.setChan7(Integer.parseInt(AtCommands.nextField(atResponse, index)));
    
    return db;
  }

  /**
   * After clearing, parseGwRdwResponse can only append at the current size, so slot 0 must be read
   * first.
   */
  public void removeAllDownlinkFrames() {
    downlinkFrames.clear();
  }
	

}
