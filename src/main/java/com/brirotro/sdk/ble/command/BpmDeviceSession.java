/*
 * Runs one blood-pressure-monitor BLE session. On connect it builds a fixed queue of actions: read
 * characteristic "2A23", enable notifications, sync time, request status, then wait, and it starts
 * the first one at once. GATT completion callbacks (onStateChanged) and write-processed callbacks
 * (onDataProcessed, which waits 800 ms through DelayedActionTask) call nextAction() and pass the
 * result to handleAction. Incoming notifications are parsed by BpmPacket and delivered upward, and
 * measurement results are acknowledged first. Push setting commands are accepted only in the
 * waiting state; their keys wait in pendingCommands, keyed by hex command code, until a confirm or
 * a fully written packet reports the outcome.
 */
package com.brirotro.sdk.ble.command;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.bluetooth3.BaseRecord;
import com.brirotro.sdk.bluetooth3.ConnectionState;
import com.brirotro.sdk.bluetooth3.GattEventInfo;
import com.brirotro.sdk.codec.ByteConversions;
import com.brirotro.sdk.gatt2.ConnectionCallback;
import com.brirotro.sdk.gatt2.GattServices;
import com.brirotro.sdk.gatt2.DeviceConnection;
import com.brirotro.sdk.gatt2.DisconnectReason;
import com.brirotro.sdk.gatt2.GattMessage;
import com.brirotro.sdk.gatt2.GattOperationType;
import com.brirotro.sdk.gatt2.GattPacket;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.protocol4.CmdCode;
import com.brirotro.sdk.protocol4.ConfigResponse;
import com.brirotro.sdk.protocol4.ConfigSetting;
import com.brirotro.sdk.protocol4.ConfigType;
import com.brirotro.sdk.protocol4.BpmDeviceInfo;
import com.brirotro.sdk.protocol4.MeasurementData;
import com.brirotro.sdk.push.PushMessage;
import com.brirotro.sdk.session.ActionItem;
import com.brirotro.sdk.session.BaseDeviceSession;
import com.brirotro.sdk.session.DeviceAction;
import com.brirotro.sdk.session.GattUuids;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

public class BpmDeviceSession extends BaseDeviceSession {
    /**
     * Maps a two-digit uppercase hex command code to a push message key, e.g. code 10 is stored as
     * "0A". A new map is made on each onConnected, so it is null before the first connection, and
     * a second push with the same code replaces the earlier key.
     */
    public Map<String, String> pendingCommands;
    /**
     * Session start in whole seconds since the epoch, set in initialize. Measurement timestamps
     * later than this may be given userId.
     */
    public long startTime;
    /**
     * Current user from the last BpmDeviceInfo record received; it stays 0 until one arrives.
     */
    public int userId;
    public BpmDeviceSession(String address) {
        super(address);
    }



    @Override
    public void onStatusCode(int gattState) {
        super.onStatusCode(gattState);
    }

    /**
     * Reports the push pending for this command code and removes it, so each stored key is
     * reported at most once; ok maps to Success, otherwise DeviceUnsupported. It returns quietly
     * when the map is null (not yet connected) or empty.
     */
    public final void onPushConfirm(int code, boolean ok) {
        if (pendingCommands == null || pendingCommands.size() == 0) {
            return;
        }
        String cmd = String.format("%02X", code);
        String key = pendingCommands.remove(cmd);
        // Logged even when no key matched, in which case Key shows null.
        writeLog(newInfoLog(deviceAddress, "#PushConfirm.Cmd=" + cmd + "; Key=" + key + "; State=" + ok, EventType.Warning_Message, null, true));
        if (key != null) {
            GattEventInfo info;
            boolean success;
            if (ok) {
                success=true;
                info=GattEventInfo.Success;
            } else {
                success=false;
                info= GattEventInfo.DeviceUnsupported;
            }
            onPushResult(deviceAddress, key,success, info);
        }
    }


    /**
     * Null or empty data is dropped here without a log, unlike writeCommand, which logs it.
     */
    public final void sendCommand(int code, byte[] data, String key) {
        if (data != null && data.length != 0) {
            writeCommand(code, data, GattUuids.WRITE_SERVICE_UUID, GattUuids.WRITE_CHARACTERISTIC_UUID, key);
        }
    }

    @SuppressLint("InlinedApi")
    public final synchronized void writeCommand(int code, byte[] data, UUID serviceUuid, UUID characteristicUuid, String key) {
        if (data != null) {
            if (data.length != 0) {
                enqueueWrite(data, serviceUuid, characteristicUuid, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, code, key);
                runTasks();
                return;
            }
        }
        writeLog(newInfoLog(deviceAddress, "#OnCommandWrite.Failed = No Data!", EventType.Warning_Message, null, true));
    }

    @Override
    public void onGattEvent(BluetoothGatt bluetoothGatt, int status, int newState) {
    }

    @Override
    public boolean acceptsData(UUID characteristic, int writeType, byte[] data) {
        return true;
    }

    @Override
    public boolean acceptsCommand(int command) {
        return true;
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public void onStatusMessage(String value) {
    }


    @Override
    public void onResponse(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        if (GattUuids.INFO_SERVICE_UUID.equals(serviceUuid)) {
            if (characteristicUuid == null || characteristicUuid.equals(GattUuids.IGNORED_CHARACTERISTIC_UUID)) {
            } else {
                parseCharacteristicValue(serviceUuid, characteristicUuid, data);
            }
        }
        runTasks();
    }


    @Override
    public void initialize(Context context, Handler handler, ConnectionCallback connectionCallback) {
        super.initialize(context, handler, connectionCallback);
        // Dividing by 1000 truncates to seconds, e.g. 5,999 ms becomes 5. This is the unit the
        // comparison in onDataReceived uses.
        this.startTime = System.currentTimeMillis() / 1000;
    }

    @Override
    public void handleMessage(Message message) {

    }

    public final void onConnectionState(ConnectionState connectionState) {
        // Only these four states are forwarded; they are mapped to the gatt2 enum through their
        // numeric code.
        if (ConnectionState.ConnectSuccess != connectionState
                && ConnectionState.Disconnect != connectionState
                && ConnectionState.ConnectFailure != connectionState
                && ConnectionState.Connecting != connectionState) {
            return;
        }
        updateConnectionState(com.brirotro.sdk.gatt2.ConnectionState.fromCode(connectionState.getCode()));
    }


    /**
     * Builds a new queue on each call. Time sync is added before status, in the opposite order to
     * their declaration, and WAITING_FOR_DISCONNECT stays last. GET_HISTORY_DATA is never queued
     * here.
     */
    public final Queue<ActionItem> createActionQueue() {
        ActionItem readInfoAction = new ActionItem(DeviceAction.READ_DEVICE_INFO);
        ActionItem enableAction = new ActionItem(DeviceAction.ENABLE_CHARACTERISTIC);
        ActionItem statusAction = new ActionItem(DeviceAction.GET_STATUS);
        ActionItem timeSyncAction = new ActionItem(DeviceAction.WRITE_UTC_TIME);
        ActionItem waitAction = new ActionItem(DeviceAction.WAITING_FOR_DISCONNECT);

        Queue<ActionItem> queue = new LinkedList<>();
        queue.add(readInfoAction);
        queue.add(enableAction);
        queue.add(timeSyncAction);
        queue.add(statusAction);
        queue.add(waitAction);
        return queue;
    }

  /**
   * Starts exactly one operation and returns. Read and enable completions come back through
   * onStateChanged; time sync and status writes come back through onDataProcessed, which moves on
   * to the next action.
   */
  public final void handleAction(DeviceAction deviceAction) {
      if (deviceAction == null) {
          writeLog(newInfoLog(deviceAddress, "failed to handle msg action,is null.", EventType.Warning_Message, null, true));
          return;
      }

      if (deviceAction == DeviceAction.READ_DEVICE_INFO) {//read device info
          List<String> uuidList = new ArrayList<>();
          // Only this one characteristic is read; its completion arrives as ReadDone.
          uuidList.add("2A23");
          readCharacteristics(uuidList);
          return;
      }

      if (deviceAction == DeviceAction.ENABLE_CHARACTERISTIC) {//enable Characteristic
          // A null service is passed together with every notifiable characteristic from the GATT
          // profile; completion arrives as EnableDone.
          enableCharacteristics(null, gattProfile.getNotifiableCharacteristics());
          return;
      }

      if (deviceAction == DeviceAction.WRITE_UTC_TIME) {// BP：时间同步
          ConfigSetting timeSync = new ConfigSetting(ConfigType.TimeSync);
          // A null key means no push result is ever reported for these internal commands.
          sendCommand(timeSync.getCmd(), timeSync.getBytes(), null);
          return;
      }

      if (deviceAction == DeviceAction.GET_STATUS) {// BP: 获取设备状态
          ConfigSetting status = new ConfigSetting(ConfigType.StatusSync);
          sendCommand(status.getCmd(), status.getBytes(), null);
          return;
      }

      if (deviceAction == DeviceAction.GET_HISTORY_DATA) {// BP: 获取历史数据
          // Sends the same StatusSync command as GET_STATUS.
          ConfigSetting status = new ConfigSetting(ConfigType.StatusSync);
          sendCommand(status.getCmd(), status.getBytes(), null);
          return;
      }

      if (deviceAction == DeviceAction.WAITING_FOR_DISCONNECT) {// BP: 通知App层
          // Reached once the setup queue is used up, so the app layer sees the connection as ready
          // only after setup is done.
          onConnectionState(ConnectionState.ConnectSuccess);
          return;
      }

      // Any action not matched above, other than null, which is handled earlier, ends here.
      String message = "failed to handle msg action,undefined=" + deviceAction;
      writeLog(newInfoLog(deviceAddress, message, EventType.Warning_Message, null, true));
  }





    /**
     * Static entry points used by DelayedActionTask to reach nextAction and handleAction.
     */
    public static DeviceAction nextActionOf(BpmDeviceSession session) {
        return session.nextAction();
    }

    public static void dispatchAction(BpmDeviceSession session,DeviceAction deviceAction) {
        session.handleAction(deviceAction);
    }

    @Override
    public void sendSettingCommand(PushMessage msg) {

        if (msg == null) {
            String message = "failed to send setting cmd,no data.";
            writeLog(newInfoLog(deviceAddress, message, EventType.Warning_Message, null, true));
            return;
        }
        if(currentAction!=DeviceAction.WAITING_FOR_DISCONNECT){
            String message = "failed to send setting cmd,state error."+currentAction;
            writeLog(newInfoLog(deviceAddress, message, EventType.Warning_Message, null, true));
            onPushResult(deviceAddress, msg.getMsgKey(),false, GattEventInfo.ManagerStateError);
            return;
        }


        pendingCommands.put(String.format("%02X", msg.getCmd()), msg.getMsgKey());
        sendCommand(msg.getCmd(), msg.getData(), msg.getMsgKey());
    }





    @Override
    public void onStateChanged(GattOperationType gattOperationType, UUID service, UUID characteristic) {
        if (GattOperationType.ReadDone == gattOperationType) {//读取设备信息完成
            if (currentAction == DeviceAction.READ_DEVICE_INFO) {//收到上一个操作回调，则开始下一个
                handleAction(nextAction());
            }
            //上报连接信息
            deliverData(deviceInfo);
            return;
        }

        if (GattOperationType.EnableDone == gattOperationType) {//开启特征值完成
            notifyEnabled = true;
            if (currentAction == DeviceAction.ENABLE_CHARACTERISTIC) {//收到上一个操作回调，则开始下一个
                handleAction(nextAction());
            }
            if (currentAction == DeviceAction.WAITING_FOR_DISCONNECT) {
                onPushConfirm(GattOperationType.EnableCharacteristic.getCode(), true);
            }
            return;
        }

        if (GattOperationType.DisableDone == gattOperationType) {
            notifyEnabled = false;
            onPushConfirm(GattOperationType.DisableCharacteristic.getCode(), true);
        }
    }

    @Override
    public void onSettingRead(GattOperationType gattOperationType, GattMessage gattMessage) {

    }



    @Override
    public void onConnected(DeviceConnection deviceConnection,GattServices params, int count) {
        super.onConnected(deviceConnection, params, count);
        this.deviceInfo = (BTDeviceInfo) deviceConnection.getConnectParams();
        this.notifyEnabled = false;
        // Made here before any push can be accepted, because sendSettingCommand puts into this map
        // without a null check.
        this.pendingCommands = new ConcurrentSkipListMap<>();
        this.actionQueue = createActionQueue();
        this.currentItem = this.actionQueue.remove();
        this.currentAction = this.currentItem.getAction();
        handleAction(this.currentAction);
    }

    @Override
    public void onCommandQueue(DisconnectReason disconnectReason) {
        super.onCommandQueue(disconnectReason);
    }

    @Override
    public void onDataProcessed(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket gattPacket) {
        if (gattPacket != null && gattPacket.hasMsgKey() && gattPacket.getFrameCount() == gattPacket.getFrameIndex()) {
            onPushResult(deviceAddress, gattPacket.getMsgKey(), true, GattEventInfo.Success);
        }
        runTasks();
        DeviceAction action = this.currentAction;
        // Only time-sync and status writes move the queue on from here. The 800 ms delay is posted
        // to the handler instead of calling the next action directly.
        if (action == DeviceAction.WRITE_UTC_TIME || action == DeviceAction.GET_STATUS) {
            handler.postDelayed(new DelayedActionTask(this), 800L);
            return;
        }
    }

    @Override
    public void onDataReceived(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        BpmPacket packet = new BpmPacket(data);
        if (packet.getData() == null) {
            String message = "failed to parse bpm packet,undefined=" + ByteConversions.bytesToHexLower(packet.getSrcData());
            writeLog(newInfoLog(deviceAddress, message, EventType.Warning_Message, null, true));
            return;
        }
        BaseRecord dataObj = packet.getData();
        if (dataObj.getType() == CmdCode.MeasurementResults.getCode()) {
            ConfigSetting cmd = new ConfigSetting(ConfigType.Response);
            // Measurement results are acknowledged with a Response config command before the
            // record is delivered.
            sendCommand(cmd.getCmd(), cmd.getBytes(), null);
            if (dataObj instanceof MeasurementData) {
                MeasurementData measurementData = (MeasurementData) dataObj;
                String message = String.format("#Data.User=%d,Utc=%d,Time=%d", measurementData.getUserNumber(), measurementData.getTimestamp(), startTime);
                writeLog(newInfoLog(deviceAddress, message, EventType.Warning_Message, null, true));
                // A measurement newer than the session start with user 0 takes the device's
                // current user. For example, with timestamp 1200, startTime 1000 and userId 2, the
                // record becomes user 2.
                if (measurementData.getTimestamp() > startTime && measurementData.getUserNumber() == 0) {
                    measurementData.setUserNumber(userId);
                }
            }
        }
        if (!(dataObj instanceof ConfigResponse) && (dataObj instanceof BpmDeviceInfo)) {
            // Stores the device's current user for later measurements in this session.
            userId = ((BpmDeviceInfo) dataObj).getCurrentUser();
            String message = "#Device.User=" + userId + "; Mac=" + deviceAddress;
            writeLog(newInfoLog(deviceAddress, message, EventType.Warning_Message, null, true));
        }
        deliverData(dataObj);
    }
}
