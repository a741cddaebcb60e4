/*
 * Models one VSM frame as a header plus a fixed-size little-endian payload buffer, and turns it
 * into the bytes sent on the wire. The payload size is set once at construction and clamped to the
 * protocol limit. bytes() writes the header followed by the whole payload buffer.
 */
package ch.sysatec.quasanix.vsm.protocol;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class VsmMsg {

  /**
   * MTU size of the protocol.
   */
  public static final int VSM_MTU = 120;

  /**
   * Payload size of the protocol.
   */
  public static final int VSM_PAYLOAD_MTU = VSM_MTU - 5;

  /**
   * Header size, without the payload.
   */
  public static final int VSM_HEADER_LEN = 5;

  /**
   * Status byte value when processing the VSM request is successful.
   */
  public static final int VSM_STATUS_SUCCESS = 0;

  /**
   * Status byte value when processing the VSM request is erroneous.
   */
  public static final int VSM_STATUS_ERROR = 1;

  @NonNull
  final public VsmHeader header;

  @NonNull
  final public ByteBuffer payload;

  /**
   * Lengths below 0 become 0 and lengths above VSM_PAYLOAD_MTU (115) become 115, so asking for 200
   * bytes yields a 115-byte payload.
   */
  public VsmMsg(@NonNull VsmHeader header, int payloadLen) {
    this.header = header;
    if (payloadLen < 0) {
      payloadLen = 0;
    } else if (payloadLen > VSM_PAYLOAD_MTU) {
      payloadLen = VSM_PAYLOAD_MTU;
    }
    payload = ByteBuffer.allocate(payloadLen);
    payload.order(ByteOrder.LITTLE_ENDIAN).position(0);
  }

  public static VsmMsg allocate(@NonNull VsmHeader header, int payloadLen) {
    return new VsmMsg(header, payloadLen);
  }

  /**
   * Wire layout is frame number, endpoint id, type id, the payload length as two little-endian
   * bytes, then the payload; a 3-byte payload gives 8 bytes with length bytes 03 00.
   */
  @NonNull
  public byte[] bytes() {
    short pLen = (short) (payload.capacity() & 0xffff);
    final ByteBuffer b = ByteBuffer.allocate(VSM_HEADER_LEN + pLen);
    b.order(ByteOrder.LITTLE_ENDIAN).position(0);
    b.put((byte) (header.frameNumber & 0xff));
    b.put(header.endpoint.id());
    b.put(header.type.id());
    b.putShort(pLen);
    // Copies the entire backing array whatever the buffer position, so payload bytes not yet
    // written go out as zeros.
    b.put(payload.array());
    return b.array();
  }

  public int length() {
    return payloadLength() + VSM_HEADER_LEN;
  }

  public int payloadLength() {
    return payload.capacity();
  }

  @Override
  @NonNull
  public String toString() {
    return header.toString() + String.format(Locale.US, ", payloadLen=%d", payload.capacity());
  }
}
