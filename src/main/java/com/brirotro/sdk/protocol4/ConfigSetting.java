/*
 * Builds the outgoing byte frame for one device setting or control request selected by a
 * ConfigType. getCmd maps the config to a command value, and getBytes lays out that value plus any
 * payload (user number, voice flag or time bytes) before passing it to BpmPacket.buildFrame.
 * Time-based configs keep their time bytes in utcBytes, filled either at construction or on the
 * first getBytes call, and reused on every later call.
 */
package com.brirotro.sdk.protocol4;

import com.brirotro.sdk.ble.command.BpmPacket;
import com.brirotro.sdk.bluetooth3.DeviceSyncSetting;
import com.brirotro.sdk.codec.ByteConversions;
import com.brirotro.sdk.bluetooth3.CurrentTime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ConfigSetting extends DeviceSyncSetting {

    public ConfigType config;
    /**
     * switch user
     */
    public int user;
    /**
     * time sync
     */
    public byte[] utcBytes;
    /**
     * voice control
     */
    public boolean voiceState;

    /**
     * Only TimeSync and SystemTime get time bytes here, each from a different CurrentTime method;
     * other configs leave utcBytes null.
     */
    public ConfigSetting(ConfigType config) {
        this.config = config;

        if (this.config == ConfigType.TimeSync) {
            utcBytes = CurrentTime.currentBytesBig();
        }
        if (this.config == ConfigType.SystemTime) {
            utcBytes = CurrentTime.currentBytesBigPadded();
        }
    }

    public void setVoiceState(boolean voiceState) {
        this.voiceState = voiceState;
    }

    /**
     * Values that fit in one byte are written by getBytes with put((byte)), while 0xD903, 0xD902
     * and the 0xD901 fallback are written as two bytes with putShort, so changing a value's width
     * also means changing its branch in getBytes.
     */
    @Override
    public int getCmd() {
        if (config == ConfigType.StatusSync) {
            return 0xD8;
        }
        if (config == ConfigType.TimeSync) {
            return CmdCode.SyncTime.getCode();
        }
        if (config == ConfigType.VoiceControl) {
            return 0xD903;
        }
        if (config == ConfigType.StartMeasuring) {
            return CmdCode.StartMeasuring.getCode();
        }
        if (config == ConfigType.StopMeasuring) {
            return CmdCode.StopMeasuring.getCode();
        }
        if (config == ConfigType.CancelVoicePrompt) {
            return CmdCode.StopVoiceBroadcast.getCode();
        }
        if (config == ConfigType.OnlineCheck) {
            return 0xB0;
        }
        if (config == ConfigType.Response) {
            return 0xBEB0;
        }
        if (config == ConfigType.GetSn) {
            return 0xD6;
        }
        if (config == ConfigType.SystemTime) {
            return 0xD902;
        }
        if (config == ConfigType.PowerOff) {
            return CmdCode.PowerOff.getCode();
        }
        // Fallback for SwitchUser, Unknown and any config not matched above.
        return 0xD901;
    }

    /**
     * Leaves utcBytes null; for TimeSync or SystemTime, getBytes fills it lazily, so this form
     * still sends time bytes.
     */
    public ConfigSetting(ConfigType config, int user) {
        this.config = config;
        this.user = user;
    }

    public void setUtcBytes(byte[] utcBytes) {
        this.utcBytes = utcBytes;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public ConfigSetting(ConfigType config, boolean voiceState) {
        this.config = config;
        this.voiceState = voiceState;
    }

    @Override
    public byte[] getBytes() {
        // A null config yields null rather than a frame, so callers must check before sending.
        if (config == null) {
            return null;
        }

        ByteBuffer byteBuffer;

        if (config == ConfigType.TimeSync) {
            if (utcBytes == null) {
                utcBytes = CurrentTime.currentBytesBig();
            }
            // The buffer is larger than needed; Arrays.copyOf up to position() trims it, so only
            // the command byte and the time bytes reach buildFrame.
            byteBuffer = ByteBuffer.allocate(utcBytes.length + 10)
                    .order(ByteOrder.BIG_ENDIAN);

            byteBuffer.put((byte) getCmd());
            byteBuffer.put(utcBytes);

            return BpmPacket.buildFrame(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        }
        else if (config == ConfigType.VoiceControl) {
            byteBuffer = ByteBuffer.allocate(2 + 8)
                    .order(ByteOrder.BIG_ENDIAN);

            // Three bytes in total: 0xD903 written big-endian as 0xD9 0x03, then 0x01 or 0x00 for
            // the flag.
            byteBuffer.putShort((short) getCmd());
            byteBuffer.put((byte) (voiceState ? 0x01 : 0x00));

            return BpmPacket.buildFrame(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));

        }
        else if (config == ConfigType.StatusSync || config == ConfigType.StartMeasuring
                || config == ConfigType.StopMeasuring
                || config == ConfigType.CancelVoicePrompt
                || config == ConfigType.OnlineCheck
                || config == ConfigType.PowerOff) {
            // Bare single-byte commands with no payload; for StatusSync the frame body is just
            // 0xD8.
            byteBuffer = ByteBuffer.allocate(2 + 8)
                    .order(ByteOrder.BIG_ENDIAN);

            byteBuffer.put((byte) getCmd());

            return BpmPacket.buildFrame(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        } else if (config == ConfigType.GetSn) {

            byteBuffer = ByteBuffer.allocate(2 + 8)
                    .order(ByteOrder.BIG_ENDIAN);
            // GetSn sends its command byte followed by one zero byte.
            byteBuffer.put((byte) getCmd());
            byteBuffer.put((byte) 0);
            return BpmPacket.buildFrame(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        } else if (config == ConfigType.SystemTime) {
            if (utcBytes == null) {
                utcBytes = CurrentTime.currentBytesBigPadded();
            }
            byteBuffer = ByteBuffer.allocate(utcBytes.length + 10)
                    .order(ByteOrder.BIG_ENDIAN);

            // Unlike TimeSync, SystemTime writes a two-byte command (0xD9 0x02) before the time
            // bytes.
            byteBuffer.putShort((short) getCmd());
            byteBuffer.put(utcBytes);

            return BpmPacket.buildFrame(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
        } else if (config == ConfigType.Response) {
            // A fixed byte sequence returned as is, without going through BpmPacket.buildFrame.
            return ByteConversions.hexToBytes("BEB002000033");
        }

        byteBuffer = ByteBuffer.allocate(2 + 8)
                .order(ByteOrder.BIG_ENDIAN);

        // Fallback layout, used for SwitchUser: two command bytes, then the user number. The cast
        // keeps only the low 8 bits, so user 257 is sent as 0x01; with user 2 the body is 0xD9
        // 0x01 0x02.
        byteBuffer.putShort((short) getCmd());
        byteBuffer.put((byte) (user));

        return BpmPacket.buildFrame(Arrays.copyOf(byteBuffer.array(), byteBuffer.position()));
    }

    @Override
    public String toString() {
        return "AHBpmConfigSetting{" +
                ", config=" + config +
                ", utcBytes=" + ByteConversions.bytesToHexDashed(utcBytes) +
                ", user=" + user +
                ", voiceState=" + voiceState +
                '}';
    }

    public int getUser() {
        return user;
    }

    public byte[] getUtcBytes() {
        return utcBytes;
    }

    public boolean getVoiceState() {
        return voiceState;
    }
}
