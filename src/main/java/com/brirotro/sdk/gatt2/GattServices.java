package com.brirotro.sdk.gatt2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.brirotro.sdk.config.BondedDeviceFilter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A utility class for reading the GATT Service of a Bluetooth LE device and
 * identifying services by their UUID. Once service discovery is complete, the
 * number and type of supported services can be identified using this class.
 */
@SuppressLint("NewApi")
public class GattServices {
    /**
     * The UUID of the Device Information Service.
     */
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * Its short form from DeviceUtils.getShortUuid is "A500", and findMainService prefers it over
     * every other registered service.
     */
    public static final UUID VENDOR_SERVICE_UUID = UUID.fromString("0000A500-0000-1000-8000-00805f9b34fb");

    /**
     * Same value as the standard Bluetooth client characteristic configuration descriptor, 0x2902.
     */
    public static final UUID CONFIG_DESCRIPTOR_UUID=UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * UUIDs that may be chosen as main service.
     */
    public static List<UUID> mainServiceUuids=new ArrayList<>();

    /**
     * Stays false when the gatt is null, the status is not success, or no accepted service has a
     * descriptor.
     */
    public boolean discoveredSucceed = false;

    public List<UUID> serviceUuids;
    public UUID mainService;

    /**
     * Also false when discovery never ran and the queue is null.
     */
    public boolean hasReadableCharacteristics() {
        return readableCharacteristics!=null&&readableCharacteristics.size()!=0;
    }

    public boolean hasNotifiableCharacteristics() {
        return notifiableCharacteristics!=null&&notifiableCharacteristics.size()!=0;
    }

    public Queue<BluetoothGattCharacteristic> readableCharacteristics;
    public Queue<BluetoothGattCharacteristic> writableCharacteristics;
    public Queue<BluetoothGattCharacteristic> notifiableCharacteristics;
    public Queue<BluetoothGattCharacteristic> allCharacteristics;
    public Map<UUID, UUID> uuidMap;

    /**
     * @return true if service discovery found descriptors on the accepted services.
     */
    public boolean isDiscoveredSucceed() {
        return discoveredSucceed;
    }

    /**
     * On a null gatt or a failed status, every list, queue and map stays null and mainService
     * stays unset. The collections are created before discoverServices because it fills them.
     */
    public GattServices(BluetoothGatt gatt, int status) {
        if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
            discoveredSucceed = false;
        } else {
            List<BluetoothGattService> services = gatt.getServices();
            serviceUuids = new ArrayList<>();
            readableCharacteristics = new LinkedList<BluetoothGattCharacteristic>();
            writableCharacteristics = new LinkedList<BluetoothGattCharacteristic>();
            notifiableCharacteristics = new LinkedList<BluetoothGattCharacteristic>();
            allCharacteristics = new LinkedList<BluetoothGattCharacteristic>();
            uuidMap = new ConcurrentSkipListMap<UUID, UUID>();
            discoveredSucceed = discoverServices(services);
        }
    }

    public UUID getMainService() {
        return mainService;
    }

    /**
     * Parses the GATT Services of a Bluetooth LE device and identifies
     * supported services.
     *
     * @param services the list of {@link BluetoothGattService} associated with a specific
     *                 Bluetooth LE device.
     * @return true if any characteristic of an accepted service has a descriptor
     */
    public final boolean discoverServices(List<BluetoothGattService> services) {
        boolean hasDescriptors = false;
        if (services == null||services.size()==0) {
            return false;
        }
        for (BluetoothGattService service : services) {
            // A service is accepted when BondedDeviceFilter matches its UUID or it equals
            // DEVICE_INFO_SERVICE_UUID. Other services are ignored entirely.
            if(BondedDeviceFilter.getInstance().matchesServiceUuid(service.getUuid())||DEVICE_INFO_SERVICE_UUID.equals(service.getUuid())){
                if (service.getUuid() != null)
                    serviceUuids.add(service.getUuid());
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                    // A characteristic may sit in several queues at once. allCharacteristics keeps
                    // every accepted one in discovery order.
                    allCharacteristics.add(ch);
                    if (DeviceUtils.isReadable(ch)) {
                        readableCharacteristics.add(ch);
                    }
                    if (DeviceUtils.isWritable(ch)) {
                        writableCharacteristics.add(ch);
                    }
                    if (ch.getDescriptors() != null) {
                        for (BluetoothGattDescriptor d : ch.getDescriptors()) {
                            // A characteristic is notifiable only with both a client config
                            // descriptor and the indicate or notify property.
                            if (d.getUuid().equals(CONFIG_DESCRIPTOR_UUID)) {
                                if (DeviceUtils.supportsIndicateOrNotify(ch)) {
                                    notifiableCharacteristics.add(ch);
                                }
                            }
                            // Any descriptor counts toward success, not only the client config
                            // one.
                            hasDescriptors = true;
                        }
                    }
                }
            }
        }
        // cache the currentUUID of Main Service
        UUID mainUuid = findMainService(serviceUuids);
        // Set even when discovery reports failure, and may be null.
        this.setMainService(mainUuid);
        return hasDescriptors;
    }

    /**
     * Picks the vendor service if present and registered, else the first
     * service that is registered as main service.
     */
    public final UUID findMainService(List<UUID> serviceUuids) {
        // E.g. services [180A, A500] with both registered give A500. Without A500 registered, the
        // result is 180A, the first service in discovery order that is registered.
        if(serviceUuids == null || serviceUuids.size() == 0 || mainServiceUuids == null) {
            return null;
        }
        if(serviceUuids.contains(VENDOR_SERVICE_UUID) && mainServiceUuids.contains(VENDOR_SERVICE_UUID)) {
            return VENDOR_SERVICE_UUID;
        }
        if(mainServiceUuids == null || mainServiceUuids.size() == 0) {
            return null;
        }
        for(UUID uuid : serviceUuids) {
            for(UUID b : mainServiceUuids) {
                if(uuid.equals(b)) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Registers a UUID that may be chosen as main service.
     */
    public static void registerMainServiceUuid(UUID uuid) {
        // Null and duplicate UUIDs are ignored. The list is static, so a registration affects
        // every later findMainService call.
        if(mainServiceUuids != null && uuid != null) {
            if(!mainServiceUuids.contains(uuid)) {
                mainServiceUuids.add(uuid);
            }
        }
    }

    public void setMainService(UUID mainService) {
        this.mainService = mainService;
    }

    public List<UUID> getServiceUuids() {
        return serviceUuids;
    }

    public Queue<BluetoothGattCharacteristic> getReadableCharacteristics() {
        return readableCharacteristics;
    }

    public Queue<BluetoothGattCharacteristic> getWritableCharacteristics() {
        return writableCharacteristics;
    }

    public Queue<BluetoothGattCharacteristic> getNotifiableCharacteristics() {
        return notifiableCharacteristics;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BGattService [isDiscoveredSucceed=");
        b.append(discoveredSucceed);
        b.append(", mainService=");
        b.append(mainService);
        b.append(",serviceCount=");
        // serviceCount is 0 when discovery never ran.
        b.append(serviceUuids!=null?serviceUuids.size():0);
        b.append("]");
        return b.toString();
    }

}
