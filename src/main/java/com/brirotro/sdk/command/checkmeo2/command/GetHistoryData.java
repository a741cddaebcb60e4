/*
 * Runs a file sync through a FileSynchronizer and relays its events to the caller's callback.
 * Unlike the other commands it is not a BaseCommand. doWork calls syncFile with a forwarding
 * callback and an empty ISyncAction, and on completion clears the device's O2FileCache entry after
 * telling the caller. Type and name come from CommandAllType.
 */
package com.brirotro.sdk.command.checkmeo2.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.command.checkmeo2.file.FileSynchronizer;
import com.brirotro.sdk.command.checkmeo2.file.O2FileCache;
import com.brirotro.sdk.model.Device;

import java.util.Map;

public class GetHistoryData {

    private Callback callback;
    private Device device;
    private CommandRequest request;
    public FileSynchronizer synchronizer;

    public GetHistoryData(FileSynchronizer synchronizer, Device device, CommandRequest request, Callback callback) {
        this.device = device;
        this.request = request;
        this.callback = callback;
        this.synchronizer = synchronizer;
    }

    public void doWork() {
        try {
            // Each event is forwarded only when a callback was given; with a null callback the
            // events are dropped.
            synchronizer.syncFile(new Callback() {
                @Override
                public void onStart() {
                    if (callback != null) {
                        callback.onStart();
                    }
                }

                @Override
                public void onComplete(Map<String, Object> data) {
                    if (callback != null) {
                        callback.onComplete(data);
                    }
                    // Runs after the caller's onComplete returns, and also when no callback was
                    // given.
                    O2FileCache.clearCache(device.getId());
                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onCancel();
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (callback != null) {
                        callback.onError(code, msg);
                    }
                }
            }, new FileSynchronizer.ISyncAction() {
            });
        } catch (Exception e) {
            // Only exceptions thrown during the syncFile call itself land here; they are reported
            // as 3200.
            if (callback != null) {
                callback.onError(3200, "require failed, try again");
            }
        }
    }

    public int getType() {
        return CommandAllType.getHistoryData;
    }

    public String getName() {
        return CommandAllType.getTypeName(getType());
    }
}
