/*
 * Defines what a connected device exposes to the frame layer: per-command payload handlers, the
 * session, listener configuration, its FrameDispatcher, and raw write, connection and reset
 * control. FrameDispatcher calls the handler getters to route decoded payloads and calls
 * writeBytes to transmit the frames it builds.
 */
package com.brirotro.sdk.protocol3;

import com.zendatro.utils.KeepNotProguard;
import com.zendatro.whealthService.task.BodyTempReader;
import com.zendatro.whealthService.task.TestPaperTask;
import com.brirotro.sdk.entity.DeviceConfig;
import com.brirotro.sdk.device.AckHandler;
import com.brirotro.sdk.device.CommandHandler;
import com.brirotro.sdk.device.ConnectIntervalTask;
import com.brirotro.sdk.device.DeviceTask;
import com.brirotro.sdk.device.EventHandler;
import com.brirotro.sdk.device.Session;
import com.brirotro.sdk.device.StreamHandler;

@KeepNotProguard
public interface DeviceContext {
    @KeepNotProguard CommandHandler getCommandHandler();
    @KeepNotProguard AckHandler getAckHandler();
    @KeepNotProguard StreamHandler getStreamHandler();
    /**
     * Receives payloads of command -114 from FrameDispatcher.dispatchFrame.
     */
    @KeepNotProguard DeviceTask getDataHandler();
    @KeepNotProguard EventHandler getEventHandler();
    @KeepNotProguard BodyTempReader getTask();
    @KeepNotProguard TestPaperTask getTestPaperTask();
    @KeepNotProguard ConnectIntervalTask getPacketHandler();
    @KeepNotProguard Session getSession();
    @KeepNotProguard DeviceConfig getListener();
    @KeepNotProguard void setListener(DeviceConfig listener);
    @KeepNotProguard FrameDispatcher getFrameDispatcher();
    @KeepNotProguard void setActive(boolean active);
    /**
     * Receives complete frames from FrameDispatcher.sendPacket, from the 0x01 start byte through
     * the trailing 0xFF.
     */
    @KeepNotProguard void writeBytes(byte[] data);
    @KeepNotProguard boolean isConnected();
    @KeepNotProguard void reset();
    @KeepNotProguard void sendCommand(byte command, byte param);
    void onError(Throwable ex);
}
