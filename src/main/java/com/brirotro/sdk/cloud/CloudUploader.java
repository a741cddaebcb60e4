/*
 * Uploader contract whose lifecycle hooks do nothing by default. refreshToken asks the shared
 * RtsUploader for a token, passing force through, and relays success or error to the callback if
 * one is given.
 */
package com.brirotro.sdk.cloud;

import android.content.Context;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.cloud2.RtsUploader;
import com.brirotro.sdk.repository.device.UploaderStrategy;

import java.util.Map;

public interface CloudUploader {

    default void initialize(Context context, UploaderStrategy strategy) {

    }

    default void start() {

    }

    default void stop() {

    }

    default void destroy() {

    }

    default void refreshToken(Callback callback, boolean force) {
        RtsUploader.getInstance().getToken(new Callback() {
            @Override
            public void onComplete(Map<String, Object> data) {
                // Saved before the callback runs, so CloudClient.requestToken without refresh can
                // reuse it at once.
                RtsUploader.storeToken((String) data.get("token"));
                if (callback != null) {
                    callback.onComplete(data);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        }, force);
    }
}
