package com.brirotro.sdk.step;

import com.brirotro.sdk.connect.ConnectStateHelper;
import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.ConnectBroadcaster;
import com.brirotro.sdk.device.BleBand;

/**
 * Connects the watch to upgrade through the DFU connect presenter. A watch that answers in DFU
 * mode is ready for the transfer; one that connects normally must first enter DFU mode; a failed
 * connection or a drop is a failure.
 */
public class DeviceConnector {

    public interface DeviceConnectorListener {
        void onConnectSuccess();

        void onConnectFailed();

        void onReadyForDfu();
    }

    public DeviceConnectorListener listener;

    public final ConnectBroadcaster.ConnectListener watcher = new ConnectBroadcaster.ConnectListener() {
        @Override
        public void onConnectSuccess() {
            DeviceConnectorListener current = finish();
            if (current != null) {
                current.onConnectSuccess();
            }
        }

        @Override
        public void onConnectFailed() {
            failed();
        }

        @Override
        public void onConnectBreak() {
            failed();
        }

        @Override
        public void onInDfuMode(BleBand device) {
            DeviceConnectorListener current = finish();
            if (current != null) {
                current.onReadyForDfu();
            }
        }
    };

    public void connect(DeviceConnectorListener listener, BleBand bleDevice) {
        this.listener = listener;
        CallbackRegistry.getInstance().addConnectListener(watcher);
        ConnectStateHelper.getInstance().connectDfu(bleDevice);
    }

    private void failed() {
        DeviceConnectorListener current = finish();
        if (current != null) {
            current.onConnectFailed();
        }
    }

    /** Ends the wait: the first outcome is the only one reported. */
    private DeviceConnectorListener finish() {
        DeviceConnectorListener current = listener;
        release();
        return current;
    }

    public void release() {
        listener = null;
        CallbackRegistry.getInstance().removeConnectListener(watcher);
    }
}
