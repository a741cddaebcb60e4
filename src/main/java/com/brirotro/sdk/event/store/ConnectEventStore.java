/*
 * Keeps at most one connect event per tenant and device pair in the default key-value store, plus
 * a shared set of keys still pending upload. Pending entries are full storage keys, so each can go
 * straight to loadConnectEvent.
 */
package com.brirotro.sdk.event.store;

import com.brirotro.sdk.model.cloud.ConnectEvent;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.utils.GSON;

import java.util.HashSet;
import java.util.Set;

public class ConnectEventStore {

  public static final String CONNECT_EVENT_KEY = "connectEventKey";

  public static final String CONNECT_EVENT_NOT_UPLOADED_KEY = "connectEventNotUploadedKey";

  public static void saveConnectEvent(String tenantId, String deviceId, ConnectEvent connectEvent) {
    String storedJson = VivaLINKMMKV.defaultMMKV()
        .getString(getKey(tenantId, deviceId), null);
    // Once an event exists for the pair, later saves change nothing and do not mark it pending
    // again, even after removePendingUpload.
    if (storedJson != null) {
      //已存储
      return;
    }
    addPendingUpload(tenantId, deviceId);
    String json = GSON.toJson(connectEvent);
    VivaLINKMMKV.defaultMMKV().putString(getKey(tenantId, deviceId), json);
  }

  /**
   * Takes a full storage key, as held in the pending set; a parsing exception yields null.
   */
  public static ConnectEvent loadConnectEvent(String key) {
    String json = VivaLINKMMKV.defaultMMKV().getString(key, null);
    try {
      return GSON.fromJson(json, ConnectEvent.class);
    } catch (Exception e) {
      return null;
    }
  }

  public static void addPendingUpload(String tenantId, String deviceId) {
    // Reads the whole set, adds the key and writes it back; adding a key that is already there
    // leaves the set unchanged.
    Set<String> stringSet = VivaLINKMMKV.defaultMMKV().getStringSet(CONNECT_EVENT_NOT_UPLOADED_KEY, new HashSet<>());
    stringSet.add(getKey(tenantId, deviceId));
    VivaLINKMMKV.defaultMMKV().putStringSet(CONNECT_EVENT_NOT_UPLOADED_KEY, stringSet);
  }

  public static Set<String> getPendingUploadKeys() {
    return VivaLINKMMKV.defaultMMKV().getStringSet(CONNECT_EVENT_NOT_UPLOADED_KEY, new HashSet<>());
  }

  public static void removePendingUpload(String tenantId, String deviceId) {
    Set<String> stringSet =
        VivaLINKMMKV.defaultMMKV().getStringSet(CONNECT_EVENT_NOT_UPLOADED_KEY, new HashSet<>());
    stringSet.remove(getKey(tenantId, deviceId));
    VivaLINKMMKV.defaultMMKV().putStringSet(CONNECT_EVENT_NOT_UPLOADED_KEY, stringSet);
  }

  /**
   * For tenant t1 and device d9 this yields connectEventKey_t1_d9.
   */
  private static String getKey(String tenantId, String deviceId) {
    return CONNECT_EVENT_KEY + "_" + tenantId + "_" + deviceId;
  }
}
