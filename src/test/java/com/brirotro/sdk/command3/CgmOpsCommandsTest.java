/*
 * Checks the byte layouts of two CGM control packets built by CgmOpsCommands. One is the opcode-5
 * interval packet, with and without its trailing CRC; the other is the setup packet's packing of
 * its arguments.
 */
package com.brirotro.sdk.command3;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CgmOpsCommandsTest {

    @Test
    public void intervalPacketCarriesItsLittleEndianOperandAndTheE2eCrc() {
        // 60 s as UINT16, then CRC-16/MCRF4XX of 05 3C 00 (0x1F8C), low byte first.
        assertArrayEquals(new byte[]{5, 0x3C, 0, (byte) 0x8C, 0x1F},
                CgmOpsCommands.buildOpcode5Command(60, true).getValue());
        // Without the CRC flag, the packet is just the opcode and the operand.
        assertArrayEquals(new byte[]{5, 0x3C, 0}, CgmOpsCommands.buildOpcode5Command(60, false).getValue());
    }

    @Test
    public void setupPacketPutsDeviationInTheHighNibbleAndCalInTheLowOne() {
        byte[] packet = CgmOpsCommands.buildSetupCommand(0f, 3, 2, 300, 5, false).getValue();
        // 300 = 0x012C goes out little-endian as 0x2C, 0x01, and the arguments 3 and 2 share the
        // byte 0x23.
        assertArrayEquals(new byte[]{4, 0, 0, 0x2C, 1, 0x23, 5, 0, 0, 0, 0}, packet);
    }
}
