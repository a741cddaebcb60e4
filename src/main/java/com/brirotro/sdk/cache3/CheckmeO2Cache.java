/*
 * Implements AbstractCache on an ACache store named "CheckmeO2". The constructor gets the app
 * context from the VitalClient singleton, so that client must be ready before the first
 * getInstance call. doPut chooses an ACache put overload by the value's runtime class, and doGet
 * chooses a getter by the requested Type.
 */
package com.brirotro.sdk.cache3;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.utils.ACache;

import java.io.Serializable;
import java.lang.reflect.Type;

public class CheckmeO2Cache extends AbstractCache {

  public ACache cache;

  public CheckmeO2Cache() {
    Context context = VitalClient.getInstance().getAppContext();
    cache = ACache.get(context, "CheckmeO2");
  }
  /**
   * Never reports expiry, so getWithExpiry returns stored entries whatever expireTimeInSec is.
   */
  @Override
  public boolean isExpired(String key, long expireTimeInSecond) {
    return false;
  }

  /**
   * The order of the branches matters: String and byte[] are both Serializable, so they must be
   * tested before the Serializable case.
   */
  @Override
  public <T> boolean doPut(String key, T input){
    if (input instanceof String) {
      cache.put(key, (String) input);
    } else if (input instanceof JsonObject) {
      cache.put(key, (JsonObject) input);
    } else if (input instanceof JsonArray) {
      cache.put(key, (JsonArray) input);
    } else if (input instanceof byte[]) {
      cache.put(key, (byte[]) input);
    } else if (input instanceof Serializable) {
      cache.put(key, (Serializable) input);
    }
    return true;
  }

  @Override
  public boolean doClear() {
    cache.clear();
    return true;
  }

  @Override
  public long doSize() {
    return cache.getSize();
  }

  /**
   * Decides presence by reading the whole value with doGet, so a Type that doGet does not handle
   * always reports absent.
   */
  @Override
  public boolean doContains(Type type, String key) {
    return doGet(type, key) != null;
  }

  @Override
  public boolean doRemove(String key) {
    return cache.remove(key);
  }

  public static final int ONE_DAY_SECONDS = 60 * 60 * 24;
  public static final int ONE_HOUR_SECONDS = 60 * 60;
  public static final int ONE_GIGABYTE = 1024 * 1024 * 1024;
  public static final int MAX_INT = Integer.MAX_VALUE;

  /**
   * Matches the Type by identity, so a Serializable value must be read with Serializable.class and
   * not with its concrete class. Any other Type gets null.
   */
  @Override
  public <T> T doGet(Type type, String key) {
    if (type == String.class) {
      return (T) cache.getAsString(key);
    } else if (type == JsonObject.class) {
      return (T) cache.getAsJsonObject(key);
    } else if (type == JsonArray.class) {
      return (T) cache.getAsJsonArray(key);
    } else if (type == byte[].class) {
      return (T) cache.getAsBinary(key);
    } else if (type == Serializable.class) {
      return (T) cache.getAsSerializable(key);
    } else {
      return null;
    }
  }

  public static class SingletonHolder {
    public static final CheckmeO2Cache INSTANCE = new CheckmeO2Cache();

    public static CheckmeO2Cache getInstance() { return INSTANCE; }
  }

  public static final CheckmeO2Cache getInstance() { return SingletonHolder.getInstance();}

}
