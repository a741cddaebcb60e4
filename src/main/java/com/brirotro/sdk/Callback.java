package com.brirotro.sdk;

import java.util.Map;

/**
 * Result callback of a device command: it starts, posts intermediate data, and ends with either
 * its result, an error or a cancel. Each step does nothing unless overridden.
 */
public interface Callback {

    default void onStart() {
    }

    default void onComplete(Map<String, Object> result) {
    }

    default void onError(int code, String message) {
    }

    default void onCancel() {
    }

    default void onDataPost(Map<String, Object> data) {
    }
}
