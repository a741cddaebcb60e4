/*
 * Tracks automatic connection attempts: callbacks record failures, timing and state changes
 * through ConnectStat and send outcomes to ConnectReporter. Failure messages are also counted in
 * an EventCounter, whose JSON goes into the connect-time record on success. onConnectStart has to
 * begin each attempt: it stamps the start time, clears the counter and arms a 60-second timeout.
 * That timeout records a failed result unless onConnectSuccess cancels it first. lastConnectTime,
 * set on success, drives disconnect-interval and quick-disconnect reporting on state changes.
 */
package com.brirotro.sdk.connection;

import com.brirotro.sdk.report.ConnectReporter;
import com.brirotro.sdk.stat.ConnectStat;
import com.brirotro.sdk.log2.EventCounter;
import com.brirotro.sdk.timeout.TimeOutTaskManager;

public class AutoConnectListener implements ConnectionListener{
    /**
     * Zero means no success has happened yet; onConnectionStateChanged skips the interval record
     * while it stays zero.
     */
    public long lastConnectTime = 0;

    public long connectStartTime = 0;
    public EventCounter log = new EventCounter();
    /**
     * -1 means no timeout is pending; it returns to -1 when the timeout fires or when success
     * cancels it.
     */
    public int timeoutTaskId = -1;

    @Override
    public void onServiceDiscoveryFailed() {
        ConnectStat.recordFailure("发现服务失败");
        logMessage("发现服务失败");
        ConnectReporter.autoConnectFailed("发现服务失败");
    }

    @Override
    public void onNotifyEnableFailed() {
        ConnectStat.recordFailure("开启通知失败-normal");
        logMessage("开启通知失败-normal");
        ConnectReporter.autoConnectFailed("开启通知失败-normal");
    }


    @Override
    public void onConnectStart() {
        connectStartTime = System.currentTimeMillis();
        log.clear();
        // Cancelling first keeps a timer from an earlier attempt from also firing and recording a
        // failed result against this one.
        TimeOutTaskManager.cancel(timeoutTaskId);
        timeoutTaskId = TimeOutTaskManager.schedule(new TimeOutTaskManager.TimeOutListener() {
            @Override
            public void onTimeout() {
                //自动连接60s超时
                ConnectStat.recordAutoConnectResult(false);
                timeoutTaskId = -1;
            }
        }, 60000L);
    }

    /**
     * A true cancel means the timeout had not fired yet, so each attempt records one result.
     * Connect time is recorded either way.
     */
    @Override
    public void onConnectSuccess() {
        //取消连接超时任务
        if (TimeOutTaskManager.cancel(timeoutTaskId)) {
            //只有在连接超时任务还没有执行的情况下才会进行回调
            ConnectStat.recordAutoConnectResult(true);
            timeoutTaskId = -1;
        }
        String status = System.currentTimeMillis() + "--" + connectStartTime;
        // Elapsed seconds are truncated, so a success 2,700 ms after the start records 2; status
        // keeps both raw millisecond stamps.
        ConnectStat.recordConnectTime((System.currentTimeMillis() - connectStartTime) / 1000, getLogContent(), "系统自动连接", status);
        lastConnectTime = System.currentTimeMillis();
        ConnectReporter.autoConnectSuccess();
    }

    @Override
    public void onDeviceNotFound() {
        // Unlike the other failure callbacks, this one is not reported to ConnectReporter.
        ConnectStat.recordFailure("未扫描到已绑定的设备");
        logMessage("未扫描到已绑定的设备");
    }

    @Override
    public void onHealthNotifyEnableFailed() {
        ConnectStat.recordFailure("开启通知失败-health");
        logMessage("开启通知失败-health");
        ConnectReporter.autoConnectFailed("开启通知失败-health");
    }

    @Override
    public void onConnectFinished() {
        ConnectReporter.autoConnectFinished();
    }

    public final void logMessage(String message) {
        log.increment(message);
    }

    public final String getLogContent() {
        // log is set at construction but is a public field, so the literal "null" covers it being
        // replaced with null.
        if (log != null) {
            return log.toJson();
        } else return "null";
    }

    @Override
    public void onConnectionStateChanged(int oldState, int newState) {
        String msg = "status=" + oldState + ",newState=" + newState;
        ConnectStat.recordStateChange(msg);
        //断连时间 （单位min）
        if (lastConnectTime != 0) {
            // Whole minutes since the last success, truncated: 150,000 ms gives 2.
            ConnectStat.recordDisconnectInterval((System.currentTimeMillis() - lastConnectTime) / 1000 / 60);
        }
        // While lastConnectTime is 0 the difference is the full current epoch time, so this fires
        // only within 5 seconds of a success; the field is not reset here, so every state change
        // in that window reports.
        if ((System.currentTimeMillis() - lastConnectTime < 5000)) {
            ConnectReporter.autoQuickDisconnect(msg);
        }
    }

    @Override
    public void onGattError(int oldState, int newState) {
        String msg = "(" + oldState + "," + newState + ")";
        ConnectStat.recordFailure("GATT错误" + msg);
        logMessage("GATT错误" + msg);
        ConnectReporter.autoConnectFailed("GATT错误" + msg);
    }
}
