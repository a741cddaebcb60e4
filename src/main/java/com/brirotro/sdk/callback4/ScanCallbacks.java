/*
 * Reports scan lifecycle to the scan listeners held in CallbackRegistry: notifyScanStarted, then
 * one notifyDeviceFound per device, then notifyScanFinished, each delivered on the main thread.
 * The order listeners see comes from the order callers invoke these methods; nothing here enforces
 * it or suppresses repeats.
 */
package com.brirotro.sdk.callback4;

import com.brirotro.sdk.device.BleBand;

public class ScanCallbacks {
    public interface ScanListener2 {
        void onStart();

        void onFindDevice(BleBand device);

        void onScanFinished();
    }

    public static final void notifyScanFinished() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ScanListener2 scanListener : CallbackRegistry.getInstance().getScanListeners()) {
                    scanListener.onScanFinished();
                }
            }
        });
    }

    /**
     * Called once per found device; a device reported twice reaches listeners twice, since no
     * filtering happens here.
     */
    public static final void notifyDeviceFound(BleBand device) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ScanListener2 scanListener : CallbackRegistry.getInstance().getScanListeners()) {
                    scanListener.onFindDevice(device);
                }
            }
        });
    }

    public static final void notifyScanStarted() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ScanListener2 scanListener: CallbackRegistry.getInstance().getScanListeners()) {
                    scanListener.onStart();
                }
            }
        });
    }


}
