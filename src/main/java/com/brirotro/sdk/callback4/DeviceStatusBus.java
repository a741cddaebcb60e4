package com.brirotro.sdk.callback4;

/**
 * The watch's last reported error status. updateStatus keeps it and tells the InfoListeners of
 * CallbackRegistry on the main thread; resetStatus clears it without telling anyone.
 */
public class DeviceStatusBus {
    public interface InfoListener {
        void onDeviceStatus(DeviceStatusType type);
    }

    public enum DeviceStatusType {
        LOW_BATTERY, DEVICE_NOT_SUPPORT, PARA_ERROR, PARA_OTHER
    }

    public static volatile DeviceStatusType currentStatus;

    public static void resetStatus() {
        currentStatus = null;
    }

    public static void updateStatus(final DeviceStatusType type) {
        currentStatus = type;
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (InfoListener listener : CallbackRegistry.getInstance().getInfoListeners()) {
                    listener.onDeviceStatus(type);
                }
            }
        });
    }
}
