/*
 * Drives one connected device through a fixed startup sequence and relays its responses.
 * onConnected resets per-connection state, builds the action queue and runs the first action. GATT
 * completion callbacks and a delayed runnable then advance through reading device info, enabling
 * notifications, writing the time and the final waiting step. Writes go through sendPacket to one
 * write characteristic and are pushed out by runTasks. Responses are parsed into measurements or a
 * sync summary and delivered, and setting commands are accepted only in the waiting step.
 */
package com.brirotro.sdk.ble.command;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.bluetooth3.ConnectionState;
import com.brirotro.sdk.bluetooth3.GattEventInfo;
import com.brirotro.sdk.temp.TempCommand;
import com.brirotro.sdk.temp.TempData;
import com.brirotro.sdk.temp.TempSetting;
import com.brirotro.sdk.temp.TempSummary;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.gatt2.ConnectionCallback;
import com.brirotro.sdk.gatt2.GattServices;
import com.brirotro.sdk.gatt2.DeviceConnection;
import com.brirotro.sdk.gatt2.DisconnectReason;
import com.brirotro.sdk.gatt2.GattMessage;
import com.brirotro.sdk.gatt2.GattOperationType;
import com.brirotro.sdk.gatt2.GattPacket;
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

public class DeviceSession extends BaseDeviceSession {
  /**
   * Number of history-marked TempData responses since the last sync response; reset to 0 in
   * onConnected and after each summary is delivered.
   */
  public int historyPacketCount;
  /**
   * Single summary object, recreated in onConnected, then refilled and delivered on each
   * SyncDataResp.
   */
  public TempSummary syncBatch;
  /**
   * Maps a command, as uppercase hex of at least two digits, to the message key of the setting
   * sent with it; created in onConnected.
   */
  public Map<String, String> pendingSettings;

  public DeviceSession(String address) {
    super(address);
  }

  // Lets DelayedAction take the next queued action.
  public static DeviceAction nextActionOf(DeviceSession session) {
    return session.nextAction();
  }

  public static void dispatchAction(DeviceSession session, DeviceAction action) {
    session.handleAction(action);
  }

  @Override
  public void onStatusCode(int status) {
    super.onStatusCode(status);
  }

  /**
   * Starts the work for one queue step. Each branch only issues a read, an enable or a write, and
   * the step advances later from onStateChanged or onDataProcessed. Null or unlisted actions are
   * logged as warnings and nothing is sent.
   */
  public final void handleAction(DeviceAction action) {
    if (action == null) {
      writeLog(
          newInfoLog(deviceAddress, "failed to handle msg action,is null.",
              EventType.Warning_Message, null, true));
      return;
    }
    if (action == DeviceAction.READ_DEVICE_INFO) {
      List<String> willRead = new ArrayList<>();
      willRead.add("2A23");
      readCharacteristics(willRead);
      return;
    }
    if (action == DeviceAction.ENABLE_CHARACTERISTIC) {
      enableCharacteristics(null, gattProfile.getNotifiableCharacteristics());
      return;
    }
    if (action == DeviceAction.WRITE_UTC_TIME) {
      TempSetting ts = new TempSetting(TempCommand.NewSyncTime);
      sendPacket(ts.getCmd(), ts.getBytes(), null);
      return;
    }
    // buildActionQueue does not include this action.
    if (action == DeviceAction.GET_HISTORY_DATA) {
      TempSetting ts = new TempSetting(TempCommand.SyncData);
      sendPacket(ts.getCmd(), ts.getBytes(), null);
      return;
    }
    // Entering the final step reports the connection as successful, then queries the device
    // status.
    if (action == DeviceAction.WAITING_FOR_DISCONNECT) {
      handleConnectionState(ConnectionState.ConnectSuccess);
      TempSetting ts = new TempSetting(TempCommand.QueryStatus);
      sendPacket(ts.getCmd(), ts.getBytes(), null);
      return;
    }

    String msg = "failed to handle msg action,undefined=" + action;
    writeLog(
        newInfoLog(deviceAddress, msg, EventType.Warning_Message, null, true));
  }

  @Override
  public boolean acceptsCommand(int cmd) {
    return true;
  }

  @Override
  public void sendSettingCommand(PushMessage msg) {
    if (msg == null) {
      writeLog(
          newInfoLog(deviceAddress, "failed to send setting cmd,no data.",
              EventType.Warning_Message, null, true));
      return;
    }
    // Settings are sent only in the final waiting step; in any other step the push fails at once
    // with ManagerStateError.
    if (currentAction != DeviceAction.WAITING_FOR_DISCONNECT) {
      String msgBody = "failed to send setting cmd,state error." + currentAction;
      writeLog(
          newInfoLog(deviceAddress, msgBody, EventType.Warning_Message, null, true));
      onPushResult(deviceAddress, msg.getMsgKey(), false, GattEventInfo.ManagerStateError);
      return;
    }
    // For example, cmd 10 is stored under "0A", and a later setting with the same cmd replaces the
    // earlier key.
    pendingSettings.put(String.format("%02X", msg.getCmd()), msg.getMsgKey());
    sendPacket(msg.getCmd(), msg.getData(), msg.getMsgKey());
  }

  @Override
  public boolean acceptsData(UUID characteristic, int writeType, byte[] data) {
    return true;
  }

  @Override
  public String getAddress() {
    return null;
  }

  @Override
  public void handleMessage(Message msg) {
  }

  @Override
  public void onCommandQueue(DisconnectReason reason) {
    super.onCommandQueue(reason);
  }

  @Override
  public void onDataReceived(UUID service, UUID characteristic, byte[] data) {
    // Only notifications from the notify service with a non-null characteristic other than the
    // ignored one are parsed; the task queue is pumped on every call.
    if (GattUuids.NOTIFY_SERVICE_UUID.equals(service)) {
      if (characteristic != null && !characteristic.equals(GattUuids.IGNORED_CHARACTERISTIC_UUID)) {
        handleNotification(service, characteristic, data);
      }
    }
    runTasks();
  }

  @Override
  public void onDataProcessed(UUID service, UUID characteristic, byte[] data, GattPacket packet) {
    // A push counts as succeeded only when the packet has a message key and its frame index equals
    // its frame count, e.g. frame 3 of 3; other frames report nothing.
    if (packet != null && packet.hasMsgKey() && packet.getFrameCount() == packet.getFrameIndex()) {
      onPushResult(deviceAddress, packet.getMsgKey(), true, GattEventInfo.Success);
    }
    runTasks();
    // After the time write or history request is processed, the next action runs 1000 ms later
    // through DelayedAction on the handler.
    if (currentAction == DeviceAction.GET_HISTORY_DATA ||
        currentAction == DeviceAction.WRITE_UTC_TIME) {
      handler.postDelayed(new DelayedAction(this), 1000);
    }
  }

  @Override
  public void onStateChanged(GattOperationType type, UUID service, UUID characteristic) {
    // A read completion advances the queue only during READ_DEVICE_INFO, but deviceInfo is
    // delivered on every read completion.
    if (type == GattOperationType.ReadDone) {
      if (currentAction == DeviceAction.READ_DEVICE_INFO) {
        DeviceSession.this.handleAction(nextAction());
      }
      deliverData(deviceInfo);
      return;
    }
    // notifyEnabled follows the last enable or disable completion; only an enable during
    // ENABLE_CHARACTERISTIC advances the queue, and other operation types are ignored.
    if (type == GattOperationType.EnableDone) {
      notifyEnabled = true;
      if (currentAction == DeviceAction.ENABLE_CHARACTERISTIC) {
        DeviceSession.this.handleAction(nextAction());
      }
      return;
    }
    if (type == GattOperationType.DisableDone) {
      notifyEnabled = false;
      return;
    }
  }

  @Override
  public void onSettingRead(GattOperationType operation, GattMessage msg) {
  }

  @Override
  public void onResponse(UUID service, UUID characteristic, byte[] data) {
    // A packet with parsed data is a measurement: it is tagged with the broadcast id and
    // delivered, and history-marked TempData is counted. Without data, only SyncDataResp is
    // handled; other commands are dropped.
    BpmPacket packet = new BpmPacket(data);
    if (packet.getData() != null) {
      if (packet.getData() instanceof TempData &&
          ((TempData) packet.getData()).getHistoryMarker()) {
        historyPacketCount += 1;
      }
      packet.getData().setInfo(deviceInfo.getBroadcastId());
      deliverData(packet.getData());
      return;
    }
    // Closes a history batch: e.g. after three history-marked packets the summary reports count 3
    // with the raw response bytes, then the counter restarts at 0.
    if (packet.getCommand() == TempCommand.SyncDataResp) {
      syncBatch.setCount(historyPacketCount);
      syncBatch.setSrcData(packet.getSrcData());
      syncBatch.setBroadcastId(deviceInfo.getBroadcastId());
      deliverData(syncBatch);
      historyPacketCount = 0;
      return;
    }
  }

  @Override
  public void onGattEvent(BluetoothGatt gatt, int status, int newState) {
  }

  @Override
  public void onStatusMessage(String message) {
  }

  @Override
  public void initialize(Context context, Handler handler, ConnectionCallback callback) {
    super.initialize(context, handler, callback);
  }

  /**
   * Forwards only these four states, converted by code to the gatt2 ConnectionState; any other
   * state is ignored.
   */
  public final void handleConnectionState(ConnectionState state) {
    if (ConnectionState.ConnectSuccess == state || ConnectionState.Disconnect == state ||
        ConnectionState.ConnectFailure == state || ConnectionState.Connecting == state) {
      updateConnectionState(com.brirotro.sdk.gatt2.ConnectionState.fromCode(state.getCode()));
    }
  }

  @Override
  public void onConnected(DeviceConnection connection, GattServices params, int count) {
    // State is reset before the first action, so each connection restarts the sequence with a zero
    // history count and an empty settings map.
    super.onConnected(connection, params, count);
    this.deviceInfo = (BTDeviceInfo) connection.getConnectParams();
    notifyEnabled = false;
    historyPacketCount = 0;
    pendingSettings = new ConcurrentSkipListMap<>();
    syncBatch = new TempSummary();
    actionQueue = buildActionQueue();
    // remove() takes the head, READ_DEVICE_INFO, leaving the other three items queued.
    currentItem = actionQueue.remove();
    currentAction = currentItem.getAction();
    handleAction(currentAction);
  }

  /**
   * Null or empty payloads are dropped silently here, while sendPacketTo logs them.
   */
  public final void sendPacket(int action, byte[] bytes, String key) {
    if (bytes == null || bytes.length == 0) {
      return;
    }
    sendPacketTo(action, bytes, GattUuids.WRITE_SERVICE_UUID, GattUuids.WRITE_CHARACTERISTIC_UUID, key);
  }

  /**
   * Synchronized so callers enqueue writes one at a time; each write uses no-response mode and
   * runTasks starts sending at once.
   */
  @SuppressLint("InlinedApi")
  public final synchronized void sendPacketTo(int action, byte[] data, UUID service, UUID characteristic, String key) {
    if (data == null || data.length == 0) {
      writeLog(
          newInfoLog(deviceAddress, "#OnCommandWrite.Failed = No Data!", EventType.Warning_Message,
              null, true));
      return;
    }
    enqueueWrite(data, service, characteristic, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, action, key);
    runTasks();
  }

  /**
   * Each call returns a new queue in this fixed order, so one connection's progress never carries
   * into the next.
   */
  public final Queue<ActionItem> buildActionQueue() {
    Queue<ActionItem> buffer = new LinkedList<>();
    ActionItem item1 = new ActionItem(DeviceAction.READ_DEVICE_INFO);
    ActionItem item2 = new ActionItem(DeviceAction.ENABLE_CHARACTERISTIC);
    ActionItem item3 = new ActionItem(DeviceAction.WRITE_UTC_TIME);
    ActionItem item4 = new ActionItem(DeviceAction.WAITING_FOR_DISCONNECT);
    buffer.add(item1);
    buffer.add(item2);
    buffer.add(item3);
    buffer.add(item4);
    return buffer;
  }

}
