/*
 * Feeds raw notification frames to BleUnPackageData and records each command it hands to its
 * NewDataCallback, as the command in hex followed by the content. One test joins a two-part
 * message that arrives out of order; the other sends the same single frame twice.
 */
package com.ellelor.communication.base.ble;

import static org.junit.Assert.assertEquals;

import com.ellelor.communication.base.comm.NewDataCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleUnPackageDataTest {

  /**
   * JUnit builds a new instance for each test method, so each test gets a fresh unpacker and list.
   */
  private final List<String> commands = new ArrayList<>();
  private final BleUnPackageData unpacker = new BleUnPackageData();

  {
    unpacker.addBleCommCallback(new NewDataCallback() {
      @Override public void haveNewData(int command, int sequence, byte[] data) {
        commands.add(Integer.toHexString(command) + " " + Arrays.toString(data));
      }
      @Override public void haveNewDataUuid(String uuid, byte[] data) { }
    });
  }

  @Test
  public void partsArrivingOutOfOrderJoinInSequenceOrder() {
    // two parts: the first (index 1, sequence 10) carries the command, the second (index 0, sequence 12)
    unpacker.unPackageData(new byte[] {(byte) 0xA0, 6, 0x10, 12, (byte) 0xA1, 7, 8, 0});
    unpacker.unPackageData(new byte[] {(byte) 0xA0, 7, 0x11, 10, (byte) 0xA1, 0x46, 5, 6, 0});
    // The part with sequence 10 comes first in the joined content (5, 6) even though it arrived
    // second, and the command 0x46 comes from that part.
    assertEquals(List.of("46 [5, 6, 7, 8]"), commands);
  }

  @Test
  public void aRepeatedSinglePacketIsDropped() {
    byte[] battery = {(byte) 0xA0, 5, 0, 3, (byte) 0xA1, 0x20, 80, 0};
    unpacker.unPackageData(battery);
    // The second, identical frame with the same sequence 3 yields no second command.
    unpacker.unPackageData(battery);
    assertEquals(List.of("20 [80]"), commands);
  }
}
