/*
 * Stands in for a connected device's link. sendData keeps only the command payload of each frame.
 * answer builds a device frame around a command and its content and passes it to the registered
 * protocol. characteristic delivers a value on a standard characteristic. A control must register
 * through addProtocol or addCommContinueNotify before answer or characteristic is called,
 * otherwise protocol or the map entry is null.
 */
package com.ellelor.communication;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.protocol.BaseCommProtocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A connected A1 device: keeps the command payloads written and answers through the protocol. */
class FakeComm implements BaseComm {
  final ByteArrayOutputStream sent = new ByteArrayOutputStream();
  BaseCommProtocol protocol;
  boolean disconnected;
  private int sequence = 1;

  /**
   * Drops the four header bytes and the last byte: a 10-byte frame keeps bytes 4 to 8, five bytes
   * in all.
   */
  @Override public void sendData(String mac, byte[] frame) { sent.write(frame, 4, frame.length - 5); }
  @Override public void addProtocol(String mac, BaseCommProtocol protocol) { this.protocol = protocol; }
  @Override public void disconnect(String mac) { disconnected = true; }
  @Override public void disconnect() { disconnected = true; }
  final Map<String, BaseCommProtocol> characteristics = new HashMap<>();
  final List<String> requests = new ArrayList<>();

  /**
   * Records only the four short-id hex digits, characters 4 to 7 of the full UUID.
   */
  @Override public void readData(String mac, String uuid) { requests.add("read " + uuid.substring(4, 8)); }
  @Override public void writeData(String mac, String uuid, byte[] data) { requests.add("write " + uuid.substring(4, 8)); }
  @Override public void addCommContinueNotify(String uuid, BaseCommProtocol protocol) { characteristics.put(uuid, protocol); }

  /** The device sends value on the standard characteristic 0x2Axx. */
  void characteristic(String shortUuid, byte... value) {
    // Expands the short id into the full base UUID, the same key under which addCommContinueNotify
    // stored the protocol.
    String uuid = "0000" + shortUuid + "-0000-1000-8000-00805f9b34fb";
    characteristics.get(uuid).unPackageDataUuid(uuid, value);
  }

  byte[] takeSent() {
    byte[] bytes = sent.toByteArray();
    // Resets the buffer, so each takeSent returns only what was written since the previous call.
    sent.reset();
    return bytes;
  }

  /** The device answers command with content: [A0, length, 0, sequence, A1, command, content, checksum]. */
  void answer(int command, byte... content) {
    byte[] frame = new byte[7 + content.length];
    frame[0] = (byte) 0xA0;
    // The length byte is content.length + 4, three less than the frame length; one content byte
    // gives an 8-byte frame with a length byte of 5.
    frame[1] = (byte) (content.length + 4);
    frame[3] = (byte) sequence;
    // Sequence numbers run 1, 3, 5 and so on across the answers of one FakeComm, and the byte cast
    // keeps only their low eight bits.
    sequence += 2;
    frame[4] = (byte) 0xA1;
    frame[5] = (byte) command;
    System.arraycopy(content, 0, frame, 6, content.length);
    protocol.unPackageData(frame);
  }

  /**
   * Narrows each int to a byte, so values such as 0xA1 or 0xEE need no casts at the call site.
   */
  static byte[] bytes(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      bytes[i] = (byte) values[i];
    }
    return bytes;
  }

  static byte[] range(byte[] bytes, int from, int to) {
    return Arrays.copyOfRange(bytes, from, to);
  }
}
