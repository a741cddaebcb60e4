package com.ralvenex.myco.barcodescanner;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Relays barcode scan events between a scanning side and a ScanListener. Responder, on the sending
 * side, packs each event into a Bundle and sends it with an event code, through either a
 * ResultReceiver or a Messenger chosen by the intent it was built from. On the listening side
 * onReceiveResult decodes the code and bundle and calls the matching ScanListener method on the
 * handler's thread. asMessenger routes Messenger messages into the same onReceiveResult, so both
 * transports share one dispatch path.
 */
class ScanResultReceiver extends ResultReceiver {

  public static final class Responder {

    /**
     * Exactly one of these two is non-null, set by whichever constructor was used, and sendResult
     * picks the transport from it.
     */
    private final ResultReceiver mResultReceiver;
    private final Messenger mMessenger;

    @VisibleForTesting
    public Responder(@NonNull ResultReceiver receiver) {
      mResultReceiver = receiver;
      mMessenger = null;
    }

    @VisibleForTesting
    public Responder(@NonNull Messenger messenger) {
      mResultReceiver = null;
      mMessenger = messenger;
    }

    @Nullable
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public static Responder fromIntent(@NonNull Intent intent) {
      String action = intent.getAction();
      // A start-scan intent answers through a result receiver and a listener registration through
      // a messenger; any other action, or a missing transport, gives null.
      if ("com.ralvenex.myco.barcodescanner.ACTION_START_SCAN".equals(action)) {
        ResultReceiver receiver = BarcodeScanner.getResultReceiverFromIntent(intent);
        if (receiver != null) {
          return new Responder(receiver);
        }
      } else if ("com.ralvenex.myco.barcodescanner.ACTION_REGISTER_LISTENER".equals(action)) {
        Messenger messenger = BarcodeScanner.getMessengerFromIntent(intent);
        if (messenger != null) {
          return new Responder(messenger);
        }
      }
      return null;
    }

    /**
     * 0 : scan start
     * 1 : scan successful
     * 2 : scan fail
     * 3 : scan stop
     */
    private void sendResult(int what, @NonNull Bundle data) {
      if (mResultReceiver != null) {
        mResultReceiver .send(what, data);
      } else if (mMessenger != null) {
        Message message = Message.obtain(null, what);
        message.setData(data);
        // A RemoteException, as when the receiving process has died, is ignored and the event is
        // dropped.
        try {
          mMessenger.send(message);
        } catch (RemoteException e) { }
      }
    }

    @Nullable
    public Messenger getMessenger() {
      return mMessenger;
    }

    public void onScanFail(@ScanListener.FailReason int reason) {
      Bundle data = new Bundle();
      data.putInt(EXTRA_SCAN_FAIL_REASON, reason);
      sendResult(2, data);
    }

    public void onScanStart(@NonNull UUID requestId) {
      Bundle data = new Bundle();
      data.putParcelable(EXTRA_SCAN_REQUEST_UUID, new ParcelUuid(requestId));
      sendResult(0, data);
    }

    public void onScanStop(@NonNull UUID requestId) {
      Bundle data = new Bundle();
      data.putParcelable(EXTRA_SCAN_REQUEST_UUID, new ParcelUuid(requestId));
      sendResult(3, data);
    }

    public void onScanSuccess(@NonNull ScanResult result) {
      Bundle data = new Bundle();
      data.putParcelable(EXTRA_SCAN_RESULT, result);
      sendResult(1, data);
    }
  }

  private static final String EXTRA_SCAN_REQUEST_UUID = "SCAN_REQUEST_ID";
  private static final String EXTRA_SCAN_FAIL_REASON = "SCAN_FAIL_REASON";
  private static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

  private Messenger mMessenger = null;
  private final ScanListener mScanListener;
  private final Handler mHandler;

  /**
   * Construct a delegating ScanListener object
   *
   * @param scanListener the ScanListener interface to call
   */
  public ScanResultReceiver(@NonNull android.os.Handler handler, @NonNull ScanListener scanListener) {
    super(handler);
    mHandler = handler;
    mScanListener = scanListener;
  }

  private void deliverScanFail(@NonNull Bundle data) {
    // A missing reason defaults to ERROR, and any value outside 0 to 3 is also mapped to ERROR, so
    // the listener only sees the four declared reasons; for example 7 becomes ERROR.
    int reason = data.getInt(EXTRA_SCAN_FAIL_REASON, ScanListener.FailReason.ERROR);
    if (reason < ScanListener.FailReason.ERROR || reason > ScanListener.FailReason.CANCEL) {
      reason = ScanListener.FailReason.ERROR;
    }
    mScanListener.onScanFail(reason);
  }

  private void tryDeliverScanStartStop(@NonNull Bundle data, @NonNull Consumer<UUID> receiver) {
    data.setClassLoader(ParcelUuid.class.getClassLoader());
    ParcelUuid requestUuid = data.getParcelable(EXTRA_SCAN_REQUEST_UUID);
    // A start or stop event without a request id is dropped without calling the listener.
    if (requestUuid != null) {
      receiver.accept(requestUuid.getUuid());
    }
  }

  private void tryDeliverScanSuccessful(@NonNull Bundle data) {
    data.setClassLoader(ScanResult.class.getClassLoader());
    ScanResult scanResult = data.getParcelable(EXTRA_SCAN_RESULT);

    if (scanResult != null) {
      mScanListener.onScanSuccess(scanResult);
    } else {
      mScanListener.onScanFail(ScanListener.FailReason.ERROR);
    }
  }

  public Messenger asMessenger() {
    // Created once and then reused, so every call returns the same Messenger; its handler uses the
    // looper of the constructor's handler, so callbacks run on that thread for both transports.
    if (mMessenger == null) {
      mMessenger = new Messenger(new Handler(mHandler.getLooper(), message -> {
        onReceiveResult(message.what, message.getData());
        return true;
      }));
    }
    return mMessenger;
  }

  public ScanListener getScanListener() {
    return mScanListener;
  }

  /**
   * Deliver scanListener method depending of resultCode value :
   * 0 : scan start
   * 1 : scan successful
   * 2 : scan fail
   * 3 : scan stop
   *
   * @param resultCode the resultCode sent by sender
   * @param data       the data as bundle sent by sender
   */
  @Override
  public void onReceiveResult(int resultCode, Bundle data) {
    // Each case swallows any exception, including ones thrown by the listener, and codes other
    // than 0 to 3 are ignored.
    switch (resultCode) {
      case 0: // scan start
        try {
          tryDeliverScanStartStop(data, mScanListener::onScanStart);
        } catch (Exception ignored) { }
        break;
      case 1: // scan successful
        try {
          tryDeliverScanSuccessful(data);
        } catch (Exception ignored) { }
        break;
      case 2: // scan fail
        try {
          deliverScanFail(data);
        } catch (Exception ignored) { }
        break;
      case 3: // scan stop
        try {
          tryDeliverScanStartStop(data, mScanListener::onScanStop);
        } catch (Exception ignored) { }
        break;
      default:
    }
  }



}
