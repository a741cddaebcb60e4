/*
 * Downloads every history file an oximeter lists, one command at a time, starting each request
 * from the previous one's callback. syncFile reads the device info and splits its file list into
 * names, readFiles walks them by index, and readPackages fills a buffer for one file before ending
 * it, caching it and moving on. Once the index passes the last name, every file cached for this
 * device id is parsed and returned under KEY_FILES. Step sends errors and cancels to the caller's
 * callback, so any failure stops the chain.
 */
package com.brirotro.sdk.command.checkmeo2.file;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.command.checkmeo2.base.CommandType;
import com.brirotro.sdk.command.checkmeo2.command.GetFileData;
import com.brirotro.sdk.command.checkmeo2.command.GetFileStart;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.O2File;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads an oximeter's history files: the device info (20) names them in FileList; each is read
 * with GetFileStart (3, its length), GetFileData (4, one package after another until the length is
 * reached) and GetFileEnd (5). The files go to O2FileCache and complete the sync under "files",
 * each read by FileParser into an O2File.
 */
public class FileSynchronizer {

    public static final String KEY_FILES = "files";

    /** Hears each file as it is read. */
    public interface ISyncAction {
        default void onFileSynced(String fileName, byte[] data) {
        }
    }

    public final Device device;

    public FileSynchronizer(Device device) {
        this.device = device;
    }

    public void syncFile(Callback callback, ISyncAction action) {
        callback.onStart();
        send(new CommandRequest.Builder().setType(CommandType.getDeviceInfo), new Step(callback) {
            @Override
            public void onComplete(Map<String, Object> info) {
                Object list = info == null ? null : info.get(CheckmeO2Constants.DeviceInfoKeys.FileList);
                List<String> names = new ArrayList<>();
                if (list != null) {
                    // Names are trimmed and blanks dropped, so "a, ,b " gives a and b; a missing
                    // list leaves names empty.
                    for (String name : list.toString().split(",")) {
                        if (!name.trim().isEmpty()) {
                            names.add(name.trim());
                        }
                    }
                }
                readFiles(names, 0, callback, action);
            }
        });
    }

    private void readFiles(List<String> names, int index, Callback callback, ISyncAction action) {
        // With no names this completes at once with whatever the cache already holds for the
        // device, including files from earlier syncs.
        if (index >= names.size()) {
            List<O2File> files = new ArrayList<>();
            for (Map.Entry<String, byte[]> file : O2FileCache.getFiles(device.getId()).entrySet()) {
                files.add(FileParser.parseFile(device, file.getKey(), file.getValue()));
            }
            Map<String, Object> result = new HashMap<>();
            result.put(KEY_FILES, files);
            callback.onComplete(result);
            return;
        }
        String name = names.get(index);
        send(new CommandRequest.Builder().setType(CommandType.getFileStart).addParam(GetFileStart.KEY_fileName, name), new Step(callback) {
            @Override
            public void onComplete(Map<String, Object> data) {
                // The length reported for this file is the only bound on the package loop below.
                int length = ((Number) data.get(CheckmeO2Constants.DataKeys.fileLength)).intValue();
                // The Runnable runs only after this file's end command completes, so the next file
                // is requested only once this one is finished.
                readPackages(name, length, 0, new ByteArrayOutputStream(), () -> {
                    readFiles(names, index + 1, callback, action);
                }, callback, action);
            }
        });
    }

    private void readPackages(String name, int length, int packageNumber, ByteArrayOutputStream out,
                              Runnable next, Callback callback, ISyncAction action) {
        // The loop stops once the collected size reaches the length, not at an exact match: with
        // length 1000 and 400-byte packages, packages 0, 1 and 2 give 1200 bytes, and all 1200 are
        // cached.
        if (out.size() >= length) {
            send(new CommandRequest.Builder().setType(CommandType.getFileEnd), new Step(callback) {
                @Override
                public void onComplete(Map<String, Object> data) {
                    byte[] file = out.toByteArray();
                    // The file is cached before the listener hears of it and before the next file
                    // starts, so the final result includes it.
                    O2FileCache.put(device.getId(), name, file);
                    action.onFileSynced(name, file);
                    next.run();
                }
            });
            return;
        }
        send(new CommandRequest.Builder().setType(CommandType.getFileData).addParam(GetFileData.KEY_packageNumber, packageNumber), new Step(callback) {
            @Override
            public void onComplete(Map<String, Object> data) {
                byte[] payload = (byte[]) data.get(CheckmeO2Constants.DataKeys.payload);
                // An empty package would never grow the buffer, so without this check the same
                // file would be requested forever; error 3200 ends the sync instead.
                if (payload == null || payload.length == 0) {
                    callback.onError(3200, "empty file package " + packageNumber + " of " + name);
                    return;
                }
                out.write(payload, 0, payload.length);
                readPackages(name, length, packageNumber + 1, out, next, callback, action);
            }
        });
    }

    private void send(CommandRequest.Builder builder, Callback step) {
        VitalClient.getInstance().execute(device, builder.build(), step);
    }

    /** A step of the sync: errors and cancels end the whole sync. */
    private abstract static class Step implements Callback {
        /**
         * Subclasses implement only onComplete; this outer callback receives every error and
         * cancel.
         */
        private final Callback sync;

        Step(Callback sync) {
            this.sync = sync;
        }

        @Override
        public void onError(int code, String msg) {
            sync.onError(code, msg);
        }

        @Override
        public void onCancel() {
            sync.onCancel();
        }
    }
}
