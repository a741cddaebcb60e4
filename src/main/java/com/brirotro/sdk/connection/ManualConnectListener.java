/*
 * Records manual connection attempts without a timeout or event log. Each failure callback records
 * its reason and the manual connect mode in ConnectStat and reports the failure to
 * ConnectReporter, while a missing device is ignored. Success records the connect time and stamps
 * lastConnectedTime. A state change uses that stamp once and then clears it, so only the first
 * change after a success can count as a quick disconnect.
 */
package com.brirotro.sdk.connection;

import com.brirotro.sdk.report.ConnectReporter;
import com.brirotro.sdk.stat.ConnectStat;

public class ManualConnectListener implements ConnectionListener {

    public long lastConnectedTime = 0;

    public long connectStartTime = 0;

    @Override
    public void onServiceDiscoveryFailed() {
        ConnectStat.recordFailure("发现服务失败");
        ConnectStat.recordConnectMode("用户手动连接");
        ConnectReporter.manualConnectFailed("发现服务失败");
    }

    @Override
    public void onNotifyEnableFailed() {
        ConnectStat.recordFailure("开启通知失败-normal");
        ConnectStat.recordConnectMode("用户手动连接");
        ConnectReporter.manualConnectFailed("开启通知失败-normal");
    }

    @Override
    public void onConnectStart() {
        connectStartTime = System.currentTimeMillis();
    }

    @Override
    public void onConnectSuccess() {
        String status = System.currentTimeMillis() + "--" + connectStartTime;
        // An empty string stands where the automatic listener passes its event log; seconds are
        // truncated, so 4,900 ms records 4.
        ConnectStat.recordConnectTime((System.currentTimeMillis() - connectStartTime) / 1000, "", "用户手动连接", status);
        lastConnectedTime = System.currentTimeMillis();
        // Cleared so the start stamp belongs to a single attempt; onConnectStart sets it again.
        connectStartTime = 0;
        ConnectReporter.manualConnectSuccess();
    }

    @Override
    public void onDeviceNotFound() {

    }

    @Override
    public void onHealthNotifyEnableFailed() {
        ConnectStat.recordFailure("开启通知失败-health");
        ConnectStat.recordConnectMode("用户手动连接");
        ConnectReporter.manualConnectFailed("开启通知失败-health");
    }

    @Override
    public void onConnectFinished() {
        ConnectReporter.manualConnectFinished();
    }

    @Override
    public void onConnectionStateChanged(int oldState, int newState) {
        String msg = "status=" + oldState + ",newState=" + newState;
        ConnectStat.recordStateChange(msg);
        if (lastConnectedTime != 0) {
            ConnectStat.recordDisconnectInterval((System.currentTimeMillis() - lastConnectedTime) / 1000 / 60);
        }
        if ((System.currentTimeMillis() - lastConnectedTime < 5000)) {
            ConnectReporter.manualQuickDisconnect(msg);
        }
        // After clearing, later state changes record no disconnect interval and no quick
        // disconnect until another success sets the stamp.
        lastConnectedTime = 0;
    }

    @Override
    public void onGattError(int oldState, int newState) {
        String msg = "(" + oldState + "," + newState + ")";
        ConnectStat.recordFailure("GATT错误" + msg);
        ConnectStat.recordConnectMode("用户手动连接");
        ConnectReporter.manualConnectFailed("GATT错误" + msg);
    }
}
