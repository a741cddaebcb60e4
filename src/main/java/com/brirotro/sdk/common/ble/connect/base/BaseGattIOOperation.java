/*
 * Front end for one device's GATT traffic. Each public operation builds a request object from its
 * arguments and a loggable option, then hands it to a BleIODispatcher created for the same mac.
 * Platform GATT callbacks are forwarded to whichever BaseIORequest is current. Forwarding goes
 * through a serialized PublishSubject observed on the RxJava io scheduler, so callbacks that
 * arrive on binder threads run one at a time, in arrival order. The current request is shared
 * state: setCurrentRequest writes it, and it is read only when a queued callback runs. onDestroy
 * tears down the subject, the subscription and the dispatcher, so it has to be the last call.
 */
package com.brirotro.sdk.common.ble.connect.base;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.brirotro.sdk.common.ble.connect.BleIODispatcher;
import com.brirotro.sdk.common.ble.connect.request.CharacterRead;
import com.brirotro.sdk.common.ble.connect.request.CharacterWrite;
import com.brirotro.sdk.common.ble.connect.request.CharacterWriteReliable;
import com.brirotro.sdk.common.ble.connect.request.ConnectionPriorityRequest;
import com.brirotro.sdk.common.ble.connect.request.DescriptorRead;
import com.brirotro.sdk.common.ble.connect.request.DescriptorWrite;
import com.brirotro.sdk.common.ble.connect.request.DiscoverService;
import com.brirotro.sdk.common.ble.connect.request.IndicateRequest;
import com.brirotro.sdk.common.ble.connect.request.MtuRequest;
import com.brirotro.sdk.common.ble.connect.request.NotifyRequest;
import com.brirotro.sdk.common.ble.connect.request.ReadPhyRequest;
import com.brirotro.sdk.common.ble.connect.request.ReadRemoteRssi;
import com.brirotro.sdk.common.ble.connect.request.RefreshCache;
import com.brirotro.sdk.common.utils.log.LogUtils;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.UUID;

/**
 * Although abstract, the class declares no abstract methods. BaseIORequest keeps a reference only
 * when the concrete subclass is a BleConnectMaster.
 */
@SuppressWarnings("MissingPermission")
public abstract class BaseGattIOOperation extends BluetoothGattCallback implements IOOperation {

  /**
   * toSerialized lets onNext be called from several GATT callback threads at once, which a bare
   * PublishSubject does not allow. A PublishSubject keeps nothing for late subscribers, so the
   * constructor subscribes before any callback can be queued.
   */
  protected Subject<Runnable> subject = PublishSubject.<Runnable>create().toSerialized();
  /**
   * Holds the one subscription made in the constructor, so that onDestroy can dispose it.
   */
  protected CompositeDisposable disposables = new CompositeDisposable();
  protected String mac;
  protected Context mContext;
  protected Handler mMainHandler;
  protected BleIODispatcher dispatcher;
  /**
   * Receives the forwarded GATT callbacks. While it is null, each callback logs a warning and is
   * dropped.
   */
  protected BaseIORequest currentRequest;

  public BaseGattIOOperation(Context context, String mac) {
    // Storing the application context keeps this long-lived object from holding on to an Activity.
    this.mContext = context.getApplicationContext();
    this.mac = mac;
    this.mMainHandler = new Handler(Looper.getMainLooper());
    // The dispatcher is given this instance before any request method can call execute on it.
    dispatcher = new BleIODispatcher(mContext, mac);
    dispatcher.setConnectMaster(this);

    // GATT callbacks are queued through the subject and run one after another
    subject.observeOn(Schedulers.io())
        .subscribe(new Observer<Runnable>() {
          @Override
          public void onSubscribe(Disposable d) {
            disposables.add(d);
          }

          @Override
          public void onNext(Runnable value) {
            // Runs on the io worker, not on the GATT binder thread or the main thread, so request
            // callbacks must not assume the main thread.
            value.run();
          }

          @Override
          public void onError(Throwable e) {
            // Reached only if the subject signals an error; nothing in this class calls onError on
            // it.
            LogUtils.e(e);
          }

          @Override
          public void onComplete() {

          }
        });
  }

  /**
   * Clear all request
   */
  public void clearAllRequest() {
    dispatcher.clearAllRequest();
  }

  /**
   * Same as setCharacteristicIndication with enable fixed to false.
   */
  public void closeIndicate(IndicateRequest.IndicateListener l, UUID service, UUID character, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    IndicateRequest request = new IndicateRequest(mac, options, l, service, character, false);
    dispatcher.execute(request);
  }

  @Override
  public void discoverService(final DiscoverService.DiscoverServiceListener discoverServiceListener, final boolean loggable) {

    // Only loggable is set, so every request built here gets the builder's default 30 s timeout.
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    DiscoverService discoverService = new DiscoverService(mac, options, discoverServiceListener);
    dispatcher.execute(discoverService);

  }

  public BaseIORequest getCurrentRequest() {
    return currentRequest;
  }

  /**
   * Accepts any gatt; a subclass can override it to reject a device that lacks the services it
   * needs. Nothing in this class calls it.
   */
  public boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
    return true;
  }

  /**
   * Same as setCharacteristicNotification with enable fixed to true.
   */
  public void notify(UUID service, UUID character, NotifyRequest.NotifyChangeListener l, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    NotifyRequest request = new NotifyRequest(mac, options, l, service, character, true);
    dispatcher.execute(request);
  }

  @Override
  public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
    // The characteristic object can be reused for later notifications, so its value is copied now.
    // By the time the queued Runnable runs, a newer packet could have replaced it. A null value
    // stays null.
    final byte[] rawValue = characteristic.getValue();
    final byte[] value = rawValue == null ? null : rawValue.clone();
    subject.onNext(new Runnable() {
      @Override
      public void run() {
        // currentRequest is read when the Runnable runs, not when the callback arrived. An event
        // queued just before setCurrentRequest switches requests therefore goes to the newer
        // request.
        BaseIORequest currentRequest = BaseGattIOOperation.this.currentRequest;
        if (currentRequest == null) {
          LogUtils.w("BleConnectMaster", "currentRequest is null");
          return;
        }
        // Restore the payload captured when this callback arrived before handing it on.
        characteristic.setValue(value);
        currentRequest.onCharacteristicChanged(gatt, characteristic);
      }
    });
  }

  @Override
  public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
    subject.onNext(new Runnable() {
      @Override
      public void run() {
        BaseIORequest currentRequest = BaseGattIOOperation.this.currentRequest;
        if (currentRequest == null) {
          LogUtils.w("BleConnectMaster", "onCharacteristicRead currentRequest is null");
          return;
        }
        currentRequest.onCharacteristicRead(gatt, characteristic, status);
      }
    });
  }

  @Override
  public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
    subject.onNext(new Runnable() {
      @Override
      public void run() {
        BaseIORequest currentRequest = BaseGattIOOperation.this.currentRequest;
        if (currentRequest == null) {
          LogUtils.w("BleConnectMaster", "onCharacteristicWrite currentRequest is null");
          return;
        }
        currentRequest.onCharacteristicWrite(gatt, characteristic, status);
      }
    });
  }

  @Override
  public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
    subject.onNext(new Runnable() {
      @Override
      public void run() {
        BaseIORequest currentRequest = BaseGattIOOperation.this.currentRequest;
        if (currentRequest == null) {
          LogUtils.w("BleConnectMaster", "onDescriptorRead currentRequest is null");
          return;
        }
        currentRequest.onDescriptorRead(gatt, descriptor, status);
      }
    });
  }

  @Override
  public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
    subject.onNext(new Runnable() {
      @Override
      public void run() {
        BaseIORequest currentRequest = BaseGattIOOperation.this.currentRequest;
        if (currentRequest == null) {
          LogUtils.w("BleConnectMaster", "onDescriptorWrite currentRequest is null");
          return;
        }
        currentRequest.onDescriptorWrite(gatt, descriptor, status);
      }
    });
  }

  /**
   * Completes and nulls the subject first, so no further callbacks are queued. It then disposes
   * the io subscription, clears the dispatcher's requests and destroys it. Afterwards both subject
   * and dispatcher are null, so the instance cannot be used again.
   */
  public void onDestroy() {
    if (subject != null) {
      subject.onComplete();
      subject = null;
    }
    // A disposed CompositeDisposable also disposes anything added to it later, so this check only
    // avoids a repeated dispose call.
    if (!disposables.isDisposed()) {
      disposables.dispose();
    }
    // Pending requests are cleared before the dispatcher is destroyed and released.
    dispatcher.clearAllRequest();
    dispatcher.onDestroy();
    dispatcher = null;
  }

  /**
   * onMtuChanged and requestMtu first exist on API 21.
   */
  @Override
  @TargetApi(21)
  public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
    subject.onNext(new Runnable() {
      @Override
      public void run() {
        BaseIORequest currentRequest = BaseGattIOOperation.this.currentRequest;
        if (currentRequest == null) {
          LogUtils.w("BleConnectMaster", "onMtuChanged currentRequest is null");
          return;
        }
        currentRequest.onMtuChanged(gatt, mtu, status);
      }
    });
  }

  @Override
  @RequiresApi(api = 26)
  public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    subject.onNext(new Runnable() {
      @Override
      public void run() {
        BaseIORequest currentRequest = BaseGattIOOperation.this.currentRequest;
        if (currentRequest == null) {
          LogUtils.w("BleConnectMaster", "onPhyRead currentRequest is null");
          return;
        }
        currentRequest.onPhyRead(gatt, txPhy, rxPhy, status);
      }
    });
  }

  @Override
  public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
    subject.onNext(new Runnable() {
      @Override
      public void run() {
        BaseIORequest currentRequest = BaseGattIOOperation.this.currentRequest;
        if (currentRequest == null) {
          LogUtils.w("BleConnectMaster", "onReadRemoteRssi currentRequest is null");
          return;
        }
        currentRequest.onReadRemoteRssi(gatt, rssi, status);
      }
    });
  }

  @Override
  public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
    subject.onNext(new Runnable() {
      @Override
      public void run() {
        BaseIORequest currentRequest = BaseGattIOOperation.this.currentRequest;
        if (currentRequest == null) {
          LogUtils.w("BleConnectMaster", "onReliableWriteCompleted currentRequest is null");
          return;
        }
        currentRequest.onReliableWriteCompleted(gatt, status);
      }
    });
  }

  @Override
  public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
    subject.onNext(new Runnable() {
      @Override
      public void run() {
        BaseIORequest currentRequest = BaseGattIOOperation.this.currentRequest;
        if (currentRequest == null) {
          LogUtils.w("BleConnectMaster", "onServicesDiscovered currentRequest is null");
          return;
        }
        currentRequest.onServicesDiscovered(gatt, status);

      }
    });
  }

  /**
   * Same as setCharacteristicIndication with enable fixed to true.
   */
  public void openIndicate(IndicateRequest.IndicateListener l, UUID service, UUID character, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    IndicateRequest request = new IndicateRequest(mac, options, l, service, character, true);
    dispatcher.execute(request);
  }

  @Override
  public void readCharacteristic(UUID service, UUID character, CharacterRead.CharacterReadListener l, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    CharacterRead request = new CharacterRead(
            mac, options,
            l, service, character);
    dispatcher.execute(request);
  }

  @Override
  public void readDescriptor(UUID service, UUID character, UUID descriptor, DescriptorRead.DescriptorReadListener l, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    DescriptorRead request = new DescriptorRead(
            mac, options,
            l, service, character, descriptor);
    dispatcher.execute(request);
  }

  @Override
  public void readPhy(ReadPhyRequest.PhyListener l, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    ReadPhyRequest request = new ReadPhyRequest(mac, options, l);
    dispatcher.execute(request);
  }

  @Override
  public void readRemoteRssi(ReadRemoteRssi.ReadRssiListener l, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    ReadRemoteRssi request = new ReadRemoteRssi(mac, options, l);
    dispatcher.execute(request);
  }

  /**
   * Unlike every other operation in this class, it builds the request without IORequestOptions or
   * a loggable flag.
   */
  public void refreshDeviceCache(RefreshCache.RefreshCacheListener l) {
    RefreshCache request = new RefreshCache(mac, l);
    dispatcher.execute(request);
  }

  @Override
  public void requestConnectionPriority(int connectionPriority, ConnectionPriorityRequest.ConnectionPriorityListener l, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    ConnectionPriorityRequest request = new ConnectionPriorityRequest(mac, options, l, connectionPriority);
    dispatcher.execute(request);
  }

  @Override
  @TargetApi(21)
  public void requestMtu(int mtu, MtuRequest.MtuListener l, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    MtuRequest request = new MtuRequest(mac, options, l, mtu);
    dispatcher.execute(request);
  }

  @Override
  public void setCharacteristicIndication(UUID service, UUID character, boolean enable, IndicateRequest.IndicateListener l, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    IndicateRequest request = new IndicateRequest(mac, options, l, service, character, enable);
    dispatcher.execute(request);
  }

  @Override
  public void setCharacteristicNotification(UUID service, UUID character, boolean enable, NotifyRequest.NotifyChangeListener l, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    NotifyRequest request = new NotifyRequest(mac, options, l, service, character, enable);
    dispatcher.execute(request);
  }


  /**
   * The only writer of currentRequest in this class. Forwarding Runnables pick up the new value
   * the next time one runs.
   */
  public void setCurrentRequest(BaseIORequest currentRequest) {
    this.currentRequest = currentRequest;
  }

  /**
   * Same as setCharacteristicNotification with enable fixed to false.
   */
  public void unnotify(UUID service, UUID character, NotifyRequest.NotifyChangeListener l, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    NotifyRequest request = new NotifyRequest(mac, options, l, service, character, false);
    dispatcher.execute(request);
  }

  @Override
  public void writeCharacteristicReliable(UUID service, UUID character, byte[] value, CharacterWriteReliable.CharacterWriteReliableListener l, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    dispatcher.execute(new CharacterWriteReliable(mac, options, l, service, character, value));
  }

  @Override
  public void writeCharacteristic(UUID service, UUID character, byte[] value, CharacterWrite.CharacterWriteListener l, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    CharacterWrite request = new CharacterWrite(
            mac, options,
            l, service,
            character, value);
    dispatcher.execute(request);
  }

  @Override
  public void writeDescriptor(UUID service, UUID character, UUID descriptor, byte[] bytes, DescriptorWrite.DescriptorWriteListener l, boolean loggable) {
    IORequestOptions options = new IORequestOptions.Builder().setLoggable(loggable).build();
    DescriptorWrite request = new DescriptorWrite(
            mac, options,
            l, service, character,
            descriptor, bytes);
    dispatcher.execute(request);
  }


}
