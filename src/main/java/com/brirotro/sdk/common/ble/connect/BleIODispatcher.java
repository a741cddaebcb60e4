/*
 * Runs BLE I/O requests for one device one at a time. execute() wires a request up, queues it and
 * starts it when nothing is current; handleRequest() polls the next request, marks it current on
 * connectMaster and posts its process() call to a serialized subject observed on the RxJava io
 * scheduler. A request reports back through onRequestFinish, which moves the dispatcher on to the
 * next one. lock guards every change of mCurrentRequest, and setConnectMaster must be called
 * before the first execute, because handleRequest uses the master directly.
 */
package com.brirotro.sdk.common.ble.connect;

import android.content.Context;

import com.brirotro.sdk.common.ble.connect.base.BaseGattIOOperation;
import com.brirotro.sdk.common.ble.connect.base.BaseIORequest;
import com.brirotro.sdk.common.ble.connect.listener.IBleDispatcher;
import com.brirotro.sdk.common.ble.utils.BluetoothLog;
import com.brirotro.sdk.common.utils.log.LogUtils;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.concurrent.LinkedBlockingQueue;

public class BleIODispatcher implements IBleDispatcher {

    /**
     * Counts only waiting requests; the one being processed is not included.
     */
    private static final int MAX_REQUEST_COUNT = 1000;

    private LinkedBlockingQueue<BaseIORequest> mBleWorkList;
    private final Object lock = new Object();
    private String mac;
    /**
     * Volatile because it is written under lock by callers and read by the runnable on an io
     * thread.
     */
    private volatile BaseIORequest mCurrentRequest;
    private Context mContext;
    private BaseGattIOOperation connectMaster;

    private Subject<Runnable> subject;

    /**
     * Keeps the subject's subscription so onDestroy can dispose it.
     */
    CompositeDisposable disposables = new CompositeDisposable();

    public BleIODispatcher(Context context, String mac) {
        this.mac = mac;
        mContext = context.getApplicationContext();
        // toSerialized lets onNext be called from several threads, and observeOn delivers
        // runnables one after another on the io scheduler.
        subject = PublishSubject.<Runnable>create()
                .toSerialized();
        subject.observeOn(Schedulers.io())
                .subscribe(new Observer<Runnable>() {
                    @Override
                    public void onNext(Runnable runnable) {
                        runnable.run();
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e(e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }
                });
        mBleWorkList = new LinkedBlockingQueue<>();
    }

    // 异步执行request，每个request执行完成和异常时会通知dispatcher，dispatcher调整，比如执行下一个request
    private void handleRequest() {
        // Both callers hold lock. An empty queue leaves mCurrentRequest null, which marks the
        // dispatcher idle for the next execute.
        mCurrentRequest = mBleWorkList.poll();
        if (mCurrentRequest == null) {
            return;
        }
        connectMaster.setCurrentRequest(mCurrentRequest);
        final BaseIORequest request = mCurrentRequest;
        // Posting moves process() off the caller's thread onto the io scheduler.
        subject.onNext((Runnable) () -> {
            synchronized (lock) {
                // Checked again under the lock because clearAllRequest may have cleared or replaced
                // it after this runnable was posted.
                if (mCurrentRequest == request) {
                    request.process(BleIODispatcher.this);
                }
            }
        });
    }

    /**
     * 清除本Dispatcher记录的所有的request，包括取消当前正在执行的request
     */
    public void clearAllRequest() {
        synchronized (lock) {
            BluetoothLog.w("dispatcher Process clearAllRequest");
            // Clearing mCurrentRequest also makes an already-posted runnable skip its request.
            if (mCurrentRequest != null) {
                mCurrentRequest.cancel();
                mCurrentRequest = null;
            }

            for (BaseIORequest request : mBleWorkList) {
                request.cancel();
            }

            mBleWorkList.clear();
        }
    }

    /**
     * request执行入口。把request放到request队列中排队执行，放入队列前需要递交部分参数<br>
     * 这个request不会被立即执行，稍后会异步调用。
     *
     * @param request request
     */
    public void execute(BaseIORequest request) {
        if (request == null) {
            return;
        }
        // With 1000 requests waiting, a new one receives onError with code 3203 and is never
        // queued or wired up.
        if (mBleWorkList.size() >= MAX_REQUEST_COUNT) {
            // 队列已满，回调错误
            request.onError(3203, "request overflow");
            return;
        }
        // Wiring happens before queuing so process() can report back to this dispatcher and use
        // the shared master.
        request.setDispatcher(this);
        request.setContext(mContext);
        request.setConnectMaster(connectMaster);
        mBleWorkList.add(request);
        // Starts work only when idle; otherwise the request waits until onRequestFinish reaches
        // it.
        synchronized (lock) {
            if (mCurrentRequest == null) {
                handleRequest();
            }
        }
    }

    public void onDestroy() {
        // Completing and dropping the subject stops delivery of posted runnables.
        if (subject != null) {
            subject.onComplete();
            subject = null;
        }
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onRequestFinish(BaseIORequest request) {
        synchronized (lock) {
            // A finish arriving after clearAllRequest (current is null) is tolerated and still
            // advances; a finish from a request other than the current one throws.
            if (request != mCurrentRequest) {
                if (mCurrentRequest == null) {
                    //do nothing
                } else {
                    throw new IllegalStateException("dispatcher request not match: preRequest = " + mCurrentRequest + ", currentRequest = " + request);
                }
            }
            // Chains straight into the next queued request, still under lock.
            handleRequest();
        }
    }

    public void setConnectMaster(BaseGattIOOperation connectMaster) {
        this.connectMaster = connectMaster;
    }
}
