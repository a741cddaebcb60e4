/*
 * Static helpers that keep no state. Most of them turn Bluetooth devices, GATT services,
 * characteristics, UUID lists, scan records and connection queues into log strings. Others read a
 * local name from advertisement bytes, check a declared and granted permission or GPS, and look up
 * characteristics by full UUID or a short form. describeServices relies on the property tests
 * isReadable, isWritable and supportsIndicateOrNotify, and on GattServices.CONFIG_DESCRIPTOR_UUID.
 * describeGattStatus asks the BleConnectionManager singleton for adapter, bond and connection
 * facts. Many methods catch exceptions and return a fallback such as null, "NULL", false or "000"
 * instead of throwing.
 */
package com.brirotro.sdk.gatt2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;

import com.brirotro.sdk.ble4.BleConnectionManager;
import com.brirotro.sdk.codec.ByteConversions;
import com.brirotro.sdk.codec.DeviceLookup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * A collection of utilities for working with Bluetooth Devices.
 */
@SuppressLint("NewApi")
public class DeviceUtils {

    public static String describeDevice(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        // The address is read before the try so that the catch can still return it; if getAddress
        // itself throws, the exception escapes to the caller.
        String address = device.getAddress();
        try {
            // Produces "name[address]", and "null[address]" when the device reports no name; if
            // reading the name throws, only the bare address is returned.
            return device.getName() + "[" + address + "]";
        } catch (Exception e) {
            e.printStackTrace();
            return address;
        }
    }

    /**
     * Lists each service with its readable, writable and descriptor-bearing
     * characteristics, upper-cased.
     */
    public static String describeServices(List<BluetoothGattService> serviceList) {
        try {
            // Entries are appended with no separator between them, and the whole text is
            // upper-cased at the end, including the UUIDs and the labels.
            StringBuffer sb = new StringBuffer();
            sb.append("[ ");
            if (serviceList != null && serviceList.size() > 0) {
                for (BluetoothGattService s : serviceList) {
                    sb.append("Service=" + s.getUuid().toString());
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        if (DeviceUtils.isReadable(c)) {
                            sb.append("Read=" + c.getUuid().toString());
                        }
                        if (DeviceUtils.isWritable(c)) {
                            sb.append("Write=" + c.getUuid().toString());
                        }
                        // Each descriptor adds its own entry, so a characteristic with two
                        // descriptors shows up twice. The entry carries the characteristic's UUID,
                        // not the descriptor's, and is OK only for the config descriptor on an
                        // indicate or notify characteristic.
                        if (c.getDescriptors() != null) {
                            for (BluetoothGattDescriptor d : c.getDescriptors()) {
                                if (d.getUuid().equals(GattServices.CONFIG_DESCRIPTOR_UUID) && DeviceUtils.supportsIndicateOrNotify(c)) {
                                    sb.append("Descriptor.OK=" + c.getUuid().toString());
                                } else {
                                    sb.append("Descriptor.NG=" + c.getUuid().toString());
                                }
                            }
                        }
                    }
                }
            } else {
                sb.append("null");
            }
            sb.append(" ]");
            return sb.toString().toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            // The failure text is returned as is, without the upper-casing applied on success.
            return "#" + e.toString();
        }
    }

    public static String describeUuidList(List<UUID> serviceUuids) {
        StringBuffer sb = new StringBuffer();
        sb.append("[ ");
        if (serviceUuids != null && serviceUuids.size() > 0) {
            boolean a500 = false;
            for (UUID uuid : serviceUuids) {
                // For 0000180a-0000-1000-8000-00805f9b34fb the short form is "180A".
                String shortUuid = DeviceUtils.getShortUuid(uuid);
                // A500 is listed only once
                if (!(!a500 || !"A500".equalsIgnoreCase(shortUuid))) {
                    continue;
                }
                // Every entry, the last one included, is followed by a comma; the list 180A, A500,
                // A500 becomes "[ 180A,A500, ]".
                sb.append(shortUuid);
                sb.append(",");
                if ("A500".equalsIgnoreCase(shortUuid)) {
                    a500 = true;
                }
            }
        } else {
            sb.append("null");
        }
        sb.append(" ]");
        return sb.toString().toUpperCase();
    }

    public static String describeConnections(Queue<DeviceConnection> connections) {
        // An empty queue gives the same "null" text as a missing one.
        if (connections == null || connections.isEmpty()) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("size = " + connections.size());
        sb.append("{");
        int n = 1;
        for (DeviceConnection d : connections) {
            sb.append(n);
            sb.append(" >>");
            sb.append("[ mac = " + d.getDeviceAddress() + "]");
            // Commas go only between entries, so two connections give "size = 2{1 >>[ mac = X],2
            // >>[ mac = Y]}".
            if (n < connections.size()) {
                sb.append(",");
            }
            n++;
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns characters 4 to 8 of the UUID string, upper-cased.
     */
    public static String getShortUuid(UUID uuid) {
        if (uuid != null) {
            String shortUuid = uuid.toString();
            if (!TextUtils.isEmpty(shortUuid)) {
                // UUID.toString gives the 36-character dashed form, so the cut is made, and
                // substring(4, 8) keeps the four hex digits after the leading "0000".
                if (shortUuid.length() > 8) {
                    shortUuid = shortUuid.substring(4, 8);
                }
            }
            return shortUuid.toUpperCase();
        }
        // A null UUID yields the four-letter text "null" rather than a null reference.
        return "null";
    }

    /**
     * Extracts the local name from BLE advertisement data.
     */
    @SuppressLint("NewApi")
    public static String parseLocalName(byte[] bytes) {
        // Advertisement data is a run of records, each made of a length byte and then that many
        // bytes, the first of which is the record type.
        if (bytes == null || bytes.length < 2) return null;
        String localName = null;
        try {
            byte[] btsOriginal = Arrays.copyOf(bytes, bytes.length);
            ByteBuffer buffer = ByteBuffer.wrap(btsOriginal).order(ByteOrder.LITTLE_ENDIAN);
            // pos mirrors the buffer position: it moves by the length byte plus the record length,
            // even when the record is skipped.
            int pos = 0;
            do {
                // parse unsigned byte value at the current position of buffer.
                // 4 => 4 - 1 = 3 bytes length.
                int size_this_ad = ByteConversions.toUnsigned(buffer.get());
                // Zero-length records, and records longer than the bytes that remain, are not read.
                if (size_this_ad <= 0 || size_this_ad > buffer.remaining()) {
                    // invalid data
                    // ignore
                } else {
                    byte[] buffer_this_ad = new byte[size_this_ad];
                    buffer.get(buffer_this_ad, 0, size_this_ad);
                    ByteBuffer buffer_i = ByteBuffer.wrap(buffer_this_ad).order(ByteOrder.LITTLE_ENDIAN);
                    int addType = ByteConversions.toUnsigned(buffer_i.get());
                    switch (addType) {
                        case 0x08: // Shortened Local Name
                        case 0x09: // Complete Local Name
                        {
                            // Both name types append to the same string, so data that carries a
                            // shortened and a complete name returns the two joined together.
                            if (localName == null)
                                localName = "";
                            // The length byte counts the type byte too, so the name is one byte
                            // shorter. For 05 09 41 42 43 44 the length is 5, the type is 0x09,
                            // and the four name bytes decode to "ABCD".
                            int size_val = size_this_ad - 1;
                            byte[] nameBytes = new byte[size_val];
                            buffer_i.get(nameBytes, 0, size_val);
                            // The name bytes go through ByteConversions.trimTrailingZeros before
                            // the UTF-8 decode. A record of length 1 adds nothing, so the result
                            // is "" rather than null.
                            String name_shortened = ByteConversions.toUtf8String(ByteConversions.trimTrailingZeros(nameBytes));
                            localName += name_shortened;
                        }
                        break;
                        default:
                            break;
                    }
                }
                // An oversized length puts pos past the end of the array, which ends the loop; a
                // zero length moves pos by one, so reading goes on at the next byte. With no name
                // record the result stays null.
                pos += size_this_ad + 1;
            } while (pos < btsOriginal.length);
        } catch (Exception e) {
            // Any unexpected failure while reading discards a partial name in favour of null.
            localName = null;
            e.printStackTrace();
        }
        return localName;
    }

    /**
     * The advertising record of a scan result as its local name and hex bytes.
     */
    public static String describeScanRecord(byte[] scanRecord) {
        // Both parts come from the same array, so a record with no name prints as "name=null" next
        // to its hex data.
        return "name=" + parseLocalName(scanRecord) + "; data=" + ByteConversions.bytesToHex(scanRecord);
    }

    /**
     * Returns the gatt's string form with the class name shortened,
     * or "NULL" if devObj is null or fails.
     */
    public static String gattToString(BluetoothGatt devObj) {
        if (devObj == null) {
            return "NULL";
        }
        try {
            // Shortens the class prefix of the default object text so that log lines stay compact.
            return devObj.toString().replace("android.bluetooth.BluetoothGatt", "gatt");
        } catch (Exception e) {
            return "NULL";
        }
    }

    /**
     * Returns the device address of the gatt, or null if missing or empty.
     */
    public static String getGattAddress(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }
        String address;
        try {
            address = gatt.getDevice().getAddress();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Empty and missing addresses both come back as null, so callers need only one check.
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        return address;
    }

    /**
     * Returns true only if the permission is both listed in the app's manifest request list and
     * currently granted. A null context, a null permission or any lookup failure gives false.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            if (context != null && context.getPackageManager() != null
                    && context.getPackageName() != null) {
                if (permission != null) {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                    String[] permissions = info.requestedPermissions;
                    if (permissions == null || permissions.length == 0) {
                        return false;
                    }
                    for (String ps : permissions) {
                        // The name is matched without regard to case, but the grant check uses the
                        // manifest's own spelling of it.
                        if (permission.equalsIgnoreCase(ps)) {
                            if (pm.checkPermission(ps, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean hasLocationPermission(Context context) {
        try {
            // Only fine location is checked; coarse location alone counts as no permission.
            if (!DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
                return false;
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean isGpsEnabled(Context context) {
        if (context == null) return false;
        try {
            // If the system returns no LocationManager, the next call throws, and the catch turns
            // that into false.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // getting GPS status
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String toUpperOrNull(String in) {
        // Empty input is treated like null, so callers never get an empty string back.
        if (in == null || in.length() <= 0) {
            return null;
        }
        return in.toUpperCase();
    }

    /**
     * gps status and location permission
     */
    public static String getLocationStatus(Context context) {
        // Gives, for example, "gpsStatus=true; locationPermission=false".
        return "gpsStatus="+DeviceUtils.isGpsEnabled(context)+"; locationPermission="+hasLocationPermission(context);
    }

    /**
     * The new connection state is printed in parentheses after the gatt status. Bond and
     * connection are looked up by address, not by the gatt's own device.
     */
    public static String describeGattStatus(BluetoothGatt gatt, int gattStatus, int newState, String address) {
        StringBuffer sb = new StringBuffer();
        // With status 0 and state 2, the text starts "gattStatus=0(2),".
        sb.append("gattStatus="+gattStatus+"("+newState+"),");
        sb.append("bleStatus="+BleConnectionManager.getInstance().getAdapterState()+",");
        // The bond and connection lookups use the address argument, so they can describe a
        // different device than the gatt does if the two disagree.
        sb.append("isBond:"+(BleConnectionManager.getInstance().findBondedDevice(address)!=null)+",");
        sb.append("isConnected:"+(BleConnectionManager.getInstance().findConnectedDevice(address)!=null)+"; ");
        sb.append("obj="+gattToString(gatt));
        return sb.toString();
    }

    public static List<String> getUuidsByServiceName(String serviceName, Queue<BluetoothGattCharacteristic> charList) {
        // Empty or missing input gives null, but input with no matching service gives an empty
        // list, unlike getCharacteristicsByService.
        if (charList == null || charList.size() == 0 || TextUtils.isEmpty(serviceName)) {
            return null;
        }
        List<String> uuids = new ArrayList<>();
        for (BluetoothGattCharacteristic c : charList) {
            // The service is matched by its DeviceLookup short form, compared with serviceName
            // without regard to case; the list holds the short forms of the matching
            // characteristic UUIDs.
            String shortName = DeviceLookup.shortUuid(c.getService().getUuid());
            if (shortName != null && serviceName.equalsIgnoreCase(shortName)) {
                uuids.add(DeviceLookup.shortUuid(c.getUuid()));
            }
        }
        return uuids;
    }

    /**
     * Returns the characteristics that belong to the given service, or null if none.
     */
    public static List<BluetoothGattCharacteristic> getCharacteristicsByService(UUID serviceUuid, List<BluetoothGattCharacteristic> charList) {
        if (charList == null || charList.size() == 0) {
            return null;
        }
        if (serviceUuid == null) return null;
        List<BluetoothGattCharacteristic> result = new ArrayList<>();
        for (BluetoothGattCharacteristic c : charList) {
            // Characteristics without a service or service UUID are skipped rather than failing.
            // The match uses the full UUID, not a short form.
            if (c.getService() != null && c.getService().getUuid() != null
                    && c.getService().getUuid().equals(serviceUuid)) {
                result.add(c);
            }
        }
        // No match is reported as null, never as an empty list.
        if (result.size() == 0) {
            return null;
        }
        return result;
    }

    public static BluetoothGattCharacteristic findCharacteristicByAlias(Queue<BluetoothGattCharacteristic> list, String alias) {
        if (list == null || list.size() == 0) {
            return null;
        }
        if (alias == null) return null;
        for (BluetoothGattCharacteristic c : list) {
            // The alias may be either the four-character short form from getShortUuid or the full
            // UUID string, both without regard to case; the first match in queue order wins.
            if (c.getUuid() != null
                    && (getShortUuid(c.getUuid()).equalsIgnoreCase(alias)
                    || c.getUuid().toString().equalsIgnoreCase(alias))) {
                return c;
            }
        }
        return null;
    }

    public static BluetoothGattCharacteristic findCharacteristicByUuid(List<BluetoothGattService> serviceList, UUID dataUuid) {
        if (serviceList == null || serviceList.size() == 0) {
            return null;
        }
        if (dataUuid == null) return null;
        // Services are searched in list order and the first characteristic with an equal UUID is
        // returned, even if a later service holds the same UUID.
        for (BluetoothGattService s : serviceList) {
            if (s.getCharacteristics() == null) continue;
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if (c.getUuid() != null && c.getUuid().equals(dataUuid)) {
                    return c;
                }
            }
        }
        return null;
    }

    public static BluetoothGattCharacteristic findCharacteristicByName(String charName, Queue<BluetoothGattCharacteristic> charList) {
        if (charList == null || charList.size() == 0) {
            return null;
        }
        if (charName == null) return null;
        for (BluetoothGattCharacteristic c : charList) {
            if (c.getUuid() == null) continue;
            // The short form here comes from DeviceLookup.shortUuid, not from getShortUuid, so the
            // two lookups can differ on the same name.
            String shortUuid = DeviceLookup.shortUuid(c.getUuid());
            if (shortUuid.equalsIgnoreCase(charName) || c.getUuid().toString().equalsIgnoreCase(charName)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Describes the characteristic's UUID, its service and its properties.
     */
    public static String describeCharacteristic(BluetoothGattCharacteristic ch, String lastStep) {
        try {
            if (ch == null) {
                return "null";
            }
            if (ch.getService() == null) {
                return "service=null";
            }
            String serviceId = DeviceLookup.shortUuid(ch.getService().getUuid());
            String uuid = ch.getUuid().toString();
            StringBuffer sb = new StringBuffer();
            sb.append("UUID =" + uuid + "[" + serviceId + "]; ");
            String addonInfo = null;
            int propertis = ch.getProperties();
            // For "Enable" (any case) indicate is tested before notify, so a characteristic with
            // both shows Indicate. With neither, the text ends in a bare "propertis=".
            if ("Enable".equalsIgnoreCase(lastStep)) {
                addonInfo = "";
                if ((propertis & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
                    addonInfo = "Indicate[" + propertis + "]";
                } else if ((propertis & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                    // With notify (0x10) plus read (0x02) the properties are 18, giving
                    // "propertis=Notify[18]".
                    addonInfo = "Notify[" + propertis + "]";
                }
                addonInfo = "propertis=" + addonInfo;
            } else {
                // Any other step is echoed with the raw property bits, for example
                // "propertis=Read[2]".
                addonInfo = "propertis=" + lastStep + "[" + propertis + "]";
            }
            sb.append(addonInfo);
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a characteristic with a null UUID, is reported as this fixed
            // text rather than thrown.
            return "exception...";
        }
    }

    /**
     * get brand, os version, sdk version, model, product
     */
    public static String getDeviceInfo() {
        StringBuffer sb = new StringBuffer();
        // Produces a single line such as "Brand:x,OsVersion:y,SdkVersion:n,Model:m,product:p".
        sb.append("Brand:" + Build.BRAND + ",");
        sb.append("OsVersion:" + Build.VERSION.RELEASE + ",");
        sb.append("SdkVersion:" + Build.VERSION.SDK_INT + ",");
        sb.append("Model:" + Build.MODEL + ",");
        sb.append("product:" + Build.PRODUCT);
        return sb.toString();
    }

    public static boolean isWritable(BluetoothGattCharacteristic ch) {
        if (ch == null) return false;
        int props = ch.getProperties();
        // Any one of plain, no-response or signed write is enough to count as writable.
        if (BluetoothGattCharacteristic.PROPERTY_WRITE == (props & BluetoothGattCharacteristic.PROPERTY_WRITE)) {
            return true;
        }
        if (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE == (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
            return true;
        }
        if (BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE == (props & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) {
            return true;
        }
        return false;
    }

    public static boolean isReadable(BluetoothGattCharacteristic ch) {
        if (ch == null) return false;
        int props = ch.getProperties();
        // Only the read property counts; notify or indicate alone does not make a characteristic
        // readable.
        if (BluetoothGattCharacteristic.PROPERTY_READ == (props & BluetoothGattCharacteristic.PROPERTY_READ)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the given {@link BluetoothGattCharacteristic} supports indicate or notify.
     *
     * @param ch The characteristic to check.
     * @return true if indicate or notify is supported; otherwise false.
     */
    public static boolean supportsIndicateOrNotify(BluetoothGattCharacteristic ch) {
        if (ch == null) return false;
        int props = ch.getProperties();
        // Indicate and notify are tested separately, so either one alone is enough.
        if (BluetoothGattCharacteristic.PROPERTY_INDICATE == (props & BluetoothGattCharacteristic.PROPERTY_INDICATE)
                ) {
            return true;
        }
        if (BluetoothGattCharacteristic.PROPERTY_NOTIFY == (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                ) {
            return true;
        }
        return false;
    }

    public static String getAppVersionCode(Context context) {
        // The same "000" fallback covers a null context, a missing PackageManager and a failed
        // package lookup, so callers cannot tell these apart.
        if(context==null){
            return "000";
        }
        try {
            if(context.getPackageManager()!=null){
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
                // The integer versionCode is returned as its decimal text.
                return ""+packageInfo.versionCode;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "000";
    }
}
