/*
 * Turns BLE scan results into Device objects and forwards the scan's lifecycle to a weakly held
 * listener. onScanResult passes each result through toDevice, which filters by the name matchers
 * and builds a prefixed display name and a DeviceModel. A result that yields a new device is
 * stored and, while the listener is reachable, posted as a ScanResultEvent on the event bus and
 * reported through onDeviceFound. Repeats only refresh the stored entry's signal strength and
 * name. onStart empties the device list, so each scan reports its devices afresh.
 */
package com.brirotro.sdk.device7;

import android.text.TextUtils;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import com.brirotro.sdk.ble.BluetoothScanListener;
import com.brirotro.sdk.bluetooth3.DeviceType;
import com.brirotro.sdk.bluetooth3.ProtocolStandard;
import com.brirotro.sdk.codec.AdvParser;
import com.brirotro.sdk.codec.ByteConversions;
import com.brirotro.sdk.common.ble.scan.BleScanListener;
import com.brirotro.sdk.common.ble.scan.ScanOptions;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.log.IdentityLogger;
import com.brirotro.sdk.gatt2.DeviceUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.DeviceModel;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class VitalScanWrapper implements BleScanListener, IdentityLogger {

    public static final String TAG = "VitalScanWrapper";

    /**
     * Devices found in the current scan; copy-on-write, so iteration in onScanResult works on a
     * snapshot while other callbacks add or clear.
     */
    public CopyOnWriteArrayList<Device> devices = new CopyOnWriteArrayList<>();
    public final ScanOptions options;

    /**
     * Weak so the wrapper does not keep the listener alive; once it is collected, listener calls
     * and event posts are skipped.
     */
    public WeakReference<BluetoothScanListener> listenerRef;

    // 将扫描结果转换为 Device，不符合条件时返回 null
    public static Device toDevice(ScanResult scanResult) {
        String scanName = scanResult.getDevice().getName();
        String address = scanResult.getDevice().getAddress();
        // Results without an advertised name return null, and so do names that no matcher accepts.
        if (!TextUtils.isEmpty(scanName)) {
            boolean match = DeviceNameMatcher.isGlucoseDevice(scanResult)
                    || DeviceNameMatcher.isBloodPressureDevice(scanResult)
                    || DeviceNameMatcher.isKnownDeviceName(scanName)
                    || DeviceNameMatcher.isDfuTargetName(scanName);
            if (match) {
                String name = scanName;
                if (name.startsWith("AOJ-")) {
                    List<UUID> uuids = AdvParser.parseServiceUuids(scanResult.getScanRecord().getBytes());
                    int code = AdvParser.parseFromUuids(uuids);
                    // A name listed in typeOf decides the type. Only unlisted names fall back to
                    // the code parsed from the advertised service UUIDs, or, for the AOJ protocol,
                    // to the first byte of the manufacturer data.
                    if (VitalScanWrapper.typeOf(name.toUpperCase()) == DeviceType.Unknown) {
                        String type = AdvParser.resolveDeviceType(DeviceUtils.parseLocalName(scanResult.getScanRecord().getBytes()), uuids);

                        if (type != null && type.equalsIgnoreCase(ProtocolStandard.AOJ.toString())) {
                            byte[] data = ByteConversions.hexToBytes(AdvParser.parseManufacturerData(scanResult.getScanRecord().getBytes()));
                            // The manufacturer data must hold at least seven bytes; its first
                            // byte, read unsigned, becomes the type code, otherwise the code is
                            // Unknown. For a non-AOJ protocol the code parsed from the UUIDs
                            // stays.
                            if (data != null && data.length >= 7) {
                                code = ByteConversions.toUnsigned(data[0]);
                            } else {
                                code = DeviceType.Unknown.getCode();
                            }
                        }
                    } else {
                        code = VitalScanWrapper.typeOf(name.toUpperCase()).getCode();
                    }
                    if (code == DeviceType.Oximeter.getCode()) {
                        // For example, AOJ-70A becomes O2_AOJ-70A_ followed by the upper-case
                        // address without colons; a code matching none of the three types keeps
                        // the plain name.
                        name = "O2_" + name + "_" + address.toUpperCase().replace(":", "");
                    } else if (code == DeviceType.BloodPressureMeter.getCode()) {
                        name = "BP_" + name + "_" + address.toUpperCase().replace(":", "");
                    } else if (code == DeviceType.Thermometer.getCode()) {
                        name = "Temp_" + name + "_" + address.toUpperCase().replace(":", "");
                    }
                }
                if (DeviceNameMatcher.isBabyO2OrC208(name)) {
                    name = "O2_" + name;
                }
                DeviceModel deviceModel;
                // The model is looked up with the already prefixed name, and the standard glucose
                // and blood-pressure checks below can override it. If both match, the
                // blood-pressure model and name win because that check runs last.
                deviceModel = DeviceInfoUtils.getDeviceModel(address, name);
                String deviceName = name;
                if (DeviceNameMatcher.isGlucoseDevice(scanResult)) {
                    deviceModel = DeviceModel.BleSig_Glucose;
                    deviceName = "GL_" + name;
                }
                if (DeviceNameMatcher.isBloodPressureDevice(scanResult)) {
                    deviceModel = DeviceModel.BleSig_BP;
                    deviceName = "BP_" + name.toUpperCase();
                }
                // Sees the model after the overrides above, so it applies only when neither
                // standard check matched; the BP5S and BP5C names use the address with colons
                // removed but case unchanged.
                if (deviceModel == DeviceModel.BP5S) {
                    if (name.startsWith("BP5S ")) {
                        deviceName = "BP5S_" + address.replace(":", "");
                    } else if (name.startsWith("BP5C ")) {
                        deviceName = "BP5C_" + address.replace(":", "");
                    }
                }
                Device device = new Device(address, deviceName, scanResult.getRssi());
                device.setModel(deviceModel);
                return device;
            }
        }
        return null;
    }

    // 根据 AOJ 产品名称返回设备类型
    public static DeviceType typeOf(String name) {
        // Compares exact strings; callers upper-case the name first, so lower-case advertised
        // names still match.
        if (name.equals("AOJ-20A")) {
            return DeviceType.Thermometer;
        }

        if (name.equals("AOJ-70A")) {
            return DeviceType.Oximeter;
        }

        if (name.equals("AOJ-70B")) {
            return DeviceType.Oximeter;
        }

        if (name.equals("AOJ-70C")) {
            return DeviceType.Oximeter;
        }

        if (name.equals("AOJ-70D")) {
            return DeviceType.Oximeter;
        }

        if (name.equals("AOJ-30B")) {
            return DeviceType.BloodPressureMeter;
        }

        if (name.equals("AOJ-33B")) {
            return DeviceType.BloodPressureMeter;
        }

        return DeviceType.Unknown;
    }

    public VitalScanWrapper(ScanOptions options, BluetoothScanListener listener) {
        this.options = options;
        listenerRef = new WeakReference<>(listener);
    }


    @Override
    public void onError(int errorCode, String errorMessage) {
        logMessage(TAG + "#onError: code = " + errorCode + ", msg = " + errorMessage);
        if (listenerRef.get() != null) {
            listenerRef.get().onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onScanResult(ScanResult scanResult) {
        Device needAdded = toDevice(scanResult);
        if (needAdded != null) {
            // Duplicate detection relies on Device.equals. The device is stored even when the
            // listener is gone, so a later repeat is treated as an update.
            if (!devices.contains(needAdded)) {
                logMessage("found a " + needAdded.toString());
                devices.add(needAdded);
                if (listenerRef.get() != null) {
                    ScanResultEvent event = new ScanResultEvent();
                    event.scanResult = scanResult;
                    event.device = needAdded;
                    EventBusHelper.getDefault().post(event);
                    listenerRef.get().onDeviceFound(needAdded);
                }
            } else {
                // update
                for (Device device : devices) {
                    // Copies the fresh signal strength and name onto each stored device equal to
                    // the new one, without notifying the listener.
                    if (device.equals(needAdded)) {
                        device.setRssi(needAdded.getRssi());
                        device.setName(needAdded.getName());
                    }
                }
            }
        }

    }

    @Override
    public void onStart() {
        logMessage("bluetooth scan onStart()");
        // Clearing here means a device seen in an earlier scan is reported again as new.
        devices.clear();
        if (listenerRef.get() != null) {
            listenerRef.get().onStart();
        }
    }

    @Override
    public void onStop() {
        if (listenerRef.get() != null) {
            listenerRef.get().onStop();
        }
        logMessage("bluetooth scan onStop()");
    }

    public final void logMessage(String msg) {
        // Whether the message is logged follows the scan options' log flag.
        logI(msg, options.getEnableLog());
    }

    /**
     * Payload posted on the event bus, pairing the raw scan result with the device built from it.
     */
    public static class ScanResultEvent {
        public ScanResult scanResult;
        public Device device;
    }
}
