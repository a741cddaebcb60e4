/*
 * Keeps a queue of outgoing commands and sends them one at a time through the protocol wrapper.
 * sendCommand enqueues a command and tries to send it; while a request is in flight, busy holds
 * back further sends. They resume when completeCommand receives one of its ids or the timeout task
 * gives up after resending. protocol is not assigned here, so it must be set before anything is
 * sent.
 */
package com.ellelor.sdk.command;

import com.ellelor.sdk.command.base.flow.ProtocolWrapper;
import com.ellelor.sdk.command.callback.CommandTimeoutCallback;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 数据发送队列
 */
public abstract class BaseCommand {

    /**
     * 协议包装者
     */
    protected ProtocolWrapper protocol;
    /**
     * 命令请求队列
     */
    private Queue<CommandRequest> pending;
    /**
     * 线程池
     */
    private ScheduledThreadPoolExecutor executor;
    /**
     * 是否繁忙
     */
    private boolean busy ;
    /**
     * 当前需要下发的数据
     */
    private byte[] currentData;
    /**
     * 延时任务
     */
    private ScheduledFuture<?> timerFuture;
    /**
     * 当前需要下发的命令ID，数组模式
     */
    private int[] currentIds;
    /**
     * timeout callback
     */
    private CommandTimeoutCallback timeoutCallback;
    /**
     * retry send data count
     */
    private int retryCount;

    public BaseCommand() {
        this.busy = false;
        this.currentIds = new int[0];
        this.retryCount = 0;
        this.pending = new LinkedBlockingQueue<>();
        // A single scheduler thread runs the timeout ticks, and they share the object's lock with
        // the public methods.
        executor = new ScheduledThreadPoolExecutor(1);
    }

    /**
     * 执行命令
     *
     * @param cmd 发送的数据，包含帧头以及命令
     * @param ids 命令标识
     */
    public synchronized void sendCommand(byte[] cmd, int... ids) {
        // 将发送数据，通知数组加入队列
        pending.add(new CommandRequest(cmd, ids));
        // 从队列中获取数据
        sendNext();
    }

    /**
     * 写入数据
     *
     * @param data 数据
     */
    public synchronized void writeData(byte[] data) {
        // Goes straight to the protocol, skipping the queue, the busy check and the resend timer.
        protocol.packageData(data);
    }

    /**
     * 从队列中获取通知，执行发送指令
     */
    private synchronized void sendNext() {
        if (!busy) {
            CommandRequest req = pending.poll();
            if (req != null) {
                currentData = req.data;
                currentIds = req.ids;
                retryCount = 0;
                // 发送数据
                protocol.packageData(req.data);
                busy = true;
                // The first tick comes 1000 ms after the send, then one every 1000 ms until
                // canceled.
                timerFuture = executor.scheduleAtFixedRate(timeoutTask, 1000, 1000, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * 指令完成，继续执行下一条指令
     *
     * @param id 命令标识
     */
    public synchronized void completeCommand(int id) {
        // Any of the request's ids completes it, and an id not in currentIds is ignored, so a
        // request sent with no ids ends only by timeout.
        for (int ID : currentIds) {
            if (ID == id) {
                timerFuture.cancel(true);
                busy = false;
                sendNext();
            }
        }
    }

    /**
     * 设置指令发送超时回调
     * @param timeoutCallback callback
     */
    public void setTimeoutCallback(CommandTimeoutCallback timeoutCallback) {
        this.timeoutCallback = timeoutCallback;
    }

    /**
     * 超时重发任务，每秒重发一次数据包，重发3次后回调超时
     */
    private Runnable timeoutTask = this::handleTimeoutTick;

    private synchronized void handleTimeoutTick() {
        //重发数据包
        protocol.packageData(currentData);
        // retryCount reaches 1, 2 and 3 on the first three ticks, so the packet is resent three
        // times over about three seconds, and the timeout fires on the third.
        if (++retryCount > 2) {
            // 取消当前的定时器
            timerFuture.cancel(true);
            retryCount = 0;
            CommandTimeoutCallback callback = timeoutCallback;
            if (callback != null) {
                // Only the first id of the request is reported.
                callback.onCommandTimeOut(currentIds[0]);
            }
            // After a timeout the queue moves on to the next request, just as it does after
            // completion.
            busy = false;
            sendNext();
        }
    }

    /**
     * 命令请求对象
     */
    public class CommandRequest {

        /**
         * 通讯数据
         */
        public byte[] data;
        /**
         * 命令ID
         */
        public int[] ids;

        /**
         * 构造函数
         *
         * @param data 参数
         * @param ids  参数
         */
        public CommandRequest(byte[] data, int[] ids) {
            this.data = data;
            this.ids = ids;
        }
    }
}
