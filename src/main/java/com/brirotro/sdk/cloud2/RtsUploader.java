package com.brirotro.sdk.cloud2;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.cloud.CloudClient;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.repository.remote.bean.TokenRequest;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.disposables.Disposable;

/**
 * Holds the cloud access token: asks the cloud for one with the builder's appId, appKey and id,
 * keeps it in the SDK's MMKV store and hands it to the uploaders.
 */
public class RtsUploader {
    private static final String TOKEN_KEY = "rts_token";
    private static final RtsUploader INSTANCE = new RtsUploader();

    private VitalClient.Builder builder;

    public static RtsUploader getInstance() {
        return INSTANCE;
    }

    public void init(Context context, VitalClient.Builder builder) {
        this.builder = builder;
        CloudClient.getInstance().setEnvironment(builder.environment);
    }

    /** The stored token, or "" when none was obtained yet. */
    public static String getStoredToken() {
        return VivaLINKMMKV.defaultMMKV().getString(TOKEN_KEY, "");
    }

    public static void storeToken(String token) {
        VivaLINKMMKV.defaultMMKV().putString(TOKEN_KEY, token == null ? "" : token);
    }

    /**
     * Calls back onComplete with {"token": token} once a token is had (a new one when force is
     * set or none is stored), onError with the failure otherwise.
     */
    public void getToken(Callback callback, boolean force) {
        TokenRequest request = builder == null ? new TokenRequest(null, null, null)
                : new TokenRequest(builder.appId, builder.appKey, builder.id);
        Disposable ignored = CloudClient.getInstance().requestToken(request, force).subscribe(json -> {
            String token = readToken(json);
            if (token == null || token.isEmpty()) {
                callback.onError(401, "no token in the reply: " + json);
                return;
            }
            storeToken(token);
            Map<String, Object> result = new HashMap<>();
            result.put("token", token);
            callback.onComplete(result);
        }, error -> callback.onError(-1, String.valueOf(error.getMessage())));
    }

    private static String readToken(JsonObject json) {
        JsonElement token = json.get("token");
        if (token == null && json.has("data") && json.get("data").isJsonObject()) {
            token = json.getAsJsonObject("data").get("token");
        }
        return token == null || token.isJsonNull() ? null : token.getAsString();
    }
}
