/*
 * Runs device commands one at a time, taking the highest-priority queued command whenever none is
 * active. enqueue, finish and clearAsync do no queue work on the caller's thread: each posts a
 * Runnable to a serialized subject, and its subscriber runs the Runnables through EventTransformer
 * in the order they were posted. currentCall holds the single active command until its finish
 * request is processed. destroy stops new starts, posts a final clear and completes the subject,
 * which disposes the subscription.
 */
package com.brirotro.sdk.command4;

import com.brirotro.sdk.common.ble.utils.BluetoothLog;
import com.brirotro.sdk.common.utils.log.LogUtils;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import com.brirotro.sdk.transformer.EventTransformer;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public class CommandDispatcher {
    /**
     * Only the initial capacity passed to PriorityBlockingQueue, which grows as needed, so this
     * does not limit how many commands can be queued.
     */
    public static final int QUEUE_CAPACITY = 1000;
    public PriorityBlockingQueue<Command> callQueue;
    public AojDeviceMaster deviceMaster;
    /**
     * The one command in progress, or null when idle; startNext starts nothing while it is set.
     */
    public volatile Command currentCall;
    public volatile boolean running;

    public static final String LOG_TAG = "AOJDispatcher";

    /**
     * The subject is serialized so Runnables posted from several threads reach the subscriber one
     * at a time; it is null after destroy, which makes the posting methods do nothing.
     */
    public Subject<Runnable> runnableSubject = PublishSubject.<Runnable>create().toSerialized();
    public CompositeDisposable disposables = new CompositeDisposable();


    /**
     * The command is queued at once, but starting it is posted, so a running command is never
     * interrupted.
     */
    public synchronized void enqueue(Command call) {
        callQueue.add(call);
        Subject<Runnable> subject = runnableSubject;
        if (subject == null) {
            return;
        }
        subject.onNext(() -> startNextAsync());
    }

    public void finish(Command call) {
        // Once destroy has run, finish requests are dropped, so currentCall is not cleared and
        // nothing further starts.
        if (!running) {
            return;
        }
        Subject<Runnable> subject = runnableSubject;
        if (subject == null) {
            return;
        }
        subject.onNext(() -> finishCall(call));

    }

    public AojDeviceMaster getDeviceMaster() {
        return deviceMaster;
    }

    public void clearAsync() {
        Subject<Runnable> subject = runnableSubject;
        if (subject == null) {
            return;
        }
        subject.onNext(() -> clearCalls());
    }

    public void destroy() {
        // Cleared first so no command starts while the clear posted next runs; clearCalls itself
        // does not check this flag.
        running = false;
        BluetoothLog.w(String.format("process destroy"));
        clearAsync();
        Subject<Runnable> subject = runnableSubject;
        if (subject != null) {
            subject.onComplete();
            runnableSubject = null;
        }
    }

    public Command getCurrentCall() {
        return currentCall;
    }

    public CommandDispatcher(AojDeviceMaster deviceMaster) {
        this.deviceMaster = deviceMaster;
        // higher priority calls are polled first
        callQueue = new PriorityBlockingQueue<>(QUEUE_CAPACITY, new Comparator<Command>() {
            @Override
            public int compare(Command call1, Command call2) {
                // Reversed subtraction puts the higher ordinal first: ordinals 2 and 0 give 0 - 2
                // = -2, so call1 is polled before call2. Equal priorities give no guaranteed
                // order.
                return call2.getPriority().ordinal() - call1.getPriority().ordinal();
            }
        });
        running = true;

        runnableSubject.compose(new EventTransformer()).subscribe(new Observer<Runnable>() {
            @Override
            public void onSubscribe(Disposable d) {
                getDisposables(CommandDispatcher.this).add(d);

            }

            @Override
            public void onNext(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void onError(Throwable throwable) {
                LogUtils.e(throwable);

            }

            @Override
            public void onComplete() {
                getDisposables(CommandDispatcher.this).dispose();
            }
        });
    }

    private void finishCall(Command call) {
        // A mismatched finish is only logged; currentCall is still cleared and the next command is
        // started.
        if (call != currentCall && currentCall != null) {
            LogUtils.w(LOG_TAG, "finish error: call = " + call.toString() + ", currentCall = " + currentCall.toString(), new Object[]{});
        }
        currentCall = null;
        startNext();
    }

    private void clearCalls() {
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }
        // Drains by polling so every queued call's callbacks get onCancel, not just removal from
        // the queue; Command.cancel would ignore a call that never started.
        Command call = callQueue.poll();
        while (call != null) {
            call.getCallback().onCancel();
            call = callQueue.poll();
        }
        // The queue is already empty after the poll loop; this only clears commands enqueued while
        // it ran.
        callQueue.clear();
    }

    private void startNextAsync() {
        startNext();
    }

    public synchronized void startNext() {
        if (!running) {
            return;
        }
        if (currentCall != null) {
            return;
        }

        Command nextCall = callQueue.poll();
        if (nextCall != null) {
            currentCall = nextCall;
            currentCall.start();
        }
    }

    public static CompositeDisposable getDisposables(CommandDispatcher commandDispatcher) {
        return commandDispatcher.disposables;
    }
}
