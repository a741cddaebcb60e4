/*
 * Builds and reads binary-transfer messages, which are VSM messages of type BINARY whose first
 * payload byte selects a sub-type. The static factories address a header to the given endpoint
 * with frame number 0 and fill the payload little-endian. The frame number is assigned later, when
 * the message is sent.
 */
package ch.sysatec.quasanix.vsm.protocol.binary;

import androidx.annotation.NonNull;

import ch.sysatec.quasanix.vsm.protocol.VsmHeader;
import ch.sysatec.quasanix.vsm.protocol.VsmHeader.Endpoint;
import ch.sysatec.quasanix.vsm.protocol.VsmMsg;

public class BinaryMsg extends VsmMsg {

  /**
   * 115 minus 5 leaves 110 data bytes per message.
   */
  public static final int MAX_BINARY_PAYLOAD = VSM_PAYLOAD_MTU - 5; // 1B (header) + 4B (offset)

  /**
   * Sub-type header to be inserted as first byte of the payload of the parent type
   * VsmMsgTypeBinary.
   */
  public enum BinType {
    StartRequest(1),
    BinaryData(2),
    StopRequest(3),
    Acknowledge(4),
    Unknown(0);

    private final byte flags;

    BinType(int flags) {
      this.flags = (byte) (flags & 0xff);
    }

    public byte value() {
      return flags;
    }

    public static BinType fromByte(byte value) {
      for (BinType type : values()) {
        if (type.value() == value) {
          return type;
        }
      }
      return Unknown;
    }
  }

  /**
   * Search for the binary message type corresponding to this message.
   *
   * @return binary message type if any corresponding, otherwise {@link BinType#Unknown}
   */
  public BinType type() {
    // Reads absolute index 0, so the buffer position does not matter; an empty payload makes
    // get(0) throw, which maps to Unknown.
    try {
      return BinType.fromByte(payload.get(0));
    } catch (IndexOutOfBoundsException ignored) {
      ignored.toString();
      return BinType.Unknown;
    }
  }

  public int status() {
    if (type() == BinType.Acknowledge) {
      // Returns the byte after the sub-type, sign-extended.
      return (payload.get(1));
    }
    return VSM_STATUS_ERROR;
  }

  public static BinaryMsg dataRequest(Endpoint destination, @NonNull final byte[] data,
      int offset) {
    int dLen = MAX_BINARY_PAYLOAD;
    // Longer data is cut: with 300 bytes only the first 110 are put, giving a 115-byte payload.
    if (data.length <= MAX_BINARY_PAYLOAD) {
      dLen = data.length;
    }

    BinaryMsg m = new BinaryMsg(prepareHeader(destination), dLen + 5);
    m.payload.put(BinType.BinaryData.value());
    m.payload.putInt(offset);
    m.payload.put(data, 0, dLen);
    return m;
  }

  public static BinaryMsg startRequest(Endpoint destination, int totalSamples, int sampleSize) {
    // The 6-byte payload is the sub-type, a 4-byte total sample count, and one byte of sample size
    // that keeps only its low 8 bits.
    BinaryMsg m = new BinaryMsg(prepareHeader(destination), 6);
    m.payload.put(BinType.StartRequest.value());
    m.payload.putInt(totalSamples);
    m.payload.put((byte) (sampleSize & 0xff));
    return m;
  }

  public static BinaryMsg endRequest(Endpoint destination) {
    BinaryMsg m = new BinaryMsg(prepareHeader(destination), 1);
    m.payload.put(BinType.StopRequest.value());
    return m;
  }

  public static BinaryMsg fromVsmMsg(VsmMsg msg) {
    // The new message reuses the source header object and copies the source's whole payload array.
    BinaryMsg out = new BinaryMsg(msg.header, msg.payloadLength());
    out.payload.put(msg.payload.array());
    return out;
  }

  private static VsmHeader prepareHeader(Endpoint endpoint) {
    VsmHeader out = new VsmHeader();
    out.endpoint = endpoint;
    out.type = VsmHeader.MessageType.BINARY;
    return out;
  }

  public BinaryMsg(VsmHeader header, int payloadLen) {
    super(header, payloadLen);
  }
}
