/*
 * Defines a key-value cache template that is safe for concurrent threads. The public final methods
 * check the key, take one shared ReentrantReadWriteLock, and then call the abstract do* hooks that
 * subclasses implement. Those hooks do no locking of their own. The contains and get methods use
 * the read lock, so they can run at the same time, while put, remove and clear take the exclusive
 * write lock.
 */
package com.brirotro.sdk.cache3;

import com.brirotro.sdk.utils.Utils;

import java.lang.reflect.Type;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractCache {

  public final ReadWriteLock lock = new ReentrantReadWriteLock();

  public abstract boolean isExpired(String key, long expireTimeInSecond);

  public abstract <T> boolean doPut(String key, T data);

  public abstract boolean doClear();

  public abstract boolean doRemove(String key);

  public abstract long doSize();

  public abstract boolean doContains(Type type, String key);

  public abstract <T> T doGet(Type type, String key);

  /** Where {@code expireTimeInSec == 0} means does not expire. */
  public final <T> T getWithExpiry(Type type, String key, long expireTimeInSec) {
    Utils.checkNotNull(key, "key");
    if (!contains(type, key)) {
      return null;
    }
    // isExpired is always called, but its answer only counts when expireTimeInSec is not 0. An
    // expired entry is removed under the write lock and reported as null.
    if (isExpired(key, expireTimeInSec) && expireTimeInSec != 0) {
      remove(key);
      return null;
    }
    lock.readLock().lock();
    try {
      return doGet(type, key);
    } finally {
      lock.readLock().unlock();
    }
  }

  public final <T> boolean put(String key, T input) {
    Utils.checkNotNull(key, "key");
    // A null value is never stored: put(key, null) deletes the key and returns the result of
    // remove.
    if (null == input) {
      return remove(key);
    }
    lock.writeLock().lock();
    try {
      return doPut(key, input);
    } finally {
      lock.writeLock().unlock();
    }
  }

  public final <T> T get(Type type, String key) {
    return getWithExpiry(type, key, 0L);
  }

  public long getSize() {
    return doSize();
  }

  public final boolean remove(String key) {
    lock.writeLock().lock();
    try {
      return doRemove(key);
    } finally {
      lock.writeLock().unlock();
    }
  }

  public final boolean clear() {
    lock.writeLock().lock();
    try {
      return doClear();
    } finally {
      lock.writeLock().unlock();
    }
  }

  public final boolean contains(Type type, String key) {
    lock.readLock().lock();
    try {
      return doContains(type, key);
    } finally {
      lock.readLock().unlock();
    }
  }
}
