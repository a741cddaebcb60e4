package com.brirotro.sdk.device;

import com.brirotro.sdk.Callback;

import java.util.Map;

/**
 * A device family's manager. A manager with nothing to set up before use completes init at once.
 */
public interface IManager {

    default void init(Callback callback, Map<String, Object>... params) {
        callback.onComplete(null);
    }
}
