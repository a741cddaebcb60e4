/*
 * Runs command tasks for one device master strictly one at a time, in priority order. enqueue adds
 * a task to a priority queue and posts a dispatch step onto a serialized subject observed on a
 * single-thread scheduler, so every posted step runs in order on one thread. dispatchNext starts
 * the head task only when no task is current. The slot stays occupied until postFinish runs
 * onCallFinished or the queue is cancelled. destroy stops further dispatching, cancels current and
 * pending tasks, then completes the subject, which disposes the subscription and shuts the thread
 * down.
 */
package com.brirotro.sdk.command5;

import com.brirotro.sdk.common.ble.utils.BluetoothLog;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device7.Bp5sDeviceMaster;
import com.brirotro.sdk.device7.CommandTask;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.reactivex.internal.schedulers.SingleScheduler;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public class CommandDispatcher {
    public static final String TAG = "BP5Dispatcher";
    public static final int QUEUE_CAPACITY = 1000;


    /**
     * When false, dispatchNext and postFinish do nothing, but enqueue still adds tasks to the
     * queue.
     */
    public volatile boolean running;
    /**
     * The task started by dispatchNext. Only one exists at a time, and it is cleared by
     * onCallFinished or cancelAllCalls.
     */
    public volatile CommandTask currentCall;
    public PriorityBlockingQueue<CommandTask> pendingCalls;
    public Subject<Runnable> scheduler;
    public Bp5sDeviceMaster deviceMaster;
    public CompositeDisposable disposables = new CompositeDisposable();

    public static CompositeDisposable getDisposables(CommandDispatcher dispatcher) {
        return dispatcher.disposables;
    }

    private void onCallFinished(CommandTask call) {
        // A finish report from a task that is not current still clears the current task and
        // dispatches the next; it is only logged.
        if (call != currentCall) {
            if (currentCall != null) {
                LogUtils.w(TAG, "finish error: call = " + call.toString() + ", currentCall = " + currentCall.toString());
            }
        }
        currentCall = null;
        dispatchNext();
    }

    /*****************************************************************************************
     * ** 生命周期方法
     *****************************************************************************************/

    public CommandDispatcher(Bp5sDeviceMaster deviceMaster) {
        this.deviceMaster = deviceMaster;
        // toSerialized lets enqueue, postFinish and postCancelAll post from different threads
        // without interleaving calls into the subject.
        scheduler = PublishSubject.<Runnable>create().toSerialized();
        pendingCalls = new PriorityBlockingQueue<>(QUEUE_CAPACITY, new Comparator<CommandTask>() {
            @Override
            public int compare(CommandTask o1, CommandTask o2) {
                // The task whose priority has the higher ordinal comes first. Tasks with equal
                // priority have no guaranteed order in a PriorityBlockingQueue.
                return o2.getPriority().ordinal() - o1.getPriority().ordinal();
            }
        });
        running = true;

        final SingleScheduler singleScheduler = new SingleScheduler();
        scheduler.observeOn(singleScheduler)
                .subscribe(new Observer<Runnable>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        getDisposables(CommandDispatcher.this).add(d);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e(e);
                    }

                    @Override
                    public void onComplete() {
                        // Completion arrives after any runnables already posted, so the cancel
                        // step queued by destroy runs before disposal and shutdown.
                        getDisposables(CommandDispatcher.this).dispose();
                        singleScheduler.shutdown();
                    }

                    @Override
                    public void onNext(Runnable runnable) {
                        runnable.run();
                    }
                });
    }

    /**
     * running is cleared first, so no task can start between the cancel and the shutdown.
     */
    public void destroy() {
        running = false;
        BluetoothLog.w(String.format("process destroy"));
        postCancelAll();
        if (scheduler != null) {
            scheduler.onComplete();
            scheduler = null;
        }
    }

    /*****************************************************************************************
     * ** 返回成员变量
     *****************************************************************************************/

    public CommandTask getCurrentCall() {
        return currentCall;
    }

    public Bp5sDeviceMaster getDeviceMaster() {
        return deviceMaster;
    }

    /*****************************************************************************************
     * ** 队列相关方法
     *****************************************************************************************/

    /**
     * 入队（同步）
     */
    public synchronized void enqueue(CommandTask call) {
        pendingCalls.add(call);
        // After destroy, the task is still queued, but no dispatch step is posted and it never
        // starts.
        if (scheduler == null) return;
        scheduler.onNext(this::onEnqueued);
    }

    /**
     * 完成（异步）
     */
    public void postFinish(CommandTask call) {
        if (!running) return;
        if (scheduler == null) return;
        scheduler.onNext(() -> CommandDispatcher.this.onCallFinished(call));
    }

    /**
     * 取消所有（异步）
     */
    public void postCancelAll() {
        if (scheduler == null) return;
        scheduler.onNext(this::cancelAllCalls);
    }

    /*****************************************************************************************
     * ** 核心执行方法
     *****************************************************************************************/

    private void onEnqueued() {
        dispatchNext();
    }

    /**
     * 投递下一个：同步
     */
    public synchronized void dispatchNext() {
        // Because this is synchronized and returns early while a task is current, it can also be
        // called directly without starting a second task.
        if (!running) return;
        if (currentCall != null) return;
        CommandTask call = pendingCalls.poll();
        if (call != null) {
            currentCall = call;
            currentCall.start();
        }
    }

    /**
     * 取消所有（同步）
     */
    private void cancelAllCalls() {
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }
        // A pending task never started, and CommandTask.cancel ignores it, so its callbacks are
        // told here.
        CommandTask call = pendingCalls.poll();
        while (call != null) {
            call.getCallback().onCancel();
            call = pendingCalls.poll();
        }
        pendingCalls.clear();
    }
}
