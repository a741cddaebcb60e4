package ch.sysatec.quasanix.vsm.protocol;

import java.util.Locale;

/**
 * Header of one VSM frame; the defaults set in the constructor mark a header whose fields have not
 * been filled in yet.
 */
public class VsmHeader {

  /**
   * Message domain - from external source (MCU or Quasanix App) or to external source (MCU or
   * Quasanix App).
   */
  public enum Endpoint {

    /**
     * Endpoint is not known.
     */
    UNKNOWN(0x00),
    /**
     * Main MCU of the VSM.
     */
    MAIN_MCU(0x01),
    /**
     * MCU on the BLE transceiver daughterboard of the VSM.
     */
    BLE_TRANSCEIVER(0x02),
    /**
     * Quasanix App monitoring the VSM.
     */
    MONITOR_APP(0x03),
    /**
     * Brodcast - important: only to be used as destination by device-mode Host for Stream message
     * sent to all endpoints!
     */
    BROADCAST(0xff);

    private int mId;

    Endpoint(int id) {
      // Masking keeps the stored id in 0..255, so BROADCAST is stored as 255.
      mId = id & 0xff;
    }

    public byte id() {
      // Returns a signed byte, so BROADCAST gives -1; fromByte compares against this same cast, so
      // raw wire bytes match whatever their sign.
      return (byte) (mId & 0xff);
    }

    /**
     * Any byte with no matching endpoint gives UNKNOWN, never null.
     */
    public static Endpoint fromByte(byte v) {
      for (Endpoint e : Endpoint.values()) {
        if (e.id() == v) {
          return e;
        }
      }
      return UNKNOWN;
    }
  }

  /**
   * Message type.
   */
  public enum MessageType {

    /**
     * Message type not defined.
     */
    INVALID(0x00),
    /**
     * Status message.
     */
    STATUS(0x01),
    /**
     * Notification message.
     */
    NOTIFICATION(0x02),
    /**
     * Parameter message.
     */
    PARAMETER(0x03),
    /**
     * Command message.
     */
    COMMAND(0x04),
    /**
     * Stream data message.
     */
    STREAM(0x05),
    /**
     * Binary data message.
     */
    BINARY(0x06);

    private int mId;

    MessageType(int id) {
      mId = id;
    }

    public byte id() {
      return (byte) (mId & 0xff);
    }

    /**
     * Any byte with no matching type gives INVALID, never null.
     */
    public static MessageType fromByte(byte mt) {
      for (MessageType v : MessageType.values()) {
        if (v.id() == mt) {
          return v;
        }
      }
      return INVALID;
    }
  }

  public int frameNumber;
  public Endpoint endpoint;
  public MessageType type;

  public VsmHeader() {
    frameNumber = 0x00;
    endpoint = Endpoint.UNKNOWN;
    type = MessageType.INVALID;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "VsmMsg frame=%d, ep=%s, type=%s", frameNumber, endpoint, type);
  }
}
