/*
 * Picks and builds the GATT handler class for a device from three static registries, one each for
 * pair, upgrade and all other modes. createHandler first tries an exact key made of the device
 * type code and the main service UUID. Failing that, it scans each offered service UUID against
 * every key in the map for the mode. A matched class is built through its public constructor that
 * takes a String, with the device address. Each failure is logged and returns null, and callers
 * treat null as "no worker".
 */
package com.brirotro.sdk.gatt2;

import com.brirotro.sdk.bluetooth3.DeviceType;
import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.log4.LogRecorder;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

public class GattHandlerFactory extends LogRecorder {


    /**
     * 静态变量
     **/
    //region Support Handlers
    public static Map<String, Class<? extends BaseGattHandler>> defaultHandlers = new ConcurrentSkipListMap<>();
    /**
     * ConcurrentSkipListMap keeps keys in sorted string order for the fallback scan and allows
     * registration and lookup from different threads.
     */
    public static Map<String, Class<? extends BaseGattHandler>> pairHandlers = new ConcurrentSkipListMap<>();
    public static Map<String, Class<? extends BaseGattHandler>> upgradeHandlers = new ConcurrentSkipListMap<>();
    //endregion





    public BaseGattHandler createHandler(ConnectMode connectMode, String deviceAddress, GattServices connectionInfo, DeviceType deviceType) {
        // Without service UUIDs no handler can be matched, so this returns null before any map is
        // consulted.
        if (connectionInfo == null || connectionInfo.getServiceUuids() == null) {
            writeLog(newInfoLog(deviceAddress, "failed to create gatt handler,no services." + deviceAddress,
                    EventType.Warning_Message, null, true));
            return null;
        }

        Map<String, Class<? extends BaseGattHandler>> handlers = getHandlerMap(connectMode);
        if (handlers == null || handlers.isEmpty()) {
            String message = "failed to create gatt handler,unregistered! connectMode=" + connectMode + ", map=" + handlers;
            writeLog(newInfoLog(deviceAddress, message, EventType.Warning_Message, null, true));
            return null;
        }

        Class<? extends BaseGattHandler> cls = null;
        try {
            // For a type with code 2 and UUID 0000abcd-0000-1000-8000-00805f9b34fb the key is
            // "2-0000ABCD-0000-1000-8000-00805F9B34FB"; the key is null when there is no main
            // service.
            String key = buildKey(deviceType, connectionInfo.getMainService());
            if (!(key == null || !handlers.containsKey(key))) {
                cls = handlers.get(key);
            } else {
                // The fallback ignores device type: a key matches when it equals the UUID ignoring
                // case or ends with it in upper case, so "2-<uuid>" matches for any type. The
                // break ends only the key scan for the current UUID, and the outer loop goes on to
                // the next UUID.
                for (UUID uuid : connectionInfo.getServiceUuids()) {
                    writeLog(newInfoLog(deviceAddress, "foreach service uuid=" + uuid + ", type=" + connectMode, EventType.Warning_Message, null, true));

                    for (String lkey : handlers.keySet()) {
                        if (lkey.toString().equalsIgnoreCase(uuid.toString())
                                || lkey.toUpperCase().endsWith(uuid.toString().toUpperCase())) {

                            cls = handlers.get(lkey);
                            if(cls!=null){
                                break;
                            }
                        }
                    }
                }
            }

            if (cls != null) {
                // A class without a public constructor taking one String throws here; the catch
                // below logs the error and returns null.
                Constructor<? extends BaseGattHandler> constructor = cls.getConstructor(String.class);
                return constructor.newInstance(deviceAddress);
            } else {
                writeLog(newInfoLog(deviceAddress, "failed to create gatt handler with service unregistered!",
                        EventType.Warning_Message, null, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
            writeLog(newInfoLog(deviceAddress, "failed to create gatt handler,connectMode=" + connectMode + ", cls=" + cls + ", exception >>" + e.toString(), EventType.Warning_Message, null, true));
            return null;
        }
        return null;
    }


    /**
     * Upper-cases the whole "code-uuid" string to match keys made by registerHandler; a null uuid
     * gives null, and a null deviceType throws NullPointerException.
     */
    public static String buildKey(DeviceType deviceType, UUID uuid) {
        if (uuid == null) {
            return null;
        }
        return String.format("%d-%s", deviceType.getCode(), uuid.toString()).toUpperCase();
    }

    /**
     * Any mode other than Pair or Upgrade, including null, uses the default map.
     */
    public final Map<String, Class<? extends BaseGattHandler>> getHandlerMap(ConnectMode connectMode) {
        if (ConnectMode.Pair == connectMode) {
            return pairHandlers;
        }
        if (ConnectMode.Upgrade == connectMode) {
            return upgradeHandlers;
        }
        return defaultHandlers;
    }

    /**
     * Registration writes only to defaultHandlers, and a second class for the same key replaces
     * the first. The UUID is also recorded in GattServices.
     */
    public static boolean registerHandler(UUID serviceUUID, DeviceType deviceType, Class<? extends BaseGattHandler> gattHandler) {
        // A null UUID or class is rejected with false and nothing is registered.
        if (serviceUUID == null || gattHandler == null) {
            return false;
        }

        String key = buildKey(deviceType, serviceUUID);
        boolean any = defaultHandlers.containsKey(key);
        if (any) {
            defaultHandlers.remove(key);
        }
        defaultHandlers.put(key, gattHandler);

        GattServices.registerMainServiceUuid(serviceUUID);
        return true;
    }
}
